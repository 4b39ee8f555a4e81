/*
 * Builds a fixed-layout Swing panel with three boxes: storage details of the active device, the
 * unsent message count and certificate validity date, and printing of unsent messages or a copy of
 * the last receipt. Every button handler follows one pattern: it returns unless the
 * configuration's active device appears in its device list, switches the owning window to
 * processing, and runs one Controller call on a new thread. That thread writes any result into
 * read-only text fields and reports success or the exception through the window. A finally block
 * then switches processing off. The four print filter fields come from field initializers, which
 * run before the constructor calls init().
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
import javax.swing.border.LineBorder;

import sk.renbelix.ekasask.client.application.Controller;
import sk.renbelix.ekasask.localization.Localization;
import sk.renbelix.ekasask.client.packet.GetCertificateValidResponse;
import sk.renbelix.ekasask.client.packet.GetChduInfoResponse;
import sk.renbelix.ekasask.client.packet.GetUnsendedMessageResponse;
import sk.renbelix.ekasask.utils.Utility;

/**
 * Panel pre nacitanie stavu PPE > CHDU > Stavove data CHDU 
 */
@SuppressWarnings("serial")
public class PPEKKWindowPpekkChduStatePanel extends JPanel {
	/**
	 * Source of the device list, the active device and every device request. The listeners read
	 * this field when a button is clicked, not when they are registered.
	 */
	private Controller controller;
	/**
	 * Owning window that receives the processing on/off calls and the success or error message
	 * after each request.
	 */
	private PPEKKWindow ppekkWindow;
	/**
	 * The eleven fields from here to remainingEField are read-only outputs. The read button fills
	 * them from one GetChduInfoResponse, and they are blanked together when that request fails.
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
	 * Shows the unsent message count, and is blanked when reading it fails.
	 */
	private JTextField unsentAmountField;
	/**
	 * Shows the certificate validity date as dd.MM.yyyy. It is also blanked when any of the print
	 * or send requests fails.
	 */
	private JTextField sfsValidityField;

	/**
	 * Stores both collaborators before building the components, so the listeners created in init()
	 * find them set.
	 */
	public PPEKKWindowPpekkChduStatePanel(Controller controller, PPEKKWindow ppekkWindow) {
		this.controller = controller;
		this.ppekkWindow = ppekkWindow;
		init();
	}
	
	private void init() {
		// With no layout manager, each child is placed only by its setBounds call. Positions and
		// sizes must be kept consistent by hand when rows are added or moved.
		setLayout(null);

		JPanel chduStatePanel = new JPanel();
		chduStatePanel.setBorder(new LineBorder(Color.LIGHT_GRAY));
		// Left box, 393 wide and 400 high starting at (5,5), so it ends at y 405. The two right
		// boxes are sized to end at about the same height.
		chduStatePanel.setBounds(5, 5, 393, 400);
		chduStatePanel.setLayout(null);
		add(chduStatePanel);
		
		JLabel chduStateLabel = new JLabel(Localization.getString("client.send.statedata.chdu"));
		chduStateLabel.setBounds(8, 8, 375, 14);
		chduStatePanel.add(chduStateLabel);
		
		JLabel chduNameLabel = new JLabel(Localization.getString("client.send.statedata.chdu.name"));
		// Rows are 25 pixels apart. Each 14-high label sits 3 pixels below its 20-high field, e.g.
		// label y 33 against field y 30, so the text lines up with the field content.
		chduNameLabel.setBounds(8, 33, 185, 14);
		chduStatePanel.add(chduNameLabel);
		
		chduNameField = new JTextField();
		chduNameField.setEditable(false);
		// Full-width value fields start at x 203 and are 180 wide, ending at 383, which is 10
		// pixels inside the 393-wide box.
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
		chduCLabel.setBounds(8, 165, 375, 14);
		chduStatePanel.add(chduCLabel);
		
		JLabel totalCapacityCLabel = new JLabel(Localization.getString("client.send.statedata.chdu.capacity.total"));
		// Capacity rows split the same span in four. The total label runs 8 to 113, the total
		// field 108 to 193, the remaining label 203 to 293 and the remaining field 298 to 383, so
		// the last field ends where the full-width fields do.
		totalCapacityCLabel.setBounds(8, 190, 105, 14);
		chduStatePanel.add(totalCapacityCLabel);
		
		totalCapacityCField = new JTextField();
		totalCapacityCField.setEditable(false);
		totalCapacityCField.setBounds(108, 187, 85, 20);
		chduStatePanel.add(totalCapacityCField);
		totalCapacityCField.setColumns(10);
		
		JLabel remainingCLabel = new JLabel(Localization.getString("client.send.statedata.chdu.capacity.remaining"));
		remainingCLabel.setBounds(203, 190, 90, 14);
		// Right alignment puts the label text against the remaining field that follows at x 298.
		remainingCLabel.setHorizontalAlignment(JLabel.RIGHT);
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
		remainingDLabel.setHorizontalAlignment(JLabel.RIGHT);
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
		remainingELabel.setHorizontalAlignment(JLabel.RIGHT);
		chduStatePanel.add(remainingELabel);
		
		remainingEField = new JTextField();
		remainingEField.setEditable(false);
		remainingEField.setColumns(10);
		remainingEField.setBounds(298, 287, 85, 20);
		chduStatePanel.add(remainingEField);
		
		JButton chduReadButton = new JButton(Localization.getString("client.send.statedata.read"));
		chduReadButton.setBounds(252, 315, 100, 26);
		chduStatePanel.add(chduReadButton);
		
		JPanel unsentSFSPanel = new JPanel();
		unsentSFSPanel.setBorder(new LineBorder(Color.LIGHT_GRAY));
		// The right column starts at x 408, that is 5 + 393 + 10, leaving a 10-pixel gap after the
		// left box. This box covers y 5 to 205.
		unsentSFSPanel.setBounds(408, 5, 393, 200);
		unsentSFSPanel.setLayout(null);
		add(unsentSFSPanel);

		JLabel unsentSFSLabel = new JLabel(Localization.getString("client.send.statedata.sfs"));
		unsentSFSLabel.setBounds(8, 8, 375, 14);
		unsentSFSPanel.add(unsentSFSLabel);
		
		JLabel unsentAmountLabel = new JLabel(Localization.getString("client.send.statedata.sfs.amount"));
		unsentAmountLabel.setBounds(8, 33, 215, 14);
		unsentSFSPanel.add(unsentAmountLabel);
		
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

		JPanel panelPrintUnsended = new JPanel();
		panelPrintUnsended.setBorder(new LineBorder(Color.LIGHT_GRAY));
		// The second right box covers y 210 to 404, one pixel short of the left box's bottom at
		// 405.
		panelPrintUnsended.setBounds(408, 210, 393, 194);
		panelPrintUnsended.setLayout(null);
		add(panelPrintUnsended);

		JLabel printUnsentSFSLabel = new JLabel(Localization.getString("client.send.statedata.sfs.print"));
		printUnsentSFSLabel.setBounds(8, 55, 235, 14);
		panelPrintUnsended.add(printUnsentSFSLabel);
		
		JButton printUnsentSFSButton = new JButton(Localization.getString("client.send.statedata.print"));
		printUnsentSFSButton.setBounds(253, 52, 100, 26);
		panelPrintUnsended.add(printUnsentSFSButton);		
		
		JLabel lblPrintUnsentDate = new JLabel(Localization.getString("client.send.statedata.sfs.print_date"));
		lblPrintUnsentDate.setBounds(8, 5, 80, 20);
		panelPrintUnsended.add(lblPrintUnsentDate);
		
		// This formatted field is not null here because the initializers at the end of the class
		// run before the constructor body, and so before init(). Assigning it in the constructor
		// after init() would make these calls throw a NullPointerException.
		txtPrintUnsendDateFrom.setBounds(93, 5, 140, 20);
		// The hint matches the df pattern that parses and formats both date fields.
		txtPrintUnsendDateFrom.setToolTipText("dd.MM.yyyy HH:mm:ss");
		panelPrintUnsended.add(txtPrintUnsendDateFrom);
		
		txtPrintUnsendDateTo.setBounds(238, 5, 140, 20);
		txtPrintUnsendDateTo.setToolTipText("dd.MM.yyyy HH:mm:ss");
		panelPrintUnsended.add(txtPrintUnsendDateTo);		
		
		JLabel lblPrintUnsentNumber = new JLabel(Localization.getString("client.send.statedata.sfs.print_number"));
		lblPrintUnsentNumber.setBounds(8, 30, 80, 20);
		panelPrintUnsended.add(lblPrintUnsentNumber);

		// The number filter fields use the shared NumberFormat nf, so they accept and display
		// numbers in the default locale.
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

		chduReadButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// When the active device is not among the configured devices, the click does
				// nothing: no message is shown and the processing state is not touched.
				if(!Utility.arrayContains(controller.getConfiguration().getDevices(), controller.getConfiguration().getActiveDevice()))
					return;
				// Processing is switched on here, on the event thread, before the worker starts.
				// The worker's finally block is the only place that switches it off, so every path
				// out of run() passes through it.
				ppekkWindow.processing(true);
				// The request runs on its own thread, so the event thread is not held while
				// waiting for the device.
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// The active device is read again inside the thread. If the
							// configuration changed since the guard ran, the device used here can
							// differ from the one checked.
							GetChduInfoResponse response = controller.getChduInfo(controller.getConfiguration().getActiveDevice());
		
							chduNameField.setText(response.getName());
							chduVersionField.setText(response.getVersion());
							lastTransactionNumberField.setText(response.getLastTransactionId());
							// Numeric sizes become text by concatenation with an empty string.
							storageSizeField.setText(response.getStorageSize() + "");
							sectorSizeField.setText(response.getSectorSize() + "");
							totalCapacityCField .setText(response.getStorageSizeC() + "");
							remainingCField.setText(response.getFreeSizeC() + "");
							totalCapacityDField.setText(response.getStorageSizeD() + "");
							remainingDField.setText(response.getFreeSizeD() + "");
							totalCapacityEField.setText(response.getStorageSizeE() + "");
							remainingEField.setText(response.getFreeSizeE() + "");
		
							ppekkWindow.showOkMessage();
						} catch (Exception ex) {
							// Any exception blanks all eleven outputs, so values from an earlier
							// successful read never remain beside an error message. This includes
							// a null response, which fails at the first getter.
							chduNameField.setText("");
							chduVersionField.setText("");
							lastTransactionNumberField.setText("");
							storageSizeField.setText("");
							sectorSizeField.setText("");
							totalCapacityCField .setText("");
							remainingCField.setText("");
							totalCapacityDField.setText("");
							remainingDField.setText("");
							totalCapacityEField.setText("");
							remainingEField.setText("");

							ppekkWindow.showErrorMessage(ex);
						} finally {
							ppekkWindow.processing(false);
						}
					}
				});
				t.start();
			}
		});

		// Nacitanie poctu neodoslanych sprav
		readAmountButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Same guard, processing and worker pattern as the storage read button.
				if(!Utility.arrayContains(controller.getConfiguration().getDevices(), controller.getConfiguration().getActiveDevice()))
					return;
				ppekkWindow.processing(true);
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							GetUnsendedMessageResponse response = controller.getUnsendedMessage(controller.getConfiguration().getActiveDevice());

							// The count is shown as plain decimal text.
							unsentAmountField.setText(response.getUnsendedMessageCount() + "");
							ppekkWindow.showOkMessage();
						} catch (Exception ex) {
							// On failure the count is cleared, so an older count is not shown next
							// to the error.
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

		// Zistenie platnosti SFS
		readValidityButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if(!Utility.arrayContains(controller.getConfiguration().getDevices(), controller.getConfiguration().getActiveDevice()))
					return;
				ppekkWindow.processing(true);
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// A null response, or a null date inside it, ends up in the catch
							// block below and leaves the field blank.
							GetCertificateValidResponse response = controller.getCertificateValid(controller.getConfiguration().getActiveDevice());
	
				    		// A new SimpleDateFormat is made on every call, so separate worker
				    		// threads share no formatter. Only the day, month and year are shown,
				    		// and the time of day is dropped.
				    		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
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
			
		// Vytlacenie nevybavených správ
		printUnsentSFSButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if(!Utility.arrayContains(controller.getConfiguration().getDevices(), controller.getConfiguration().getActiveDevice()))
					return;
				ppekkWindow.processing(true);
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// Passes the displayed text of the four filter fields, not their
							// parsed values, so the Controller gets exactly what the fields show.
							// That includes an empty string when a field was left empty, and
							// locale grouping symbols in committed numbers.
							controller.printUnsendedMessage(controller.getConfiguration().getActiveDevice(),
									txtPrintUnsendDateFrom.getText(),
									txtPrintUnsendDateTo.getText(),
									txtPrintUnsendNumberFrom.getText(),
									txtPrintUnsendNumberTo.getText()
									);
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

		// Vytlacenie kopie poslednej správy
		printLastReceiptButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if(!Utility.arrayContains(controller.getConfiguration().getDevices(), controller.getConfiguration().getActiveDevice()))
					return;
				ppekkWindow.processing(true);
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// Asks the active device to print a copy of the last receipt. Nothing
							// on this panel is updated on success.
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

		// Odoslanie nevybavenych sprav
		sendUnsentSFSButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if(!Utility.arrayContains(controller.getConfiguration().getDevices(), controller.getConfiguration().getActiveDevice()))
					return;
				ppekkWindow.processing(true);
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// Asks the active device to send its unsent messages. The count field
							// is not refreshed afterwards, so it keeps the last value read until
							// the amount button is pressed again.
							controller.sendUnsendedMessage(controller.getConfiguration().getActiveDevice());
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

	}	

	/**
	 * Shared by both date filter fields to parse typed text and to format committed values with
	 * seconds precision.
	 */
	private DateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
	/**
	 * Because this is a field initializer, it runs before the constructor body, and init() relies
	 * on that.
	 */
	private JFormattedTextField txtPrintUnsendDateFrom = new JFormattedTextField(df);
	private JFormattedTextField txtPrintUnsendDateTo = new JFormattedTextField(df);	
	/**
	 * Default-locale number format shared by the two number filter fields. Once a value is
	 * committed, the field shows it with that locale's grouping and decimal symbols, and getText()
	 * returns that text.
	 */
	private NumberFormat nf = NumberFormat.getNumberInstance();
	private JFormattedTextField txtPrintUnsendNumberFrom = new JFormattedTextField(nf);
	private JFormattedTextField txtPrintUnsendNumberTo = new JFormattedTextField(nf);
}
