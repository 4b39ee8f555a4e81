/*
 * A Swing panel that reads and writes the settings of a fiscal module through the controller. It
 * covers the VAT payer flag, two tables of eight VAT slots (A–H), nine payment types, six logo
 * file paths, test receipt printing and the destroyParagon call. Every action button checks that
 * the active device is among the configured devices, turns on the window's processing state, and
 * runs the module call on a new thread that reports back through ppekkWindow. VAT state lives in
 * the 2x8 arrays vats and vatsLevel, indexed by actualVat (row) and slot. The combo listeners
 * write the current row and loadVat copies it back into the combos, so these arrays must exist
 * before init runs.
 */
package sk.renbelix.ekasask.client.ui;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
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
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;

import org.jdesktop.swingx.JXDatePicker;

import sk.renbelix.eKasaSK.lib.Pegas06FMException;
import sk.renbelix.ekasask.client.application.Controller;
import sk.renbelix.ekasask.localization.Localization;
import sk.renbelix.ekasask.client.utils.Pair;
import sk.renbelix.ekasask.client.utils.PairComboBoxModel;
import sk.renbelix.ekasask.utils.Utility;

/**
 * Uses a null layout at every level, so every child is placed with fixed pixel bounds. Adding or
 * resizing a component means moving its neighbours by hand.
 */
public class PPEKKWindowFmPanelDPH2025 extends JPanel {
	/**
	 * Source of the configuration (device list and active device) and of the fiscal module that
	 * every button action calls.
	 */
	private Controller controller;
	/**
	 * Owning window. It shows the processing state and the ok, error and text messages, and it
	 * exposes the devices and header panels that the load-data action fills.
	 */
	private PPEKKWindow ppekkWindow;
	public PPEKKWindowFmPanelDPH2025(Controller controller, PPEKKWindow ppekkWindow) {
		super();
		this.controller = controller;
		this.ppekkWindow = ppekkWindow;
		// Level entries keyed by the same strings that the inner setVat compares against when
		// parsing the device response. Each Pair key (0 to 3) is the integer later sent to
		// setAllVat through getVatType.
		mapVatItems.put("DISABLED", new Pair<Object, String>(0, Localization.getString("client.fm.vat_disabled")));
		mapVatItems.put("BASED", new Pair<Object, String>(1, Localization.getString("client.fm.vat_based")));
		mapVatItems.put("REDUCED", new Pair<Object, String>(2, Localization.getString("client.fm.vat_reduced")));
		mapVatItems.put("FREE", new Pair<Object, String>(3, Localization.getString("client.fm.vat_free")));
		
		// The list order DISABLED, BASED, REDUCED, FREE makes each list index equal to its Pair
		// key, so setSelectedIndex(2) on a level combo picks REDUCED.
		vatItems = new ArrayList<Pair<Object, String>>();
		vatItems.add(mapVatItems.get("DISABLED"));
		vatItems.add(mapVatItems.get("BASED"));
		vatItems.add(mapVatItems.get("REDUCED"));
		vatItems.add(mapVatItems.get("FREE"));
		
		// Rate entries keyed by whole percent. The same Pair instances go into vatAmountItems and
		// the vats table, so loadVat can select a combo item by handing back the stored object.
		mapVatAmountsItems.put(0, new Pair<Object, String>(0, "  0%"));
		mapVatAmountsItems.put(5, new Pair<Object, String>(5, "  5%"));
		mapVatAmountsItems.put(10, new Pair<Object, String>(10, "10% (vrát. tovar 2024)"));
		mapVatAmountsItems.put(19, new Pair<Object, String>(19, "19%"));
		mapVatAmountsItems.put(20, new Pair<Object, String>(20, "20% (vrát. tovar 2024)"));
		mapVatAmountsItems.put(23, new Pair<Object, String>(23, "23%"));
		
		// Order 0, 5, 10, 19, 20, 23, so index 0 of every amount combo is the 0% entry.
		vatAmountItems = new ArrayList<Pair<Object, String>>();
		vatAmountItems.add(mapVatAmountsItems.get(0));
		vatAmountItems.add(mapVatAmountsItems.get(5));
		vatAmountItems.add(mapVatAmountsItems.get(10));
		vatAmountItems.add(mapVatAmountsItems.get(19));
		vatAmountItems.add(mapVatAmountsItems.get(20));
		vatAmountItems.add(mapVatAmountsItems.get(23));
		
		// Key 0 is the current period and key 1 the future period. The selected key becomes
		// actualVat, which is the row index into vats and vatsLevel.
		vatTableType = new ArrayList<Pair<Object, String>>();
		vatTableType.add(new Pair<Object, String>(0, "Aktuálne obdobie"));
		vatTableType.add(new Pair<Object, String>(1, "Budúce obdobie"));	
		
		// Default rates shown until data is loaded from the device. Row 0 is A=20, B=10 and the
		// rest 0. Row 1 is A=23, B=19, C=5, D=0, E=20, F=10, G=H=0.
		vats = new Object[][] {
				{mapVatAmountsItems.get(20), mapVatAmountsItems.get(10), mapVatAmountsItems.get(0), mapVatAmountsItems.get(0), mapVatAmountsItems.get(0), mapVatAmountsItems.get(0), mapVatAmountsItems.get(0), mapVatAmountsItems.get(0) },
				{mapVatAmountsItems.get(23), mapVatAmountsItems.get(19), mapVatAmountsItems.get(5), mapVatAmountsItems.get(0), mapVatAmountsItems.get(20), mapVatAmountsItems.get(10), mapVatAmountsItems.get(0), mapVatAmountsItems.get(0) }
		};
				
		// Default levels paired slot by slot with vats. Row 0 is BASED, REDUCED, FREE, then
		// DISABLED for D–H. Row 1 is BASED, REDUCED, REDUCED, FREE, BASED, REDUCED, then DISABLED
		// for G and H.
		vatsLevel = new Object[][] {
				{mapVatItems.get("BASED"), mapVatItems.get("REDUCED"), mapVatItems.get("FREE"), mapVatItems.get("DISABLED"), mapVatItems.get("DISABLED"), mapVatItems.get("DISABLED"), mapVatItems.get("DISABLED"), mapVatItems.get("DISABLED") },
				{mapVatItems.get("BASED"), mapVatItems.get("REDUCED"), mapVatItems.get("REDUCED"), mapVatItems.get("FREE"), mapVatItems.get("BASED"), mapVatItems.get("REDUCED"), mapVatItems.get("DISABLED"), mapVatItems.get("DISABLED") }
		};
		
		// Must come after the tables are built, because init ends with loadVat, which reads
		// vats[actualVat] and vatsLevel[actualVat].
		init();
	}
	
	/**
	 * Builds the parameter, VAT, payment, logo and test receipt sub-panels in that order and wires
	 * each button to a background call on the fiscal module.
	 */
	private void init() {
		setLayout(null);
		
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
		
		// Sends the current state of the VAT payer checkbox to the module through vatPayerExec.
		btnVatPayer.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// If the active device is not among the configured devices, the click is ignored
				// without any message.
				if (!Utility.arrayContains(controller.getConfiguration().getDevices(), controller.getConfiguration().getActiveDevice())) {
					return;
				}
				
				// Processing is switched on before the thread starts. The finally block switches
				// it off on both the success path and the error path.
				ppekkWindow.processing(true);
				// The module call runs on a separate thread, so the event dispatch thread is not
				// blocked while the device answers.
				Thread t = new Thread(new Runnable() {
					public void run() {
						try {
							vatPayerExec();
							ppekkWindow.showOkMessage();
						} catch (Exception ex) {
							ppekkWindow.showErrorMessage(ex);
							// The finally block still runs after this return, so the processing
							// state is cleared even on error.
							return;
						} finally {
							ppekkWindow.processing(false);
						}
					}
				});
				t.start();
			}
		});

		// Each level combo gets its own model over the shared vatItems list. The indices chosen
		// here are placeholders that the loadVat call at the end of init replaces.
		PairComboBoxModel modelVatA = new PairComboBoxModel(vatItems);
		comboVatA.setModel(modelVatA);
		comboVatA.setRenderer(modelVatA.new Renderer());
		// No listener is attached yet (they are added further down), so these initial selections
		// do not write into vatsLevel.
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
		
		PairComboBoxModel modelVatF = new PairComboBoxModel(vatItems);
		comboVatF.setModel(modelVatF);
		comboVatF.setRenderer(modelVatF.new Renderer());
		comboVatF.setSelectedIndex(0);
		
		PairComboBoxModel modelVatG = new PairComboBoxModel(vatItems);
		comboVatG.setModel(modelVatG);
		comboVatG.setRenderer(modelVatG.new Renderer());
		comboVatG.setSelectedIndex(0);
		
		PairComboBoxModel modelVatH = new PairComboBoxModel(vatItems);
		comboVatH.setModel(modelVatH);
		comboVatH.setRenderer(modelVatH.new Renderer());
		comboVatH.setSelectedIndex(0);
		
		// The amount combos share vatAmountItems, and index 0 is the 0% entry. As with the level
		// combos, loadVat later replaces these selections with the table values.
		PairComboBoxModel modelAmountVatA = new PairComboBoxModel(vatAmountItems);
		comboAmountVatA.setModel(modelAmountVatA);
		comboAmountVatA.setRenderer(modelVatA.new Renderer());
		comboAmountVatA.setSelectedIndex(0);
		
		PairComboBoxModel modelAmountVatB = new PairComboBoxModel(vatAmountItems);
		comboAmountVatB.setModel(modelAmountVatB);
		comboAmountVatB.setRenderer(modelVatB.new Renderer());
		comboAmountVatB.setSelectedIndex(0);
		
		PairComboBoxModel modelAmountVatC = new PairComboBoxModel(vatAmountItems);
		comboAmountVatC.setModel(modelAmountVatC);
		comboAmountVatC.setRenderer(modelVatC.new Renderer());
		comboAmountVatC.setSelectedIndex(0);
		
		PairComboBoxModel modelAmountVatD = new PairComboBoxModel(vatAmountItems);
		comboAmountVatD.setModel(modelAmountVatD);
		comboAmountVatD.setRenderer(modelVatD.new Renderer());
		comboAmountVatD.setSelectedIndex(0);
		
		PairComboBoxModel modelAmountVatE = new PairComboBoxModel(vatAmountItems);
		comboAmountVatE.setModel(modelAmountVatE);
		comboAmountVatE.setRenderer(modelVatE.new Renderer());
		comboAmountVatE.setSelectedIndex(0);
		
		PairComboBoxModel modelAmountVatF = new PairComboBoxModel(vatAmountItems);
		comboAmountVatF.setModel(modelAmountVatF);
		comboAmountVatF.setRenderer(modelVatF.new Renderer());
		comboAmountVatF.setSelectedIndex(0);
		
		PairComboBoxModel modelAmountVatG = new PairComboBoxModel(vatAmountItems);
		comboAmountVatG.setModel(modelAmountVatG);
		comboAmountVatG.setRenderer(modelVatG.new Renderer());
		comboAmountVatG.setSelectedIndex(0);
		
		PairComboBoxModel modelAmountVatH = new PairComboBoxModel(vatAmountItems);
		comboAmountVatH.setModel(modelAmountVatH);
		comboAmountVatH.setRenderer(modelVatH.new Renderer());
		comboAmountVatH.setSelectedIndex(0);
		
		// The period selector starts at index 0, which matches the initial actualVat of 0.
		PairComboBoxModel modelVatTableType = new PairComboBoxModel(vatTableType);
		comboVatTableType.setModel(modelVatTableType);
		comboVatTableType.setRenderer(modelVatH.new Renderer());
		// The period listener is attached afterwards, so this selection does not trigger loadVat.
		comboVatTableType.setSelectedIndex(0);
		
		JPanel panelVat = new JPanel();
		panelVat.setBorder(new LineBorder(Color.LIGHT_GRAY));
		panelVat.setBounds(5, 40, 650, 155);
		panelVat.setLayout(null);
		add(panelVat);
		
		lblVat.setBounds(5, 5, 100, 20);
		panelVat.add(lblVat);
		comboVatTableType.setBounds(105, 5, 150, 20);
		panelVat.add(comboVatTableType);
		
		// Switches the visible VAT row. actualVat must be set before loadVat runs, because the
		// slot listeners fire while loadVat selects items and write into vats[actualVat]. Setting
		// it first means they write the new row's own values back unchanged instead of copying
		// them into the old row.
		comboVatTableType.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// The Pair keys of vatTableType are boxed Integers 0 and 1, so the cast yields the
				// row index directly.
				actualVat = (int)((Pair<Object, String>)comboVatTableType.getSelectedItem()).key;
				loadVat();
			}
		});
		
		// Load button for the VAT table. It reads both rows and the effective date from the device
		// and then refreshes the combos.
		btnLoadVat.setBounds(540, 5, 100, 20);
		
		btnLoadVat.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (!Utility.arrayContains(controller.getConfiguration().getDevices(), controller.getConfiguration().getActiveDevice())) {
					return;
				}
				
				ppekkWindow.processing(true);
				Thread t = new Thread(new Runnable() {
					public void run() {
						try {
							setVat();
							ppekkWindow.showOkMessage();
						} catch (Exception ex) {
							ex.printStackTrace();
							ppekkWindow.showErrorMessage(ex);
						}
						// Every exception is caught above, so this line always runs and clears the
						// processing state.
						ppekkWindow.processing(false);
					}
					
					// The response is split on ';'. Fields 1–16 are eight (rate, level) pairs for
					// row 0, field 17 is the effective date, and fields 18–33 are eight pairs for
					// row 1. For example, data[3]="10" and data[4]="REDUCED" make slot B of row 0
					// 10% REDUCED. A response with fewer fields throws an index exception, which
					// run catches and reports.
					private void setVat() throws Pegas06FMException{
						controller.getFiscalModule().getVariable("F91");
						String[] data = controller.getFiscalModule().getVariable("F91").split(";");
						setVat(0, 0, data[1], data[2]);
						setVat(0, 1, data[3], data[4]);
						setVat(0, 2, data[5], data[6]);
						setVat(0, 3, data[7], data[8]);
						setVat(0, 4, data[9], data[10]);
						setVat(0, 5, data[11], data[12]);
						setVat(0, 6, data[13], data[14]);
						setVat(0, 7, data[15], data[16]);
						setVat(1, 0, data[18], data[19]);
						setVat(1, 1, data[20], data[21]);
						setVat(1, 2, data[22], data[23]);
						setVat(1, 3, data[24], data[25]);
						setVat(1, 4, data[26], data[27]);
						setVat(1, 5, data[28], data[29]);
						setVat(1, 6, data[30], data[31]);
						setVat(1, 7, data[32], data[33]);
						
						// A date field of "0", or any text that does not parse, leaves the picker
						// on the current date.
						try {
							if(data[17].equals("0")) {
								dateVatFrom.setDate(new Date());
							} else {
								// Expects eight digits, four for the year, then month, then day,
								// with no separators.
								SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
								dateVatFrom.setDate(sdf.parse(data[17]));
							}
						} catch (Exception e) {
							dateVatFrom.setDate(new Date());
						}
						
						// Pushes the freshly filled arrays into the combos for whichever row is
						// currently shown.
						loadVat();
					}

					// The level text must match exactly, so any other value, including a different
					// case, becomes DISABLED. The rate is parsed as a whole number and looked up
					// in mapVatAmountsItems. For example, "19" gives the 19% entry, and a
					// non-numeric value such as "" gives the 0% entry.
					private void setVat(int actualVat, int index, String vat, String vatType) {
						if (vatType.equals("BASED"))
							vatsLevel[actualVat][index] = mapVatItems.get("BASED");
						else if (vatType.equals("REDUCED"))
							vatsLevel[actualVat][index] = mapVatItems.get("REDUCED");
						else if (vatType.equals("FREE"))
							vatsLevel[actualVat][index] = mapVatItems.get("FREE");
						else
							vatsLevel[actualVat][index] = mapVatItems.get("DISABLED");
						
						try {
							vats[actualVat][index] = mapVatAmountsItems.get(Integer.parseInt(vat));
						} catch (Exception e) {
							vats[actualVat][index] = mapVatAmountsItems.get(0);
						}
					}						
				});
				t.start();
			}
		});
		panelVat.add(btnLoadVat);
		
		lblVatA.setBounds(5, 30, 30, 20);
		lblVatA.setHorizontalAlignment(SwingConstants.RIGHT);
		panelVat.add(lblVatA);
		comboAmountVatA.setBounds(40, 30, 170, 20);
		panelVat.add(comboAmountVatA);
		comboVatA.setBounds(215, 30, 100, 20);
		panelVat.add(comboVatA);
		
		// Slot A is index 0 of the current row, and the listeners below follow the same pattern up
		// to H at index 7. Each keeps the table in step with the user's choice, so switching rows
		// and sending both work from the arrays, not from the combos.
		comboVatA.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				vatsLevel[actualVat][0] = comboVatA.getSelectedItem();
			}
		});
		
		// Stores the selected rate Pair for slot A. btnVat later reads its key as the percent
		// value.
		comboAmountVatA.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				vats[actualVat][0] = comboAmountVatA.getSelectedItem();
			}
		});
		
		lblVatB.setBounds(5, 55, 30, 20);
		lblVatB.setHorizontalAlignment(SwingConstants.RIGHT);
		panelVat.add(lblVatB);
		comboAmountVatB.setBounds(40, 55, 170, 20);
		panelVat.add(comboAmountVatB);
		comboVatB.setBounds(215, 55, 100, 20);
		panelVat.add(comboVatB);
		
		// Slot B listeners write index 1 of the current row.
		comboVatB.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				vatsLevel[actualVat][1] = comboVatB.getSelectedItem();
			}
		});
		
		comboAmountVatB.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				vats[actualVat][1] = comboAmountVatB.getSelectedItem();
			}
		});

		lblVatC.setBounds(5, 80, 30, 20);
		lblVatC.setHorizontalAlignment(SwingConstants.RIGHT);
		panelVat.add(lblVatC);
		comboAmountVatC.setBounds(40, 80, 170, 20);
		panelVat.add(comboAmountVatC);
		comboVatC.setBounds(215, 80, 100, 20);
		panelVat.add(comboVatC);
		
		
		// Slot C listeners write index 2 of the current row.
		comboVatC.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				vatsLevel[actualVat][2] = comboVatC.getSelectedItem();
			}
		});
		
		comboAmountVatC.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				vats[actualVat][2] = comboAmountVatC.getSelectedItem();
			}
		});
		
		lblVatD.setBounds(5, 105, 30, 20);
		lblVatD.setHorizontalAlignment(SwingConstants.RIGHT);
		panelVat.add(lblVatD);
		comboAmountVatD.setBounds(40, 105, 170, 20);
		panelVat.add(comboAmountVatD);
		comboVatD.setBounds(215, 105, 100, 20);
		panelVat.add(comboVatD);
		
		// Slot D listeners write index 3 of the current row.
		comboVatD.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				vatsLevel[actualVat][3] = comboVatD.getSelectedItem();
			}
		});
		
		comboAmountVatD.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				vats[actualVat][3] = comboAmountVatD.getSelectedItem();
			}
		});
			
		lblVatE.setBounds(320, 30, 30, 20);
		lblVatE.setHorizontalAlignment(SwingConstants.RIGHT);
		panelVat.add(lblVatE);
		comboAmountVatE.setBounds(355, 30, 170, 20);
		panelVat.add(comboAmountVatE);
		comboVatE.setBounds(540, 30, 100, 20);
		panelVat.add(comboVatE);
		
		// Slot E, shown in the right-hand column, writes index 4.
		comboVatE.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				vatsLevel[actualVat][4] = comboVatE.getSelectedItem();
			}
		});
		
		comboAmountVatE.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				vats[actualVat][4] = comboAmountVatE.getSelectedItem();
			}
		});
		
		lblVatF.setBounds(320, 55, 30, 20);
		lblVatF.setHorizontalAlignment(SwingConstants.RIGHT);
		panelVat.add(lblVatF);
		comboAmountVatF.setBounds(355, 55, 170, 20);
		panelVat.add(comboAmountVatF);
		comboVatF.setBounds(540, 55, 100, 20);
		panelVat.add(comboVatF);
		
		// Slot F writes index 5.
		comboVatF.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				vatsLevel[actualVat][5] = comboVatF.getSelectedItem();
			}
		});
		
		comboAmountVatF.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				vats[actualVat][5] = comboAmountVatF.getSelectedItem();
			}
		});
		
		lblVatG.setBounds(320, 80, 30, 20);
		lblVatG.setHorizontalAlignment(SwingConstants.RIGHT);
		panelVat.add(lblVatG);
		comboAmountVatG.setBounds(355, 80, 170, 20);
		panelVat.add(comboAmountVatG);
		comboVatG.setBounds(540, 80, 100, 20);
		panelVat.add(comboVatG);
		
		// Slot G writes index 6.
		comboVatG.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				vatsLevel[actualVat][6] = comboVatG.getSelectedItem();
			}
		});
		
		comboAmountVatG.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				vats[actualVat][6] = comboAmountVatG.getSelectedItem();
			}
		});
		
		lblVatH.setBounds(320, 105, 30, 20);
		lblVatH.setHorizontalAlignment(SwingConstants.RIGHT);
		panelVat.add(lblVatH);
		comboAmountVatH.setBounds(355, 105, 170, 20);
		panelVat.add(comboAmountVatH);
		comboVatH.setBounds(540, 105, 100, 20);
		panelVat.add(comboVatH);
		
		// Slot H writes index 7.
		comboVatH.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				vatsLevel[actualVat][7] = comboVatH.getSelectedItem();
			}
		});
		
		comboAmountVatH.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				vats[actualVat][7] = comboAmountVatH.getSelectedItem();
			}
		});
		
		lblVatFrom.setBounds(5, 130, 120, 20);
		panelVat.add(lblVatFrom);
		dateVatFrom.setBounds(130, 130, 100, 20);
		// The picker displays and accepts dates as day.month.year. The date value itself is what
		// gets sent.
		dateVatFrom.setFormats(new String[] { "dd.MM.yyyy" });
		panelVat.add(dateVatFrom);
		btnVat.setBounds(540, 130, 100, 20);
		panelVat.add(btnVat);
		
		// Sends all eight slots of the visible row to the module in one setAllVat call, as rate
		// and level pairs from A to H, followed by the effective date.
		btnVat.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (!Utility.arrayContains(controller.getConfiguration().getDevices(), controller.getConfiguration().getActiveDevice())) {
					return;
				}

				ppekkWindow.processing(true);
				Thread t = new Thread(new Runnable() {
					public void run() {
						try {
							Date dateFrom = null;
							// For the current-period row the date stays null. For the future row
							// the picker date is sent, and the picker is enabled only for that row
							// by loadVat.
							if (actualVat != 0)
								dateFrom = dateVatFrom.getDate();
							controller.getFiscalModule().setAllVat(
									getVat(vats[actualVat][0]), getVatType(vatsLevel[actualVat][0]), 
									getVat(vats[actualVat][1]), getVatType(vatsLevel[actualVat][1]), 
									getVat(vats[actualVat][2]), getVatType(vatsLevel[actualVat][2]), 
									getVat(vats[actualVat][3]), getVatType(vatsLevel[actualVat][3]),
									getVat(vats[actualVat][4]), getVatType(vatsLevel[actualVat][4]), 
									getVat(vats[actualVat][5]), getVatType(vatsLevel[actualVat][5]), 
									getVat(vats[actualVat][6]), getVatType(vatsLevel[actualVat][6]), 
									getVat(vats[actualVat][7]), getVatType(vatsLevel[actualVat][7]), 
									dateFrom);
							ppekkWindow.showOkMessage();
						} catch (Exception ex) {
							ppekkWindow.showErrorMessage(ex);
							return;
						} finally {
							ppekkWindow.processing(false);
						}
					}

					private void setAllVat(int vatA, int typeA, int vatB, int typeB, int vatC, int typeC, int vatD, int typeD, int vatE, int typeE) throws Exception {
					}

					// Unwraps the level Pair key, so a REDUCED entry becomes 2 and a DISABLED
					// entry becomes 0.
					private int getVatType(Object vatType) {
						return (int)((Pair<Object, String>)vatType).key;
					}

					// Unwraps the rate Pair key, so the 19% entry becomes 19.
					private int getVat(Object vat) {
						return (int)((Pair<Object, String>)vat).key;
					}	
				});
				t.start();
			}
		});
		
		JPanel panelPayment = new JPanel();
		panelPayment.setBorder(new LineBorder(Color.LIGHT_GRAY));
		panelPayment.setBounds(5, 200, 290, 280);
		panelPayment.setLayout(null);
		add(panelPayment);
		
		lblPayment.setBounds(5, 5, 100, 20);
		panelPayment.add(lblPayment);
		btnLoadData.setBounds(185, 5, 100, 20);
		panelPayment.add(btnLoadData);
		
		// Reads the payment types, the VAT payer flag, the printer settings and the six header
		// lines, in that order, inside one try block. A failure at any step skips every later
		// step, and the error is shown.
		btnLoadData.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (!Utility.arrayContains(controller.getConfiguration().getDevices(), controller.getConfiguration().getActiveDevice())) {
					return;
				}
				
				ppekkWindow.processing(true);
				Thread t = new Thread(new Runnable() {
					public void run() {
						try {
							// Each code is read into the text field, spinner and checkbox of one
							// payment row. The last code fills row 16.
							setPayment("E71", txtPayment1, spinPayment1, chkPayment1);
							setPayment("E72", txtPayment2, spinPayment2, chkPayment2);
							setPayment("E73", txtPayment3, spinPayment3, chkPayment3);
							setPayment("E74", txtPayment4, spinPayment4, chkPayment4);
							setPayment("E75", txtPayment5, spinPayment5, chkPayment5);
							setPayment("E76", txtPayment6, spinPayment6, chkPayment6);
							setPayment("E77", txtPayment7, spinPayment7, chkPayment7);
							setPayment("E78", txtPayment8, spinPayment8, chkPayment8);
							setPayment("E7G", txtPayment16, spinPayment16, chkPayment16);
							
							// The checkbox is ticked only when field 2 of the response is exactly
							// "0".
							String[] data = controller.getFiscalModule().getVariable("151").split(";");
							if (data[2].equals("0"))
								chkVatPayer.setSelected(true);
							else
								chkVatPayer.setSelected(false);
							
							// Fields 1 and 2 must be integers. Otherwise NumberFormatException
							// stops the load and is reported. The parsed values go to the devices
							// panel.
							data = controller.getFiscalModule().getVariable("F41").split(";");
							int printerType = Integer.parseInt(data[1]);
							int printerConnectionType = Integer.parseInt(data[2]);
							ppekkWindow.getPanelDevices().setPrinter(printerType, printerConnectionType);
							
							// Each header variable gives one line from field 1. A response with
							// nothing after the first ';' gives an empty line; for example, "X;"
							// splits to one element, so h1 becomes "".
							data = controller.getFiscalModule().getVariable("F31").split(";");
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
							ppekkWindow.getPanelHeader().setHeader(h1, h2, h3, h4, h5, h6);
							
							ppekkWindow.showOkMessage();
						} catch (Exception ex) {
							ex.printStackTrace();
							ppekkWindow.showErrorMessage(ex);
						} 
						ppekkWindow.processing(false);
					}

					// Field 1 is the payment name, field 2 the smallest coin parsed as a double,
					// and field 3 equal to "0" ticks the checkbox. The spinner's setValue rejects
					// values above 1 unless they equal 99, so a value such as 2 throws, which
					// aborts the remaining loads.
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
		
		// Writes all nine payment rows. Unlike the other actions, each row's result is collected
		// separately, so one failing row does not stop the rest.
		btnPayment.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (!Utility.arrayContains(controller.getConfiguration().getDevices(), controller.getConfiguration().getActiveDevice())) {
					return;
				}
				
				ppekkWindow.processing(true);
				Thread t = new Thread(new Runnable() {
					public void run() {
						// Holds one line per row, such as "3 - " followed by either the localized
						// success text or the exception message, joined with newlines.
						StringBuilder sb = new StringBuilder();
						// The spinner value is a Double because the model is built from doubles
						// and only accepts Numbers from Double parsing or stepping, so the cast
						// holds.
						setPayment(1, txtPayment1.getText(), (Double)spinPayment1.getValue(), chkPayment1, sb);
						sb.append("\n");
						setPayment(2, txtPayment2.getText(), (Double)spinPayment2.getValue(), chkPayment2, sb);
						sb.append("\n");
						setPayment(3, txtPayment3.getText(), (Double)spinPayment3.getValue(), chkPayment3, sb);
						sb.append("\n");
						setPayment(4, txtPayment4.getText(), (Double)spinPayment4.getValue(), chkPayment4, sb);
						sb.append("\n");
						setPayment(5, txtPayment5.getText(), (Double)spinPayment5.getValue(), chkPayment5, sb);
						sb.append("\n");
						setPayment(6, txtPayment6.getText(), (Double)spinPayment6.getValue(), chkPayment6, sb);
						sb.append("\n");
						setPayment(7, txtPayment7.getText(), (Double)spinPayment7.getValue(), chkPayment7, sb);
						sb.append("\n");
						setPayment(8, txtPayment8.getText(), (Double)spinPayment8.getValue(), chkPayment8, sb);
						sb.append("\n");
						setPayment(16, txtPayment16.getText(), (Double)spinPayment16.getValue(), chkPayment16, sb);
						ppekkWindow.showMessage(sb.toString());
						// No finally block is needed here, because setPayment catches its own
						// exceptions and run always reaches this line.
						ppekkWindow.processing(false);
					}

					// index is the payment number sent to the module (1–8 or 16), and minCoin is
					// the spinner value. Success or failure is appended to sb instead of being
					// thrown.
					private void setPayment(int index, String name, Double minCoin, JCheckBox overpay, StringBuilder sb) {
						try {
							controller.getFiscalModule().setPayment(index, name, minCoin, overpay.isSelected());
							sb.append(index + " - " + Localization.getString("client.message.successfully"));
						} catch (Exception ex) {
							sb.append(index + " - " + ex.getMessage());
						} 
					}
				});
				t.start();
			}
		});
		
		// Logo panel, with six path fields, a file chooser button for each, and one button that
		// sends all six.
		JPanel panelLogo = new JPanel();
		panelLogo.setBorder(new LineBorder(Color.LIGHT_GRAY));
		panelLogo.setBounds(305, 200, 440, 210);
		panelLogo.setLayout(null);
		add(panelLogo);
		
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
		
		// Each chooser button writes only into the text field it was built with.
		btnLogo1.addActionListener(new FindLogoActionListener(txtLogo1));
		btnLogo2.addActionListener(new FindLogoActionListener(txtLogo2));
		btnLogo3.addActionListener(new FindLogoActionListener(txtLogo3));
		btnLogo4.addActionListener(new FindLogoActionListener(txtLogo4));
		btnLogo5.addActionListener(new FindLogoActionListener(txtLogo5));
		btnLogo6.addActionListener(new FindLogoActionListener(txtLogo6));
		
		btnLogo.setBounds(310, 180, 100, 20);
		panelLogo.add(btnLogo);
		
		// Passes the six path texts in order to loadGHNV, together with the fixed integer
		// arguments shown. Empty fields are sent as empty strings.
		btnLogo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (!Utility.arrayContains(controller.getConfiguration().getDevices(), controller.getConfiguration().getActiveDevice())) {
					return;
				}

				ppekkWindow.processing(true);
				Thread t = new Thread(new Runnable() {
					public void run() {
						try {
							controller.getFiscalModule().loadGHNV(
									1, 0, txtLogo1.getText(), 0, txtLogo2.getText(), 0, txtLogo3.getText(), 0,
									txtLogo4.getText(), 0, txtLogo5.getText(), 0, txtLogo6.getText());
							ppekkWindow.showOkMessage();
						} catch (Exception ex) {
							ppekkWindow.showErrorMessage(ex);
						} 
						ppekkWindow.processing(false);
					}
				});
				t.start();
			}
		});
		
		JPanel panelPrintTestParagon = new JPanel();
		panelPrintTestParagon.setBorder(new LineBorder(Color.LIGHT_GRAY));
		// Panel holding the test receipt and destroy buttons, plus a label for the timing of the
		// last test print.
		panelPrintTestParagon.setBounds(305, 420, 440, 55);
		panelPrintTestParagon.setLayout(null);
		add(panelPrintTestParagon);
		
		btnPrintTestParagon.setBounds(5, 5, 180, 20);
		panelPrintTestParagon.add(btnPrintTestParagon);
		btnDestroyParagon.setBounds(185, 5, 180, 20);
		panelPrintTestParagon.add(btnDestroyParagon);
		
		lblPrintInfo.setBounds(5, 30, 180, 20);
		panelPrintTestParagon.add(lblPrintInfo);
		
		btnPrintTestParagon.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (!Utility.arrayContains(controller.getConfiguration().getDevices(), controller.getConfiguration().getActiveDevice())) {
					return;
				}
				
				ppekkWindow.processing(true);
				Thread t = new Thread(new Runnable() {
					public void run() {
						// The label is cleared before the call, so a failed print leaves it empty
						// rather than showing a previous timing.
						lblPrintInfo.setText("");
						try {
							// The time is measured around printTestParagon alone. For example, a
							// start 850 ms before the end shows the status text followed by
							// ":850ms".
							long start = System.currentTimeMillis();
							controller.getFiscalModule().printTestParagon();
							lblPrintInfo.setText(Localization.getString("client.fm.print_test_paragon.status") + ":" + (System.currentTimeMillis() - start) + "ms");
							ppekkWindow.showOkMessage();
						} catch (Exception ex) {
							ppekkWindow.showErrorMessage(ex);
							return;
						} finally {
							ppekkWindow.processing(false);
						}
					}
				});
				t.start();
			}
		});
		
		// Calls destroyParagon on the module with the same device check and background thread as
		// the other actions.
		btnDestroyParagon.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (!Utility.arrayContains(controller.getConfiguration().getDevices(), controller.getConfiguration().getActiveDevice())) {
					return;
				}
				
				ppekkWindow.processing(true);
				Thread t = new Thread(new Runnable() {
					public void run() {
						try {
							controller.getFiscalModule().destroyParagon();
							ppekkWindow.showOkMessage();
						} catch (Exception ex) {
							ppekkWindow.showErrorMessage(ex);
							return;
						} finally {
							ppekkWindow.processing(false);
						}
					}
				});
				t.start();
			}
		});
		// Runs after all listeners are attached, so the combos show row 0 of the tables. The
		// listeners that fire write the same values back.
		loadVat();
	}
	
	/**
	 * Copies row actualVat of vats and vatsLevel into the sixteen combos. The switch maps slot
	 * index 0–7 to combos A–H, and setSelectedItem looks for the stored Pair among the combo's
	 * items.
	 */
	private void loadVat() {
		for (int i = 0; i < 8; i++) {
			switch (i) {
			case 0:
				comboAmountVatA.setSelectedItem(vats[actualVat][i]);
				comboVatA.setSelectedItem(vatsLevel[actualVat][i]);
				break;
			case 1:
				comboAmountVatB.setSelectedItem(vats[actualVat][i]);
				comboVatB.setSelectedItem(vatsLevel[actualVat][i]);
				break;
			case 2:
				comboAmountVatC.setSelectedItem(vats[actualVat][i]);
				comboVatC.setSelectedItem(vatsLevel[actualVat][i]);
				break;
			case 3:
				comboAmountVatD.setSelectedItem(vats[actualVat][i]);
				comboVatD.setSelectedItem(vatsLevel[actualVat][i]);
				break;
			case 4:
				comboAmountVatE.setSelectedItem(vats[actualVat][i]);
				comboVatE.setSelectedItem(vatsLevel[actualVat][i]);
				break;
			case 5:
				comboAmountVatF.setSelectedItem(vats[actualVat][i]);
				comboVatF.setSelectedItem(vatsLevel[actualVat][i]);
				break;
			case 6:
				comboAmountVatG.setSelectedItem(vats[actualVat][i]);
				comboVatG.setSelectedItem(vatsLevel[actualVat][i]);
				break;
			case 7:
				comboAmountVatH.setSelectedItem(vats[actualVat][i]);
				comboVatH.setSelectedItem(vatsLevel[actualVat][i]);
				break;
			default:
				break;
			}
			// The repaints and the date picker toggle sit inside the loop and run on each of the
			// eight passes. Only the state after the last pass is visible.
			comboAmountVatA.repaint();
			comboAmountVatB.repaint();
			comboAmountVatC.repaint();
			comboAmountVatD.repaint();
			comboAmountVatE.repaint();
			comboAmountVatF.repaint();
			comboAmountVatG.repaint();
			comboAmountVatH.repaint();
			comboVatA.repaint();
			comboVatB.repaint();
			comboVatC.repaint();
			comboVatD.repaint();
			comboVatE.repaint();
			comboVatF.repaint();
			comboVatG.repaint();
			comboVatH.repaint();
			
			// The picker is enabled only for the future-period row, matching btnVat, which sends a
			// date only when actualVat is not 0.
			if (actualVat == 0)
				dateVatFrom.setEnabled(false);
			else
				dateVatFrom.setEnabled(true);
		}
	}
	
	/**
	 * Lets other code set the flag and send it in one step. It runs on the caller's thread and
	 * passes any module failure straight to the caller.
	 */
	public void setVatPayer(boolean platcaDph) throws Pegas06FMException {
		chkVatPayer.setSelected(platcaDph);
		vatPayerExec();
	}
	
	/**
	 * Reads the checkbox at call time, so the checkbox has to be set before this is called.
	 */
	private void vatPayerExec() throws Pegas06FMException {
		controller.getFiscalModule().setParams(chkVatPayer.isSelected());
	}
	
	// components
	private Map<String, Pair<Object, String>> mapVatItems = new HashMap<String, Pair<Object,String>>();
	private Map<Integer, Pair<Object, String>> mapVatAmountsItems = new HashMap<Integer, Pair<Object,String>>();
	/**
	 * Item list for the eight level combos, built in the constructor in key order 0 to 3.
	 */
	private List<Pair<Object, String>> vatItems;
	private List<Pair<Object, String>> vatAmountItems;
	private List<Pair<Object, String>> vatTableType;
	/**
	 * Effective date for the future VAT row. It is filled by the VAT load and used by btnVat only
	 * when actualVat is 1.
	 */
	private JXDatePicker dateVatFrom = new JXDatePicker();
	private JLabel lblVatFrom = new JLabel("Platnosť zmeny od:"); 
	private JLabel lblVatPayer = new JLabel(Localization.getString("client.fm.vat_payer"));
	private JCheckBox chkVatPayer = new JCheckBox();
	private JButton btnVatPayer = new JButton(Localization.getString("client.fm.process"));
	
	private JLabel lblVat = new JLabel(Localization.getString("client.fm.vat"));
	private JLabel lblVatA = new JLabel("A");
	private JLabel lblVatB = new JLabel("B");
	private JLabel lblVatC = new JLabel("C");
	private JLabel lblVatD = new JLabel("D");
	private JLabel lblVatE = new JLabel("E");
	private JLabel lblVatF = new JLabel("F");
	private JLabel lblVatG = new JLabel("G");
	private JLabel lblVatH = new JLabel("H");
	
	/**
	 * Selects which row of vats and vatsLevel the sixteen combos show and edit.
	 */
	private JComboBox comboVatTableType = new JComboBox();
	private JComboBox comboAmountVatA = new JComboBox();
	private JComboBox comboAmountVatB = new JComboBox();
	private JComboBox comboAmountVatC = new JComboBox();
	private JComboBox comboAmountVatD = new JComboBox();
	private JComboBox comboAmountVatE = new JComboBox();
	private JComboBox comboAmountVatF = new JComboBox();
	private JComboBox comboAmountVatG = new JComboBox();
	private JComboBox comboAmountVatH = new JComboBox();
	
	private JComboBox comboVatA = new JComboBox();
	private JComboBox comboVatB = new JComboBox();
	private JComboBox comboVatC = new JComboBox();
	private JComboBox comboVatD = new JComboBox();
	private JComboBox comboVatE = new JComboBox();
	private JComboBox comboVatF = new JComboBox();
	private JComboBox comboVatG = new JComboBox();
	private JComboBox comboVatH = new JComboBox();
	
	private JButton btnVat = new JButton(Localization.getString("client.fm.process"));
	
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
	 * Each payment spinner starts at 0.01, with a minimum of 0.01, a maximum of 99 and a step of
	 * 0.01. The model's block value of 1 makes it jump between 1 and 99 instead of stepping
	 * through the values in between.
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

	/**
	 * Opens a file chooser starting at the shared Controller.LAST_DIR. If the user cancels, the
	 * field and the directory stay unchanged. If the user approves, the chosen path goes into the
	 * field and the directory is remembered for the next chooser.
	 */
	private class FindLogoActionListener implements ActionListener {
		private JTextField txtField;
		public FindLogoActionListener(JTextField txtField) {
			this.txtField = txtField;
		}
		public void actionPerformed(ActionEvent e) {
			JFileChooser browser = new JFileChooser();
			browser.setCurrentDirectory(Controller.LAST_DIR);
			browser.setVisible(true);
			if (browser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION)
				return;
			txtField.setText(browser.getSelectedFile().getPath());
			Controller.LAST_DIR = browser.getCurrentDirectory();
		}
	}
	private JButton btnLogo = new JButton(Localization.getString("client.fm.process"));

	protected Map<Integer, byte[]> graphicHeadersNV = new HashMap<Integer, byte[]>();
	
	private JButton btnDestroyParagon = new JButton(Localization.getString("client.fm.destroy_paragon"));
	private JButton btnPrintTestParagon = new JButton(Localization.getString("client.fm.print_test_paragon"));
	private JLabel lblPrintInfo = new JLabel();
	private JButton btnLoadData = new JButton(Localization.getString("client.fm.load_data"));
	private JButton btnLoadVat = new JButton(Localization.getString("client.fm.load_data"));
	/**
	 * Rate Pairs as [row][slot]: two rows (current and future) and eight slots A–H, filled in the
	 * constructor and replaced by the VAT load.
	 */
	private Object vats[][];
	/**
	 * Level Pairs with the same [row][slot] layout as vats, so the same indices always refer to
	 * the same slot.
	 */
	private Object vatsLevel[][];
	/**
	 * Row index into vats and vatsLevel. It is 0 or 1, taken from the period selector's key.
	 */
	private int actualVat = 0;
	
	
	/**
	 * Keeps its own value, bounds and step in fields of this class and overrides the getters, so
	 * the state set up by super() is not used. Between the minimum and the block value it steps
	 * normally. Above the block value only the maximum is allowed.
	 */
	class MySpinnerModel extends SpinnerNumberModel implements Serializable {
		private Number stepSize;
		private Number value;
		private Comparable<?> minimum;
		private Comparable<?> maximum;
		/**
		 * Threshold of 1.0. Stepping up past it jumps to 99, stepping down from above it goes to
		 * 1, and setValue accepts values above it only when they equal the maximum.
		 */
		private Comparable<?> block = 1d;
		/**
		 * Construct a SpinnerNumberModel which represents a closed sequence
		 * of Numbers - from minimum to maximum (inclusive) with the specified
		 * value and stepSize.
		 * @exception IllegalArgumentException if value or stepSize is null
		 * @exception IllegalArgumentException if the following expression is false:
		 *     <code><strong>minimum</strong> <= <strong>value</strong> <= <strong>maximum</strong></code>
		 */
		public MySpinnerModel(Number value, Comparable<?> minimum, Comparable<?> maximum, Number stepSize) {
			super();
			
			// Checks that value and stepSize are non-null and that the value lies within the
			// bounds, with the same rules as SpinnerNumberModel. A null bound is not checked.
			if ((value == null) || (stepSize == null)) {
				throw new IllegalArgumentException("value and stepSize must be non-null");
			}
			else if ((((minimum != null) && (((Comparable) minimum).compareTo(value) > 0))) || (((maximum != null) && (((Comparable) maximum).compareTo(value) < 0)))) {
				throw new IllegalArgumentException("(minimum <= value <= maximum) is false");
			}
			else {
				this.value = value;
				this.minimum = minimum;
				this.maximum = maximum;
				this.stepSize = stepSize;
			}
		}

		/**
		 * Constructs a <code>SpinnerNumberModel</code> with the specified
		 * value, minimum and maximum values and <code>stepSize</code>.
		 */
		public MySpinnerModel(int value, int minimum, int maximum, int stepSize) {
			this(Integer.valueOf(value), Integer.valueOf(minimum), Integer.valueOf(maximum), Integer.valueOf(stepSize));
		}

		/**
		 * Constructs a <code>SpinnerNumberModel</code> with the specified
		 * value, minimum and maximum values and <code>stepSize</code>.
		 */
		public MySpinnerModel(double value, double minimum, double maximum, double stepSize) {
			this(Double.valueOf(value), Double.valueOf(minimum), Double.valueOf(maximum), Double.valueOf(stepSize));
		}

		/**
		 * Constructs a <code>SpinnerNumberModel</code>
		 * with value = <code>0</code>, stepSize = <code>1</code> and
		 * minimum and maximum unbounded.
		 */
		public MySpinnerModel() {
			this(Integer.valueOf(0), null, null, Integer.valueOf(1));
		}

		/**
		 * Changes the lower bound for numbers in this sequence.
		 * If <code>minimum</code> is <code>null</code>, the sequence has
		 * no lower bound.
		 *
		 * @param minimum current lower bound or <code>null</code>
		 * @see #getMinimum
		 * @see #setMaximum
		 * @see #setValue
		 */
		public void setMinimum(Comparable minimum) {
			// Fires a change only when the bound actually changes. Setting null when it is already
			// null does nothing.
			if ((minimum == null) ? (this.minimum != null) : !minimum.equals(this.minimum)) {
				this.minimum = minimum;
				fireStateChanged();
			}
		}

		/**
		 * Returns the lower bound for numbers in this sequence or
		 * null if the sequence has no lower bound.
		 *
		 * @return the minimum value or null
		 * @see #setMinimum
		 */
		public Comparable<?> getMinimum() {
			return minimum;
		}


		/**
		 * Changes the inclusive upper bound for numbers in this sequence. If
		 * <code>maximum</code> is <code>null</code>, the sequence has no upper bound.
		 *
		 * @param maximum current upper bound or <code>null</code>
		 * @see #getMaximum
		 * @see #setMinimum
		 * @see #setValue
		 */
		public void setMaximum(Comparable maximum) {
			if ((maximum == null) ? (this.maximum != null) : !maximum.equals(this.maximum)) {
				this.maximum = maximum;
				fireStateChanged();
			}
		}


		/**
		 * Returns the upper bound for numbers in this sequence or
		 * null if the sequence has no (finite) upper bound.
		 *
		 * @return the maximum value or null
		 * @see #setMaximum
		 */
		public Comparable<?> getMaximum() {
			return maximum;
		}


		/**
		 * Changes the size of the value change produced by the
		 * <code>getNextValue</code> and <code>getPreviousValue</code> methods.
		 *
		 * @see #getStepSize
		 * @exception IllegalArgumentException if stepSize is null
		 */
		public void setStepSize(Number stepSize) {
			if (stepSize == null) {
				throw new IllegalArgumentException("null stepSize");
			}
			else if (!stepSize.equals(this.stepSize)) {
				this.stepSize = stepSize;
				fireStateChanged();
			}
		}

		/**
		 * Return the size of the value change produced by the
		 * <code>getNextValue</code> and <code>getPreviousValue</code> methods.
		 *
		 * @return the stepSize value. Default is <code>1</code>.
		 * @see #setStepSize
		 */
		public Number getStepSize() {
			return stepSize;
		}


		// Steps the value by stepSize; past the block value it jumps to 99 (up) or 1 (down).
		private Number incrValue(int dir) {
			Number newValue;
			
			if (value instanceof Float || value instanceof Double) {
				// Floating values are stepped in double and narrowed back to Float when the
				// current value is a Float.
				double v = value.doubleValue() + stepSize.doubleValue() * dir;
				if (value instanceof Double) {
					newValue = Double.valueOf(v);
				}
				else {
					newValue = Float.valueOf((float)v);
				}
			}
			else {
				// integral values are stepped as long and converted back to the value's type
				long v = value.longValue() + ((long)stepSize.longValue())*dir;
				if (value instanceof Long) {
					newValue = Long.valueOf(v);
				}
				else if (value instanceof Integer) {
					newValue = Integer.valueOf((int)v);
				}
				else if (value instanceof Short) {
					newValue = Short.valueOf((short)v);
				}
				else {
					newValue = Byte.valueOf((byte)v);
				}
			}
			
			// This is checked before the bounds, so the jump targets are returned unchecked. For
			// example, 1.0 + 0.01 = 1.01 exceeds 1, so going up gives 99. From 99, 99 - 0.01 =
			// 98.99 still exceeds 1, so going down gives 1.
			if ((block != null) && (((Comparable) block).compareTo(newValue) < 0)) {
				
				if (dir>0) {
					return 99d;
				}
				else {
					return 1d;
				}
			}

			// Returning null tells JSpinner there is no next or previous value. For example, 0.01
			// - 0.01 = 0.0 is below the 0.01 minimum, so the spinner stays at 0.01.
			if ((maximum != null) && (((Comparable) maximum).compareTo(newValue) < 0)) {
				return null;
			}
			if ((minimum != null) && (((Comparable) minimum).compareTo(newValue) > 0)) {
				return null;
			}
			return newValue;
		}


		// Documented in the SpinnerModel interface.
		//
		public Object getNextValue() {
			// Next value, one step up, with the jump to 99 above the block value.
			return incrValue(+1);
		}


		// Documented in the SpinnerModel interface.
		//
		public Object getPreviousValue() {
			// Previous value, one step down, with the drop to 1 from above the block value.
			return incrValue(-1);
		}


		/**
		 * Returns the <code>Number</code> at this sequence's current position.
		 *
		 * @return the <code>value</code> property
		 * @see #setValue
		 */
		public Number getNumber() {
			return value;
		}


		// Documented in the SpinnerModel interface.
		//
		public Object getValue() {
			return value;
		}


		/**
		 * Sets the current position of this sequence to <code>value</code>.
		 * Values above the block value are accepted only when equal to the maximum.
		 *
		 * @param value the current (non <code>null</code>) position of this sequence
		 * @throws IllegalArgumentException if <code>value</code> isn't a <code>Number</code>
		 *          or if it's above the block value and not the maximum
		 * @see #getValue
		 */
		public void setValue(Object value) {
			// Rejects null and anything that is not a Number.
			if ((value == null) || !(value instanceof Number)) {
				throw new IllegalArgumentException("illegal value");
			}
			Number newValue = (Number) value;

			// Values at or below the block value pass. Above it, only a value equal to the maximum
			// passes. For example, 0.5 and 99.0 are accepted and 5.0 throws.
			if ((block != null) && (((Comparable) block).compareTo(newValue) < 0)) {
				if ((((Comparable) maximum).compareTo(newValue) != 0)) {
					throw new IllegalArgumentException("illegal value");
				}
			}
			// Listeners are notified only when the new Number is not equal to the stored one.
			if (!value.equals(this.value)) {
				this.value = (Number) value;
				fireStateChanged();
			}
		}
	}
}
