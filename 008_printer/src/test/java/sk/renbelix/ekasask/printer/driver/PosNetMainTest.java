package sk.renbelix.ekasask.printer.driver;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * PosNet.main rewrites the sample total line for the default 55-character row: PosNet's own &amp;
 * markers pass through, and the amount field is 55 - 19 = 36 wide.
 */
public class PosNetMainTest {

	@Test
	public void mainPrintsTheRewrittenSampleLine() throws Exception {
		PrintStream original = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// UTF-8 on both the stream and toString keeps the comparison independent of the platform
		// charset.
		System.setOut(new PrintStream(captured, true, "UTF-8"));
		try {
			PosNet.main(new String[0]);
		} finally {
			System.setOut(original);
		}
		// The literal %36s is expected because main prints the rewritten format string, not a
		// formatted line.
		assertEquals("&h&bCELKOM: %36s EUR&h&b\n", captured.toString("UTF-8"));
	}
}
