/*
 * Holds the client version string, exposed through getVersion.
 */
package sk.renbelix.ekasask.client.application;

public class Constant {
	
	public static final String VERSION = "1.4b01";
	
	public static String getVersion(){
		return VERSION;
	}
}
