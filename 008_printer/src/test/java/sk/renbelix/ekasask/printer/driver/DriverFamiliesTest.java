package sk.renbelix.ekasask.printer.driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.enumeration.BARCODE_FONT_SIZE;
import sk.renbelix.ekasask.enumeration.BARCODE_TEXT_POSITION;
import sk.renbelix.ekasask.enumeration.BARCODE_TYPE;
import sk.renbelix.ekasask.enumeration.PRINT_SEQUENCE_TYPE;
import sk.renbelix.ekasask.printer.AbstractPrinter;
import sk.renbelix.ekasask.printer.Printer;
import sk.renbelix.ekasask.printer.PrinterEsc;
import sk.renbelix.ekasask.printer.PrinterStatus;

/**
 * One receipt line with the core's neutral ~HH markers goes through a driver of each family, as the
 * core prints it (Printer.replaceEsc, then the driver's transport container), and must come out as
 * that family's printer bytes.
 */
public class DriverFamiliesTest {

	private static byte[] printLine(AbstractPrinter printer, String line) throws Exception {
		return printer.getTransportContainer(Printer.replaceEsc(printer, line).getBytes(printer.getCharset()));
	}

	private static byte[] bytes(Object... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Object p : parts) {
			if (p instanceof String) {
				out.writeBytes(((String) p).getBytes(StandardCharsets.ISO_8859_1));
			} else if (p instanceof Character) {
				out.write((Character) p);
			} else {
				out.write((Integer) p);
			}
		}
		return out.toByteArray();
	}

	private static final String TOTAL_LINE = "~1B~21~10CELKOM:~1B~21~00 12,50 ~1B~2D~01EUR~1B~2D~00~0A";

	private static final byte[] TOTAL_BYTES = bytes(0x1B, 0x21, 0x10, "CELKOM:", 0x1B, 0x21, 0x00, " 12,50 ", 0x1B, '-', '1',
			"EUR", 0x1B, '-', '0', 0x0A);

	/** Vendor ESC/POS tables (the GimexRewriter layout): SRP350N, SunmiN, RONGTA80, SRP350IIN, ... */
	@Test
	public void escPosVendorTablesGiveEscPosBytes() throws Exception {
		assertArrayEquals(TOTAL_BYTES, printLine(SRP350N.getInstance(), TOTAL_LINE));
		// SRP350IIN's table had blank patterns: an empty pattern matched between all characters
		assertArrayEquals(TOTAL_BYTES, printLine(SRP350IIN.getInstance(), TOTAL_LINE));
		// drawer kick ESC p m t1 t2, cut GS V B n, double-width character between the driver's size bytes
		assertArrayEquals(bytes(0x1B, 'p', '1', 0x20, 0x80, 0x1D, 'V', 'B', 0x01, 0x1D, 0x21, 0x10, 'X', 0x1D, 0x21, 0x00),
				printLine(SunmiN.getInstance(), "~1B~70~01~20~80~1D~56~42~01~1FX"));
		// counting mode: markers take no width, the double-width character takes two
		assertEquals("CELKOM: 12,50 EUR".length(), Printer.getPrintableLength(RONGTA80.getInstance(), TOTAL_LINE, false));
		assertEquals(2, Printer.getPrintableLength(SunmiN.getInstance(), "~1FX", false));
		// a marker outside the model's table stays in the text and the line is refused (error 16)
		try {
			printLine(SRP350N.getInstance(), "~1D~28~6B~03~00~31~51~30");
			fail("QR marker accepted by a table without QR");
		} catch (EKasaException e) {
			assertEquals(16L, e.getErrorCode());
		}
	}

	/** Epson TM family: TMT88V, TMT20IIA/B, TMT88III, TMH6000 (native QR, GS size, slip). */
	@Test
	public void epsonFamilyGivesQrAndSizeCommands() throws Exception {
		AbstractPrinter tm = TMT88V.getInstance();
		assertArrayEquals(TOTAL_BYTES, printLine(tm, TOTAL_LINE));
		assertArrayEquals(bytes(0x1B, 'a', 0x01,
				0x1D, '(', 'k', 0x03, 0x00, '1', 'C', 0x06,
				0x1D, '(', 'k', 0x03, 0x00, '1', 'E', 0x31,
				0x1D, '(', 'k', 0x06, 0x00, '1', 'P', '0', "abc",
				0x1D, '(', 'k', 0x03, 0x00, '1', 'Q', '0',
				0x1D, 0x21, 0x11, "BIG", 0x1D, 0x21, 0x00),
				printLine(tm, "~1B~61~01~1D~28~6B~03~00~31~43~06~1D~28~6B~03~00~31~45~31~QRCODESTARTabc~QRCODESTOP"
						+ "~1D~28~6B~03~00~31~51~30~1D~21~11BIG~1D~21~00"));
		// TMT20IIB is the font B model of the TMT20IIA: same bytes, wider rows, starts in font B
		assertArrayEquals(TOTAL_BYTES, printLine(TMT20IIB.getInstance(), TOTAL_LINE));
		assertEquals(63, TMT20IIB.getInstance().getCharPerRow());
		assertArrayEquals(bytes(0x1B, 0x21, 0x01, 0x1B, 0x74, 0x12), TMT20IIB.getInstance().getEscSequence(PRINT_SEQUENCE_TYPE.INIT_PRN));
		// TM-H6000 slip station: select paper ESC c 0 n, standard mode ESC S
		assertArrayEquals(bytes(0x1B, 'c', '0', 0x04, 0x1B, 'S', "SLIP"), printLine(TMH6000.getInstance(), "~1B~63~30~04~1B~53SLIP"));
	}

	/** UniversalRewriter family: Universal*, SRP350III, iMin*, KML80 (its table had blank patterns). */
	@Test
	public void universalFamilyGivesEscPosAndKioskCommands() throws Exception {
		assertArrayEquals(TOTAL_BYTES, printLine(Universal320312A.getInstance(), TOTAL_LINE));
		assertArrayEquals(TOTAL_BYTES, printLine(KML80.getInstance(), TOTAL_LINE));
		// peripheral device ESC = n
		assertArrayEquals(bytes(0x1B, '=', 0x01, "D"), printLine(Universal320312A.getInstance(), "~1B~3D~01D"));
		// left margin GS L nL nH, present GS e 3 m, eject GS e n
		assertArrayEquals(bytes(0x1D, 'L', 0x10, 0x00, "T", 0x1D, 'e', 0x03, 0x05, 0x1D, 'e', 0x05),
				printLine(iMinS1701.getInstance(), "~1D~4C~10~00T~1D~65~03~05~1D~65~05"));
		// SRP350III reads its alignment rule from the same table
		assertArrayEquals(bytes(0x1B, 'a', 0x01, "X"), printLine(SRP350III.getInstance(), "~1B~61~01X"));
	}

	/** GS k: the 0..6 types end the data with NUL, the 0x41..0x49 types (CODE128) send its length first. */
	@Test
	public void escPosBarcodeTypesGetTheirDataForm() throws Exception {
		for (AbstractPrinter printer : new AbstractPrinter[] { SRP350N.getInstance(), TMT88V.getInstance() }) {
			assertEndsWith(bytes(0x1D, 'k', 0x49, 6, "ABC123"),
					printer.getBarcode("ABC123", BARCODE_TYPE.CODE128, BARCODE_TEXT_POSITION.BELOW, BARCODE_FONT_SIZE.SMALL, 60, 2));
			assertEndsWith(bytes(0x1D, 'k', 0x03, "12345670", 0x00),
					printer.getBarcode("12345670", BARCODE_TYPE.EAN8, BARCODE_TEXT_POSITION.BELOW, BARCODE_FONT_SIZE.SMALL, 60, 2));
		}
	}

	private static void assertEndsWith(byte[] expected, byte[] actual) {
		assertArrayEquals(expected, Arrays.copyOfRange(actual, actual.length - expected.length, actual.length));
	}

	/** Status answers of an ESC/POS printer (DLE EOT 1..4), as the core polls them before printing. */
	@Test
	public void escPosStatusAnswersAreParsed() {
		AbstractPrinter tm = TMT20IIB.getInstance();
		PrinterEsc[] queries = tm.getPrinterStatusEsc();
		for (PrinterEsc q : queries) {
			q.setResponse(new byte[] { 0x12 });
		}
		PrinterStatus fine = tm.parsePrinterStatus(queries);
		assertTrue(fine.isOnline());
		assertFalse(fine.isCoverOpen() || fine.isEndOfPaper() || fine.isAutoCutterError() || fine.isPaperNearToEnd());
		// DLE EOT 2 with bits 2 and 5: cover open, paper out; DLE EOT 4 with bits 2 and 3: paper near end
		queries[1].setResponse(new byte[] { 0x36 });
		queries[3].setResponse(new byte[] { 0x1E });
		PrinterStatus bad = tm.parsePrinterStatus(queries);
		assertTrue(bad.isCoverOpen() && bad.isEndOfPaper() && bad.isPaperNearToEnd());
		// no answer at all is reported as a response error, not thrown
		queries[0].setResponse(new byte[0]);
		assertTrue(tm.parsePrinterStatus(queries).isPrinterResponseError());
	}

	/** Gimex polls the same four DLE EOT requests, each answer is read by its own branch. */
	@Test
	public void gimexStatusAnswersAreParsedPerRequest() {
		AbstractPrinter gimex = Gimex.getInstance();
		PrinterEsc[] queries = gimex.getPrinterStatusEsc();
		queries[0].setResponse(new byte[] { 0x12 });
		queries[1].setResponse(new byte[] { 0x36 });
		queries[2].setResponse(new byte[] { 0x1A });
		queries[3].setResponse(new byte[] { 0x1E });
		PrinterStatus bad = gimex.parsePrinterStatus(queries);
		assertTrue(bad.isOnline());
		assertTrue(bad.isCoverOpen() && bad.isEndOfPaper() && bad.isAutoCutterError() && bad.isPaperNearToEnd());
	}

	/** Two QR codes in one document each get their own GS ( k store command. */
	@Test
	public void twoQrBlocksGiveTwoQrCodes() throws Exception {
		String line = "~QRCODESTARTabc~QRCODESTOP~0A~QRCODESTARTxy~QRCODESTOP";
		byte[] expected = bytes(0x1D, '(', 'k', 0x06, 0x00, '1', 'P', '0', "abc", 0x0A, 0x1D, '(', 'k', 0x05, 0x00, '1', 'P', '0', "xy");
		assertArrayEquals(expected, printLine(Universal320312A.getInstance(), line));
		assertArrayEquals(expected, printLine(TMT88V.getInstance(), line));
	}

	/** PosNet: each line is a formformattedline packet STX fields TAB # crc ETX, the markers are PosNet's own. */
	@Test
	public void posNetWrapsLinesInCrcPackets() throws Exception {
		PosNet posNet = PosNet.getInstance();
		byte[] packet = printLine(posNet, "&bCELKOM&b~0A");
		String text = new String(packet, StandardCharsets.ISO_8859_1);
		assertEquals(0x02, packet[0]);
		assertEquals(0x03, packet[packet.length - 1]);
		assertEquals("formformattedline\ts1&bCELKOM&b\t#", text.substring(1, text.length() - 5));
		// the CRC of a built packet matches the prebuilt cut and status packets of the driver
		assertArrayEquals(posNet.getEscSequence(PRINT_SEQUENCE_TYPE.OREZ), posNet.getPacket("formcut", "ty1"));
		assertArrayEquals(posNet.getPrinterStatusEsc()[2].getEsc(), posNet.getPacket("sdrwr"));
		// an empty line still carries one space
		assertEquals("formformattedline\ts1 \t#", new String(posNet.getTransportContainer(new byte[0]), StandardCharsets.ISO_8859_1).substring(1, 24));
	}
}
