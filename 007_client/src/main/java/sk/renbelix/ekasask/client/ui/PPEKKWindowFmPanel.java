/*
 * Builds the fiscal module tab of the main window: a null-layout panel of bordered sub-panels.
 * Each sub-panel pairs input controls with a button that sends one setting or command to the
 * fiscal module it gets from the controller. Every button handler first checks that the active
 * device is listed among the configured devices. It then turns on the window's busy state and runs
 * the device work on a new thread, which reports the outcome through the window and clears the
 * busy state. Combo boxes hold Pair items; the integer key is what gets sent, and the label is
 * only shown. The load button runs the reverse path: it reads module variables by code, splits
 * them on semicolons, and pushes the fields back into these controls and into the second fiscal
 * panel's header.
 */
package sk.renbelix.ekasask.client.ui;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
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

/**
 * Fiscal Module Panel.
 *
 */
public class PPEKKWindowFmPanel extends JPanel {
  /**
   * Supplies the configuration used by every handler's device check and the fiscal module each
   * action talks to; both are fetched from it again on every call rather than cached here.
   */
  private Controller controller;
  /**
   * Main window used for the busy state and for all success, error and summary messages; it also
   * supplies panel2 at construction.
   */
  private PPEKKWindow ppekkWindow;
  /**
   * Second fiscal panel; only the load action writes to it, through setHeader with six header
   * lines.
   */
  private PPEKKWindowFmPanel2 panel2;
  
  /**
   * Choices for the printer type combo. Each key is the integer sent to setPrinterType and is also
   * compared with the second field read back by the load action, so keys must stay unique
   * Integers.
   */
  private List<Pair<Object, String>> printerTypeItems;
  /**
   * Connection choices: keys 0 to 4 are serial speed codes and 50 to 300 are the USB values named
   * in the labels. Each key is passed unchanged as the second argument of setPrinterType and
   * compared with the third field read back.
   */
  private List<Pair<Object, String>> printerConnectionTypeItems;
  /**
   * Four VAT modes keyed 0 to 3. The load action selects them by list position, not by key, so
   * each key must stay equal to its position for a loaded row to send back the same mode.
   */
  private List<Pair<Object, String>> vatItems;
  /**
   * Eight report choices. The report handler reads only the selected position, mapping 0-3 to X
   * reports and 4-7 to Z reports, so the keys are never read and the order of items decides what
   * is printed.
   */
  private List<Pair<Object, String>> reportItems;
  /**
   * Display type choices keyed 0 and 1, sent as the first argument of setDisplay.
   */
  private List<Pair<Object, String>> displayTypeItems;
  /**
   * Display connection choices keyed 0 to 2, sent as the second argument of setDisplay.
   */
  private List<Pair<Object, String>> displayConnectionItems;
  /**
   * Display baud rates. The key is the literal rate, with 0 as the first and default entry, sent
   * as the third argument of setDisplay.
   */
  private List<Pair<Object, String>> displayBaudrateItems;

  /**
   * Konštruktor.
   * 
   * @param controller kontroler aplikacie
   * @param ppekkWindow hlavne okno aplikacie PPEKK
   */
  public PPEKKWindowFmPanel(Controller controller, PPEKKWindow ppekkWindow) {
    this.controller = controller;
    this.ppekkWindow = ppekkWindow;
    // The window creates its PPEKKWindowFmPanel2 before this panel; the load action fills its header.
    this.panel2 = ppekkWindow.getPanelFm2();

    // Labels pad the numeric key to three characters so the codes line up in the combo; only the
    // key is sent to the module.
    printerTypeItems = new ArrayList<Pair<Object, String>>();
    printerTypeItems.add(new Pair<Object, String>(0, "  0 - SRP350"));
    printerTypeItems.add(new Pair<Object, String>(1, "  1 - SRP350N"));
    printerTypeItems.add(new Pair<Object, String>(9, "  9 - TMT88V"));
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
    printerTypeItems.add(new Pair<Object, String>(101, "101 - Pegassino"));
    printerTypeItems.add(new Pair<Object, String>(102, "102 - BL112"));

    printerConnectionTypeItems = new ArrayList<Pair<Object, String>>();
    printerConnectionTypeItems.add(new Pair<Object, String>(0, "  0 -   9600Bd (RS232)"));
    printerConnectionTypeItems.add(new Pair<Object, String>(1, "  1 -  19200Bd (RS232)"));
    printerConnectionTypeItems.add(new Pair<Object, String>(2, "  2 -  38400Bd (RS232)"));
    printerConnectionTypeItems.add(new Pair<Object, String>(3, "  3 -  57600Bd (RS232)"));
    printerConnectionTypeItems.add(new Pair<Object, String>(4, "  4 - 115200Bd (RS232)"));
    printerConnectionTypeItems.add(new Pair<Object, String>(50, " 50 -  50ms (USB)"));
    printerConnectionTypeItems.add(new Pair<Object, String>(100, "100 - 100ms (USB)"));
    printerConnectionTypeItems.add(new Pair<Object, String>(150, "150 - 150ms (USB)"));
    printerConnectionTypeItems.add(new Pair<Object, String>(200, "200 - 200ms (USB)"));
    printerConnectionTypeItems.add(new Pair<Object, String>(250, "250 - 250ms (USB)"));
    printerConnectionTypeItems.add(new Pair<Object, String>(300, "300 - 300ms (USB)"));

    vatItems = new ArrayList<Pair<Object, String>>();
    // Labels are looked up once here and stored inside the pairs; the keys stay fixed whatever
    // text is returned.
    vatItems.add(new Pair<Object, String>(0, Localization.getString("client.fm.vat_disabled")));
    vatItems.add(new Pair<Object, String>(1, Localization.getString("client.fm.vat_based")));
    vatItems.add(new Pair<Object, String>(2, Localization.getString("client.fm.vat_reduced")));
    vatItems.add(new Pair<Object, String>(3, Localization.getString("client.fm.vat_free")));

    reportItems = new ArrayList<Pair<Object, String>>();
    // X and Z entries share the same four localized labels, so only the prefix tells them apart on
    // screen.
    reportItems.add(new Pair<Object, String>(0, "X1 - " + Localization.getString("client.fm.report_1")));
    reportItems.add(new Pair<Object, String>(1, "X2 - " + Localization.getString("client.fm.report_2")));
    reportItems.add(new Pair<Object, String>(2, "X3 - " + Localization.getString("client.fm.report_3")));
    reportItems.add(new Pair<Object, String>(3, "X4 - " + Localization.getString("client.fm.report_4")));
    reportItems.add(new Pair<Object, String>(4, "Z1 - " + Localization.getString("client.fm.report_1")));
    reportItems.add(new Pair<Object, String>(5, "Z2 - " + Localization.getString("client.fm.report_2")));
    reportItems.add(new Pair<Object, String>(6, "Z3 - " + Localization.getString("client.fm.report_3")));
    reportItems.add(new Pair<Object, String>(7, "Z4 - " + Localization.getString("client.fm.report_4")));

    displayTypeItems = new ArrayList<Pair<Object, String>>();
    displayTypeItems.add(new Pair<Object, String>(0, "  0 - " + Localization.getString("client.fm.display.type.internal")));
    displayTypeItems.add(new Pair<Object, String>(1, "  1 - " + Localization.getString("client.fm.display.type.external")));

    displayConnectionItems = new ArrayList<Pair<Object, String>>();
    displayConnectionItems.add(new Pair<Object, String>(0, "  0 - " + Localization.getString("client.fm.display.connection.serial")));
    displayConnectionItems.add(new Pair<Object, String>(1, "  1 - " + Localization.getString("client.fm.display.connection.spi")));
    displayConnectionItems.add(new Pair<Object, String>(2, "  2 - " + Localization.getString("client.fm.display.connection.parallel")));

    displayBaudrateItems = new ArrayList<Pair<Object, String>>();
    displayBaudrateItems.add(new Pair<Object, String>(0, "    0"));
    displayBaudrateItems.add(new Pair<Object, String>(1200, " 1200"));
    displayBaudrateItems.add(new Pair<Object, String>(2400, " 2400"));
    displayBaudrateItems.add(new Pair<Object, String>(9600, " 9600"));
    displayBaudrateItems.add(new Pair<Object, String>(19200, "19200"));
    displayBaudrateItems.add(new Pair<Object, String>(38400, "38400"));
    displayBaudrateItems.add(new Pair<Object, String>(57600, "57600"));

    // init uses all item lists above and the component fields. Field initialisers have already run
    // before this constructor body, so init must stay the last step.
    init();
  }

  /**
   * Lays out every sub-panel with absolute bounds and wires one listener per button; called once
   * from the constructor.
   */
  private void init() {
    // With a null layout every child needs explicit bounds. For example, the printer block sits at
    // (5,5) with size 395x55, and the payment block forms a right column starting at x 405.
    setLayout(null);
    
    // tlačiarňa
    PairComboBoxModel modelPrinterType = new PairComboBoxModel(printerTypeItems);
    // Each combo gets its own model and a renderer from that model's inner Renderer class, so the
    // Pair label is drawn rather than the Pair object. Selecting index 0 ensures the handler's
    // cast of getSelectedItem always finds an item.
    comboPrinterType.setModel(modelPrinterType);
    comboPrinterType.setRenderer(modelPrinterType.new Renderer());
    comboPrinterType.setSelectedIndex(0);
    
    PairComboBoxModel modelPrinterConnectionType = new PairComboBoxModel(printerConnectionTypeItems);
    comboPrinterConnectionType.setModel(modelPrinterConnectionType);
    comboPrinterConnectionType.setRenderer(modelPrinterConnectionType.new Renderer());
    comboPrinterConnectionType.setSelectedIndex(0);
    
    JPanel panelPrinter = new JPanel();
    panelPrinter.setBorder(new LineBorder(Color.LIGHT_GRAY));
    panelPrinter.setBounds(5, 5, 395, 55);
    panelPrinter.setLayout(null);
    add(panelPrinter);
    
    lblPrinterType.setBounds(5, 5, 100, 20);
    panelPrinter.add(lblPrinterType);
    comboPrinterType.setBounds(110, 5, 150, 20);
    panelPrinter.add(comboPrinterType);
    
    lblPrinterConnectionType.setBounds(5, 30, 100, 20);
    panelPrinter.add(lblPrinterConnectionType);
    comboPrinterConnectionType.setBounds(110, 30, 150, 20);
    panelPrinter.add(comboPrinterConnectionType);
    
    btnPrinterType.setBounds(265, 30, 100, 20);
    panelPrinter.add(btnPrinterType);
    // Sends the selected printer type and connection together in one setPrinterType call.
    btnPrinterType.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // nastav typ tlačiarne
        if (!Utility.arrayContains(controller.getConfiguration().getDevices(), controller.getConfiguration().getActiveDevice())) {
          // If the active device is not among the configured devices, as reported by
          // Utility.arrayContains, the click is ignored: no message is shown and the busy state is
          // never entered.
          return;
        }
        // The busy state is set on the event thread before the worker starts; the worker's finally
        // block clears it, even when the module call throws.
        ppekkWindow.processing(true);
        
        // The device call runs on its own thread so the event thread is not blocked while the
        // module answers.
        Thread t = new Thread(new Runnable() {
          @Override
          public void run() {
            try {
              // Pair keys are stored as Object, and the cast to int unboxes the Integer put into
              // printerTypeItems. A key of any other type would throw ClassCastException here,
              // which the catch below reports.
              int printerType = (int)((Pair<Object, String>)comboPrinterType.getSelectedItem()).key;
              int connectionType = (int)((Pair<Object, String>)comboPrinterConnectionType.getSelectedItem()).key;
              
              // Both codes go in a single call; if it fails, the combos keep the user's choice, so
              // the action can simply be repeated.
              controller.getFiscalModule().setPrinterType(printerType, connectionType);
              ppekkWindow.showOkMessage();
            } 
            catch (Exception ex) {
              // Any failure, whether from a cast or from the module, is shown instead of the
              // success message.
              ppekkWindow.showErrorMessage(ex);              
            }
            finally {
              ppekkWindow.processing(false);
            }
          }
        });
        t.start();
      }
    });    
    
    
    // DPH platca
    JPanel panelParams = new JPanel();
    panelParams.setBorder(new LineBorder(Color.LIGHT_GRAY));
    panelParams.setBounds(5, 65, 395, 30);
    panelParams.setLayout(null);
    add(panelParams);

    lblVatPayer.setBounds(5, 5, 100, 20);
    panelParams.add(lblVatPayer);
    chkVatPayer.setBounds(110, 5, 150, 20);
    panelParams.add(chkVatPayer);
    btnVatPayer.setBounds(265, 5, 100, 20);
    panelParams.add(btnVatPayer);

    // Sends the current checkbox state through vatPayerExec, the same path setVatPayer uses.
    btnVatPayer.addActionListener(new ActionListener() {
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
              vatPayerExec();
              // Success is shown only when setParams returns without throwing.
              ppekkWindow.showOkMessage();
            } 
            catch (Exception ex) {
              ppekkWindow.showErrorMessage(ex);              
            }
            finally {
              ppekkWindow.processing(false);
            }
          }
        });
        t.start();
      }
    });

    // nastavenie DPH
    PairComboBoxModel modelVatA = new PairComboBoxModel(vatItems);
    comboVatA.setModel(modelVatA);
    comboVatA.setRenderer(modelVatA.new Renderer());
    // Default modes for rows A to E are positions 1, 2, 3, 0 and 0 of vatItems, next to default
    // spinner rates of 20, 10, 0, 0 and 0.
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
    // The VAT block sits at y 235 below the test-receipt block, to the left of the display block.
    // It holds one label, spinner and combo row per level A to E, 25 pixels apart.
    panelVat.setBounds(5, 235, 225, 155);
    panelVat.setLayout(null);
    add(panelVat);

    lblVat.setBounds(5, 5, 100, 20);
    panelVat.add(lblVat);
    btnVat.setBounds(120, 5, 100, 20);
    panelVat.add(btnVat);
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

    // Unlike the single-call handlers, this one sends all five levels and never stops at a
    // failure; each level's outcome becomes one line of the summary.
    btnVat.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        if (!Utility.arrayContains(controller.getConfiguration().getDevices(), controller.getConfiguration().getActiveDevice())) {
          return;
        }
        ppekkWindow.processing(true);
        
        Thread t = new Thread(new Runnable() {
          @Override
          public void run() {
            // Collects one line per level. For example, if A succeeds and B fails, the text is "A
            // - " plus the localized success text, a newline, then "B - " plus the exception
            // message.
            StringBuilder sb = new StringBuilder();
            
            setVat('A', (int)spinVatA.getValue(), (int)((Pair<Object, String>)comboVatA.getSelectedItem()).key, sb);
            sb.append("\n");
            setVat('B', (int)spinVatB.getValue(), (int)((Pair<Object, String>)comboVatB.getSelectedItem()).key, sb);
            sb.append("\n");
            setVat('C', (int)spinVatC.getValue(), (int)((Pair<Object, String>)comboVatC.getSelectedItem()).key, sb);
            sb.append("\n");
            setVat('D', (int)spinVatD.getValue(), (int)((Pair<Object, String>)comboVatD.getSelectedItem()).key, sb);
            sb.append("\n");
            setVat('E', (int)spinVatE.getValue(), (int)((Pair<Object, String>)comboVatE.getSelectedItem()).key, sb);
            
            // setVat catches every Exception itself, so these two lines run after all five
            // attempts and the summary always includes all five levels.
            ppekkWindow.showMessage(sb.toString());
            ppekkWindow.processing(false);
          }

          // Sends one level and appends its result to sb. Catching here, not in run, lets the
          // remaining levels still be sent after one fails.
          private void setVat(char level, int vat, int type, StringBuilder sb) {
            try {
              controller.getFiscalModule().setVat(level, vat, type);
              // level + " - " is String concatenation, not char arithmetic, because the right
              // operand is a String: 'A' gives "A - ".
              sb.append(level + " - " + Localization.getString("client.message.successfully"));
            }
            catch (Exception ex) {
              sb.append(level + " - " + ex.getMessage());
            }            
          }
        });
        t.start();
      }
    });
    
    // tlači X alebo Z rozbor
    JPanel panelReport = new JPanel();
    panelReport.setBorder(new LineBorder(Color.LIGHT_GRAY));
    panelReport.setBounds(5, 100, 395, 30);
    panelReport.setLayout(null);
    add(panelReport);

    lblReport.setBounds(5, 5, 100, 20);
    panelReport.add(lblReport);
    
    PairComboBoxModel modelReport = new PairComboBoxModel(reportItems);
    comboReport.setModel(modelReport);
    comboReport.setRenderer(modelReport.new Renderer());
    // Index 0, the X1 entry, is the default selection.
    comboReport.setSelectedIndex(0);
    
    comboReport.setBounds(110, 5, 150, 20);
    panelReport.add(comboReport);
    
    btnReport.setBounds(265, 5, 100, 20);
    panelReport.add(btnReport);

    btnReport.addActionListener(new ActionListener() {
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
              // The position becomes the report type and number: 0-3 give X1-X4 and 4-7 give
              // Z1-Z4. For example, index 5 gives 'Z' with 5 - 3 = 2.
              int index = comboReport.getSelectedIndex();
              char reportType;
              int reportNumber;
              if (index < 4) {
                reportType = 'X';
                reportNumber = index + 1;
              }
              else {
                reportType = 'Z';
                reportNumber = index - 3;
              }
              controller.getFiscalModule().printReport(reportType, reportNumber);
              ppekkWindow.showOkMessage();
            } 
            catch (Exception ex) {
              ppekkWindow.showErrorMessage(ex);              
            }
            finally {
              ppekkWindow.processing(false);
            }
          }
        });
        t.start();
      }
    });    
    
    // vráti požadovaný databázový údaj
    JPanel panelGetVariable = new JPanel();
    panelGetVariable.setBorder(new LineBorder(Color.LIGHT_GRAY));
    panelGetVariable.setBounds(5, 135, 395, 60);
    panelGetVariable.setLayout(null);
    add(panelGetVariable);

    lblGetVariable.setBounds(5, 5, 100, 20);
    panelGetVariable.add(lblGetVariable);
    txtGetVariable.setBounds(110, 5, 150, 20);
    panelGetVariable.add(txtGetVariable);
    btnGetVariable.setBounds(265, 5, 100, 20);
    panelGetVariable.add(btnGetVariable);
    txtGetVariableResult.setBounds(5, 30, 385, 20);
    panelGetVariable.add(txtGetVariableResult);
    // The result field is read-only; it only displays what getVariable returned.
    txtGetVariableResult.setEditable(false);

    btnGetVariable.addActionListener(new ActionListener() {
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
              // The typed text goes to getVariable as entered, and the returned string is shown as
              // received, semicolons included.
              txtGetVariableResult.setText(controller.getFiscalModule().getVariable(txtGetVariable.getText()));
              
              ppekkWindow.showOkMessage();
            } 
            catch (Exception ex) {
              // Clearing the result on failure stops an earlier answer from being read as the
              // answer to this request.
              txtGetVariableResult.setText("");
              ppekkWindow.showErrorMessage(ex);
            }
            finally {
              ppekkWindow.processing(false);
            }
          }
        });
        t.start();
      }
    });
    
    // testovací výtlačok pokladničného bloku
    JPanel panelPrintTestParagon = new JPanel();
    panelPrintTestParagon.setBorder(new LineBorder(Color.LIGHT_GRAY));
    panelPrintTestParagon.setBounds(5, 200, 395, 30);
    panelPrintTestParagon.setLayout(null);
    add(panelPrintTestParagon);
    
    btnPrintTestParagon.setBounds(5, 5, 180, 20);
    panelPrintTestParagon.add(btnPrintTestParagon);
    btnDestroyParagon.setBounds(185, 5, 180, 20);
    panelPrintTestParagon.add(btnDestroyParagon);

    btnPrintTestParagon.addActionListener(new ActionListener() {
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
              // Prints a test receipt; this action takes no input from the panel.
              controller.getFiscalModule().printTestParagon();
              ppekkWindow.showOkMessage();
            } 
            catch (Exception ex) {
              ppekkWindow.showErrorMessage(ex);              
            }
            finally {
              ppekkWindow.processing(false);
            }
          }
        });
        t.start();
      }
    });
    
    btnDestroyParagon.addActionListener(new ActionListener() {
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
              // Takes no input from the panel; success or the module's error is reported like the
              // other single-call actions.
              controller.getFiscalModule().destroyParagon();
              ppekkWindow.showOkMessage();
            } 
            catch (Exception ex) {
              ppekkWindow.showErrorMessage(ex);              
            }
            finally {
              ppekkWindow.processing(false);
            }
          }
        });
        t.start();
      }
    });
    

    // nastavenie názvov platieb
    JPanel panelPayment = new JPanel();
    panelPayment.setBorder(new LineBorder(Color.LIGHT_GRAY));
    // The payment block fills the right column at x 405. It has nine rows, for payment indices 1
    // to 8 and 16, each with a name field, a spinner and a checkbox.
    panelPayment.setBounds(405, 5, 290, 260);
    panelPayment.setLayout(null);
    add(panelPayment);

    lblPayment.setBounds(5, 5, 100, 20);
    panelPayment.add(lblPayment);
    btnPayment.setBounds(185, 5, 100, 20);
    panelPayment.add(btnPayment);
    lblPayment1.setBounds(5, 30, 20, 20);
    panelPayment.add(lblPayment1);
    txtPayment1.setBounds(25, 30, 150, 20);
    panelPayment.add(txtPayment1);
    spinPayment1.setBounds(180, 30, 50, 20);
    panelPayment.add(spinPayment1);
    chkPayment1.setBounds(235, 30, 20, 20);
    panelPayment.add(chkPayment1);
    lblPayment2.setBounds(5, 55, 20, 20);
    panelPayment.add(lblPayment2);
    txtPayment2.setBounds(25, 55, 150, 20);
    panelPayment.add(txtPayment2);
    spinPayment2.setBounds(180, 55, 50, 20);
    panelPayment.add(spinPayment2);
    chkPayment2.setBounds(235, 55, 20, 20);
    panelPayment.add(chkPayment2);
    lblPayment3.setBounds(5, 80, 20, 20);
    panelPayment.add(lblPayment3);
    txtPayment3.setBounds(25, 80, 150, 20);
    panelPayment.add(txtPayment3);
    spinPayment3.setBounds(180, 80, 50, 20);
    panelPayment.add(spinPayment3);
    chkPayment3.setBounds(235, 80, 20, 20);
    panelPayment.add(chkPayment3);
    lblPayment4.setBounds(5, 105, 20, 20);
    panelPayment.add(lblPayment4);
    txtPayment4.setBounds(25, 105, 150, 20);
    panelPayment.add(txtPayment4);
    spinPayment4.setBounds(180, 105, 50, 20);
    panelPayment.add(spinPayment4);
    chkPayment4.setBounds(235, 105, 20, 20);
    panelPayment.add(chkPayment4);
    lblPayment5.setBounds(5, 130, 20, 20);
    panelPayment.add(lblPayment5);
    txtPayment5.setBounds(25, 130, 150, 20);
    panelPayment.add(txtPayment5);
    spinPayment5.setBounds(180, 130, 50, 20);
    panelPayment.add(spinPayment5);
    chkPayment5.setBounds(235, 130, 20, 20);
    panelPayment.add(chkPayment5);
    lblPayment6.setBounds(5, 155, 20, 20);
    panelPayment.add(lblPayment6);
    txtPayment6.setBounds(25, 155, 150, 20);
    panelPayment.add(txtPayment6);
    spinPayment6.setBounds(180, 155, 50, 20);
    panelPayment.add(spinPayment6);
    chkPayment6.setBounds(235, 155, 20, 20);
    panelPayment.add(chkPayment6);
    lblPayment7.setBounds(5, 180, 20, 20);
    panelPayment.add(lblPayment7);
    txtPayment7.setBounds(25, 180, 150, 20);
    panelPayment.add(txtPayment7);
    spinPayment7.setBounds(180, 180, 50, 20);
    panelPayment.add(spinPayment7);
    chkPayment7.setBounds(235, 180, 20, 20);
    panelPayment.add(chkPayment7);
    lblPayment8.setBounds(5, 205, 20, 20);
    panelPayment.add(lblPayment8);
    txtPayment8.setBounds(25, 205, 150, 20);
    panelPayment.add(txtPayment8);
    spinPayment8.setBounds(180, 205, 50, 20);
    panelPayment.add(spinPayment8);
    chkPayment8.setBounds(235, 205, 20, 20);
    panelPayment.add(chkPayment8);
    // The last row is index 16, not 9; its label, field, spinner and checkbox all use the 16
    // suffix, and the load action reads it from code E7G.
    lblPayment16.setBounds(5, 230, 20, 20);
    panelPayment.add(lblPayment16);
    txtPayment16.setBounds(25, 230, 150, 20);
    panelPayment.add(txtPayment16);
    spinPayment16.setBounds(180, 230, 50, 20);
    panelPayment.add(spinPayment16);
    chkPayment16.setBounds(235, 230, 20, 20);
    panelPayment.add(chkPayment16);
    
    // Sends all nine payment rows in turn and collects a summary line per row, as the VAT handler
    // does.
    btnPayment.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        if (!Utility.arrayContains(controller.getConfiguration().getDevices(), controller.getConfiguration().getActiveDevice())) {
          return;
        }
        ppekkWindow.processing(true);
        
        Thread t = new Thread(new Runnable() {
          @Override
          public void run() {
            StringBuilder sb = new StringBuilder();

            // The spinner models were built with double arguments, so getValue returns a Double
            // and the cast holds. The checkbox itself is passed, and setPayment reads its state.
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
            ppekkWindow.processing(false);
          }

          // The index is both the payment number sent to the module and the summary prefix, e.g.
          // "16 - " plus the localized success text. Catching per row keeps a failing row from
          // stopping the rest.
          private void setPayment(int index, String name, Double minCoin, JCheckBox overpay, StringBuilder sb) {
            try {
              controller.getFiscalModule().setPayment(index, name, minCoin, overpay.isSelected());
              sb.append(index + " - " + Localization.getString("client.message.successfully"));
            }
            catch (Exception ex) {
              sb.append(index + " - " + ex.getMessage());
            }            
          }
        });
        t.start();
      }
    });
    
    // nastavenie externého displeja
    JPanel panelDisplay = new JPanel();
    panelDisplay.setBorder(new LineBorder(Color.LIGHT_GRAY));
    // The display block sits at the bottom right, at x 280 and y 270, with three labelled combos
    // above a button.
    panelDisplay.setBounds(280, 270, 415, 80);
    panelDisplay.setLayout(null);
    add(panelDisplay);
    
    lblDisplayType.setBounds(5, 5, 200, 20);
    panelDisplay.add(lblDisplayType);
    lblDisplayConnection.setBounds(210, 5, 110, 20);
    panelDisplay.add(lblDisplayConnection);
    lblDisplayBaudrate.setBounds(325, 5, 80, 20);
    panelDisplay.add(lblDisplayBaudrate);
    
    comboDisplayType.setBounds(5, 30, 200, 20);
    panelDisplay.add(comboDisplayType);
    comboDisplayConnection.setBounds(210, 30, 110, 20);
    panelDisplay.add(comboDisplayConnection);
    comboDisplayBaudrate.setBounds(325, 30, 80, 20);
    panelDisplay.add(comboDisplayBaudrate);
    
    
    btnDisplay.setBounds(275, 55, 100, 20);
    panelDisplay.add(btnDisplay);
    
    PairComboBoxModel modelDisplayType = new PairComboBoxModel(displayTypeItems);
    comboDisplayType.setModel(modelDisplayType);
    comboDisplayType.setRenderer(modelDisplayType.new Renderer());
    // Defaults pick the first entry of each display list: type 0, connection 0 and baud rate 0.
    comboDisplayType.setSelectedIndex(0);

    PairComboBoxModel modelDisplayConnection = new PairComboBoxModel(displayConnectionItems);
    comboDisplayConnection.setModel(modelDisplayConnection);
    comboDisplayConnection.setRenderer(modelDisplayConnection.new Renderer());
    comboDisplayConnection.setSelectedIndex(0);
    
    PairComboBoxModel modelDisplayBaudrate = new PairComboBoxModel(displayBaudrateItems);
    comboDisplayBaudrate.setModel(modelDisplayBaudrate);
    comboDisplayBaudrate.setRenderer(modelDisplayBaudrate.new Renderer());
    comboDisplayBaudrate.setSelectedIndex(0);
    
    btnDisplay.addActionListener(new ActionListener() {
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
              // All three keys are unboxed from Integer and sent together in one setDisplay call.
              int displayType = (int)((Pair<Object, String>)comboDisplayType.getSelectedItem()).key;
              int displayConnection = (int)((Pair<Object, String>)comboDisplayConnection.getSelectedItem()).key;
              int displayBaudrate = (int)((Pair<Object, String>)comboDisplayBaudrate.getSelectedItem()).key;
              
              controller.getFiscalModule().setDisplay(displayType, displayConnection, displayBaudrate);
              ppekkWindow.showOkMessage();
            } 
            catch (Exception ex) {
              ppekkWindow.showErrorMessage(ex);              
            }
            finally {
              ppekkWindow.processing(false);
            }
          }
        });
        t.start();
      }
    });
    
    // načítanie údajov z FM modulu
    btnLoadData.setBounds(500, 360, 100, 20);
    add(btnLoadData);
    // Reads the module's current settings back into this panel and panel2 in a fixed order:
    // payments, VAT levels, VAT payer flag, printer type and connection, then header lines.
    btnLoadData.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        if (!Utility.arrayContains(controller.getConfiguration().getDevices(), controller.getConfiguration().getActiveDevice())) {
          return;
        }
        ppekkWindow.processing(true);
        
        Thread t = new Thread(new Runnable() {
          @Override
          public void run() {
            // Example: if the third payment read throws, rows 1 and 2 show module values, while
            // the VAT, payer, printer and header controls keep what they showed before.
            try {
              // nastavenia platieb
              setPayment("E71", txtPayment1, spinPayment1, chkPayment1);
              setPayment("E72", txtPayment2, spinPayment2, chkPayment2);
              setPayment("E73", txtPayment3, spinPayment3, chkPayment3);
              setPayment("E74", txtPayment4, spinPayment4, chkPayment4);
              setPayment("E75", txtPayment5, spinPayment5, chkPayment5);
              setPayment("E76", txtPayment6, spinPayment6, chkPayment6);
              setPayment("E77", txtPayment7, spinPayment7, chkPayment7);
              setPayment("E78", txtPayment8, spinPayment8, chkPayment8);
              // Row 16 is read from code E7G, while rows 1 to 8 use E71 to E78.
              setPayment("E7G", txtPayment16, spinPayment16, chkPayment16);
              
              // nastavenia sadzieb DPH
              setVat("121", spinVatA, comboVatA);
              setVat("122", spinVatB, comboVatB);
              setVat("123", spinVatC, comboVatC);
              setVat("124", spinVatD, comboVatD);
              setVat("125", spinVatE, comboVatE);
              
              // plátca DPH
              String[] data = controller.getFiscalModule().getVariable("151").split(";");
              // The third field decides the checkbox: "0" selects it and any other value clears
              // it. A reply with fewer than three fields throws here and ends the load.
              if (data[2].equals("0")) {
                chkVatPayer.setSelected(true);
              }
              else {
                chkVatPayer.setSelected(false);
              }
              
              // typ tlačiarne
              data = controller.getFiscalModule().getVariable("F41").split(";");
              // The second and third fields must parse as integers; otherwise
              // NumberFormatException stops the load before the header lines are read.
              int printerType = Integer.parseInt(data[1]);
              int printerConnectionType = Integer.parseInt(data[2]);
              
              // The comparison boxes the int to Integer, so equals matches only Integer keys of
              // the same value. If no item matches, the combo keeps its previous selection.
              for (Pair<Object, String> pair : printerTypeItems) {
                if (pair.key.equals(printerType)) {
                  comboPrinterType.setSelectedItem(pair);
                  break;
                }
              }              
              for (Pair<Object, String> pair : printerConnectionTypeItems) {
                if (pair.key.equals(printerConnectionType)) {
                  comboPrinterConnectionType.setSelectedItem(pair);
                  break;
                }
              }              
              
              // hlavička účtenky
              String h1 = "";
              String h2 = "";
              String h3 = "";
              String h4 = "";
              String h5 = "";
              String h6 = "";
              
              // Each header line is the second field of its reply. String.split drops trailing
              // empty strings, so a reply such as "x;" yields one element and an empty header line
              // instead of an exception.
              data = controller.getFiscalModule().getVariable("F31").split(";");
              h1 = (data.length > 1) ? data[1] : "";
              data = controller.getFiscalModule().getVariable("F32").split(";");
              h2 = (data.length > 1) ? data[1] : "";
              data = controller.getFiscalModule().getVariable("F33").split(";");
              h3 = (data.length > 1) ? data[1] : "";
              data = controller.getFiscalModule().getVariable("F34").split(";");
              h4 = (data.length > 1) ? data[1] : "";
              data = controller.getFiscalModule().getVariable("F35").split(";");
              h5 = (data.length > 1) ? data[1] : "";
              data = controller.getFiscalModule().getVariable("F36").split(";");
              h6 = (data.length > 1) ? data[1] : "";
              
              // Header lines are only read here and handed to panel2; this panel keeps no copy of
              // them.
              panel2.setHeader(h1, h2, h3, h4, h5, h6);
              
            } 
            catch (Exception ex) {
              // Any exception ends the whole load at the step that threw. Steps already done keep
              // their values, and the error is printed and shown to the user.
              ex.printStackTrace();
              ppekkWindow.showErrorMessage(ex);
            }

            // Reached both after success and after the catch, so the busy state clears whether or
            // not the load finished.
            ppekkWindow.processing(false);
          }
          
          // Fills one VAT row: the second field holds the rate and the sixth holds the mode name.
          // Modes BASED, REDUCED and FREE select vatItems positions 1, 2 and 3; any other name
          // selects position 0.
          private void setVat(String code, JSpinner spinVat, JComboBox comboVat) throws Pegas06FMException {
            String[] data = controller.getFiscalModule().getVariable(code).split(";");
            try {
              // Integer.parseInt keeps the spinner value an Integer, which the VAT handler's cast
              // to int depends on.
              spinVat.setValue(Integer.parseInt(data[1]));
            }
            catch (Exception e) {
              // Also covers a reply with a single field, because data[1] then throws inside this
              // try and the rate falls back to 0.
              spinVat.setValue(0);
            }
            // data[5] is read outside the try, so a reply with fewer than six fields throws to the
            // load's catch from here.
            if (data[5].equals("BASED")) {
              comboVat.setSelectedIndex(1);
            }
            else if (data[5].equals("REDUCED")) {
              comboVat.setSelectedIndex(2);
            }
            else if (data[5].equals("FREE")) {
              comboVat.setSelectedIndex(3);
            }
            else {
              comboVat.setSelectedIndex(0);
            }
          }
          
          // Fills one payment row from the reply: the second field is the name, the third is
          // parsed for the spinner, and the checkbox is selected only when the fourth field is
          // "0". Unlike setVat, a bad number here is not caught and ends the load.
          private void setPayment(String code, JTextField txtPayment, JSpinner spinPayment, JCheckBox chkPayment) throws Pegas06FMException {
            String[] data = controller.getFiscalModule().getVariable(code).split(";");
            txtPayment.setText(data[1]);
            // Double.parseDouble keeps the spinner value a Double, which the payment handler's
            // cast depends on.
            spinPayment.setValue(Double.parseDouble(data[2]));
            chkPayment.setSelected((data[3].equals("0")) ? true : false);
          }
        });
        t.start();
      }
    });
  }
  
  /**
   * Sets the checkbox, then sends it, on the caller's thread and without the device check or busy
   * state the button uses. The module's exception reaches the caller, and the checkbox keeps the
   * new value even when sending fails.
   */
  public void setVatPayer(boolean platcaDph) throws Pegas06FMException { 
    chkVatPayer.setSelected(platcaDph);
    vatPayerExec();
  }
  
  /**
   * Sends whatever the checkbox currently shows, so the checkbox must be set before this is
   * called.
   */
  private void vatPayerExec() throws Pegas06FMException {
    controller.getFiscalModule().setParams(chkVatPayer.isSelected());
  }
  
  // tlačiareň
  private JLabel lblPrinterType = new JLabel(Localization.getString("client.fm.printer_type"));
  /**
   * Raw JComboBox whose items are Pairs, hence the casts to Pair in the handlers.
   */
  private JComboBox comboPrinterType = new JComboBox();

  private JLabel lblPrinterConnectionType = new JLabel(Localization.getString("client.fm.printer_connection_type"));
  private JComboBox comboPrinterConnectionType = new JComboBox();
  
  private JButton btnPrinterType = new JButton(Localization.getString("client.fm.process"));
  
  // platca DPH
  private JLabel lblVatPayer = new JLabel(Localization.getString("client.fm.vat_payer"));
  /**
   * Its state is sent by vatPayerExec and set by the load action from the third field of code 151.
   */
  private JCheckBox chkVatPayer = new JCheckBox();
  private JButton btnVatPayer = new JButton(Localization.getString("client.fm.process"));
  
  // tlači X alebo Z výpis
  private JLabel lblReport = new JLabel(Localization.getString("client.fm.report"));
  /**
   * Only the selected position is read, never the item's key.
   */
  private JComboBox comboReport = new JComboBox();  
  private JButton btnReport = new JButton(Localization.getString("client.fm.process"));
  
  // vráti požadovaný databázový údaj
  private JLabel lblGetVariable = new JLabel(Localization.getString("client.fm.get_variable"));
  private JTextField txtGetVariable = new JTextField();
  private JButton btnGetVariable = new JButton(Localization.getString("client.fm.process"));
  /**
   * Made read-only in init.
   */
  private JTextField txtGetVariableResult = new JTextField();
  
  // testovací výtlačok pokladničného bloku a zrušenie aktuálneho pokladničného bloku
  private JButton btnDestroyParagon = new JButton(Localization.getString("client.fm.destroy_paragon"));
  private JButton btnPrintTestParagon = new JButton(Localization.getString("client.fm.print_test_paragon"));
  
  // nastavenie DPH
  private JLabel lblVat = new JLabel(Localization.getString("client.fm.vat"));
  private JLabel lblVatA = new JLabel("A");
  private JLabel lblVatB = new JLabel("B");
  private JLabel lblVatC = new JLabel("C");
  private JLabel lblVatD = new JLabel("D");
  private JLabel lblVatE = new JLabel("E");
  /**
   * VAT rate spinners hold integers from 0 to 99 in steps of 1; A and B start at 20 and 10, and
   * the rest start at 0.
   */
  private JSpinner spinVatA = new JSpinner(new SpinnerNumberModel(20, 0, 99, 1));
  private JSpinner spinVatB = new JSpinner(new SpinnerNumberModel(10, 0, 99, 1));
  private JSpinner spinVatC = new JSpinner(new SpinnerNumberModel(0, 0, 99, 1));
  private JSpinner spinVatD = new JSpinner(new SpinnerNumberModel(0, 0, 99, 1));
  private JSpinner spinVatE = new JSpinner(new SpinnerNumberModel(0, 0, 99, 1));
  /**
   * Models, renderers and default selections are set in init.
   */
  private JComboBox comboVatA = new JComboBox();
  private JComboBox comboVatB = new JComboBox();
  private JComboBox comboVatC = new JComboBox();
  private JComboBox comboVatD = new JComboBox();
  private JComboBox comboVatE = new JComboBox();
  private JButton btnVat = new JButton(Localization.getString("client.fm.process"));

  // názvy platieb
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
   * Payment spinners hold doubles from 0.01 to 1.0 in steps of 0.01, starting at 0.01; the value
   * is sent as the minCoin argument of setPayment.
   */
  private JSpinner spinPayment1 = new JSpinner(new SpinnerNumberModel(0.01, 0.01, 1.0, 0.01));
  private JSpinner spinPayment2 = new JSpinner(new SpinnerNumberModel(0.01, 0.01, 1.0, 0.01));
  private JSpinner spinPayment3 = new JSpinner(new SpinnerNumberModel(0.01, 0.01, 1.0, 0.01));
  private JSpinner spinPayment4 = new JSpinner(new SpinnerNumberModel(0.01, 0.01, 1.0, 0.01));
  private JSpinner spinPayment5 = new JSpinner(new SpinnerNumberModel(0.01, 0.01, 1.0, 0.01));
  private JSpinner spinPayment6 = new JSpinner(new SpinnerNumberModel(0.01, 0.01, 1.0, 0.01));
  private JSpinner spinPayment7 = new JSpinner(new SpinnerNumberModel(0.01, 0.01, 1.0, 0.01));
  private JSpinner spinPayment8 = new JSpinner(new SpinnerNumberModel(0.01, 0.01, 1.0, 0.01));
  private JSpinner spinPayment16 = new JSpinner(new SpinnerNumberModel(0.01, 0.01, 1.0, 0.01));

  /**
   * Each checkbox's selected state is sent as the overpay flag of its row.
   */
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
  
  // nastavenie externého displeja
  private JLabel lblDisplayType = new JLabel(Localization.getString("client.fm.display.type"));
  private JLabel lblDisplayConnection = new JLabel(Localization.getString("client.fm.display.connection"));
  private JLabel lblDisplayBaudrate = new JLabel(Localization.getString("client.fm.display.baudrate"));
  
  private JComboBox comboDisplayType = new JComboBox();
  private JComboBox comboDisplayConnection = new JComboBox();
  private JComboBox comboDisplayBaudrate = new JComboBox();

  private JButton btnDisplay = new JButton(Localization.getString("client.fm.process"));
  
  // načítanie údajov z FM modulu
  private JButton btnLoadData = new JButton(Localization.getString("client.fm.load_data"));
}
