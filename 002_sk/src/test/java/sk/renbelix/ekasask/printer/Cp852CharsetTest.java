package sk.renbelix.ekasask.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;

import org.junit.Test;

/**
 * The printer code page the drivers print Slovak text in (CP852), as the bundled charsets carry it.
 */
public class Cp852CharsetTest {

	private static final String SLOVAK = "Žltý kôň úpäl ďábelské ódy; Čerešňa, Ľubovňa, Ťažký, Ŕ";

	@Test
	public void bundledTablesDecodeEveryByteLikeTheJdkCodePage() {
		Charset jdk = Charset.forName("IBM852");
		byte[] all = new byte[255];
		for (int i = 1; i < 256; i++) {
			all[i - 1] = (byte) i;
		}
		String expected = new String(all, jdk);
		assertEquals(expected, new String(all, new Cp852Charset()));
		assertEquals(expected, new String(all, new Cp852()));
	}

	@Test
	public void slovakTextEncodesToCp852BytesAndBack() {
		Charset charset = new Cp852Charset();
		byte[] bytes = SLOVAK.getBytes(charset);
		assertArrayEquals(SLOVAK.getBytes(Charset.forName("IBM852")), bytes);
		assertEquals(SLOVAK, new String(bytes, charset));
	}

	@Test
	public void characterOutsideTheCodePageIsReplacedNotDropped() throws Exception {
		CharsetEncoder encoder = new Cp852().newEncoder().onUnmappableCharacter(CodingErrorAction.REPLACE);
		ByteBuffer out = encoder.encode(CharBuffer.wrap("a€b"));
		byte[] bytes = new byte[out.remaining()];
		out.get(bytes);
		assertArrayEquals(new byte[] { 'a', '?', 'b' }, bytes);
	}
}
