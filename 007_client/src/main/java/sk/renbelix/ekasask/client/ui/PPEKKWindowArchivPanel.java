/*
 * Swing panel of four bordered sub-panels placed at fixed coordinates: one picks an archive
 * database file and validates it through the controller's fiscal module, and the other three print
 * or fetch reports and document copies. A successful validation stores the path in loadedDB and
 * enables the three archive print buttons, which then pass that path to the fiscal module. Every
 * action first checks that the active device is among the configured devices. It then calls
 * processing(true) on the owning window and does the work on a new thread. It reports success or
 * the exception, and calls processing(false) in a finally block. The three lower sub-panels are
 * added only when Controller.QUORION_BRIDGE is false.
 */
package sk.renbelix.ekasask.client.ui;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;
import javax.swing.filechooser.FileFilter;

import org.jdesktop.swingx.JXDatePicker;

import sk.renbelix.ekasask.client.application.Controller;
import sk.renbelix.ekasask.localization.Localization;
import sk.renbelix.ekasask.client.utils.Pair;
import sk.renbelix.ekasask.client.utils.PairComboBoxModel;
import sk.renbelix.ekasask.utils.Utility;

@SuppressWarnings("serial")
public class PPEKKWindowArchivPanel extends JPanel {
	private Controller controller;
	private PPEKKWindow ppekkWindow;
	
	private List<Pair<Object,String>> reportItems; 
	private List<Pair<Object,String>> intervalParagonCopyItems;
	
	/**
	 * Field initializers below run before this body, so the labels, pickers and buttons they
	 * create already exist when init() wires them up.
	 */
	public PPEKKWindowArchivPanel(Controller controller, PPEKKWindow ppekkWindow) {
		this.controller = controller;
		this.ppekkWindow = ppekkWindow;
		reportItems = new ArrayList<Pair<Object,String>>();
		// Keys 0 to 7 are integers, and X and Z entries with the same number share one localized
		// label; for example key 4 reads "Z1 - " followed by the report_1 text.
		reportItems.add(new Pair<Object,String>(0, "X1 - " + Localization.getString("client.fm.report_1")));
		reportItems.add(new Pair<Object,String>(1, "X2 - " + Localization.getString("client.fm.report_2")));
		reportItems.add(new Pair<Object,String>(2, "X3 - " + Localization.getString("client.fm.report_3")));
		reportItems.add(new Pair<Object,String>(3, "X4 - " + Localization.getString("client.fm.report_4")));
		reportItems.add(new Pair<Object,String>(4, "Z1 - " + Localization.getString("client.fm.report_1")));
		reportItems.add(new Pair<Object,String>(5, "Z2 - " + Localization.getString("client.fm.report_2")));
		reportItems.add(new Pair<Object,String>(6, "Z3 - " + Localization.getString("client.fm.report_3")));
		reportItems.add(new Pair<Object,String>(7, "Z4 - " + Localization.getString("client.fm.report_4")));
		
		intervalParagonCopyItems = new ArrayList<Pair<Object,String>>();
		// Keys are one-letter strings because the copy handlers turn the selected key into a char
		// with charAt(0).
		intervalParagonCopyItems.add(new Pair<Object,String>("U", "U - " + Localization.getString("client.fm.interval_paragon_copy.type_u")));
		intervalParagonCopyItems.add(new Pair<Object,String>("Z", "Z - " + Localization.getString("client.fm.interval_paragon_copy.type_z")));
		intervalParagonCopyItems.add(new Pair<Object,String>("N", "N - " + Localization.getString("client.fm.interval_paragon_copy.type_n")));
		intervalParagonCopyItems.add(new Pair<Object,String>("V", "V - " + Localization.getString("client.fm.interval_paragon_copy.type_v")));
		intervalParagonCopyItems.add(new Pair<Object,String>("A", "A - " + Localization.getString("client.fm.interval_paragon_copy.type_a")));
		intervalParagonCopyItems.add(new Pair<Object,String>("I", "I - " + Localization.getString("client.fm.interval_paragon_copy.type_i")));
		intervalParagonCopyItems.add(new Pair<Object,String>("F", "F - " + Localization.getString("client.fm.interval_paragon_copy.type_f")));
		
		// The chooser starts in the working directory, or in its HistoryEKasa subfolder when that
		// exists; any exception is swallowed and leaves selectedDir null, which JFileChooser
		// treats as its default directory.
		try {
			File f = new File(System.getProperty("user.dir"));
			if (f.exists()) {
				selectedDir = f;
				f = new File(selectedDir, "HistoryEKasa");
				if (f.exists())
					selectedDir = f;
			}
		} catch (Exception e) {
		}
		
		init();
	}
	
	private void init() {
		// Null layout means every child must get explicit bounds, which is why each component
		// below calls setBounds.
		setLayout(null);
		
		// panel: nacitanie archivnej databazy zo suboru
		JPanel archivPanel = new JPanel();
		archivPanel.setBorder(new LineBorder(Color.LIGHT_GRAY));
		archivPanel.setBounds(5, 5, 393, 105);
		archivPanel.setLayout(null);
		add(archivPanel);
		
		JLabel archivLabel = new JLabel("<html>" + Localization.getString("client.send.archiv.label") + "</html>");
		archivLabel.setBounds(10, 11, 383, 28);
		archivPanel.add(archivLabel);
		
		archivFilePathField = new JTextField();
		archivFilePathField.setBounds(10, 40, 298, 20);
		archivPanel.add(archivFilePathField);
		archivFilePathField.setColumns(10);
		
		JButton archivBrowseButton = new JButton("...");
		archivBrowseButton.setBounds(318, 37, 60, 26);
		archivPanel.add(archivBrowseButton);
		
		JButton archivUploadButton = new JButton(Localization.getString("client.send.archivsend"));
		archivUploadButton.setBounds(288, 67, 90, 26);
		archivPanel.add(archivUploadButton);
		
		archivBrowseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Turning off the accept-all filter leaves only the custom filter, so only
				// directories and archive files are listed.
				JFileChooser browser = new JFileChooser();
				browser.setAcceptAllFileFilterUsed(false);
				browser.addChoosableFileFilter(new FileFilter() {
			        public boolean accept(File f) {
			            // Directories must pass the filter, or the user could not navigate into
			            // them.
			            if (f.isDirectory())
			                return true;
			            // The match ignores case: "FmDb_01.DB" becomes "fmdb_01.db" and is
			            // accepted, while "backup.db" is rejected.
			            String filename = f.getName().toLowerCase();
			            if (filename.startsWith("fmdb_") && filename.endsWith(".db"))
			                return true;

			            return false;
			        }
			        public String getDescription() {
			            return "FmDb_*.db";
			        }
			    });
				browser.setCurrentDirectory(selectedDir);
				browser.setVisible(true);
				// Cancelling or closing the dialog leaves both the path field and the remembered
				// directory unchanged.
				if (browser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION)
					return;
				archivFilePathField.setText(browser.getSelectedFile().getPath());
				// Remembering the directory makes the next browse open where the user last was.
				selectedDir = browser.getCurrentDirectory();
			}
		});
		
		archivUploadButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				
				// Without a configured active device the click is ignored silently, with no
				// message.
				if (!Utility.arrayContains(controller.getConfiguration().getDevices(), controller.getConfiguration().getActiveDevice()))
					return;
				
				File cfgFile = new File(archivFilePathField.getText());
				// A path that does not exist is also ignored silently, before any processing
				// indicator is shown.
				if (!cfgFile.exists())
					return;
				
				// The indicator is turned on here on the event thread and turned off only in the
				// worker's finally block, so it clears on both success and failure.
				ppekkWindow.processing(true);
				
				Thread t = new Thread(new Runnable() {
					public void run() {
						try {	
							// The print buttons are disabled before validation and re-enabled only
							// after validateArchiveDb returns normally, so a failed validation
							// leaves them disabled.
							setEnabledButtons(false);
							// loadedDB is assigned before validation, so after an exception it
							// still holds the path that failed.
							loadedDB = archivFilePathField.getText();
							controller.getFiscalModule().validateArchiveDb(loadedDB);
							setEnabledButtons(true);
							ppekkWindow.showOkMessage();
							controller.resetStatusCounter();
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

		
		// panel: tlac intervalovej zpravy z archivu
		final JPanel panelIntervalReport = new JPanel();
		panelIntervalReport.setBorder(new LineBorder(Color.LIGHT_GRAY));
		panelIntervalReport.setBounds(5, 115, 395, 95);
		panelIntervalReport.setLayout(null);
		// The sub-panel is built and wired either way; the flag only decides whether it is shown.
		if (!Controller.QUORION_BRIDGE)
			add(panelIntervalReport);
		
		lblIntervalReportTitle.setBounds(5, 5, 150, 20);
		panelIntervalReport.add(lblIntervalReportTitle);
		
		lblIntervalReportFrom.setBounds(5, 30, 30, 20);
		panelIntervalReport.add(lblIntervalReportFrom);
		
		dateIntervalReportFrom.setBounds(40, 30, 100, 20);
		// Dates are shown and typed as day.month.year, for example 05.03.2024.
		dateIntervalReportFrom.setFormats("dd.MM.yyyy");
		panelIntervalReport.add(dateIntervalReportFrom);
		
		lblIntervalReportTo.setBounds(145, 30, 30, 20);
		panelIntervalReport.add(lblIntervalReportTo);
		
		dateIntervalReportTo.setBounds(180, 30, 100, 20);
		dateIntervalReportTo.setFormats("dd.MM.yyyy");
		panelIntervalReport.add(dateIntervalReportTo);
		
		btnIntervalReport.setBounds(285, 30, 80, 20);
		panelIntervalReport.add(btnIntervalReport);
		
		btnIntervalReport.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				
				if (!Utility.arrayContains(controller.getConfiguration().getDevices(), controller.getConfiguration().getActiveDevice()))
					return;
				
				ppekkWindow.processing(true);
				
				Thread t = new Thread(new Runnable() {
					public void run() {
						try {
							// Dates are read on the worker thread when it runs; an empty picker
							// gives null, which is passed on unchanged.
							Date from = dateIntervalReportFrom.getDate();
							Date to = dateIntervalReportTo.getDate();
							// The archive path comes from the last upload click, so this call
							// depends on validation having run first.
							controller.getFiscalModule().printIntervalFPDFromArchive(1, from, to, loadedDB);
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

		
		lblIntervalReportNote.setBounds(5, 55, 385, 40);
		panelIntervalReport.add(lblIntervalReportNote);
		
		
		// panel: cislo kopie dokladu
		final JPanel panelReportParagonCopy = new JPanel();
		panelReportParagonCopy.setBorder(new LineBorder(Color.LIGHT_GRAY));
		panelReportParagonCopy.setBounds(5, 215, 395, 95);
		panelReportParagonCopy.setLayout(null);
		if (!Controller.QUORION_BRIDGE)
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
			public void actionPerformed(ActionEvent e) {
				
				if (!Utility.arrayContains(controller.getConfiguration().getDevices(), controller.getConfiguration().getActiveDevice()))
					return;
				
				ppekkWindow.processing(true);
				
				Thread t = new Thread(new Runnable() {
					public void run() {
						try {
							// The field text is passed as typed, without trimming or number
							// parsing.
							controller.getFiscalModule().printJournalStructUFromArchive(txtParagonCopyId.getText(), loadedDB);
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
		
		
		// panel: intervalove kopie dokladov
		final JPanel panelIntervalParagonCopy = new JPanel();
		panelIntervalParagonCopy.setBorder(new LineBorder(Color.LIGHT_GRAY));
		panelIntervalParagonCopy.setBounds(5, 315, 395, 80);
		panelIntervalParagonCopy.setLayout(null);
		if (!Controller.QUORION_BRIDGE)
			add(panelIntervalParagonCopy);
		
		lblIntervalParagonCopyTitle.setBounds(5, 5, 200, 20);
		panelIntervalParagonCopy.add(lblIntervalParagonCopyTitle);
		
		lblIntervalParagonCopyType.setBounds(5, 30, 100, 20);
		panelIntervalParagonCopy.add(lblIntervalParagonCopyType);
		
		// The model's own Renderer shows each Pair's label text rather than the Pair object.
		PairComboBoxModel modelIntervalParagonCopy = new PairComboBoxModel(intervalParagonCopyItems);
		comboIntervalParagonCopy.setModel(modelIntervalParagonCopy);
		comboIntervalParagonCopy.setRenderer(modelIntervalParagonCopy.new Renderer());
		// Selecting index 0 makes "U" the initial type, so getSelectedItem does not start out
		// null.
		comboIntervalParagonCopy.setSelectedIndex(0);
		comboIntervalParagonCopy.setBounds(110, 30, 150, 20);
		panelIntervalParagonCopy.add(comboIntervalParagonCopy);
		
		btnIntervalParagonCopyExport.setBounds(285, 30, 80, 20);
		panelIntervalParagonCopy.add(btnIntervalParagonCopyExport);
		btnIntervalParagonCopyExport.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				
				if (!Utility.arrayContains(controller.getConfiguration().getDevices(), controller.getConfiguration().getActiveDevice()))
					return;
				
				ppekkWindow.processing(true);
				
				Thread t = new Thread(new Runnable() {
					public void run() {
						try {
							// The cast relies on the model holding the Pairs built in the
							// constructor; a key of "Z" yields the char 'Z'.
							Pair<String,String> type = (Pair<String,String>) comboIntervalParagonCopy.getSelectedItem();
							char charType = type.key.charAt(0);
							Date from = dateIntervalParagonCopyFrom.getDate();
							Date to = dateIntervalParagonCopyTo.getDate();
							// This call takes no archive path, and the export button is not
							// covered by setEnabledButtons, so it is usable before any archive is
							// loaded.
							controller.getFiscalModule().getJournalStructD(charType, from, to);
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
		
		lblIntervalParagonCopyFrom.setBounds(5, 55, 30, 20);
		panelIntervalParagonCopy.add(lblIntervalParagonCopyFrom);
				
		dateIntervalParagonCopyFrom.setBounds(40, 55, 100, 20);
		dateIntervalParagonCopyFrom.setFormats("dd.MM.yyyy");
		panelIntervalParagonCopy.add(dateIntervalParagonCopyFrom);
		
		lblIntervalParagonCopyTo.setBounds(145, 55, 30, 20);
		panelIntervalParagonCopy.add(lblIntervalParagonCopyTo);
				
		dateIntervalParagonCopyTo.setBounds(180, 55, 100, 20);
		dateIntervalParagonCopyTo.setFormats("dd.MM.yyyy");
		panelIntervalParagonCopy.add(dateIntervalParagonCopyTo);
		
		btnIntervalParagonCopy.setBounds(285, 55, 80, 20);
		panelIntervalParagonCopy.add(btnIntervalParagonCopy);
		
		btnIntervalParagonCopy.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				
				if (!Utility.arrayContains(controller.getConfiguration().getDevices(), controller.getConfiguration().getActiveDevice()))
					return;
				
				ppekkWindow.processing(true);
				
				Thread t = new Thread(new Runnable() {
					public void run() {
						try {
							Pair<String,String> type = (Pair<String,String>) comboIntervalParagonCopy.getSelectedItem();
							char charType = type.key.charAt(0);
							Date from = dateIntervalParagonCopyFrom.getDate();
							Date to = dateIntervalParagonCopyTo.getDate();
							// Same type and date inputs as the export above, but the result is
							// printed from the archive named by loadedDB.
							controller.getFiscalModule().printJournalStructDFromArchive(charType, from, to, loadedDB);							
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
		
		// The archive print buttons start disabled until an archive file passes validation.
		setEnabledButtons(false);
	}
	
	/**
	 * Only the three archive print buttons are toggled; the upload, browse and export buttons stay
	 * enabled.
	 */
	private void setEnabledButtons(boolean enabled) {
		btnIntervalParagonCopy.setEnabled(enabled);
		btnParagonCopy.setEnabled(enabled);
		btnIntervalReport.setEnabled(enabled);
	}
	
	private JLabel lblIntervalReportTitle = new JLabel(Localization.getString("client.fm.interval_report.title"));
	private JLabel lblIntervalReportFrom = new JLabel(Localization.getString("client.fm.interval_report.from"));
	private JXDatePicker dateIntervalReportFrom = new JXDatePicker();
	private JLabel lblIntervalReportTo = new JLabel(Localization.getString("client.fm.interval_report.to"));
	private JXDatePicker dateIntervalReportTo = new JXDatePicker();
	private JButton btnIntervalReport = new JButton(Localization.getString("client.fm.interval_report.btn"));
	private JLabel lblIntervalReportNote = new JLabel("<html>" + Localization.getString("client.fm.interval_report.note") + "</html>");

	private JLabel lblParagonCopyTitle = new JLabel(Localization.getString("client.fm.paragon_copy.title"));
	private JLabel lblParagonCopyId = new JLabel(Localization.getString("client.fm.paragon_copy.id"));
	private JTextField txtParagonCopyId = new JTextField();
	private JButton btnParagonCopy = new JButton(Localization.getString("client.fm.paragon_copy.btn"));
	private JLabel lblParagonCopyNote = new JLabel("<html>" + Localization.getString("client.fm.paragon_copy.note") + "</html>");

	private JLabel lblIntervalParagonCopyTitle = new JLabel(Localization.getString("client.fm.interval_paragon_copy.title"));
	private JLabel lblIntervalParagonCopyType = new JLabel(Localization.getString("client.fm.interval_paragon_copy.type"));
	private JComboBox comboIntervalParagonCopy = new JComboBox<>(); 
	
	private JLabel lblIntervalParagonCopyFrom = new JLabel(Localization.getString("client.fm.interval_paragon_copy.from"));
	private JXDatePicker dateIntervalParagonCopyFrom = new JXDatePicker();
	private JLabel lblIntervalParagonCopyTo = new JLabel(Localization.getString("client.fm.interval_paragon_copy.to"));
	private JXDatePicker dateIntervalParagonCopyTo = new JXDatePicker();
	private JButton btnIntervalParagonCopy = new JButton(Localization.getString("client.fm.interval_paragon_copy.btn"));
	
	private JButton btnIntervalParagonCopyExport = new JButton(Localization.getString("client.fm.interval_paragon_copy_export.btn"));
	
	/**
	 * Stays null until the first upload click; it is then replaced on every later upload, whether
	 * or not validation succeeds.
	 */
	private String loadedDB = null;
	/**
	 * Shared between the constructor's start-up choice and the browse handler, which updates it
	 * after each accepted selection.
	 */
	private File selectedDir;
	
	private JTextField archivFilePathField;
	private JButton btnLoadArchiv;
	
	
	/**
	 * Number format without grouping separators or a forced decimal point, whose parse methods
	 * return null for an empty string instead of throwing ParseException.
	 */
	private class MyNumberFormat extends DecimalFormat {

		public MyNumberFormat() {
			super();
			setDecimalSeparatorAlwaysShown(false);
			setGroupingUsed(false);
		}
		
		@Override
		public Number parse(String source) throws ParseException {
			// A null source throws NullPointerException from equals before the superclass is
			// reached.
			if (source.equals(""))
				return null;
			else
				return super.parse(source);
		}
		
		@Override
		public Object parseObject(String source) throws ParseException {
			if (source.equals(""))
				return null;
			else
				return super.parseObject(source);
		}
		
	}
	
	/**
	 * Date format built from a pattern whose parse methods map an empty string to null instead of
	 * throwing; its constructor also prints the default NumberFormat instance to standard output.
	 */
	private class MyDateFormat extends SimpleDateFormat {

		public MyDateFormat(String format) {
			super(format);
			NumberFormat x = NumberFormat.getNumberInstance();
			System.out.println(x);
		}
		
		@Override
		public Date parse(String source) throws ParseException {
			// An empty string returns null; any other text, including blanks, goes to
			// SimpleDateFormat and may throw ParseException.
			if (source.equals(""))
				return null;
			else
				return super.parse(source);
		}
		
		@Override
		public Object parseObject(String source) throws ParseException {
			if (source.equals(""))
				return null;
			else
				return super.parseObject(source);
		}
	
	}
	
	
}
