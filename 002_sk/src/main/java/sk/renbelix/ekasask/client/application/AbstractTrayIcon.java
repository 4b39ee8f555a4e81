package sk.renbelix.ekasask.client.application;

public abstract class AbstractTrayIcon {
	
	
	/**
	 * Message kinds passed to displayMessage as messageType.
	 */
	public static final int INFO_MESSAGE_TYPE = 0;
	public static final int ERROR_MESSAGE_TYPE = 1;
	public static final int WARNING_MESSAGE_TYPE = 2;
	public static final int NONE_MESSAGE_TYPE = 3;
	
	/**
	 * Icon states for showing whether a request is waiting or being worked on.
	 */
	public static final int STATE_WAITING = 1;
	public static final int STATE_WORKING = 2;
	
	
	/**
	 * Setup of tray icon if available or application
	 */
	public abstract void register();
	
	/**
	 * Specify proxy mode
	 * @param mode - true - proxy; false - normal
	 */
	public abstract void setProxy(boolean mode);
	public abstract void dispose();
	public abstract void setConnectionState(Controller.CONNECTION_STATE state);
	public abstract TrayPopupMenuInterface getPopupMenu(Controller controller);
	public abstract void displayMessage(String caption, String text, int messageType);

}
