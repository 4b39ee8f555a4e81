/*
 * Lets the user pick a client authentication data file and a password and send them to the active
 * device. Browsing fills the path field and remembers the folder in the shared
 * Controller.LAST_DIR. Sending checks the active device and the file on the event thread, locks
 * the main window, then reads, strips a UTF-8 byte order mark, validates and sends the file on a
 * worker thread. The result appears as the status icon next to the send button, and the window is
 * unlocked afterwards.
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
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;

import sk.renbelix.ekasask.client.application.Controller;
import sk.renbelix.ekasask.client.localization.Localization;
import sk.renbelix.ekasask.utils.Utility;
import sk.renbelix.ekasask.xmlparser.AuthenticationData;

/**
 * Authorization panel.
 * 
 */
public class PPEKKWindowAuthPanel extends JPanel
{
  private Controller controller;                       // Controller connecting GUI and business layer
  private PPEKKWindow ppekkWindow;                     // Main window
  private JPanel authBorderPanel;                      // Panel with border
  private JLabel authDataLabel;                        // Title ''Client authentication data''
  private JButton authBrowseButton;                    // Button for choosing file with client authentication data
  private JLabel authPassLabel;                        // Title for the password field
  private JPasswordField authPassField;                // Password for the authentication data
  private JTextField authFilePathField;                // Path with authentication
  private JButton authUploadButton;                    // Button confirm authorization data
  private JLabel authUploadStatusIcon;                 // Icon informing about success or failure at sending data

  /**
   * Constructor
   * @param controller                       business layer
   * @param ppekkWindow                      parent GUI
   */
  public PPEKKWindowAuthPanel(Controller controller, PPEKKWindow ppekkWindow)
  {
    this.controller = controller;
    this.ppekkWindow = ppekkWindow;
    
    // init needs ppekkWindow set already, because it calls showSuccessIcon on it.
    init();
  }
  
  /**
   * Setup GUI
   */
  private void init()
  {
    setLayout(null);

    authBorderPanel = new JPanel();
    authBorderPanel.setBorder(new LineBorder(Color.LIGHT_GRAY));
    authBorderPanel.setBounds(5,5,360,137);
    authBorderPanel.setLayout(null);
    add(authBorderPanel);
    
    authDataLabel = new JLabel(Localization.getString("client.send.authdata"));
    authDataLabel.setBounds(10, 11, 200, 14);
    authBorderPanel.add(authDataLabel);

    authPassLabel = new JLabel(Localization.getString("client.send.authpass"));
    authPassLabel.setBounds(10, 40, 140, 14);
    authBorderPanel.add(authPassLabel);

    authPassField = new JPasswordField();
    authPassField.setBounds(160, 37, 190, 20);
    authBorderPanel.add(authPassField);
    authPassField.setColumns(10);

    authFilePathField = new JTextField();
    authFilePathField.setBounds(10, 70, 270, 20);
    authBorderPanel.add(authFilePathField);
    authFilePathField.setColumns(10);

    authBrowseButton = new JButton("...");
    authBrowseButton.setBounds(290, 67, 60, 26);
    authBorderPanel.add(authBrowseButton);

    authUploadButton = new JButton(Localization.getString("client.send.authsend"));
    authUploadButton.setBounds(230, 100, 90, 26);
    authBorderPanel.add(authUploadButton);

    authUploadStatusIcon = new JLabel();
    authUploadStatusIcon.setBounds(332, 100, 26, 26);
    // Starts hidden; it becomes visible only after a send succeeds or the worker throws, while an
    // invalid file leaves it as it is.
    ppekkWindow.showSuccessIcon(authUploadStatusIcon, false, true, null);
    authBorderPanel.add(authUploadStatusIcon);

    // Open file selector dialog
    authBrowseButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        JFileChooser fc = new JFileChooser();
        fc.setCurrentDirectory(Controller.LAST_DIR);
        fc.setVisible(true);
        if (fc.showOpenDialog(null) != JFileChooser.APPROVE_OPTION)
          return;
        authFilePathField.setText(fc.getSelectedFile().getPath());
        // The folder is saved only when the user confirms a file, so cancelling keeps the previous
        // starting folder.
        Controller.LAST_DIR = fc.getCurrentDirectory();
      }
    });

    // Upload authorization data
    authUploadButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        // Without an active device among the configured devices, or with a path that does not
        // exist, the click does nothing and shows no message.
        if (!Utility.arrayContains(controller.getConfiguration().getDevices(), controller.getConfiguration().getActiveDevice()))
          return;
 
        // Check if file exists
        File f = new File(authFilePathField.getText());
        if (!f.exists())
          return;

        // Locked before the worker starts; the finally below always unlocks it, also after an
        // invalid file or an exception.
        ppekkWindow.processing(true);
        
        Thread t = new Thread(new Runnable()
        {
          @Override
          public void run()
          {
            try
            {
              BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(authFilePathField.getText()), "UTF8"));
              String str = null;
              StringBuilder sb = new StringBuilder();
              // Lines are rejoined with the platform separator and one is added after the last
              // line too, so a file "a\r\nb" becomes "a", NL, "b", NL whatever the file's own line
              // endings were.
              String NL = System.getProperty("line.separator");
              try
              {
                boolean first = true;
                while ((str = in.readLine()) != null)
                {
                  if (first)
                  {
                    // Strip UTF-8 byte order mark from the first line
                    byte[] b = str.getBytes("UTF8");
                    // readLine decodes a byte order mark to U+FEFF, which encodes back to EF BB
                    // BF; a first line with bytes EF BB BF 3C 61 3E has length 6, above 3, and is
                    // rebuilt from offset 3 as "<a>". A first line holding only the mark has
                    // length 3 and is kept.
                    if (b.length > 3 && b[0] == (byte)0xEF && b[1] == (byte)0xBB && b[2] == (byte)0xBF)
                    {
                      str = new String(b, 3, b.length-3, "UTF8");
                    }
                    first = false;
                  }
                  sb.append(str);
                  sb.append(NL);
                }
              } finally {
                in.close();
              }
              
              // Check input file
              AuthenticationData data = new AuthenticationData(sb.toString());
              // An unparsable file only shows a warning dialog; the status icon stays unchanged
              // and the finally still unlocks the window.
              if (!data.parse())
              {
                // Display incorrect authorization data
                JOptionPane.showMessageDialog(null, Localization.getString("client.send.invalid_auth_file_message"), Localization.getString("client.send.invalid_auth_file_title"), JOptionPane.WARNING_MESSAGE);
                return;
              }
              
              // Send authorization data for the active device
              controller.sendAuthentication(sb.toString(), new String(authPassField.getPassword()), controller.getConfiguration().getActiveDevice());

              ppekkWindow.showSuccessIcon(authUploadStatusIcon, true, true, null);
              // Reached only when sendAuthentication returns without throwing.
              controller.resetStatusCounter();
            } catch (Exception ex)
            {
              // Any exception, from reading, parsing or sending, shows the fail icon with the
              // exception message as its tooltip.
              ppekkWindow.showSuccessIcon(authUploadStatusIcon, true, false, ex.getMessage());
            } finally {
              ppekkWindow.processing(false);
            }
          }
        });
        
        t.start();
      }
    });
  }
}
