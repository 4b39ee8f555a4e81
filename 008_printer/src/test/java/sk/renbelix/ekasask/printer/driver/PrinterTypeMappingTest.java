package sk.renbelix.ekasask.printer.driver;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import sk.renbelix.ekasask.enumeration.PRINT_SEQUENCE_TYPE;
import sk.renbelix.ekasask.printer.AbstractPrinter;

/**
 * The daemon's SetPrinterType stores a driver class name per printer code and the core loads that
 * class by name. Every driver class the compiled SetPrinterType names must load that way.
 */
public class PrinterTypeMappingTest {

	@Test
	public void everyDriverNamedBySetPrinterTypeLoads() throws Exception {
		byte[] classFile;
		// Read from the test classpath, so the daemon's compiled classes must be on it.
		try (InputStream in = getClass().getResourceAsStream("/sk/renbelix/ekasask/fm/SetPrinterType.class")) {
			assertNotNull("SetPrinterType is not built", in);
			classFile = in.readAllBytes();
		}
		// class names in the constant pool are stored as text in internal form
		Matcher m = Pattern.compile("sk/renbelix/ekasask/printer/driver/(\\w+)")
				.matcher(new String(classFile, StandardCharsets.ISO_8859_1));
		// The TreeSet drops repeated references and sorts the names for the failure message.
		Set<String> names = new TreeSet<>();
		while (m.find()) {
			names.add("sk.renbelix.ekasask.printer.driver." + m.group(1));
		}
		// A floor of 50 catches a pattern that stops matching, which would otherwise pass with no
		// names checked.
		assertTrue(names.toString(), names.size() >= 50);
		for (String name : new String[] { "TMT20IIB", "KML80", "M2MAX32", "M2MAX48", "iMinFALCON", "iMinD4", "PosNet" }) {
			assertTrue(name, names.contains("sk.renbelix.ekasask.printer.driver." + name));
		}
		for (String name : names) {
			// Loaded by the dotted class name, the way the core loads a stored driver.
			AbstractPrinter printer = AbstractPrinter.getInstance(name);
			assertNotNull(name, printer);
			assertTrue(name, printer.getCharPerRow() > 0);
			assertNotNull(name, printer.getEscSequence(PRINT_SEQUENCE_TYPE.INIT_PRN));
		}
	}
}
