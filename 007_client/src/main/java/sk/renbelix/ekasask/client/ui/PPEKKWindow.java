/*
 * Builds the main Swing frame: a tabbed set of panels that all share the Controller and this
 * window, above a status bar of absolutely placed labels for connection text, transmit and receive
 * icons, time zone and an alert icon. The window registers itself with the Controller as a
 * PpekkStateListener only after every label exists, and the Controller's callbacks then update
 * that status bar. Panels call processing to lock the whole content while work runs, and they use
 * the showMessage and showErrorMessage methods for modal dialogs. When asked to, the window also
 * listens to its own close events so that closing it ends the application through the Controller.
 */
package sk.renbelix.ekasask.client.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.LineBorder;

import sk.renbelix.eKasaSK.lib.Pegas06FMException;
import sk.renbelix.ekasask.client.application.Controller;
import sk.renbelix.ekasask.client.application.PpekkStateListener;
import sk.renbelix.ekasask.localization.Localization;
import sk.renbelix.ekasask.client.packet.GetChduInfoResponse;
import sk.renbelix.ekasask.client.packet.GetChduStateResponse;
import sk.renbelix.ekasask.client.packet.GetPpekkInfoResponse;
import sk.renbelix.ekasask.utils.Utility;

public class PPEKKWindow extends JFrame implements WindowListener, PpekkStateListener {
	
	/**
	 * Kept as a field so setDefaultTab can return the user to the first tab later.
	 */
	private JTabbedPane tabbedPane;
	
	private JLabel lblCHDUConnection;
	private JLabel lblCHDUTransmit;
	private JLabel lblCHDUReceive;
	private JLabel lblVersion;
	/**
	 * Holds iconAlert while chduAlert reports any value other than OK, and no icon otherwise; its
	 * click handler acts only while an icon is set.
	 */
	private JLabel lblAlert;
	/**
	 * Created at declaration and filled by ppekkInfoChanged with the active device's time zone, or
	 * cleared when no stored info exists.
	 */
	private JLabel lblTimeZone = new JLabel();
	
	private ImageIcon iconSuccess;
	private ImageIcon iconFail;
	private ImageIcon iconCommunicate;
	private ImageIcon iconNoCommunicate;
	private ImageIcon iconAlert;
	
	/**
	 * Wraps mainPanel, so a single setEnabled call in processing reaches the tabs and the status
	 * bar together.
	 */
	private DisabledPanel disabledPanel;
	
	private Controller controller;
	
	
	// references for manager panels
	private PPEKKWindowChduConnectionPanel panelChduConnection;
	/**
	 * All three FM panels are always constructed, but only panelFm1 can become a tab, and only
	 * when Controller.QUORION_BRIDGE is false; the getters below return panelFm1 and panelFm2 in
	 * either case.
	 */
	private PPEKKWindowFmPanel panelFm;
	private PPEKKWindowFmPanel1 panelFm1;
	private PPEKKWindowFmPanel2 panelFm2;
	private PPEKKWindowHeaderPanel panelHeader;
	private PPEKKWindowDevicesPanel panelDevices;

	
	/**
	 * Opens a window whose closing does not end the application.
	 */
	public PPEKKWindow(Controller controller) {
		this(controller, false);
	}
	public PPEKKWindow(Controller controller, boolean exitAppAfterClose) {
		this.controller = controller;
		init(exitAppAfterClose);
	}
	
	/**
	 * Builds the whole UI, shows the window and only then registers it as a state listener, so
	 * every label the callbacks touch is already assigned when the first callback can arrive.
	 */
	private void init(boolean exitAppAfterClose) {
		
		// The window listens to its own events only when it should end the application;
		// windowClosing and windowClosed below then carry that out.
		if(exitAppAfterClose) this.addWindowListener(this);
		
		// Icons come from the classpath, so the images must be packaged alongside the application
		// classes.
		iconSuccess = new ImageIcon(PPEKKWindow.class.getResource("/sk/renbelix/ekasask/client/application/upload_success.png"));
		iconFail = new ImageIcon(PPEKKWindow.class.getResource("/sk/renbelix/ekasask/client/application/upload_failed.png"));
		iconCommunicate = new ImageIcon(PPEKKWindow.class.getResource("/sk/renbelix/ekasask/client/application/communicate.png"));
		iconNoCommunicate = new ImageIcon(PPEKKWindow.class.getResource("/sk/renbelix/ekasask/client/application/no_communicate.png"));
		iconAlert = new ImageIcon(PPEKKWindow.class.getResource("/sk/renbelix/ekasask/client/application/alert_icon.png"));
		
		setTitle(Localization.getString("client.send.title"));
		final JPanel mainPanel = new JPanel(new BorderLayout());
		
		// Content goes into disabledPanel rather than straight into the frame, which is what lets
		// processing lock it as a whole.
		this.disabledPanel = new DisabledPanel(mainPanel);
		this.add(disabledPanel);
		
		
		// prepare manager panels
		this.panelChduConnection = new PPEKKWindowChduConnectionPanel(controller, this);
		
		setBounds(100, 100, 840, 600);
		
		this.tabbedPane = new JTabbedPane();
		this.tabbedPane.setBorder(new LineBorder(Color.GRAY));
		 
		tabbedPane.addTab(Localization.getString("client.send.chdu_connection"), panelChduConnection);
		tabbedPane.addTab(Localization.getString("client.send.iddata"), new PPEKKWindowIdentPanel(controller, this));
		
		this.panelFm2 = new PPEKKWindowFmPanel2(controller, this);
		this.panelFm1 = new PPEKKWindowFmPanel1(controller, this);
		this.panelFm = new PPEKKWindowFmPanel(controller, this);
		if(!Controller.QUORION_BRIDGE) tabbedPane.addTab(Localization.getString("client.send.fm"), panelFm1);
		
		this.panelHeader = new PPEKKWindowHeaderPanel(controller, this);
		tabbedPane.addTab(Localization.getString("client.send.header"), panelHeader);
		this.panelDevices = new PPEKKWindowDevicesPanel(controller, this); 
		tabbedPane.addTab(Localization.getString("client.send.devices"), panelDevices);	
		tabbedPane.addTab(Localization.getString("client.send.user_functions"), new PPEKKWindowUserFunctionsPanel(controller, this));
		tabbedPane.addTab(Localization.getString("client.send.service_functions"), new PPEKKWindowServiceFunctionsPanel(controller, this));
		
		mainPanel.add(tabbedPane, BorderLayout.CENTER);
		
		// With no layout manager, every child needs explicit bounds; the preferred height of 20 is
		// the row BorderLayout.SOUTH gives the bar, and the x positions (5 and 25 for the arrow
		// icons, 80 alert, 105 title, 205 connection text, 400 version, 600 time zone) keep them
		// apart.
		JPanel panelStatus = new JPanel(null);
		mainPanel.add(panelStatus, BorderLayout.SOUTH);
		panelStatus.setPreferredSize(new Dimension(0, 20));
		JLabel lblCHDUConnectionTitle = new JLabel(Localization.getString("client.send.status.chdu_connection")+":");
		lblCHDUConnectionTitle.setBounds(105, 0, 100, 20);
		panelStatus.add(lblCHDUConnectionTitle);
		lblCHDUConnection = new JLabel("");
		lblCHDUConnection.setBounds(205, 0, 150, 20);
		panelStatus.add(lblCHDUConnection);
		lblCHDUTransmit = new JLabel();
		lblCHDUTransmit.setToolTipText(Localization.getString("client.send.status.transmit"));
		lblCHDUTransmit.setBounds(5, 0, 20, 20);
		panelStatus.add(lblCHDUTransmit, BorderLayout.EAST);
		lblCHDUReceive = new JLabel();
		lblCHDUReceive.setToolTipText(Localization.getString("client.send.status.receive"));
		lblCHDUReceive.setBounds(25, 0, 20, 20);
		panelStatus.add(lblCHDUReceive, BorderLayout.EAST);
		
		JLabel lblVersion = new JLabel("BOWA EKasa v1.4b01");
		lblVersion.setBounds(400, 0, 200, 20);

		panelStatus.add(lblVersion);
		lblTimeZone.setBounds(600, 0, 200, 20);
		panelStatus.add(lblTimeZone);
		lblAlert = new JLabel("");
		lblAlert.setBounds(80, 0, 22, 22);
		panelStatus.add(lblAlert);
		lblAlert.addMouseListener(new MouseListener() {
			@Override
			public void mouseReleased(MouseEvent event) {}
			@Override
			public void mousePressed(MouseEvent event) {}
			@Override
			public void mouseExited(MouseEvent event) {}
			@Override
			public void mouseEntered(MouseEvent event) {}
			@Override
			public void mouseClicked(MouseEvent event) {
				// Builds a three-line report; each part queries the Controller for the active
				// device inside its own try block, so a failing query puts its exception message
				// into that line's placeholders while the other lines are still filled.
				if(PPEKKWindow.this.lblAlert.getIcon() != null) {
					StringBuilder message = new StringBuilder();
					try {
						Date certValidDate = PPEKKWindow.this.controller.getCertificateValid(PPEKKWindow.this.controller.getConfiguration().getActiveDevice()).getCertificateValid();
						SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
						message.append(Localization.getString("client.alert.certificate", new String[] {"{DATUM}"}, new String[] {sdf.format(certValidDate)}));
					} catch (Exception e) {
						e.printStackTrace();
						message.append(Localization.getString("client.alert.certificate", new String[] {"{DATUM}"}, new String[] {e.getMessage()}));
					}
					message.append("\n");
					try {
						GetChduInfoResponse chduInfo = PPEKKWindow.this.controller.getChduInfo(PPEKKWindow.this.controller.getConfiguration().getActiveDevice());
						SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
						// Free space is written as a plain number; a missing license date is shown
						// as "-" instead of a formatted date.
						message.append(Localization.getString("client.alert.chduinfo", new String[] {"{CHDU_SPACE}", "{LICENSE}"}, new String[] {chduInfo.getFreeSizeC()+"", chduInfo.getLicenseValidTo() == null ? "-" : sdf.format(chduInfo.getLicenseValidTo())}));
					} catch (Exception e) {
						e.printStackTrace();
						message.append(Localization.getString("client.alert.chduinfo", new String[] {"{CHDU_SPACE}", "{LICENSE}"}, new String[] {e.getMessage(), e.getMessage()}));
					}
					message.append("\n");
					try {
						GetChduStateResponse chduState = PPEKKWindow.this.controller.getChduState(PPEKKWindow.this.controller.getConfiguration().getActiveDevice());
						// Any expiration status other than the exact string OK is replaced by the
						// fixed warning text.
						message.append(Localization.getString("client.alert.chdu_expiration", new String[] {"{STATUS}"}, new String[] {chduState.getAlertChduExpiration().equals("OK") ? "OK" : "RIZIKO ZLYHANIA"}));
					} catch(Exception e) {
						e.printStackTrace();
						message.append(Localization.getString("client.alert.chdu_expiration", new String[] {"{STATUS}"}, new String[] {e.getMessage()}));
					}
					showErrorMessage(message.toString());
				}
			}
		});
		
		this.setVisible(true);
		controller.addPpekkStateListener(this);
	}
	
	public PPEKKWindowFmPanel1 getPanelFm1() {
		return this.panelFm1;
	}
	public PPEKKWindowFmPanel2 getPanelFm2() {
		return this.panelFm2;
	}
	public PPEKKWindowHeaderPanel getPanelHeader() {
		return this.panelHeader;
	}
	public PPEKKWindowDevicesPanel getPanelDevices() {
		return this.panelDevices;
	}
	
	/**
	 * Guarded against a null tab pane, although init assigns it before the window becomes visible.
	 */
	public void setDefaultTab() {
		if(this.tabbedPane != null) this.tabbedPane.setSelectedIndex(0);
	}
	
	public void setChduStatus(boolean connected, boolean transmit, boolean receive, String transactionId) {
	}
	
	/**
	 * Called with true before background work and with false when it ends, so the window's content
	 * stays disabled for exactly that span.
	 */
	public void processing(boolean processing) {
		this.disabledPanel.setEnabled(!processing);
	}
	
	public void loadPpekkConfiguration() {
		
	}
	
	@Override
	public void ppekkInfoChanged() {
		// The connection panel is notified first, so it updates even when the checks below end
		// this method early.
		this.panelChduConnection.ppekkInfoChanged();
		// Returns without touching the time zone label when the active device is not among the
		// configured devices.
		if(!Utility.arrayContains(controller.getConfiguration().getDevices(), controller.getConfiguration().getActiveDevice())) return;
		GetPpekkInfoResponse ppekkInfo = this.controller.restorePpekkInfo(controller.getConfiguration().getActiveDevice());
		if(ppekkInfo == null) lblTimeZone.setText("");
		else lblTimeZone.setText(ppekkInfo.getTimezone());
	}
	@Override
	public void chduStateChanged(String connected, boolean transmit, boolean receive, String transactionId) {
		System.out.println("Status bar setup: CONNECTED="+connected+"    TRANSMIT="+transmit+"   RECEIVE="+receive+"     TRANSACTIONID="+transactionId);
		this.lblCHDUConnection.setText(connected);
		if(transmit) this.lblCHDUTransmit.setIcon(iconCommunicate);
		else this.lblCHDUTransmit.setIcon(iconNoCommunicate);
		if(receive) this.lblCHDUReceive.setIcon(iconCommunicate);
		else this.lblCHDUReceive.setIcon(iconNoCommunicate);
	}

	@Override
	public void windowActivated(WindowEvent e) {}
	@Override
	public void windowClosed(WindowEvent e) {
		controller.exit();
	}
	/**
	 * Disposing the frame makes Swing fire windowClosed, which calls controller.exit; both run
	 * only when init registered this listener.
	 */
	@Override
	public void windowClosing(WindowEvent e) {
		this.dispose();
	}
	@Override
	public void windowDeactivated(WindowEvent e) {}
	@Override
	public void windowDeiconified(WindowEvent e) {}
	@Override
	public void windowIconified(WindowEvent e) {}
	@Override
	public void windowOpened(WindowEvent e) {}
	
	/**
	 * Exceptions of type Pegas06FMException are turned into a code for the Controller.errors
	 * lookup; any other exception is shown by its message alone.
	 */
	public void showErrorMessage(Exception ex) {
		if(ex instanceof Pegas06FMException) {
			int dec = ((Pegas06FMException) ex).getErrorCode();
			String code = dec+"";
			// Codes from -128 to 127 become two-digit hex with an H suffix: -5 becomes 251, then
			// "fb", giving "fbH"; 10 becomes "a", padded to " aH" and then "0aH". Codes outside
			// that range, such as 300, stay decimal as "300".
			if(dec >= -128 && dec <= 127) {
				if(dec < 0) dec += 256;
				code = Integer.toHexString(dec);
				String format = "%2sH";
				code = String.format(format, code).replaceAll(" ", "0");
			}
			this.showErrorMessage(Localization.getString("client.error.fm")+" "+code+" \n"+Controller.errors.get(code));
		} else {
			this.showErrorMessage(ex.getMessage());
		}
	}
	
	/**
	 * Shows a modal error dialog parented on this frame and returns only after the user closes it.
	 */
	public void showErrorMessage(String message) {
		JOptionPane.showMessageDialog(this, message, "Chyba", JOptionPane.ERROR_MESSAGE);
	}
	public void showMessage(String message) {
		JOptionPane.showMessageDialog(this, message, "Správa", JOptionPane.INFORMATION_MESSAGE);
	}
	
	public void showOkMessage() {
		showMessage(Localization.getString("client.message.successfully"));
	}

	/**
	 * The alert icon is cleared only when all three statuses equal OK; any single other value
	 * shows it.
	 */
	@Override
	public void chduAlert(String alertAuth, String alertChduSpace, String alertChduExpiration) {
		if(alertAuth.equals("OK") && alertChduSpace.equals("OK") && alertChduExpiration.equals("OK")) {
			this.lblAlert.setIcon(null);
		} else {
			this.lblAlert.setIcon(iconAlert);
		}
	}
	
}
