/*
 * Builds a Swing panel, laid out with absolute coordinates, for choosing and sending the CHDU
 * connection of the active device and for showing that device's PPEKK company name, name and
 * version. Each button follows one pattern: it does nothing unless the active device is in the
 * configured device list, marks the owning PPEKKWindow as processing, then runs one Controller
 * call on a new thread and reports the outcome through a status label beside the button.
 * ppekkInfoChanged refills the read-only info fields from the Controller's stored info and uses
 * the version to decide whether the connect and disconnect buttons appear.
 */
package sk.renbelix.ekasask.client.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;

import sk.renbelix.ekasask.client.application.Controller;
import sk.renbelix.ekasask.client.localization.Localization;
import sk.renbelix.ekasask.client.packet.GetPpekkInfoResponse;
import sk.renbelix.ekasask.client.packet.GetPpekkRs232PortResponse;
import sk.renbelix.ekasask.utils.Utility;

public class PPEKKWindowChduConnectionPanel extends JPanel {

	private String[] ports = new String[0];

	/**
	 * Shared collaborators: every action reads the active device from controller's configuration,
	 * and reports busy state and results through ppekkWindow.
	 */
	private Controller controller;
	private PPEKKWindow ppekkWindow;

	private JTextField ppekkCompanyNameField;
	private JTextField ppekkNameField;
	private JTextField ppekkVersionField;

	/**
	 * Status labels, one beside each action button, whose icon is set only through
	 * ppekkWindow.showSuccessIcon.
	 */
	private JLabel lblStatusRs232;
	private JLabel lblStatusSetChduPort;
	private JLabel lblStatusConnectChdu;
	private JLabel lblStatusDisonnectChdu;
	private JLabel lblQbStatus;
	private JLabel lblQbTestStatus;

	private JButton btnSetChduPort;
	private JButton btnConnectChdu;
	private JButton btnDisconnectChdu;

	private JRadioButton radioRs232;
	private JRadioButton radioTcp;

	private JTextField txtIpPort;
	private JTextField txtIpAddress;

	/**
	 * Filled only by the search button with the ports the device reports; its selected item
	 * becomes the first part of the RS232 connection string.
	 */
	private JComboBox comboRs232;
	private JComboBox comboRs232PortSpeed;

	/**
	 * Both collaborators must be stored before init runs, because init calls
	 * ppekkWindow.showSuccessIcon and ends with ppekkInfoChanged, which reads controller.
	 */
	public PPEKKWindowChduConnectionPanel(Controller controller, PPEKKWindow ppekkWindow) {
		this.controller = controller;
		this.ppekkWindow = ppekkWindow;
		init();
	}

	private void init() {

		// With a null layout each component is placed only by its setBounds numbers, so moving one
		// control means adjusting the coordinates of its neighbours too.
		setLayout(null);

		JPanel ppekkConnectionPanel = new JPanel();
		ppekkConnectionPanel.setBorder(new LineBorder(Color.LIGHT_GRAY));
		ppekkConnectionPanel.setBounds(5, 5, 393, 260);
		ppekkConnectionPanel.setLayout(null);
		add(ppekkConnectionPanel);

		JLabel ppekkConnectionChduLabel = new JLabel(Localization.getString("client.send.connection.chdu"));
		ppekkConnectionChduLabel.setBounds(10, 10, 373, 14);
		ppekkConnectionPanel.add(ppekkConnectionChduLabel);

		radioRs232 = new JRadioButton(Localization.getString("client.connnection_chdu.rs232"));
		radioTcp = new JRadioButton(Localization.getString("client.connnection_chdu.tcp"));
		ButtonGroup group = new ButtonGroup();
		group.add(radioRs232);
		group.add(radioTcp);
		// RS232 is the default choice, and radioTcp is disabled further down, so with the controls
		// as set up here the RS232 branch of the set-port action is the one reached.
		radioRs232.setSelected(true);

		radioRs232.setBounds(10, 35, 373, 20);
		ppekkConnectionPanel.add(radioRs232);

		JLabel lblRs232 = new JLabel(Localization.getString("client.connnection_chdu.rs232.port_number"));
		lblRs232.setBounds(10, 60, 70, 20);
		ppekkConnectionPanel.add(lblRs232);

		comboRs232 = new JComboBox();
		comboRs232.setBounds(85, 60, 150, 20);
		ppekkConnectionPanel.add(comboRs232);

		JButton btnSearchPort = new JButton(Localization.getString("client.connnection_chdu.rs232.search_port"));
		btnSearchPort.setBounds(240, 57, 100, 26);
		ppekkConnectionPanel.add(btnSearchPort);

		// Asks the device for its RS232 ports and reloads comboRs232 with them.
		btnSearchPort.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Same guard in every action: if Utility.arrayContains does not find the active
				// device among the configured devices, the click is ignored and nothing is marked
				// as processing.
				if (!Utility.arrayContains(controller.getConfiguration().getDevices(), controller.getConfiguration().getActiveDevice()))
					return;
				// Marked busy before the worker starts; the finally block below is the only place
				// that clears it, so it is cleared whether the call succeeds or throws.
				ppekkWindow.processing(true);
				Thread t = new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							GetPpekkRs232PortResponse portsResponse = controller.getPpekkRs232Port(controller.getConfiguration().getActiveDevice());
							String[] ports = portsResponse.getPorts();
							if (ports != null) {
								// The old selection is saved before removeAllItems and re-selected
								// only if the new list still has it; e.g. with COM3 selected and
								// the reply COM1, COM3, COM3 stays selected, but if the reply
								// lacks COM3 the combo box falls back to its default selection.
								Object item = comboRs232.getSelectedItem();
								comboRs232.removeAllItems();
								for (String port : ports) {
									comboRs232.addItem(port);
									if (item != null && port.equals(item))
										comboRs232.setSelectedItem(port);
								}
							}
							// Reached also when getPorts returns null; then the combo box keeps
							// its old items and the status still shows success.
							ppekkWindow.showSuccessIcon(lblStatusRs232, true, true, null);
						} catch (Exception ex) {
							ppekkWindow.showSuccessIcon(lblStatusRs232, true, false, ex.getMessage());
						} finally {
							ppekkWindow.processing(false);
						}
					}
				});
				t.start();
			}

		});

		lblStatusRs232 = new JLabel();
		lblStatusRs232.setBounds(345, 57, 26, 26);
		// Every status label starts with the second argument false; the actions later pass true,
		// with true and no message on success, or false and the exception message on failure.
		ppekkWindow.showSuccessIcon(lblStatusRs232, false, true, null);
		ppekkConnectionPanel.add(lblStatusRs232);

		JLabel lblRs232PortSpeed = new JLabel(Localization.getString("client.connnection_chdu.rs232.port_speed"));
		lblRs232PortSpeed.setBounds(10, 85, 70, 20);
		ppekkConnectionPanel.add(lblRs232PortSpeed);

		comboRs232PortSpeed = new JComboBox();
		// Fixed speed choices; the first added, 115200, is the one selected until the user picks
		// another.
		comboRs232PortSpeed.addItem("115200");
		comboRs232PortSpeed.addItem("230400");
		comboRs232PortSpeed.addItem("460800");
		comboRs232PortSpeed.setBounds(85, 85, 150, 20);
		ppekkConnectionPanel.add(comboRs232PortSpeed);

		radioTcp.setBounds(10, 110, 373, 20);
		// The TCP choice and its address and port fields are created disabled, so their values
		// cannot be edited in this panel.
		radioTcp.setEnabled(false);
		ppekkConnectionPanel.add(radioTcp);

		JLabel lblTcp = new JLabel(Localization.getString("client.connnection_chdu.tcp.address"));
		lblTcp.setBounds(10, 135, 70, 20);
		ppekkConnectionPanel.add(lblTcp);

		txtIpAddress = new JTextField();
		txtIpAddress.setEnabled(false);
		txtIpAddress.setBounds(85, 135, 100, 20);
		ppekkConnectionPanel.add(txtIpAddress);

		JLabel lblTcpPort = new JLabel(Localization.getString("client.connnection_chdu.tcp.port"));
		lblTcpPort.setBounds(190, 135, 70, 20);
		ppekkConnectionPanel.add(lblTcpPort);

		txtIpPort = new JTextField();
		txtIpPort.setEnabled(false);
		txtIpPort.setBounds(265, 135, 60, 20);
		ppekkConnectionPanel.add(txtIpPort);

		btnSetChduPort = new JButton(Localization.getString("client.send.set_chdu_port"));
		btnSetChduPort.setBounds(250, 160, 90, 26);
		ppekkConnectionPanel.add(btnSetChduPort);

		btnConnectChdu = new JButton(Localization.getString("client.send.connect_chdu"));
		btnConnectChdu.setBounds(250, 190, 90, 26);
		// Connect and disconnect stay hidden until ppekkInfoChanged finds a version whose minor
		// number is above 1.
		btnConnectChdu.setVisible(false);
		ppekkConnectionPanel.add(btnConnectChdu);

		btnDisconnectChdu = new JButton(Localization.getString("client.send.disconnect_chdu"));
		btnDisconnectChdu.setBounds(250, 220, 90, 26);
		btnDisconnectChdu.setVisible(false);
		ppekkConnectionPanel.add(btnDisconnectChdu);

		// Sends the chosen connection as a single string to the active device.
		btnSetChduPort.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (!Utility.arrayContains(controller.getConfiguration().getDevices(), controller.getConfiguration().getActiveDevice()))
					return;
				ppekkWindow.processing(true);
				Thread t = new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							// Format is port:speed for RS232, e.g. COM3 and 115200 give
							// "COM3:115200", or TCP:address:port otherwise; with no port in the
							// combo box, getSelectedItem is null and the string becomes
							// "null:115200".
							StringBuilder connectionString = new StringBuilder();
							if (radioRs232.isSelected()) {
								connectionString.append(comboRs232.getSelectedItem());
								connectionString.append(":");
								connectionString.append(comboRs232PortSpeed.getSelectedItem());
							} else {
								connectionString.append("TCP");
								connectionString.append(":");
								connectionString.append(txtIpAddress.getText());
								connectionString.append(":");
								connectionString.append(txtIpPort.getText());
							}
							controller.setChduPort(connectionString.toString(), controller.getConfiguration().getActiveDevice());
							ppekkWindow.showSuccessIcon(lblStatusSetChduPort, true, true, null);
						} catch (Exception ex) {
							ppekkWindow.showSuccessIcon(lblStatusSetChduPort, true, false, ex.getMessage());
						} finally {
							ppekkWindow.processing(false);
						}

					}
				});
				t.start();
			}

		});

		// Asks the active device to connect its CHDU; the result goes to lblStatusConnectChdu.
		btnConnectChdu.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (!Utility.arrayContains(controller.getConfiguration().getDevices(), controller.getConfiguration().getActiveDevice()))
					return;
				ppekkWindow.processing(true);
				Thread t = new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							controller.connectChdu(controller.getConfiguration().getActiveDevice());
							ppekkWindow.showSuccessIcon(lblStatusConnectChdu, true, true, null);
						} catch (Exception ex) {
							ppekkWindow.showSuccessIcon(lblStatusConnectChdu, true, false, ex.getMessage());
						} finally {
							ppekkWindow.processing(false);
						}

					}
				});
				t.start();
			}

		});

		// Asks the active device to disconnect its CHDU; the result goes to
		// lblStatusDisonnectChdu.
		btnDisconnectChdu.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (!Utility.arrayContains(controller.getConfiguration().getDevices(), controller.getConfiguration().getActiveDevice()))
					return;
				ppekkWindow.processing(true);
				Thread t = new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							controller.disconnectChdu(controller.getConfiguration().getActiveDevice());
							ppekkWindow.showSuccessIcon(lblStatusDisonnectChdu, true, true, null);
						} catch (Exception ex) {
							ppekkWindow.showSuccessIcon(lblStatusDisonnectChdu, true, false, ex.getMessage());
						} finally {
							ppekkWindow.processing(false);
						}

					}
				});
				t.start();
			}

		});

		// These labels are created after the listeners that use them; this works because the
		// listeners read the fields only when a click runs, after init has finished.
		lblStatusSetChduPort = new JLabel();
		lblStatusSetChduPort.setBounds(352, 160, 26, 26);
		ppekkWindow.showSuccessIcon(lblStatusSetChduPort, false, true, null);
		ppekkConnectionPanel.add(lblStatusSetChduPort);

		lblStatusConnectChdu = new JLabel();
		lblStatusConnectChdu.setBounds(352, 190, 26, 26);
		ppekkWindow.showSuccessIcon(lblStatusConnectChdu, false, true, null);
		ppekkConnectionPanel.add(lblStatusConnectChdu);

		lblStatusDisonnectChdu = new JLabel();
		lblStatusDisonnectChdu.setBounds(352, 220, 26, 26);
		ppekkWindow.showSuccessIcon(lblStatusDisonnectChdu, false, true, null);
		ppekkConnectionPanel.add(lblStatusDisonnectChdu);

		// Second box, below the connection box, showing the read-only PPEKK info.
		JPanel ppekkStatePanel = new JPanel();
		ppekkStatePanel.setBorder(new LineBorder(Color.LIGHT_GRAY));
		ppekkStatePanel.setBounds(5, 270, 393, 130);
		ppekkStatePanel.setLayout(null);
		add(ppekkStatePanel);

		JLabel ppekkStateLabel = new JLabel(Localization.getString("client.send.statedata.ppekk"));
		ppekkStateLabel.setBounds(10, 10, 373, 14);
		ppekkStatePanel.add(ppekkStateLabel);

		JPanel ppekkCompanyNamePanel = new JPanel();
		ppekkCompanyNamePanel.setSize(373, 19);
		ppekkCompanyNamePanel.setLocation(10, 35);
		ppekkStatePanel.add(ppekkCompanyNamePanel);
		// Shared by the three info rows; each row is its own null-layout panel with the label at x
		// 0 and the field at x 193.
		Dimension labelSize = new Dimension(140, 20);

		ppekkCompanyNamePanel.setLayout(null);
		JLabel ppekkCompanyNameLabel = new JLabel(Localization.getString("client.send.statedata.ppekk.company_name"));
		ppekkCompanyNameLabel.setBounds(0, 0, 183, 19);
		ppekkCompanyNameLabel.setPreferredSize(labelSize);
		ppekkCompanyNameLabel.setMaximumSize(labelSize);
		ppekkCompanyNamePanel.add(ppekkCompanyNameLabel);
		ppekkCompanyNameField = new JTextField();
		ppekkCompanyNameField.setBounds(193, 0, 180, 19);
		// Read-only: these fields are written only by ppekkInfoChanged.
		ppekkCompanyNameField.setEditable(false);
		ppekkCompanyNameField.setColumns(22);
		ppekkCompanyNamePanel.add(ppekkCompanyNameField);

		JPanel ppekkNamePanel = new JPanel();
		ppekkNamePanel.setSize(373, 19);
		ppekkNamePanel.setLocation(10, 60);
		ppekkStatePanel.add(ppekkNamePanel);
		ppekkNamePanel.setLayout(null);
		JLabel ppekkNameLabel = new JLabel(Localization.getString("client.send.statedata.ppekk.name"));
		ppekkNameLabel.setBounds(0, 0, 183, 19);
		ppekkNameLabel.setPreferredSize(labelSize);
		ppekkNameLabel.setMaximumSize(labelSize);
		ppekkNamePanel.add(ppekkNameLabel);
		ppekkNameField = new JTextField();
		ppekkNameField.setBounds(193, 0, 180, 19);
		ppekkNameField.setEditable(false);
		ppekkNameField.setColumns(22);
		ppekkNamePanel.add(ppekkNameField);

		// Two extra actions added straight to this panel at x 500, to the right of both 393-wide
		// boxes, and only when the Controller flag tested here is true.
		if (Controller.QUORION_BRIDGE) {
			// The texts of both extra buttons are fixed strings, not keys passed to Localization
			// like the other captions.
			JButton btnQb = new JButton("Nastavenie CHDU");
			btnQb.setBounds(500, 20, 200, 26);
			add(btnQb);

			btnQb.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					if (!Utility.arrayContains(controller.getConfiguration().getDevices(), controller.getConfiguration().getActiveDevice()))
						return;
					ppekkWindow.processing(true);
					Thread t = new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								// Sends the CHDU setup call for the active device; the result goes
								// to lblQbStatus.
								controller.cfgQuorionBridgeChdu(controller.getConfiguration().getActiveDevice());
								ppekkWindow.showSuccessIcon(lblQbStatus, true, true, null);
							} catch (Exception ex) {
								ppekkWindow.showSuccessIcon(lblQbStatus, true, false, ex.getMessage());
							} finally {
								ppekkWindow.processing(false);
							}
						}
					});
					t.start();
				}
			});

			lblQbStatus = new JLabel();
			lblQbStatus.setBounds(702, 20, 26, 26);
			ppekkWindow.showSuccessIcon(lblQbStatus, false, true, null);
			add(lblQbStatus);

			JButton btnQbTest = new JButton("Testovací doklad");
			btnQbTest.setBounds(500, 50, 200, 26);
			add(btnQbTest);

			btnQbTest.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					if (!Utility.arrayContains(controller.getConfiguration().getDevices(), controller.getConfiguration().getActiveDevice()))
						return;
					ppekkWindow.processing(true);
					Thread t = new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								// Prints a test receipt on the active device; the result goes to
								// lblQbTestStatus.
								controller.printTestReceipt(controller.getConfiguration().getActiveDevice());
								ppekkWindow.showSuccessIcon(lblQbTestStatus, true, true, null);
							} catch (Exception ex) {
								ppekkWindow.showSuccessIcon(lblQbTestStatus, true, false, ex.getMessage());
							} finally {
								ppekkWindow.processing(false);
							}
						}
					});
					t.start();
				}
			});

			lblQbTestStatus = new JLabel();
			lblQbTestStatus.setBounds(702, 50, 26, 26);
			ppekkWindow.showSuccessIcon(lblQbTestStatus, false, true, null);
			add(lblQbTestStatus);
		}

		JPanel ppekkVersionPanel = new JPanel();
		ppekkVersionPanel.setSize(373, 19);
		ppekkVersionPanel.setLocation(10, 85);
		ppekkStatePanel.add(ppekkVersionPanel);
		ppekkVersionPanel.setLayout(null);
		JLabel ppekkVersionLabel = new JLabel(Localization.getString("client.send.statedata.ppekk.version"));
		ppekkVersionLabel.setBounds(0, 0, 183, 19);
		ppekkVersionLabel.setPreferredSize(labelSize);
		ppekkVersionLabel.setMaximumSize(labelSize);
		ppekkVersionPanel.add(ppekkVersionLabel);
		ppekkVersionField = new JTextField();
		ppekkVersionField.setBounds(193, 0, 180, 19);
		ppekkVersionField.setEditable(false);
		ppekkVersionField.setColumns(22);
		ppekkVersionPanel.add(ppekkVersionField);

		// Must stay last in init: ppekkInfoChanged sets text and visibility on fields assigned
		// above, and calling it earlier would hit null fields.
		ppekkInfoChanged();

	}

	/**
	 * Reloads the info fields and the connect/disconnect visibility for the active device from the
	 * Controller's stored info.
	 */
	public void ppekkInfoChanged() {
		// When the active device is not configured, fields and button visibility are left exactly
		// as they were.
		if (!Utility.arrayContains(controller.getConfiguration().getDevices(), controller.getConfiguration().getActiveDevice()))
			return;
		// Hidden first so a choice made for an earlier device or version does not carry over when
		// the new version is missing or fails to parse.
		btnConnectChdu.setVisible(false);
		btnDisconnectChdu.setVisible(false);
		GetPpekkInfoResponse ppekkInfo = controller.restorePpekkInfo(controller.getConfiguration().getActiveDevice());
		// A null result leaves the three text fields with their previous contents.
		if (ppekkInfo != null) {
			ppekkCompanyNameField.setText(ppekkInfo.getCompanyName());
			ppekkNameField.setText(ppekkInfo.getName());
			ppekkVersionField.setText(ppekkInfo.getVersion());
			// connect/disconnect buttons are shown only when the minor version number is above 1
			try {
				// Only the part after the first dot counts, with non-digits removed: "1.3.0" gives
				// 3 and shows the buttons, "2.1b" gives 1 and keeps them hidden, and "1" has no
				// second part.
				String[] v = ppekkInfo.getVersion().split("\\.");
				// Guards v[1]; a version with no dot yields a one-element array.
				if (v.length > 1) {
					int subversion = Integer.parseInt(v[1].replaceAll("[\\D]", ""));
					if (subversion > 1) {
						btnConnectChdu.setVisible(true);
						btnDisconnectChdu.setVisible(true);
					}
				}
			} catch (Exception e) {

			}
		}
	}

}
