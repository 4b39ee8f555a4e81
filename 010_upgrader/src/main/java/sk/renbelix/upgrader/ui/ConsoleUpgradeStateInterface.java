/*
 * Console form of UpgradeStateInterface: messages and stack traces are written to standard output,
 * and prompts read whole lines from standard input. The process state is only stored and returned
 * and never changes the output. The list overloads narrow down to the single-message form.
 */
package sk.renbelix.upgrader.ui;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

public class ConsoleUpgradeStateInterface implements UpgradeStateInterface{

	/**
	 * Current state of upgrade
	 */
	private State state;
	
	public ConsoleUpgradeStateInterface(){
		state = State.RUNNING;
	}
	
	
	@Override
	public void processMessage(String msg) {
		System.out.println(msg);
	}

	@Override
	public void appendMessage(String msg) {
		System.out.print(msg);
	}

	@Override
	public void sendException(Exception e) {
		processMessage("================= ERROR =================");
		// The stack trace is gathered into a string so that it is printed through processMessage,
		// between the two banner lines.
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		processMessage(sw.toString());
		processMessage("=========================================");
	}

	@Override
	public void setProcessState(State state) {
		this.state = state;
		
	}

	@Override
	public void info(String message) throws Exception {
		BufferedReader bufferReader = new BufferedReader	(new InputStreamReader(System.in));
		
		System.out.println("**********************************************");
		System.out.print(message);
		System.out.println("**********************************************");
		System.out.print("--- Stlačte ENTER pre pokračovanie ---");
		bufferReader.readLine();
	}

	@Override
	public boolean confirm(String message) throws Exception {
		String line;
		byte[] answ = new byte[1];
		BufferedReader bufferReader = new BufferedReader	(new InputStreamReader(System.in));
		
		// Keeps asking until the line is "A" or "N", in either case. Any other answer, including
		// an empty line, shows the message and prompt again.
		do
		{
			System.out.println("**********************************************");
			System.out.print(message);
			System.out.println("**********************************************");
			System.out.print(" [A/N]");				
			line = bufferReader.readLine();
			if (line.equalsIgnoreCase("A"))
			{
				return true;
			} 
			else if (line.equalsIgnoreCase("N"))
			{
				return false;
			}
		}while (true);
	}


	@Override
	public void processMessage(List<String> messages) {
		processMessage(messages, 0);
	}


	@Override
	public void processMessage(List<String> messages, int startIndex) {
		// The count is whatever is left after startIndex. For example, with a list of size 5 and
		// startIndex 2, items 2, 3 and 4 are printed.
		processMessage(messages, startIndex, messages.size()-startIndex);
	}


	@Override
	public void processMessage(List<String> messages, int startIndex,
			int count) {
		// An index outside the list makes messages.get throw IndexOutOfBoundsException partway
		// through, after the earlier items have been printed.
		for(int i = startIndex; i<startIndex+count;i++){
			processMessage(messages.get(i));
		}
		
	}

	@Override
	public State getProcessState() {
		return state;
	}
}
