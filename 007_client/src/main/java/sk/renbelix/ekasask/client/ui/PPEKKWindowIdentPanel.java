/*
 * Builds a fixed-position Swing panel with two upload flows: an authentication file sent with a
 * password, and an identity XML file whose parsed values appear in read-only fields before it can
 * be sent. Both flows choose files through JFileChooser dialogs that share Controller.LAST_DIR as
 * their starting directory. Both read the file as UTF-8 and remove a leading byte order mark from
 * the first line. Choosing or entering an identity path runs validateIdentityData, which stores
 * the text in identityXml, fills or clears the display fields, and enables the identity upload
 * button only when parsing succeeds. Each upload button first checks the active device against the
 * configured devices, calls ppekkWindow.processing(true), runs the Controller send on a new
 * thread, and that thread calls processing(false) when it finishes.
 */
package sk.renbelix.ekasask.client.ui;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;

import sk.renbelix.ekasask.client.application.Controller;
import sk.renbelix.ekasask.localization.Localization;
import sk.renbelix.ekasask.utils.Utility;
import sk.renbelix.ekasask.xmlparser.AuthenticationData;
import sk.renbelix.ekasask.xmlparser.IdentityData;
import sk.renbelix.ekasask.xmlparser.OrganizationUnit;
import sk.renbelix.ekasask.xmlparser.PhysicalAddress;

/**
 * Panel owned by a PPEKKWindow. It reports progress and results only through that window's
 * processing, showOkMessage and showErrorMessage methods, and it sends data only through the
 * Controller.
 */
public class PPEKKWindowIdentPanel extends JPanel
{
    /**
     * Text of the last identity file read by validateIdentityData, with the byte order mark
     * removed and passed through replaceIdentityData. The identity upload thread sends exactly
     * this string. It is overwritten before parsing, so after a failed validation it can hold
     * rejected text, and only the disabled upload button stops that text from being sent.
     */
    private String identityXml;

    /**
     * Supplies the configuration (device list and active device) and performs both sends. The
     * event handlers use it, and so do the background threads they start.
     */
    private Controller controller;
    /**
     * Owning window. It is used to switch the processing state, to report success or errors, and
     * to reach getPanelFm1, whose setVatPayer the identity upload calls.
     */
    private PPEKKWindow ppekkWindow;
    
    // Upload id data
    private JPanel uploadIdDataPanel;
    /**
     * Path of the identity file. validateIdentityData reads this text each time it runs, whether
     * the browse dialog or an Enter key press in the field triggers it.
     */
    private JTextField uploadIdDataPathField;
    /**
     * Starts disabled and is switched only by validateIdentityData: enabled after a successful
     * parse and isValid check, disabled on any failure.
     */
    private JButton uploadIdDataUploadButton;
    private JButton uploadIdDataBrowseButton;
    private JLabel uploadIdDataLabel;
    
    // ID Data Info
    private JPanel idDataInfoPanel;
    private JLabel idDataInfoLabel;
    private JPanel idDataInfoDICPanel;
    private JLabel idDataInfoDICLabel;
    private JTextField idDataInfoDICField;
    private JPanel idDataInfoICOPanel;
    private JTextField idDataInfoICOField;
    private JPanel idDataInfoICDPHPanel;
    private JLabel idDataInfoICDPHLabel;
    /**
     * Read-only. After the identity upload succeeds, its text decides the flag passed to
     * setVatPayer, so it has to show the values of the file held in identityXml.
     */
    private JTextField idDataInfoICDPHField;
    private JPanel idDataInfoNamePanel;
    private JLabel idDataInfoNameLabel;
    private JTextField idDataInfoNameField;
    private JPanel idDataInfoTypePanel;
    private JLabel idDataInfoTypeLabel;
    private JTextField idDataInfoTypeField;
    private JPanel idDataInfoNumberPanel;
    private JLabel idDataInfoNumberLabel;
    private JTextField idDataInfoNumberField;
    
    // ID Address Info
    private JPanel idDataAddressPanel;
    private JLabel idDataAddressLabel;
    private JPanel idDataAddressNamePanel;
    private JLabel idDataAddressNameLabel;
    private JTextField idDataAddressNameField;
    private JPanel idDataAddressCountryPanel;
    private JLabel idDataAddressCountryLabel;
    private JTextField idDataAddressCountryField;
    private JPanel idDataAddressMunicipalityPanel;
    private JLabel idDataAddressMunicipalityLabel;
    private JTextField idDataAddressMunicipalityField;
    private JPanel idDataAddressStreetPanel;
    private JLabel idDataAddressStreetLabel;
    private JTextField idDataAddressStreetField;
    private JPanel idDataAddressBuildingNumberPanel;
    private JLabel idDataAddressBuildingNumberLabel;
    private JTextField idDataAddressBuildingNumberField;
    private JPanel idDataAddressPropertyRegistrationNumberPanel;
    private JLabel idDataAddressPropertyRegistrationNumberLabel;
    private JTextField idDataAddressPropertyRegistrationNumberField;
    private JPanel idDataAddressPostalCodePanel;
    private JLabel idDataAddressPostalCodeLabel;
    private JTextField idDataAddressPostalCodeField;
    
    // ID Billing Address Info
    private JPanel idDataBillingAddressPanel;
    private JLabel idDataBillingAddressLabel;
    private JPanel idDataBillingAddressCountryPanel;
    private JLabel idDataBillingAddressCountryLabel;
    private JTextField idDataBillingAddressCountryField;
    private JPanel idDataBillingAddressMunicipalityPanel;
    private JLabel idDataBillingAddressMunicipalityLabel;
    private JTextField idDataBillingAddressMunicipalityField;
    private JPanel idDataBillingAddressStreetPanel;
    private JLabel idDataBillingAddressStreetLabel;
    private JTextField idDataBillingAddressStreetField;
    private JPanel idDataBillingAddressBuildingNumberPanel;
    private JLabel idDataBillingAddressBuildingNumberLabel;
    private JTextField idDataBillingAddressBuildingNumberField;
    private JPanel idDataBillingAddressPropertyRegistrationNumberPanel;
    private JLabel idDataBillingAddressPropertyRegistrationNumberLabel;
    private JTextField idDataBillingAddressPropertyRegistrationNumberField;
    private JPanel idDataBillingAddressPostalCodePanel;
    private JLabel idDataBillingAddressPostalCodeLabel;
    private JTextField idDataBillingAddressPostalCodeField;
    
    // Autentication
    private JPanel authBorderPanel;
    private JLabel authDataLabel;
    private JButton authBrowseButton;
    private JLabel authPassLabel;
    /**
     * Password sent with the authentication file. chkShowPassword switches its echo char between
     * '*' and none.
     */
    private JPasswordField authPassField;
    /**
     * Path of the authentication file. The upload handler only checks that the file exists, and
     * the worker thread reads the path from this field again when it runs.
     */
    private JTextField authFilePathField;
    private JCheckBox chkShowPassword;
    private JButton authUploadButton;
    
    /**
     * The collaborators are stored before init runs because the listeners registered in init reach
     * controller and ppekkWindow through these fields.
     */
    public PPEKKWindowIdentPanel(Controller controller, PPEKKWindow ppekkWindow)
    {
        this.controller = controller;
        this.ppekkWindow = ppekkWindow;
        
        init();
    }

    /**
     * This method initializes this
     */
    private void init()
    {
        // Null layout: every child below is placed by explicit setBounds or setLocation and
        // setSize, and nothing reflows. The left column at x 10 stacks the authentication, upload
        // and info boxes at y 5, 150 and 255. The right column, at x 408 and 409, holds the
        // address and billing boxes at y 10 and 205.
        this.setLayout(null);
    
        this.authBorderPanel = new JPanel();
        this.authBorderPanel.setBorder(new LineBorder(Color.LIGHT_GRAY));
        // 388 px wide like the other boxes. Children keep 10 px margins: for example, the path
        // field spans 10 to 308 and the browse button spans 318 to 378, which leaves 10 px before
        // the right edge.
        this.authBorderPanel.setBounds(10, 5, 388, 135);
        this.authBorderPanel.setLayout(null);
        this.add(this.authBorderPanel);
        
        // Auth file
        this.authDataLabel = new JLabel(Localization.getString("client.send.authdata"));
        this.authDataLabel.setBounds(10, 11, 200, 14);
        this.authBorderPanel.add(this.authDataLabel);
        
        this.authFilePathField = new JTextField();
        this.authFilePathField.setBounds(10, 40, 298, 20);
        this.authBorderPanel.add(this.authFilePathField);
        // Under a null layout the explicit bounds set the size, so the column count only affects
        // the preferred size.
        this.authFilePathField.setColumns(10);
        
        this.authBrowseButton = new JButton("...");
        this.authBrowseButton.setBounds(318, 37, 60, 26);
        this.authBorderPanel.add(this.authBrowseButton);

        // Auth password
        this.authPassLabel = new JLabel(Localization.getString("client.send.authpass"));
        this.authPassLabel.setBounds(10, 70, 140, 14);
        this.authBorderPanel.add(this.authPassLabel);

        this.authPassField = new JPasswordField();
        // Masked by default. The checkbox listener below restores this same '*' when the box is
        // cleared.
        this.authPassField.setEchoChar('*');
        this.authPassField.setBounds(160, 67, 190, 20);
        this.authBorderPanel.add(this.authPassField);
        this.authPassField.setColumns(10);

        this.chkShowPassword = new JCheckBox();
        this.chkShowPassword.setToolTipText(Localization.getString("client.send.auth_show_password"));
        // Sits right after the password field, which ends at 160 + 190 = 350, with a 5 px gap.
        this.chkShowPassword.setBounds(355, 67, 20, 20);
        this.authBorderPanel.add(this.chkShowPassword);
        
        this.chkShowPassword.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // A zero echo char makes JPasswordField show the typed characters in clear text,
                // and any other char masks them.
                if (chkShowPassword.isSelected())
                    authPassField.setEchoChar((char)0);
                else
                    authPassField.setEchoChar('*');
            }
        });
        
        // Auth upload
        this.authUploadButton = new JButton(Localization.getString("client.send.authsend"));
        // Lower right corner of the box: 288 + 90 = 378, 10 px from the right edge, and 100 + 26 =
        // 126, inside the 135 px height.
        this.authUploadButton.setBounds(288, 100, 90, 26);
        this.authBorderPanel.add(this.authUploadButton);
        
        this.authBrowseButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // A new chooser is made on each click. Only Controller.LAST_DIR carries the last
                // directory between this dialog and the identity browse dialog.
                JFileChooser browser = new JFileChooser();
                browser.setCurrentDirectory(Controller.LAST_DIR);
                browser.setVisible(true);
                // Cancelling or closing the dialog leaves both the path field and LAST_DIR
                // unchanged.
                if (browser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION)
                    return;
                authFilePathField.setText(browser.getSelectedFile().getPath());
                // The directory is remembered only after an approved selection.
                Controller.LAST_DIR = browser.getCurrentDirectory();
            }
        });
        
        this.authUploadButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Silent return: unless Utility.arrayContains finds the active device in the
                // configured device list, nothing is sent and no message appears.
                if (!Utility.arrayContains(controller.getConfiguration().getDevices(), controller.getConfiguration().getActiveDevice()))
                    return;
                
                // Only existence is checked here. A directory or unreadable file passes this
                // check, then fails inside the thread and ends in showErrorMessage.
                File file = new File(authFilePathField.getText());
    
                if (!file.exists())
                    return;
                
                // Set on the event thread before the worker starts. The worker's finally block is
                // the only place that clears it, so every exit from run ends processing, including
                // the early return after an invalid file.
                ppekkWindow.processing(true);
                
                // Reading, parsing and sending happen off the event thread, so the window keeps
                // handling events while processing is shown.
                Thread t = new Thread(new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            // Opens the path from the field's current text rather than reusing the
                            // File checked above, and decodes it as UTF-8.
                            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(authFilePathField.getText()), "UTF8"));
                                
                            String line = null;
                            StringBuilder stringBuilder = new StringBuilder();
                            // Each line is joined again with the platform separator, including
                            // after the last line. On Windows, a file 'a' LF 'b' becomes 'a' CR LF
                            // 'b' CR LF.
                            String ls = System.getProperty("line.separator");
                    
                            try
                            {
                                // True only for the first line, which is the only place a byte
                                // order mark is handled.
                                boolean fl = true;
                                
                                while ((line = reader.readLine()) != null)
                                {
                                    if (fl)
                                    {
                                        // The reader decodes a byte order mark to the character
                                        // U+FEFF. Encoding the line back to UTF-8 turns it into
                                        // the bytes EF BB BF at the start.
                                        byte[] b = line.getBytes("UTF8");
                                        
                                        // The mark is removed only when the line has more than
                                        // three bytes. For example, EF BB BF followed by '<?xml'
                                        // is 8 bytes and is rebuilt from byte 3 as '<?xml'. A
                                        // first line holding only the mark is kept as it is.
                                        if (b.length > 3)
                                        {
                                            if (b[0] == (byte)0xEF && b[1] == (byte)0xBB && b[2] == (byte)0xBF)
                                                line = new String(b, 3, b.length - 3, "UTF8");
                                        }
                                        
                                        fl = false;
                                    }
                                    
                                    stringBuilder.append(line);
                                    stringBuilder.append(ls);
                                }
                            }
                            finally
                            {
                                // Closed even when reading throws. The exception still reaches the
                                // outer catch and showErrorMessage.
                                reader.close();
                            }
                    
                            // The joined text is parsed only as a check. The string passed to
                            // sendAuthentication comes from the same builder, so the text that was
                            // checked and the text that is sent are identical.
                            AuthenticationData data = new AuthenticationData(stringBuilder.toString());
                            
                            // On a failed parse the user sees a warning and nothing is sent. The
                            // return still runs the finally block that clears processing.
                            if (!data.parse())
                            {
                                JOptionPane.showMessageDialog(null, Localization.getString("client.send.invalid_auth_file_message"), Localization.getString("client.send.invalid_auth_file_title"), JOptionPane.WARNING_MESSAGE);
                                return;
                            }
                            
                            // The password is read from the field at this moment, on the worker
                            // thread, and turned into a String. The active device is fetched again
                            // from the configuration.
                            controller.sendAuthentication(stringBuilder.toString(),
                                                          new String(authPassField.getPassword()),
                                                          controller.getConfiguration().getActiveDevice());
                            
                            // Reached only if sendAuthentication returned without throwing.
                            ppekkWindow.showOkMessage();

                            // Reset only after a successful send. An exception skips this call and
                            // goes to showErrorMessage.
                            controller.resetStatusCounter();
                        }
                        catch (Exception ex)
                        {
                            // Catches any Exception from reading, parsing or sending and hands it
                            // to the window for display.
                            ppekkWindow.showErrorMessage(ex);
                        }
                        finally
                        {
                            ppekkWindow.processing(false);
                        }
                    }
                });

                // start returns at once, so the click handler ends while the worker is still
                // running.
                t.start();
            }
        });
        
        // Upload ID panel
        uploadIdDataPanel = new JPanel();
        uploadIdDataPanel.setBorder(new LineBorder(Color.LIGHT_GRAY));
        // Starts at y 150, 10 px below the authentication box, which ends at 5 + 135 = 140.
        uploadIdDataPanel.setBounds(10, 150, 388, 95);
        this.add(uploadIdDataPanel);
        uploadIdDataPanel.setLayout(null);
        
        uploadIdDataLabel = new JLabel(Localization.getString("client.send.iduploadlabel"));
        uploadIdDataLabel.setBounds(10, 10, 368, 14);
        uploadIdDataPanel.add(uploadIdDataLabel);
        
        uploadIdDataPathField = new JTextField();
        uploadIdDataPathField.setBounds(10, 35, 298, 20);
        uploadIdDataPanel.add(uploadIdDataPathField);
        uploadIdDataPathField.setColumns(10);
        
        uploadIdDataBrowseButton = new JButton("...");
        uploadIdDataBrowseButton.setBounds(318, 32, 60, 26);
        uploadIdDataPanel.add(uploadIdDataBrowseButton);
        
        uploadIdDataUploadButton = new JButton(Localization.getString("client.send.idupload"));
        // Disabled until validateIdentityData accepts a file, so identityXml cannot be sent before
        // it holds parsed, valid text.
        uploadIdDataUploadButton.setEnabled(false);
        uploadIdDataUploadButton.setBounds(288, 60, 90, 26);
        uploadIdDataPanel.add(uploadIdDataUploadButton);
        
        // ID data info panel
        idDataInfoPanel = new JPanel();
        idDataInfoPanel.setBorder(new LineBorder(Color.LIGHT_GRAY));
        // 185 px tall, which fits six 19 px rows from y 31; the last row ends at 154 + 19 = 173.
        idDataInfoPanel.setBounds(10, 255, 388, 185);
        this.add(idDataInfoPanel);
        idDataInfoPanel.setLayout(null);
        
        idDataInfoLabel = new JLabel(Localization.getString("client.send.iddata"));
        idDataInfoLabel.setSize(368, 14);
        idDataInfoLabel.setLocation(10, 10);
        idDataInfoPanel.add(idDataInfoLabel);
        
        // ID data info DIC panel
        idDataInfoDICPanel = new JPanel();
        idDataInfoDICPanel.setLocation(10, 31);
        idDataInfoDICPanel.setSize(368, 19);
        idDataInfoPanel.add(idDataInfoDICPanel);
        idDataInfoDICPanel.setLayout(null);
        
        idDataInfoDICLabel = new JLabel(Localization.getString("client.send.iddata.dic"));
        // Each row is a 368 px null-layout panel: the label at x 0 with width 168, a 10 px gap,
        // then the field at x 178 with width 190, ending at 368. Inside the 388 px box this leaves
        // 10 px on each side.
        idDataInfoDICLabel.setBounds(0, 0, 168, 19);
        idDataInfoDICPanel.add(idDataInfoDICLabel);
        
        idDataInfoDICField = new JTextField();
        idDataInfoDICField.setBounds(178, 0, 190, 19);
        // Read-only like every identity display field. Only validateIdentityData writes to them.
        idDataInfoDICField.setEditable(false);
        idDataInfoDICPanel.add(idDataInfoDICField);
        idDataInfoDICField.setColumns(10);
        
        // ID data info ICO panel
        idDataInfoICOPanel = new JPanel();
        idDataInfoICOPanel.setLocation(10, 55);
        idDataInfoICOPanel.setSize(368, 19);
        idDataInfoPanel.add(idDataInfoICOPanel);
        idDataInfoICOPanel.setLayout(null);
        
        // A local variable, since nothing after this row needs to reach the label.
        JLabel idDataInfoICOLabel = new JLabel(Localization.getString("client.send.iddata.ico"));
        idDataInfoICOLabel.setBounds(0, 0, 168, 19);
        idDataInfoICOPanel.add(idDataInfoICOLabel);
        
        idDataInfoICOField = new JTextField();
        idDataInfoICOField.setBounds(178, 0, 190, 19);
        idDataInfoICOField.setEditable(false);
        idDataInfoICOPanel.add(idDataInfoICOField);
        idDataInfoICOField.setColumns(10);
        
        // ID data info ICDPH panel
        idDataInfoICDPHPanel = new JPanel();
        idDataInfoICDPHPanel.setLocation(10, 79);
        idDataInfoICDPHPanel.setSize(368, 19);
        idDataInfoPanel.add(idDataInfoICDPHPanel);
        idDataInfoICDPHPanel.setLayout(null);
        
        idDataInfoICDPHLabel = new JLabel(Localization.getString("client.send.iddata.icdph"));
        idDataInfoICDPHLabel.setBounds(0, 0, 168, 19);
        idDataInfoICDPHPanel.add(idDataInfoICDPHLabel);
        
        idDataInfoICDPHField = new JTextField();
        idDataInfoICDPHField.setBounds(178, 0, 190, 19);
        idDataInfoICDPHField.setEditable(false);
        idDataInfoICDPHPanel.add(idDataInfoICDPHField);
        idDataInfoICDPHField.setColumns(10);
        
        // ID data info name panel
        idDataInfoNamePanel = new JPanel();
        idDataInfoNamePanel.setLocation(10, 104);
        idDataInfoNamePanel.setSize(368, 19);
        idDataInfoPanel.add(idDataInfoNamePanel);
        idDataInfoNamePanel.setLayout(null);
        
        idDataInfoNameLabel = new JLabel(Localization.getString("client.send.iddata.name"));
        idDataInfoNameLabel.setBounds(0, 0, 168, 19);
        idDataInfoNamePanel.add(idDataInfoNameLabel);
        
        idDataInfoNameField = new JTextField();
        idDataInfoNameField.setBounds(178, 0, 190, 19);
        idDataInfoNameField.setEditable(false);
        idDataInfoNamePanel.add(idDataInfoNameField);
        idDataInfoNameField.setColumns(10);
        
        // ID data info type panel
        idDataInfoTypePanel = new JPanel();
        idDataInfoTypePanel.setLocation(10, 129);
        idDataInfoTypePanel.setSize(368, 19);
        idDataInfoTypePanel.setLayout(null);
        idDataInfoPanel.add(idDataInfoTypePanel);
        
        idDataInfoTypeLabel = new JLabel(Localization.getString("client.send.iddata.type"));
        idDataInfoTypeLabel.setBounds(0, 0, 168, 19);
        idDataInfoTypePanel.add(idDataInfoTypeLabel);
        
        idDataInfoTypeField = new JTextField();
        idDataInfoTypeField.setBounds(178, 0, 190, 19);
        idDataInfoTypeField.setEditable(false);
        idDataInfoTypePanel.add(idDataInfoTypeField);
        idDataInfoTypeField.setColumns(10);

        // ID data info number panel
        idDataInfoNumberPanel = new JPanel();
        idDataInfoNumberPanel.setLocation(10, 154);
        idDataInfoNumberPanel.setSize(368, 19);
        idDataInfoNumberPanel.setLayout(null);
        idDataInfoPanel.add(idDataInfoNumberPanel);

        idDataInfoNumberLabel = new JLabel(Localization.getString("client.send.iddata.number"));
        idDataInfoNumberLabel.setBounds(0, 0, 168, 19);
        idDataInfoNumberPanel.add(idDataInfoNumberLabel);

        idDataInfoNumberField = new JTextField();
        idDataInfoNumberField.setBounds(178, 0, 190, 19);
        idDataInfoNumberField.setEditable(false);
        idDataInfoNumberPanel.add(idDataInfoNumberField);
        idDataInfoNumberField.setColumns(10);
        
        // ID address panel
        idDataAddressPanel = new JPanel();
        idDataAddressPanel.setBorder(new LineBorder(Color.LIGHT_GRAY));
        // Right column: x 409 lies just past the left boxes, which end at 10 + 388 = 398.
        idDataAddressPanel.setBounds(409, 10, 388, 185);
        this.add(idDataAddressPanel);
        idDataAddressPanel.setLayout(null);
         
        idDataAddressLabel = new JLabel(Localization.getString("client.send.idaddress"));
        idDataAddressLabel.setSize(368, 14);
        idDataAddressLabel.setLocation(10, 10);
        idDataAddressPanel.add(idDataAddressLabel);
        
        // Address name panel
        idDataAddressNamePanel = new JPanel();
        idDataAddressNamePanel.setLocation(10, 31);
        // Address rows are 21 px apart (31, 52, 73 and on to 157), so seven rows fit. The last
        // ends at 157 + 19 = 176, inside the 185 px box.
        idDataAddressNamePanel.setSize(368, 19);
        idDataAddressNamePanel.setLayout(null);
        idDataAddressPanel.add(idDataAddressNamePanel);
        
        idDataAddressNameLabel = new JLabel(Localization.getString("client.send.idaddress.name"));
        idDataAddressNameLabel.setBounds(0, 0, 168, 19);
        idDataAddressNamePanel.add(idDataAddressNameLabel);
        
        idDataAddressNameField = new JTextField();
        idDataAddressNameField.setBounds(178, 0, 190, 19);
        idDataAddressNameField.setEditable(false);
        idDataAddressNamePanel.add(idDataAddressNameField);
        idDataAddressNameField.setColumns(10);
        
        // Address country panel
        idDataAddressCountryPanel = new JPanel();
        idDataAddressCountryPanel.setLocation(10, 52);
        idDataAddressCountryPanel.setSize(368, 19);
        idDataAddressCountryPanel.setLayout(null);
        idDataAddressPanel.add(idDataAddressCountryPanel);
        
        idDataAddressCountryLabel = new JLabel(Localization.getString("client.send.idaddress.country"));
        idDataAddressCountryLabel.setBounds(0, 0, 168, 19);
        idDataAddressCountryPanel.add(idDataAddressCountryLabel);
        
        idDataAddressCountryField = new JTextField();
        idDataAddressCountryField.setBounds(178, 0, 190, 19);
        idDataAddressCountryField.setEditable(false);
        idDataAddressCountryPanel.add(idDataAddressCountryField);
        idDataAddressCountryField.setColumns(10);
        
        // Address municipality panel
        idDataAddressMunicipalityPanel = new JPanel();
        idDataAddressMunicipalityPanel.setLocation(10, 73);
        idDataAddressMunicipalityPanel.setSize(368, 19);
        idDataAddressMunicipalityPanel.setLayout(null);
        idDataAddressPanel.add(idDataAddressMunicipalityPanel);
        
        idDataAddressMunicipalityLabel = new JLabel(Localization.getString("client.send.idaddress.municipality"));
        idDataAddressMunicipalityLabel.setBounds(0, 0, 168, 19);
        idDataAddressMunicipalityPanel.add(idDataAddressMunicipalityLabel);
        
        idDataAddressMunicipalityField = new JTextField();
        idDataAddressMunicipalityField.setBounds(178, 0, 190, 19);
        idDataAddressMunicipalityField.setEditable(false);
        idDataAddressMunicipalityPanel.add(idDataAddressMunicipalityField);
        idDataAddressMunicipalityField.setColumns(10);
        
        // Address street panel
        idDataAddressStreetPanel = new JPanel();
        idDataAddressStreetPanel.setLocation(10, 94);
        idDataAddressStreetPanel.setSize(368, 19);
        idDataAddressStreetPanel.setLayout(null);
        idDataAddressPanel.add(idDataAddressStreetPanel);
        
        idDataAddressStreetLabel = new JLabel(Localization.getString("client.send.idaddress.street"));
        idDataAddressStreetLabel.setBounds(0, 0, 168, 19);
        idDataAddressStreetPanel.add(idDataAddressStreetLabel);
        
        idDataAddressStreetField = new JTextField();
        idDataAddressStreetField.setBounds(178, 0, 190, 19);
        idDataAddressStreetField.setEditable(false);
        idDataAddressStreetPanel.add(idDataAddressStreetField);
        idDataAddressStreetField.setColumns(10);
        
        // Address building number panel
        idDataAddressBuildingNumberPanel = new JPanel();
        idDataAddressBuildingNumberPanel.setLocation(10, 115);
        idDataAddressBuildingNumberPanel.setSize(368, 19);
        idDataAddressBuildingNumberPanel.setLayout(null);
        idDataAddressPanel.add(idDataAddressBuildingNumberPanel);
        
        idDataAddressBuildingNumberLabel = new JLabel(Localization.getString("client.send.idaddress.buildingnumber"));
        idDataAddressBuildingNumberLabel.setBounds(0, 0, 168, 19);
        idDataAddressBuildingNumberPanel.add(idDataAddressBuildingNumberLabel);
        
        idDataAddressBuildingNumberField = new JTextField();
        idDataAddressBuildingNumberField.setBounds(178, 0, 190, 19);
        idDataAddressBuildingNumberField.setEditable(false);
        idDataAddressBuildingNumberPanel.add(idDataAddressBuildingNumberField);
        idDataAddressBuildingNumberField.setColumns(10);
        
        // Address property registration number panel
        idDataAddressPropertyRegistrationNumberPanel = new JPanel();
        idDataAddressPropertyRegistrationNumberPanel.setLocation(10, 136);
        idDataAddressPropertyRegistrationNumberPanel.setSize(368, 19);
        idDataAddressPropertyRegistrationNumberPanel.setLayout(null);
        idDataAddressPanel.add(idDataAddressPropertyRegistrationNumberPanel);
        
        idDataAddressPropertyRegistrationNumberLabel = new JLabel(Localization.getString("client.send.idaddress.propertyregnum"));
        idDataAddressPropertyRegistrationNumberLabel.setBounds(0, 0, 168, 19);
        idDataAddressPropertyRegistrationNumberPanel.add(idDataAddressPropertyRegistrationNumberLabel);
        
        idDataAddressPropertyRegistrationNumberField = new JTextField();
        idDataAddressPropertyRegistrationNumberField.setBounds(178, 0, 190, 19);
        idDataAddressPropertyRegistrationNumberField.setEditable(false);
        idDataAddressPropertyRegistrationNumberPanel.add(idDataAddressPropertyRegistrationNumberField);
        idDataAddressPropertyRegistrationNumberField.setColumns(10);
        
        // Address postal code panel
        idDataAddressPostalCodePanel = new JPanel();
        idDataAddressPostalCodePanel.setSize(368, 19);
        idDataAddressPostalCodePanel.setLocation(10, 157);
        idDataAddressPostalCodePanel.setLayout(null);
        idDataAddressPanel.add(idDataAddressPostalCodePanel);
        
        idDataAddressPostalCodeLabel = new JLabel(Localization.getString("client.send.idaddress.postalcode"));
        idDataAddressPostalCodeLabel.setBounds(0, 0, 168, 19);
        idDataAddressPostalCodePanel.add(idDataAddressPostalCodeLabel);
        
        idDataAddressPostalCodeField = new JTextField();
        idDataAddressPostalCodeField.setBounds(178, 0, 190, 19);
        idDataAddressPostalCodeField.setEditable(false);
        idDataAddressPostalCodePanel.add(idDataAddressPostalCodeField);
        idDataAddressPostalCodeField.setColumns(10);
        
        // ID billing address panel 
        idDataBillingAddressPanel = new JPanel();
        idDataBillingAddressPanel.setBorder(new LineBorder(Color.LIGHT_GRAY));
        // x 408 is one pixel left of the address box. y 205 is 10 px below that box, which ends at
        // 10 + 185 = 195.
        idDataBillingAddressPanel.setBounds(408, 205, 388, 185);
        this.add(idDataBillingAddressPanel);
        idDataBillingAddressPanel.setLayout(null);

        idDataBillingAddressLabel = new JLabel(Localization.getString("client.send.idbillingaddress"));
        idDataBillingAddressLabel.setSize(368, 14);
        idDataBillingAddressLabel.setLocation(10, 10);
        idDataBillingAddressPanel.add(idDataBillingAddressLabel);
        
        // Billing address country panel
        idDataBillingAddressCountryPanel = new JPanel();
        // The billing box has no name row, so its six rows are 24 px apart, from y 31 to 151.
        idDataBillingAddressCountryPanel.setLocation(10, 31);
        idDataBillingAddressCountryPanel.setSize(368, 19);
        idDataBillingAddressCountryPanel.setLayout(null);
        idDataBillingAddressPanel.add(idDataBillingAddressCountryPanel);

        idDataBillingAddressCountryLabel = new JLabel(Localization.getString("client.send.idbillingaddress.country"));
        idDataBillingAddressCountryLabel.setBounds(0, 0, 168, 19);
        idDataBillingAddressCountryPanel.add(idDataBillingAddressCountryLabel);

        idDataBillingAddressCountryField = new JTextField();
        idDataBillingAddressCountryField.setBounds(178, 0, 190, 19);
        idDataBillingAddressCountryField.setEditable(false);
        idDataBillingAddressCountryPanel.add(idDataBillingAddressCountryField);
        idDataBillingAddressCountryField.setColumns(10);
        
        // Billing address municipality panel
        idDataBillingAddressMunicipalityPanel = new JPanel();
        idDataBillingAddressMunicipalityPanel.setSize(368, 19);
        idDataBillingAddressMunicipalityPanel.setLocation(10, 55);
        idDataBillingAddressMunicipalityPanel.setLayout(null);
        idDataBillingAddressPanel.add(idDataBillingAddressMunicipalityPanel);

        idDataBillingAddressMunicipalityLabel = new JLabel(Localization.getString("client.send.idbillingaddress.municipality"));
        idDataBillingAddressMunicipalityLabel.setBounds(0, 0, 168, 19);
        idDataBillingAddressMunicipalityPanel.add(idDataBillingAddressMunicipalityLabel);

        idDataBillingAddressMunicipalityField = new JTextField();
        idDataBillingAddressMunicipalityField.setBounds(178, 0, 190, 19);
        idDataBillingAddressMunicipalityField.setEditable(false);
        idDataBillingAddressMunicipalityPanel.add(idDataBillingAddressMunicipalityField);
        idDataBillingAddressMunicipalityField.setColumns(10);
        
        // Billing address street panel
        idDataBillingAddressStreetPanel = new JPanel();
        idDataBillingAddressStreetPanel.setSize(368, 19);
        idDataBillingAddressStreetPanel.setLocation(10, 79);
        idDataBillingAddressStreetPanel.setLayout(null);
        idDataBillingAddressPanel.add(idDataBillingAddressStreetPanel);

        idDataBillingAddressStreetLabel = new JLabel(Localization.getString("client.send.idbillingaddress.street"));
        idDataBillingAddressStreetLabel.setBounds(0, 0, 168, 19);
        idDataBillingAddressStreetPanel.add(idDataBillingAddressStreetLabel);

        idDataBillingAddressStreetField = new JTextField();
        idDataBillingAddressStreetField.setBounds(178, 0, 190, 19);
        idDataBillingAddressStreetField.setEditable(false);
        idDataBillingAddressStreetPanel.add(idDataBillingAddressStreetField);
        idDataBillingAddressStreetField.setColumns(10);
        
        // Billing address building number panel
        idDataBillingAddressBuildingNumberPanel = new JPanel();
        idDataBillingAddressBuildingNumberPanel.setSize(368, 19);
        idDataBillingAddressBuildingNumberPanel.setLocation(10, 103);
        idDataBillingAddressBuildingNumberPanel.setLayout(null);
        idDataBillingAddressPanel.add(idDataBillingAddressBuildingNumberPanel);

        idDataBillingAddressBuildingNumberLabel = new JLabel(Localization.getString("client.send.idbillingaddress.buildingnumber"));
        idDataBillingAddressBuildingNumberLabel.setBounds(0, 0, 168, 19);
        idDataBillingAddressBuildingNumberPanel.add(idDataBillingAddressBuildingNumberLabel);

        idDataBillingAddressBuildingNumberField = new JTextField();
        idDataBillingAddressBuildingNumberField.setBounds(178, 0, 190, 19);
        idDataBillingAddressBuildingNumberField.setEditable(false);
        idDataBillingAddressBuildingNumberPanel.add(idDataBillingAddressBuildingNumberField);
        idDataBillingAddressBuildingNumberField.setColumns(10);
        
        // Billing address property registration number panel
        idDataBillingAddressPropertyRegistrationNumberPanel = new JPanel();
        idDataBillingAddressPropertyRegistrationNumberPanel.setLocation(10, 127);
        idDataBillingAddressPropertyRegistrationNumberPanel.setSize(368, 19);
        idDataBillingAddressPropertyRegistrationNumberPanel.setLayout(null);
        idDataBillingAddressPanel.add(idDataBillingAddressPropertyRegistrationNumberPanel);

        idDataBillingAddressPropertyRegistrationNumberLabel = new JLabel(Localization.getString("client.send.idbillingaddress.propertyregnum"));
        idDataBillingAddressPropertyRegistrationNumberLabel.setBounds(0, 0, 168, 19);
        idDataBillingAddressPropertyRegistrationNumberPanel.add(idDataBillingAddressPropertyRegistrationNumberLabel);

        idDataBillingAddressPropertyRegistrationNumberField = new JTextField();
        idDataBillingAddressPropertyRegistrationNumberField.setBounds(178, 0, 190, 19);
        idDataBillingAddressPropertyRegistrationNumberField.setEditable(false);
        idDataBillingAddressPropertyRegistrationNumberPanel.add(idDataBillingAddressPropertyRegistrationNumberField);
        idDataBillingAddressPropertyRegistrationNumberField.setColumns(10);
        
        // Billing address postal code panel
        idDataBillingAddressPostalCodePanel = new JPanel();
        idDataBillingAddressPostalCodePanel.setSize(368, 19);
        idDataBillingAddressPostalCodePanel.setLocation(10, 151);
        idDataBillingAddressPostalCodePanel.setLayout(null);
        idDataBillingAddressPanel.add(idDataBillingAddressPostalCodePanel);

        idDataBillingAddressPostalCodeLabel = new JLabel(Localization.getString("client.send.idbillingaddress.postalcode"));
        idDataBillingAddressPostalCodeLabel.setBounds(0, 0, 168, 19);
        idDataBillingAddressPostalCodePanel.add(idDataBillingAddressPostalCodeLabel);
        
        idDataBillingAddressPostalCodeField = new JTextField();
        idDataBillingAddressPostalCodeField.setBounds(178, 0, 190, 19);
        idDataBillingAddressPostalCodeField.setEditable(false);
        idDataBillingAddressPostalCodePanel.add(idDataBillingAddressPostalCodeField);
        idDataBillingAddressPostalCodeField.setColumns(10);
        
        // Upload id data listeners
        uploadIdDataBrowseButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                JFileChooser browser = new JFileChooser();
                // Same chooser flow as the authentication browse button, except that LAST_DIR is
                // stored before the path is written and the chosen file is validated at once.
                browser.setCurrentDirectory(Controller.LAST_DIR);
                browser.setVisible(true);
                if (browser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION)
                    return;

                Controller.LAST_DIR = browser.getCurrentDirectory();
                
                String path = browser.getSelectedFile().getPath();
                
                uploadIdDataPathField.setText(path);
                
                // Runs on the event thread, so the file is read and parsed before this handler
                // returns, and any warning dialog opens first.
                validateIdentityData();
            }
        });
        
        // JTextField fires an action when Enter is pressed, so a typed path goes through the same
        // validation as a chosen one.
        uploadIdDataPathField.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Calls the outer panel's method and does the same validation as after browsing.
                PPEKKWindowIdentPanel.this.validateIdentityData();
            }
        });
        
        uploadIdDataUploadButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Same silent device check as the authentication upload. The file is not read
                // again, because identityXml already holds the validated text.
                if (!Utility.arrayContains(controller.getConfiguration().getDevices(), controller.getConfiguration().getActiveDevice()))
                    return;

                ppekkWindow.processing(true);
                
                Thread t = new Thread(new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            // Sends the stored identityXml rather than the current file contents.
                            // Changes made to the file after validation are sent only after it is
                            // validated again.
                            controller.sendIdentity(identityXml, controller.getConfiguration().getActiveDevice());
                            // Taken from the display field that validateIdentityData filled. Any
                            // non-empty ICDPH text gives true, and an empty field gives false.
                            boolean platcaDph = !idDataInfoICDPHField.getText().equals("");
                            // Runs only after sendIdentity returns normally. A thrown exception
                            // skips this call and showOkMessage and goes to showErrorMessage.
                            ppekkWindow.getPanelFm1().setVatPayer(platcaDph);
                            ppekkWindow.showOkMessage();
                        }
                        catch (Exception ex)
                        {
                            ppekkWindow.showErrorMessage(ex);
                        }
                        finally
                        {
                            // Always runs, so the window leaves its processing state whether the
                            // send succeeded or threw.
                            ppekkWindow.processing(false);
                        }
                    }
                });

                // Like the authentication upload, the handler returns at once while the worker
                // sends.
                t.start();
            }
        });
    }
    
    /**
     * Reads the file named in uploadIdDataPathField and stores its text in identityXml. When
     * IdentityData parses and validates that text, the method copies the values into the read-only
     * fields and enables the upload button. Otherwise it clears every field, disables the button
     * and shows a warning. It is public and runs on the caller's thread, so callers on the event
     * thread wait for the read and for any dialog.
     */
    public void validateIdentityData()
    {
        try
        {
            // An empty or missing path makes FileInputStream throw, which ends in the catch branch
            // with the same warning as an invalid file.
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(uploadIdDataPathField.getText()), "UTF8"));
            
            String line = null;
            StringBuilder stringBuilder = new StringBuilder();
            String ls = System.getProperty("line.separator");
    
            try
            {
                // Same first-line byte order mark removal as the authentication reader, including
                // the rule that the line must be longer than three bytes.
                boolean fl = true;
                
                while ((line = reader.readLine()) != null)
                {
                    if (fl)
                    {
                        byte[] b = line.getBytes("UTF8");
                        
                        if (b.length > 3)
                        {
                            if (b[0] == (byte)0xEF && b[1] == (byte)0xBB && b[2] == (byte)0xBF)
                                line = new String(b, 3, b.length - 3, "UTF8");
                        }

                        fl = false;
                    }
                    
                    stringBuilder.append(line);
                    stringBuilder.append(ls);
                }
            }
            finally
            {
                reader.close();
            }
    
            // Stored before parsing, so the field changes even if the file is then rejected.
            identityXml = stringBuilder.toString();
            // replaceIdentityData returns its input unchanged, so the text that is parsed, shown
            // and later sent is the file text itself.
            identityXml = replaceIdentityData(identityXml);
            
            // Parsovanie dat z aktualneho identity.xml
            
            IdentityData data = new IdentityData(identityXml);
            
            // Validacia ID dat
            
            if (data.parse() && data.isValid())
            {
                // Zobrazenie ID dat
    
                OrganizationUnit organizationUnit = data.getOrganizationUnit();
                // The organization unit can be absent. Its address then counts as absent too, so
                // the address rows are cleared below instead of read.
                PhysicalAddress ouPhysicalAddress = organizationUnit == null ? null : organizationUnit.getPhysicalAddress();
                // The address held directly on the identity data fills the billing rows, and the
                // unit's own address fills the address rows.
                PhysicalAddress physicalAddress = data.getPhysicalAddress();
                
                // Each value passes through the client-side Utility.nullOrValue before display.
                // That class needs its full name because the imported Utility is a different class
                // with the same simple name.
                idDataInfoDICField.setText(sk.renbelix.ekasask.client.utils.Utility.nullOrValue(data.getDic()));
                idDataInfoICOField.setText(sk.renbelix.ekasask.client.utils.Utility.nullOrValue(data.getIco()));
                idDataInfoICDPHField.setText(sk.renbelix.ekasask.client.utils.Utility.nullOrValue(data.getIcdph()));
                idDataInfoNameField.setText(sk.renbelix.ekasask.client.utils.Utility.nullOrValue(data.getCorporateBodyFullName()));
                
                // Type, number and address name all come from the organization unit, so all three
                // are blanked together when it is missing.
                if (organizationUnit == null)
                {
                    idDataInfoTypeField.setText("");
                    idDataInfoNumberField.setText("");
                    idDataAddressNameField.setText("");
                }
                else
                {
                    // The cash register type is shown by the name of its enum constant.
                    idDataInfoTypeField.setText(sk.renbelix.ekasask.client.utils.Utility.nullOrValue(organizationUnit.getCashRegisterType().name()));
                    idDataInfoNumberField.setText(sk.renbelix.ekasask.client.utils.Utility.nullOrValue(organizationUnit.getCashRegisterCode()));
                    idDataAddressNameField.setText(sk.renbelix.ekasask.client.utils.Utility.nullOrValue(organizationUnit.getOrganizationUnitName()));
                }
                
                // Cleared rather than left alone, so values from an earlier file never stay next
                // to data from the current one.
                if (ouPhysicalAddress == null)
                {
                    idDataAddressCountryField.setText("");
                    idDataAddressMunicipalityField.setText("");
                    idDataAddressStreetField.setText("");
                    idDataAddressBuildingNumberField.setText("");
                    idDataAddressPropertyRegistrationNumberField.setText("");
                    idDataAddressPostalCodeField.setText("");
                }
                else
                {
                    idDataAddressCountryField.setText(sk.renbelix.ekasask.client.utils.Utility.nullOrValue(ouPhysicalAddress.getCountry()));
                    idDataAddressMunicipalityField.setText(sk.renbelix.ekasask.client.utils.Utility.nullOrValue(ouPhysicalAddress.getMunicipality()));
                    idDataAddressStreetField.setText(sk.renbelix.ekasask.client.utils.Utility.nullOrValue(ouPhysicalAddress.getStreetName()));
                    idDataAddressBuildingNumberField.setText(sk.renbelix.ekasask.client.utils.Utility.nullOrValue(ouPhysicalAddress.getBuildingNumber()));
                    idDataAddressPropertyRegistrationNumberField.setText(sk.renbelix.ekasask.client.utils.Utility.nullOrValue(ouPhysicalAddress.getPropertyRegistrationNumber()));
                    idDataAddressPostalCodeField.setText(sk.renbelix.ekasask.client.utils.Utility.nullOrValue(ouPhysicalAddress.getPostalCode()));
                }
                
                // Same clearing rule for the billing rows when the identity data has no address of
                // its own.
                if (physicalAddress == null)
                {
                    idDataBillingAddressCountryField.setText("");
                    idDataBillingAddressMunicipalityField.setText("");
                    idDataBillingAddressStreetField.setText("");
                    idDataBillingAddressBuildingNumberField.setText("");
                    idDataBillingAddressPropertyRegistrationNumberField.setText("");
                    idDataBillingAddressPostalCodeField.setText("");
                }
                else
                {
                    idDataBillingAddressCountryField.setText(sk.renbelix.ekasask.client.utils.Utility.nullOrValue(physicalAddress.getCountry()));
                    idDataBillingAddressMunicipalityField.setText(sk.renbelix.ekasask.client.utils.Utility.nullOrValue(physicalAddress.getMunicipality()));
                    idDataBillingAddressStreetField.setText(sk.renbelix.ekasask.client.utils.Utility.nullOrValue(physicalAddress.getStreetName()));
                    idDataBillingAddressBuildingNumberField.setText(sk.renbelix.ekasask.client.utils.Utility.nullOrValue(physicalAddress.getBuildingNumber()));
                    idDataBillingAddressPropertyRegistrationNumberField.setText(sk.renbelix.ekasask.client.utils.Utility.nullOrValue(physicalAddress.getPropertyRegistrationNumber()));
                    idDataBillingAddressPostalCodeField.setText(sk.renbelix.ekasask.client.utils.Utility.nullOrValue(physicalAddress.getPostalCode()));
                }
                
                // The only place where the identity upload button is enabled.
                uploadIdDataUploadButton.setEnabled(true);
            }
            else
            {
                // The text was not parsed or was rejected, so every display field is cleared, as
                // in the exception branch, and no values from a previous file remain.
                idDataInfoDICField.setText("");
                idDataInfoICOField.setText("");
                idDataInfoICDPHField.setText("");
                idDataInfoNameField.setText("");
                idDataInfoTypeField.setText("");
                idDataInfoNumberField.setText("");
                idDataAddressNameField.setText("");
                idDataAddressCountryField.setText("");
                idDataAddressMunicipalityField.setText("");
                idDataAddressStreetField.setText("");
                idDataAddressBuildingNumberField.setText("");
                idDataAddressPropertyRegistrationNumberField.setText("");
                idDataAddressPostalCodeField.setText("");
                idDataBillingAddressCountryField.setText("");
                idDataBillingAddressMunicipalityField.setText("");
                idDataBillingAddressStreetField.setText("");
                idDataBillingAddressBuildingNumberField.setText("");
                idDataBillingAddressPropertyRegistrationNumberField.setText("");
                idDataBillingAddressPostalCodeField.setText("");
                
                // Disabled so that the rejected text now held in identityXml cannot be sent.
                uploadIdDataUploadButton.setEnabled(false);
                
                JOptionPane.showMessageDialog(null, Localization.getString("client.send.invalid_id_file_message"), Localization.getString("client.send.invalid_id_file_title"), JOptionPane.WARNING_MESSAGE);
            }
        }
        catch (Exception ex)
        {
            // Any exception, whether from opening, reading or parsing, is handled exactly like
            // invalid data.
            idDataInfoDICField.setText("");
            idDataInfoICOField.setText("");
            idDataInfoICDPHField.setText("");
            idDataInfoNameField.setText("");
            idDataInfoTypeField.setText("");
            idDataInfoNumberField.setText("");
            idDataAddressNameField.setText("");
            idDataAddressCountryField.setText("");
            idDataAddressMunicipalityField.setText("");
            idDataAddressStreetField.setText("");
            idDataAddressBuildingNumberField.setText("");
            idDataAddressPropertyRegistrationNumberField.setText("");
            idDataAddressPostalCodeField.setText("");
            idDataBillingAddressCountryField.setText("");
            idDataBillingAddressMunicipalityField.setText("");
            idDataBillingAddressStreetField.setText("");
            idDataBillingAddressBuildingNumberField.setText("");
            idDataBillingAddressPropertyRegistrationNumberField.setText("");
            idDataBillingAddressPostalCodeField.setText("");
            
            uploadIdDataUploadButton.setEnabled(false);
            
            JOptionPane.showMessageDialog(null, Localization.getString("client.send.invalid_id_file_message"), Localization.getString("client.send.invalid_id_file_title"), JOptionPane.WARNING_MESSAGE);
        }
    }
    
    /**
     * Returns its argument unchanged. validateIdentityData passes the file text through it before
     * parsing, so any change made here would affect both the displayed values and the text the
     * upload button later sends.
     */
    private String replaceIdentityData(String xml)
    {
        // Data sa zasielaju tak ako su
        
        return xml;
    }
}
