/*
 * Builds a Swing panel with three bordered sections placed by absolute coordinates: a fiscal
 * header of six monospaced lines plus a one-character double-width marker, six logo file paths
 * picked through file dialogs, and a document-correction field. Each section's process button
 * first checks that the configured active device is among the configured devices. It then marks
 * the owning window busy and runs the fiscal module call on a new thread, reporting success or the
 * caught exception through that window. The public setHeader fills the header fields from device
 * text, while the header button maps the marker back to device codes before sending.
 */
package sk.renbelix.ekasask.client.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import sk.renbelix.ekasask.client.application.Controller;
import sk.renbelix.ekasask.localization.Localization;
import sk.renbelix.ekasask.utils.Utility;

/**
 * Fiskalna hlavicka, logo a oprava dokladov
 *
 */
public class PPEKKWindowFmPanel2 extends JPanel{

	/**
	 * Supplies the configuration used by every button's device check and the fiscal module that
	 * the worker threads call.
	 */
	private Controller controller;
	/**
	 * Owning window; it provides the busy indicator and the success and error messages used by all
	 * three sections.
	 */
	private PPEKKWindow ppekkWindow;

	/**
	 * The component fields declared below the methods are created by their initializers before
	 * this body runs, so init can position them and wire their listeners.
	 */
	public PPEKKWindowFmPanel2(Controller controller, PPEKKWindow ppekkWindow){
		this.controller = controller;
		this.ppekkWindow = ppekkWindow;
		init();
	}

	private void init(){

		// With a null layout, a child with no setBounds call has zero size and does not show, so
		// every component added here gets explicit bounds.
		setLayout(null);

		/**
		 * fiskalna hlavicka
		 */
		JPanel panelHeader = new JPanel();
		panelHeader.setBorder(new LineBorder(Color.LIGHT_GRAY));
		panelHeader.setBounds(5, 5, 395, 185);
		panelHeader.setLayout(null);
		add(panelHeader);

		lblHeader.setBounds(5, 5, 50, 20);
		panelHeader.add(lblHeader);

		btnHeader.setBounds(55, 5, 100, 20);
		panelHeader.add(btnHeader);

		lblHeaderDoubleChar.setBounds(300, 5, 60, 20);
		panelHeader.add(lblHeaderDoubleChar);

		txtHeaderDoubleChar.setBounds(360, 5, 30, 20);
		panelHeader.add(txtHeaderDoubleChar);

		// allows at most one character in the field
		txtHeaderDoubleChar.setDocument(new PlainDocument(){
			   // The limit is fixed at one, so the marker field holds a single character.
			   int maxChar = 1;
				public void insertString(int offs, String str, AttributeSet attributes) throws BadLocationException
				{
					if (str != null)
					{
						// The whole insertion is rejected rather than truncated. With "_" in the
						// field, typing "*" gives 1 + 1 = 2 > 1, so the field beeps and keeps "_"
						// until the user deletes it; pasting "ab" into an empty field is also
						// refused.
						if ((maxChar > 0) && ((getLength() + str.length()) > maxChar))
						{
							Toolkit.getDefaultToolkit().beep();
							return;
						}
					}
					super.insertString(offs, str, attributes);
				}
			});

		// Keeps the default font's style and size but switches the header lines to a monospaced
		// face.
		Font font = txtHeader1.getFont();
		Font newFont = new Font("Courier New", font.getStyle(), font.getSize());

		txtHeader1.setBounds(5, 30, 385, 22);
		panelHeader.add(txtHeader1);
		txtHeader1.setFont(newFont);

		txtHeader2.setBounds(5, 55, 385, 22);
		panelHeader.add(txtHeader2);
		txtHeader2.setFont(newFont);

		txtHeader3.setBounds(5, 80, 385, 22);
		panelHeader.add(txtHeader3);
		txtHeader3.setFont(newFont);

		txtHeader4.setBounds(5, 105, 385, 22);
		panelHeader.add(txtHeader4);
		txtHeader4.setFont(newFont);

		txtHeader5.setBounds(5, 130, 385, 22);
		panelHeader.add(txtHeader5);
		txtHeader5.setFont(newFont);

		txtHeader6.setBounds(5, 155, 385, 22);
		panelHeader.add(txtHeader6);
		txtHeader6.setFont(newFont);

		btnHeader.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// If the active device is not found among the configured devices, the click does
				// nothing and shows no message.
				if (!Utility.arrayContains(controller.getConfiguration().getDevices(),controller.getConfiguration().getActiveDevice())){
					return;
				}
				ppekkWindow.processing(true);
				// The device call runs off the event dispatch thread so the window stays
				// responsive while the fiscal module works.
				Thread t = new Thread(new Runnable() {
					public void run() {
						// Field texts are read when the worker thread starts, not when the button
						// was pressed.
						setHeader(txtHeaderDoubleChar.getText(),txtHeader1.getText(),txtHeader2.getText(),txtHeader3.getText(),txtHeader4.getText(),txtHeader5.getText(),txtHeader6.getText());
						ppekkWindow.processing(false);
					}
					private void setHeader(String doubleChar,String header1, String header2, String header3,String header4,String header5,String header6){
						try {
							// The marker field can be emptied by deleting its character, so an
							// empty marker falls back to "_", matching the field's initial text.
							if (doubleChar.equals("")){
								doubleChar = "_";
							}
							// the device marks double-width characters with ~1F
							header1 = header1.replace(doubleChar, "~1F");
							// Example with marker "_": the line "_TOTAL_" becomes "~1FTOTAL~1F"
							// before it is sent.
							header2 = header2.replace(doubleChar, "~1F");
							header3 = header3.replace(doubleChar, "~1F");
							header4 = header4.replace(doubleChar, "~1F");
							header5 = header5.replace(doubleChar, "~1F");
							header6 = header6.replace(doubleChar, "~1F");
							// All six lines go in one call; any exception from it is caught below
							// and shown by the window instead of ending the thread.
							controller.getFiscalModule().setHeader(header1, header2, header3,header4,header5,header6);
							ppekkWindow.showOkMessage();
						} catch (Exception ex){
							ppekkWindow.showErrorMessage(ex);
						}
					}
				});
				t.start();
			}
		});

		/**
		 * logo
		 */

		JPanel panelLogo = new JPanel();
		panelLogo.setBorder(new LineBorder(Color.LIGHT_GRAY));
		panelLogo.setBounds(5, 195, 440, 185);
		panelLogo.setLayout(null);
		add(panelLogo);

		lblLogo1.setBounds(5, 5, 50, 20);
		panelLogo.add(lblLogo1);

		txtLogo1.setBounds(60, 5, 300, 20);
		panelLogo.add(txtLogo1);

		btnLogo1.setBounds(365, 5, 40, 20);
		panelLogo.add(btnLogo1);

		lblLogo2.setBounds(5, 30, 50, 20);
		panelLogo.add(lblLogo2);

		txtLogo2.setBounds(60, 30, 300, 20);
		panelLogo.add(txtLogo2);

		btnLogo2.setBounds(365, 30, 40, 20);
		panelLogo.add(btnLogo2);

		lblLogo3.setBounds(5, 55, 50, 20);
		panelLogo.add(lblLogo3);

		txtLogo3.setBounds(60, 55, 300, 20);
		panelLogo.add(txtLogo3);

		btnLogo3.setBounds(365, 55, 40, 20);
		panelLogo.add(btnLogo3);

		lblLogo4.setBounds(5, 80, 50, 20);
		panelLogo.add(lblLogo4);

		txtLogo4.setBounds(60, 80, 300, 20);
		panelLogo.add(txtLogo4);

		btnLogo4.setBounds(365, 80, 40, 20);
		panelLogo.add(btnLogo4);

		lblLogo5.setBounds(5, 105, 50, 20);
		panelLogo.add(lblLogo5);

		txtLogo5.setBounds(60, 105, 300, 20);
		panelLogo.add(txtLogo5);

		btnLogo5.setBounds(365, 105, 40, 20);
		panelLogo.add(btnLogo5);

		lblLogo6.setBounds(5, 130, 50, 20);
		panelLogo.add(lblLogo6);

		txtLogo6.setBounds(60, 130, 300, 20);
		panelLogo.add(txtLogo6);

		btnLogo6.setBounds(365, 130, 40, 20);
		panelLogo.add(btnLogo6);

		// Each browse button gets its own listener bound to the text field beside it, so a chosen
		// file fills only that row.
		btnLogo1.addActionListener(new FindLogoActionListener(txtLogo1));
		btnLogo2.addActionListener(new FindLogoActionListener(txtLogo2));
		btnLogo3.addActionListener(new FindLogoActionListener(txtLogo3));
		btnLogo4.addActionListener(new FindLogoActionListener(txtLogo4));
		btnLogo5.addActionListener(new FindLogoActionListener(txtLogo5));
		btnLogo6.addActionListener(new FindLogoActionListener(txtLogo6));


		btnLogo.setBounds(310, 155, 100, 20);
		panelLogo.add(btnLogo);

		btnLogo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (!Utility.arrayContains(controller.getConfiguration().getDevices(),controller.getConfiguration().getActiveDevice())){
					return;
				}
				ppekkWindow.processing(true);
				Thread t = new Thread(new Runnable() {
					public void run() {
						try {
							// The six paths are passed exactly as typed, including empty strings
							// for rows the user left blank.
							controller.getFiscalModule().loadGHNV(
									1,0,txtLogo1.getText(),
									0,txtLogo2.getText(),
									0,txtLogo3.getText(),
									0,txtLogo4.getText(),
									0,txtLogo5.getText(),
									0,txtLogo6.getText());
							ppekkWindow.showOkMessage();
						} catch (Exception ex) {
							ppekkWindow.showErrorMessage(ex);
						}
						// Placed after the try/catch, so the busy state is cleared both after
						// success and after a caught exception.
						ppekkWindow.processing(false);
					}
				});
				t.start();
			}
		});

		/**
		 * oprava dokladov
		 */

		JPanel panelCorrection = new JPanel();
		panelCorrection.setBorder(new LineBorder(Color.LIGHT_GRAY));
		panelCorrection.setBounds(405, 5, 395, 30);
		panelCorrection.setLayout(null);
		add(panelCorrection);

		lblCorrection.setBounds(5, 5, 100, 20);
		panelCorrection.add(lblCorrection);

		txtCorrection.setBounds(110, 5, 150, 20);
		panelCorrection.add(txtCorrection);

		btnCorrection.setBounds(265, 5, 100, 20);
		panelCorrection.add(btnCorrection);

		btnCorrection.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (!Utility.arrayContains(controller.getConfiguration().getDevices(),controller.getConfiguration().getActiveDevice())){
					return;
				}
				ppekkWindow.processing(true);
				Thread t = new Thread(new Runnable() {
					public void run() {
						try {
							// The correction text is sent unchanged, with no check in this panel.
							controller.getFiscalModule().opravaDokladu(txtCorrection.getText());
							ppekkWindow.showOkMessage();
						} catch (Exception ex) {
							ppekkWindow.showErrorMessage(ex);
						} finally {
							// The finally block clears the busy state whatever the outcome of the
							// call.
							ppekkWindow.processing(false);
						}
					}
				});
				t.start();
			}
		});

	}

	/**
	 * Fills the six header fields from device text, reversing the mapping done by the header
	 * button. An empty marker is replaced by "_" and written back to the field, so a later send
	 * uses the same marker and charAt(0) below always has a character to read.
	 */
	public void setHeader(String h1, String h2, String h3, String h4,
			String h5, String h6) {
		String doubleChar = txtHeaderDoubleChar.getText();
		if (doubleChar.equals("")){
			doubleChar = "_";
			txtHeaderDoubleChar.setText(doubleChar);
		}
		// The three-character "~1F" sequence is replaced first, then any raw 0x1F control
		// character. With marker "_", "~1FTOTAL" shows as "_TOTAL", and a 0x1F character followed
		// by "A" shows as "_A".
		txtHeader1.setText(h1.replace("~1F",doubleChar).replace((char) 0x1F,doubleChar.charAt(0)));
		txtHeader2.setText(h2.replace("~1F",doubleChar).replace((char) 0x1F,doubleChar.charAt(0)));
		txtHeader3.setText(h3.replace("~1F",doubleChar).replace((char) 0x1F,doubleChar.charAt(0)));
		txtHeader4.setText(h4.replace("~1F",doubleChar).replace((char) 0x1F,doubleChar.charAt(0)));
		txtHeader5.setText(h5.replace("~1F",doubleChar).replace((char) 0x1F,doubleChar.charAt(0)));
		txtHeader6.setText(h6.replace("~1F",doubleChar).replace((char) 0x1F,doubleChar.charAt(0)));
	}

	/**
	 * oprava dokladov
	 */
	private JLabel lblCorrection = new JLabel(Localization.getString("client.fm.correction"));
	private JTextField txtCorrection = new JTextField();
	private JButton btnCorrection = new JButton(Localization.getString("client.fm.process"));

	/**
	 * fiskalna hlavicka
	 */
	private JLabel lblHeader = new JLabel("aaaa"+Localization.getString("client.fm.header"));
	private JLabel lblHeaderDoubleChar = new JLabel(Localization.getString("client.fm.header_double_char"));
	private JTextField txtHeader1 = new JTextField();
	private JTextField txtHeader2 = new JTextField();
	private JTextField txtHeader3 = new JTextField();
	private JTextField txtHeader4 = new JTextField();
	private JTextField txtHeader5 = new JTextField();
	private JTextField txtHeader6 = new JTextField();
	/**
	 * Starts with "_", the same marker setHeader and the header button fall back to when the field
	 * is empty.
	 */
	private JTextField txtHeaderDoubleChar = new JTextField("_");
	private JButton btnHeader = new JButton(Localization.getString("client.fm.process"));

	/**
	 * logo
	 */

	private JLabel lblLogo1 = new JLabel(Localization.getString("client.fm.logo")+" 1");
	private JTextField txtLogo1 = new JTextField();
	private JButton btnLogo1 = new JButton("...");

	private JLabel lblLogo2 = new JLabel(Localization.getString("client.fm.logo")+" 2");
	private JTextField txtLogo2 = new JTextField();
	private JButton btnLogo2 = new JButton("...");

	private JLabel lblLogo3 = new JLabel(Localization.getString("client.fm.logo")+" 3");
	private JTextField txtLogo3 = new JTextField();
	private JButton btnLogo3 = new JButton("...");

	private JLabel lblLogo4 = new JLabel(Localization.getString("client.fm.logo")+" 4");
	private JTextField txtLogo4 = new JTextField();
	private JButton btnLogo4 = new JButton("...");

	private JLabel lblLogo5 = new JLabel(Localization.getString("client.fm.logo")+" 5");
	private JTextField txtLogo5 = new JTextField();
	private JButton btnLogo5 = new JButton("...");

	private JLabel lblLogo6 = new JLabel(Localization.getString("client.fm.logo")+" 6");
	private JTextField txtLogo6 = new JTextField();
	private JButton btnLogo6 = new JButton("...");

	private JButton btnLogo = new JButton(Localization.getString("client.fm.process"));

	protected Map<Integer,byte[]> graphicHeadersNV = new HashMap<Integer,byte[]>();

	/**
	 * Opens a file chooser for one logo row and copies the selected file's path into that row's
	 * text field.
	 */
	private class FindLogoActionListener implements ActionListener{
		private JTextField txtField;
		public FindLogoActionListener(JTextField txtField){
			this.txtField = txtField;
		}
		public void actionPerformed(ActionEvent e) {
			JFileChooser browser = new JFileChooser();
			// Starts in the directory shared through Controller.LAST_DIR, so consecutive browses
			// reopen the last folder used.
			browser.setCurrentDirectory(Controller.LAST_DIR);
			browser.setVisible(true);
			// On cancel or close, both the text field and LAST_DIR stay unchanged.
			if ( browser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION ){
				txtField.setText(browser.getSelectedFile().getPath());
				// Stores the directory the user ended in for the next dialog, whichever row opens
				// it.
				Controller.LAST_DIR = browser.getCurrentDirectory();
			}
		}

	}

}
