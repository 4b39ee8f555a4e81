/*
 * Builds a fixed-position Swing panel of user functions for the active fiscal device: X/Z and
 * interval reports, receipt copies by id or by type and date range, a last-receipt copy, index
 * creation, license activation, and reading, printing and sending unsent messages along with
 * certificate validity. Every button handler follows one path: it returns silently unless
 * Utility.arrayContains accepts the active device against the configured devices, calls
 * ppekkWindow.processing(true), then starts a new thread that reads the widgets, calls the
 * Controller or its fiscal module, reports success or the exception through ppekkWindow and
 * finally calls processing(false). The constructor must fill both combo item lists before init()
 * builds models from them. The widget fields declared after init() are already set by then,
 * because field initializers run before the constructor body. Two blank-tolerant formats at the
 * end let the unsent-message filter fields be left empty.
 */
package sk.renbelix.ekasask.client.ui;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;

import org.jdesktop.swingx.JXDatePicker;

import sk.renbelix.eKasaSK.lib.Pegas06FMException;
import sk.renbelix.ekasask.client.application.Controller;
import sk.renbelix.ekasask.localization.Localization;
import sk.renbelix.ekasask.client.packet.GetCertificateValidResponse;
import sk.renbelix.ekasask.client.packet.GetUnsendedMessageResponse;
import sk.renbelix.ekasask.client.utils.Pair;
import sk.renbelix.ekasask.client.utils.PairComboBoxModel;
import sk.renbelix.ekasask.utils.Utility;

public class PPEKKWindowUserFunctionsPanel extends JPanel {

    /**
     * Shared by every handler; it supplies the configuration (device list and active device), the
     * fiscal module and the unsent-message, certificate, receipt-copy and index operations.
     */
    private Controller controller;
    /**
     * Owning window, used by every handler to toggle the processing state and to show success or
     * error messages.
     */
    private PPEKKWindow ppekkWindow;
    /**
     * Report choices in the order X1 to X4, then Z1 to Z4. The print handler maps the selected
     * index, not the stored key, so this order must match that mapping.
     */
    private List<Pair<Object, String>> reportItems;
    /**
     * Copy types keyed by one-letter Strings; the interval copy handler sends the first character
     * of the selected key to the fiscal module.
     */
    private List<Pair<Object, String>> intervalParagonCopyItems;

    public PPEKKWindowUserFunctionsPanel(Controller controller, PPEKKWindow ppekkWindow) {
        this.controller = controller;
        this.ppekkWindow = ppekkWindow;

        // Combobox items
        reportItems = new ArrayList<>();
        // Keys 0 to 7 equal the list positions. The X and Z entries reuse the same four localized
        // names, so only the "X"/"Z" prefix tells the two halves apart in the combo.
        reportItems.add(new Pair<Object, String>(0, "X1 - " + Localization.getString("client.fm.report_1")));
        reportItems.add(new Pair<Object, String>(1, "X2 - " + Localization.getString("client.fm.report_2")));
        reportItems.add(new Pair<Object, String>(2, "X3 - " + Localization.getString("client.fm.report_3")));
        reportItems.add(new Pair<Object, String>(3, "X4 - " + Localization.getString("client.fm.report_4")));
        reportItems.add(new Pair<Object, String>(4, "Z1 - " + Localization.getString("client.fm.report_1")));
        reportItems.add(new Pair<Object, String>(5, "Z2 - " + Localization.getString("client.fm.report_2")));
        reportItems.add(new Pair<Object, String>(6, "Z3 - " + Localization.getString("client.fm.report_3")));
        reportItems.add(new Pair<Object, String>(7, "Z4 - " + Localization.getString("client.fm.report_4")));

        // Combobox items
        intervalParagonCopyItems = new ArrayList<>();
        // Each display text repeats its key letter as a prefix, so the user sees the exact
        // character that is later sent to the device.
        intervalParagonCopyItems.add(new Pair<Object, String>("U", "U - " + Localization.getString("client.fm.interval_paragon_copy.type_u")));
        intervalParagonCopyItems.add(new Pair<Object, String>("Z", "Z - " + Localization.getString("client.fm.interval_paragon_copy.type_z")));
        intervalParagonCopyItems.add(new Pair<Object, String>("N", "N - " + Localization.getString("client.fm.interval_paragon_copy.type_n")));
        intervalParagonCopyItems.add(new Pair<Object, String>("V", "V - " + Localization.getString("client.fm.interval_paragon_copy.type_v")));
        intervalParagonCopyItems.add(new Pair<Object, String>("A", "A - " + Localization.getString("client.fm.interval_paragon_copy.type_a")));
        intervalParagonCopyItems.add(new Pair<Object, String>("I", "I - " + Localization.getString("client.fm.interval_paragon_copy.type_i")));
        intervalParagonCopyItems.add(new Pair<Object, String>("F", "F - " + Localization.getString("client.fm.interval_paragon_copy.type_f")));

        // Must run after both lists are filled, because init() wraps them in PairComboBoxModel
        // instances.
        init();
    }

    private void init() {
        // Null layout: every child is placed by explicit pixel bounds. The left column's
        // sub-panels start at x=5 and are 395 wide, and the right column starts at x=408.
        // Sub-panels are stacked with 5-pixel gaps; for example, the interval panel's y of 40 is 5
        // + 30 + 5, below the 30-high report panel.
        setLayout(null);

        JPanel panelReport = new JPanel();
        panelReport.setBorder(new LineBorder(Color.LIGHT_GRAY));
        panelReport.setBounds(5, 5, 395, 30);
        panelReport.setLayout(null);
        add(panelReport);

        lblReport.setBounds(5, 5, 100, 20);
        panelReport.add(lblReport);

        PairComboBoxModel modelReport = new PairComboBoxModel(reportItems);
        comboReport.setModel(modelReport);
        // The renderer is an inner instance of this same model, so it is bound to the report items
        // it displays.
        comboReport.setRenderer(modelReport.new Renderer());
        // Starting at index 0 (X1) means the print handler normally sees an index from 0 to 7
        // rather than -1.
        comboReport.setSelectedIndex(0);
        comboReport.setBounds(110, 5, 150, 20);
        panelReport.add(comboReport);

        btnReport.setBounds(265, 5, 100, 20);
        panelReport.add(btnReport);
        btnReport.addActionListener(new ActionListener() {
            //nastavenie akcie po stlaceni buttonu Tlac
            @Override
            public void actionPerformed(ActionEvent e) {
                // This guard repeats in every handler. If the check fails the click is ignored
                // with no message, and the processing state is never switched on.
                if (!Utility.arrayContains(controller.getConfiguration().getDevices(), controller.getConfiguration().getActiveDevice())) {
                    return;
                }
                // Switched on before the worker starts; the matching processing(false) is in the
                // worker's finally block, so it runs whether the device call returns or throws.
                ppekkWindow.processing(true);
                // The device call runs on a new thread, so actionPerformed returns at once instead
                // of waiting for the fiscal module.
                Thread t = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            // Read when the worker runs, not when the button was pressed.
                            int index = comboReport.getSelectedIndex();

                            char reportType;
                            int reportNumber;
                            // Indices 0 to 3 are X reports and 4 to 7 are Z reports, each numbered
                            // 1 to 4. Index 2 gives 'X' and 3. Index 5 gives 'Z' and 5 - 3 = 2,
                            // which matches the "Z2" label.
                            if (index < 4) {
                                reportType = 'X';
                                reportNumber = index + 1;
                            } else {
                                reportType = 'Z';
                                reportNumber = index - 3;
                            }

                            // Any exception here skips showOkMessage and goes to showErrorMessage;
                            // processing(false) still runs in the finally block.
                            controller.getFiscalModule().printReport(reportType, reportNumber);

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

        JPanel panelIntervalReport = new JPanel();
        panelIntervalReport.setBorder(new LineBorder(Color.LIGHT_GRAY));
        // Starts at y=40 and is 95 high, leaving room for the title row, the date row and a
        // two-row note area at y=55.
        panelIntervalReport.setBounds(5, 40, 395, 95);
        panelIntervalReport.setLayout(null);
        add(panelIntervalReport);

        lblIntervalReportTitle.setBounds(5, 5, 150, 20);
        panelIntervalReport.add(lblIntervalReportTitle);

        lblIntervalReportFrom.setBounds(5, 30, 30, 20);
        panelIntervalReport.add(lblIntervalReportFrom);

        dateIntervalReportFrom.setBounds(40, 30, 100, 20);
        // The picker shows and parses its text as day.month.year with no time part.
        dateIntervalReportFrom.setFormats(new String[]{"dd.MM.yyyy"});
        panelIntervalReport.add(dateIntervalReportFrom);

        lblIntervalReportTo.setBounds(145, 30, 30, 20);
        panelIntervalReport.add(lblIntervalReportTo);

        dateIntervalReportTo.setBounds(180, 30, 100, 20);
        dateIntervalReportTo.setFormats(new String[]{"dd.MM.yyyy"});
        panelIntervalReport.add(dateIntervalReportTo);

        btnIntervalReport.setBounds(285, 30, 80, 20);
        panelIntervalReport.add(btnIntervalReport);
        btnIntervalReport.addActionListener(new ActionListener() {
            //nastavenie akcie po stlaceni buttonu Tlac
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

                            // Dates pass straight through without checks. An empty picker yields
                            // null, and this code does not check that from is not after to.
                            Date from = dateIntervalReportFrom.getDate();
                            Date to = dateIntervalReportTo.getDate();

                            controller.getFiscalModule().printIntervalFPD(1, from, to);

                            ppekkWindow.showOkMessage();
                        } catch (Pegas06FMException ex) {
                            ppekkWindow.showErrorMessage(ex);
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

        // The note's text is wrapped in <html> at construction, so it wraps within this 385-pixel
        // width instead of being cut off on one line.
        lblIntervalReportNote.setBounds(5, 55, 385, 40);
        panelIntervalReport.add(lblIntervalReportNote);

        JPanel panelReportParagonCopy = new JPanel();
        panelReportParagonCopy.setBorder(new LineBorder(Color.LIGHT_GRAY));
        // Placed at 140 = 40 + 95 + 5, below the interval report panel.
        panelReportParagonCopy.setBounds(5, 140, 395, 95);
        panelReportParagonCopy.setLayout(null);
        add(panelReportParagonCopy);

        lblParagonCopyTitle.setBounds(5, 5, 150, 20);
        panelReportParagonCopy.add(lblParagonCopyTitle);

        lblParagonCopyId.setBounds(5, 30, 140, 20);
        panelReportParagonCopy.add(lblParagonCopyId);

        txtParagonCopyId.setBounds(150, 30, 140, 20);
        panelReportParagonCopy.add(txtParagonCopyId);

        btnParagonCopy.setBounds(295, 30, 80, 20);
        panelReportParagonCopy.add(btnParagonCopy);
        btnParagonCopy.addActionListener(new ActionListener() {
            //nastavenie akcie po stlaceni buttonu Tlac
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
                            // The receipt id is sent exactly as typed, with no trimming or
                            // validation in this panel; an empty field sends an empty string.
                            controller.getFiscalModule().printJournalStructU(txtParagonCopyId.getText());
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

        lblParagonCopyNote.setBounds(5, 55, 385, 40);
        panelReportParagonCopy.add(lblParagonCopyNote);

        JPanel panelIntervalParagonCopy = new JPanel();
        panelIntervalParagonCopy.setBorder(new LineBorder(Color.LIGHT_GRAY));
        // Placed at 240 = 140 + 95 + 5; it is 80 high for the title, type and date rows.
        panelIntervalParagonCopy.setBounds(5, 240, 395, 80);
        panelIntervalParagonCopy.setLayout(null);
        add(panelIntervalParagonCopy);

        lblIntervalParagonCopyTitle.setBounds(5, 5, 200, 20);
        panelIntervalParagonCopy.add(lblIntervalParagonCopyTitle);

        lblIntervalParagonCopyType.setBounds(5, 30, 100, 20);
        panelIntervalParagonCopy.add(lblIntervalParagonCopyType);

        PairComboBoxModel modelIntervalParagonCopy = new PairComboBoxModel(intervalParagonCopyItems);
        comboIntervalParagonCopy.setModel(modelIntervalParagonCopy);
        comboIntervalParagonCopy.setRenderer(modelIntervalParagonCopy.new Renderer());
        // Defaults to the first entry, type U.
        comboIntervalParagonCopy.setSelectedIndex(0);
        comboIntervalParagonCopy.setBounds(110, 30, 150, 20);
        panelIntervalParagonCopy.add(comboIntervalParagonCopy);

        lblIntervalParagonCopyFrom.setBounds(5, 55, 30, 20);
        panelIntervalParagonCopy.add(lblIntervalParagonCopyFrom);

        dateIntervalParagonCopyFrom.setBounds(40, 55, 100, 20);
        dateIntervalParagonCopyFrom.setFormats(new String[]{"dd.MM.yyyy"});
        panelIntervalParagonCopy.add(dateIntervalParagonCopyFrom);

        lblIntervalParagonCopyTo.setBounds(145, 55, 30, 20);
        panelIntervalParagonCopy.add(lblIntervalParagonCopyTo);

        dateIntervalParagonCopyTo.setBounds(180, 55, 100, 20);
        dateIntervalParagonCopyTo.setFormats(new String[]{"dd.MM.yyyy"});
        panelIntervalParagonCopy.add(dateIntervalParagonCopyTo);

        btnIntervalParagonCopy.setBounds(285, 55, 80, 20);
        panelIntervalParagonCopy.add(btnIntervalParagonCopy);
        btnIntervalParagonCopy.addActionListener(new ActionListener() {
            //nastavenie akcie po stlaceni buttonu Tlac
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
                            // Get selected type
                            Pair type = (Pair) comboIntervalParagonCopy.getSelectedItem();
                            char charType = ((String) type.key).charAt(0);

                            Date from = dateIntervalParagonCopyFrom.getDate();
                            Date to = dateIntervalParagonCopyTo.getDate();

                            // The same date rules as the interval report apply here: null dates
                            // from empty pickers pass through unchanged.
                            controller.getFiscalModule().printJournalStructD(charType, from, to);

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

        JPanel panelParagonCopy = new JPanel();
        panelParagonCopy.setBorder(new LineBorder(Color.LIGHT_GRAY));
        // Placed at 325 = 240 + 80 + 5.
        panelParagonCopy.setBounds(5, 325, 395, 30);
        panelParagonCopy.setLayout(null);
        add(panelParagonCopy);

        // The label and button are locals because only this method and its listener use them,
        // unlike the field-backed widgets.
        JLabel printLastReceiptLabel = new JLabel(Localization.getString("client.send.statedata.last_receipt"));
        printLastReceiptLabel.setBounds(8, 5, 235, 14);
        panelParagonCopy.add(printLastReceiptLabel);

        JButton printLastReceiptButton = new JButton(Localization.getString("client.send.statedata.print"));
        printLastReceiptButton.setBounds(253, 2, 100, 26);
        panelParagonCopy.add(printLastReceiptButton);

        printLastReceiptButton.addActionListener(new ActionListener() {
            //nastavenie akcie po stlaceni buttonu Tlac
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
                            // This goes through the Controller with the active device, not through
                            // getFiscalModule() as the report and copy buttons do.
                            controller.printLastReceiptCopyMessage(controller.getConfiguration().getActiveDevice());
                            ppekkWindow.showOkMessage();
                        } catch (Exception ex) {
                            sfsValidityField.setText("");
                            ppekkWindow.showErrorMessage(ex);
                        } finally {
                            ppekkWindow.processing(false);
                        }
                    }
                });
                t.start();
            }
        });

        JPanel panelCreateIndex = new JPanel();
        panelCreateIndex.setBorder(new LineBorder(Color.LIGHT_GRAY));
        // Placed at 360 = 325 + 30 + 5, the last sub-panel of the left column.
        panelCreateIndex.setBounds(5, 360, 395, 30);
        panelCreateIndex.setLayout(null);
        add(panelCreateIndex);

        JLabel lblCreateIndex = new JLabel(Localization.getString("client.send.user_function.create_index"));
        lblCreateIndex.setBounds(8, 5, 235, 14);
        panelCreateIndex.add(lblCreateIndex);

        JButton btnCreateIndex = new JButton(Localization.getString("client.send.user_function.create"));
        btnCreateIndex.setBounds(253, 2, 100, 26);
        panelCreateIndex.add(btnCreateIndex);

        btnCreateIndex.addActionListener(new ActionListener() {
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
                            // The Controller call receives the active device; the result is shown
                            // only as a generic success or error message.
                            controller.createChduIndex(controller.getConfiguration().getActiveDevice());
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

        JPanel unsentSFSPanel = new JPanel();
        unsentSFSPanel.setBorder(new LineBorder(Color.LIGHT_GRAY));
        // The right column's top panel is 200 high. Its three rows are the unsent count (field
        // plus read button), certificate validity (field plus read button) and sending (label plus
        // button).
        unsentSFSPanel.setBounds(408, 5, 393, 200);
        unsentSFSPanel.setLayout(null);
        add(unsentSFSPanel);

        // Unsent sfs
        JLabel unsentSFSLabel = new JLabel(Localization.getString("client.send.statedata.sfs"));
        unsentSFSLabel.setBounds(8, 8, 375, 14);
        unsentSFSPanel.add(unsentSFSLabel);

        JLabel unsentAmountLabel = new JLabel(Localization.getString("client.send.statedata.sfs.amount"));
        unsentAmountLabel.setBounds(8, 33, 215, 14);
        unsentSFSPanel.add(unsentAmountLabel);

        // Created inside init() rather than at declaration, so this field and sfsValidityField
        // stay null until init() runs. Both are read-only to the user; only the handlers write
        // them.
        unsentAmountField = new JTextField();
        unsentAmountField.setEditable(false);
        unsentAmountField.setBounds(253, 30, 130, 20);
        unsentSFSPanel.add(unsentAmountField);

        JButton readAmountButton = new JButton(Localization.getString("client.send.statedata.read"));
        readAmountButton.setBounds(253, 55, 100, 26);
        unsentSFSPanel.add(readAmountButton);

        JLabel sfsValidityLabel = new JLabel(Localization.getString("client.send.statedata.sfs.validity"));
        sfsValidityLabel.setBounds(8, 105, 235, 14);
        unsentSFSPanel.add(sfsValidityLabel);

        sfsValidityField = new JTextField();
        sfsValidityField.setEditable(false);
        sfsValidityField.setBounds(253, 102, 130, 20);
        unsentSFSPanel.add(sfsValidityField);

        JButton readValidityButton = new JButton(Localization.getString("client.send.statedata.read"));
        readValidityButton.setBounds(252, 127, 100, 26);
        unsentSFSPanel.add(readValidityButton);

        JLabel sendUnsentSFSLabel = new JLabel(Localization.getString("client.send.statedata.sfs.send"));
        sendUnsentSFSLabel.setBounds(8, 158, 235, 14);
        unsentSFSPanel.add(sendUnsentSFSLabel);

        JButton sendUnsentSFSButton = new JButton(Localization.getString("client.send.statedata.send"));
        sendUnsentSFSButton.setBounds(253, 158, 100, 26);
        unsentSFSPanel.add(sendUnsentSFSButton);

        // Print unsended sfs
        JPanel panelPrintUnsended = new JPanel();
        panelPrintUnsended.setBorder(new LineBorder(Color.LIGHT_GRAY));
        // Placed at 210 = 5 + 200 + 5, directly under the unsent panel in the right column.
        panelPrintUnsended.setBounds(408, 210, 393, 85);
        panelPrintUnsended.setLayout(null);
        add(panelPrintUnsended);

        JLabel printUnsentSFSLabel = new JLabel(Localization.getString("client.send.statedata.sfs.print"));
        // The print row sits at y=55, below the date filter row at y=5 and the number filter row
        // at y=30.
        printUnsentSFSLabel.setBounds(8, 55, 235, 14);
        panelPrintUnsended.add(printUnsentSFSLabel);

        JButton printUnsentSFSButton = new JButton(Localization.getString("client.send.statedata.print"));
        printUnsentSFSButton.setBounds(253, 52, 100, 26);
        panelPrintUnsended.add(printUnsentSFSButton);

        JLabel lblPrintUnsentDate = new JLabel(Localization.getString("client.send.statedata.sfs.print_date"));
        lblPrintUnsentDate.setBounds(8, 5, 80, 20);
        panelPrintUnsended.add(lblPrintUnsentDate);

        txtPrintUnsendDateFrom.setBounds(93, 5, 140, 20);
        // The tooltip shows the pattern that df parses, so users see the expected date-and-time
        // form.
        txtPrintUnsendDateFrom.setToolTipText("dd.MM.yyyy HH:mm:ss");
        panelPrintUnsended.add(txtPrintUnsendDateFrom);

        txtPrintUnsendDateTo.setBounds(238, 5, 140, 20);
        txtPrintUnsendDateTo.setToolTipText("dd.MM.yyyy HH:mm:ss");
        panelPrintUnsended.add(txtPrintUnsendDateTo);

        JLabel lblPrintUnsentNumber = new JLabel(Localization.getString("client.send.statedata.sfs.print_number"));
        lblPrintUnsentNumber.setBounds(8, 30, 80, 20);
        panelPrintUnsended.add(lblPrintUnsentNumber);

        txtPrintUnsendNumberFrom.setBounds(93, 30, 140, 20);
        // Both number fields share nf, so blank input is accepted and grouping separators are not
        // shown.
        txtPrintUnsendNumberFrom.setToolTipText(Localization.getString("client.send.statedata.sfs.print_number.tooltip"));
        panelPrintUnsended.add(txtPrintUnsendNumberFrom);

        txtPrintUnsendNumberTo.setBounds(238, 30, 140, 20);
        txtPrintUnsendNumberTo.setToolTipText(Localization.getString("client.send.statedata.sfs.print_number.tooltip"));
        panelPrintUnsended.add(txtPrintUnsendNumberTo);

        // PANEL - Aktivacia licencie online pokladnice
        JPanel panelLicense = new JPanel();
        panelLicense.setBorder(new LineBorder(Color.LIGHT_GRAY));
        // Placed at 300 = 210 + 85 + 5; it is 55 high for the title row and the input row.
        panelLicense.setBounds(408, 300, 395, 55);
        panelLicense.setLayout(null);
        add(panelLicense);

        lblLicenseTitle.setBounds(5, 5, 280, 20);
        panelLicense.add(lblLicenseTitle);

        lblLicense.setBounds(5, 30, 100, 20);
        panelLicense.add(lblLicense);

        txtLicense.setBounds(110, 30, 180, 20);
        panelLicense.add(txtLicense);

        btnLicense.setBounds(295, 30, 90, 20);
        panelLicense.add(btnLicense);

        // Create Listeners
        btnLicense.addActionListener(new ActionListener() {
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
                            // The license text is passed to the fiscal module unchanged.
                            controller.getFiscalModule().setLicense(txtLicense.getText());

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

        // Unsent messages - Amount
        readAmountButton.addActionListener(new ActionListener() {
            //nastavenie akcie po stlaceni buttonu Precitaj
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
                            GetUnsendedMessageResponse response = controller.getUnsendedMessage(controller.getConfiguration().getActiveDevice());
                            // The count is turned into text by concatenating it with an empty
                            // string.
                            unsentAmountField.setText(response.getUnsendedMessageCount() + "");

                            ppekkWindow.showOkMessage();
                        } catch (Exception ex) {
                            // Cleared on failure so that an earlier count is not left on screen as
                            // if it were current.
                            unsentAmountField.setText("");
                            ppekkWindow.showErrorMessage(ex);
                        } finally {
                            ppekkWindow.processing(false);
                        }
                    }
                });
                t.start();
            }
        });

        // Certificate validity
        readValidityButton.addActionListener(new ActionListener() {
            //nastavenie akcie po stlaceni buttonu Precitaj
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
                            GetCertificateValidResponse response = controller.getCertificateValid(controller.getConfiguration().getActiveDevice());
                            // Created on each call because SimpleDateFormat is not thread-safe; a
                            // local instance on the worker thread is never shared.
                            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
                            // Shows only the day, month and year of the returned validity date;
                            // any time part is dropped.
                            sfsValidityField.setText(sdf.format(response.getCertificateValid()));

                            ppekkWindow.showOkMessage();
                        } catch (Exception ex) {
                            sfsValidityField.setText("");
                            ppekkWindow.showErrorMessage(ex);
                        } finally {
                            ppekkWindow.processing(false);
                        }
                    }
                });
                t.start();
            }
        });

        // Print unsended sfs
        printUnsentSFSButton.addActionListener(new ActionListener() {
            //nastavenie akcie po stlaceni buttonu Tlac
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
                            // Passes each field's getText() rather than its parsed value, so the
                            // Controller receives four strings, with a blank field as an empty
                            // string.
                            controller.printUnsendedMessage(controller.getConfiguration().getActiveDevice(), txtPrintUnsendDateFrom.getText(), txtPrintUnsendDateTo.getText(), txtPrintUnsendNumberFrom.getText(), txtPrintUnsendNumberTo.getText());
                            ppekkWindow.showOkMessage();
                        } catch (Exception ex) {
                            sfsValidityField.setText("");
                            ppekkWindow.showErrorMessage(ex);
                        } finally {
                            ppekkWindow.processing(false);
                        }
                    }
                });
                t.start();
            }
        });

        // Send unsended sfs
        sendUnsentSFSButton.addActionListener(new ActionListener() {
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
                            controller.sendUnsendedMessage(controller.getConfiguration().getActiveDevice());
                            // Success here is reported with a fixed text through showMessage
                            // instead of showOkMessage.
                            ppekkWindow.showMessage("Pokus o odoslanie správ vykonaný.");
                        } catch (Exception ex) {
                            sfsValidityField.setText("");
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
     * These field initializers run before the constructor body, so init() can place these widgets
     * even though they are declared after it. Their localized texts are fetched once, when the
     * panel is constructed.
     */
    private JLabel lblReport = new JLabel(Localization.getString("client.fm.report"));
    private JComboBox comboReport = new JComboBox();
    private JButton btnReport = new JButton(Localization.getString("client.fm.report.btn"));
    private JLabel lblIntervalReportTitle = new JLabel(Localization.getString("client.fm.interval_report.title"));
    private JLabel lblIntervalReportFrom = new JLabel(Localization.getString("client.fm.interval_report.from"));
    private JXDatePicker dateIntervalReportFrom = new JXDatePicker();
    private JLabel lblIntervalReportTo = new JLabel(Localization.getString("client.fm.interval_report.to"));
    private JXDatePicker dateIntervalReportTo = new JXDatePicker();
    private JButton btnIntervalReport = new JButton(Localization.getString("client.fm.interval_report.btn"));
    /**
     * The <html> wrapper lets the note text wrap inside the bounds set in init().
     */
    private JLabel lblIntervalReportNote = new JLabel("<html>" + Localization.getString("client.fm.interval_report.note") + "</html>");
    private JLabel lblParagonCopyTitle = new JLabel(Localization.getString("client.fm.paragon_copy.title"));
    private JLabel lblParagonCopyId = new JLabel(Localization.getString("client.fm.paragon_copy.id"));
    private JTextField txtParagonCopyId = new JTextField();
    private JButton btnParagonCopy = new JButton(Localization.getString("client.fm.paragon_copy.btn"));
    private JLabel lblParagonCopyNote = new JLabel("<html>" + Localization.getString("client.fm.paragon_copy.note") + "</html>");
    private JLabel lblIntervalParagonCopyTitle = new JLabel(Localization.getString("client.fm.interval_paragon_copy.title"));
    private JLabel lblIntervalParagonCopyType = new JLabel(Localization.getString("client.fm.interval_paragon_copy.type"));
    private JComboBox comboIntervalParagonCopy = new JComboBox();
    private JLabel lblIntervalParagonCopyFrom = new JLabel(Localization.getString("client.fm.interval_paragon_copy.from"));
    private JXDatePicker dateIntervalParagonCopyFrom = new JXDatePicker();
    private JLabel lblIntervalParagonCopyTo = new JLabel(Localization.getString("client.fm.interval_paragon_copy.to"));
    private JXDatePicker dateIntervalParagonCopyTo = new JXDatePicker();
    private JButton btnIntervalParagonCopy = new JButton(Localization.getString("client.fm.interval_paragon_copy.btn"));
    // Unsent sfs
    private JTextField unsentAmountField;
    private JTextField sfsValidityField;
    // Print unsent panel
    private DateFormat df = new MyDateFormat("dd.MM.yyyy HH:mm:ss");
    /**
     * Both date filter fields share one MyDateFormat instance, so they use the same pattern and
     * blank rule.
     */
    private JFormattedTextField txtPrintUnsendDateFrom = new JFormattedTextField(df);
    private JFormattedTextField txtPrintUnsendDateTo = new JFormattedTextField(df);
    /**
     * Likewise declared before the number fields, which read it during their own initialization.
     */
    private NumberFormat nf = new MyNumberFormat();
    private JFormattedTextField txtPrintUnsendNumberFrom = new JFormattedTextField(nf);
    private JFormattedTextField txtPrintUnsendNumberTo = new JFormattedTextField(nf);
    // LICENSE 
    private JLabel lblLicenseTitle = new JLabel(Localization.getString("client.fm.license.title"));
    private JLabel lblLicense = new JLabel(Localization.getString("client.fm.license.license"));
    private JTextField txtLicense = new JTextField();
    private JButton btnLicense = new JButton(Localization.getString("client.fm.license.btn"));
    

    /**
     * Class that parse empty date field
     */
    private class MyDateFormat extends SimpleDateFormat
    {
        public MyDateFormat(String format)
        {
            super(format);
            NumberFormat x = NumberFormat.getNumberInstance();
            System.out.println(x);
        }
        
        @Override
        public Date parse(String source) throws ParseException
        {
            // Blank text parses to null instead of SimpleDateFormat throwing ParseException, so
            // the field can hold a null value. Non-empty text must still match the dd.MM.yyyy
            // HH:mm:ss pattern.
            if (source.equals("")) return null;
            return super.parse(source);
        }
        
        @Override
        public Object parseObject(String source) throws ParseException
        {
            // Also overridden because Format.parseObject(String) goes through parseObject(String,
            // ParsePosition) rather than parse(String), and a JFormattedTextField built on a
            // Format parses through this path.
            if (source.equals("")) return null;
            return super.parseObject(source);
        }
    }
    
    /**
     * Class that parse empty number field
     */
    private class MyNumberFormat extends DecimalFormat 
    {
        public MyNumberFormat()
        {
            // Turning off grouping and the trailing decimal separator makes a whole number such as
            // 1234 display as "1234", not with group separators or a dangling separator.
            setDecimalSeparatorAlwaysShown(false);
            setGroupingUsed(false);
        }
        
        @Override
        public Number parse(String source) throws ParseException
        {
            // Same blank-to-null rule as the date format. Non-empty text goes to DecimalFormat,
            // which parses a leading number and ignores the rest, so "12a" yields 12 rather than
            // an error.
            if (source.equals("")) return null;
            return super.parse(source);
        }
        
        @Override
        public Object parseObject(String source) throws ParseException
        {
            // Covers the parseObject path used by the formatted fields, which otherwise reaches
            // DecimalFormat through the ParsePosition variant without the blank check.
            if (source.equals("")) return null;
            return super.parseObject(source);
        }
    }
}
