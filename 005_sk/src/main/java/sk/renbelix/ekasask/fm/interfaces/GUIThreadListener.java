/*
 * Callback for background tasks: processFinished reports which task ended, as one of the five type
 * constants, and whether it succeeded.
 */
package sk.renbelix.ekasask.fm.interfaces;

public interface GUIThreadListener
{
	public static final int CONFIG_FM=0;
	public static final int SHEDULER_OFFLINE=1;
	public static final int AUTOCONNECTION=2;
	public static final int UPGRADE=3;
	public static final int FM_COMMAND=4;
	
	public void processFinished(int type, boolean success);
}
