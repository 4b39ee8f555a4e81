/*
 * Builds the main application frame: a set of tabs sharing the same controller and this window,
 * wrapped in a DisabledPanel that locks input while work runs, and a status bar with connection
 * text, transmit and receive icons, a version label and the active device's time zone. The window
 * registers itself with the controller as a state listener and redraws the status bar and time
 * zone when notified. Child panels call back into it to lock the GUI and to show upload result
 * icons. When built with exitAppAfterClose, closing the frame disposes it and then tells the
 * controller to exit.
 */
package sk.renbelix.ekasask.client.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.LineBorder;

import sk.renbelix.ekasask.client.application.Controller;
import sk.renbelix.ekasask.client.application.PpekkStateListener;
import sk.renbelix.ekasask.client.localization.Localization;
import sk.renbelix.ekasask.client.packet.GetPpekkInfoResponse;
import sk.renbelix.ekasask.utils.Utility;

/**
 * Main window.
 * 
 */
public class PPEKKWindow extends JFrame
implements WindowListener, PpekkStateListener
{
  private JTabbedPane tabbedPane;
  private JLabel lblCHDUConnection;
  private JLabel lblCHDUTransmit;
  private JLabel lblCHDUReceive;
  private JLabel lblVersion;
  /**
   * Unlike the other labels it is created with the field; ppekkInfoChanged fills it with the
   * active device's time zone.
   */
  private JLabel lblTimeZone = new JLabel();
  private ImageIcon iconSuccess;
  private ImageIcon iconFail;
  private ImageIcon iconCommunicate;
  private ImageIcon iconNoCommunicate;
  private DisabledPanel disabledPanel;
  private Controller controller;
  private PPEKKWindowChduConnectionPanel panelChduConnection;
  private PPEKKWindowFmPanel panelFm;
  private PPEKKWindowFmPanel2 panelFm2;

  /**
   * Constructor
   */
  public PPEKKWindow(Controller controller)
  {
    this(controller, false);
  }

  /**
   * Constructor
   */
  public PPEKKWindow(Controller controller, boolean exitAppAfterClose)
  {
    this.controller = controller;
    init(exitAppAfterClose);
  }

  /**
   * Build GUI
   */
  private void init(boolean exitAppAfterClose)
  {
    // Without this listener the frame follows its default close operation and the controller is
    // never told to exit.
    if (exitAppAfterClose)
      this.addWindowListener(this);
    
    // Load some graphics
    this.iconSuccess = new ImageIcon(PPEKKWindow.class.getResource("/sk/renbelix/ekasask/client/application/upload_success.png"));
    this.iconFail = new ImageIcon(PPEKKWindow.class.getResource("/sk/renbelix/ekasask/client/application/upload_failed.png"));
    this.iconCommunicate = new ImageIcon(PPEKKWindow.class.getResource("/sk/renbelix/ekasask/client/application/communicate.png"));
    this.iconNoCommunicate = new ImageIcon(PPEKKWindow.class.getResource("/sk/renbelix/ekasask/client/application/no_communicate.png"));

    this.setTitle(Localization.getString("client.send.title"));

    JPanel mainPanel = new JPanel(new BorderLayout());
    // All content sits inside this wrapper so processing can disable the whole window at once.
    disabledPanel = new DisabledPanel(mainPanel);
    this.add(disabledPanel);
    
    panelChduConnection = new PPEKKWindowChduConnectionPanel(controller, this);
    
    setBounds(100, 100, 840, 500);
    tabbedPane = new JTabbedPane();
    tabbedPane.setBorder(new LineBorder(Color.GRAY));
    // The CHDU connection tab is added first, which makes it the index 0 that setDefaultTab
    // selects.
    tabbedPane.addTab(Localization.getString("client.send.chdu_connection"), panelChduConnection);
    tabbedPane.addTab(Localization.getString("client.send.authdata"), new PPEKKWindowAuthPanel(controller, this));
    tabbedPane.addTab(Localization.getString("client.send.iddata"), new PPEKKWindowIdentPanel(controller, this));
    tabbedPane.addTab(Localization.getString("client.send.statedata"), new PPEKKWindowPpekkChduStatePanel(controller, this));
    tabbedPane.addTab(Localization.getString("client.send.synchro"), new PPEKKWindowSynchroPanel(controller, this));
    
    // Both FM panels are always created, so getPanelFm and getPanelFm2 never return null, but they
    // appear as tabs only when QUORION_BRIDGE is off.
    panelFm2 = new PPEKKWindowFmPanel2(controller, this);
    panelFm = new PPEKKWindowFmPanel(controller, this);
    if (!Controller.QUORION_BRIDGE)
    {
      tabbedPane.addTab(Localization.getString("client.send.fm"), panelFm);
      tabbedPane.addTab(Localization.getString("client.send.fm2"), panelFm2);
    }

    mainPanel.add(tabbedPane, BorderLayout.CENTER);

    // With a null layout every child is placed only by its setBounds call; the bar is 20 pixels
    // high and stretches with the frame.
    JPanel panelStatus = new JPanel(null);
    mainPanel.add(panelStatus, BorderLayout.SOUTH);
    panelStatus.setPreferredSize(new Dimension(0, 20));
    JLabel lblCHDUConnectionTitle = new JLabel(Localization.getString("client.send.status.chdu_connection") + ":");
    lblCHDUConnectionTitle.setBounds(105,0,100,20);
    panelStatus.add(lblCHDUConnectionTitle);
    lblCHDUConnection = new JLabel("");
    lblCHDUConnection.setBounds(205,0,150,20);
    panelStatus.add(lblCHDUConnection);
    lblCHDUTransmit = new JLabel();
    lblCHDUTransmit.setToolTipText(Localization.getString("client.send.status.transmit"));
    lblCHDUTransmit.setBounds(5,0,20,20);
    panelStatus.add(lblCHDUTransmit, BorderLayout.EAST);
    lblCHDUReceive = new JLabel();
    lblCHDUReceive.setToolTipText(Localization.getString("client.send.status.receive"));
    lblCHDUReceive.setBounds(25,0,20,20);
    panelStatus.add(lblCHDUReceive, BorderLayout.EAST);
    JLabel lblVersion = new JLabel("Marlow EKasa v1.1b27");
    lblVersion.setBounds(400,0,200,20);
    panelStatus.add(lblVersion);
    
    lblTimeZone.setBounds(600,0,200,20);
    panelStatus.add(lblTimeZone);

    setVisible(true);
    
    // Registered only after every label exists and the frame is visible, so notifications never
    // reach a null label.
    controller.addPpekkStateListener(this);
  }
  
  /**
   * Return panel added by FM
   * @return added panel
   */
  public PPEKKWindowFmPanel getPanelFm()
  {
    return panelFm;
  }
  
  
  /**
   * Return panel added by FM
   * @return added panel
   */
  public PPEKKWindowFmPanel2 getPanelFm2()
  {
    return panelFm2;
  }
  
  
  /**
   * Select tab with CHDU connection
   */
  public void setDefaultTab()
  {
    if (tabbedPane != null)
      tabbedPane.setSelectedIndex(0);
  }
  

  /**
   * Display upload success/fail icon next to button
   */
  public void showSuccessIcon(JLabel label, boolean show, boolean success, String msg)
  {
    // The icon is set even when show is false; on success the tooltip is cleared, on failure it
    // shows msg, or an empty string when msg is null.
    label.setIcon(success ? iconSuccess : iconFail);
    label.setToolTipText(success ? "" : msg == null ? "" : msg);
    label.setVisible(show);
  }
  
  /**
   * Does nothing; the status bar is updated by chduStateChanged
   */
  public void setChduStatus(boolean connected, boolean transmit, boolean receive, String transactionid)
  {
  }
  
  
  /**
   * Lock GUI until processing is finished
   */
  public void processing(boolean processing)
  {
    // Callers pair processing(true) with processing(false); the first disables the wrapper around
    // all content and the second enables it again.
    disabledPanel.setEnabled(!processing);
  }

  
  @Override
  public void ppekkInfoChanged()
  {
    // The connection panel is updated first, even when no valid device is active.
    panelChduConnection.ppekkInfoChanged();
    // If the active device is not among the configured devices, the time zone label keeps its
    // previous text.
    if (!Utility.arrayContains(controller.getConfiguration().getDevices(), controller.getConfiguration().getActiveDevice()))
      return;
    GetPpekkInfoResponse info = controller.restorePpekkInfo(controller.getConfiguration().getActiveDevice());
    // A null result from restorePpekkInfo clears the label.
    if (info == null)
      lblTimeZone.setText("");
    else
      lblTimeZone.setText(info.getTimezone());
  }

  @Override
  public void chduStateChanged(String connected, boolean transmit, boolean receive, String transactionId)
  {
    System.out.println("Status bar setup: CONNECTED="
        + connected + "    TRANSMIT="+transmit+"   RECEIVE="+receive+"     TRANSACTIONID="+transactionId);
    
    // connected is shown as given; each flag picks the communicate icon when true and the
    // no-communicate icon when false.
    this.lblCHDUConnection.setText(connected);
    if (transmit)
      this.lblCHDUTransmit.setIcon(iconCommunicate);
    else
      this.lblCHDUTransmit.setIcon(iconNoCommunicate);
    if (receive)
      this.lblCHDUReceive.setIcon(iconCommunicate);
    else
      this.lblCHDUReceive.setIcon(iconNoCommunicate);
  }

  
  @Override
  public void windowActivated(WindowEvent arg0) {
  
  }

  @Override
  public void windowClosed(WindowEvent arg0)
  {
    // Reached after windowClosing calls dispose, and only when this listener was registered for
    // exitAppAfterClose.
    controller.exit();
  }

  @Override
  public void windowClosing(WindowEvent arg0)
  {
    this.dispose();
  }

  @Override
  public void windowDeactivated(WindowEvent arg0) { }

  @Override
  public void windowDeiconified(WindowEvent arg0) { }

  @Override
  public void windowIconified(WindowEvent arg0) { }

  @Override
  public void windowOpened(WindowEvent arg0) { }
}
