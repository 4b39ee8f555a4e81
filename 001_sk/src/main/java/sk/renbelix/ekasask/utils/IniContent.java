/*
 * Holds INI-style settings as named sections of string key/value pairs, writes them out as text
 * and reads such text back. Sections come from getSection, which both callers and parse use.
 * Values are stored raw; serialize escapes '=' as '\=' and writes null as '\0', and
 * Section.getValue reverses both, so the typed getters and setters round-trip through text.
 */
package sk.renbelix.ekasask.utils;

import java.util.HashMap;
import java.util.Map;

public final class IniContent {
	private Map<String, Section> sections;
	private static final String NEWLINE = "\r\n";
	
	public final class Section {
		public Map <String, String> values;
		private IniContent owner;
		
		public Section() {
			owner = IniContent.this;
			values = new HashMap <String, String>();				
		}
		
		/**
		 * Gives the stored text with '\=' turned back into '=', or null when the key is absent or
		 * the text is exactly '\0', the marker writeParam writes for null.
		 */
		public final String getValue(String name) {	
			String value = values.get(name);			
			if (value != null) {				
				value = value.replace("\\=", "=");
				
				if (value.equals("\\0")) {
					value = null;
				}
			}
			
			return value;
		}
		
		/**
		 * Absent keys give null; text that is not a number, e.g. 'abc', makes Integer.parseInt
		 * throw NumberFormatException.
		 */
		public final Integer getInteger(String name) {			
			String value = getValue(name);
			
			if (value == null) {				
				return null;
			}
			
			return Integer.parseInt(value);			
		}
				
		public final Boolean getBoolean(String name) {								
			return parseBoolean(name, null);
		}
		
		private Boolean parseBoolean(String name, Boolean defaultValue) {
			String value = getValue(name);
			
			if (value == null) {				
				return null;
			}
			
			return Boolean.parseBoolean(value);			
		}
		
		public final void setValue(String name, String value) {
			values.put(name, value);
		}
		
		public final void setInteger(String name, Integer value) {			
			if (value == null) {
				values.put(name, null);
				
				return;
			}
			
			values.put(name, value.toString());
		}
		
		@SuppressWarnings("unused")
		public final void setBoolean(String name, Boolean value) {			
			if (value == null) {
				values.put(name, null);
				
				return;
			}
			
			values.put(name, value.toString());
		}	
	} // class Section {
	
	/**
	 * Gives the existing section or registers a new empty one, so one name yields the same Section
	 * object until parse clears the map.
	 */
	public final Section getSection(String name) {
		Section section;
		
		if (sections.containsKey(name)) {
			section = sections.get(name);
		} else {
			section = new Section();
			sections.put(name, section);
		}				
		
		return section;
	}	
	
	public IniContent() {
		sections = new HashMap <String, Section>();
	}
	
	private static void writeSectionHeader(StringBuilder sb, String sectionName) {
		sb.append("[").append(sectionName).append("]").append(NEWLINE);
	}
	
	@SuppressWarnings("unused")
	private void writeIntParam(StringBuilder sb, String paramName, int paramValue) {
		writeParam(sb, paramName, String.valueOf(paramValue));
	}
	
	@SuppressWarnings("unused")
	private void writeBooleanParam(StringBuilder sb, String paramName, boolean paramValue) {
		writeParam(sb, paramName, String.valueOf(paramValue));
	}
	
	/**
	 * Writes 'name = value'. Any '=' in the name or value becomes '\=', so parse finds the
	 * separator after the name, and a null value becomes '\0'.
	 */
	private static void writeParam(StringBuilder sb, String paramName, String paramValue) {
		sb.append(paramName.replace("=", "\\="));
		sb.append(" = ");
		
		if (paramValue == null) {
			sb.append("\\0");
		} else {
			sb.append(paramValue.replace("=", "\\="));
		}
		
		sb.append(NEWLINE);
	}
	
	public final String serialize() {		
		StringBuilder sb = new StringBuilder();
		
		boolean isFirstSection = true;			
		
		for (String sectionName : sections.keySet()) {
			Section section = sections.get(sectionName);
				
			if (isFirstSection == false) {
				sb.append(NEWLINE);
			}
	
			isFirstSection = false;
	
			writeSectionHeader(sb, sectionName);
				
			for (String paramName : section.values.keySet()) {
				writeParam(sb, paramName, section.values.get(paramName));
			}
		}					
		
		return sb.toString();
	}
	
	public final void parse(String content) {		
		sections.clear();
		Section activeSection = null;
				
		for (String line : content.split(NEWLINE)) {
			String trimLine = line.trim();
			
			// A trimmed line in brackets selects a section: '[main]' selects 'main'.
			if (trimLine.startsWith("[") && trimLine.endsWith("]")) {				
				String sectionName = trimLine.substring(1, trimLine.length() - 1);
				activeSection = getSection(sectionName);
				
				continue;
			}
			
			// Lines before the first header, and lines without ' = ', are skipped.
			if (activeSection != null) {				
				// Uses the untrimmed line, so leading spaces stay in the key. The split is at the
				// first ' = ': 'a = b = c' gives key 'a' and value 'b = c'.
				int separatorPos = line.indexOf(" = ");
				
				if (separatorPos != -1) {
					String paramName = line.substring(0, separatorPos);
					String paramValue = line.substring(separatorPos + 3);				
					activeSection.setValue(paramName, paramValue);
				}				
			}
		}
	}
}
