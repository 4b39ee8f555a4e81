/*
 * Lets the user connect to a TCP-to-RS232 converter at a typed address and port, disconnect from
 * it, and, while connected, write a new address and port into it. All three buttons work through
 * one TcpToRS232 instance created with the panel. Each runs its work on a new thread, bracketed by
 * the window's processing state, after the same active-device guard. The connect result drives
 * what is visible: a successful connect disables the connect button and shows the disconnect
 * button and the configuration box, while a failed connect or a disconnect reverses all three.
 */
package sk.renbelix.ekasask.client.ui;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;

import sk.renbelix.ekasask.client.application.Controller;
import sk.renbelix.ekasask.client.application.TcpToRS232;
import sk.renbelix.ekasask.localization.Localization;
import sk.renbelix.ekasask.utils.Utility;

public class TcpToRS232Panel extends JPanel {

    /**
     * Single converter object shared by the connect, configure and disconnect actions, so
     * configuration calls act on the same object that connect was called on.
     */
    private TcpToRS232 tcpToRS232;
    private Controller controller;
    private PPEKKWindow ppekkWindow;
    /**
     * Address and port used for connecting; both start with the same defaults as the configuration
     * fields.
     */
    private JTextField txtIpAddress;
    private JTextField txtIpPort;
    private JButton btnSetChduPort;
    private JButton btnConnectChdu;
    private JButton btnDisconnectChdu;
    private JLabel lblStatusConnection;
    /**
     * New address and port to write into the converter; only the configuration action reads them.
     */
    private JTextField txtConfigIpAddress;
    private JTextField txtConfigIpPort;
    private JButton btnConfigConvertor;

    public TcpToRS232Panel(Controller controller, PPEKKWindow ppekkWindow) {
        this.controller = controller;
        this.ppekkWindow = ppekkWindow;
        // Created before init so the listeners built there can use it.
        tcpToRS232 = new TcpToRS232();
        init();
    }

    private void init() {
        setLayout(null);
        JPanel convertorConnectionPanel = new JPanel();
        convertorConnectionPanel.setBorder(new LineBorder(Color.LIGHT_GRAY));
        convertorConnectionPanel.setBounds(5, 5, 393, 130);
        convertorConnectionPanel.setLayout(null);
        add(convertorConnectionPanel);

        final JPanel convertorConfigurationPanel = new JPanel();
        convertorConfigurationPanel.setBorder(new LineBorder(Color.LIGHT_GRAY));
        convertorConfigurationPanel.setBounds(400, 5, 393, 130);
        convertorConfigurationPanel.setLayout(null);
        add(convertorConfigurationPanel);
        //invisible after open window
        convertorConfigurationPanel.setVisible(false);

        JLabel ppekkConnectionChduLabel = new JLabel(Localization.getString("client.send.connection.convertor_write_cfg"));
        ppekkConnectionChduLabel.setBounds(10, 10, 373, 14);
        convertorConfigurationPanel.add(ppekkConnectionChduLabel);


        JLabel lblTcpConfig = new JLabel(Localization.getString("client.connnection_chdu.tcp.address"));
        lblTcpConfig.setBounds(10, 40, 70, 20);
        convertorConfigurationPanel.add(lblTcpConfig);

        txtConfigIpAddress = new JTextField();
        txtConfigIpAddress.setEnabled(true);
        txtConfigIpAddress.setBounds(85, 40, 100, 20);
        txtConfigIpAddress.setText("192.168.0.20");
        convertorConfigurationPanel.add(txtConfigIpAddress);

        JLabel lblTcpPortConfig = new JLabel(Localization.getString("client.connnection_chdu.tcp.port"));
        lblTcpPortConfig.setBounds(190, 40, 70, 20);
        convertorConfigurationPanel.add(lblTcpPortConfig);

        txtConfigIpPort = new JTextField();
        txtConfigIpPort.setEnabled(true);
        txtConfigIpPort.setBounds(265, 40, 60, 20);
        txtConfigIpPort.setText("7");
        convertorConfigurationPanel.add(txtConfigIpPort);


        btnConfigConvertor = new JButton(Localization.getString("client.send.set_chdu_port"));
        btnConfigConvertor.setBounds(250, 70, 90, 26);
        btnConfigConvertor.setVisible(true);
        convertorConfigurationPanel.add(btnConfigConvertor);
        btnConfigConvertor.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                if (!Utility.arrayContains(controller.getConfiguration().getDevices(), controller.getConfiguration().getActiveDevice())) {
                    return;
                }

                ppekkWindow.processing(true);
                final Thread t = new Thread(new Runnable() {

                    public void run() {

                        String ip = txtConfigIpAddress.getText();
                        String port = txtConfigIpPort.getText();
                        if (validateIP(ip) && validatePort(port)) {
                            tcpToRS232.configIP(ip);
                            tcpToRS232.configPort(port);
                            // commit runs only after both the address and the port have been
                            // handed to tcpToRS232.
                            tcpToRS232.commit();
                        }
                        ppekkWindow.processing(false);
                    }
                });
                t.start();
            }
        });

        lblStatusConnection = new JLabel();
        lblStatusConnection.setBounds(345, 160, 26, 26);
        convertorConnectionPanel.add(lblStatusConnection);



        JLabel ppekkConnectCfgLabel = new JLabel(Localization.getString("client.send.connection.convertor"));
        ppekkConnectCfgLabel.setBounds(10, 10, 373, 14);
        convertorConnectionPanel.add(ppekkConnectCfgLabel);



        JLabel lblTcp = new JLabel(Localization.getString("client.connnection_chdu.tcp.address"));
        lblTcp.setBounds(10, 40, 70, 20);
        convertorConnectionPanel.add(lblTcp);

        txtIpAddress = new JTextField();
        txtIpAddress.setEnabled(true);
        txtIpAddress.setBounds(85, 40, 100, 20);
        txtIpAddress.setText("192.168.0.20");
        convertorConnectionPanel.add(txtIpAddress);

        JLabel lblTcpPort = new JLabel(Localization.getString("client.connnection_chdu.tcp.port"));
        lblTcpPort.setBounds(190, 40, 70, 20);
        convertorConnectionPanel.add(lblTcpPort);

        txtIpPort = new JTextField();
        txtIpPort.setEnabled(true);
        txtIpPort.setBounds(265, 40, 60, 20);
        txtIpPort.setText("7");
        convertorConnectionPanel.add(txtIpPort);

        btnConnectChdu = new JButton(Localization.getString("client.send.connect_chdu"));
        btnConnectChdu.setBounds(250, 70, 90, 26);
        btnConnectChdu.setVisible(true);
        convertorConnectionPanel.add(btnConnectChdu);
        btnConnectChdu.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                if (!Utility.arrayContains(controller.getConfiguration().getDevices(), controller.getConfiguration().getActiveDevice())) {
                    return;
                }

                ppekkWindow.processing(true);
                final Thread t = new Thread(new Runnable() {

                    public void run() {

                        String ip = txtIpAddress.getText();
                        int port;
                        try {
                            // Only a base-10 int parse is done here, with no range check.
                            port = Integer.parseInt(txtIpPort.getText(), 10);
                        } catch (NumberFormatException ex) {
                            // Needed because the early return skips the processing(false) at the
                            // end of run; without it the window would stay busy after input such
                            // as "abc".
                            ppekkWindow.processing(false);
                            return;
                        }
                        // The boolean result alone decides which of the two UI states below is
                        // applied.
                        if (tcpToRS232.connect(ip, port)) {
                            ppekkWindow.showOkMessage();
                            // when connected, disable connect btn and show disconnect btn
                            btnConnectChdu.setEnabled(false);
                            btnDisconnectChdu.setVisible(true);
                            convertorConfigurationPanel.setVisible(true);
                        } else {
                            ppekkWindow.showErrorMessage(Localization.getString("client.message.error"));
                            // when not connected, hide disconnect btn and enable connect btn
                            btnConnectChdu.setEnabled(true);
                            btnDisconnectChdu.setVisible(false);
                            convertorConfigurationPanel.setVisible(false);
                        }
                        ppekkWindow.processing(false);
                    }
                });
                t.start();
            }
        });

        btnDisconnectChdu = new JButton(Localization.getString("client.send.disconnect_chdu"));
        btnDisconnectChdu.setBounds(250, 100, 90, 26);
        // Visible when the panel first opens, before any connect; only a failed connect or a
        // disconnect hides it.
        btnDisconnectChdu.setVisible(true);
        convertorConnectionPanel.add(btnDisconnectChdu);
        btnDisconnectChdu.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                if (!Utility.arrayContains(controller.getConfiguration().getDevices(), controller.getConfiguration().getActiveDevice())) {
                    return;
                }

                ppekkWindow.processing(true);
                final Thread t = new Thread(new Runnable() {

                    public void run() {

                        // No result is checked here; the buttons and the configuration box are
                        // reset to the disconnected state right after the call.
                        tcpToRS232.disconnect();
                        // when disconnected, hide disconnect btn and enable connect btn
                        btnConnectChdu.setEnabled(true);
                        btnDisconnectChdu.setVisible(false);
                        convertorConfigurationPanel.setVisible(false);
                        ppekkWindow.processing(false);
                    }
                });
                t.start();
            }
        });
    }

    public static boolean validateIP(String ip) {
        String PATTERN = "^((0|1\\d?\\d?|2[0-4]?\\d?|25[0-5]?|[3-9]\\d?)\\.){3}(0|1\\d?\\d?|2[0-4]?\\d?|25[0-5]?|[3-9]\\d?)$";
        return ip.matches(PATTERN);
    }

    /**
     * Accepts text that parses as an int from 0 to 65534. Values of 65535 and above, negatives,
     * and any parse failure, including null, give false.
     */
    public static boolean validatePort(String port) {
        try {
            int iport = Integer.parseInt(port);
            if (iport < 0 || iport >= 65535) {
                return false;
            }
        } catch (Exception ex) {
            return false;
        }
        return true;
    }
}
