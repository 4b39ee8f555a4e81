/*
 * Builds a fixed-position Swing panel where the user sets the printer and customer-display
 * parameters of the active fiscal device, tests or clears that display, and reads the CHDU storage
 * state. The constructor fills six lists of key/label pairs. init() then wraps each list in a
 * PairComboBoxModel, places every component with absolute bounds and attaches the button
 * listeners. Each listener first checks that the configured active device is among the configured
 * devices. It then puts the owning PPEKKWindow into processing mode and runs the device call on a
 * new thread, which reports success or error through that window and ends processing in a finally
 * block. setPrinter lets outside code preselect both printer combos by numeric code.
 */
package sk.renbelix.ekasask.client.ui;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;

import sk.renbelix.ekasask.client.application.Controller;
import sk.renbelix.ekasask.localization.Localization;
import sk.renbelix.ekasask.client.packet.GetChduInfoResponse;
import sk.renbelix.ekasask.client.utils.Pair;
import sk.renbelix.ekasask.client.utils.PairComboBoxModel;
import sk.renbelix.ekasask.utils.Utility;

/**
 * "rawtypes" and "unchecked" cover the raw JComboBox fields, the raw PairComboBoxModel
 * constructions and the casts to raw Pair in the listeners. "serial" covers the missing
 * serialVersionUID of this Serializable JPanel subclass.
 */
@SuppressWarnings({"serial", "rawtypes", "unchecked"})
public class PPEKKWindowDevicesPanel extends JPanel {
	// Option lists for the combos. Each Pair holds an Integer key, autoboxed from an int literal,
	// which is the value handed to the fiscal module, and the text the combo shows. The listeners
	// cast the key back to Integer, so a new entry with a non-Integer key would throw
	// ClassCastException inside the worker thread, and that exception would appear through
	// showErrorMessage.
	private List<Pair<Object, String>> displayTypeItems;
	private List<Pair<Object, String>> displayConnectionItems;
	private List<Pair<Object, String>> displayBaudrateItems;
	private List<Pair<Object, String>> printerTypeItems;
	private List<Pair<Object, String>> printerConnectionTypeItems;
	// Holds the same four entries as displayTypeItems but is a list of its own, so the test combo
	// gets its own model and its selection does not follow the configuration combo.
	private List<Pair<Object, String>> displayTestItems;
	
	// Source of the configuration (device list and active device), of the fiscal module used by
	// the printer and display buttons, and of the CHDU query.
	private Controller controller;
	// Owning window: every listener uses it to switch the busy state on and off and to show the OK
	// or error message.
	private PPEKKWindow ppekkWindow;
	
	// Java runs the field initializers at the bottom of the class (labels, combos, buttons) before
	// this body, so those components already exist when init() runs. The CHDU text fields stay
	// null until init() creates them.
	public PPEKKWindowDevicesPanel(Controller controller, PPEKKWindow ppekkWindow) {
		this.controller = controller;
		this.ppekkWindow = ppekkWindow;
		
		// Printer type codes. The text starts with the code padded to three characters (key 9
		// shows as "  9 - TMT88V", key 101 as "101 - Pegassino") so the codes line up in the list.
		// The keys skip values (47 jumps to 50, 74 jumps to 101), which is why setPrinter looks
		// entries up by key, not by index.
		printerTypeItems = new ArrayList<Pair<Object, String>>();
		printerTypeItems.add(new Pair<Object, String>(0,  "  0 - SRP350"));
		printerTypeItems.add(new Pair<Object, String>(1,  "  1 - SRP350N"));
		printerTypeItems.add(new Pair<Object, String>(9,  "  9 - TMT88V"));
		printerTypeItems.add(new Pair<Object, String>(22, " 22 - PCPOS80mm"));
		printerTypeItems.add(new Pair<Object, String>(25, " 25 - PCPOS57mm"));
		printerTypeItems.add(new Pair<Object, String>(33, " 33 - SRP350II"));
		printerTypeItems.add(new Pair<Object, String>(34, " 34 - RONGTA80"));
		printerTypeItems.add(new Pair<Object, String>(35, " 35 - MarkEETa"));
		printerTypeItems.add(new Pair<Object, String>(36, " 36 - Modulino40"));
		printerTypeItems.add(new Pair<Object, String>(37, " 37 - Sunmi"));
		printerTypeItems.add(new Pair<Object, String>(38, " 38 - ECR QMP"));
		printerTypeItems.add(new Pair<Object, String>(39, " 39 - Modulino32"));
		printerTypeItems.add(new Pair<Object, String>(40, " 40 - SRP350NII"));
		printerTypeItems.add(new Pair<Object, String>(41, " 41 - SPP-310"));
		printerTypeItems.add(new Pair<Object, String>(42, " 42 - Sam4s"));
		printerTypeItems.add(new Pair<Object, String>(43, " 43 - SPP-410"));
		printerTypeItems.add(new Pair<Object, String>(44, " 44 - TMH6000"));		
		printerTypeItems.add(new Pair<Object, String>(45, " 45 - TMT88III"));
		printerTypeItems.add(new Pair<Object, String>(46, " 46 - TMT20IIA"));
		printerTypeItems.add(new Pair<Object, String>(47, " 47 - TMT20IIB"));
		printerTypeItems.add(new Pair<Object, String>(50, " 50 - Universal218012B"));
		printerTypeItems.add(new Pair<Object, String>(51, " 51 - Universal218012BO"));
		printerTypeItems.add(new Pair<Object, String>(52, " 52 - Universal218012BQ"));
		printerTypeItems.add(new Pair<Object, String>(53, " 53 - Universal218012BQO"));
		printerTypeItems.add(new Pair<Object, String>(54, " 54 - Universal220312B"));
		printerTypeItems.add(new Pair<Object, String>(55, " 55 - Universal220312BO"));
		printerTypeItems.add(new Pair<Object, String>(56, " 56 - Universal220312BQ"));
		printerTypeItems.add(new Pair<Object, String>(57, " 57 - Universal220312BQO"));
		printerTypeItems.add(new Pair<Object, String>(58, " 58 - Universal318012A"));
		printerTypeItems.add(new Pair<Object, String>(59, " 59 - Universal318012AO"));
		printerTypeItems.add(new Pair<Object, String>(60, " 60 - Universal318012AQ"));
		printerTypeItems.add(new Pair<Object, String>(61, " 61 - Universal318012AQO"));
		printerTypeItems.add(new Pair<Object, String>(62, " 62 - Universal318012B"));
		printerTypeItems.add(new Pair<Object, String>(63, " 63 - Universal318012BO"));
		printerTypeItems.add(new Pair<Object, String>(64, " 64 - Universal318012BQ"));
		printerTypeItems.add(new Pair<Object, String>(65, " 65 - Universal318012BQO"));
		printerTypeItems.add(new Pair<Object, String>(66, " 66 - Universal320312A"));
		printerTypeItems.add(new Pair<Object, String>(67, " 67 - Universal320312AO"));
		printerTypeItems.add(new Pair<Object, String>(68, " 68 - Universal320312AQ"));
		printerTypeItems.add(new Pair<Object, String>(69, " 69 - Universal320312AQO"));
		printerTypeItems.add(new Pair<Object, String>(70, " 70 - Universal320312B"));
		printerTypeItems.add(new Pair<Object, String>(71, " 71 - Universal320312BO"));
		printerTypeItems.add(new Pair<Object, String>(72, " 72 - Universal320312BQ"));
		printerTypeItems.add(new Pair<Object, String>(73, " 73 - Universal320312BQO"));
		printerTypeItems.add(new Pair<Object, String>(74, " 74 - KML-80"));
		printerTypeItems.add(new Pair<Object, String>(101,"101 - Pegassino"));
		printerTypeItems.add(new Pair<Object, String>(102,"102 - BL112"));
		
		// Connection codes come in two ranges. Keys 0–4 pick an RS232 speed by index: key 2 stands
		// for 38400Bd, not for the rate itself. Keys 50–300 equal the millisecond value shown for
		// USB, so key 150 is "150ms".
		printerConnectionTypeItems = new ArrayList<Pair<Object, String>>();
		printerConnectionTypeItems.add(new Pair<Object, String>(0  ,"  0 -   9600Bd (RS232)"));
		printerConnectionTypeItems.add(new Pair<Object, String>(1  ,"  1 -  19200Bd (RS232)"));	
		printerConnectionTypeItems.add(new Pair<Object, String>(2  ,"  2 -  38400Bd (RS232)"));		
		printerConnectionTypeItems.add(new Pair<Object, String>(3  ,"  3 -  57600Bd (RS232)"));
		printerConnectionTypeItems.add(new Pair<Object, String>(4  ,"  4 - 115200Bd (RS232)"));
				
		// The USB entries follow directly after the RS232 ones, so combo index 5 is key 50. Only
		// keys, never indices, reach the device.
		printerConnectionTypeItems.add(new Pair<Object, String>(50 ," 50 -  50ms (USB)"));
		printerConnectionTypeItems.add(new Pair<Object, String>(100,"100 - 100ms (USB)"));
		printerConnectionTypeItems.add(new Pair<Object, String>(150,"150 - 150ms (USB)"));
		printerConnectionTypeItems.add(new Pair<Object, String>(200,"200 - 200ms (USB)"));
		printerConnectionTypeItems.add(new Pair<Object, String>(250,"250 - 250ms (USB)"));
		printerConnectionTypeItems.add(new Pair<Object, String>(300,"300 - 300ms (USB)"));		
		
		// The display type labels are built once here from Localization, so they use the language
		// in effect when the panel is constructed.
		displayTypeItems = new ArrayList<Pair<Object, String>>();
		displayTypeItems.add(new Pair<Object, String>(0, "  0 - " + Localization.getString("client.fm.display.type.internal")));
		displayTypeItems.add(new Pair<Object, String>(1, "  1 - " + Localization.getString("client.fm.display.type.external")));
		displayTypeItems.add(new Pair<Object, String>(2, "  2 - " + Localization.getString("client.fm.display.type.external_efox")));
		displayTypeItems.add(new Pair<Object, String>(3, "  3 - " + Localization.getString("client.fm.display.type.external_chdu")));
		
		displayConnectionItems = new ArrayList<Pair<Object, String>>();
		displayConnectionItems.add(new Pair<Object, String>(0, "  0 - " + Localization.getString("client.fm.display.connection.serial")));
		displayConnectionItems.add(new Pair<Object, String>(1, "  1 - " + Localization.getString("client.fm.display.connection.spi")));
		displayConnectionItems.add(new Pair<Object, String>(2, "  2 - " + Localization.getString("client.fm.display.connection.parallel")));
		
		// Unlike the printer connection codes, these keys are the actual rates: choosing "19200"
		// sends 19200. Key 0 is shown as "    0", padded to the five-character width of the other
		// entries.
		displayBaudrateItems = new ArrayList<Pair<Object, String>>();
		displayBaudrateItems.add(new Pair<Object, String>(0    , "    0"));
		displayBaudrateItems.add(new Pair<Object, String>(1200 , " 1200"));
		displayBaudrateItems.add(new Pair<Object, String>(2400 , " 2400"));
		displayBaudrateItems.add(new Pair<Object, String>(9600 , " 9600"));
		displayBaudrateItems.add(new Pair<Object, String>(19200, "19200"));
		displayBaudrateItems.add(new Pair<Object, String>(38400, "38400"));
		displayBaudrateItems.add(new Pair<Object, String>(57600, "57600"));
		
		displayTestItems = new ArrayList<Pair<Object, String>>();
		displayTestItems.add(new Pair<Object, String>(0, "  0 - " + Localization.getString("client.fm.display.type.internal")));
		displayTestItems.add(new Pair<Object, String>(1, "  1 - " + Localization.getString("client.fm.display.type.external")));
		displayTestItems.add(new Pair<Object, String>(2, "  2 - " + Localization.getString("client.fm.display.type.external_efox")));
		displayTestItems.add(new Pair<Object, String>(3, "  3 - " + Localization.getString("client.fm.display.type.external_chdu")));
				
		// Must come after all six lists are filled, because init() builds every combo model from
		// them.
		init();
	}
			
	// Lays out three bordered sub-panels with pixel bounds: printer settings top left, display
	// settings and test below it, CHDU state on the right. It also attaches the five button
	// listeners.
	private void init() {
		// With a null layout every component is sized only by its setBounds call. A component
		// added without bounds has zero size and does not appear.
		setLayout(null);
		
		// Renderer is an inner class of the model, so it is created through the model instance
		// (modelPrinterType.new Renderer()). setSelectedIndex(0) starts each combo on its first
		// entry, which always exists because every list is filled in the constructor.
		PairComboBoxModel modelPrinterType = new PairComboBoxModel(printerTypeItems);
		comboPrinterType.setModel(modelPrinterType);
		comboPrinterType.setRenderer(modelPrinterType.new Renderer());
		comboPrinterType.setSelectedIndex(0);
		
		PairComboBoxModel modelPrinterConnectionType = new PairComboBoxModel(printerConnectionTypeItems);
		comboPrinterConnectionType.setModel(modelPrinterConnectionType);
		comboPrinterConnectionType.setRenderer(modelPrinterConnectionType.new Renderer());
		comboPrinterConnectionType.setSelectedIndex(0);
		
		// Printer sub-panel. Its own null layout means the child bounds below are relative to this
		// panel, not to the outer one.
		JPanel panelPrinter = new JPanel();
		panelPrinter.setBorder(new LineBorder(Color.LIGHT_GRAY));
		// Worked bounds: the printer panel spans y 5 to 85. The display panel starts at y 90 = 5 +
		// 80 + 5, leaving a 5-pixel gap. The CHDU panel starts at x 408 = 5 + 395 + 8.
		panelPrinter.setBounds(5, 5, 395, 80);
		panelPrinter.setLayout(null);
		add(panelPrinter);
		
		JLabel lblPrinterTitle = new JLabel(Localization.getString("client.fm.printer_title"));
		lblPrinterTitle.setBounds(5, 5, 300, 20);
		panelPrinter.add(lblPrinterTitle);
		
		lblPrinterType.setBounds(5, 30, 150, 20);
		panelPrinter.add(lblPrinterType);
		
		lblPrinterConnectionType.setBounds(160, 30, 150, 20);
		panelPrinter.add(lblPrinterConnectionType);
						
		comboPrinterType.setBounds(5, 55, 150, 20);
		panelPrinter.add(comboPrinterType);		
		
		comboPrinterConnectionType.setBounds(160, 55, 150, 20);
		panelPrinter.add(comboPrinterConnectionType);
		
		// The button is 26 high at y 52, while the combos are 20 high at y 55. Both centres fall
		// on y 65 (52 + 13 = 55 + 10), so the button lines up with the combo row.
		btnPrinterType.setBounds(315, 52, 75, 26);
		panelPrinter.add(btnPrinterType);		
		btnPrinterType.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// When Utility.arrayContains finds the active device missing from getDevices(),
				// the click returns silently: no message, and the busy state is never entered.
				if (!Utility.arrayContains(
						controller.getConfiguration().getDevices(),
						controller.getConfiguration().getActiveDevice())) return;
				
				// Busy state is set on the event thread before the worker starts. The worker's
				// finally block is the only place that clears it again.
				ppekkWindow.processing(true);
				// The device call runs off the event dispatch thread, so the window keeps
				// repainting while the call is in progress. Each click starts its own new thread.
				Thread t = new Thread(new Runnable() {
					public void run() {
						try {
							// The selections are read when the worker runs, not at click time. A
							// null selection or a non-Integer key throws here and ends in the
							// catch below.
							int printerType = (Integer)((Pair)comboPrinterType.getSelectedItem()).key;
							int connectionType = (Integer)((Pair)comboPrinterConnectionType.getSelectedItem()).key;
							controller.getFiscalModule().setPrinterType(printerType, connectionType);
							// Reached only when setPrinterType returns normally. Any exception
							// skips the OK message.
							ppekkWindow.showOkMessage();
						} catch (Exception ex) {
							// Catches every Exception from reading the selections or from the
							// fiscal module and passes it to the window for display.
							ppekkWindow.showErrorMessage(ex);
						} finally {
							// Runs on success and on failure alike, so the window never stays
							// stuck in processing mode after a call.
							ppekkWindow.processing(false);
						}
					}
				});
				t.start();
			}
		});
				
		// The display sub-panel is 130 high to fit two rows: the configuration row (type,
		// connection, baud rate and process button) and the test row at y 105.
		JPanel panelDisplay = new JPanel();
		panelDisplay.setBorder(new LineBorder(Color.LIGHT_GRAY));
		panelDisplay.setBounds(5, 90, 395, 130);
		panelDisplay.setLayout(null);
		add(panelDisplay);
		
		JLabel lblDisplayTitle = new JLabel(Localization.getString("client.fm.display.title"));
		lblDisplayTitle.setBounds(5, 5, 300, 20);
		panelDisplay.add(lblDisplayTitle);
		
		lblDisplayType.setBounds(5, 30, 180, 20);
		panelDisplay.add(lblDisplayType);
		
		lblDisplayConnection.setBounds(190, 30, 110, 20);
		panelDisplay.add(lblDisplayConnection);
		
		lblDisplayBaudrate.setBounds(305, 30, 80, 20);
		panelDisplay.add(lblDisplayBaudrate);
						
		comboDisplayType.setBounds(5, 55, 180, 20);
		panelDisplay.add(comboDisplayType);
		
		comboDisplayConnection.setBounds(190, 55, 110, 20);
		panelDisplay.add(comboDisplayConnection);
		
		comboDisplayBaudrate.setBounds(305, 55, 80, 20);
		panelDisplay.add(comboDisplayBaudrate);		
		
		// Placed at y 80, just under the combos, which end at 55 + 20 = 75.
		btnDisplay.setBounds(275, 80, 100, 20);
		panelDisplay.add(btnDisplay);
		
		// The models are attached after the combos are added. Under a null layout this order has
		// no effect on placement.
		PairComboBoxModel modelDisplayType = new PairComboBoxModel(displayTypeItems);
		comboDisplayType.setModel(modelDisplayType);
		comboDisplayType.setRenderer(modelDisplayType.new Renderer());
		comboDisplayType.setSelectedIndex(0);
		
		PairComboBoxModel modelDisplayConnection = new PairComboBoxModel(displayConnectionItems);
		comboDisplayConnection.setModel(modelDisplayConnection);
		comboDisplayConnection.setRenderer(modelDisplayConnection.new Renderer());
		comboDisplayConnection.setSelectedIndex(0);
		
		PairComboBoxModel modelDisplayBaudrate = new PairComboBoxModel(displayBaudrateItems);
		comboDisplayBaudrate.setModel(modelDisplayBaudrate);
		comboDisplayBaudrate.setRenderer(modelDisplayBaudrate.new Renderer());
		comboDisplayBaudrate.setSelectedIndex(0);
		
		// Same guard, busy-state and worker pattern as the printer button, but it sends the three
		// display values in a single call.
		btnDisplay.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (!Utility.arrayContains(
						controller.getConfiguration().getDevices(),
						controller.getConfiguration().getActiveDevice())) return;
				
				ppekkWindow.processing(true);
				Thread t = new Thread(new Runnable() {
					public void run() {
						try {
							// All three keys are read from the configuration combos. With the
							// defaults untouched, this sends type 0, connection 0 and baud rate 0.
							int displayType = (Integer)((Pair)comboDisplayType.getSelectedItem()).key;
							int displayConnection = (Integer)((Pair)comboDisplayConnection.getSelectedItem()).key;
							int displayBaudrate = (Integer)((Pair)comboDisplayBaudrate.getSelectedItem()).key;
							// Type, connection and baud rate go together in one call, so a failure
							// leaves nothing partly reported: the catch shows the error and no OK
							// message appears.
							controller.getFiscalModule().setDisplay(displayType, displayConnection, displayBaudrate);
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
		
		lblTestDisplay.setBounds(5, 105, 80, 20);
		panelDisplay.add(lblTestDisplay);
		
		comboTestDisplay.setBounds(85, 105, 170, 20);
		panelDisplay.add(comboTestDisplay);
		
		btnTestDisplay.setBounds(260, 102, 60, 26);
		panelDisplay.add(btnTestDisplay);
		
		btnClearDisplay.setBounds(323, 102, 70, 26);
		panelDisplay.add(btnClearDisplay);
		
		// The test combo gets a separate model over displayTestItems, so choosing a display to
		// test does not change the configuration combo.
		PairComboBoxModel modelDisplayTest = new PairComboBoxModel(displayTestItems);
		comboTestDisplay.setModel(modelDisplayTest);
		comboTestDisplay.setRenderer(modelDisplayType.new Renderer());
		comboTestDisplay.setSelectedIndex(0);
		
		// Sends a fixed text to the display chosen in the test combo. It reads no configuration
		// combo and sends no setDisplay call.
		btnTestDisplay.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (!Utility.arrayContains(
						controller.getConfiguration().getDevices(),
						controller.getConfiguration().getActiveDevice())) return;
				
				ppekkWindow.processing(true);
				Thread t = new Thread(new Runnable() {
					public void run() {
						try {
							int displayType = (Integer)((Pair)comboTestDisplay.getSelectedItem()).key;
							// Passes an empty first text and a fixed second text. Only the display
							// type comes from the user's selection.
							controller.getFiscalModule().printDisplay(displayType, "", "Test displeja");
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
		
		// Reads the same test combo as the test button, so the user clears the same display they
		// just tested.
		btnClearDisplay.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (!Utility.arrayContains(
						controller.getConfiguration().getDevices(),
						controller.getConfiguration().getActiveDevice())) return;
				
				ppekkWindow.processing(true);
				Thread t = new Thread(new Runnable() {
					public void run() {
						try {
							// The selection is read inside the worker, the same way as for the
							// test button.
							int displayType = (Integer)((Pair)comboTestDisplay.getSelectedItem()).key;
							controller.getFiscalModule().clearDisplay(displayType, "");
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
		
		
		// The CHDU state sub-panel, 393 × 400, to the right of the other two. Its text fields are
		// filled only by the read button below.
		JPanel chduStatePanel = new JPanel();
		chduStatePanel.setBorder(new LineBorder(Color.LIGHT_GRAY));
		chduStatePanel.setBounds(408, 5, 393, 400);
		chduStatePanel.setLayout(null);
		add(chduStatePanel);
		
		JLabel chduStateLabel = new JLabel(Localization.getString("client.send.statedata.chdu"));
		chduStateLabel.setBounds(8, 8, 375, 14);
		chduStatePanel.add(chduStateLabel);
		
		JLabel chduNameLabel = new JLabel(Localization.getString("client.send.statedata.chdu.name"));
		chduNameLabel.setBounds(8, 33, 185, 14);
		chduStatePanel.add(chduNameLabel);
		
		// Each CHDU field is read-only so its contents always come from the last read.
		// setColumns(10) affects only preferred size, which the null layout ignores in favour of
		// setBounds.
		chduNameField = new JTextField();
		chduNameField.setEditable(false);
		chduNameField.setBounds(203, 30, 180, 20);
		chduStatePanel.add(chduNameField);
		chduNameField.setColumns(10);
		
		JLabel chduVersionLabel = new JLabel(Localization.getString("client.send.statedata.chdu.version"));
		chduVersionLabel.setBounds(8, 58, 185, 14);
		chduStatePanel.add(chduVersionLabel);
		
		chduVersionField = new JTextField();
		chduVersionField.setEditable(false);
		chduVersionField.setColumns(10);
		chduVersionField.setBounds(203, 55, 180, 20);
		chduStatePanel.add(chduVersionField);
		
		JLabel lastTransactionNumberLabel = new JLabel(Localization.getString("client.send.statedata.chdu.last_transaction_number"));
		lastTransactionNumberLabel.setBounds(8, 83, 185, 14);
		chduStatePanel.add(lastTransactionNumberLabel);
		
		lastTransactionNumberField = new JTextField();
		lastTransactionNumberField.setEditable(false);
		lastTransactionNumberField.setColumns(10);
		lastTransactionNumberField.setBounds(203, 80, 180, 20);
		chduStatePanel.add(lastTransactionNumberField);
		
		JLabel storageSizeLabel = new JLabel(Localization.getString("client.send.statedata.chdu.storage_size"));
		storageSizeLabel.setBounds(8, 108, 185, 14);
		chduStatePanel.add(storageSizeLabel);
		
		storageSizeField = new JTextField();
		storageSizeField.setEditable(false);
		storageSizeField.setColumns(10);
		storageSizeField.setBounds(203, 105, 180, 20);
		chduStatePanel.add(storageSizeField);
		
		JLabel sectorSizeLabel = new JLabel(Localization.getString("client.send.statedata.chdu.sector_size"));
		sectorSizeLabel.setBounds(8, 133, 185, 14);
		chduStatePanel.add(sectorSizeLabel);
		
		sectorSizeField = new JTextField();
		sectorSizeField.setEditable(false);
		sectorSizeField.setColumns(10);
		sectorSizeField.setBounds(203, 130, 180, 20);
		chduStatePanel.add(sectorSizeField);
		
		// Three storage sections (C, D, E) follow, each with a heading and a total/remaining pair
		// on one row: labels at x 8 and x 203, fields at x 108 and x 298.
		JLabel chduCLabel = new JLabel(Localization.getString("client.send.statedata.chdu.c"));
		chduCLabel.setBounds(8, 165, 375, 14);
		chduStatePanel.add(chduCLabel);
		
		JLabel totalCapacityCLabel = new JLabel(Localization.getString("client.send.statedata.chdu.capacity.total"));
		totalCapacityCLabel.setBounds(8, 190, 105, 14);
		chduStatePanel.add(totalCapacityCLabel);
		
		totalCapacityCField = new JTextField();
		totalCapacityCField.setEditable(false);
		totalCapacityCField.setBounds(108, 187, 85, 20);
		chduStatePanel.add(totalCapacityCField);
		totalCapacityCField.setColumns(10);
		
		JLabel remainingCLabel = new JLabel(Localization.getString(
				Localization.getString("client.send.statedata.chdu.capacity.remaining")));
		// Right alignment inside the 90-pixel label keeps the text next to its field, which starts
		// at x 298 = 203 + 90 + 5.
		remainingCLabel.setBounds(203, 190, 90, 14);
		remainingCLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		chduStatePanel.add(remainingCLabel);
		
		remainingCField = new JTextField();
		remainingCField.setBounds(298, 187, 85, 20);
		chduStatePanel.add(remainingCField);
		remainingCField.setEditable(false);
		remainingCField.setColumns(10);
		
		JLabel chduDLabel = new JLabel(Localization.getString("client.send.statedata.chdu.d"));
		chduDLabel.setBounds(8, 215, 375, 14);
		chduStatePanel.add(chduDLabel);
		
		JLabel totalCapacityDLabel = new JLabel(Localization.getString("client.send.statedata.chdu.capacity.total"));
		totalCapacityDLabel.setBounds(8, 240, 105, 14);
		chduStatePanel.add(totalCapacityDLabel);
		
		totalCapacityDField = new JTextField();
		totalCapacityDField.setEditable(false);
		totalCapacityDField.setColumns(10);
		totalCapacityDField.setBounds(108, 237, 85, 20);
		chduStatePanel.add(totalCapacityDField);
		
		JLabel remainingDLabel = new JLabel(Localization.getString("client.send.statedata.chdu.capacity.remaining"));
		remainingDLabel.setBounds(203, 240, 90, 14);
		remainingDLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		chduStatePanel.add(remainingDLabel);
		
		remainingDField = new JTextField();
		remainingDField.setEditable(false);
		remainingDField.setColumns(10);
		remainingDField.setBounds(298, 237, 85, 20);
		chduStatePanel.add(remainingDField);
		
		JLabel chduELabel = new JLabel(Localization.getString("client.send.statedata.chdu.e"));
		chduELabel.setBounds(8, 265, 375, 14);
		chduStatePanel.add(chduELabel);
		
		JLabel totalCapacityELabel = new JLabel(Localization.getString("client.send.statedata.chdu.capacity.total"));
		totalCapacityELabel.setBounds(8, 290, 105, 14);
		chduStatePanel.add(totalCapacityELabel);
		
		totalCapacityEField = new JTextField();
		totalCapacityEField.setEditable(false);
		totalCapacityEField.setColumns(10);
		totalCapacityEField.setBounds(108, 287, 85, 20);
		chduStatePanel.add(totalCapacityEField);
		
		JLabel remainingELabel = new JLabel(Localization.getString("client.send.statedata.chdu.capacity.remaining"));
		remainingELabel.setBounds(203, 290, 90, 14);
		remainingELabel.setHorizontalAlignment(SwingConstants.RIGHT);
		chduStatePanel.add(remainingELabel);
		
		remainingEField = new JTextField();
		remainingEField.setEditable(false);
		remainingEField.setColumns(10);
		remainingEField.setBounds(298, 287, 85, 20);
		chduStatePanel.add(remainingEField);
		
		// Reads the CHDU state of the active device and fills all eleven fields at once.
		JButton chduReadButton = new JButton(Localization.getString("client.send.statedata.read"));
		chduReadButton.setBounds(252, 315, 100, 26);
		chduStatePanel.add(chduReadButton);
		// Uses the same guard and busy-state pattern as the device buttons, but queries through
		// the controller instead of the fiscal module.
		chduReadButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (!Utility.arrayContains(
						controller.getConfiguration().getDevices(),
						controller.getConfiguration().getActiveDevice())) return;
				
				ppekkWindow.processing(true);
				Thread t = new Thread(new Runnable() {
					public void run() {
						try {
							// Queries the same active device id that the guard just checked
							// against the configured device list.
							GetChduInfoResponse response = controller.getChduInfo(controller.getConfiguration().getActiveDevice());
							chduNameField.setText(response.getName());
							chduVersionField.setText(response.getVersion());
							lastTransactionNumberField.setText(response.getLastTransactionId());
							// Numeric values become text by string concatenation (storage size
							// 1024 becomes "1024"), while name, version and last transaction id
							// are set directly.
							storageSizeField.setText(response.getStorageSize() + "");
							sectorSizeField.setText(response.getSectorSize() + "");
							totalCapacityCField.setText(response.getStorageSizeC() + "");
							remainingCField.setText(response.getFreeSizeC() + "");
							totalCapacityDField.setText(response.getStorageSizeD() + "");
							remainingDField.setText(response.getFreeSizeD() + "");
							totalCapacityEField.setText(response.getStorageSizeE() + "");
							remainingEField.setText(response.getFreeSizeE() + "");
							
							// The OK message appears only after every field has been written, so a
							// getter that throws leaves the catch block to blank them instead.
							ppekkWindow.showOkMessage();
						} catch (Exception ex) {
							// On any failure every field is blanked, so values from an earlier
							// successful read are never shown next to an error.
							chduNameField.setText("");
							chduVersionField.setText("");
							lastTransactionNumberField.setText("");
							storageSizeField.setText("");
							sectorSizeField.setText("");
							totalCapacityCField.setText("");
							remainingCField.setText("");
							totalCapacityDField.setText("");
							remainingDField.setText("");
							totalCapacityEField.setText("");
							remainingEField.setText("");
							// The error is shown after the fields are cleared, so the panel is
							// already empty when the message appears.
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
	
	// Selects the combo entries whose keys match the given codes. It only changes the selection
	// and sends nothing to the device. When a code has no entry, that combo keeps its current
	// selection, and each loop stops at the first match.
	public void setPrinter(int printerType, int printerConnectionType) {
		for(Pair<Object, String> pair : printerTypeItems) {
			// The int argument is autoboxed to Integer, and Integer.equals matches keys of the
			// same value. For example, setPrinter(22, 100) selects " 22 - PCPOS80mm" and "100 -
			// 100ms (USB)".
			if (pair.key.equals(printerType)) {
				comboPrinterType.setSelectedItem(pair);
				break;
			}
		}
		
		// Searched independently of the printer type, so a valid connection code is applied even
		// when the type code matched nothing.
		for(Pair<Object, String> pair : printerConnectionTypeItems) {
			if (pair.key.equals(printerConnectionType)) {
				comboPrinterConnectionType.setSelectedItem(pair);
				break;
			}
		}
	}
	
	// These components are created by field initializers during construction, before init()
	// positions them. The printer worker thread and setPrinter both read or change the two printer
	// combos.
	private JLabel lblPrinterType = new JLabel(Localization.getString("client.fm.printer_type"));
	private JComboBox comboPrinterType = new JComboBox();
	private JLabel lblPrinterConnectionType = new JLabel(Localization.getString("client.fm.printer_connection_type"));
	private JComboBox comboPrinterConnectionType = new JComboBox();	
	private JButton btnPrinterType = new JButton(Localization.getString("client.fm.process"));
	// The CHDU fields are assigned only in init(). The read button's worker thread fills them, and
	// they are cleared again on a failed read.
	private JTextField chduNameField;
	private JTextField chduVersionField;
	private JTextField lastTransactionNumberField;
	private JTextField storageSizeField;
	private JTextField sectorSizeField;
	private JTextField totalCapacityCField;
	private JTextField remainingCField;
	private JTextField totalCapacityDField;
	private JTextField remainingDField;
	private JTextField totalCapacityEField;
	private JTextField remainingEField;
	private JTextField unsentAmountField;
	private JTextField sfsValidityField;
	
	// Display controls, also created by field initializers. comboTestDisplay is shared by the test
	// and clear buttons, while the three configuration combos feed only btnDisplay.
	private JLabel lblDisplayType = new JLabel(Localization.getString("client.fm.display.type"));
	private JLabel lblDisplayConnection = new JLabel(Localization.getString("client.fm.display.connection"));
	private JLabel lblDisplayBaudrate = new JLabel(Localization.getString("client.fm.display.baudrate"));
	private JComboBox comboDisplayType = new JComboBox();
	private JComboBox comboDisplayConnection = new JComboBox();
	private JComboBox comboDisplayBaudrate = new JComboBox();
	private JButton btnDisplay = new JButton(Localization.getString("client.fm.process"));
	private JLabel lblTestDisplay = new JLabel(Localization.getString("client.fm.display.test"));
	private JComboBox comboTestDisplay = new JComboBox();
	private JButton btnTestDisplay = new JButton(Localization.getString("client.fm.display.test.button"));
	private JButton btnClearDisplay = new JButton(Localization.getString("client.fm.display.clear.button"));	
	
}
