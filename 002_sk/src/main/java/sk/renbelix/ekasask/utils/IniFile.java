/*
 * Keeps named sections of string key-value pairs in memory and converts them to and from INI-style
 * text with CRLF line ends. Values are stored raw. appendParam escapes '=' and writes the \0 null
 * marker, and Section.get undoes both when reading. parse replaces all existing sections with the
 * ones read from the text.
 */
package sk.renbelix.ekasask.utils;

import java.util.HashMap;
import java.util.Map;

public final class IniFile {

    private static final String LINE_BREAK = "\r\n";
    private Map<String, Section> sections = new HashMap<String, Section>();

    public final class Section {

        public Map<String, String> values = new HashMap<String, String>();

        /**
         * Turns \= back into = and maps the exact value \0 to null, so a null written by toText
         * reads back as null; a missing key also yields null.
         */
        public final String get(String name) {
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
         * Returns null when the key is absent; a non-numeric value throws NumberFormatException.
         */
        public final Integer getInt(String name) {
            String value = get(name);

            if (value == null) {
                return null;
            }

            return Integer.parseInt(value);
        }

        /**
         * Only "true", in any letter case, gives TRUE; any other present value gives FALSE.
         */
        public final Boolean getBoolean(String name) {
            String value = get(name);

            if (value == null) {
                return null;
            }

            return Boolean.parseBoolean(value);
        }

        public final void put(String name, String value) {
            values.put(name, value);
        }

        public final void putInt(String name, Integer value) {
            if (value == null) {
                values.put(name, null);
            } else {
                values.put(name, value.toString());
            }
        }

        public final void putBoolean(String name, Boolean value) {
            if (value == null) {
                values.put(name, null);
            } else {
                values.put(name, value.toString());
            }
        }
    }

    /**
     * Creates and registers an empty section on first request, so later lookups of the same name
     * return the same object.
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

    private static void appendSectionHeader(StringBuilder text, String name) {
        text.append("[");
        text.append(name);
        text.append("]");
        text.append(LINE_BREAK);
    }

    private void appendIntParam(StringBuilder text, String name, int value) {
        appendParam(text, name, String.valueOf(value));
    }

    private void appendBooleanParam(StringBuilder text, String name, boolean value) {
        appendParam(text, name, String.valueOf(value));
    }

    /**
     * Writes name = value with every '=' escaped as \=; a null value is written as \0.
     */
    private static void appendParam(StringBuilder text, String name, String value) {
        text.append(name.replace("=", "\\="));
        text.append(" = ");

        if (value == null) {
            text.append("\\0");
        } else {
            text.append(value.replace("=", "\\="));
        }

        text.append(LINE_BREAK);
    }

    public final String toText() {
        StringBuilder text = new StringBuilder();
        boolean first = true;

        // Sections and keys come out in HashMap iteration order, not in insertion order, and a
        // blank line separates sections.
        for (String key : sections.keySet()) {
            Section section = sections.get(key);

            if (!first) {
                text.append(LINE_BREAK);
            }

            first = false;
            appendSectionHeader(text, key);

            for (String paramKey : section.values.keySet()) {
                appendParam(text, paramKey, section.values.get(paramKey));
            }
        }

        return text.toString();
    }

    public final void parse(String text) {
        Section section = null;
        sections.clear();

        // Lines are split on CRLF only, so text with bare LF line ends reads as one line. Lines
        // before the first [name] header are ignored.
        for (String line : text.split(LINE_BREAK)) {
            String trimLine = line.trim();

            if (trimLine.startsWith("[") && trimLine.endsWith("]")) {
                String sectionName = trimLine.substring(1, trimLine.length() - 1);
                section = getSection(sectionName);
            } else if (section != null) {
                // Key and value are split at the first " = " in the untrimmed line. For a = x\=y,
                // the name is a and the raw value is x\=y, which get returns as x=y. Lines without
                // " = " are skipped.
                int index = line.indexOf(" = ");

                if (index != -1) {
                    String name = line.substring(0, index);
                    String value = line.substring(index + 3);
                    section.put(name, value);
                }
            }
        }
    }
}
