/*
 * Builds a Swing panel with absolute positioning that shows state read from the configured active
 * device and offers one-click device actions through the Controller. The left box shows CHDU
 * details and the C, D and E capacities; the right boxes handle the unsent SFS count, SFS
 * validity, sending unsent SFS, printing unsent SFS by date or number range, and printing the last
 * receipt. Every button follows the same sequence. The listener first checks that the active
 * device is among the configured devices, then calls ppekkWindow.processing(true) and starts a
 * worker thread. That thread calls the Controller, fills or clears the read-only fields, reports
 * through showSuccessIcon, and ends with processing(false) in a finally block. The text fields and
 * status labels are shared between the event code that builds them and the worker threads that
 * write to them.
 */
package sk.renbelix.ekasask.client.ui;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;

import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;

import sk.renbelix.ekasask.client.application.Controller;
import sk.renbelix.ekasask.client.localization.Localization;
import sk.renbelix.ekasask.client.packet.GetCertificateValidResponse;
import sk.renbelix.ekasask.client.packet.GetChduInfoResponse;
import sk.renbelix.ekasask.client.packet.GetUnsendedMessageResponse;
import sk.renbelix.ekasask.utils.Utility;

/**
 * Panel holding three bordered sub-panels with fixed pixel bounds, wired to the Controller through
 * button listeners created in init.
 */
public class PPEKKWindowPpekkChduStatePanel extends JPanel {

  /**
   * Source of the configuration (device list and active device) and of every device call made by
   * the button handlers.
   */
  private Controller controller;
  /**
   * Owning window, used to toggle the processing state around each action and to update the status
   * labels next to each button.
   */
  private PPEKKWindow ppekkWindow;
  /**
   * Read-only CHDU fields filled only by the CHDU read handler; a failed read sets all of them
   * back to empty strings.
   */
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
  /**
   * Read-only fields written by the unsent-count and validity handlers; the print and send
   * handlers also reset sfsValidityField in their catch blocks.
   */
  private JTextField unsentAmountField;
  private JTextField sfsValidityField;

  /**
   * Both fields are assigned before init runs because init calls ppekkWindow.showSuccessIcon
   * directly, so a null window would fail during construction.
   */
  public PPEKKWindowPpekkChduStatePanel(Controller controller, PPEKKWindow ppekkWindow) {
    this.controller = controller;
    this.ppekkWindow = ppekkWindow;

    init();
  }

  /**
   * Builds every component and then attaches six listeners; the fields from txtPrintUnsendDateFrom
   * onward are declared below but initialised before this constructor body runs, so they already
   * exist here.
   */
  private void init() {
    // With a null layout nothing is sized automatically, so every component below needs its own
    // setBounds call or it is invisible.
    setLayout(null);

    JPanel chduStatePanel = new JPanel();
    chduStatePanel.setBorder(new LineBorder(Color.LIGHT_GRAY));
    // The left box spans x 5 to 398; the right boxes start at x 408, leaving a 10 px gap.
    chduStatePanel.setBounds(5, 5, 393, 400);
    chduStatePanel.setLayout(null);
    this.add(chduStatePanel);

    JLabel chduStateLabel = new JLabel(Localization.getString("client.send.statedata.chdu"));
    // The heading spans the box's inner width: 8 px inset plus 375 px gives 383, leaving 10 px
    // before the 393 px border.
    chduStateLabel.setBounds(8, 8, 375, 14);
    chduStatePanel.add(chduStateLabel);

    JLabel chduNameLabel = new JLabel(Localization.getString("client.send.statedata.chdu.name"));
    // Rows are 25 px apart. Each label sits 3 px lower than its 20 px field so their centres line
    // up: label 33 + 7 = 40, field 30 + 10 = 40.
    chduNameLabel.setBounds(8, 33, 185, 14);
    chduStatePanel.add(chduNameLabel);
    chduNameField = new JTextField();
    chduNameField.setEditable(false);
    // The value column starts at x 203, 10 px after the 185 px label column (8 + 185 = 193), and
    // ends at 383.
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

    JLabel chduCLabel = new JLabel(Localization.getString("client.send.statedata.chdu.c"));
    // The three capacity groups each have a full-width heading and one row with a total and a
    // remaining value. The headings sit at y 165, 215 and 265.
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

    JLabel remainingCLabel = new JLabel(Localization.getString("client.send.statedata.chdu.capacity.remaining"));
    // Right-aligned so the text ends next to the remaining field at x 298 and not at the label's
    // left edge.
    remainingCLabel.setBounds(203, 190, 90, 14);
    remainingCLabel.setHorizontalAlignment(SwingConstants.RIGHT);
    chduStatePanel.add(remainingCLabel);
    remainingCField = new JTextField();
    // Remaining values use the right quarter (298 + 85 = 383); total values use x 108 to 193 in
    // the left half.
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

    JButton chduReadButton = new JButton(Localization.getString("client.send.statedata.read"));
    // Button and icon share one row: the button covers x 252 to 352 and the 26 px icon at 357 ends
    // at 383.
    chduReadButton.setBounds(252, 315, 100, 26);
    chduStatePanel.add(chduReadButton);

    JLabel chduReadStatusIcon = new JLabel();
    chduReadStatusIcon.setBounds(357, 315, 26, 26);
    // Every status label is first passed to showSuccessIcon with second argument false. The
    // handlers later pass true, together with true and null on success, or false and the exception
    // message on failure.
    ppekkWindow.showSuccessIcon(chduReadStatusIcon, false, true, null);
    chduStatePanel.add(chduReadStatusIcon);

    JPanel unsentSFSPanel = new JPanel();
    unsentSFSPanel.setBorder(new LineBorder(Color.LIGHT_GRAY));
    // The top-right box covers y 5 to 205. The print box below starts at 210 with height 194,
    // ending at 404, level with the left box's bottom at 405.
    unsentSFSPanel.setBounds(408, 5, 393, 200);
    unsentSFSPanel.setLayout(null);
    this.add(unsentSFSPanel);

    JLabel unsentSFSLabel = new JLabel(Localization.getString("client.send.statedata.sfs"));
    unsentSFSLabel.setBounds(8, 8, 375, 14);
    unsentSFSPanel.add(unsentSFSLabel);

    JLabel unsentAmountLabel = new JLabel(Localization.getString("client.send.statedata.sfs.amount"));
    unsentAmountLabel.setBounds(8, 33, 215, 14);
    unsentSFSPanel.add(unsentAmountLabel);
    unsentAmountField = new JTextField();
    unsentAmountField.setEditable(false);
    // The count and validity fields are 130 px wide (253 + 130 = 383), wider than the 180 px CHDU
    // value column's right-hand part.
    unsentAmountField.setBounds(253, 30, 130, 20);
    unsentSFSPanel.add(unsentAmountField);

    JButton readAmountButton = new JButton(Localization.getString("client.send.statedata.read"));
    readAmountButton.setBounds(253, 55, 100, 26);
    unsentSFSPanel.add(readAmountButton);

    JLabel readAmountStatusIcon = new JLabel();
    readAmountStatusIcon.setBounds(358, 55, 26, 26);
    ppekkWindow.showSuccessIcon(readAmountStatusIcon, false, true, null);
    unsentSFSPanel.add(readAmountStatusIcon);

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

    JLabel readValidityStatusIcon = new JLabel();
    readValidityStatusIcon.setBounds(357, 127, 26, 26);
    ppekkWindow.showSuccessIcon(readValidityStatusIcon, false, true, null);
    unsentSFSPanel.add(readValidityStatusIcon);

    JLabel sendUnsentSFSLabel = new JLabel(Localization.getString("client.send.statedata.sfs.send"));
    sendUnsentSFSLabel.setBounds(8, 158, 235, 14);
    unsentSFSPanel.add(sendUnsentSFSLabel);

    JButton sendUnsentSFSButton = new JButton(Localization.getString("client.send.statedata.send"));
    sendUnsentSFSButton.setBounds(253, 158, 100, 26);
    unsentSFSPanel.add(sendUnsentSFSButton);

    JLabel sendUnsentSFSStatusIcon = new JLabel();
    sendUnsentSFSStatusIcon.setBounds(357, 158, 26, 26);
    ppekkWindow.showSuccessIcon(sendUnsentSFSStatusIcon, false, true, null);
    unsentSFSPanel.add(sendUnsentSFSStatusIcon);

    JPanel panelPrintUnsended = new JPanel();
    panelPrintUnsended.setBorder(new LineBorder(Color.LIGHT_GRAY));
    // The print box holds the range inputs at the top, then the print-unsent row at y 52 and the
    // print-last-receipt row at y 82.
    panelPrintUnsended.setBounds(408, 210, 393, 194);
    panelPrintUnsended.setLayout(null);
    this.add(panelPrintUnsended);

    JLabel printUnsentSFSLabel = new JLabel(Localization.getString("client.send.statedata.sfs.print"));
    printUnsentSFSLabel.setBounds(8, 55, 235, 14);
    panelPrintUnsended.add(printUnsentSFSLabel);

    JButton printUnsentSFSButton = new JButton(Localization.getString("client.send.statedata.print"));
    printUnsentSFSButton.setBounds(253, 52, 100, 26);
    panelPrintUnsended.add(printUnsentSFSButton);

    JLabel printUnsentSFSStatusIcon = new JLabel();
    printUnsentSFSStatusIcon.setBounds(357, 52, 26, 26);
    ppekkWindow.showSuccessIcon(printUnsentSFSStatusIcon, false, true, null);
    panelPrintUnsended.add(printUnsentSFSStatusIcon);

    JLabel lblPrintUnsentDate = new JLabel(Localization.getString("client.send.statedata.sfs.print_date"));
    lblPrintUnsentDate.setBounds(8, 5, 80, 20);
    panelPrintUnsended.add(lblPrintUnsentDate);
    // The From and To inputs sit side by side: 93 to 233 and 238 to 378.
    txtPrintUnsendDateFrom.setBounds(93, 5, 140, 20);
    // The tooltip text is the same pattern as df, the format attached to both date inputs.
    txtPrintUnsendDateFrom.setToolTipText("dd.MM.yyyy HH:mm:ss");
    panelPrintUnsended.add(txtPrintUnsendDateFrom);
    txtPrintUnsendDateTo.setBounds(238, 5, 140, 20);
    txtPrintUnsendDateTo.setToolTipText("dd.MM.yyyy HH:mm:ss");
    panelPrintUnsended.add(txtPrintUnsendDateTo);

    JLabel lblPrintUnsentNumber = new JLabel(Localization.getString("client.send.statedata.sfs.print_number"));
    lblPrintUnsentNumber.setBounds(8, 30, 80, 20);
    panelPrintUnsended.add(lblPrintUnsentNumber);
    // The number range inputs use nf. Like the date inputs, they are passed on as raw text when
    // printing.
    txtPrintUnsendNumberFrom.setBounds(93, 30, 140, 20);
    panelPrintUnsended.add(txtPrintUnsendNumberFrom);
    txtPrintUnsendNumberTo.setBounds(238, 30, 140, 20);
    panelPrintUnsended.add(txtPrintUnsendNumberTo);

    JLabel printLastReceiptLabel = new JLabel(Localization.getString("client.send.statedata.last_receipt"));
    printLastReceiptLabel.setBounds(8, 85, 235, 14);
    panelPrintUnsended.add(printLastReceiptLabel);

    JButton printLastReceiptButton = new JButton(Localization.getString("client.send.statedata.print"));
    printLastReceiptButton.setBounds(253, 82, 100, 26);
    panelPrintUnsended.add(printLastReceiptButton);

    JLabel printLastReceiptStatusIcon = new JLabel();
    printLastReceiptStatusIcon.setBounds(357, 82, 26, 26);
    ppekkWindow.showSuccessIcon(printLastReceiptStatusIcon, false, true, null);
    panelPrintUnsended.add(printLastReceiptStatusIcon);

    // The six listeners below share one shape: a device check on the event thread, then the
    // Controller call on a new thread so actionPerformed returns without waiting.
    chduReadButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // If the active device is not in the configured device list, the handler returns before
        // processing(true), so no thread starts and no processing state needs resetting.
        if (!Utility.arrayContains(controller.getConfiguration().getDevices(), controller.getConfiguration().getActiveDevice()))
          return;

        // Set before the thread starts; the matching processing(false) sits in the finally block
        // so it runs whether the call succeeds or throws.
        ppekkWindow.processing(true);

        Thread t = new Thread(new Runnable() {
          public void run() {
            try {
              // The active device is read again inside the thread, so a change made after the
              // check above would be used here.
              GetChduInfoResponse response = controller.getChduInfo(controller.getConfiguration().getActiveDevice());
              chduNameField.setText(response.getName());
              chduVersionField.setText(response.getVersion());
              lastTransactionNumberField.setText(response.getLastTransactionId());
              // Appending an empty string converts the numeric getter results to text. Getters
              // already returning text are set directly.
              storageSizeField.setText(response.getStorageSize() + "");
              sectorSizeField.setText(response.getSectorSize() + "");
              totalCapacityCField.setText(response.getStorageSizeC() + "");
              remainingCField.setText(response.getFreeSizeC() + "");
              totalCapacityDField.setText(response.getStorageSizeD() + "");
              remainingDField.setText(response.getFreeSizeD() + "");
              totalCapacityEField.setText(response.getStorageSizeE() + "");
              remainingEField.setText(response.getFreeSizeE() + "");

              // Reached only after all eleven fields are filled; an exception from any getter
              // skips it and goes to the catch.
              ppekkWindow.showSuccessIcon(chduReadStatusIcon, true, true, null);
            } catch (Exception ex) {
              // Clears all eleven fields the try may have filled, so partial or earlier values are
              // not shown next to a failure status.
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

              // The exception message is passed on for display; it may be null for exceptions
              // created without one.
              ppekkWindow.showSuccessIcon(chduReadStatusIcon, true, false, ex.getMessage());
            } finally {
              ppekkWindow.processing(false);
            }

          }
        });
        t.start();
      }
    });

    // Reads the unsent message count for the active device and shows it as plain text.
    readAmountButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (!Utility.arrayContains(controller.getConfiguration().getDevices(), controller.getConfiguration().getActiveDevice()))
          return;

        ppekkWindow.processing(true);

        Thread t = new Thread(new Runnable() {
          public void run() {
            try {
              GetUnsendedMessageResponse response = controller.getUnsendedMessage(controller.getConfiguration().getActiveDevice());
              // The count is shown without formatting. Any exception, including one from the
              // Controller call, leaves the field empty.
              unsentAmountField.setText(response.getUnsendedMessageCount() + "");

              ppekkWindow.showSuccessIcon(readAmountStatusIcon, true, true, null);
            } catch (Exception ex) {
              unsentAmountField.setText("");

              ppekkWindow.showSuccessIcon(readAmountStatusIcon, true, false, ex.getMessage());
            } finally {
              ppekkWindow.processing(false);
            }

          }
        });
        t.start();
      }
    });

    // Reads the certificate validity for the active device and shows only its date part.
    readValidityButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (!Utility.arrayContains(controller.getConfiguration().getDevices(), controller.getConfiguration().getActiveDevice()))
          return;

        ppekkWindow.processing(true);

        Thread t = new Thread(new Runnable() {
          public void run() {
            try {
              GetCertificateValidResponse response = controller.getCertificateValid(controller.getConfiguration().getActiveDevice());
              // Created inside run, so each worker thread gets its own SimpleDateFormat instance.
              // The pattern keeps day, month and four-digit year separated by dots, with no time
              // part.
              SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
              sfsValidityField.setText(sdf.format(response.getCertificateValid()));

              ppekkWindow.showSuccessIcon(readValidityStatusIcon, true, true, null);
            } catch (Exception ex) {
              // Clears the validity field on failure, including a failure while formatting the
              // returned value.
              sfsValidityField.setText("");

              ppekkWindow.showSuccessIcon(readValidityStatusIcon, true, false, ex.getMessage());
            } finally {
              ppekkWindow.processing(false);
            }

          }
        });
        t.start();
      }
    });

    // Prints unsent SFS for the active device, limited by the date and number ranges typed into
    // the four inputs.
    printUnsentSFSButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (!Utility.arrayContains(controller.getConfiguration().getDevices(), controller.getConfiguration().getActiveDevice()))
          return;

        ppekkWindow.processing(true);

        Thread t = new Thread(new Runnable() {
          public void run() {
            try {
              // Passes getText of each input, so the Controller receives exactly what is typed. An
              // empty input gives an empty string, and text the formatter would reject is passed
              // on too.
              controller.printUnsendedMessage(controller.getConfiguration().getActiveDevice(), txtPrintUnsendDateFrom.getText(), txtPrintUnsendDateTo.getText(), 
                  txtPrintUnsendNumberFrom.getText(), txtPrintUnsendNumberTo.getText());

              // No field is filled on success; the only feedback is the status label next to the
              // print button.
              ppekkWindow.showSuccessIcon(printUnsentSFSStatusIcon, true, true, null);
            } catch (Exception ex) {
              sfsValidityField.setText("");

              ppekkWindow.showSuccessIcon(printUnsentSFSStatusIcon, true, false, ex.getMessage());
            } finally {
              ppekkWindow.processing(false);
            }

          }
        });
        t.start();
      }
    });

    // Prints a copy of the last receipt through the active device; this row takes no input.
    printLastReceiptButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (!Utility.arrayContains(controller.getConfiguration().getDevices(), controller.getConfiguration().getActiveDevice()))
          return;

        ppekkWindow.processing(true);

        Thread t = new Thread(new Runnable() {
          public void run() {
            try {
              // The call's outcome is reported only through printLastReceiptStatusIcon: success
              // after a normal return, failure with the message if it throws.
              controller.printLastReceiptCopyMessage(controller.getConfiguration().getActiveDevice());

              ppekkWindow.showSuccessIcon(printLastReceiptStatusIcon, true, true, null);
            } catch (Exception ex) {
              sfsValidityField.setText("");

              ppekkWindow.showSuccessIcon(printLastReceiptStatusIcon, true, false, ex.getMessage());
            } finally {
              ppekkWindow.processing(false);
            }

          }
        });
        t.start();
      }
    });

    // Sends unsent SFS from the active device. The count field is not refreshed afterwards; it
    // changes only when its read button is pressed again.
    sendUnsentSFSButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (!Utility.arrayContains(controller.getConfiguration().getDevices(), controller.getConfiguration().getActiveDevice()))
          return;

        ppekkWindow.processing(true);

        Thread t = new Thread(new Runnable() {
          public void run() {
            try {
              // Any exception from the send lands in the catch below, which reports failure with
              // the exception message.
              controller.sendUnsendedMessage(controller.getConfiguration().getActiveDevice());

              ppekkWindow.showSuccessIcon(sendUnsentSFSStatusIcon, true, true, null);
            } catch (Exception ex) {
              sfsValidityField.setText("");

              ppekkWindow.showSuccessIcon(sendUnsentSFSStatusIcon, true, false, ex.getMessage());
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
   * Pattern shared by both date inputs and matching their tooltip text: two-digit day and month,
   * four-digit year, then a 24-hour time with seconds.
   */
  private DateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
  /**
   * Initialised as fields so they exist before init positions and adds them; listeners read them
   * later through getText.
   */
  private JFormattedTextField txtPrintUnsendDateFrom = new JFormattedTextField(df);
  private JFormattedTextField txtPrintUnsendDateTo = new JFormattedTextField(df);

  /**
   * Number format for the default locale, so grouping and decimal symbols in the range inputs
   * follow that locale.
   */
  private NumberFormat nf = NumberFormat.getNumberInstance();
  private JFormattedTextField txtPrintUnsendNumberFrom = new JFormattedTextField(nf);
  private JFormattedTextField txtPrintUnsendNumberTo = new JFormattedTextField(nf);
}
