package sk.renbelix.ekasask.localization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Locale;
import java.util.ResourceBundle;

import org.junit.After;
import org.junit.Test;

/**
 * The core's texts as PPEKK loads them (bundle sk.renbelix.ekasask.localization.ekasask, Slovak).
 */
public class LocalizationTest {

	@After
	public void clear() {
		// The bundle is static state. Clearing it lets the next test start with no bundle, which
		// unknownKeyOrNoBundleGivesTheKeyBack relies on in its first assertion.
		Localization.setBundle(null);
	}

	@Test
	public void coreBundleServesReceiptTextsAndFillsPlaceholders() {
		Localization.setBundle(ResourceBundle.getBundle("sk.renbelix.ekasask.localization.ekasask", new Locale("sk")));

		assertTrue(Localization.existString("paragon.offline_receipt"));
		// the label separator the receipt code asks for as a key of its own
		assertEquals(":", Localization.getString(":"));
		// {DATUM} is replaced by 31.12.2026, so the text ends with the date and keeps no
		// placeholder.
		String text = Localization.getString("error.license.end", new String[] { "{DATUM}" }, new String[] { "31.12.2026" });
		assertTrue(text, text.endsWith("31.12.2026"));
		assertFalse(text.contains("{DATUM}"));
	}

	@Test
	public void unknownKeyOrNoBundleGivesTheKeyBack() {
		// No bundle is set yet, so the key itself comes back.
		assertEquals("paragon.total", Localization.getString("paragon.total"));
		Localization.setBundle(ResourceBundle.getBundle("sk.renbelix.ekasask.localization.ekasask", new Locale("sk")));
		assertEquals("no.such.key", Localization.getString("no.such.key"));
		// Replacement arguments do not change what is returned for an unknown key.
		assertEquals("no.such.key", Localization.getString("no.such.key", new String[] { "{X}" }, new String[] { "1" }));
	}
}
