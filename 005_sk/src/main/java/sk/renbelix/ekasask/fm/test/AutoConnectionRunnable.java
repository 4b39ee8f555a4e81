/*
 * Background task that opens the fiscal interface port and parses a connection string of the form
 * deviceId;TYPE:port. It sends the matching PCHDU setting, closes the port and reports the outcome
 * to the listener as AUTOCONNECTION.
 */
package sk.renbelix.ekasask.fm.test;

import sk.renbelix.eKasaSK.lib.Charset;
import sk.renbelix.eKasaSK.lib.LowLevelFMInterfaceNoControl;
import sk.renbelix.ekasask.fm.interfaces.GUIThreadListener;

public class AutoConnectionRunnable implements Runnable{

	private LowLevelFMInterfaceNoControl fmInterface;
	private GUIThreadListener listener;
	private String connectionString;

	public AutoConnectionRunnable(LowLevelFMInterfaceNoControl fmInterface,
			String connectionString, GUIThreadListener listener)
	{
		super();
		this.fmInterface=fmInterface;
		// The charset is set once in the constructor, so every command sent later in run uses
		// CP1250.
		this.fmInterface.setCharset(Charset.CP1250);
		this.listener=listener;
		this.connectionString=connectionString;
	}
	
	@Override
	public void run() {
		try {
			fmInterface.openPort();
			// The limit of 2 splits only at the first ';', so "3;RS232:COM1" gives ["3",
			// "RS232:COM1"], and the type and port are then split at the first ':' into "RS232"
			// and "COM1".
			String input[] = connectionString.split(";",2);
			int deviceId = Integer.parseInt(input[0]);

			// Poslem command na set tlaciarne
			switch (input[1].split(":",2)[0]) {
				// Each connection type is mapped to a numeric code from 0 to 3. An unrecognised
				// type matches no case, so nothing is sent, yet success is still reported.
				case "RS232":
					fmInterface.setPCHDU(deviceId, 0,input[1].split(":",2)[1]);
					break;
				case "TCP":
					fmInterface.setPCHDU(deviceId, 1, input[1].split(":",2)[1]);
					break;
				case "BT":
					fmInterface.setPCHDU(deviceId, 2,input[1].split(":",2)[1]);
					break;
				case "SUNMI_I2C":
					fmInterface.setPCHDU(deviceId, 3,input[1].split(":",2)[1]);
					break;
			}
			fmInterface.closePort();
			listener.processFinished(GUIThreadListener.AUTOCONNECTION, true);
		} catch (Exception e) {
			e.printStackTrace();
			listener.processFinished(GUIThreadListener.AUTOCONNECTION, false);
		}
	}
}
