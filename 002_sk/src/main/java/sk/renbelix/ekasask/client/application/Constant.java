/*
 * Holds the client's version string as a single public constant.
 */
package sk.renbelix.ekasask.client.application;

public class Constant {

	public static final String VERSION = "1.1b27";
	
}
