/*
 * Lets the user pick an authentication data file, type its password and send both to the
 * Controller for the active device. The browse button fills the path field and stores the chosen
 * folder in the shared Controller.LAST_DIR. The upload button checks its preconditions on the
 * event thread, then reads, validates and sends the file on a new thread. The owning PPEKKWindow
 * is locked through processing(true) before that thread starts and unlocked in the thread's
 * finally block; it also shows the success and error dialogs.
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
import sk.renbelix.ekasask.localization.Localization;
import sk.renbelix.ekasask.utils.Utility;
import sk.renbelix.ekasask.xmlparser.AuthenticationData;

public class PPEKKWindowAuthPanel extends JPanel {
	
	private Controller controller;
	private PPEKKWindow ppekkWindow;
	
	private JPanel authBorderPanel;
	private JLabel authDataLabel;
	private JButton authBrowseButton;
	private JLabel authPassLabel;
	private JPasswordField authPassField;
	private JTextField authFilePathField;
	private JButton authUploadButton;

	public PPEKKWindowAuthPanel(Controller controller, PPEKKWindow ppekkWindow) {
		this.controller = controller;
		this.ppekkWindow = ppekkWindow;
		init();
	}
	
	private void init() {
		// Null layout, so every component below is placed by its explicit bounds.
		setLayout(null);
		
		authBorderPanel = new JPanel();
		authBorderPanel.setBorder(new LineBorder(Color.LIGHT_GRAY));
		authBorderPanel.setBounds(5, 5, 360, 137);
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
		
		authBrowseButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				JFileChooser browser = new JFileChooser();
				// Opens in the folder last used by any chooser that shares Controller.LAST_DIR.
				browser.setCurrentDirectory(Controller.LAST_DIR);
				browser.setVisible(true);
		        int navrat = browser.showOpenDialog(null);
		        // Cancel and error leave the path field and LAST_DIR unchanged; only approval
		        // copies the chosen path and remembers the folder for the next chooser.
		        switch (navrat){
		            case JFileChooser.ERROR_OPTION:
		                return;
		            case JFileChooser.APPROVE_OPTION:
		            	authFilePathField.setText(browser.getSelectedFile().getPath());
		            	Controller.LAST_DIR = browser.getCurrentDirectory();
		            	break;
		        }
			}
		});
		
		authUploadButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Returns silently when the active device is not among the configured devices or
				// the path names no existing file, so nothing gets locked and no dialog appears.
				if(!Utility.arrayContains(PPEKKWindowAuthPanel.this.controller.getConfiguration().getDevices(), PPEKKWindowAuthPanel.this.controller.getConfiguration().getActiveDevice())) return;
				File file = new File(authFilePathField.getText());
				if(!file.exists()) return;
				
				// Locks the window before the thread starts, so the user cannot start a second
				// upload while this one runs.
				PPEKKWindowAuthPanel.this.ppekkWindow.processing(true);
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							
							// Reads the path field again on the worker thread, so the file opened
							// is the one named there when the thread runs.
							BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(authFilePathField.getText()), "UTF8"));
							String line = null;
							StringBuilder stringBuilder = new StringBuilder();
							// Each line is followed by the platform line separator, so the text
							// given to the parser and to the Controller always ends with a
							// separator, e.g. a two-line file becomes line1+ls+line2+ls.
							String ls = System.getProperty("line.separator");
							try {
								// only the first line may start with a UTF-8 byte order mark
								boolean fl = true;
							    while((line = reader.readLine()) != null) {
									if(fl) {
								    	byte[] b = line.getBytes("UTF8");
								        // Strips the bytes EF BB BF only when more bytes follow
								        // them on the first line; a first line made of just those
								        // three bytes is kept unchanged.
								        if(b.length > 3 && b[0] == (byte)0xEF && b[1] == (byte)0xBB && b[2] == (byte)0xBF) 
								        	line = new String(b, 3, b.length - 3, "UTF8");
								        fl = false;
								    }
								    stringBuilder.append(line);
							        stringBuilder.append(ls);
							    }
							} finally {
							    reader.close();
							}
							
							AuthenticationData data = new AuthenticationData(stringBuilder.toString());
							// A file that fails parsing shows a warning and is never sent; the
							// finally block still unlocks the window.
							if(!data.parse()) {
								JOptionPane.showMessageDialog(null, Localization.getString("client.send.invalid_auth_file_message"), Localization.getString("client.send.invalid_auth_file_title"), JOptionPane.WARNING_MESSAGE);
								return;
							}
							
							// Sends the same text that was validated, together with the password
							// turned into a String and the active device.
							PPEKKWindowAuthPanel.this.controller.sendAuthentication(stringBuilder.toString(), new String(PPEKKWindowAuthPanel.this.authPassField.getPassword()), PPEKKWindowAuthPanel.this.controller.getConfiguration().getActiveDevice());
							PPEKKWindowAuthPanel.this.ppekkWindow.showOkMessage();
							// Success is reported and the status counter reset only after
							// sendAuthentication returns without an exception.
							PPEKKWindowAuthPanel.this.controller.resetStatusCounter();
						} catch(Exception ex) {
							// Errors from reading, parsing or sending all go through
							// showErrorMessage(Exception), which formats the error codes of
							// Pegas06FMException.
							PPEKKWindowAuthPanel.this.ppekkWindow.showErrorMessage(ex);
						} finally {
							PPEKKWindowAuthPanel.this.ppekkWindow.processing(false);
						}
					}
				});
				t.start();
			}
		});
	}

}
