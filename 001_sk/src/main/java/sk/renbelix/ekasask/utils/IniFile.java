/*
 * Keeps INI-style sections of string key/value pairs in memory, writes them out as CRLF-separated
 * text with serialize and reads them back with parse. serialize writes each '=' as '\=' and a null
 * value as '\0'. parse stores values as read, and Section.getValue turns '\=' back into '=' and
 * '\0' into null, so getInt and getBoolean see the decoded text. Both maps are HashMaps, so the
 * order of sections and keys in the output is not fixed.
 */
package sk.renbelix.ekasask.utils;

import java.util.HashMap;
import java.util.Map;

public final class IniFile {
	private static final String LINE_END = "\r\n";

	public final class Section {
		Map<String, String> values = new HashMap<String, String>();
		private IniFile owner = IniFile.this;

		public Section() {
			values = new HashMap<String, String>();
		}

		/**
		 * Returns null for a missing key or for the '\0' null marker; for example, the stored text
		 * 'a\=b' comes back as 'a=b'.
		 */
		public String getValue(String key) {
			String result = values.get(key);
			if (result != null) {
				result = result.replace("\\=", "=");
				if (result.equals("\\0")) {
					result = null;
				}
			}
			return result;
		}

		public Integer getInt(String key) {
			String result = getValue(key);
			if (result == null) {
				return null;
			}
			// Text that is not a number makes Integer.parseInt throw NumberFormatException.
			return Integer.parseInt(result);
		}

		public Boolean getBoolean(String key) {
			String result = getValue(key);
			if (result == null) {
				return null;
			}
			// Any text other than 'true', in any letter case, gives false.
			return Boolean.parseBoolean(result);
		}

		public void putValue(String key, String value) {
			values.put(key, value);
		}

		public void putInt(String key, Integer value) {
			if (value == null) {
				values.put(key, null);
			} else {
				values.put(key, value.toString());
			}
		}

		public void putBoolean(String key, Boolean value) {
			if (value == null) {
				values.put(key, null);
			} else {
				values.put(key, value.toString());
			}
		}
	}

	private Map<String, IniFile.Section> sections = new HashMap<String, Section>();

	/**
	 * Creates and registers an empty section the first time a name is asked for, so a lookup alone
	 * makes the section show up in serialize output. parse uses this too, so repeated section
	 * titles merge and later keys overwrite earlier ones.
	 */
	public Section getSection(String key) {
		Section result;
		if (sections.containsKey(key)) {
			result = sections.get(key);
		} else {
			result = new Section();
			sections.put(key, result);
		}
		return result;
	}

	private void appendSectionTitle(StringBuilder stringBuilder, String title) {
		stringBuilder.append("[");
		stringBuilder.append(title);
		stringBuilder.append("]");
		stringBuilder.append(LINE_END);
	}

	private void appendIntValue(StringBuilder stringBuilder, String key, int value) {
		appendValue(stringBuilder, key, String.valueOf(value));
	}

	private void appendBooleanValue(StringBuilder stringBuilder, String key, boolean value) {
		appendValue(stringBuilder, key, String.valueOf(value));
	}

	private void appendValue(StringBuilder stringBuilder, String key, String value) {
		stringBuilder.append(key.replace("=", "\\="));
		stringBuilder.append(" = ");
		if (value == null) {
			stringBuilder.append("\\0");
		} else {
			stringBuilder.append(value.replace("=", "\\="));
		}
		stringBuilder.append(LINE_END);
	}

	public String serialize() {
		StringBuilder result = new StringBuilder();
		boolean first = true;
		for (String sectionName : sections.keySet()) {
			Section section = sections.get(sectionName);
			if (!first) {
				result.append(LINE_END);
			}
			first = false;
			appendSectionTitle(result, sectionName);
			for (String paramName : section.values.keySet()) {
				appendValue(result, paramName, section.values.get(paramName));
			}
		}

		return result.toString();
	}

	public void parse(String source) {
		// Existing sections are dropped first, so parse replaces earlier content instead of
		// merging with it.
		sections.clear();
		Section current = null;
		// Only CRLF separates lines, so text split only by LF stays one line. Lines before the
		// first section header and lines without ' = ' are skipped.
		for (final String line : source.split(LINE_END)) {
			String trimLine = line.trim();
			if (trimLine.startsWith("[") && trimLine.endsWith("]")) {
				String sectionTitle = trimLine.substring(1, trimLine.length() - 1);
				current = getSection(sectionTitle);
			} else if (current != null) {
				// The key is taken from the untrimmed line up to the first ' = ', so leading
				// spaces stay part of the key. The value is everything after that and is left
				// undecoded for getValue.
				int idx = line.indexOf(" = ");
				if (idx != -1) {
					String key = line.substring(0, idx);
					String value = line.substring(idx + 3);
					current.putValue(key, value);
				}
			}
		}
	}

}
