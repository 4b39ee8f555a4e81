/*
 * Swing window that shows upgrade progress as a read-only log and turns state changes into button
 * and dialog behaviour. setProcessState stores the state and enables or relabels the single
 * button. The button's listener and windowClosing then read that state. The button is disabled
 * while RUNNING or ROLLBACK, asks for confirmation and switches to ROLLBACK in CAN_STOP, and
 * closes the window after FINISHED or ERROR. Confirmations and information use JOptionPane
 * dialogs.
 */
package sk.renbelix.upgrader.ui;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import sk.renbelix.upgrader.localization.Localization;

@SuppressWarnings({ "serial", "unused" })
public class ProcessFrame extends JFrame implements UpgradeStateInterface, WindowListener{

	/**
	 * pojmenovanie casoveho pasma
	 */
	private JLabel lblTimeZone = new JLabel();

	/**
	 * textove pole pre vypis logov
	 */
	private JTextArea txtProgress = new JTextArea();
	
	/**
	 * tlacidlo pre zastavenie alebo ukoncenie procesu
	 */
	private JButton btnStop = new JButton(Localization.getString("ui.processdialog.btn_stop"));
	
	/**
	 * Aktualny stav procesu pre ukazku logov
	 */
	private State state = State.RUNNING;
		
	// Konstruktor
	public ProcessFrame()
	{	
		init();
	}
	
	/**
	 * Zostavenie layout-u celeho formulara v tejto metode
	 */
	private void init()
	{
		// Field initializers have already created btnStop, so this disables it before the window
		// is first shown.
		setProcessState(State.RUNNING);
		addWindowListener(this);		
		// With DO_NOTHING_ON_CLOSE, windowClosing alone decides whether the window goes away.
		// Without it, the close box would hide the window in any state, even while running.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		setTitle(Localization.getString("ui.processdialog.title"));
		setLayout(new BorderLayout());
		setSize(500,400);
		
		txtProgress.setEditable(false);
		JScrollPane scrollPane = new JScrollPane(txtProgress);
		add(scrollPane, BorderLayout.CENTER);
		
		JPanel panelButtons = new JPanel(new BorderLayout());
		add(panelButtons, BorderLayout.SOUTH);
		new JButton(Localization.getString("ui.processdialog.btn_start"));
		
		JPanel buttonsGrid = new JPanel(new GridLayout(1,2));
		panelButtons.add(buttonsGrid, BorderLayout.EAST);
		buttonsGrid.add(btnStop, BorderLayout.EAST);
		
		btnStop.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				switch(state){
					case FINISHED:
						dispose();
						break;
					case ERROR:
						dispose();
						break;
					case CAN_STOP:
						// The dialog offers Yes, No and Cancel. OK_OPTION and YES_OPTION are both
						// 0, so only Yes switches to ROLLBACK.
						if (JOptionPane.showConfirmDialog(ProcessFrame.this, Localization.getString("ui.processdialog.stop")) == JOptionPane.OK_OPTION)
						{
							// ROLLBACK disables the button, so a second stop request cannot be
							// made, and the new state is returned by getProcessState.
							setProcessState(State.ROLLBACK);	
						}
						break;
					default:
						break;
				}
				
			}
		});
		
	}

	@Override
	public void processMessage(String msg) {
		String txt = txtProgress.getText();
		// A newline is added only between messages, so the first message has no leading blank
		// line. Moving the caret to the end makes the scroll pane follow the newest text.
		txt = txt+(txt.equals("")?"":"\n")+msg;
		txtProgress.setText(txt);
		txtProgress.setCaretPosition(txt.length());
	}

	@Override
	public void appendMessage(String msg) {
		String txt = txtProgress.getText();
		// No separator is added, so the text continues the current line.
		txt = txt+msg;
		txtProgress.setText(txt);
		txtProgress.setCaretPosition(txt.length());
	}

	@Override
	public void sendException(Exception e) {
		processMessage("================= ERROR =================");
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		processMessage(sw.toString());
		processMessage("=========================================");
	}

	@Override
	public void setProcessState(State state) {
		this.state = state;
		switch(state){
			case RUNNING:
				btnStop.setEnabled(false);
				break;
			case FINISHED:
				// The message dialog is modal, so this call waits for the user to close it. Only
				// then does the button change to the exit label.
				JOptionPane.showMessageDialog(this, Localization.getString("ui.processdialog.finished"));
				btnStop.setText(Localization.getString("ui.processdialog.btn_exit"));
				btnStop.setEnabled(true);
				break;
			case ERROR:
				// In ERROR the button keeps its stop label. Once enabled, a click closes the
				// window.
				JOptionPane.showMessageDialog(this, Localization.getString("ui.processdialog.error"));
				btnStop.setEnabled(true);
				break;
			case CAN_STOP:
				btnStop.setEnabled(true);
				break;
			case ROLLBACK:
				btnStop.setEnabled(false);
				break;
			default:
				break;
		}
		
	}

	@Override
	public void windowActivated(WindowEvent e) {
		
	}

	@Override
	public void windowClosed(WindowEvent e) {
		
	}

	@Override
	public void windowClosing(WindowEvent e) {
		// In every other state, closing the window is ignored.
		switch(state){
			case FINISHED:
				dispose();
				break;
			case ERROR:
				dispose();
				break;
			default:
				break;
		}
		
	}

	@Override
	public void windowDeactivated(WindowEvent e) {
		
	}

	@Override
	public void windowDeiconified(WindowEvent e) {
		
	}

	@Override
	public void windowIconified(WindowEvent e) {
		
	}

	@Override
	public void windowOpened(WindowEvent e) {
		
	}

	@Override
	public boolean confirm(String message) throws Exception {
		// Yes returns true. No, Cancel and closing the dialog return false.
		if (JOptionPane.showConfirmDialog(this, message) == JOptionPane.OK_OPTION)
		{
			return true;
		} else
		{
			return false;
		}
	}

	@Override
	public void info(String message) throws Exception {
		JOptionPane.showMessageDialog(this, message);
		
	}

	@Override
	public void processMessage(List<String> messages) {
		processMessage(messages, 0);
	}

	@Override
	public void processMessage(List<String> messages, int startIndex) {
		// As in the console form, the count is whatever is left after startIndex. A startIndex
		// past the end gives a negative count, so nothing is shown.
		processMessage(messages, startIndex, messages.size()-startIndex);
	}

	@Override
	public void processMessage(List<String> messages, int startIndex,
			int count) {
		for(int i = startIndex; i<startIndex+count;i++){
			processMessage(messages.get(i));
		}
		
	}

	@Override
	public State getProcessState() {
		return state;
	}
	
}
