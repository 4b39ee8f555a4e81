package sk.renbelix.ekasask.fm.db.helpers;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Column name to value map of one row to insert or update. SQLiteDatabase binds String, Integer
 * and byte[] values, so a char is kept as a one-character String (read back by Cursor.getChar).
 */
public class ContentValues {

	private final Map<String, Object> values = new LinkedHashMap<String, Object>();

	public void put(String key, String value) {
		values.put(key, value);
	}

	public void put(String key, Integer value) {
		values.put(key, value);
	}

	public void put(String key, byte[] value) {
		values.put(key, value);
	}

	public void put(String key, char value) {
		values.put(key, String.valueOf(value));
	}

	public Object get(String key) {
		return values.get(key);
	}

	public int size() {
		return values.size();
	}

	public boolean isEmpty() {
		return values.isEmpty();
	}

	public Set<String> keySet() {
		return values.keySet();
	}
}
