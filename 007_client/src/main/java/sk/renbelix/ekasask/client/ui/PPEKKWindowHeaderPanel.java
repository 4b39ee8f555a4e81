/*
 * Builds a fixed-layout Swing panel with four bordered boxes for editing text sent to the fiscal
 * module: a six-line header, an additional header, an additional footer and a super footer. Each
 * box's button returns at once unless the configured active device is among the configured
 * devices, then sets the window to processing and makes the fiscal module call on a new thread.
 * The thread reports success or the exception through the window and then clears the processing
 * state. Header lines swap a user-chosen marker character for "~1F" before sending, and the public
 * setHeader reverses that when header values are loaded back into the fields. The three text areas
 * turn each newline into "~0A~0D" and show a character counter driven by MyKeyListener.
 */
package sk.renbelix.ekasask.client.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import sk.renbelix.ekasask.client.application.Controller;
import sk.renbelix.ekasask.localization.Localization;
import sk.renbelix.ekasask.utils.Utility;

/**
 * The component fields are declared below the methods, but Java runs their initialisers before the
 * constructor body, so init can position and wire every one of them.
 */
public class PPEKKWindowHeaderPanel extends JPanel {

    /**
     * Supplies the configuration used by every button's device check and the fiscal module that
     * receives the edited text.
     */
    private Controller controller;
    /**
     * Receives the processing on/off state, the success message and error messages from the
     * background threads.
     */
    private PPEKKWindow ppekkWindow;

    /**
     * Stores both collaborators before init runs, because the listeners created in init read them.
     */
    public PPEKKWindowHeaderPanel(Controller controller, PPEKKWindow ppekkWindow) {
        super();
        this.controller = controller;
        this.ppekkWindow = ppekkWindow;
        init();
    }

    private void init() {
        // Have full control over the dynamic panels size and position
        this.setLayout(null);

        /******************************************************************************
         *                           HLAVICKA                                          *
         *******************************************************************************/

        // VYTVORENIE PANELA PRE HLAVICKU NA FAKTURU
        final JPanel panelHeader = new JPanel();
        panelHeader.setBorder(new LineBorder(Color.LIGHT_GRAY));
        // Each box is 395 by 210 pixels, and the four boxes form a two-by-two grid at (5,5),
        // (405,5), (5,220) and (405,220), leaving 5-pixel gaps between them.
        panelHeader.setBounds(5, 5, 395, 210);
        panelHeader.setLayout(null);

        this.add(panelHeader);

        // LABEL HLAVICKA FAKTURY
        lblHeader.setBounds(5, 5, 130, 20);
        panelHeader.add(lblHeader);

        // TLACIDLO ZMENIT HLAVICKU FAKTURY
        btnHeader.setBounds(290, 185, 100, 20);
        panelHeader.add(btnHeader);

        // DOUBLE CHAR TEXTFIELD
        lblHeaderDoubleChar.setBounds(300, 5, 60, 20);
        panelHeader.add(lblHeaderDoubleChar);

        txtHeaderDoubleChar.setBounds(360, 5, 30, 20);
        panelHeader.add(txtHeaderDoubleChar);
        // The replacement document rejects any insert that would make the text longer than maxChar
        // (1) and beeps instead. For example, with "_" already present, typing "#" gives 1 + 1 = 2
        // > 1, so it is refused and the old character must be deleted first. Pasting "ab" into an
        // empty field gives 0 + 2 > 1 and is also refused.
        txtHeaderDoubleChar.setDocument(new PlainDocument() {
            int maxChar = 1;

            @Override
            public void insertString(int offset, String str, AttributeSet a) throws BadLocationException {
                if ((str != null) && (maxChar > 0) && (getLength() + str.length() > maxChar)) {
                    Toolkit.getDefaultToolkit().beep();
                } else {
                    super.insertString(offset, str, a);
                }
            }
        });
        // The new document starts empty and drops the "_" set in the field's constructor, so the
        // default marker is written again here.
        txtHeaderDoubleChar.setText("_");

        Font font = txtHeader1.getFont();
        // Keeps the field's default style and size but switches to the monospaced Courier New, so
        // each character in the six header lines takes the same width.
        Font newFont = new Font("Courier New", font.getStyle(), font.getSize());

        // TEXTOVE POLIA NA HLAVICKU FAKTURY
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

        /*---------------------------------------------------------
         akcie jednotlivych prvkov panelu hlavicky
         ---------------------------------------------------------*/

        // ACTION LISTENER PRE TLACIDLO ZMENIT HLAVICKU FAKTURY
        btnHeader.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // If the active device is not in the configured device list, according to
                // Utility.arrayContains, the click does nothing and gives no message.
                if (!(Utility.arrayContains(controller.getConfiguration().getDevices(), controller.getConfiguration().getActiveDevice()))) {
                    return;
                }

                // Processing is switched on in the listener before the thread starts, and only the
                // thread switches it off again.
                ppekkWindow.processing(true);

                // The fiscal call runs off the event dispatch thread, so the window stays
                // responsive while it runs. The field texts are read on this new thread.
                Thread t1 = new Thread(new Runnable() {
                    public void run() {
                        setHeader(txtHeaderDoubleChar.getText(), txtHeader1.getText(), txtHeader2.getText(), txtHeader3.getText(), txtHeader4.getText(), txtHeader5.getText(), txtHeader6.getText());
                        // This is reached after every outcome, including the early return and any
                        // exception, because setHeader catches Exception itself.
                        ppekkWindow.processing(false);
                    }

                    // Every occurrence of the marker becomes "~1F"; for example, with marker "_",
                    // "AB_CD" becomes "AB~1FCD". If the marker field is empty, String.replace puts
                    // the sequence between every character and at both ends, so "AB" becomes
                    // "~1FA~1FB~1F" and the check below rejects the header.
                    private void setHeader(String doubleChar, String header1, String header2, String header3, String header4, String header5, String header6) {
                        try {
                            String seq = "~1F";    // ASCII 31
                            header1 = header1.replace(doubleChar, seq);
                            header2 = header2.replace(doubleChar, seq);
                            header3 = header3.replace(doubleChar, seq);
                            header4 = header4.replace(doubleChar, seq);
                            header5 = header5.replace(doubleChar, seq);
                            header6 = header6.replace(doubleChar, seq);

                            // A line that ends with the marker, such as "TOTAL_" becoming
                            // "TOTAL~1F", triggers an error message, and nothing is sent to the
                            // fiscal module. An empty line also fails this check when the marker
                            // is empty, because "" becomes "~1F".
                            if (header1.endsWith(seq) || header2.endsWith(seq) || header3.endsWith(seq) || header4.endsWith(seq) || header5.endsWith(seq) || header6.endsWith(seq)) {
                                ppekkWindow.showErrorMessage("Zle definovaná hlavička");
                                return;
                            }

                            // The six lines are sent in a single call, after all of them have
                            // passed the check.
                            controller.getFiscalModule().setHeader(header1, header2, header3, header4, header5, header6);
                            ppekkWindow.showOkMessage();
                        } catch (Exception ex) {
                            ppekkWindow.showErrorMessage(ex);
                        }
                    }
                });
                t1.start();
            }
        });

        /******************************************************************************
         *                           DODATOCNA HLAVICKA                                *
         *******************************************************************************/

        // VYTVORENIE PANELA PRE DODATOCNU HLAVICKU NA FAKTURU
        final JPanel panelAdditionalHeader = new JPanel();
        panelAdditionalHeader.setBorder(new LineBorder(Color.LIGHT_GRAY));
        panelAdditionalHeader.setBounds(5, 220, 395, 210);
        panelAdditionalHeader.setLayout(null);

        this.add(panelAdditionalHeader);

        // LABEL DODATOCNA HLAVICKA FAKTURY
        lblAdditionalHeader.setBounds(5, 5, 310, 20);
        panelAdditionalHeader.add(lblAdditionalHeader);

        // POCITADLO ZNAKOV
        lblAdditionalHeaderCounter.setBounds(320, 5, 70, 20);
        panelAdditionalHeader.add(lblAdditionalHeaderCounter);

        // TEXT AREA DODATOCNA HLAVICKA FAKTURY
        JScrollPane scrollAdditionalHeader = new JScrollPane(txtAdditionalHeader);
        scrollAdditionalHeader.setBounds(5, 30, 385, 150);
        // The counter starts at "0/255". From then on, key presses update it, using 255 as the
        // maximum.
        txtAdditionalHeader.addKeyListener(new MyKeyListener(txtAdditionalHeader, lblAdditionalHeaderCounter, 255));
        panelAdditionalHeader.add(scrollAdditionalHeader);

        // TLACIDLO ZMENIT DODATOCNU HLAVICKU FAKTURY
        btnAdditionalHeader.setBounds(290, 185, 100, 20);
        panelAdditionalHeader.add(btnAdditionalHeader);

        btnAdditionalHeader.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                if (!(Utility.arrayContains(controller.getConfiguration().getDevices(), controller.getConfiguration().getActiveDevice()))) {
                    return;
                }

                ppekkWindow.processing(true);

                Thread t2 = new Thread(new Runnable() {
                    public void run() {
                        try {
                            // The regex "\n" matches each line feed, so "Line1\nLine2" is sent as
                            // "Line1~0A~0DLine2". Typing Enter in a JTextArea inserts only "\n".
                            controller.getFiscalModule().setAdditionalHeader(txtAdditionalHeader.getText().replaceAll("\n", "~0A~0D"));
                            ppekkWindow.showOkMessage();
                        } catch (Exception ex) {
                            ppekkWindow.showErrorMessage(ex);
                        }
                        // This sits outside the try/catch, so processing is cleared whether or not
                        // the call throws.
                        ppekkWindow.processing(false);
                    }
                });
                t2.start();
            }
        });

        /******************************************************************************
         *                           DODATOCNA PAPA                                    *
         *******************************************************************************/

        // VYTVORENIE PANELA PRE DODATOCNU PAPU FAKTURY
        final JPanel panelAdditionalFooter = new JPanel();
        panelAdditionalFooter.setBorder(new LineBorder(Color.LIGHT_GRAY));
        panelAdditionalFooter.setBounds(405, 5, 395, 210);
        panelAdditionalFooter.setLayout(null);

        this.add(panelAdditionalFooter);

        // LABEL DODATOCNA PAPA FAKTURY
        lblAdditionalFooter.setBounds(5, 5, 320, 20);
        panelAdditionalFooter.add(lblAdditionalFooter);

        // POCITADLO ZNAKOV
        lblAdditionalFooterCounter.setBounds(330, 5, 70, 20);
        panelAdditionalFooter.add(lblAdditionalFooterCounter);

        // TEXT AREA DODATOCNA PAPA FAKTURY
        JScrollPane scrollAdditionalFooter = new JScrollPane(txtAdditionalFooter);
        scrollAdditionalFooter.setBounds(5, 30, 385, 150);
        txtAdditionalFooter.addKeyListener(new MyKeyListener(txtAdditionalFooter, lblAdditionalFooterCounter, 255));
        panelAdditionalFooter.add(scrollAdditionalFooter);

        // TLACIDLO ZMENIT DODATOCNU PAPU FAKTURY
        btnAdditionalFooter.setBounds(290, 185, 100, 20);
        panelAdditionalFooter.add(btnAdditionalFooter);

        btnAdditionalFooter.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                if (!(Utility.arrayContains(controller.getConfiguration().getDevices(), controller.getConfiguration().getActiveDevice()))) {
                    return;
                }

                ppekkWindow.processing(true);

                Thread t2 = new Thread(new Runnable() {
                    public void run() {
                        try {
                            // This uses the same newline encoding as the additional header, but
                            // sends the text through setAdditionalFooter.
                            controller.getFiscalModule().setAdditionalFooter(txtAdditionalFooter.getText().replaceAll("\n", "~0A~0D"));
                            ppekkWindow.showOkMessage();
                        } catch (Exception ex) {
                            ppekkWindow.showErrorMessage(ex);
                        }
                        ppekkWindow.processing(false);
                    }
                });
                t2.start();
            }
        });

        /******************************************************************************
         *                           HLAVNA PAPA                                       *
         *******************************************************************************/

        // VYTVORENIE PANELA PRE HLAVNU PAPU FAKTURY
        final JPanel panelSuperFooter = new JPanel();
        panelSuperFooter.setBorder(new LineBorder(Color.LIGHT_GRAY));
        panelSuperFooter.setBounds(405, 220, 395, 210);
        panelSuperFooter.setLayout(null);

        this.add(panelSuperFooter);

        // LABEL HLAVNA PAPA FAKTURY
        lblSuperFooter.setBounds(5, 5, 320, 20);
        panelSuperFooter.add(lblSuperFooter);

        // POCITADLO ZNAKOV
        lblSuperFooterCounter.setBounds(330, 5, 70, 20);
        panelSuperFooter.add(lblSuperFooterCounter);

        // TEXT AREA HLAVNA PAPA FAKTURY
        JScrollPane scrollSuperFooter = new JScrollPane(txtSuperFooter);
        scrollSuperFooter.setBounds(5, 30, 385, 150);
        txtSuperFooter.addKeyListener(new MyKeyListener(txtSuperFooter, lblSuperFooterCounter, 255));
        panelSuperFooter.add(scrollSuperFooter);

        // TLACIDLO ZMENIT HLAVNU PAPU FAKTURY
        btnSuperFooter.setBounds(290, 185, 100, 20);
        panelSuperFooter.add(btnSuperFooter);

        btnSuperFooter.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                if (!(Utility.arrayContains(controller.getConfiguration().getDevices(), controller.getConfiguration().getActiveDevice()))) {
                    return;
                }

                ppekkWindow.processing(true);
                Thread t2 = new Thread(new Runnable() {
                    public void run() {
                        try {
                            // This uses the same newline encoding as the other two text areas, but
                            // sends the text through setSuperFooter.
                            controller.getFiscalModule().setSuperFooter(txtSuperFooter.getText().replaceAll("\n", "~0A~0D"));
                            ppekkWindow.showOkMessage();
                        } catch (Exception ex) {
                            ppekkWindow.showErrorMessage(ex);
                        }
                        // Clears processing after both success and failure, as the other two area
                        // buttons do.
                        ppekkWindow.processing(false);

                    }
                });
                t2.start();
            }
        });
    }

    /******************************************************************************
     *                           UPDATE HLAVICKY FAKTURY                           *
     *******************************************************************************/
    public void setHeader(String h1, String h2, String h3, String h4, String h5, String h6) {
        // Loads header values into the six fields, reversing the encoding used when sending. An
        // empty marker field is reset to "_" and written back, so charAt(0) below always has a
        // character to read.
        String doubleChar = txtHeaderDoubleChar.getText();
        if (doubleChar.equals("")) {
            doubleChar = "_";
            txtHeaderDoubleChar.setText(doubleChar);
        }

        // Both the literal text "~1F" and the raw character 31 are shown as the marker, so
        // "AB~1FCD" appears as "AB_CD" with the default marker. A null argument throws
        // NullPointerException on replace.
        txtHeader1.setText(h1.replace("~1F", doubleChar).replace((char) 31, doubleChar.charAt(0)));
        txtHeader2.setText(h2.replace("~1F", doubleChar).replace((char) 31, doubleChar.charAt(0)));
        txtHeader3.setText(h3.replace("~1F", doubleChar).replace((char) 31, doubleChar.charAt(0)));
        txtHeader4.setText(h4.replace("~1F", doubleChar).replace((char) 31, doubleChar.charAt(0)));
        txtHeader5.setText(h5.replace("~1F", doubleChar).replace((char) 31, doubleChar.charAt(0)));
        txtHeader6.setText(h6.replace("~1F", doubleChar).replace((char) 31, doubleChar.charAt(0)));
    }

    // LABEL HLAVICKA FAKTURY
    private JLabel lblHeader = new JLabel(Localization.getString("client.fm.header"));
    private JLabel lblHeaderDoubleChar = new JLabel(Localization.getString("client.fm.header_double_char"));

    // TEXTOVE POLIA NA HLAVICKU FAKTURY
    private JTextField txtHeader1 = new JTextField();
    private JTextField txtHeader2 = new JTextField();
    private JTextField txtHeader3 = new JTextField();
    private JTextField txtHeader4 = new JTextField();
    private JTextField txtHeader5 = new JTextField();
    private JTextField txtHeader6 = new JTextField();
    /**
     * The "_" given here is lost when init installs the one-character document, which is why init
     * sets the text again.
     */
    private JTextField txtHeaderDoubleChar = new JTextField("_");

    // TLACIDLO ZMENIT HLAVICKU FAKTURY
    private JButton btnHeader = new JButton(Localization.getString("client.fm.process"));

    // LABEL DODATOCNA HLAVICKA FAKTURY
    private JLabel lblAdditionalHeader = new JLabel(Localization.getString("client.fm.additional_header"));

    // POCITADLO ZNAKOV DODATOCNA HLAVICKA
    private JLabel lblAdditionalHeaderCounter = new JLabel();

    // TEXT AREA DODATOCNA HLAVICKA FAKTURY
    private JTextArea txtAdditionalHeader = new JTextArea();

    // TLACIDLO ZMENIT DODATOCNU HLAVICKU FAKTURY
    private JButton btnAdditionalHeader = new JButton(Localization.getString("client.fm.process"));

    // LABEL DODATOCNA PAPA FAKTURY
    private JLabel lblAdditionalFooter = new JLabel(Localization.getString("client.fm.additional_footer"));

    // POCITADLO ZNAKOV DODATOCNA PAPA
    private JLabel lblAdditionalFooterCounter = new JLabel();

    // TEXT AREA DODATOCNA PAPA FAKTURY
    private JTextArea txtAdditionalFooter = new JTextArea();

    // TLACIDLO ZMENIT DODATOCNU PAPU FAKTURY
    private JButton btnAdditionalFooter = new JButton(Localization.getString("client.fm.process"));

    // LABEL HLAVNA PAPA FAKTURY
    private JLabel lblSuperFooter = new JLabel(Localization.getString("client.fm.super_footer"));

    // POCITADLO ZNAKOV HLAVNA PAPA
    private JLabel lblSuperFooterCounter = new JLabel();

    // TEXT AREA HLAVNA PAPA FAKTURY
    private JTextArea txtSuperFooter = new JTextArea();

    // TLACIDLO ZMENIT HLAVNU PAPU FAKTURY
    private JButton btnSuperFooter = new JButton(Localization.getString("client.fm.process"));

    /**
     * Keeps an approximate character count for one text area, worked out from key presses rather
     * than from document changes. Paste or setText therefore do not update it until the next key
     * press.
     */
    class MyKeyListener implements KeyListener {

        private JTextArea txtArea;
        private JLabel lblCounter;
        private int charMax;

        public MyKeyListener(JTextArea txtArea, JLabel lblCounter, int charMax) {
            this.txtArea = txtArea;
            this.lblCounter = lblCounter;
            this.charMax = charMax;
            // The label shows 0 at creation, whatever text the area already contains.
            lblCounter.setText("0" + "/" + charMax);
        }

        /**
         * Set to true once the predicted length reaches charMax, and set back to false only by a
         * Backspace press.
         */
        boolean ignoreInput = false;

        public void keyTyped(KeyEvent e) {
        }

        public void keyReleased(KeyEvent e) {
            if (ignoreInput) {
                String str = txtArea.getText();
                str = str.substring(0, str.length());
                txtArea.setText(str);
            }
        }

        /**
         * Predicts the length after the key acts from the length before it: Backspace subtracts 1,
         * and every other key code adds 1. For example, with 254 characters, pressing "a" gives
         * 255, which is at least 255, so ignoreInput is set and the label shows "255/255".
         */
        public void keyPressed(KeyEvent e) {
            String charsRemaining = " characters remaining";
            int newLen = 0;
            int currLen = txtArea.getText().length();
            if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
                newLen = currLen - 1;
                ignoreInput = false;
            } else {
                newLen = currLen + 1;
            }
            // A Backspace on empty text would give -1, so the count is clamped to 0.
            if (newLen < 0) {
                newLen = 0;
            }

            // All three branches write the same "count/max" text to the label, and only the last
            // one also sets ignoreInput.
            if (newLen == 0) {
                lblCounter.setText(newLen + "/" + charMax);
            } else if (newLen >= 0 && newLen < charMax) {
                lblCounter.setText(newLen + "/" + charMax);
            } else if (newLen >= charMax) {
                ignoreInput = true;
                lblCounter.setText(newLen + "/" + charMax);
            }

        }
    }
}
