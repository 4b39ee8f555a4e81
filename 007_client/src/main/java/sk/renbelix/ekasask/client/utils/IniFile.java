/*
 * Converts between named sections of key/value strings held in memory and INI-style text that uses
 * CRLF line breaks. getSection fetches a section or creates it on first use. getContent writes
 * each section header followed by its "name = value" lines, escaping "=" and writing null as a
 * marker. setContent clears every section and rebuilds them from text. Section stores every value
 * as a string, and its typed getters undo the escaping when a value is read.
 */
package sk.renbelix.ekasask.client.utils;

import java.util.HashMap;
import java.util.Map;

/**
 *
 * Helper Class for .ini File encoding / decoding
 */
public class IniFile {

    private static final String LINE_SEPARATOR = "\r\n";

    /**
     * Keyed by section name; HashMap iteration order decides the order in which getContent writes
     * sections.
     */
    private Map<String, Section> sections = new HashMap<String, IniFile.Section>();
    /**
     * Never returns null: an unknown name inserts an empty section, so even a read-only lookup
     * makes that section appear in getContent output.
     */
    public Section getSection(final String name) {
        Section section;

        if (sections.containsKey(name)) {
            section = sections.get(name);
        } else {
            section = new Section();
            sections.put(name, section);
        }

        return section;
    }

    private void addIniSection(StringBuilder sb, String sectionName) {
        sb.append("[");
        sb.append(sectionName);
        sb.append("]");
        sb.append(LINE_SEPARATOR);
    }

    private void addIniParameter(StringBuilder sb, String paramName, int paramValue) {
        addIniParameter(sb, paramName, paramValue + "");
    }

    private void addIniParameter(StringBuilder sb, String paramName, boolean paramValue) {
        addIniParameter(sb, paramName, paramValue + "");
    }

    private void addIniParameter(StringBuilder sb, String paramName, String paramValue) {
        // Each "=" becomes "\=", e.g. "a=b" is written as "a\=b"; the separator " = " includes
        // spaces because setContent searches for exactly that text.
        sb.append(paramName.replace("=", "\\="));
        sb.append(" = ");
        if (paramValue == null) {
            // Null is written as backslash-zero, which Section.getString turns back into null.
            sb.append("\\0");
        } else {
            sb.append(paramValue.replace("=", "\\="));
        }
        sb.append(LINE_SEPARATOR);
    }

    public String getContent() {
        StringBuilder sb = new StringBuilder();

        boolean first = true;

        for (String sectionName : sections.keySet()) {
            Section section = sections.get(sectionName);

            // Blank line only between sections, never before the first one.
            if (!first) {
                sb.append(LINE_SEPARATOR);
            }
            first = false;

            addIniSection(sb, sectionName);

            for (String paramName : section.items.keySet()) {
                addIniParameter(sb, paramName, section.items.get(paramName));
            }
        }


        return sb.toString();
    }

    public void setContent(final String content) {
        sections.clear();
        Section section = null;

        // String.split takes a regex, and this pattern matches only CRLF, so text that uses bare
        // LF breaks is not split into separate lines.
        for (String line : content.split(LINE_SEPARATOR)) {
            String trimLine = line.trim();

            if (trimLine.startsWith("[") && trimLine.endsWith("]")  ) {
                String sectionName = trimLine.substring(1, trimLine.length() - 1);

                section = getSection(sectionName);

            } else if ( section != null) {

                // Lines before the first header are ignored, as are lines without " = ". The
                // untrimmed line is searched and split at the first " = ", e.g. "k = a = b" gives
                // name "k" and value "a = b".
                int index = line.indexOf(" = ");
                if (index != -1) {
                    String name = line.substring(0, index);
                    // The value is kept in its escaped form; getString unescapes it on read.
                    String value = line.substring(index + 3);

                    section.setValue(name, value);
                }

            }

        }

    }

    public class Section {
        private Map<String, String> items  = new HashMap<String, String>();

        public String getString(String name) {
            String value = items.get(name);

            if (value != null) {
                // Unescaping happens before the marker check, so a stored "\0" becomes null while
                // a stored "5" stays "5".
                value = value.replace("\\=", "=");
                if (value.equals("\\0")) {
                    value = null;
                }
            }

            return value;
        }

        public Integer getInteger(String name) {
            String value = getString(name);
            if (value == null) {
                return null;
            }
            // Integer.parseInt throws NumberFormatException for text such as "abc".
            return Integer.parseInt(value);
        }

        public Boolean getBoolean(String name) {
            String value = getString(name);
            if (value == null) {
                return null;
            }
            // Boolean.parseBoolean gives true only for "true", ignoring case; any other text gives
            // false.
            return Boolean.parseBoolean(value);
        }

        public void setValue(String name, String value) {
            items.put(name, value);
        }

        public void setValue(String name, Integer value) {
            if (value == null) {
                // Null is stored as a real map null, which getContent writes as the "\0" marker.
                items.put(name, null);
            } else {
                items.put(name, value.toString());
            }
        }

        public void setValue(String name, Boolean value) {
            if (value == null) {
                items.put(name, null);
            } else {
                items.put(name, value.toString());
            }
        }

    }
}
