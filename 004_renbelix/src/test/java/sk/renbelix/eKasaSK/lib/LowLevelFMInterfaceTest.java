package sk.renbelix.eKasaSK.lib;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class LowLevelFMInterfaceTest {

	/**
	 * A 10x3 1-bit BMP (rows stored bottom first, padded to 4 bytes, palette 0 = black) becomes
	 * the byte-row logo form with the top row first and black pixels as set bits, first pixel in
	 * the highest bit.
	 */
	@Test
	public void logoBitmapIsTurnedIntoTheByteRowForm() throws Exception {
		// Each row takes 4 bytes: the 10 pixels use 2, and the rest is padding.
		byte[] rows = {
				(byte) 0xFF, (byte) 0x80, 0, 0, // bottom row: last pixel black
				(byte) 0xFF, (byte) 0xC0, 0, 0, // middle row: white
				(byte) 0x7F, (byte) 0xC0, 0, 0 }; // top row: first pixel black
		LowLevelFMInterface fm = new LowLevelFMInterface();
		fm.prepareGraphicHeader(1, bmp(10, 3, rows));

		// 4 leading bytes, then rows of 2 bytes each for a width of 10.
		byte[] expected = new byte[4 + 8 * 2];
		expected[0] = 2;
		expected[2] = 10;
		// The top row's first pixel, black, in the highest bit of the first row byte.
		expected[4] = (byte) 0x80;
		// The bottom row's last pixel: column 9 is bit 6 (0x40) of the third row's second byte, at
		// index 4 + 2 * 2 + 1 = 9.
		expected[9] = 0x40;
		assertArrayEquals(expected, fm.graphicHeadersMMC.get(1));
	}

	private static byte[] bmp(int width, int height, byte[] pixels) {
		// A 14-byte file header, a 40-byte info header and two 4-byte palette entries.
		int offset = 14 + 40 + 8;
		byte[] file = new byte[offset + pixels.length];
		file[0] = 'B';
		file[1] = 'M';
		putInt(file, 2, file.length);
		putInt(file, 10, offset);
		putInt(file, 14, 40);
		putInt(file, 18, width);
		putInt(file, 22, height);
		// One plane at offset 26, one bit per pixel at offset 28.
		file[26] = 1;
		file[28] = 1;
		putInt(file, 58, 0x00FFFFFF); // palette: 0 black, 1 white
		System.arraycopy(pixels, 0, file, offset, pixels.length);
		return file;
	}

	private static void putInt(byte[] data, int pos, int value) {
		for (int i = 0; i < 4; i++) {
			data[pos + i] = (byte) (value >> (8 * i));
		}
	}
}
