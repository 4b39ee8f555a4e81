package sk.renbelix.platform.desktop;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;

import sk.renbelix.common.image.Image;
import sk.renbelix.ekasask.enumeration.PRINT_SEQUENCE_TYPE;
import sk.renbelix.ekasask.printer.driver.BmpPrinter;
import sk.renbelix.ekasask.printer.driver.SRP350III;

/**
 * On the desktop the e-mail copy of a receipt is drawn from the printer's byte stream by the
 * renderer DesktopPlatform sets (the plain BmpPrinter), or by the e-mail printer of a driver that
 * brings its own (SRP350III).
 */
public class DesktopPrinterRendererTest {

	@Before
	public void desktopRenderer() throws Exception {
		DesktopPlatform.CreateAndSetPrinterRendererInstance();
	}

	private static byte[] receipt(BmpPrinter printer, boolean condensed) throws Exception {
		ByteArrayOutputStream receipt = new ByteArrayOutputStream();
		if (condensed) {
			receipt.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.FONT_CONDENSE_ON));
		}
		receipt.write("WWWWWWWWWW".getBytes(printer.getCharset()));
		if (condensed) {
			receipt.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.FONT_CONDENSE_OFF));
			receipt.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.LINE_CONDENSE_ON));
		}
		receipt.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
		receipt.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
		return receipt.toByteArray();
	}

	private static int inkEnd(Image image) {
		int end = 0;
		for (int i = 0; i < image.getBuffer().length; i++) {
			if ((image.getBuffer()[i] & 0xFFFFFF) != 0xFFFFFF) {
				end = Math.max(end, i % image.getWidth() + 1);
			}
		}
		return end;
	}

	@Test
	public void condensedTextIsNarrowerAndLower() throws Exception {
		for (BmpPrinter printer : new BmpPrinter[] { BmpPrinter.getInstance(), SRP350III.getInstance().getEmailPrinter() }) {
			Image normal = printer.render(receipt(printer, false));
			Image condensed = printer.render(receipt(printer, true));
			// after the 30 px margin, condensed characters take half the width of the same text
			assertTrue(2 * (inkEnd(condensed) - 30) <= inkEnd(normal) - 30 + 1);
			// and condensed rows step half a row
			assertTrue(condensed.getHeight() < normal.getHeight());
		}
	}
}
