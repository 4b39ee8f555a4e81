package sk.renbelix.platform.android.printer;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sk.renbelix.common.image.Image;
import sk.renbelix.ekasask.enumeration.PRINT_SEQUENCE_TYPE;
import sk.renbelix.ekasask.printer.driver.BmpPrinter;
import sk.renbelix.platform.android.AndroidPlatform;

/**
 * On Android the e-mail copy of a receipt is drawn by the renderer AndroidPlatform sets into a
 * bitmap: the printer's byte stream (text in its code page, its escape sequences) becomes one 20 px
 * row per printed line, on a page as wide as the printer's row plus the margins.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidPrinterRendererTest {

	private BmpPrinter printer;

	@Before
	public void androidRenderer() throws Exception {
		AndroidPlatform.createPrinterRendererInstance();
		printer = BmpPrinter.getInstance();
	}

	@Test
	public void receiptIsDrawnOneRowPerPrintedLine() throws Exception {
		ByteArrayOutputStream receipt = new ByteArrayOutputStream();
		receipt.write("SPOLU 12,50 EUR".getBytes(printer.getCharset()));
		receipt.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
		receipt.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.ALIGNMENT_CENTER));
		receipt.write("Ďakujeme za nákup".getBytes(printer.getCharset()));
		receipt.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));

		Image image = printer.render(receipt.toByteArray());

		// 40 characters of 20 px plus a 30 px margin on both sides
		assertEquals(40 * 20 + 2 * 30, image.getWidth());
		// first baseline at 20 px, one row per line, one row below the last baseline
		assertEquals(20 + 2 * 20 + 20, image.getHeight());
		assertEquals(image.getWidth() * image.getHeight(), image.getBuffer().length);
	}

	@Test
	public void condensedLineTakesHalfARow() throws Exception {
		ByteArrayOutputStream receipt = new ByteArrayOutputStream();
		receipt.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.LINE_CONDENSE_ON));
		receipt.write("DPH 20 %".getBytes(printer.getCharset()));
		receipt.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
		receipt.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.LINE_CONDENSE_OFF));

		Image image = printer.render(receipt.toByteArray());

		// first baseline at 20 px, a condensed row of 10 px, one row below the last baseline
		assertEquals(20 + 10 + 20, image.getHeight());
	}
}
