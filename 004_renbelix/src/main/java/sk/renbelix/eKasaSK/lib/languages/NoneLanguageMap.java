/*
 * Replaces accented Latin letters with their plain base letter, keeping the case, and leaves every
 * other character as it is.
 */
package sk.renbelix.eKasaSK.lib.languages;

import java.util.HashMap;
import java.util.Map;

public class NoneLanguageMap {

	/**
	 * Keys are single-character strings because convert looks up one character at a time; a longer
	 * key would never match.
	 */
	private Map<String, String> map = new HashMap<String, String>();

	public NoneLanguageMap() {
		map.put("ä", "a");
		map.put("Ä", "A");
		map.put("á", "a");
		map.put("Á", "A");
		map.put("č", "c");
		map.put("ć", "c");
		map.put("Č", "C");
		map.put("Ć", "C");
		map.put("ď", "d");
		map.put("Ď", "D");
		map.put("é", "e");
		map.put("ě", "e");
		map.put("É", "E");
		map.put("Ě", "E");
		map.put("í", "i");
		map.put("Í", "I");
		map.put("ĺ", "l");
		map.put("ľ", "l");
		map.put("Ĺ", "L");
		map.put("Ľ", "L");
		map.put("ň", "n");
		map.put("ń", "n");
		map.put("Ń", "N");
		map.put("Ň", "N");
		map.put("ó", "o");
		map.put("ô", "o");
		map.put("Ó", "O");
		map.put("Ô", "O");
		map.put("ŕ", "r");
		map.put("ř", "r");
		map.put("Ŕ", "R");
		map.put("Ř", "R");
		map.put("ś", "s");
		map.put("š", "s");
		map.put("Ś", "S");
		map.put("Š", "S");
		map.put("ť", "t");
		map.put("Ť", "T");
		map.put("ú", "u");
		map.put("Ú", "U");
		map.put("ý", "y");
		map.put("Ý", "Y");
		map.put("ž", "z");
		map.put("ź", "z");
		map.put("Ž", "Z");
		map.put("Ź", "Z");
	}

	/**
	 * Walks the text one char at a time and appends either the mapped letter or the char itself,
	 * so the output has the same length as the input: "Ľubo" becomes "Lubo", and an empty string
	 * returns empty.
	 */
	public String convert(String text) {
		StringBuilder newText = new StringBuilder();
		for (int i=0; i<text.length(); i++) {
			String c = text.substring(i, i+1);
			if (map.containsKey(c)) {
				newText.append(map.get(c));
			} else {
				newText.append(c);
			}
		}
		return newText.toString();
	}
}
