/*
 * Builds a fixed-layout Swing panel of service functions for the active fiscal device: reading a
 * variable, correcting a document, loading a packet from the CHDU, sending an upgrade file,
 * checking the SW id against an allowed list, and listing and downloading update files. Each
 * device-bound button first checks that the configured active device is among the configured
 * devices, then brackets its work between ppekkWindow.processing(true) and processing(false) and
 * reports the outcome through ppekkWindow. The variable, correction, CHDU, upgrade, SW id and
 * update-list handlers each run on a new background thread, while download runs on the calling
 * thread. The refresh handler fills the four update combo boxes with three-element string arrays,
 * which the shared renderer displays and download consumes.
 */
package sk.renbelix.ekasask.client.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

import sk.renbelix.ekasask.client.application.Controller;
import sk.renbelix.ekasask.localization.Localization;
import sk.renbelix.ekasask.client.packet.GetSwIdResponse;
import sk.renbelix.ekasask.utils.Utility;

public class PPEKKWindowServiceFunctionsPanel extends JPanel  {		
	/**
	 * Supplies the configuration, the fiscal module and the remote operations that every handler
	 * calls at click time.
	 */
	private Controller controller;
	/**
	 * Receives the busy state and the ok or error messages that each handler reports.
	 */
	private PPEKKWindow ppekkWindow;
		
	/**
	 * The field initializers further down run before this body, so init can position those
	 * already-built components; the collaborators are stored first because the handlers read these
	 * fields.
	 */
	public PPEKKWindowServiceFunctionsPanel(Controller controller,PPEKKWindow ppekkWindow){	
		this.controller = controller;
		this.ppekkWindow = ppekkWindow;	
		init();
	}	
	private void init(){
		// A null layout means every child is placed only by its setBounds call: the left column
		// sits at x=5 with width 395 and the right column at x=402 with width 388, so a resize or
		// a new row means editing these pixel numbers by hand.
		setLayout(null);
		
		JPanel panelGetVariable = new JPanel();
		panelGetVariable.setBorder(new LineBorder(Color.LIGHT_GRAY));
		panelGetVariable.setBounds(5,5,395,60);
		panelGetVariable.setLayout(null);
		add(panelGetVariable);
		
		lblGetVariable.setBounds(5,5,100,20);
		panelGetVariable.add(lblGetVariable);
		
		txtGetVariable.setBounds(110,5,150,20);
		panelGetVariable.add(txtGetVariable);
		
		btnGetVariable.setBounds(265,5,100,20);
		panelGetVariable.add(btnGetVariable);
		
		txtGetVariableResult.setBounds(5, 30, 385 ,20);
		panelGetVariable.add(txtGetVariableResult);
		txtGetVariableResult.setEditable(false);
		
		btnGetVariable.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {		
				// This guard returns silently when the active device is not among the configured
				// devices: no busy state is set and no message is shown.
				if(!Utility.arrayContains(controller.getConfiguration().getDevices(),controller.getConfiguration().getActiveDevice())) return;
				// Busy state is set on the event thread before the worker starts, and the worker's
				// finally clears it on success and failure alike.
				ppekkWindow.processing(true);
				Thread t = new Thread(new Runnable() {					
					public void run() {
						try{	
							// The variable name is read from the text field inside the worker; on
							// any exception the result field is cleared, so a stale value never
							// stays next to an error.
							txtGetVariableResult.setText(controller.getFiscalModule().getVariable(txtGetVariable.getText()));
							ppekkWindow.showOkMessage();
						}catch(Exception ex){	
							txtGetVariableResult.setText("");
							ppekkWindow.showErrorMessage(ex);
						}finally{
							ppekkWindow.processing(false);
						}							
					}
				});		
				t.start();	
			}
		});	
		
		JPanel panelCorrection = new JPanel();
		panelCorrection.setBorder(new LineBorder(Color.LIGHT_GRAY));
		panelCorrection.setBounds(5,70,395,30);
		panelCorrection.setLayout(null);
		add(panelCorrection);
		
		lblCorrection.setBounds(5,5,100,20);
		panelCorrection.add(lblCorrection);
		
		txtCorrection.setBounds(110,5,150,20);
		txtCorrection.setToolTipText(Localization.getString("client.fm.correction.tooltip"));
		panelCorrection.add(txtCorrection);
		
		btnCorrection.setBounds(265,5,100,20);
		panelCorrection.add(btnCorrection);	
		btnCorrection.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {		
				if(!Utility.arrayContains(controller.getConfiguration().getDevices(),controller.getConfiguration().getActiveDevice())) return;
				ppekkWindow.processing(true);
				Thread t = new Thread(new Runnable() {					
					public void run() {
						try{	
							// The raw text of the correction field goes to opravaDokladu
							// unchanged; its expected format is given only by the tooltip set
							// above.
							controller.getFiscalModule().opravaDokladu(txtCorrection.getText()); 
							ppekkWindow.showOkMessage();
						}catch(Exception ex){	
							ppekkWindow.showErrorMessage(ex);
						}finally{
							ppekkWindow.processing(false);
						}							
					}
				});		
				t.start();	
			}
		});
		
		JPanel panelLoadPacketFromChdu = new JPanel();
		panelLoadPacketFromChdu.setBorder(new LineBorder(Color.LIGHT_GRAY));
		panelLoadPacketFromChdu.setBounds(5,105,395,40);
		panelLoadPacketFromChdu.setLayout(null);
		add(panelLoadPacketFromChdu);
		
		JLabel lblLoadPacketFromChdu = new JLabel(Localization.getString("client.send.synchro.load_packet_from_chdu"));
		lblLoadPacketFromChdu.setBounds(10,10,195,14);
		panelLoadPacketFromChdu.add(lblLoadPacketFromChdu);
		
		// The default spinner model holds Integer values, which is what the cast at the
		// loadChduPacket call relies on; it starts at 1.
		spinLoadPacketFromChdu = new JSpinner();
		spinLoadPacketFromChdu.setValue(1);
		spinLoadPacketFromChdu.setBounds(210,10,80,20);
		panelLoadPacketFromChdu.add(spinLoadPacketFromChdu);
		
		JButton btnLoadPacketFromChduMessage = new JButton(Localization.getString("client.send.synchro.load_packet_from_chdu.run"));
		btnLoadPacketFromChduMessage.setBounds(295,7,80,26);
		panelLoadPacketFromChdu.add(btnLoadPacketFromChduMessage);
		btnLoadPacketFromChduMessage.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {		
				if(!Utility.arrayContains(controller.getConfiguration().getDevices(),controller.getConfiguration().getActiveDevice())) return;
				
				final JFileChooser browser = new JFileChooser();
				// Only directories can be chosen; cancelling returns before processing(true), so
				// nothing needs resetting.
				browser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				browser.setVisible(true);
				if(browser.showOpenDialog(null)!=JFileChooser.APPROVE_OPTION) return;	
				// Declared final so the worker runnable can capture the chosen directory.
				final String path = browser.getSelectedFile().getPath();
				
				ppekkWindow.processing(true);
				Thread t = new Thread(new Runnable() {					
					public void run() {
						try{	
							controller.loadChduPacket(	path,(Integer)spinLoadPacketFromChdu.getValue(),
															controller.getConfiguration().getActiveDevice());
							ppekkWindow.showOkMessage();
						}catch(Exception ex){	
							ppekkWindow.showErrorMessage(ex);
						}finally{
							ppekkWindow.processing(false);
						}							
					}
				});		
				t.start();	
			}
		});
		
		JPanel upgradePanel = new JPanel();
		upgradePanel.setBorder(new LineBorder(Color.LIGHT_GRAY));
		upgradePanel.setBounds(402,5,388,95);
		add(upgradePanel);
		upgradePanel.setLayout(null);
		
		JLabel upgradeLabel = new JLabel(Localization.getString("client.send.upgrade.label"));
		upgradeLabel.setBounds(10,10,368,20);
		upgradePanel.add(upgradeLabel);
			
		upgradeField = new JTextField();
		upgradeField.setBounds(10,35,298,20);
		upgradePanel.add(upgradeField);
		
		JButton upgradeBrowseButton = new JButton("...");
		upgradeBrowseButton.setBounds(318,32,60,26);
		upgradePanel.add(upgradeBrowseButton);
		// Browsing only fills upgradeField with the chosen path; there is no device check here,
		// and nothing is sent until the upload button is pressed.
		upgradeBrowseButton.addActionListener(new ActionListener() {		
			public void actionPerformed(ActionEvent e) {							
				final JFileChooser browser = new JFileChooser();
				browser.setVisible(true);
				if(browser.showOpenDialog(null)!=JFileChooser.APPROVE_OPTION) return;
				
				String path = browser.getSelectedFile().getPath();	
				upgradeField.setText(path);				
			}
		});
		
		JButton upgradeUploadButton = new JButton(Localization.getString("client.send.upgrade.send"));
		upgradeUploadButton.setBounds(250,64,90,26);
		upgradePanel.add(upgradeUploadButton);
		upgradeUploadButton.addActionListener(new ActionListener() {		
			public void actionPerformed(ActionEvent e) {
				if(!Utility.arrayContains(controller.getConfiguration().getDevices(),controller.getConfiguration().getActiveDevice())) return;
				ppekkWindow.processing(true);
				Thread t = new Thread(new Runnable() {			
					public void run() {
						try{		
							// The whole file is read into memory in 256-byte chunks while
							// available() reports bytes left; a 600-byte file is read as 256, 256
							// and 88 bytes, and an empty file gives an empty array.
							ByteArrayOutputStream baos = new ByteArrayOutputStream();					
							FileInputStream fis = new FileInputStream(upgradeField.getText());	
							byte[] buffer = new byte[256];
							try{
								while(fis.available()>0){
									int bytesRead = fis.read(buffer);								
									baos.write(buffer,0,bytesRead);
								}
							}finally{
								// The inner finally closes the stream even if a read fails; that
								// exception then reaches the outer catch and is shown as an error.
								fis.close();
							}
							// The complete byte array is sent in one call to the active device
							// read at send time.
							controller.sendUpgrade(baos.toByteArray(),controller.getConfiguration().getActiveDevice());
							ppekkWindow.showOkMessage();
						}catch(Exception ex){	
							ppekkWindow.showErrorMessage(ex);
						}finally{
							ppekkWindow.processing(false);
						}							
					}
				});		
				t.start();
			}
		});
		
		JPanel swidPanel = new JPanel();
		swidPanel.setBorder(new LineBorder(Color.LIGHT_GRAY));
		swidPanel.setBounds(402,105,388,110);
		add(swidPanel);
		swidPanel.setLayout(null);
		
		JLabel swidTitleLabel = new JLabel(Localization.getString("client.send.swid"));
		swidTitleLabel.setBounds(10,10,50,20);
		swidPanel.add(swidTitleLabel);
		
		txtSwId.setBounds(65,10,300,60);
		txtSwId.setEditable(false);
		swidPanel.add(txtSwId);
		
		JButton swidRefreshButton = new JButton(Localization.getString("client.send.swid.send"));
		swidRefreshButton.setBounds(150,75,190,26);
		swidPanel.add(swidRefreshButton);
		swidRefreshButton.addActionListener(new ActionListener() {		
			public void actionPerformed(ActionEvent e) {
				if(!Utility.arrayContains(controller.getConfiguration().getDevices(),controller.getConfiguration().getActiveDevice())) return;
				ppekkWindow.processing(true);
				Thread t = new Thread(new Runnable() {			
					public void run() {
						try{		
							GetSwIdResponse response = controller.getSwId();
							// A missing or empty SW id clears the display and reports an error;
							// the return still passes through finally, so busy state is cleared.
							if(response.getSwId()==null|| response.getSwId().equals("")){
								txtSwId.setText("");
								ppekkWindow.showErrorMessage("Nevygenerovan\u00e9 swid.");
								return;
							}
							// Comparison uses the lowercased id, and the display shows that id
							// followed by the PPEKK and CHDU versions on separate lines.
							final String swId = response.getSwId().toLowerCase();
							txtSwId.setText(response.getSwId().toLowerCase()+"\nPPEKK: "+response.getPpekkVersion()+"\nCHDU: "+response.getChduVersion());
							// the allowed SW ids are listed one per line
							final String info = controller.loadInfo("sw.id");
							// Splitting on LF and then on CR accepts LF, CRLF and CR line endings;
							// "a\r\nb" gives "a\r" and "b", then "a", "" and "b", and the empty
							// piece can never match the non-empty id.
							final String[] ids = info.split("\n");
							for(String idLine:ids){
								final String[] ids1 = idLine.split("\r");
								for(String id:ids1)
									if(id.equalsIgnoreCase(swId)){
										ppekkWindow.showMessage("SWID je overen\u00e9 a platn\u00e9");
										return;
									}
							}
							ppekkWindow.showErrorMessage("Va\u0161e SWID nieje zhodn\u00e9 so \u017eiadnym SWID v datab\u00e1ze povolen\u00fdch.");
						}catch(Exception ex){	
							ppekkWindow.showErrorMessage(ex);
						}finally{
							ppekkWindow.processing(false);
						}							
					}
				});		
				t.start();
			}
		});
		
		JPanel actualizationPanel = new JPanel();
		actualizationPanel.setBorder(new LineBorder(Color.LIGHT_GRAY));
		actualizationPanel.setBounds(402,220,388,160);
		add(actualizationPanel);
		actualizationPanel.setLayout(null);
		
		JLabel actualizationTitleLabel = new JLabel(Localization.getString("client.send.actualization"));
		actualizationTitleLabel.setBounds(10,10,160,20);
		actualizationPanel.add(actualizationTitleLabel);
		
		JButton actualizationRefreshButton = new JButton(Localization.getString("client.send.upgrade.load_info"));
		actualizationRefreshButton.setBounds(295,7,85,26);
		actualizationPanel.add(actualizationRefreshButton);
		actualizationRefreshButton.addActionListener(new ActionListener() {		
			public void actionPerformed(ActionEvent e) {
				if(!Utility.arrayContains(controller.getConfiguration().getDevices(),controller.getConfiguration().getActiveDevice())) return;
				ppekkWindow.processing(true);
				Thread t = new Thread(new Runnable() {			
					public void run() {
						try{		
							// The info is loaded before the combos are cleared, so if loadInfo
							// throws, the previously listed items stay in place.
							String info = controller.loadInfo("upgrade.info");
							// All four combos are emptied before parsing so that repeated
							// refreshes do not duplicate entries.
							comboUpgradeCHDU1.removeAllItems();
							comboUpgradeCHDU2.removeAllItems();
							comboUpgradePPEKK1.removeAllItems();
							comboUpgradePPEKK2.removeAllItems();
							// each line: type <TAB> display name <TAB> remote file name
							String[] lines = info.split("\n");
							for(String line1:lines){					
								// LF then CR splitting again accepts any of the three line-ending
								// styles.
								String[] lines1 = line1.split("\r");	
								for(String line:lines1){
									String[] param = line.split("\t");									
									// Blank lines and lines without exactly three tab-separated
									// fields are skipped; "CHDU1\tName\tfile.bin" becomes the
									// array {"CHDU1","Name","file.bin"} in comboUpgradeCHDU1.
									if(param.length!=3)continue;	
									JComboBox<String[]> combo = null;
									if(param[0].equals("CHDU1")){ combo = comboUpgradeCHDU1; }
									else if(param[0].equals("CHDU2")){ combo = comboUpgradeCHDU2; }
									else if(param[0].equals("PPEKK1")){ combo = comboUpgradePPEKK1; }	
									else if(param[0].equals("PPEKK2")){ combo = comboUpgradePPEKK2; }	
									// A first field other than the four known types leaves combo
									// null, so that line is dropped.
									if(combo!=null)combo.addItem(param);
								}								
							}
						}catch(Exception ex){	
							ppekkWindow.showErrorMessage(ex);
						}finally{
							ppekkWindow.processing(false);
						}							
					}
				});		
				t.start();
			}
		});
		
		JLabel actualizationChdu1Label = new JLabel(Localization.getString("client.send.actualization.chdu1"));
		actualizationChdu1Label.setBounds(10,35,80,20);
		actualizationPanel.add(actualizationChdu1Label);
		
		// One renderer instance serves all four combos: it shows element 1, the display name, of
		// each array, and an empty combo's null selection is passed on unchanged.
		BasicComboBoxRenderer renderer = new BasicComboBoxRenderer() {
			@Override
			public Component getListCellRendererComponent(@SuppressWarnings("rawtypes") JList list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				String[] item = (String[])value;
				if(item!=null)value = item[1];
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				// Returns itself, the label that the superclass call has just configured for this
				// cell.
				return this;
			}
		};
		comboUpgradeCHDU1.setRenderer(renderer);
		comboUpgradeCHDU1.setBounds(90,35,200,20);
		actualizationPanel.add(comboUpgradeCHDU1);
		
		
		JButton actualizationDownloadCHDU1Button = new JButton(Localization.getString("client.send.upgrade.download"));
		actualizationDownloadCHDU1Button.setBounds(295,32,85,26);
		actualizationDownloadCHDU1Button.addActionListener(new ActionListener() {		
			public void actionPerformed(ActionEvent e) {
				// The selected item may be null when the combo is empty; download then returns
				// without doing anything.
				download(comboUpgradeCHDU1.getSelectedItem());
			}
		});
		actualizationPanel.add(actualizationDownloadCHDU1Button);
		
		JLabel actualizationPpekk1Label = new JLabel(Localization.getString("client.send.actualization.ppekk1"));
		actualizationPpekk1Label.setBounds(10,65,80,20);
		actualizationPanel.add(actualizationPpekk1Label);
		
		comboUpgradePPEKK1.setRenderer(renderer);
		comboUpgradePPEKK1.setBounds(90,65,200,20);
		actualizationPanel.add(comboUpgradePPEKK1);
		
		JButton actualizationDownloadPPEKK1Button = new JButton(Localization.getString("client.send.upgrade.download"));
		actualizationDownloadPPEKK1Button.setBounds(295,62,85,26);
		actualizationDownloadPPEKK1Button.addActionListener(new ActionListener() {		
			public void actionPerformed(ActionEvent e) {
				download(comboUpgradePPEKK1.getSelectedItem());
			}
		});
		actualizationPanel.add(actualizationDownloadPPEKK1Button);
		
		JLabel actualizationChdu2Label = new JLabel(Localization.getString("client.send.actualization.chdu2"));
		actualizationChdu2Label.setBounds(10,95,80,20);
		actualizationPanel.add(actualizationChdu2Label);
		
		comboUpgradeCHDU2.setRenderer(renderer);
		comboUpgradeCHDU2.setBounds(90,95,200,20);
		actualizationPanel.add(comboUpgradeCHDU2);
		
		JButton actualizationDownloadCHDU2Button = new JButton(Localization.getString("client.send.upgrade.download"));
		actualizationDownloadCHDU2Button.setBounds(295,92,85,26);
		actualizationDownloadCHDU2Button.addActionListener(new ActionListener() {		
			public void actionPerformed(ActionEvent e) {
				download(comboUpgradeCHDU2.getSelectedItem());
			}
		});
		actualizationPanel.add(actualizationDownloadCHDU2Button);
		
		JLabel actualizationPpekk2Label = new JLabel(Localization.getString("client.send.actualization.ppekk2"));
		actualizationPpekk2Label.setBounds(10,125,80,20);
		actualizationPanel.add(actualizationPpekk2Label);
		
		comboUpgradePPEKK2.setRenderer(renderer);
		comboUpgradePPEKK2.setBounds(90,125,200,20);
		actualizationPanel.add(comboUpgradePPEKK2);
		
		JButton actualizationDownloadPPEKK2Button = new JButton(Localization.getString("client.send.upgrade.download"));
		actualizationDownloadPPEKK2Button.setBounds(295,122,85,26);
		actualizationDownloadPPEKK2Button.addActionListener(new ActionListener() {		
			public void actionPerformed(ActionEvent e) {
				download(comboUpgradePPEKK2.getSelectedItem());
			}
		});
		actualizationPanel.add(actualizationDownloadPPEKK2Button);		
	}
	/**
	 * Runs on the calling thread, so the save dialog and the remote copy both happen there; busy
	 * state is set before validation, and finally clears it on every return path, including the
	 * early ones. Items that are not three-element string arrays are ignored. The save dialog
	 * proposes the remote file name from element 2 inside the last used directory.
	 */
	private void download(Object item){
		ppekkWindow.processing(true);	
		try{	
			if(!(item instanceof String[]))return;
			String[] param = (String[])item;
			if(param.length!=3)return;
			
			final JFileChooser browser = new JFileChooser();						
			// While selectedDir is still null, File with a null parent behaves like a file with
			// just that name, so the dialog opens in its default directory.
			browser.setSelectedFile(new File(selectedDir,param[2]));
			browser.setVisible(true);
			if(browser.showSaveDialog(null)!=JFileChooser.APPROVE_OPTION) return;	
			// Remembering the directory lets the next download from any of the four buttons open
			// where the last one was saved.
			selectedDir = browser.getCurrentDirectory();
			final String path = browser.getSelectedFile().getPath();
			
			// Element 2 names the remote file, and the chosen local path is where the copy is
			// written.
			controller.copyRemoteFile(param[2], path);
			ppekkWindow.showOkMessage();	
		}catch(Exception ex){
			ppekkWindow.showErrorMessage(ex);
		}finally{
			ppekkWindow.processing(false);	
		}
	}
	/**
	 * Null until the first approved save dialog, then shared by every download.
	 */
	private File selectedDir = null;
	private JTextField upgradeField;
	private JLabel lblLoadPacketFromChduMessage;
	private JSpinner spinLoadPacketFromChdu;
	/**
	 * These initializers run before the constructor body, which is why init can lay out these
	 * components although they are declared after it.
	 */
	private JLabel lblCorrection = new JLabel(Localization.getString("client.fm.correction"));
	private JTextField txtCorrection = new JTextField();
	private JButton btnCorrection = new JButton(Localization.getString("client.fm.process"));
	private JLabel lblGetVariable = new JLabel(Localization.getString("client.fm.get_variable"));
	private JTextField txtGetVariable = new JTextField();
	private JButton btnGetVariable = new JButton(Localization.getString("client.fm.process"));
	private JTextField txtGetVariableResult = new JTextField();
	private JTextArea txtSwId = new JTextArea();
	/**
	 * Each item is a {type, display name, remote file name} array produced by the refresh handler.
	 */
	private JComboBox<String[]> comboUpgradeCHDU1 = new JComboBox<String[]>();
	private JComboBox<String[]> comboUpgradeCHDU2 = new JComboBox<String[]>();
	private JComboBox<String[]> comboUpgradePPEKK1 = new JComboBox<String[]>();	
	private JComboBox<String[]> comboUpgradePPEKK2 = new JComboBox<String[]>();
}
