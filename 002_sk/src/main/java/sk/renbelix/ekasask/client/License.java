/*
 * Registration stub: register accepts any serial string and always returns false, so no serial is
 * ever accepted.
 */
package sk.renbelix.ekasask.client;

public class License {

	public static boolean register(String sn)
	{
		return false;
	}
}
