/*
 * Lets the user pick a ppekk_*.ini archive, decrypt and check its contents, preview them, and then
 * send chosen parts to the active device. The load button starts a worker thread that clears
 * earlier results through initValues, reads the "configuration", "ident" and "auth" entries,
 * decrypts each with the AES cipher built in the constructor, and parses them into the auth, ident
 * and config objects. It also checks the typed password against the stored one and fills the
 * preview text area. Only a load that gets through every step enables the import button. The
 * import button's own thread reads those shared fields and sends each item whose checkbox is
 * ticked, through the controller and its fiscal module. Both threads wrap their work in
 * ppekkWindow.processing(true/false) and report the outcome through showOkMessage or
 * showErrorMessage.
 */
package sk.renbelix.ekasask.client.ui;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;
import javax.swing.filechooser.FileFilter;

import sk.renbelix.ekasask.PPEKKAuthentication;
import sk.renbelix.ekasask.PPEKKConfiguration;
import sk.renbelix.ekasask.PPEKKIdentity;
import sk.renbelix.ekasask.client.application.Controller;
import sk.renbelix.ekasask.localization.Localization;
import sk.renbelix.ekasask.client.utils.Base64;
import sk.renbelix.ekasask.client.utils.IniFile;
import sk.renbelix.ekasask.utils.Zip;
import sk.renbelix.ekasask.enumeration.VAT_TYPE;
import sk.renbelix.ekasask.utils.Utility;
import sk.renbelix.ekasask.xmlparser.AuthenticationData;
import sk.renbelix.ekasask.xmlparser.IdentityData;

public class PPEKKWindowImportPanel extends JPanel {
	private static final boolean ENCRYPT_CONFIG_CONTENT = true;
	private Controller controller;
	private PPEKKWindow ppekkWindow;
	/**
	 * Starting folder for the file chooser. The constructor sets it, and it changes after every
	 * approved pick, so the next browse opens where the user last was.
	 */
	private File selectedDir;
	private JTextField importFilePathField;
	private JPasswordField importPassField;
	private JTextArea importData;
	private JCheckBox chkImportAuthParam;
	private JCheckBox chkImportIdentParam;
	private JCheckBox chkImportPrinterParam;
	private JCheckBox chkImportVatParam;
	private JButton btnImport;

	// encryption stuff
	private Cipher cipherEncrypt;
	/**
	 * Stays null if cipher setup in the constructor failed; decrypt checks for that and throws
	 * instead of using it.
	 */
	private Cipher cipherDecrypt;
	private Base64 base64Encoder = new Base64();

	// extracted values
	private String contentCfg;
	private String contentIdent;
	private String contentAuth;
	/**
	 * Parsed results of a load. The import thread reads them, and it can only run after the load
	 * thread has set all of them, because btnImport is enabled only at the end of a full load.
	 */
	private PPEKKAuthentication auth = null;
	private PPEKKIdentity ident = null;
	private PPEKKConfiguration config = null;
	private IdentityData identData;
	private AuthenticationData authData;

	/**
	 * Cipher setup comes before init, so the panel exists even when setup fails; in that case each
	 * later decrypt call fails with "Chyba kryptografie".
	 */
	public PPEKKWindowImportPanel(Controller controller, PPEKKWindow ppekkWindow) {
		StringBuilder sb = new StringBuilder();
		sb.append("P");
		sb.append("@");
		try {
			sb.append("s");
			sb.append("s");
			sb.append("w");
			// The working directory is preferred, then its HistoryEKasa subfolder when that
			// exists. Any exception is only printed, so selectedDir may stay null and the chooser
			// then opens at its default directory.
			File dir = new File(System.getProperty("user.dir"));
			if (dir.exists()) {
				this.selectedDir = dir;
				dir = new File(selectedDir, "HistoryEKasa");
				if (dir.exists()) {
					this.selectedDir = dir;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		sb.append(0);
		sb.append("r");
		sb.append("d");
		try {
			// The key bytes are the assembled text repeated twice, encoded with the platform
			// default charset. Their count must be a valid AES key size, or init throws
			// InvalidKeyException; that is only printed and leaves the ciphers unusable.
			SecretKeySpec secretKey = new SecretKeySpec(sb.toString().concat(sb.toString()).getBytes(), "AES");
			// "AES" alone uses the provider's default mode and padding, so the archive's writer
			// must have used the same ones for doFinal to succeed.
			this.cipherEncrypt = Cipher.getInstance("AES");
			this.cipherEncrypt.init(Cipher.ENCRYPT_MODE, secretKey);
			this.cipherDecrypt = Cipher.getInstance("AES");
			this.cipherDecrypt.init(Cipher.DECRYPT_MODE, secretKey);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		}
		// The listeners created in init read these fields when they fire, not when they are
		// created.
		this.controller = controller;
		this.ppekkWindow = ppekkWindow;
		init();
	}

	/**
	 * Lays out absolute-positioned components in three bordered panels: file and password at top
	 * left, preview below it, checkboxes and import button on the right. This creates importData
	 * and btnImport, which initValues uses, so initValues must not be called before init.
	 */
	private void init() {
		setLayout(null);

		JPanel importPanel = new JPanel();
		importPanel.setBorder(new LineBorder(Color.LIGHT_GRAY));
		importPanel.setBounds(10, 5, 388, 135);
		importPanel.setLayout(null);
		add(importPanel);

		// load and import panel
		JLabel importLabel = new JLabel(
				"<html>" + Localization.getString("client.send.import.label") + "</html>");
		importLabel.setBounds(10, 11, 368, 28);
		importPanel.add(importLabel);

		importFilePathField = new JTextField();
		importFilePathField.setBounds(10, 40, 298, 20);
		importPanel.add(importFilePathField);
		importFilePathField.setColumns(10);

		JButton importBrowseButton = new JButton("...");
		importBrowseButton.setBounds(318, 37, 60, 26);
		importPanel.add(importBrowseButton);

		JLabel importPassLabel = new JLabel(Localization.getString("client.send.import_password.label"));
		importPassLabel.setBounds(10, 70, 140, 14);
		importPanel.add(importPassLabel);

		importPassField = new JPasswordField();
		importPassField.setEchoChar('*');
		importPassField.setBounds(160, 67, 190, 20);
		importPanel.add(importPassField);
		importPassField.setColumns(10);

		final JCheckBox chkShowPassword = new JCheckBox();
		chkShowPassword.setToolTipText(Localization.getString("client.send.auth_show_password"));
		chkShowPassword.setBounds(355, 67, 20, 20);
		importPanel.add(chkShowPassword);
		chkShowPassword.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				if (chkShowPassword.isSelected()) {
					// An echo char of 0 shows the password as plain text; unticking restores the
					// asterisks.
					importPassField.setEchoChar((char) 0);
				} else {
					importPassField.setEchoChar('*');
				}
			}
		});

		JButton importUploadButton = new JButton(Localization.getString("client.send.authsend"));
		importUploadButton.setBounds(288, 100, 90, 26);
		importPanel.add(importUploadButton);

		// FILE BROWSER
		importBrowseButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				JFileChooser browser = new JFileChooser();
				// With the all-files filter removed, the single custom filter below is the only
				// one offered.
				browser.setAcceptAllFileFilterUsed(false);
				browser.addChoosableFileFilter(new FileFilter() {
					@Override
					public boolean accept(File f) {
						// Directories must be accepted, or the user could not navigate into
						// folders.
						if (f.isDirectory()) {
							return true;
						}
						// The match ignores case, so "PPEKK_Shop1.INI" is shown, but "ppekk.ini"
						// is not, because it lacks the underscore prefix.
						String filename = f.getName().toLowerCase();
						if (filename.startsWith("ppekk_") && filename.endsWith(".ini")) {
							return true;
						}
						return false;
					}

					@Override
					public String getDescription() {
						return "ppekk_*.ini";
					}
				});
				browser.setCurrentDirectory(selectedDir);
				browser.setVisible(true);
				// On cancel or error, the path field and selectedDir stay as they were.
				if (browser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
					return;
				}
				importFilePathField.setText(browser.getSelectedFile().getPath());
				selectedDir = browser.getCurrentDirectory();
			}
		});

		importUploadButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Stops silently when the active device is not among the configured devices; no
				// message is shown.
				if (Utility.arrayContains(controller.getConfiguration().getDevices(),
						controller.getConfiguration().getActiveDevice()) == false) {
					return;
				}

				final File cfgFile = new File(importFilePathField.getText());
				// A nonexistent path is also ignored silently, before the busy state is turned on.
				if (cfgFile.exists() == false) {
					return;
				}
				// uspesna validacia prebehla
				ppekkWindow.processing(true);
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// init all values
							initValues(false);
							String pwd = new String(importPassField.getPassword());

							ZipFile zipFile = null;
							try {
								// Opening the archive fails early with an exception when the file
								// is not a readable ZIP. The entries are then read by name through
								// Zip.loadFromFile, and this handle is only closed in the finally
								// block.
								zipFile = new ZipFile(cfgFile);

								// extract data
								String encryptedContent = Zip.loadFromFile(cfgFile, "configuration");
								// All three entries are decrypted before any parsing starts, so a
								// bad entry aborts the load before any parsed object is kept.
								contentCfg = decrypt(encryptedContent);

								encryptedContent = Zip.loadFromFile(cfgFile, "ident");
								contentIdent = decrypt(encryptedContent);

								encryptedContent = Zip.loadFromFile(cfgFile, "auth");
								contentAuth = decrypt(encryptedContent);

								// AUTH
								IniFile iniFile = new IniFile();
								iniFile.setContent(contentAuth);
								auth = PPEKKAuthentication.getInstance(iniFile);
								// The password typed in the panel must equal the password stored
								// in the auth entry. On a mismatch auth is cleared and the load
								// fails.
								if (auth.getAuthenticationPassword().equals(pwd) == false) {
									auth = null;
									throw new Exception("Neplatné heslo k autentifikačným údajom");
								}
								authData = new AuthenticationData(auth.getAuthenticationData());
								// parse returns false rather than throwing on bad data, so the
								// false result is turned into an exception here.
								if (authData.parse() == false) {
									throw new Exception("Chyba pri čítaní autentifikačných údajov");
								}

								// IDENT
								iniFile = new IniFile();
								iniFile.setContent(contentIdent);
								ident = PPEKKIdentity.getInstance(iniFile);
								identData = new IdentityData(ident.getIdentityData());
								// Identity data has to parse and also pass isValid; either failure
								// aborts the load.
								if (identData.parse() == false || identData.isValid() == false) {
									throw new Exception("Chyba pri čítaní identifikačných údajov");
								}

								// CONFIG
								iniFile = new IniFile();
								iniFile.setContent(contentCfg);
								config = PPEKKConfiguration.getInstance(iniFile);
								// Preview lines: connection string, certificate alias, company
								// name, VAT payer flag, then rates A to H, each formatted by
								// getVat.
								StringBuilder sb = new StringBuilder();
								sb.append("Pripojenie: ");
								sb.append(config.getChduConnectionString());
								sb.append("\n");
								sb.append("DKP: ");
								sb.append(authData.getCertificateAlias());
								sb.append("\n");
								sb.append("Názov spoločnosti: ");
								sb.append(identData.getCorporateBodyFullName());
								sb.append("\n");
								sb.append("Platca DPH: ");
								sb.append(identData.isPlatcaDph() ? "Áno" : "Nie");
								sb.append("\n");
								sb.append("\n");
								sb.append("Hladiny DPH");
								sb.append("\n");
								sb.append("----------------------");
								sb.append("\n");
								sb.append(getVat("A", config.getVatA(), config.getVatTypeA()));
								sb.append("\n");
								sb.append(getVat("B", config.getVatB(), config.getVatTypeB()));
								sb.append("\n");
								sb.append(getVat("C", config.getVatC(), config.getVatTypeC()));
								sb.append("\n");
								sb.append(getVat("D", config.getVatD(), config.getVatTypeD()));
								sb.append("\n");
								sb.append(getVat("E", config.getVatE(), config.getVatTypeE()));
								sb.append("\n");
								sb.append(getVat("F", config.getVatF(), config.getVatTypeF()));
								sb.append("\n");
								sb.append(getVat("G", config.getVatG(), config.getVatTypeG()));
								sb.append("\n");
								sb.append(getVat("H", config.getVatH(), config.getVatTypeH()));
								sb.append("\n");
								importData.setText(sb.toString());

								// The only place the import button is enabled, so importing needs
								// a load that reached this point.
								btnImport.setEnabled(true);
							} catch (Exception ex) {
								// The button is disabled again and the exception rethrown, so the
								// outer catch reports it; the finally still closes the archive.
								btnImport.setEnabled(false);
								throw ex;
							} finally {
								if (zipFile != null)
									zipFile.close();
							}
							// Runs only after a successful load, because an exception above skips
							// straight to the outer catch.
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

		JPanel importDataPanel = new JPanel();
		importDataPanel.setBorder(new LineBorder(Color.LIGHT_GRAY));
		importDataPanel.setBounds(10, 145, 388, 235);
		importDataPanel.setLayout(null);
		add(importDataPanel);

		JLabel ppekkConfigLabel = new JLabel(Localization.getString("client.send.import.data"));
		ppekkConfigLabel.setBounds(10, 5, 373, 16);
		importDataPanel.add(ppekkConfigLabel);

		importData = new JTextArea();
		importData.setEditable(false);
		JScrollPane scrollConfig = new JScrollPane(importData);
		scrollConfig.setBounds(10, 35, 368, 190);
		importDataPanel.add(scrollConfig);

		JPanel importLoadedDataPanel = new JPanel();
		importLoadedDataPanel.setBorder(new LineBorder(Color.LIGHT_GRAY));
		importLoadedDataPanel.setBounds(403, 5, 388, 435);
		importLoadedDataPanel.setLayout(null);
		add(importLoadedDataPanel);

		chkImportAuthParam = new JCheckBox();
		chkImportAuthParam.setBounds(10, 5, 20, 20);
		importLoadedDataPanel.add(chkImportAuthParam);
		JLabel label = new JLabel(Localization.getString("client.send.import.loaded.auth"));
		label.setBounds(35, 5, 300, 20);
		importLoadedDataPanel.add(label);

		chkImportIdentParam = new JCheckBox();
		chkImportIdentParam.setBounds(10, 30, 20, 20);
		importLoadedDataPanel.add(chkImportIdentParam);
		label = new JLabel(Localization.getString("client.send.import.loaded.ident"));
		label.setBounds(35, 30, 300, 20);
		importLoadedDataPanel.add(label);

		chkImportPrinterParam = new JCheckBox();
		chkImportPrinterParam.setBounds(10, 55, 20, 20);
		importLoadedDataPanel.add(chkImportPrinterParam);
		label = new JLabel(Localization.getString("client.send.import.loaded.printer"));
		label.setBounds(35, 55, 300, 20);
		importLoadedDataPanel.add(label);

		chkImportVatParam = new JCheckBox();
		chkImportVatParam.setBounds(10, 80, 20, 20);
		importLoadedDataPanel.add(chkImportVatParam);
		label = new JLabel(Localization.getString("client.send.import.loaded.vat"));
		label.setBounds(35, 80, 300, 20);
		importLoadedDataPanel.add(label);

		btnImport = new JButton(Localization.getString("client.send.import.btn"));
		btnImport.setBounds(300, 175, 80, 26);
		btnImport.setEnabled(false);
		importLoadedDataPanel.add(btnImport);

		btnImport.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The same device check as the load button, repeated because the active device may
				// have changed since loading.
				if (Utility.arrayContains(controller.getConfiguration().getDevices(),
						controller.getConfiguration().getActiveDevice()) == false) {
					return;
				}

				ppekkWindow.processing(true);
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// Each ticked item is sent in order: authentication, identity,
							// printer, VAT. An exception stops the rest, but items already sent
							// stay sent. With nothing ticked, only the OK message appears.
							if (chkImportAuthParam.isSelected()) {
								controller.sendAuthentication(auth.getAuthenticationData(),
										auth.getAuthenticationPassword(), controller.getConfiguration().getActiveDevice());
							}
							if (chkImportIdentParam.isSelected()) {
								controller.sendIdentity(ident.getIdentityData(),
										controller.getConfiguration().getActiveDevice());
							}
							if (chkImportPrinterParam.isSelected()) {
								// The stored printer class name and baud rate are turned into the
								// fiscal module's numeric codes by the helpers below.
								controller.getFiscalModule().setPrinterType(getPrinterType(config.getPrinterType()),
										getPrinterConnectionType(config.getPrinterBaudrate()));
							}
							if (chkImportVatParam.isSelected()) {
								// The VAT payer flag is sent before the rates. Each missing rate
								// is sent as 0, with type code 0 from getVatTypeValue.
								controller.getFiscalModule().setParams(identData.isPlatcaDph());
								controller.getFiscalModule().setAllVat(
										config.getVatA() == null ? 0 : config.getVatA(),
										getVatTypeValue(config.getVatA(), config.getVatTypeA()),
										config.getVatB() == null ? 0 : config.getVatB(),
										getVatTypeValue(config.getVatB(), config.getVatTypeB()),
										config.getVatC() == null ? 0 : config.getVatC(),
										getVatTypeValue(config.getVatC(), config.getVatTypeC()),
										config.getVatD() == null ? 0 : config.getVatD(),
										getVatTypeValue(config.getVatD(), config.getVatTypeD()),
										config.getVatE() == null ? 0 : config.getVatE(),
										getVatTypeValue(config.getVatE(), config.getVatTypeE()),
										config.getVatF() == null ? 0 : config.getVatF(),
										getVatTypeValue(config.getVatF(), config.getVatTypeF()),
										config.getVatG() == null ? 0 : config.getVatG(),
										getVatTypeValue(config.getVatG(), config.getVatTypeG()),
										config.getVatH() == null ? 0 : config.getVatH(),
										getVatTypeValue(config.getVatH(), config.getVatTypeH()));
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
	}

	/**
	 * synchronized because both ciphers are shared fields and a Cipher object must not be used by
	 * two threads at once. Input is Base64 text, decoded to bytes, decrypted in one doFinal, and
	 * read as UTF-8. Any failure, such as bad Base64, wrong padding or a wrong key, becomes the
	 * same "Chyba kryptografie" exception with the original cause attached.
	 */
	private synchronized String decrypt(String value) throws Exception {
		if (this.cipherDecrypt == null) {
			throw new Exception("Chyba kryptografie");
		}
		try {
			byte[] cipherText = base64Encoder.decode(value);
			return new String(this.cipherDecrypt.doFinal(cipherText), "UTF8");
		} catch (Exception e) {
			throw new Exception("Chyba kryptografie", e);
		}
	}

	// maps a baud rate to the fiscal module's speed index
	private int getPrinterConnectionType(int connectionType) {
		// Known rates map to 0 to 4, so 38400 gives 2. Any other value is returned as it is, so
		// 4800 gives 4800, which may not be a valid index.
		switch (connectionType) {
			case 9600:
				return 0;
			case 19200:
				return 1;
			case 38400:
				return 2;
			case 57600:
				return 3;
			case 115200:
				return 4;
			default:
				return connectionType;
		}

	}

	/**
	 * Matches the stored printer driver class name exactly and with case, and returns the fiscal
	 * module's printer code. The codes are not contiguous, for example 47 then 50, and 81 then
	 * 101. An unknown name gives -1, and a null type throws NullPointerException.
	 */
	private int getPrinterType(String type) {
		if (type.equals("sk.renbelix.ekasask.printer.driver.SRP350N"))
			return 0;
		if (type.equals("sk.renbelix.ekasask.printer.driver.SRPN350"))
			return 1;
		if (type.equals("sk.renbelix.ekasask.printer.driver.TMT88V"))
			return 9;
		if (type.equals("sk.renbelix.ekasask.printer.driver.PCPOS1_80"))
			return 22;
		if (type.equals("sk.renbelix.ekasask.printer.driver.PCPOS1_57"))
			return 25;
		if (type.equals("sk.renbelix.ekasask.printer.driver.SRP350IIN"))
			return 33;
		if (type.equals("sk.renbelix.ekasask.printer.driver.RONGTA80"))
			return 34;
		if (type.equals("sk.renbelix.ekasask.printer.driver.MarkEETa"))
			return 35;
		if (type.equals("sk.renbelix.ekasask.printer.driver.Modulino"))
			return 36;
		if (type.equals("sk.renbelix.ekasask.printer.driver.SunmiN"))
			return 37;
		if (type.equals("sk.renbelix.ekasask.printer.driver.Gimex"))
			return 38;
		if (type.equals("sk.renbelix.ekasask.printer.driver.Modulino32"))
			return 39;
		if (type.equals("sk.renbelix.ekasask.printer.driver.SRPN350II"))
			return 40;
		if (type.equals("sk.renbelix.ekasask.printer.driver.SPPR310"))
			return 41;
		if (type.equals("sk.renbelix.ekasask.printer.driver.Sam4S"))
			return 42;
		if (type.equals("sk.renbelix.ekasask.printer.driver.SPPR410"))
			return 43;
		if (type.equals("sk.renbelix.ekasask.printer.driver.TMH6000"))
			return 44;
		if (type.equals("sk.renbelix.ekasask.printer.driver.TMT88III"))
			return 45;
		if (type.equals("sk.renbelix.ekasask.printer.driver.TMT20IIA"))
			return 46;
		if (type.equals("sk.renbelix.ekasask.printer.driver.TMT20IIB"))
			return 47;
		if (type.equals("sk.renbelix.ekasask.printer.driver.Universal218012B"))
			return 50;
		if (type.equals("sk.renbelix.ekasask.printer.driver.Universal218012BO"))
			return 51;
		if (type.equals("sk.renbelix.ekasask.printer.driver.Universal218012BQ"))
			return 52;
		if (type.equals("sk.renbelix.ekasask.printer.driver.Universal218012BQO"))
			return 53;
		if (type.equals("sk.renbelix.ekasask.printer.driver.Universal220312B"))
			return 54;
		if (type.equals("sk.renbelix.ekasask.printer.driver.Universal220312BO"))
			return 55;
		if (type.equals("sk.renbelix.ekasask.printer.driver.Universal220312BQ"))
			return 56;
		if (type.equals("sk.renbelix.ekasask.printer.driver.Universal220312BQO"))
			return 57;
		if (type.equals("sk.renbelix.ekasask.printer.driver.Universal318012A"))
			return 58;
		if (type.equals("sk.renbelix.ekasask.printer.driver.Universal318012AO"))
			return 59;
		if (type.equals("sk.renbelix.ekasask.printer.driver.Universal318012AQ"))
			return 60;
		if (type.equals("sk.renbelix.ekasask.printer.driver.Universal318012AQO"))
			return 61;
		if (type.equals("sk.renbelix.ekasask.printer.driver.Universal318012B"))
			return 62;
		if (type.equals("sk.renbelix.ekasask.printer.driver.Universal318012BO"))
			return 63;
		if (type.equals("sk.renbelix.ekasask.printer.driver.Universal318012BQ"))
			return 64;
		if (type.equals("sk.renbelix.ekasask.printer.driver.Universal318012BQO"))
			return 65;
		if (type.equals("sk.renbelix.ekasask.printer.driver.Universal320312A"))
			return 66;
		if (type.equals("sk.renbelix.ekasask.printer.driver.Universal320312AO"))
			return 67;
		if (type.equals("sk.renbelix.ekasask.printer.driver.Universal320312AQ"))
			return 68;
		if (type.equals("sk.renbelix.ekasask.printer.driver.Universal320312AQO"))
			return 69;
		if (type.equals("sk.renbelix.ekasask.printer.driver.Universal320312B"))
			return 70;
		if (type.equals("sk.renbelix.ekasask.printer.driver.Universal320312BO"))
			return 71;
		if (type.equals("sk.renbelix.ekasask.printer.driver.Universal320312BQ"))
			return 72;
		if (type.equals("sk.renbelix.ekasask.printer.driver.Universal320312BQO"))
			return 73;
		if (type.equals("sk.renbelix.ekasask.printer.driver.KML80"))
			return 74;
		if (type.equals("sk.renbelix.ekasask.printer.driver.M2MAX32"))
			return 75;
		if (type.equals("sk.renbelix.ekasask.printer.driver.M2MAX48"))
			return 76;
		if (type.equals("sk.renbelix.ekasask.printer.driver.iMinS1701"))
			return 77;
		if (type.equals("sk.renbelix.ekasask.printer.driver.iMinFALCON"))
			return 78;
		if (type.equals("sk.renbelix.ekasask.printer.driver.iMinD4"))
			return 79;
		if (type.equals("sk.renbelix.ekasask.printer.driver.SRP350III"))
			return 80;
		if (type.equals("sk.renbelix.ekasask.printer.driver.SRP350IIICondense"))
			return 81;
		if (type.equals("sk.renbelix.ekasask.printer.driver.PegasinoFTN"))
			return 101;
		if (type.equals("sk.renbelix.ekasask.printer.driver.BL112N"))
			return 102;
		return -1;
	}

	// fiscal module VAT type code, 0 = not used
	private int getVatTypeValue(Integer vat, VAT_TYPE vatType) {
		// A missing rate always means code 0 whatever its type. Otherwise BASED gives 1, REDUCED 2
		// and FREE 3, and a null vatType with a non-null rate throws NullPointerException in the
		// switch.
		if (vat == null) {
			return 0;
		}
		switch (vatType) {
			case BASED:
				return 1;
			case REDUCED:
				return 2;
			case FREE:
				return 3;
			default:
				return 0;
		}
	}

	/**
	 * Builds one preview line. getVat("B", 10, REDUCED) gives "B: 10 [Znížená ]", with a space
	 * before the bracket, and a null value gives "A: 0 [Nepoužívať]".
	 */
	private String getVat(String vat, Integer value, VAT_TYPE vatType) {
		StringBuilder sb = new StringBuilder();
		sb.append(vat);
		sb.append(": ");
		if (value == null) {
			sb.append(0);
			sb.append(" ");
			sb.append("[Nepoužívať]");
		} else {
			sb.append(value);
			sb.append(" [");
			sb.append(getVatType(vatType));
			sb.append(" ]");
		}
		return sb.toString();
	}

	/**
	 * Slovak display names for the VAT types; any other constant gives an empty string, and a null
	 * type throws in the switch.
	 */
	private String getVatType(VAT_TYPE vatType) {
		switch (vatType) {
			case BASED:
				return "Základná";
			case REDUCED:
				return "Znížená";
			case FREE:
				return "Oslobodená";
			default:
				return "";
		}
	}

	/**
	 * Public so the owning window can reset the panel. true also empties the path and password
	 * fields; false, used by the load thread, keeps them. It always leaves btnImport disabled and
	 * every loaded field null.
	 */
	public void initValues(boolean all) {
		// init all values
		if (all) {
			importFilePathField.setText("");
			importPassField.setText("");
		}
		importData.setText("");

		contentCfg = null;
		contentIdent = null;
		contentAuth = null;
		auth = null;
		ident = null;
		config = null;
		identData = null;
		authData = null;

		btnImport.setEnabled(false);
	}
}
