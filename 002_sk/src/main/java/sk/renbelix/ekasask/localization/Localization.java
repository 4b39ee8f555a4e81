/*
 * Holds one shared resource bundle, set by setBundle, and looks texts up in it; any failed lookup,
 * including one made before a bundle is set, yields the key itself.
 */
package sk.renbelix.ekasask.localization;

import java.util.Locale;
import java.util.ResourceBundle;

public class Localization {

	
	private static ResourceBundle r;
	
	public static String getString(String key) {
		try {
			return r.getString(key);
		}catch (Exception e) {
		}
		return key;
	}
	
	/**
	 * Kontrola existencie textu podla kluca
	 * 
	 * @param key
	 */
	public static boolean existString(String key) {
		try {
			r.getString(key);
			return true;
		}catch (Exception e) {
		}
		return false;
	}
	
	/**
	 * Placeholders are replaced pair by pair, up to the shorter of the two arrays. With var
	 * {"{n}"} and val {"3"}, bundle text "Items: {n}" becomes "Items: 3".
	 */
	public static String getString(String key, String[] var, String[] val) {
		try {
			String str = r.getString(key);
			int count = var.length;
			if (val.length < count) count = val.length;
			for (int i=0; i<count; i++) {
				str = str.replace(var[i], val[i]);
			}
			return str;
		}catch (Exception e) {
		}
		return key;
	}
	
	
	public static Locale getLocale() {
		if (r == null) return new Locale("sk");
		else return r.getLocale();
	}
	
	public static void setBundle(ResourceBundle resource) {
		r = resource;
	}
	
}
