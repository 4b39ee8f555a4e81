package sk.renbelix.upgrader.ui;

import java.util.List;

/**
 * Channel through which the upgrade process reports progress to the user and reads back answers
 * and stop requests.
 */
public interface UpgradeStateInterface {
	
	/**
	 * Besides reporting progress, the state is also written by the user interface, for example to
	 * request a rollback, so the process should poll it.
	 */
	public static enum State
	{
		/**
		 * No problems, processing
		 */
		RUNNING,

		/**
		 * Processing completed
		 */
		FINISHED,
		
		/**
		 * An exception error occurs during processing
		 */
		ERROR,
		
		/**
		 * It can be stopped
		 */
		CAN_STOP,
		
		/**
		 * Rollback is in progress
		 */
		ROLLBACK		
	}

	/**
	 * Process the incoming message
	 * @param msg message
	 */
	void processMessage(String msg);
	
	
	/**
	 * Appends text to the current output without starting a new line
	 * @param msg text to append
	 */
	void appendMessage(String msg);
	
	
	/**
	 * Pass the caught exception
	 * @param e exception
	 */
	void sendException(Exception e);

	
	/**
	 * Set the state of the interface to a certain value
	 * @param state State of interface
	 */
	void setProcessState(State state);
	
	
	/**
	 * get state of the process
	 * @return state of process
	 */
	State getProcessState();
	
	
	/**
	 * Get a confirmation from the user
	 * @param message Message for user
	 * @return the user's choice
	 */
	boolean confirm(String message) throws Exception;
	
	/**
	 * Information to display a message
	 * @param message Information to be displayed to the user
	 */
	void info(String message) throws Exception;
	
	/**
	 * Process the incoming message
	 * @param messages message collection
	 */
	void processMessage(List<String> messages);

	/**
	 * Process the incoming messages
	 * @param messages message collection
	 * @param startIndex Start message index in the collection
	 */
	void processMessage(List<String> messages, int startIndex);

	/**
	 * Process the incoming messages
	 * @param messages message collection
	 * @param startIndex Start message index in the collection
	 * @param count Number of processed messages after start index
	 */
	void processMessage(List<String> messages, int startIndex, int count);
}
