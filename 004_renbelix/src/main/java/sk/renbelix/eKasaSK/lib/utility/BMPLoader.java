package sk.renbelix.eKasaSK.lib.utility;

/**
 * Reads Windows BMP files held in memory: the file and info headers, and the pixel map of 1-bit
 * images.
 */
public class BMPLoader {

	/**
	 * BITMAPFILEHEADER + BITMAPINFOHEADER fields that the callers use. All values are little-endian
	 * in the file.
	 */
	public static class BitmapHeader {
		public int nwidth;
		public int nheight;
		public int nbitcount;
		/**
		 * True when the file stores its rows top row first (negative height in the file).
		 */
		private boolean topDown;

		/**
		 * Reads the headers from the start of the file and returns the offset of the pixel data
		 * (bfOffBits). A file shorter than the two headers or not starting with "BM" gives
		 * IllegalArgumentException.
		 */
		public int read(byte[] bmp) {
			// 30 bytes reach the bit count at offsets 28-29; a shorter file would be read past its
			// end.
			if (bmp == null || bmp.length < 30 || bmp[0] != 'B' || bmp[1] != 'M') {
				throw new IllegalArgumentException("Not a BMP file");
			}
			int offBits = readInt(bmp, 10);
			nwidth = readInt(bmp, 18);
			int height = readInt(bmp, 22);
			// A negative height marks rows stored top first. For example, -3 gives nheight 3 and
			// topDown true.
			topDown = height < 0;
			nheight = Math.abs(height);
			nbitcount = readShort(bmp, 28);
			return offBits;
		}
	}

	/**
	 * Returns the pixel values of a 1-bit bitmap as [row][column], top row first. Each value is the
	 * palette index of the pixel (0 or 1; with the usual monochrome palette 0 is black). Rows in
	 * the file are padded to 4 bytes and, unless the header says otherwise, stored bottom row first.
	 */
	public static byte[][] readMap1(byte[] bmp, BitmapHeader header, int offset) {
		// Rows are padded to whole 4-byte words. Width 10 gives ((10 + 31) / 32) * 4 = 4 bytes per
		// row.
		int rowSize = ((header.nwidth * 1 + 31) / 32) * 4;
		byte[][] map = new byte[header.nheight][header.nwidth];
		for (int row = 0; row < header.nheight; row++) {
			// Bottom-up files store the top row last. With 3 rows, row 0 reads file row 2.
			int fileRow = header.topDown ? row : header.nheight - 1 - row;
			int rowStart = offset + fileRow * rowSize;
			for (int col = 0; col < header.nwidth; col++) {
				int b = bmp[rowStart + col / 8] & 0xFF;
				// The first pixel of each byte is in the highest bit. Column 9 is bit 6 of the
				// row's byte 1.
				map[row][col] = (byte) ((b >> (7 - (col % 8))) & 1);
			}
		}
		return map;
	}

	private static int readInt(byte[] data, int pos) {
		// Little-endian: the lowest byte comes first.
		return (data[pos] & 0xFF) | ((data[pos + 1] & 0xFF) << 8) | ((data[pos + 2] & 0xFF) << 16)
				| ((data[pos + 3] & 0xFF) << 24);
	}

	private static int readShort(byte[] data, int pos) {
		return (data[pos] & 0xFF) | ((data[pos + 1] & 0xFF) << 8);
	}
}
