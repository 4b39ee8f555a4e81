/*
 * Builds the Swing panel that sets how the active device reaches its CHDU, over RS232 or over TCP.
 * The same panel also reconfigures an Ethernet module, connects and disconnects the CHDU, shows
 * the device's name and version, shows its configuration text and starts a CHDU-to-device
 * synchronization. Nearly every button follows one pattern. It returns early unless the active
 * device is among the configured devices, calls ppekkWindow.processing(true), then runs the
 * Controller call on a new thread and reports through the window. A finally block calls
 * processing(false). The connection string that the handlers build from the radio buttons, combos
 * and text fields is the format that loadPpekkConfiguration parses back out of the
 * ChduConnectionString line, so the two sides must stay in step. The ports array is shared between
 * the port search handler and that parser.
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
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;

import sk.renbelix.ekasask.client.application.Controller;
import sk.renbelix.ekasask.localization.Localization;
import sk.renbelix.ekasask.client.packet.GetConfigurationInfoResponse;
import sk.renbelix.ekasask.client.packet.GetPpekkInfoResponse;
import sk.renbelix.ekasask.client.packet.GetPpekkRs232PortResponse;
import sk.renbelix.ekasask.utils.Utility;

public class PPEKKWindowChduConnectionPanel extends JPanel {

	/**
	 * Both fields must be assigned before init(), because init() calls ppekkInfoChanged() and
	 * loadPpekkConfiguration(), which read controller and ppekkWindow at once.
	 */
	public PPEKKWindowChduConnectionPanel(Controller controller, PPEKKWindow ppekkWindow) {
		this.controller = controller;
		this.ppekkWindow = ppekkWindow;
		init();
	}

	private void init() {
		// With a null layout, every child is placed only by its setBounds call. The left column of
		// panels starts at x 5 and the right column at x 403, so moving one box means editing its
		// coordinates by hand.
		setLayout(null);
		
		JPanel ppekkConnectionPanel = new JPanel();
		ppekkConnectionPanel.setBorder(new LineBorder(Color.LIGHT_GRAY));
		ppekkConnectionPanel.setBounds(5, 5, 393, 210);
		ppekkConnectionPanel.setLayout(null);
		add(ppekkConnectionPanel);
		
		JLabel ppekkConnectionChduLabel = new JLabel(Localization.getString("client.send.connection.chdu"));
		ppekkConnectionChduLabel.setBounds(10, 10, 373, 14);
		ppekkConnectionPanel.add(ppekkConnectionChduLabel);
		
		radioRs232 = new JRadioButton(Localization.getString("client.connnection_chdu.rs232"));
		radioRs232.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				changeConnectionType();
			}
		});
		// RS232 starts selected, and the TCP fields below start disabled to match, because
		// changeConnectionType() does not run until a loaded configuration names a connection
		// type.
		radioRs232.setSelected(true);
		radioRs232.setBounds(10, 35, 373, 20);
		ppekkConnectionPanel.add(radioRs232);
		
		JLabel lblRs232 = new JLabel(Localization.getString("client.connnection_chdu.rs232.port_number"));
		lblRs232.setBounds(10, 60, 70, 20);
		ppekkConnectionPanel.add(lblRs232);
		
		// Each item is a full port name such as "RS232:ttymxc2", which is then used unchanged as
		// the front of the connection string.
		comboRs232 = new JComboBox();
		comboRs232.setBounds(85, 60, 150, 20);
		ppekkConnectionPanel.add(comboRs232);
		
		JButton btnSearchPort = new JButton(Localization.getString("client.connnection_chdu.rs232.search_port"));
		btnSearchPort.setBounds(280, 57, 100, 26);
		ppekkConnectionPanel.add(btnSearchPort);
		
		btnSearchPort.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Same guard as the other handlers: when the active device is not in the
				// configured device list, the click does nothing and no processing state is set.
				if (!Utility.arrayContains(controller.getConfiguration().getDevices(), controller.getConfiguration().getActiveDevice())) {
					return;
				}
				
				// Processing is switched on here on the event thread, before the worker starts.
				// The worker's finally block switches it off on success or failure.
				ppekkWindow.processing(true);
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							GetPpekkRs232PortResponse portsResponse = controller.getPpekkRs232Port(controller.getConfiguration().getActiveDevice());
							String[] foundPorts = portsResponse.getPorts();
							// A null port list leaves both the combo and the ports field
							// untouched, but the OK message is still shown.
							if (foundPorts!=null) {
								ports = foundPorts;
								// The selection is read before removeAllItems(), because clearing
								// the combo loses it. It is restored only if the same name comes
								// back in the new list.
								Object item = comboRs232.getSelectedItem(); 
								comboRs232.removeAllItems();
								for (String port : ports) {
									comboRs232.addItem(port);
									// For example, with "RS232:COM3" selected and the result
									// {"RS232:COM1", "RS232:COM3"}, COM3 ends up selected again.
									// If it is not in the result, the first added item stays
									// selected.
									if (item!=null && port.equals(item)) {
										comboRs232.setSelectedItem(port);
									}
								}
							}
							ppekkWindow.showOkMessage();
						} catch (Exception ex) {
							ppekkWindow.showErrorMessage(ex);
						} finally {
							ppekkWindow.processing(false);
						}
					}
				});
				t.start();
			}
		});
		
		// When this static Controller flag is set, searching is disabled and the combo is filled
		// with one fixed port name instead.
		if (Controller.QUORION_BRIDGE) {
			btnSearchPort.setEnabled(false);
			comboRs232.addItem("RS232:ttymxc2");
		}
		
		
		JLabel lblRs232PortSpeed = new JLabel("<html>"+Localization.getString("client.connnection_chdu.rs232.port_speed")+"</html>");
		lblRs232PortSpeed.setBounds(10, 85, 130, 40);
		ppekkConnectionPanel.add(lblRs232PortSpeed);
		
		comboRs232PortSpeed = new JComboBox();
		// Only these three speeds can be chosen. The speed becomes the last ":"-separated field of
		// an RS232 connection string.
		comboRs232PortSpeed.addItem("115200");
		comboRs232PortSpeed.addItem("230400");
		comboRs232PortSpeed.addItem("460800");
		comboRs232PortSpeed.setBounds(145, 90, 150, 20);
		ppekkConnectionPanel.add(comboRs232PortSpeed);
		
		// With the flag set, the default speed becomes the highest of the three listed.
		if (Controller.QUORION_BRIDGE) {
			comboRs232PortSpeed.setSelectedItem("460800");
		}
		
		
		btnSetChduPort = new JButton(Localization.getString("client.send.set_chdu_port"));
		btnSetChduPort.setBounds(300, 87, 80, 26);
		ppekkConnectionPanel.add(btnSetChduPort);

		btnSetChduPort.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (!Utility.arrayContains(controller.getConfiguration().getDevices(), controller.getConfiguration().getActiveDevice())) {
					return;
				}
				
				ppekkWindow.processing(true);
				Thread t = new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							StringBuilder connectionString = new StringBuilder();
							if (radioRs232.isSelected()) {
								connectionString.append(comboRs232.getSelectedItem());
								connectionString.append(":");
								connectionString.append(comboRs232PortSpeed.getSelectedItem());
							} else {
								connectionString.append("TCP:");
								connectionString.append(txtIpAddress.getText());
								connectionString.append("|");
								connectionString.append(txtIpPort.getText());
								connectionString.append(":");
								// The TCP form always ends in the fixed 921600. When
								// loadPpekkConfiguration reads it back, it passes this value to
								// the speed combo. Because that combo is not editable and does not
								// list 921600, JComboBox leaves the selection as it was.
								connectionString.append(921600);
							}
							controller.setChduPort(connectionString.toString(), controller.getConfiguration().getActiveDevice());
							ppekkWindow.showOkMessage();
						} catch (Exception ex) {
							ppekkWindow.showErrorMessage(ex);
						} finally {
							ppekkWindow.processing(false);
						}
					}
				});
				t.start();
			}
		});
		
		radioTcp = new JRadioButton(Localization.getString("client.connnection_chdu.tcp"));
		radioTcp.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				changeConnectionType();
			}
		});
		
		// The group makes the two radios exclusive. Both radios call changeConnectionType() on
		// click, which switches which controls are enabled.
		ButtonGroup group = new ButtonGroup();
		group.add(radioRs232);
		group.add(radioTcp);

		radioTcp.setBounds(10, 125, 373, 20);
		ppekkConnectionPanel.add(radioTcp);

		JLabel lblTcp = new JLabel(Localization.getString("client.connnection_chdu.tcp.address"));
		lblTcp.setBounds(10, 150, 70, 20);
		ppekkConnectionPanel.add(lblTcp);
		
		txtIpAddress = new JTextField();
		// Disabled at start, in line with the default RS232 selection. changeConnectionType()
		// switches it afterwards.
		txtIpAddress.setEnabled(false);
		txtIpAddress.setBounds(85, 150, 130, 20);
		ppekkConnectionPanel.add(txtIpAddress);

		
		JLabel lblTcpPort = new JLabel(Localization.getString("client.connnection_chdu.tcp.port"));
		lblTcpPort.setBounds(290, 150, 30, 20);
		ppekkConnectionPanel.add(lblTcpPort);
		
		txtIpPort = new JTextField();
		txtIpPort.setEnabled(false);
		txtIpPort.setBounds(320, 150, 60, 20);
		ppekkConnectionPanel.add(txtIpPort);
		
		JLabel lblSetChduPort1 = new JLabel(Localization.getString("client.send.reset_after_setup"));
		lblSetChduPort1.setBounds(10, 175, 280, 26);
		ppekkConnectionPanel.add(lblSetChduPort1);
		
		// A second button that sets the CHDU port. changeConnectionType() enables it only for TCP,
		// while btnSetChduPort is enabled only for RS232.
		btnSetChduPort1 = new JButton(Localization.getString("client.send.set_chdu_port"));
		btnSetChduPort1.setBounds(300, 175, 80, 26);
		btnSetChduPort1.setEnabled(false);
		ppekkConnectionPanel.add(btnSetChduPort1);

		// This handler is identical to the btnSetChduPort handler, so a change to the connection
		// string format has to be made in both, and in the connect handler too.
		btnSetChduPort1.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (!Utility.arrayContains(controller.getConfiguration().getDevices(), controller.getConfiguration().getActiveDevice())) {
					return;
				}
				
				ppekkWindow.processing(true);
				Thread t = new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							StringBuilder connectionString = new StringBuilder();
							if (radioRs232.isSelected()) {
								connectionString.append(comboRs232.getSelectedItem());
								connectionString.append(":");
								connectionString.append(comboRs232PortSpeed.getSelectedItem());
							} else {
								connectionString.append("TCP:");
								connectionString.append(txtIpAddress.getText());
								connectionString.append("|");
								connectionString.append(txtIpPort.getText());
								connectionString.append(":");
								connectionString.append(921600);
							}
							controller.setChduPort(connectionString.toString(), controller.getConfiguration().getActiveDevice());
							ppekkWindow.showOkMessage();
						} catch (Exception ex) {
							ppekkWindow.showErrorMessage(ex);
						} finally {
							ppekkWindow.processing(false);
						}
					}
				});
				t.start();
			}
		});
		
		
		
		
		
		
		// The second box configures an Ethernet module, reached at the "actual" address and port,
		// optionally with a new address, port and MAC. All of its inputs start disabled.
		JPanel ppekkConnectionPanel1 = new JPanel();
		ppekkConnectionPanel1.setBorder(new LineBorder(Color.LIGHT_GRAY));
		ppekkConnectionPanel1.setBounds(5, 220, 393, 240);
		ppekkConnectionPanel1.setLayout(null);
		add(ppekkConnectionPanel1);
		
		JLabel ppekkConnectionSetupChduLabel = new JLabel(Localization.getString("client.send.connection.setup"));
		ppekkConnectionSetupChduLabel.setBounds(10, 10, 373, 14);
		ppekkConnectionPanel1.add(ppekkConnectionSetupChduLabel);
		
		JLabel lblIpAddressNewDescription = new JLabel("<html>"+Localization.getString("client.connnection_chdu.tcp.new_address_description")+"</html>");
		lblIpAddressNewDescription.setBounds(10, 25, 383, 40);
		ppekkConnectionPanel1.add(lblIpAddressNewDescription);
		
		JLabel lblIpAddressActual = new JLabel("<html>"+Localization.getString("client.connnection_chdu.tcp.actual_address")+"</html>");
		lblIpAddressActual.setBounds(10, 75, 130, 20);
		ppekkConnectionPanel1.add(lblIpAddressActual);
		
		txtIpAddressActual = new JTextField();
		txtIpAddressActual.setEnabled(false);
		txtIpAddressActual.setBounds(140, 75, 130, 20);
		ppekkConnectionPanel1.add(txtIpAddressActual);
		
		
		JLabel lblTcpPortActual = new JLabel(Localization.getString("client.connnection_chdu.tcp.new_port"));
		lblTcpPortActual.setBounds(290, 75, 30, 20);
		ppekkConnectionPanel1.add(lblTcpPortActual);
		
		txtIpPortActual = new JTextField();
		txtIpPortActual.setEnabled(false);
		txtIpPortActual.setBounds(320, 75, 60, 20);
		ppekkConnectionPanel1.add(txtIpPortActual);
		
		
		
		JLabel lblIpAddressNew = new JLabel("<html>"+Localization.getString("client.connnection_chdu.tcp.new_address")+"</html>");
		lblIpAddressNew.setBounds(10, 100, 130, 20);
		ppekkConnectionPanel1.add(lblIpAddressNew);
		
		txtIpAddressNew = new JTextField();
		txtIpAddressNew.setEnabled(false);
		txtIpAddressNew.setBounds(140, 100, 130, 20);
		ppekkConnectionPanel1.add(txtIpAddressNew);

		JLabel lblTcpPortNew = new JLabel(Localization.getString("client.connnection_chdu.tcp.new_port"));
		lblTcpPortNew.setBounds(290, 100, 30, 20);
		ppekkConnectionPanel1.add(lblTcpPortNew);
		
		txtIpPortNew = new JTextField();
		txtIpPortNew.setEnabled(false);
		txtIpPortNew.setBounds(320, 100, 60, 20);
		ppekkConnectionPanel1.add(txtIpPortNew);
		
		JLabel lblMacAddressNew = new JLabel("<html>"+Localization.getString("client.connnection_chdu.mac.new_address")+"</html>");
		lblMacAddressNew.setBounds(10, 125, 130, 20);
		ppekkConnectionPanel1.add(lblMacAddressNew);
		
		txtMacAddressNew = new JTextField();
		txtMacAddressNew.setEnabled(false);
		txtMacAddressNew.setBounds(140, 125, 130, 20);
		ppekkConnectionPanel1.add(txtMacAddressNew);
		
		btnSetIp = new JButton(Localization.getString("client.send.set_ip"));
		btnSetIp.setBounds(300, 123, 80, 26);
		btnSetIp.setEnabled(false);
		ppekkConnectionPanel1.add(btnSetIp);
		
		// Sends new network settings to the module at the current address. Only TCP mode does
		// this, and every result, including validation errors, is shown in a JOptionPane dialog.
		btnSetIp.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (!Utility.arrayContains(controller.getConfiguration().getDevices(), controller.getConfiguration().getActiveDevice())) {
					return;
				}
				
				ppekkWindow.processing(true);
				Thread t = new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							StringBuilder connectionString = new StringBuilder();
							// In RS232 mode nothing is sent. Only a message is shown, and
							// processing is still reset in the finally block.
							if (radioRs232.isSelected()) {
								JOptionPane.showMessageDialog(ppekkWindow, Localization.getString("error.config.eth.no_ip_connection"));
							} else {
								try {
									// The current port must parse as an int. For example, "abc"
									// throws NumberFormatException, and " 80" with a space also
									// throws. Both land in the inner catch and give the bad-port
									// message.
									int port = Integer.parseInt(txtIpPortActual.getText());
									String portNew = txtIpPortNew.getText();
									String mac = txtMacAddressNew.getText();
									
									// Only the current port is range-checked, and only values 1
									// through 65535 are accepted. The new port and the MAC are
									// passed on without checks.
									if (port>0 && port<65536) {
										controller.configEthModule(txtIpAddressActual.getText(), port, txtIpAddressNew.getText(), 
												(portNew.equals("") ? null : Integer.parseInt(portNew)), mac, controller.getConfiguration().getActiveDevice());
										JOptionPane.showMessageDialog(ppekkWindow, Localization.getString("message.operation_finished_succesfully"));
									} else {
										JOptionPane.showMessageDialog(ppekkWindow, Localization.getString("error.config.eth.bad_port_connection"));
									}
								} catch (NumberFormatException ex) {
									JOptionPane.showMessageDialog(ppekkWindow, Localization.getString("error.config.eth.bad_port_connection"));
								}
							}
						} catch (Exception ex) {
							// Any other failure from the Controller shows only its message text.
							JOptionPane.showMessageDialog(ppekkWindow, ex.getMessage());
						} finally {
							ppekkWindow.processing(false);
						}
					}
				});
				t.start();
			}
		});
		
		
		
		JLabel lblEthParams = new JLabel("<html>"+Localization.getString("client.connnection_chdu.eth.params")+"</html>");
		lblEthParams.setBounds(10, 155, 280, 20);
		ppekkConnectionPanel1.add(lblEthParams);
		
		btnEthParams = new JButton(Localization.getString("client.send.eth_params"));
		btnEthParams.setBounds(300, 155, 80, 26);
		btnEthParams.setEnabled(false);
		ppekkConnectionPanel1.add(btnEthParams);
		
		// Reads the module's current parameters. It uses the same configEthModule call with null
		// for the new address, new port and MAC, and writes the returned string into the text area
		// below.
		btnEthParams.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (!Utility.arrayContains(controller.getConfiguration().getDevices(), controller.getConfiguration().getActiveDevice())) {
					return;
				}
				
				ppekkWindow.processing(true);
				Thread t = new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							StringBuilder connectionString = new StringBuilder();
							if (radioRs232.isSelected()) {
								JOptionPane.showMessageDialog(ppekkWindow, Localization.getString("error.config.eth.no_ip_connection"));
							} else {
								try {
									int port = Integer.parseInt(txtIpPortActual.getText());
									// If the port parses but falls outside 1 through 65535,
									// nothing is sent and no message appears. The text area keeps
									// its old content.
									if (port>0 && port<65536) {
										txtEthParams.setText(controller.configEthModule(txtIpAddressActual.getText(), port, null, 
												null, null, controller.getConfiguration().getActiveDevice()));
									}
								} catch (NumberFormatException ex) {
									JOptionPane.showMessageDialog(ppekkWindow, Localization.getString("error.config.eth.bad_port_connection"));
								}
							}
						} catch (Exception ex) {
							JOptionPane.showMessageDialog(ppekkWindow, ex.getMessage());
						} finally {
							ppekkWindow.processing(false);
						}
					}
				});
				t.start();
			}
		});
		
		
		txtEthParams = new JTextArea("");
		txtEthParams.setEditable(false);
		
		JScrollPane scrollEthParams = new JScrollPane(txtEthParams);
		scrollEthParams.setBounds(10, 185, 370, 50);
		ppekkConnectionPanel1.add(scrollEthParams);
		
		
		
		
		// This is a field rather than a local, because ppekkInfoChanged() shows or hides the
		// connect/disconnect box depending on the device version.
		ppekkConnectionPanel2 = new JPanel();
		ppekkConnectionPanel2.setBorder(new LineBorder(Color.LIGHT_GRAY));
		ppekkConnectionPanel2.setBounds(5, 465, 393, 35);
		ppekkConnectionPanel2.setLayout(null);
		add(ppekkConnectionPanel2);
		
		JLabel lblChduConnect = new JLabel(Localization.getString("client.send.connect_chdu_label"));
		lblChduConnect.setBounds(10, 5, 200, 26);
		ppekkConnectionPanel2.add(lblChduConnect);
		
		btnConnectChdu = new JButton(Localization.getString("client.send.connect_chdu"));
		btnConnectChdu.setBounds(190, 5, 90, 26);
		ppekkConnectionPanel2.add(btnConnectChdu);
		
		btnDisconnectChdu = new JButton(Localization.getString("client.send.disconnect_chdu"));
		btnDisconnectChdu.setBounds(290, 5, 90, 26);
		ppekkConnectionPanel2.add(btnDisconnectChdu);
		
		btnConnectChdu.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (!Utility.arrayContains(controller.getConfiguration().getDevices(), controller.getConfiguration().getActiveDevice())) {
					return;
				}
				
				ppekkWindow.processing(true);
				// Builds the same connection string as the set-port handlers, but passes it to
				// connectChdu. A successful call shows a fixed text rather than showOkMessage().
				Thread t = new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							StringBuilder connectionString = new StringBuilder();
							if (radioRs232.isSelected()) {
								connectionString.append(comboRs232.getSelectedItem());
								connectionString.append(":");
								connectionString.append(comboRs232PortSpeed.getSelectedItem());
							} else {
								connectionString.append("TCP:");
								connectionString.append(txtIpAddress.getText());
								connectionString.append("|");
								connectionString.append(txtIpPort.getText());
								connectionString.append(":");
								connectionString.append(921600);
							}
							controller.connectChdu(connectionString.toString(), controller.getConfiguration().getActiveDevice());
							ppekkWindow.showMessage("Pokus o pripojenie vykonan\u00fd.");
						} catch (Exception ex) {
							ppekkWindow.showErrorMessage(ex);
						} finally {
							ppekkWindow.processing(false);
						}
					}
				});
				t.start();
			}
		});
		btnDisconnectChdu.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (!Utility.arrayContains(controller.getConfiguration().getDevices(), controller.getConfiguration().getActiveDevice())) {
					return;
				}
				
				ppekkWindow.processing(true);
				Thread t = new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							// Disconnecting needs no connection string, only the active device.
							controller.disconnectChdu(controller.getConfiguration().getActiveDevice());
							ppekkWindow.showOkMessage();
						} catch (Exception ex) {
							ppekkWindow.showErrorMessage(ex);
						} finally {
							ppekkWindow.processing(false);
						}
					}
				});
				t.start();
			}
		});
		
		
		
		JPanel ppekkStatePanel = new JPanel();
		ppekkStatePanel.setBorder(new LineBorder(Color.LIGHT_GRAY));
		ppekkStatePanel.setBounds(403, 5, 393, 110);
		ppekkStatePanel.setLayout(null);
		add(ppekkStatePanel);
		
		JLabel ppekkStateLabel = new JLabel(Localization.getString("client.send.statedata.ppekk"));
		ppekkStateLabel.setBounds(10, 10, 373, 14);
		ppekkStatePanel.add(ppekkStateLabel);
		
		JPanel ppekkCompanyNamePanel = new JPanel();
		ppekkCompanyNamePanel.setSize(373, 19);
		ppekkCompanyNamePanel.setLocation(10, 35);
		ppekkStatePanel.add(ppekkCompanyNamePanel);

		// Shared size for the three caption labels in the device info box. Each label's position
		// still comes from its own setBounds, because its row panel also uses a null layout.
		Dimension labelSize = new Dimension(140,20);
		
		ppekkCompanyNamePanel.setLayout(null);
		JLabel ppekkCompanyNameLabel = new JLabel(Localization.getString("client.send.statedata.ppekk.company_name"));
		ppekkCompanyNameLabel.setBounds(0, 0, 183, 19);
		ppekkCompanyNameLabel.setPreferredSize(labelSize);
		ppekkCompanyNameLabel.setMaximumSize(labelSize);
		ppekkCompanyNamePanel.add(ppekkCompanyNameLabel);
		
		ppekkCompanyNameField = new JTextField();
		ppekkCompanyNameField.setBounds(193, 0, 180, 19);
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
		
		// With the static Controller flag set, two extra buttons are added straight onto this
		// outer panel at x 500, not into one of the bordered boxes. Each one runs a single
		// Controller call with the usual guard and worker thread.
		if (Controller.QUORION_BRIDGE) {
			JButton btnQb = new JButton("Nastavenie CHDU");
			btnQb.setBounds(500, 20, 200, 26);
			add(btnQb);
			
			btnQb.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					if (!Utility.arrayContains(controller.getConfiguration().getDevices(), controller.getConfiguration().getActiveDevice())) {
						return;
					}
					
					ppekkWindow.processing(true);
					Thread t = new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								controller.cfgQuorionBridgeChdu(controller.getConfiguration().getActiveDevice());
								ppekkWindow.showOkMessage();
							} catch (Exception ex) {
								ppekkWindow.showErrorMessage(ex);
							} finally {
								ppekkWindow.processing(false);
							}
						}
					});
					t.start();
				}
			});
			
			JButton btnQbTest = new JButton("Testovac\u00ed doklad");
			btnQbTest.setBounds(500, 50, 200, 26);
			add(btnQbTest);
			
			btnQbTest.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					if (!Utility.arrayContains(controller.getConfiguration().getDevices(), controller.getConfiguration().getActiveDevice())) {
						return;
					}
					
					ppekkWindow.processing(true);
					Thread t = new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								controller.printTestReceipt(controller.getConfiguration().getActiveDevice());
								ppekkWindow.showOkMessage();
							} catch (Exception ex) {
								ppekkWindow.showErrorMessage(ex);
							} finally {
								ppekkWindow.processing(false);
							}
						}
					});
					t.start();
				}
			});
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
		
		// This call has to come after the name, version and connect/disconnect components above
		// exist, because it writes to all of them.
		ppekkInfoChanged();
		
		
		
		JPanel ppekkConfigPanel = new JPanel();
		ppekkConfigPanel.setBorder(new LineBorder(Color.LIGHT_GRAY));
		ppekkConfigPanel.setBounds(403, 120, 393, 235);
		ppekkConfigPanel.setLayout(null);
		add(ppekkConfigPanel);
		
		JLabel ppekkConfigLabel = new JLabel(Localization.getString("client.send.config.ppekk"));
		ppekkConfigLabel.setBounds(10, 5, 373, 16);
		ppekkConfigPanel.add(ppekkConfigLabel);
		
		btnConfig = new JButton(Localization.getString("client.send.config.reload"));
		btnConfig.setBounds(300, 5, 90, 26);
		ppekkConfigPanel.add(btnConfig);
		
		btnConfig.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (!Utility.arrayContains(controller.getConfiguration().getDevices(), controller.getConfiguration().getActiveDevice())) {
					return;
				}
				
				ppekkWindow.processing(true);
				Thread t = new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							// loadPpekkConfiguration sets processing itself, on and then off. So
							// processing is already off when it returns, before this handler's own
							// finally block runs.
							loadPpekkConfiguration();
							ppekkWindow.showOkMessage();
						} catch (Exception ex) {
							ppekkWindow.showErrorMessage(ex);
						} finally {
							ppekkWindow.processing(false);
						}
					}
				});
				t.start();
			}
		});
		
		txtConfig = new JTextArea();
		txtConfig.setEditable(false);
		
		JScrollPane scrollConfig = new JScrollPane(txtConfig);
		scrollConfig.setBounds(10, 35, 373, 190);
		ppekkConfigPanel.add(scrollConfig);
		
		
		
		JPanel panelSynchroChdu2Ppekk = new JPanel();
		panelSynchroChdu2Ppekk.setBorder(new LineBorder(Color.LIGHT_GRAY));
		panelSynchroChdu2Ppekk.setBounds(403, 360, 393, 140);
		panelSynchroChdu2Ppekk.setLayout(null);
		add(panelSynchroChdu2Ppekk);
		
		JLabel lblSynchroChdu2Ppekk = new JLabel(Localization.getString("client.send.synchro.chdu2ppekk"));
		lblSynchroChdu2Ppekk.setBounds(10, 10, 180, 14);
		panelSynchroChdu2Ppekk.add(lblSynchroChdu2Ppekk);
		
		JButton btnSynchroChdu2Ppekk = new JButton(Localization.getString("client.send.synchro.synchro_chdu2ppekk"));
		btnSynchroChdu2Ppekk.setBounds(195, 7, 130, 26);
		panelSynchroChdu2Ppekk.add(btnSynchroChdu2Ppekk);
		
		btnSynchroChdu2Ppekk.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (!Utility.arrayContains(controller.getConfiguration().getDevices(), controller.getConfiguration().getActiveDevice())) {
					return;
				}
				
				ppekkWindow.processing(true);
				Thread t = new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							// The synchronize call passes false and the active device. The OK
							// message is shown before the configuration is reloaded, so a reload
							// error is reported after the success message.
							controller.setSynchronize(false, controller.getConfiguration().getActiveDevice());
							ppekkWindow.showOkMessage();
							loadPpekkConfiguration();
						} catch (Exception ex) {
							ppekkWindow.showErrorMessage(ex);
						} finally {
							ppekkWindow.processing(false);
						}
					}
				});
				t.start();
			}
		});
		
		
		
		JLabel lblSynchroChdu2PpekkDescription = new JLabel("<html>"+Localization.getString("client.send.synchro.chdu2ppekk.description")+"</html>");
		lblSynchroChdu2PpekkDescription.setBounds(5, 40, 383, 90);
		panelSynchroChdu2Ppekk.add(lblSynchroChdu2PpekkDescription);
		
		


		// The initial load runs during construction. A failure is shown through the window instead
		// of being thrown out of the constructor, so the panel is still built.
		try {
			loadPpekkConfiguration();
		} catch (Exception ex) {
			ppekkWindow.showErrorMessage(ex);
		}
	}

	/**
	 * nacita konfig zo zariadenia
	 * @throws Exception
	 */
	public void loadPpekkConfiguration() throws Exception {
		// This method is public and can be called on the worker threads above. With no valid
		// active device, it returns quietly and leaves txtConfig as it was.
		if (!Utility.arrayContains(controller.getConfiguration().getDevices(), controller.getConfiguration().getActiveDevice())) {
			return;
		}

		ppekkWindow.processing(true);
		// The text is cleared before the request, so a failed load leaves the area empty.
		txtConfig.setText("");
		try {
			GetConfigurationInfoResponse cfg = controller.getPPEKKConfiguration(true, controller.getConfiguration().getActiveDevice());
			String txtCfg = cfg.getConfiguration();
			
			// The configuration arrives as "key = value" lines separated by CRLF. A lone "\n"
			// would not split, and the line would then fail the key match.
			String[] lines = txtCfg.split("\r\n");
			for (String line : lines) {
				String[] data = line.split(" = ");
				// Only the ChduConnectionString line changes the controls. For example,
				// "ChduConnectionString = RS232:ttymxc2:460800" splits into the key and
				// "RS232:ttymxc2:460800".
				if (data.length > 0 && data[0].equals("ChduConnectionString") && data.length > 1) {
					// Splitting on ":" gives type, location and speed: for the example, "RS232",
					// "ttymxc2" and "460800". The type is compared without regard to case.
					String[] p = data[1].split(":");
					if (p.length > 0) {
						if (p[0].toLowerCase().equals("rs232")) {
							radioRs232.setSelected(true);
							if (p.length>1) {
								// Combo items carry the "RS232:" prefix, but the parsed location
								// does not, so the prefix is added back. For example, "ttymxc2"
								// becomes "RS232:ttymxc2".
								String comboPortName = "RS232:" + p[1];
								boolean exist = false; 
								for (String port : ports) {
									if (port.equals(comboPortName)) {
										exist = true;
										break;
									}
								}
								if (exist) {
									 comboRs232.setSelectedItem(comboPortName);
								} else {
									comboRs232.addItem(comboPortName);
									comboRs232.setSelectedItem(comboPortName);
									String[] oldPorts = ports;
									ports = new String[oldPorts.length+1];
									System.arraycopy(oldPorts, 0, ports, 0, oldPorts.length);
									ports[ports.length-1] = comboPortName;
								}
							}
							// The speed is applied only when it matches one of the three listed
							// items. Otherwise the selection stays as it was.
							if (p.length>2)
								comboRs232PortSpeed.setSelectedItem(p[2]);
						} else if (p[0].toLowerCase().equals("tcp")) {
							radioTcp.setSelected(true);
							String[] ipAddress = p.length > 1 ? p[1].split("\\|", -1) : new String[0];
							txtIpAddress.setText(ipAddress.length > 0 ? ipAddress[0] : "");
							txtIpPort.setText(ipAddress.length > 1 ? ipAddress[1] : "");

							if (p.length>2)
								comboRs232PortSpeed.setSelectedItem(p[2]);
						}
						// Calling setSelected() from code does not fire the radios'
						// ActionListeners, so the enabled states are brought in line here
						// explicitly.
						changeConnectionType();
					}
				}
			}
			// The regex matches a literal backslash followed by 0 after " = ". For example, "Name
			// = \0" is displayed as "Name = ". The parsed values above are taken before this
			// cleanup.
			txtConfig.setText( txtCfg.replaceAll(" = \\\\0", " = ") );
			// Moves the caret to the start so the scroll pane shows the first line instead of the
			// end.
			txtConfig.setCaretPosition(0);
		} catch (Exception ex) {
			// The trace is printed and the exception rethrown, so callers such as the reload
			// button or init() can report it. The finally block still switches processing off.
			ex.printStackTrace();
			throw ex;
		} finally {
			ppekkWindow.processing(false);
		}
	}
	
	/**
	 * vybera typ pripojenia na chdu
	 */
	private void changeConnectionType() {
		// The TCP selection enables the TCP address and port, the second set-port button and all
		// Ethernet module inputs and buttons. It disables the RS232 port, speed and first set-port
		// button, and does the reverse for RS232. Connect, disconnect and reload are not changed
		// here.
		boolean tcpSelected = radioTcp.isSelected();
		txtIpAddress.setEnabled(tcpSelected);
		txtIpPort.setEnabled(tcpSelected);
		comboRs232.setEnabled(!tcpSelected);
		comboRs232PortSpeed.setEnabled(!tcpSelected);
		btnSetChduPort.setEnabled(!tcpSelected);

		txtIpAddressNew.setEnabled(tcpSelected);
		txtIpPortNew.setEnabled(tcpSelected);
		btnSetIp.setEnabled(tcpSelected);
		
		btnSetChduPort1.setEnabled(tcpSelected);
		btnEthParams.setEnabled(tcpSelected);
		txtMacAddressNew.setEnabled(tcpSelected);
		txtIpAddressActual.setEnabled(tcpSelected);
		txtIpPortActual.setEnabled(tcpSelected);
	}
	
	/**
	 * informacie o ppekk
	 */
	public void ppekkInfoChanged() {
		if (!Utility.arrayContains(controller.getConfiguration().getDevices(), controller.getConfiguration().getActiveDevice())) {
			return;
		}
		
		// The connect/disconnect box is hidden first and shown again only when the version check
		// below passes. A missing info object or a version that cannot be parsed therefore leaves
		// it hidden.
		ppekkConnectionPanel2.setVisible(false);
		// When this returns null, the three info fields keep whatever text they already had.
		GetPpekkInfoResponse ppekkInfo = controller.restorePpekkInfo(controller.getConfiguration().getActiveDevice());
		if (ppekkInfo != null) {
			ppekkCompanyNameField.setText(ppekkInfo.getCompanyName());
			ppekkNameField.setText(ppekkInfo.getName());
			ppekkVersionField.setText(ppekkInfo.getVersion());
			try {
				// The part after the first dot is stripped of non-digits and compared with 1. For
				// example, "1.23b" becomes 23, so the box is shown, while "1.1" stays hidden. In
				// "2.x" the digit stripping leaves "", parseInt throws, and the box stays hidden.
				String[] v = ppekkInfo.getVersion().split("\\.");
				if (v.length>1) {
					int subversion = Integer.parseInt(v[1].replaceAll("[\\D]", "")); 
					if (subversion > 1) {
						ppekkConnectionPanel2.setVisible(true);
					}
				}
			} catch (Exception ex) {
			}
			
		}
	}

	
	
	/**
	 * Port names known to the combo. The port search replaces this array, and
	 * loadPpekkConfiguration appends to it. It starts empty so that the membership loop in
	 * loadPpekkConfiguration works before any search has run.
	 */
	private String[] ports = new String[0];
	
	/**
	 * Used by every handler for device calls and to read the configured and active devices.
	 */
	private Controller controller;
	/**
	 * Owner window that receives the processing on/off switches and the OK, error and plain
	 * messages from every handler.
	 */
	private PPEKKWindow ppekkWindow;
	
	private JPanel ppekkConnectionPanel2;
	private JTextField ppekkCompanyNameField;
	private JTextField ppekkNameField;
	private JTextField ppekkVersionField;
	
	private JButton btnSetChduPort;
	private JButton btnSetChduPort1;
	private JButton btnConnectChdu;
	private JButton btnDisconnectChdu;
	private JButton btnConfig;
	private JButton btnSetIp;
	private JButton btnEthParams;
	
	private JRadioButton radioRs232;
	private JRadioButton radioTcp;
	
	private JTextField txtIpPort; 
	private JTextField txtIpAddress;
	private JTextField txtIpPortActual; 
	private JTextField txtIpAddressActual;
	private JTextField txtIpPortNew; 
	private JTextField txtIpAddressNew;
	private JTextField txtMacAddressNew;
	/**
	 * Read-only view of the loaded configuration text, filled by loadPpekkConfiguration.
	 */
	private JTextArea txtConfig;
	/**
	 * Read-only view of the string returned by the Ethernet parameters request.
	 */
	private JTextArea txtEthParams;

	/**
	 * Holds full port names, with the "RS232:" prefix, that are used unchanged in connection
	 * strings.
	 */
	private JComboBox comboRs232;
	/**
	 * Speed choices for RS232. loadPpekkConfiguration also receives the third field of a TCP
	 * string here.
	 */
	private JComboBox comboRs232PortSpeed;
	
}
