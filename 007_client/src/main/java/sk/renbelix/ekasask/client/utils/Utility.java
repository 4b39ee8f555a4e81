package sk.renbelix.ekasask.client.utils;

/**
 * Pomocne funkcie klienta
 */
public class Utility {

	/**
	 * Text na zobrazenie: pre null prazdny retazec, inak hodnota
	 */
	public static String nullOrValue(String value) {
		return value == null ? "" : value;
	}
}
