/*
 * Builds an absolutely positioned Swing panel for setting up a fiscal module through the
 * controller: a VAT-payer flag, five VAT levels A–E, nine payment means, six logo file paths, and
 * test-print and destroy buttons. Each action button first checks that the configured active
 * device is among the configured devices. It then puts the parent window into processing state and
 * runs the fiscal-module call on a new thread, reporting through the window's OK, error or plain
 * message methods. The load button works the other way: it reads device variables into the payment
 * and VAT widgets and the VAT-payer box, and pushes printer and header values into sibling panels
 * taken from the window. The payment spinners use a nested number model that limits stepping to
 * values up to 1.00 plus the single value 99.00.
 */
package sk.renbelix.ekasask.client.ui;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.LineBorder;

import sk.renbelix.eKasaSK.lib.Pegas06FMException;
import sk.renbelix.ekasask.client.application.Controller;
import sk.renbelix.ekasask.localization.Localization;
import sk.renbelix.ekasask.client.utils.Pair;
import sk.renbelix.ekasask.client.utils.PairComboBoxModel;
import sk.renbelix.ekasask.utils.Utility;

public class PPEKKWindowFmPanel1 extends JPanel {

	/**
	 * Source of the configuration (device list, active device) and of the fiscal module that every
	 * action calls.
	 */
	private Controller controller;
	/**
	 * The only route to user feedback, to the processing state, and to the devices and header
	 * panels that the load action fills.
	 */
	private PPEKKWindow ppekkWindow;
	
	/**
	 * One option list shared by all five VAT combo boxes. Each pair's key is an Integer 0–3 equal
	 * to its list index, so the send path (reads the key) and the load path (sets the index)
	 * agree.
	 */
	private List<Pair<Object, String>> vatItems;
	
	public PPEKKWindowFmPanel1(Controller controller, PPEKKWindow ppekkWindow) {
		this.controller = controller;
		this.ppekkWindow = ppekkWindow;
		// The list must be filled before init() runs, because init builds the combo models from
		// it. Field initializers at the bottom of the class have already run by now, so every
		// component that init() positions exists.
		this.vatItems = new ArrayList<Pair<Object, String>>();
		this.vatItems.add(new Pair<Object, String>(0, Localization.getString("client.fm.vat_disabled")));
		this.vatItems.add(new Pair<Object, String>(1, Localization.getString("client.fm.vat_based")));
		this.vatItems.add(new Pair<Object, String>(2, Localization.getString("client.fm.vat_reduced")));
		this.vatItems.add(new Pair<Object, String>(3, Localization.getString("client.fm.vat_free")));
		init();
	}
	
	private void init() {
		// Null layout: every child is placed by setBounds, with the left column at x=5 and width
		// 290 and the right column at x=305.
		this.setLayout(null);
		
		// VAT_PAYER
		JPanel panelParams = new JPanel();
		panelParams.setBorder(new LineBorder(Color.LIGHT_GRAY));
		panelParams.setBounds(5, 5, 290, 30);
		panelParams.setLayout(null);
		add(panelParams);
		
		lblVatPayer.setBounds(5, 5, 100, 20);
		panelParams.add(lblVatPayer);
		
		chkVatPayer.setBounds(110, 5, 20, 20);
		panelParams.add(chkVatPayer);
		
		btnVatPayer.setBounds(185, 5, 100, 20);
		panelParams.add(btnVatPayer);
		// Sends only the VAT-payer flag.
		btnVatPayer.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Does nothing when the active device is not among the configured devices; each
				// action button below uses the same guard.
				if(!Utility.arrayContains(controller.getConfiguration().getDevices(), controller.getConfiguration().getActiveDevice())) return;
				// Processing is switched on, on the event thread, before the worker starts and
				// switched off in finally, so it is reset even when the call throws.
				ppekkWindow.processing(true);
				Thread t = new Thread(new Runnable() {
					public void run() {
						try {
							// Sends whatever the checkbox shows at this moment, through the same
							// path as setVatPayer.
							vatPayerExec();
							ppekkWindow.showOkMessage();
						} catch(Exception ex) {
							ppekkWindow.showErrorMessage(ex);
						} finally {
							ppekkWindow.processing(false);
						}
					}
				});
				// The worker runs off the event thread, so the button handler returns at once and
				// the window stays responsive during device I/O.
				t.start();
			}
		});
		
		// VAT
		PairComboBoxModel modelVatA = new PairComboBoxModel(vatItems);
		comboVatA.setModel(modelVatA);
		// The renderer is an inner instance bound to this model.
		comboVatA.setRenderer(modelVatA.new Renderer());
		// Default types are A based, B reduced, C free, and D and E disabled, paired with spinner
		// defaults of 20, 10, 0, 0 and 0.
		comboVatA.setSelectedIndex(1);
		PairComboBoxModel modelVatB = new PairComboBoxModel(vatItems);
		comboVatB.setModel(modelVatB);
		comboVatB.setRenderer(modelVatB.new Renderer());
		comboVatB.setSelectedIndex(2);
		PairComboBoxModel modelVatC = new PairComboBoxModel(vatItems);
		comboVatC.setModel(modelVatC);
		comboVatC.setRenderer(modelVatC.new Renderer());
		comboVatC.setSelectedIndex(3);
		PairComboBoxModel modelVatD = new PairComboBoxModel(vatItems);
		comboVatD.setModel(modelVatD);
		comboVatD.setRenderer(modelVatD.new Renderer());
		comboVatD.setSelectedIndex(0);
		PairComboBoxModel modelVatE = new PairComboBoxModel(vatItems);
		comboVatE.setModel(modelVatE);
		comboVatE.setRenderer(modelVatE.new Renderer());
		comboVatE.setSelectedIndex(0);
		
		JPanel panelVat = new JPanel();
		panelVat.setBorder(new LineBorder(Color.LIGHT_GRAY));
		panelVat.setBounds(5, 40, 290, 180);
		panelVat.setLayout(null);
		add(panelVat);
		
		lblVat.setBounds(5, 5, 100, 20);
		panelVat.add(lblVat);
		
		lblVatA.setBounds(5, 30, 30, 20);
		panelVat.add(lblVatA);
		spinVatA.setBounds(40, 30, 50, 20);
		panelVat.add(spinVatA);
		comboVatA.setBounds(95, 30, 100, 20);
		panelVat.add(comboVatA);
		
		lblVatB.setBounds(5, 55, 30, 20);
		panelVat.add(lblVatB);
		spinVatB.setBounds(40, 55, 50, 20);
		panelVat.add(spinVatB);
		comboVatB.setBounds(95, 55, 100, 20);
		panelVat.add(comboVatB);
		
		lblVatC.setBounds(5, 80, 30, 20);
		panelVat.add(lblVatC);
		spinVatC.setBounds(40, 80, 50, 20);
		panelVat.add(spinVatC);
		comboVatC.setBounds(95, 80, 100, 20);
		panelVat.add(comboVatC);
		
		lblVatD.setBounds(5, 105, 30, 20);
		panelVat.add(lblVatD);
		spinVatD.setBounds(40, 105, 50, 20);
		panelVat.add(spinVatD);
		comboVatD.setBounds(95, 105, 100, 20);
		panelVat.add(comboVatD);
		
		lblVatE.setBounds(5, 130, 30, 20);
		panelVat.add(lblVatE);
		spinVatE.setBounds(40, 130, 50, 20);
		panelVat.add(spinVatE);
		comboVatE.setBounds(95, 130, 100, 20);
		panelVat.add(comboVatE);
		
		btnVat.setBounds(185, 155, 100, 20);
		panelVat.add(btnVat);
		// Sends all five VAT levels in a single device call.
		btnVat.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(!Utility.arrayContains(controller.getConfiguration().getDevices(), controller.getConfiguration().getActiveDevice())) return;
				ppekkWindow.processing(true);
				Thread t = new Thread(new Runnable() {
					public void run() {
						try {
							// Each level is passed as its spinner rate followed by its selected
							// pair key; the defaults give (20,1, 10,2, 0,3, 0,0, 0,0). The key
							// cast works because every key in vatItems is an Integer.
							controller.getFiscalModule().setAllVat((Integer)spinVatA.getValue(), ((Pair<Integer,String>)comboVatA.getSelectedItem()).key,
									(Integer)spinVatB.getValue(), ((Pair<Integer,String>)comboVatB.getSelectedItem()).key,
									(Integer)spinVatC.getValue(), ((Pair<Integer,String>)comboVatC.getSelectedItem()).key,
									(Integer)spinVatD.getValue(), ((Pair<Integer,String>)comboVatD.getSelectedItem()).key,
									(Integer)spinVatE.getValue(), ((Pair<Integer,String>)comboVatE.getSelectedItem()).key);
							ppekkWindow.showOkMessage();
						} catch(Exception ex) {
							ppekkWindow.showErrorMessage(ex);
						} finally {
							ppekkWindow.processing(false);
						}
					}
					
					private void setVat(char level, int vat, int type, StringBuilder sb) {
						try {
							controller.getFiscalModule().setVat(level, vat, type);
							sb.append(level + " - " + Localization.getString("client.message.successfully"));
						} catch(Exception ex) {
							sb.append(level + " - " + ex.getMessage());
						}
					}
					
					private void setAllVat(int vatA, int typeA, int vatB, int typeB, int vatC, int typeC, int vatD, int typeD, int vatE, int typeE) throws Exception {
					}
					
				});
				t.start();
			}
		});
		
		// PAYMENT
		JPanel panelPayment = new JPanel();
		panelPayment.setBorder(new LineBorder(Color.LIGHT_GRAY));
		panelPayment.setBounds(5, 225, 290, 280);
		panelPayment.setLayout(null);
		add(panelPayment);
		
		lblPayment.setBounds(5, 5, 100, 20);
		panelPayment.add(lblPayment);
		btnLoadData.setBounds(185, 5, 100, 20);
		panelPayment.add(btnLoadData);
		
		// Reads the current device settings back into this panel and into the devices and header
		// panels.
		btnLoadData.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(!Utility.arrayContains(controller.getConfiguration().getDevices(), controller.getConfiguration().getActiveDevice())) return;
				ppekkWindow.processing(true);
				Thread t = new Thread(new Runnable() {
					public void run() {
						try {
							// The reads run in this fixed order with no catch per step, so the
							// first failing read stops the rest; widgets filled before it keep
							// their new values.
							setPayment("E71", txtPayment1, spinPayment1, chkPayment1);
							setPayment("E72", txtPayment2, spinPayment2, chkPayment2);
							setPayment("E73", txtPayment3, spinPayment3, chkPayment3);
							setPayment("E74", txtPayment4, spinPayment4, chkPayment4);
							setPayment("E75", txtPayment5, spinPayment5, chkPayment5);
							setPayment("E76", txtPayment6, spinPayment6, chkPayment6);
							setPayment("E77", txtPayment7, spinPayment7, chkPayment7);
							setPayment("E78", txtPayment8, spinPayment8, chkPayment8);
							// The ninth row, labelled 16, is filled from this code.
							setPayment("E7G", txtPayment16, spinPayment16, chkPayment16);
							setVat("121", spinVatA, comboVatA);
							setVat("122", spinVatB, comboVatB);
							setVat("123", spinVatC, comboVatC);
							setVat("124", spinVatD, comboVatD);
							setVat("125", spinVatE, comboVatE);

							// If field 2 of this response equals "0", the VAT-payer box is ticked;
							// any other value clears it. A response with fewer than three fields
							// throws and ends the load.
							String[] data = controller.getFiscalModule().getVariable("151").split(";");
							if(data[2].equals("0"))
								chkVatPayer.setSelected(true);
							else
								chkVatPayer.setSelected(false);
							
							data = controller.getFiscalModule().getVariable("F41").split(";");
							// Fields 1 and 2 must parse as integers; a NumberFormatException goes
							// to the catch below and skips the header step.
							int printerType = Integer.parseInt(data[1]);
							int printerConnectionType = Integer.parseInt(data[2]);
							ppekkWindow.getPanelDevices().setPrinter(printerType, printerConnectionType);
							
							data = controller.getFiscalModule().getVariable("F31").split(";");
							// String.split drops trailing empty strings, so a response with
							// nothing after the first ';' yields one element, and that header line
							// becomes "".
							String h1 = data.length > 1 ? data[1] : "";
							data = controller.getFiscalModule().getVariable("F32").split(";");
							String h2 = data.length > 1 ? data[1] : "";
							data = controller.getFiscalModule().getVariable("F33").split(";");
							String h3 = data.length > 1 ? data[1] : "";
							data = controller.getFiscalModule().getVariable("F34").split(";");
							String h4 = data.length > 1 ? data[1] : "";
							data = controller.getFiscalModule().getVariable("F35").split(";");
							String h5 = data.length > 1 ? data[1] : "";
							data = controller.getFiscalModule().getVariable("F36").split(";");
							String h6 = data.length > 1 ? data[1] : "";
							// The six lines are passed together, and only after all six reads
							// succeed.
							ppekkWindow.getPanelHeader().setHeader(h1, h2, h3, h4, h5, h6);
							
							ppekkWindow.showOkMessage();
						} catch(Exception ex) {
							// Prints the stack trace as well as showing the error dialog; the
							// other handlers only show the dialog.
							ex.printStackTrace();
							ppekkWindow.showErrorMessage(ex);
						}
						// Sits outside a finally, but runs after either branch because the catch
						// takes every Exception.
						ppekkWindow.processing(false);
					}
					
					// Field 1 is parsed as the integer rate, with 0 on any failure. The text of
					// field 5 picks the combo index: BASED gives 1, REDUCED 2, FREE 3, anything
					// else 0, matching the vatItems keys. Field 5 is read without a length check,
					// so a shorter response throws ArrayIndexOutOfBoundsException into run's
					// catch.
					private void setVat(String code, JSpinner spinVat, JComboBox comboVat) throws Pegas06FMException {
						String[] data = controller.getFiscalModule().getVariable(code).split(";");
						try {
							spinVat.setValue(Integer.parseInt(data[1]));
						} catch (Exception e) {
							spinVat.setValue(0);
						}
						if(data[5].equals("BASED")) {
							comboVat.setSelectedIndex(1);
						} else if(data[5].equals("REDUCED")) {
							comboVat.setSelectedIndex(2);
						} else if(data[5].equals("FREE")) {
							comboVat.setSelectedIndex(3);
						} else {
							comboVat.setSelectedIndex(0);
						}
					}
					
					// Field 1 becomes the name, field 2 is parsed as the minimum coin, and field 3
					// equal to "0" ticks overpay. The spinner model rejects values above 1.0 other
					// than 99.0: "0.5" passes, but "2" throws IllegalArgumentException and ends
					// the load.
					private void setPayment(String code, JTextField txtPayment, JSpinner spinPayment, JCheckBox chkPayment) throws Pegas06FMException {
						String[] data = controller.getFiscalModule().getVariable(code).split(";");
						txtPayment.setText(data[1]);
						spinPayment.setValue(Double.parseDouble(data[2]));
						chkPayment.setSelected(data[3].equals("0"));
					}
					
				});
				t.start();
			}
		});
		
		// Payment rows step down by 25 pixels: label, name field, minimum-coin spinner, overpay
		// checkbox.
		lblPayment1.setBounds(5, 30, 20, 20);
		panelPayment.add(lblPayment1);
		txtPayment1.setBounds(25, 30, 150, 20);
		panelPayment.add(txtPayment1);
		spinPayment1.setBounds(180, 30, 50, 20);
		panelPayment.add(spinPayment1);
		chkPayment1.setBounds(235, 30, 20, 20);
		chkPayment1.setToolTipText(Localization.getString("client.fm.payment.tooltip.overpay"));
		panelPayment.add(chkPayment1);

		lblPayment2.setBounds(5, 55, 20, 20);
		panelPayment.add(lblPayment2);
		txtPayment2.setBounds(25, 55, 150, 20);
		panelPayment.add(txtPayment2);
		spinPayment2.setBounds(180, 55, 50, 20);
		panelPayment.add(spinPayment2);
		chkPayment2.setBounds(235, 55, 20, 20);
		chkPayment2.setToolTipText(Localization.getString("client.fm.payment.tooltip.overpay"));
		panelPayment.add(chkPayment2);

		lblPayment3.setBounds(5, 80, 20, 20);
		panelPayment.add(lblPayment3);
		txtPayment3.setBounds(25, 80, 150, 20);
		panelPayment.add(txtPayment3);
		spinPayment3.setBounds(180, 80, 50, 20);
		panelPayment.add(spinPayment3);
		chkPayment3.setBounds(235, 80, 20, 20);
		chkPayment3.setToolTipText(Localization.getString("client.fm.payment.tooltip.overpay"));
		panelPayment.add(chkPayment3);

		lblPayment4.setBounds(5, 105, 20, 20);
		panelPayment.add(lblPayment4);
		txtPayment4.setBounds(25, 105, 150, 20);
		panelPayment.add(txtPayment4);
		spinPayment4.setBounds(180, 105, 50, 20);
		panelPayment.add(spinPayment4);
		chkPayment4.setBounds(235, 105, 20, 20);
		chkPayment4.setToolTipText(Localization.getString("client.fm.payment.tooltip.overpay"));
		panelPayment.add(chkPayment4);

		lblPayment5.setBounds(5, 130, 20, 20);
		panelPayment.add(lblPayment5);
		txtPayment5.setBounds(25, 130, 150, 20);
		panelPayment.add(txtPayment5);
		spinPayment5.setBounds(180, 130, 50, 20);
		panelPayment.add(spinPayment5);
		chkPayment5.setBounds(235, 130, 20, 20);
		chkPayment5.setToolTipText(Localization.getString("client.fm.payment.tooltip.overpay"));
		panelPayment.add(chkPayment5);

		lblPayment6.setBounds(5, 155, 20, 20);
		panelPayment.add(lblPayment6);
		txtPayment6.setBounds(25, 155, 150, 20);
		panelPayment.add(txtPayment6);
		spinPayment6.setBounds(180, 155, 50, 20);
		panelPayment.add(spinPayment6);
		chkPayment6.setBounds(235, 155, 20, 20);
		chkPayment6.setToolTipText(Localization.getString("client.fm.payment.tooltip.overpay"));
		panelPayment.add(chkPayment6);

		lblPayment7.setBounds(5, 180, 20, 20);
		panelPayment.add(lblPayment7);
		txtPayment7.setBounds(25, 180, 150, 20);
		panelPayment.add(txtPayment7);
		spinPayment7.setBounds(180, 180, 50, 20);
		panelPayment.add(spinPayment7);
		chkPayment7.setBounds(235, 180, 20, 20);
		chkPayment7.setToolTipText(Localization.getString("client.fm.payment.tooltip.overpay"));
		panelPayment.add(chkPayment7);

		lblPayment8.setBounds(5, 205, 20, 20);
		panelPayment.add(lblPayment8);
		txtPayment8.setBounds(25, 205, 150, 20);
		panelPayment.add(txtPayment8);
		spinPayment8.setBounds(180, 205, 50, 20);
		panelPayment.add(spinPayment8);
		chkPayment8.setBounds(235, 205, 20, 20);
		chkPayment8.setToolTipText(Localization.getString("client.fm.payment.tooltip.overpay"));
		panelPayment.add(chkPayment8);

		// Row 16 sits directly below row 8, at the next 25-pixel step.
		lblPayment16.setBounds(5, 230, 20, 20);
		panelPayment.add(lblPayment16);
		txtPayment16.setBounds(25, 230, 150, 20);
		panelPayment.add(txtPayment16);
		spinPayment16.setBounds(180, 230, 50, 20);
		panelPayment.add(spinPayment16);
		chkPayment16.setBounds(235, 230, 20, 20);
		chkPayment16.setToolTipText(Localization.getString("client.fm.payment.tooltip.overpay"));
		panelPayment.add(chkPayment16);
		
		btnPayment.setBounds(185, 255, 100, 20);
		panelPayment.add(btnPayment);
		
		// Sends the nine payment rows one device call at a time.
		btnPayment.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(!Utility.arrayContains(controller.getConfiguration().getDevices(), controller.getConfiguration().getActiveDevice())) return;
				ppekkWindow.processing(true);
				Thread t = new Thread(new Runnable() {
					public void run() {
						// Each row is sent on its own, so a failure does not stop later rows. sb
						// collects one line per row, e.g. "1 - <success text>\n2 - <error
						// message>", shown in a single message.
						StringBuilder sb = new StringBuilder();
						// The cast to Double holds because every payment spinner is built with the
						// double MySpinnerModel constructor, and its setValue keeps Number values
						// as given.
						setPayment(1, txtPayment1.getText(), (Double) spinPayment1.getValue(), chkPayment1, sb);
						sb.append("\n");
						setPayment(2, txtPayment2.getText(), (Double) spinPayment2.getValue(), chkPayment2, sb);
						sb.append("\n");
						setPayment(3, txtPayment3.getText(), (Double) spinPayment3.getValue(), chkPayment3, sb);
						sb.append("\n");
						setPayment(4, txtPayment4.getText(), (Double) spinPayment4.getValue(), chkPayment4, sb);
						sb.append("\n");
						setPayment(5, txtPayment5.getText(), (Double) spinPayment5.getValue(), chkPayment5, sb);
						sb.append("\n");
						setPayment(6, txtPayment6.getText(), (Double) spinPayment6.getValue(), chkPayment6, sb);
						sb.append("\n");
						setPayment(7, txtPayment7.getText(), (Double) spinPayment7.getValue(), chkPayment7, sb);
						sb.append("\n");
						setPayment(8, txtPayment8.getText(), (Double) spinPayment8.getValue(), chkPayment8, sb);
						sb.append("\n");
						setPayment(16, txtPayment16.getText(), (Double) spinPayment16.getValue(), chkPayment16, sb);
						
						// Always reports through showMessage, never the OK or error dialog,
						// because the outcome can differ per row.
						ppekkWindow.showMessage(sb.toString());
						ppekkWindow.processing(false);
					}
					
					// Catches every exception from the device call, so a row's failure goes into
					// its own line and the caller goes on to the next row.
					private void setPayment(int index, String name, Double minCoin, JCheckBox overpay, StringBuilder sb) {
						try {
							controller.getFiscalModule().setPayment(index, name, minCoin, overpay.isSelected());
							sb.append(index + " - " + Localization.getString("client.message.successfully"));
						} catch(Exception ex) {
							sb.append(index + " - " + ex.getMessage());
						}
					}
					
				});
				t.start();
			}
		});
		
		// LOGO
		JPanel panelLogo = new JPanel();
		panelLogo.setBorder(new LineBorder(Color.LIGHT_GRAY));
		panelLogo.setBounds(305, 5, 440, 210);
		panelLogo.setLayout(null);
		add(panelLogo);
		
		// The only local component in the logo section; the other logo widgets are fields.
		JLabel lblLogo = new JLabel(Localization.getString("client.fm.logo_title"));
		lblLogo.setBounds(5, 5, 250, 20);
		panelLogo.add(lblLogo);
		
		lblLogo1.setBounds(5, 30, 50, 20);
		panelLogo.add(lblLogo1);
		txtLogo1.setBounds(60, 30, 300, 20);
		panelLogo.add(txtLogo1);
		btnLogo1.setBounds(365, 30, 40, 20);
		panelLogo.add(btnLogo1);

		lblLogo2.setBounds(5, 55, 50, 20);
		panelLogo.add(lblLogo2);
		txtLogo2.setBounds(60, 55, 300, 20);
		panelLogo.add(txtLogo2);
		btnLogo2.setBounds(365, 55, 40, 20);
		panelLogo.add(btnLogo2);

		lblLogo3.setBounds(5, 80, 50, 20);
		panelLogo.add(lblLogo3);
		txtLogo3.setBounds(60, 80, 300, 20);
		panelLogo.add(txtLogo3);
		btnLogo3.setBounds(365, 80, 40, 20);
		panelLogo.add(btnLogo3);

		lblLogo4.setBounds(5, 105, 50, 20);
		panelLogo.add(lblLogo4);
		txtLogo4.setBounds(60, 105, 300, 20);
		panelLogo.add(txtLogo4);
		btnLogo4.setBounds(365, 105, 40, 20);
		panelLogo.add(btnLogo4);
		
		lblLogo5.setBounds(5, 130, 50, 20);
		panelLogo.add(lblLogo5);
		txtLogo5.setBounds(60, 130, 300, 20);
		panelLogo.add(txtLogo5);
		btnLogo5.setBounds(365, 130, 40, 20);
		panelLogo.add(btnLogo5);

		lblLogo6.setBounds(5, 155, 50, 20);
		panelLogo.add(lblLogo6);
		txtLogo6.setBounds(60, 155, 300, 20);
		panelLogo.add(txtLogo6);
		btnLogo6.setBounds(365, 155, 40, 20);
		panelLogo.add(btnLogo6);
		
		// Each browse button writes the chosen path into the text field of its own row.
		btnLogo1.addActionListener(new FindLogoActionListener(txtLogo1));
		btnLogo2.addActionListener(new FindLogoActionListener(txtLogo2));
		btnLogo3.addActionListener(new FindLogoActionListener(txtLogo3));
		btnLogo4.addActionListener(new FindLogoActionListener(txtLogo4));
		btnLogo5.addActionListener(new FindLogoActionListener(txtLogo5));
		btnLogo6.addActionListener(new FindLogoActionListener(txtLogo6));
		
		btnLogo.setBounds(310, 180, 100, 20);
		panelLogo.add(btnLogo);
		// Sends the six logo paths in one device call.
		btnLogo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(!Utility.arrayContains(controller.getConfiguration().getDevices(), controller.getConfiguration().getActiveDevice())) return;
				ppekkWindow.processing(true);
				Thread t = new Thread(new Runnable() {
					public void run() {
						try {
							// Passes the six path texts in row order, exactly as typed and
							// including empty ones, with fixed numeric arguments between them.
							controller.getFiscalModule().loadGHNV(1, 0, txtLogo1.getText(), 0, txtLogo2.getText(), 0, txtLogo3.getText(), 0, txtLogo4.getText(), 0, txtLogo5.getText(), 0, txtLogo6.getText());
							ppekkWindow.showOkMessage();
						} catch(Exception ex) {
							ppekkWindow.showErrorMessage(ex);
						}
						ppekkWindow.processing(false);
					}
				});
				t.start();
			}
		});
		
		// PRINT/DESTROY PARAGON
		JPanel panelPrintTestParagon = new JPanel();
		panelPrintTestParagon.setBorder(new LineBorder(Color.LIGHT_GRAY));
		panelPrintTestParagon.setBounds(305, 220, 440, 55);
		panelPrintTestParagon.setLayout(null);
		add(panelPrintTestParagon);
		
		btnPrintTestParagon.setBounds(5, 5, 180, 20);
		panelPrintTestParagon.add(btnPrintTestParagon);
		
		btnDestroyParagon.setBounds(185, 5, 180, 20);
		panelPrintTestParagon.add(btnDestroyParagon);
		
		lblPrintInfo.setBounds(5, 30, 180, 20);
		panelPrintTestParagon.add(lblPrintInfo);
		
		// Prints a test receipt and shows how long the device call took.
		btnPrintTestParagon.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(!Utility.arrayContains(controller.getConfiguration().getDevices(), controller.getConfiguration().getActiveDevice())) return;
				ppekkWindow.processing(true);
				Thread t = new Thread(new Runnable() {
					public void run() {
						// Cleared first so that a failed print does not leave the previous timing
						// on screen.
						lblPrintInfo.setText("");
						try {
							// Wall-clock time around the print call only; the label then reads
							// e.g. "<status text>:850ms".
							long start = System.currentTimeMillis();
							controller.getFiscalModule().printTestParagon();
							lblPrintInfo.setText(Localization.getString("client.fm.print_test_paragon.status") + ":" + (System.currentTimeMillis() - start) + "ms");
							ppekkWindow.showOkMessage();
						} catch(Exception ex) {
							ppekkWindow.showErrorMessage(ex);
						} finally {
							ppekkWindow.processing(false);
						}
					}
				});
				t.start();
			}
		});
		
		// Same worker pattern as the test print, with no timing label.
		btnDestroyParagon.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(!Utility.arrayContains(controller.getConfiguration().getDevices(), controller.getConfiguration().getActiveDevice())) return;
				ppekkWindow.processing(true);
				Thread t = new Thread(new Runnable() {
					public void run() {
						try {
							controller.getFiscalModule().destroyParagon();
							ppekkWindow.showOkMessage();
						} catch(Exception ex) {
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
	
	/**
	 * Public entry point that sets the box and sends it at once, on the caller's thread. A device
	 * failure propagates as Pegas06FMException, with the box already changed.
	 */
	public void setVatPayer(boolean platcaDph) throws Pegas06FMException {
		this.chkVatPayer.setSelected(platcaDph);		
		vatPayerExec();
	}
	
	/**
	 * Reads the checkbox when called, so both the button and setVatPayer send whatever the box
	 * shows.
	 */
	private void vatPayerExec() throws Pegas06FMException {
		this.controller.getFiscalModule().setParams(this.chkVatPayer.isSelected());
	}
	
	
	// VAT_PAYER
	private JLabel lblVatPayer = new JLabel(Localization.getString("client.fm.vat_payer"));
	private JCheckBox chkVatPayer = new JCheckBox();
	private JButton btnVatPayer = new JButton(Localization.getString("client.fm.process"));
	
	// VAT
	private JLabel lblVat = new JLabel(Localization.getString("client.fm.vat"));
	private JLabel lblVatA = new JLabel("A");
	private JLabel lblVatB = new JLabel("B");
	private JLabel lblVatC = new JLabel("C");
	private JLabel lblVatD = new JLabel("D");
	private JLabel lblVatE = new JLabel("E");
	/**
	 * Whole-percent rates from 0 to 99 in steps of 1; A and B start at 20 and 10.
	 */
	private JSpinner spinVatA = new JSpinner(new SpinnerNumberModel(20, 0, 99, 1));
	private JSpinner spinVatB = new JSpinner(new SpinnerNumberModel(10, 0, 99, 1));
	private JSpinner spinVatC = new JSpinner(new SpinnerNumberModel(0, 0, 99, 1));
	private JSpinner spinVatD = new JSpinner(new SpinnerNumberModel(0, 0, 99, 1));
	private JSpinner spinVatE = new JSpinner(new SpinnerNumberModel(0, 0, 99, 1));
	private JComboBox comboVatA = new JComboBox();
	private JComboBox comboVatB = new JComboBox();
	private JComboBox comboVatC = new JComboBox();
	private JComboBox comboVatD = new JComboBox();
	private JComboBox comboVatE = new JComboBox();
	private JButton btnVat = new JButton(Localization.getString("client.fm.process"));
	
	// PAYMENT
	private JLabel lblPayment = new JLabel(Localization.getString("client.fm.payment"));
	private JLabel lblPayment1 = new JLabel(" 1.");
	private JLabel lblPayment2 = new JLabel(" 2.");
	private JLabel lblPayment3 = new JLabel(" 3.");
	private JLabel lblPayment4 = new JLabel(" 4.");
	private JLabel lblPayment5 = new JLabel(" 5.");
	private JLabel lblPayment6 = new JLabel(" 6.");
	private JLabel lblPayment7 = new JLabel(" 7.");
	private JLabel lblPayment8 = new JLabel(" 8.");
	private JLabel lblPayment16 = new JLabel("16.");
	private JTextField txtPayment1 = new JTextField();
	private JTextField txtPayment2 = new JTextField();
	private JTextField txtPayment3 = new JTextField();
	private JTextField txtPayment4 = new JTextField();
	private JTextField txtPayment5 = new JTextField();
	private JTextField txtPayment6 = new JTextField();
	private JTextField txtPayment7 = new JTextField();
	private JTextField txtPayment8 = new JTextField();
	private JTextField txtPayment16 = new JTextField();
	/**
	 * Starts at 0.01 with range 0.01–99 and step 0.01; the model's block limit narrows this
	 * further (see MySpinnerModel).
	 */
	private JSpinner spinPayment1 = new JSpinner(new MySpinnerModel(0.01, 0.01, 99d, 0.01));
	private JSpinner spinPayment2 = new JSpinner(new MySpinnerModel(0.01, 0.01, 99d, 0.01));
	private JSpinner spinPayment3 = new JSpinner(new MySpinnerModel(0.01, 0.01, 99d, 0.01));
	private JSpinner spinPayment4 = new JSpinner(new MySpinnerModel(0.01, 0.01, 99d, 0.01));
	private JSpinner spinPayment5 = new JSpinner(new MySpinnerModel(0.01, 0.01, 99d, 0.01));
	private JSpinner spinPayment6 = new JSpinner(new MySpinnerModel(0.01, 0.01, 99d, 0.01));
	private JSpinner spinPayment7 = new JSpinner(new MySpinnerModel(0.01, 0.01, 99d, 0.01));
	private JSpinner spinPayment8 = new JSpinner(new MySpinnerModel(0.01, 0.01, 99d, 0.01));
	private JSpinner spinPayment16 = new JSpinner(new MySpinnerModel(0.01, 0.01, 99d, 0.01));
	private JCheckBox chkPayment1 = new JCheckBox();
	private JCheckBox chkPayment2 = new JCheckBox();
	private JCheckBox chkPayment3 = new JCheckBox();
	private JCheckBox chkPayment4 = new JCheckBox();
	private JCheckBox chkPayment5 = new JCheckBox();
	private JCheckBox chkPayment6 = new JCheckBox();
	private JCheckBox chkPayment7 = new JCheckBox();
	private JCheckBox chkPayment8 = new JCheckBox();
	private JCheckBox chkPayment16 = new JCheckBox();
	private JButton btnPayment = new JButton(Localization.getString("client.fm.process"));
	
	// HEADER
	private JLabel lblHeader = new JLabel(Localization.getString("client.fm.header"));
	private JLabel lblHeaderDoubleChar = new JLabel(Localization.getString("client.fm.header_double_char"));
	private JTextField txtHeader1 = new JTextField();
	private JTextField txtHeader2 = new JTextField();
	private JTextField txtHeader3 = new JTextField();
	private JTextField txtHeader4 = new JTextField();
	private JTextField txtHeader5 = new JTextField();
	private JTextField txtHeader6 = new JTextField();
	private JTextField txtHeaderDoubleChar = new JTextField("_");
	private JButton btnHeader = new JButton(Localization.getString("client.fm.process"));
	
	// LOGO
	private JLabel lblLogo1 = new JLabel(Localization.getString("client.fm.logo") + " 1");
	private JTextField txtLogo1 = new JTextField();
	private JButton btnLogo1 = new JButton("...");

	private JLabel lblLogo2 = new JLabel(Localization.getString("client.fm.logo") + " 2");
	private JTextField txtLogo2 = new JTextField();
	private JButton btnLogo2 = new JButton("...");
	
	private JLabel lblLogo3 = new JLabel(Localization.getString("client.fm.logo") + " 3");
	private JTextField txtLogo3 = new JTextField();
	private JButton btnLogo3 = new JButton("...");

	private JLabel lblLogo4 = new JLabel(Localization.getString("client.fm.logo") + " 4");
	private JTextField txtLogo4 = new JTextField();
	private JButton btnLogo4 = new JButton("...");
	
	private JLabel lblLogo5 = new JLabel(Localization.getString("client.fm.logo") + " 5");
	private JTextField txtLogo5 = new JTextField();
	private JButton btnLogo5 = new JButton("...");

	private JLabel lblLogo6 = new JLabel(Localization.getString("client.fm.logo") + " 6");
	private JTextField txtLogo6 = new JTextField();
	private JButton btnLogo6 = new JButton("...");
	
	private JButton btnLogo = new JButton(Localization.getString("client.fm.process"));

	// LOGO
	private class FindLogoActionListener implements ActionListener {
		private JTextField txtField;
		public FindLogoActionListener(JTextField txtField) {
			this.txtField = txtField;
		}
		public void actionPerformed(ActionEvent e) {
			JFileChooser browser = new JFileChooser();
			browser.setCurrentDirectory(Controller.LAST_DIR);
			browser.setVisible(true);
			// Cancel or error returns before any change, leaving both the field and LAST_DIR as
			// they were.
			if(browser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) return;
			txtField.setText(browser.getSelectedFile().getPath());
			// Stored so that the next chooser opens in the folder where this one ended.
			Controller.LAST_DIR = browser.getCurrentDirectory();
		}
	}
	
	protected Map<Integer, byte[]> graphicHeadersNV = new HashMap<Integer, byte[]>();
	
	// DESTROY/PRINT PARAGON
	private JButton btnDestroyParagon = new JButton(Localization.getString("client.fm.destroy_paragon"));
	private JButton btnPrintTestParagon = new JButton(Localization.getString("client.fm.print_test_paragon"));
	private JLabel lblPrintInfo = new JLabel();
	
	// LOAD DATA
	private JButton btnLoadData = new JButton(Localization.getString("client.fm.load_data"));
	
	/**
	 * Number model that keeps its own value, bounds and step in fields named like the
	 * superclass's. It overrides each getter and setter for them, so the spinner reads only this
	 * state. Stepping and setValue add a block limit: above 1.0 only the maximum is allowed.
	 */
	@SuppressWarnings("unused")
	class MySpinnerModel extends SpinnerNumberModel implements Serializable {
		
		private Number value;
		private Comparable<?> minimum, maximum;
		private Number stepSize;

		// values above this limit snap to the maximum when stepping
		private Comparable<?> block = 1.0;

		/**
		 * Rejects a null value or step, and a value outside non-null bounds; (0.01, 0.01, 99,
		 * 0.01) passes. The block limit is not checked here.
		 */
		public MySpinnerModel(Number value, Comparable<?> minimum, Comparable<?> maximum, Number stepSize){
	        
	        if (value == null || stepSize == null) {
	            throw new IllegalArgumentException("value and stepSize must be non-null");
	        }
	        if (((minimum != null) && (((Comparable) minimum).compareTo(value) > 0)) || ((maximum != null) && (((Comparable) maximum).compareTo(value) < 0))) {
	            throw new IllegalArgumentException("(minimum <= value <= maximum) is false");
	        }
	        
	        this.value=value;
	        this.minimum=minimum;
	        this.maximum=maximum;
	        this.stepSize=stepSize;
		}


		/**
		 * Boxes the arguments as Integers, so incrValue steps in int arithmetic.
		 */
		public MySpinnerModel(int value, int minimum, int maximum, int stepSize) {
			this(((Number)(Integer.valueOf(value))), ((Comparable<Integer>)(Integer.valueOf(minimum))), ((Comparable<Integer>)(Integer.valueOf(maximum))), ((Number)(Integer.valueOf(stepSize))));
	    }

		/**
		 * Boxes the arguments as Doubles; every payment spinner uses this form.
		 */
		public MySpinnerModel(double value, double minimum, double maximum, double stepSize){            
	        this(((Number)(Double.valueOf(value))), ((Comparable<Double>)(Double.valueOf(minimum))), ((Comparable<Double>)(Double.valueOf(maximum))), ((Number)(Double.valueOf(stepSize))));
	    }
	    
	    /**
	     * Starts at 0 with no bounds and a step of 1.
	     */
	    public MySpinnerModel() {
	        this(((Number)(Integer.valueOf(0))), null, null, ((Number)(Integer.valueOf(1))));
	    }


	    public void setMinimum(Comparable minimum) {
	        // Fires a change only when the new minimum differs, null included; the maximum and
	        // step setters follow the same pattern.
	        if ((minimum == null) ? (this.minimum != null) : !minimum.equals(this.minimum)) {
	            this.minimum = minimum;
	            fireStateChanged();
	        }
	    }

	    public Comparable<?> getMinimum() {
	        return minimum;
	    }

	    public void setMaximum(Comparable maximum) {
	        if ((maximum == null) ? (this.maximum != null) : !maximum.equals(this.maximum)) {
	            this.maximum = maximum;
	            fireStateChanged();
	        }
	    }

	    public Comparable<?>  getMaximum() {
	        return maximum;
	    }

	    public void setStepSize(Number stepSize) {
	        // A null step is rejected because incrValue multiplies by it.
	        if (stepSize == null) {
	            throw new IllegalArgumentException("null stepSize");
	        }
	        if (!stepSize.equals(this.stepSize)) {
	            this.stepSize = stepSize;
	            fireStateChanged();
	        }
	    }

	    public Number getStepSize() {
	        return stepSize;
	    }

	    /**
	     * Adds step×dir in the arithmetic of the current value's type, then applies the block and
	     * bound checks. Integer, Short and Byte results are narrowed by a cast after a long sum.
	     */
	    private Number incrValue(int dir) {
	        Number newValue;
	        if ((value instanceof Float) || (value instanceof Double)) {
	            double v = value.doubleValue() + (stepSize.doubleValue() * dir);
	            if (value instanceof Double) {
	                newValue = Double.valueOf(v);
	            }
	            else {
	                newValue = Float.valueOf((float)v);
	            }
	        }
	        else {
	            long v = value.longValue() + (stepSize.longValue() * dir);
	            if (value instanceof Long) {
	                newValue = Long.valueOf(v);
	            }
	            else if (value instanceof Integer) {
	                newValue = Integer.valueOf((int)v);
	            } 
	            else if (value instanceof Short){
	                newValue = Short.valueOf((short)v);
	            }
	            else {
	                newValue = Byte.valueOf((byte)v);
	            } 
	        }
	        // The block check comes first and skips the bound checks. With block 1.0 and step
	        // 0.01, stepping up from 1.00 gives 1.01, which is above 1.0, so 99.00 is returned;
	        // stepping down from 99.00 gives 98.99, so 1.00 is returned. These results are always
	        // Double.
	        if ((block != null) && (((Comparable<Number>)this.block).compareTo(newValue) < 0)) {
	        	if (dir>0)
	        		return 99.00;
	        	else
	        		return 1.00;            
	        }
	        else if ((maximum != null) && (((Comparable<Number>)this.maximum).compareTo(newValue) < 0)) {            
	            // Null tells the spinner there is no next or previous value; stepping down from
	            // 0.01 gives 0.00, which is below the minimum of 0.01.
	            return null;            
	        }
	        else if ((minimum != null) && (((Comparable<Number>)this.minimum).compareTo(newValue) > 0)) {
	            return null;
	        }
	        else {
	            return newValue;
	        }
	    }


	    /**
	     * Only computes a candidate; the stored value changes only when the spinner then calls
	     * setValue.
	     */
	    public Object getNextValue() {
	        return incrValue(+1);
	    }

	    public Object getPreviousValue() {
	        return incrValue(-1);
	    }


	    public Number getNumber() {
	        return value;
	    }

	    public Object getValue() {
	        return value;
	    }

	    public void setValue(Object value) {
	        // Rejects null and non-Number values, then rejects anything above block unless it
	        // compares equal to maximum: 0.5 and 99.0 pass, 2.0 throws.
	        if ((value == null) || !(value instanceof Number)) {
	            throw new IllegalArgumentException("illegal value");
	        }
	        Number newValue = (Number)value;
	        if ((block != null) && (((Comparable<Number>)block).compareTo(newValue) < 0) && (((Comparable<Number>)maximum).compareTo(newValue) != 0)) {
	            throw new IllegalArgumentException("illegal value");
	        }
	        // An equal value fires nothing, so listeners see only real changes.
	        if (!value.equals(this.value)) {
	            this.value = (Number)value;
	            fireStateChanged();
	        }
	    }

	}
}
