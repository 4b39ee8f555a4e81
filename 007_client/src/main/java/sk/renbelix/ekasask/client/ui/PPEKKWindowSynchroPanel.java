/*
 * Builds a panel of four bordered boxes, each starting one controller operation on the configured
 * active device: synchronising in one direction or the other, loading a packet from a chosen
 * directory, and sending an upgrade file. Every action button first returns silently unless
 * Utility.arrayContains finds the active device among the configured devices. It then puts the
 * shared PPEKKWindow into its processing state and runs the controller call on a new thread. That
 * thread reports success or the caught exception through the window, and its finally block turns
 * processing off again, so a failure cannot leave the window busy.
 */
package sk.renbelix.ekasask.client.ui;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;

import sk.renbelix.ekasask.client.application.Controller;
import sk.renbelix.ekasask.localization.Localization;
import sk.renbelix.ekasask.utils.Utility;

public class PPEKKWindowSynchroPanel extends JPanel {


    /**
     * Supplies the configuration (device list and active device) and performs every device
     * operation started from this panel.
     */
    private Controller controller;
    /**
     * Owning window, used for the busy indicator and for the OK and error messages after each
     * background operation.
     */
    private PPEKKWindow ppekkWindow;
    /**
     * Holds the upgrade file path, filled by the browse button or typed by hand, and read by the
     * upload thread when it starts.
     */
    private JTextField upgradeField;
    private JLabel lblLoadPacketFromChduMessage;
    /**
     * Packet number passed to loadChduPacket; it is read on the worker thread, so the value shown
     * when that thread runs is the one used.
     */
    private JSpinner spinLoadPacketFromChdu;

    /**
     * Stores the collaborators before init runs, because the listeners created there read both
     * fields.
     */
    public PPEKKWindowSynchroPanel(Controller controller, PPEKKWindow ppekkWindow) {

        this.controller = controller;
        this.ppekkWindow = ppekkWindow;
        init();
    }

    private void init() {

        // Absolute positioning: every box and widget is placed by setBounds, so the four
        // 170-pixel-high boxes form a two-by-two grid, with the left column at x=5, the right at
        // x=402, the top row at y=5 and the bottom at y=180.
        setLayout(null);

        JPanel panelLoadPacketFromChdu = new JPanel();
        panelLoadPacketFromChdu.setBorder(new LineBorder(Color.LIGHT_GRAY));
        panelLoadPacketFromChdu.setBounds(402, 180, 388, 170);
        panelLoadPacketFromChdu.setLayout(null);
        add(panelLoadPacketFromChdu);

        JLabel lblLoadPacketFromChdu = new JLabel(Localization.getString("client.send.synchro.load_packet_from_chdu"));
        lblLoadPacketFromChdu.setBounds(10, 10, 195, 14);
        panelLoadPacketFromChdu.add(lblLoadPacketFromChdu);

        spinLoadPacketFromChdu = new JSpinner();
        // The no-argument JSpinner uses a number model with Integer values and no bounds; setting
        // 1 keeps the value an Integer, which the cast in the worker thread relies on.
        spinLoadPacketFromChdu.setValue(1);
        spinLoadPacketFromChdu.setBounds(210, 10, 80, 20);
        panelLoadPacketFromChdu.add(spinLoadPacketFromChdu);

        JButton btnLoadPacketFromChduMessage = new JButton(Localization.getString("client.send.synchro.load_packet_from_chdu.run"));
        btnLoadPacketFromChduMessage.setBounds(295, 7, 80, 26);
        panelLoadPacketFromChdu.add(btnLoadPacketFromChduMessage);
        btnLoadPacketFromChduMessage.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                // Guard shared by every device action: when the active device is not among the
                // configured devices, nothing happens and no message is shown.
                if (!Utility.arrayContains(controller.getConfiguration().getDevices(), controller.getConfiguration().getActiveDevice())) {
                    return;
                }
                final JFileChooser browser = new JFileChooser();
                // Only directories can be picked, so the path handed to loadChduPacket names a
                // folder, not a file.
                browser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                browser.setVisible(true);
                // Blocks the event thread until the dialog closes; cancel or error returns
                // something other than APPROVE_OPTION and ends the action before any busy state is
                // set.
                int returnVal = browser.showOpenDialog(null);

                if (returnVal != JFileChooser.APPROVE_OPTION) {
                    return;
                }

                final String path = browser.getSelectedFile().getPath();

                // The busy state is set on the event thread before the worker starts, so it covers
                // the whole operation; the finally block in run is what clears it.
                ppekkWindow.processing(true);
                Thread t = new Thread(new Runnable() {

                    public void run() {
                        try {
                            controller.loadChduPacket(path, (Integer) spinLoadPacketFromChdu.getValue(), controller.getConfiguration().getActiveDevice());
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


        JPanel panelSynchroPpekk2Chdu = new JPanel();
        panelSynchroPpekk2Chdu.setBorder(new LineBorder(Color.LIGHT_GRAY));
        panelSynchroPpekk2Chdu.setBounds(5, 5, 393, 170);
        panelSynchroPpekk2Chdu.setLayout(null);
        add(panelSynchroPpekk2Chdu);

        JLabel lblSynchroPpekk2Chdu = new JLabel(Localization.getString("client.send.synchro.ppekk2chdu"));
        lblSynchroPpekk2Chdu.setBounds(10, 10, 180, 14);
        panelSynchroPpekk2Chdu.add(lblSynchroPpekk2Chdu);

        JButton btnSynchroPpekk2Chdu = new JButton(Localization.getString("client.send.synchro.synchro_ppekk2chdu"));
        btnSynchroPpekk2Chdu.setBounds(195, 7, 130, 26);
        panelSynchroPpekk2Chdu.add(btnSynchroPpekk2Chdu);
        btnSynchroPpekk2Chdu.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                if (!Utility.arrayContains(controller.getConfiguration().getDevices(), controller.getConfiguration().getActiveDevice())) {
                    return;
                }

                ppekkWindow.processing(true);
                Thread t = new Thread(new Runnable() {

                    public void run() {
                        try {
                            // true selects this box's direction; the opposite-direction box below
                            // makes the same call with false.
                            controller.setSynchronize(true, controller.getConfiguration().getActiveDevice());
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


        // Wrapping the text in html tags lets JLabel break it across several lines inside its 383
        // by 90 bounds.
        JLabel lblSynchroPpekk2ChduDescription = new JLabel("<html>" + Localization.getString("client.send.synchro.ppekk2chdu.description") + "</html>");
        lblSynchroPpekk2ChduDescription.setBounds(5, 40, 383, 90);
        panelSynchroPpekk2Chdu.add(lblSynchroPpekk2ChduDescription);


        JPanel panelSynchroChdu2Ppekk = new JPanel();
        panelSynchroChdu2Ppekk.setBorder(new LineBorder(Color.LIGHT_GRAY));
        panelSynchroChdu2Ppekk.setBounds(5, 180, 393, 170);
        panelSynchroChdu2Ppekk.setLayout(null);
        add(panelSynchroChdu2Ppekk);

        JLabel lblSynchroChdu2Ppekk = new JLabel(Localization.getString("client.send.synchro.chdu2ppekk"));
        lblSynchroChdu2Ppekk.setBounds(10, 10, 180, 14);
        panelSynchroChdu2Ppekk.add(lblSynchroChdu2Ppekk);


        JButton btnSynchroChdu2Ppekk = new JButton(Localization.getString("client.send.synchro.synchro_chdu2ppekk"));
        btnSynchroChdu2Ppekk.setBounds(195, 7, 130, 26);
        panelSynchroChdu2Ppekk.add(btnSynchroChdu2Ppekk);
        btnSynchroChdu2Ppekk.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                if (!Utility.arrayContains(controller.getConfiguration().getDevices(), controller.getConfiguration().getActiveDevice())) {
                    return;
                }

                ppekkWindow.processing(true);
                Thread t = new Thread(new Runnable() {

                    public void run() {
                        try {
                            controller.setSynchronize(false, controller.getConfiguration().getActiveDevice());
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

        JLabel lblSynchroChdu2PpekkDescription = new JLabel("<html>" + Localization.getString("client.send.synchro.chdu2ppekk.description") + "</html>");
        lblSynchroChdu2PpekkDescription.setBounds(5, 40, 383, 90);
        panelSynchroChdu2Ppekk.add(lblSynchroChdu2PpekkDescription);


        JPanel upgradePanel = new JPanel();
        upgradePanel.setBorder(new LineBorder(Color.LIGHT_GRAY));
        upgradePanel.setBounds(402, 5, 388, 170);
        add(upgradePanel);
        upgradePanel.setLayout(null);

        JLabel upgradeLabel = new JLabel(Localization.getString("client.send.upgrade.label"));
        upgradeLabel.setBounds(10, 15, 368, 14);
        upgradePanel.add(upgradeLabel);

        upgradeField = new JTextField();
        upgradeField.setBounds(10, 35, 298, 20);
        upgradePanel.add(upgradeField);

        JButton upgradeBrowseButton = new JButton("...");
        upgradeBrowseButton.setBounds(318, 32, 60, 26);
        upgradePanel.add(upgradeBrowseButton);

        upgradeBrowseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {

                final JFileChooser browser = new JFileChooser();
                // No selection mode is set, so the chooser keeps its default of files only.
                browser.setVisible(true);
                int returnVal = browser.showOpenDialog(null);

                if (returnVal != JFileChooser.APPROVE_OPTION) {
                    return;
                }

                String path = browser.getSelectedFile().getPath();
                // Only fills the text field; nothing is sent until the upload button is pressed.
                upgradeField.setText(path);
            }
        });

        JButton upgradeUploadButton = new JButton(Localization.getString("client.send.upgrade.send"));
        upgradeUploadButton.setBounds(250, 64, 90, 26);
        upgradePanel.add(upgradeUploadButton);

        upgradeUploadButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {

                if (!Utility.arrayContains(controller.getConfiguration().getDevices(), controller.getConfiguration().getActiveDevice())) {
                    return;
                }

                ppekkWindow.processing(true);
                Thread t = new Thread(new Runnable() {

                    public void run() {
                        try {

                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            // The path is read from the field when the thread runs; an empty or
                            // missing path makes this constructor throw, and the outer catch shows
                            // that as an error.
                            FileInputStream fis = new FileInputStream(upgradeField.getText());
                            byte[] buffer = new byte[256];
                            int l;
                            try {
                                // Copies the file into memory in 256-byte chunks while available
                                // reports bytes left; each write uses the count l actually read,
                                // so a final short read of, say, 40 bytes adds only 40.
                                while (fis.available() > 0) {
                                    l = fis.read(buffer);
                                    baos.write(buffer, 0, l);
                                }
                            } finally {
                                // Closes the stream even when a read throws; that exception still
                                // travels on to the outer catch.
                                fis.close();
                            }

                            // The whole file is sent as one byte array, so its size is limited by
                            // available heap.
                            controller.sendUpgrade(baos.toByteArray(), controller.getConfiguration().getActiveDevice());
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

}
