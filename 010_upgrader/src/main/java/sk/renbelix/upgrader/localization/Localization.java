/*
 * Keeps one shared ResourceBundle, set through setBundle, and looks messages up in it. Any failed
 * lookup, including one made before a bundle is set, returns the key itself.
 */
package sk.renbelix.upgrader.localization;

import java.util.Locale;
import java.util.ResourceBundle;

public class Localization 
{
	private static ResourceBundle messages;

	
	
	public static String getString(String key)
	{
		try
		{
			return messages.getString(key);
		} catch(Exception ex){return key;}
	}

	
	public static boolean existString(String key)
	{
		try
		{
			messages.getString(key);
			return true;
		} catch(Exception ex){return false;}
	}
	
	/**
	 * Replaces each variables[i] with values[i] in turn, for only as many pairs as the shorter
	 * array has. For example, "Copy %f" with {"%f","%x"} and {"a.txt"} gives "Copy a.txt".
	 */
	public static String getString(String key, String[] variables, String[] values)
	{
		try
		{
			String ret = messages.getString(key);
			int len = variables.length;
			if (values.length < len) len = values.length;
			for (int i = 0; i < len; i++)
			{
				ret = ret.replace(variables[i], values[i]);
			}
			return ret;
		} catch(Exception ex){return key;}
	}	
	
	public static Locale getLocale()
	{
		// Without a bundle the locale defaults to "sk".
		if (messages == null) return new Locale("sk");
		return messages.getLocale();
	}
	
	public static void setBundle(ResourceBundle bundle)
	{
		messages = bundle;
	}
}
