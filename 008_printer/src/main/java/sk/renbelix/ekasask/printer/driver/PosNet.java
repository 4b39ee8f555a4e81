/*
 * Builds framed command packets for a PosNet receipt printer and reads its status replies. Every
 * command is assembled by getPacket: each parameter is written followed by TAB, the body is
 * prefixed with STX, and it is closed by '#', four lowercase hex digits of a table-driven CRC16
 * computed over the body by the nested CRC16 class, and ETX. Text lines (getTransportContainer),
 * QR codes, barcodes, cuts and NV image slots each choose a command name and parameter strings,
 * then hand them to getPacket. Status checks run in two steps: getPrinterStatusEsc hands out
 * prebuilt query frames, and parsePrinterStatus later recognises each reply by comparing its query
 * bytes with those same constants. rewriteEscSequence and formatForLine work on the inline '&'
 * markers of line text.
 */
package sk.renbelix.ekasask.printer.driver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.enumeration.BARCODE_FONT_SIZE;
import sk.renbelix.ekasask.enumeration.BARCODE_TEXT_POSITION;
import sk.renbelix.ekasask.enumeration.BARCODE_TYPE;
import sk.renbelix.ekasask.enumeration.PRINTER_PACKET_CONTROL;
import sk.renbelix.ekasask.enumeration.PRINT_ALIGNMENT;
import sk.renbelix.ekasask.enumeration.PRINT_SEQUENCE_TYPE;
import sk.renbelix.ekasask.enumeration.QR_CODE_TYPE;
import sk.renbelix.ekasask.printer.PrinterEsc;
import sk.renbelix.ekasask.printer.PrinterStatus;
import sk.renbelix.ekasask.printer.utility.AbstractPrinterInterface;
import sk.renbelix.eKasaSK.lib.utility.BMPLoader;
import sk.renbelix.ekasask.printer.utility.Utils;

/**
 * Generic PosNet implementation
 */
public class PosNet extends AbstractPrinterInterface {

	public static String NON_PRINTABLE_CHAR = "\uFFFF";
	/**
	 * 100 * 1024 = 102400 bytes; this is the value getLogoMaxSize reports.
	 */
	public static final int LOGO_MAX_SIZE = 100 * 1024; // 100 kB
	/**
	 * Read once in the constructor through Charset.forName; because the field is not final, a new
	 * value only affects instances created after the change.
	 */
	public static String CHARSET_NAME = "CP1250";
	/**
	 * Frame delimiters: STX opens every packet, TAB follows each parameter, CRC_PREFIX ('#')
	 * separates the body from the four checksum digits, and ETX closes the frame.
	 */
	private static final byte STX = 0x02;
	private static final byte TAB = 0x09;
	private static final byte CRC_PREFIX = 0x23;
	private static final byte ETX = 0x03;

	/**
	 * Command names are passed as the first getPacket parameter, so each one is followed by TAB
	 * like any other parameter.
	 */
	private static final byte[] COMMAND_FORMATTEDLINE = "formformattedline".getBytes();
	/**
	 * Exactly two bytes long; getTransportContainer copies it into the first two positions and
	 * places the line text directly after it with no separator, so its length and that fixed
	 * offset must agree.
	 */
	private static final byte[] COMMAND_FORMATTEDLINE_ARG1 = "s1".getBytes();
	private static final byte[] COMMAND_QRCODE = "qrcode".getBytes();
	private static final byte[] COMMAND_BARCODE = "formbarcode".getBytes();
	private static final byte[] COMMAND_PRINT_NV_GRAPHIC = "formimg".getBytes();
	private static final byte[] COMMAND_IMG_SLOT_SET = "imgslotset".getBytes();
	private static final byte[] COMMAND_IMG_SLOT_APPEND = "imgslotappend".getBytes();

	/**
	 * Empty, so INIT_PRN sends nothing to this printer.
	 */
	private static final byte[] PRINTER_INIT = new byte[] {};

	/**
	 * Prebuilt complete frames in the same layout getPacket produces, checksum included. The same
	 * arrays are both the queries handed out by getPrinterStatusEsc and the keys
	 * parsePrinterStatus compares with Arrays.equals, so editing one changes both what is sent and
	 * which reply branch reads it; any body change also needs new checksum digits.
	 */
	private static final byte[] PRINTER_MECHANISM_STATUS = new byte[] {
			(byte) 0x02, (byte) 0x73, (byte) 0x70, (byte) 0x72, (byte) 0x6e, TAB, CRC_PREFIX, (byte) 0x62, (byte) 0x65,
			(byte) 0x34, (byte) 0x35, ETX };

	private static final byte[] PRINTER_GENERAL_STATUS = new byte[] { (byte) 0x02, (byte) 0x73, (byte) 0x64, (byte) 0x65,
			(byte) 0x76, TAB, CRC_PREFIX, (byte) 0x32, (byte) 0x33, (byte) 0x33, (byte) 0x61, ETX };

	private static final byte[] DRAWER_STATUS = new byte[] { (byte) 0x02, (byte) 0x73, (byte) 0x64, (byte) 0x72,
			(byte) 0x77, (byte) 0x72, TAB, CRC_PREFIX, (byte) 0x31, (byte) 0x36, (byte) 0x33, (byte) 0x31, ETX };

	// ESC sekvencie pre PosNet
	private static final byte[] DEFAULT_ESC_CR = new byte[] {};
	/**
	 * Empty arrays make the matching sequence type a no-op for this printer; getEscSequence
	 * returns them as they are.
	 */
	private static final byte[] DEFAULT_ESC_LF = new byte[] {};
	private static final byte[] DEFAULT_ESC_CRLF = new byte[] {};
	/**
	 * A complete cut frame with its checksum digits already written after '#', in getPacket's
	 * layout; altering the body without recomputing those four digits leaves a checksum that no
	 * longer matches the body.
	 */
	private static final byte[] DEFAULT_ESC_OREZ = new byte[] { STX, 'f', 'o', 'r', 'm', 'c', 'u', 't', TAB, 't',
			'y', '1', TAB, CRC_PREFIX, (byte) '4', (byte) '0', (byte) '8', (byte) '5', ETX };
	private static final byte[] DEFAULT_ESC_LINE_PREFIX = new byte[] {};

	// nie su podporovane vo formformattedline
	private static final byte[] DEFAULT_ESC_FONT_CONDENSE_ON = new byte[] {};
	private static final byte[] DEFAULT_ESC_FONT_CONDENSE_OFF = new byte[] {};
	private static final byte[] DEFAULT_ESC_LINE_CONDENSE_ON = new byte[] {};
	private static final byte[] DEFAULT_ESC_LINE_CONDENSE_OFF = new byte[] {};

	private static final byte[] DEFAULT_ESC_FONT_SLOVAK = new byte[] {};
	private static final byte[] DEFAULT_ESC_EURO = new byte[] {};

	/**
	 * Inline markers placed inside line text; formatForLine treats "&b" as a toggle between normal
	 * and doubled character width.
	 */
	private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_ON = new byte[] { '&', 'b', '&', 'h' };
	private static final byte[] DEFAULT_ESC_DOUBLE_CHAR_OFF = new byte[] { '&', 'b', '&', 'h' };

	private static final byte[] DEFAULT_ESC_DEFAULT = new byte[] {};
	private static final byte[] DEFAULT_ESC_ALIGNMENT_LEFT = new byte[] {};
	/**
	 * The only alignment with a marker; formatForLine centres a row whenever it contains "&c".
	 */
	private static final byte[] DEFAULT_ESC_ALIGNMENT_CENTER = new byte[] { '&', 'c' };
	private static final byte[] DEFAULT_ESC_ALIGNMENT_RIGHT = new byte[] {};

	private static final byte[] DEFAULT_ESC_SPACE = new byte[] { 0x20 };

	/**
	 * Sets the inherited charset field, so getCharset() returns the CP1250 charset used to encode
	 * barcode and QR data and to decode status replies.
	 */
	private PosNet() {
		charset = Charset.forName(CHARSET_NAME);
	}

	/**
	 * Each call creates a new instance; nothing is shared between callers.
	 */
	public static PosNet getInstance() {
		return new PosNet();
	}

	/**
	 * Ak nie je pocet znakov na riadok nastaveny, pouzije sa 55.
	 */
	@Override
	public int getCharPerRow() {
		// Zero means not configured, so 55 columns is used; main relies on this width for its
		// sample line.
		if (super.getCharPerRow() == 0) {
			return 55;
		}
		return super.getCharPerRow();
	}

	/**
	 * Only CENTER maps to a marker; every other alignment yields a fresh empty array.
	 */
	public byte[] getAlignment(PRINT_ALIGNMENT alignment) {
		switch (alignment) {
		case CENTER:
			return PosNet.DEFAULT_ESC_ALIGNMENT_CENTER;
		default:
			return new byte[] {};
		}
	}

	public boolean isQRsupport() {
		return true;
	}

	public int getDotsPerLine() {
		return 0;
	}

	public byte[] printImage(int width, int height, byte[] data) throws EKasaException {
		return null;
	}

	/**
	 * Converts a BMP read through BMPLoader into upload packets for the given image slot. Rows are
	 * packed eight pixels per byte, first pixel in the most significant bit, and the hex text of
	 * all bytes is split into pieces; one imgslotset packet with slot, width and height comes
	 * first, followed by one imgslotappend packet per piece, all concatenated into the returned
	 * array.
	 */
	public byte[] loadNvImage(int slot, byte[] bmp) throws EKasaException {
		try {
			BMPLoader.BitmapHeader header = new BMPLoader.BitmapHeader();
			int start = header.read(bmp);
			byte[][] lines = BMPLoader.readMap1(bmp, header, start);

			ByteArrayOutputStream bos = new ByteArrayOutputStream();

			// x walks rows and y walks columns in steps of eight; the column bound rounds the
			// width up to a multiple of 8, e.g. width 10 gives ((10 + 7) / 8) * 8 = 16, so two
			// bytes per row.
			for (int x = 0; x < header.nheight; x++) {
				for (int y = 0; y < ((header.nwidth + 7) / 8) * 8; y = y + 8) {
					StringBuilder b = new StringBuilder();

					for (int z = 0; z < 8; z++) {
						// Columns past the real width are padding and become 0 bits; in the
						// width-10 example the second byte of each row holds 2 pixels and six zero
						// bits.
						if (y + z < header.nwidth && x < header.nheight) {
							// A pixel value of 0 in the loaded map becomes a set bit, any other
							// value a clear bit.
							if (lines[x][y + z] == 0) {
								b.append("1");
							} else {
								b.append("0");
							}
						} else {
							b.append("0");
						}
					}
					// The eight characters are read as base 2, giving 0..255, e.g. "10100000"
					// becomes 160 (0xA0); write(int) stores the low eight bits.
					bos.write(Integer.parseInt(b.toString(), 2));
				}
			}
			// Utils.Split with 512 cuts the hex text of all rows into pieces; each piece becomes
			// the payload of one imgslotappend packet below.
			String[] slotData = Utils.Split(Utils.bytesToHex(bos.toByteArray()), 512);

			// The pixel bytes are already captured in slotData, so the buffer is cleared and
			// reused to collect the output packets.
			bos.reset();
			// Slot 2 with a 10 by 4 image yields the parameters "no2", "wx10" and "hx4"; the width
			// sent is the pixel width, not the padded 16.
			bos.write(getPacket(COMMAND_IMG_SLOT_SET, ("no" + slot).getBytes(), ("wx" + header.nwidth).getBytes(),
					("hx" + header.nheight).getBytes()));
			for (String data : slotData) {
				bos.write(getPacket(COMMAND_IMG_SLOT_APPEND, ("no" + slot).getBytes(), ("tx" + data).getBytes()));
			}
			return bos.toByteArray();
		} catch (IOException ex) {
			// Wraps an IOException from the stream in EKasaException with the generic print error
			// code, the same way each packet builder here does.
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, ex);
		}
	}

	public byte[] loadRamImage(byte[] data) throws EKasaException {
		return null;
	}

	public byte[] printRamImage() throws EKasaException {
		return null;
	}

	/**
	 * Builds a single formimg packet naming the slot, e.g. slot 3 gives the parameter "no3".
	 */
	public byte[] printNvImage(int slot) throws EKasaException {
		try {

			StringBuilder sb = new StringBuilder();
			sb.append("no").append(slot);
			return getPacket(COMMAND_PRINT_NV_GRAPHIC, sb.toString().getBytes());

		} catch (IOException ex) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, ex);
		}
	}

	/**
	 * Vrati postupnost bajtov, ktore slúzia na riadenie tlace v printri
	 *
	 * @param seqType
	 *            typ postupnosti riadiacich bajtov
	 * @return postupnost bajtov pre riadenie tlace
	 */
	@Override
	public byte[] getEscSequence(PRINT_SEQUENCE_TYPE seqType) {
		// Returns the shared static arrays themselves rather than copies, so a caller that
		// modifies a returned array changes it for every later call; sequence types without a case
		// get a fresh empty array.
		switch (seqType) {
		case INIT_PRN:
			return PRINTER_INIT;
		case CR:
			return DEFAULT_ESC_CR;
		case LF:
			return PosNet.DEFAULT_ESC_LF;
		case CRLF:
			return PosNet.DEFAULT_ESC_CRLF;
		case OREZ:
			return PosNet.DEFAULT_ESC_OREZ;
		case LINE_PREFIX:
			return PosNet.DEFAULT_ESC_LINE_PREFIX;
		case FONT_CONDENSE_ON:
			return DEFAULT_ESC_FONT_CONDENSE_ON;
		case FONT_CONDENSE_OFF:
			return PosNet.DEFAULT_ESC_FONT_CONDENSE_OFF;
		case LINE_CONDENSE_ON:
			return PosNet.DEFAULT_ESC_LINE_CONDENSE_ON;
		case LINE_CONDENSE_OFF:
			return PosNet.DEFAULT_ESC_LINE_CONDENSE_OFF;
		case FONT_SLOVAK:
			return PosNet.DEFAULT_ESC_FONT_SLOVAK;
		case EURO:
			return PosNet.DEFAULT_ESC_EURO;
		case DOUBLE_CHAR_ON:
			return PosNet.DEFAULT_ESC_DOUBLE_CHAR_ON;
		case DOUBLE_CHAR_OFF:
			return PosNet.DEFAULT_ESC_DOUBLE_CHAR_OFF;
		case DEFAULT:
			return PosNet.DEFAULT_ESC_DEFAULT;
		case ALIGNMENT_LEFT:
			return PosNet.DEFAULT_ESC_ALIGNMENT_LEFT;
		case ALIGNMENT_CENTER:
			return PosNet.DEFAULT_ESC_ALIGNMENT_CENTER;
		case ALIGNMENT_RIGHT:
			return PosNet.DEFAULT_ESC_ALIGNMENT_RIGHT;
		case SPACE:
			return PosNet.DEFAULT_ESC_SPACE;

		default:
			return new byte[] {};
		}
	}

	public byte[] getBarcode(String data, BARCODE_TYPE barcodeType, BARCODE_TEXT_POSITION textPosition,
			BARCODE_FONT_SIZE textFontSize, int height, int width) throws EKasaException {
		try {
			// Only EAN13 is sent with "bt1"; every other barcode type is sent as "bt0". Text
			// position, font size, height and width are not written into the packet, and data
			// "123" becomes the parameter "bc123" encoded in the printer charset.
			switch (barcodeType) {
			case EAN13:
				return getPacket(COMMAND_BARCODE, ("bc" + data).getBytes(getCharset()), "bt1".getBytes());
			default:
				return getPacket(COMMAND_BARCODE, ("bc" + data).getBytes(getCharset()), "bt0".getBytes());
			}
		} catch (IOException ex) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, ex);
		}
	}

	public PrinterEsc[] getPrinterStatusEsc() {
		// parsePrinterStatus applies replies in the order of the array it receives, so when it
		// gets them in this order the general reply can override the online flag set from the
		// mechanism reply.
		PrinterEsc[] state = new PrinterEsc[] { new PrinterEsc(PRINTER_MECHANISM_STATUS, 0x11),
				new PrinterEsc(PRINTER_GENERAL_STATUS, 0x1C), new PrinterEsc(DRAWER_STATUS, 0x15), };
		return state;
	}

	public PrinterEsc getPrinterConnectionStatus() {
		return null;
	}

	/**
	 * Reads replies whose query matches one of the three status frames; replies to any other query
	 * are skipped. Each reply is decoded with the printer charset and split on TAB, and a field is
	 * recognised by its two-letter prefix and read from the single character at index 2. Later
	 * replies overwrite earlier settings, e.g. "pr0" followed by a general reply with "ds1" leaves
	 * the printer offline.
	 */
	public PrinterStatus parsePrinterStatus(PrinterEsc[] escSequences) {
		PrinterStatus state = new PrinterStatus();
		try {
			for (PrinterEsc rawEsc : escSequences) {
				if (Arrays.equals(rawEsc.getEsc(), PRINTER_MECHANISM_STATUS)) {
					String response = new String(rawEsc.getResponse(), getCharset());
					for (String parameter : response.split("\t")) {
						if (parameter.startsWith("pr")) {
							// Only one character is taken, so a field "pr12" is read as 1; a field
							// shorter than three characters or a non-digit throws and ends the
							// whole parse in the catch below.
							int printerStatus = Integer.parseInt(parameter.substring(2, 3));
							// Code 0 is the only online value; 3 also marks the cover open, 5 end
							// of paper, 8 an autocutter error without touching the online flag,
							// and 4 or any unlisted code changes nothing.
							switch (printerStatus) {
							case 0:
								state.setOnline(true);
								break;
							case 1:
								state.setOnline(false);
								break;
							case 2:
								state.setOnline(false);
								break;
							case 3:
								state.setOnline(false);
								state.setCoverOpen(true);
								break;
							case 5:
								state.setOnline(false);
								state.setEndOfPaper(true);
								break;
							case 6:
								state.setOnline(false);
								break;
							case 7:
								state.setOnline(false);
								break;
							case 8:
								state.setAutoCutterError(true);
								break;
							case 9:
								state.setOnline(false);
								break;
							}
						}
					}
				} else if (Arrays.equals(rawEsc.getEsc(), PRINTER_GENERAL_STATUS)) {

					String response = new String(rawEsc.getResponse(), getCharset());
					for (String parameter : response.split("\t")) {
						if (parameter.startsWith("ds")) {
							int printerStatus = Integer.parseInt(parameter.substring(2, 3));
							switch (printerStatus) {
							case 0:
								state.setOnline(true);
								break;
							case 1:
								state.setOnline(false);
								break;
							case 2:
								state.setOnline(false);
								break;
							case 3:
								state.setOnline(false);
								break;
							}
						} else if (parameter.startsWith("pe")) {
							// A third character among '0', 'T', 't', 'Y', 'y' sets paper-near-end;
							// any other value clears the end-of-paper flag instead.
							if ("0TYty".contains(parameter.substring(2, 3))) {
								state.setPaperNearToEnd(true);
							} else {
								state.setEndOfPaper(false);
							}

						}
					}
				} else if (Arrays.equals(rawEsc.getEsc(), DRAWER_STATUS)) {

					String response = new String(rawEsc.getResponse(), getCharset());
					for (String parameter : response.split("\t")) {
						if (parameter.startsWith("ds")) {
							int printerStatus = Integer.parseInt(parameter.substring(2, 3));
							// The drawer digit is stored as read, without mapping.
							state.setDrawerStatus(printerStatus);
						}
					}
				}
			}
		} catch (Exception ex) {
			// The first exception of any kind stops parsing; flags set before it stay in the
			// returned status together with the exception message.
			state.setPrinterResponseError(ex.getMessage());
		}
		return state;
	}

	/**
	 * Vrati postupnost sekvencii na tlac QR kodu
	 *
	 * @param qrCode
	 *            data pre QRcode
	 * @param version
	 *            verzia generovanej QR matice
	 * @return bajty postupnosti pre riadenie tlace
	 * @throws EKasaException
	 *             ak sa nepodari zostavit paket
	 */
	public byte[] getQrCode(String qrCode, QR_CODE_TYPE version) throws EKasaException {

		try {
			StringBuilder sb = new StringBuilder();
			sb.append("el");
			// The version selects the "el" parameter: V3_CLM gives "el1", V4_CLL "el2", V5_CLM
			// "el3", any other version "el0".
			switch (version) {
			case V3_CLM:
				sb.append(1);
				break;
			case V4_CLL:
				sb.append(2);
				break;
			case V5_CLM:
				sb.append(3);
				break;
			default:
				sb.append("0");
			}
			byte[] data = qrCode.getBytes(getCharset());
			StringBuilder hexString = new StringBuilder();
			hexString.append("tx");
			// Each byte becomes two lowercase hex digits; %02x formats a negative byte as its
			// unsigned value, so (byte) 0xC1 gives "c1". Example: "A1" yields the parameter
			// "tx4131".
			for (byte b : data) {
				hexString.append(String.format("%02x", b));
			}
			// After the command name the parameters are, in order, "px6", the el value, "hx1" and
			// the hex payload.
			return getPacket(COMMAND_QRCODE, "px6".getBytes(), sb.toString().getBytes(), "hx1".getBytes(),
					hexString.toString().getBytes());
		} catch (IOException ex) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, ex);
		}
	}

	/**
	 * Runs the text through twelve PosNetRewriter stages in a fixed order; each stage receives the
	 * output of the previous one, so reordering the calls can change the result. The input flag is
	 * passed unchanged to every stage together with this driver and its charset.
	 */
	public String rewriteEscSequence(String text, boolean input, boolean lineAsAcknowledgment) {
		text = PosNetRewriter.DOUBLE_SIZE.rewrite(text, getCharset(), input, this);
		text = PosNetRewriter.DOUBLE_HIGHT.rewrite(text, getCharset(), input, this);
		text = PosNetRewriter.DOUBLE_WIDTH.rewrite(text, getCharset(), input, this);
		text = PosNetRewriter.ITALIC.rewrite(text, getCharset(), input, this);
		text = PosNetRewriter.NEGATIVE.rewrite(text, getCharset(), input, this);
		text = PosNetRewriter.UNDERLINE.rewrite(text, getCharset(), input, this);
		text = PosNetRewriter.X4_SIZE.rewrite(text, getCharset(), input, this);
		text = PosNetRewriter.REWRITER_ALIGN_CENTER.rewrite(text, getCharset(), input, this);
		text = PosNetRewriter.REWRITER_CR.rewrite(text, getCharset(), input, this);
		text = PosNetRewriter.REWRITER_LF.rewrite(text, getCharset(), input, this);
		text = PosNetRewriter.REWRITER_AMP.rewrite(text, getCharset(), input, this);
		text = PosNetRewriter.REWRITER_DRAWER.rewrite(text, getCharset(), input, this);
		return text;
	}

	@Override
	public int[] getVatTableCols() {
		// Six fixed values for the VAT recapitulation table, returned as a new array on every
		// call.
		return new int[] { // definovane titulkovanie pre tabulku rekapitulacie DPH
				0, 9, 15, 15, 15, 0 };
	}

	public int getLogoMaxSize() {
		return LOGO_MAX_SIZE;
	}

	/*
	 * @return typ riadenia paketov pre PosNet
	 */
	public PRINTER_PACKET_CONTROL getPacketControl() {
		return PRINTER_PACKET_CONTROL.POSNET;
	}

	/*
	 * Vrati data tlace zabalene do paketu prikazu formformattedline
	 * 
	 * @param data data upravene pre protokol
	 * 
	 * @return bajty paketu pre tlaciaren
	 * 
	 * @throws EKasaException ak sa nepodari zostavit paket
	 */
	public byte[] getTransportContainer(byte[] data) throws EKasaException {
		try {
			// Empty data is replaced by one space so the line packet never carries only "s1".
			if (data.length == 0) {
				data = new byte[] { 0x20 };
			}
			// tmp holds "s1" followed by the data as one parameter; for data "AB" the body is
			// "formformattedline", TAB, "s1AB", TAB (23 bytes), and the finished frame is 1 + 23 +
			// 1 + 4 + 1 = 30 bytes.
			byte[] tmp = new byte[data.length + 2];
			System.arraycopy(PosNet.COMMAND_FORMATTEDLINE_ARG1, 0, tmp, 0, PosNet.COMMAND_FORMATTEDLINE_ARG1.length);
			System.arraycopy(data, 0, tmp, 2, data.length);
			return getPacket(PosNet.COMMAND_FORMATTEDLINE, tmp);
		} catch (IOException ex) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, ex);
		}
	}

	/**
	 * Encodes each string with the printer charset and hands the arrays to the byte[] overload;
	 * passing a byte[][] selects that overload instead of this one.
	 */
	public byte[] getPacket(String... data) throws IOException {
		byte[][] bytes = new byte[data.length][];
		for (int i = 0; i < data.length; i++) {
			bytes[i] = data[i].getBytes(getCharset());
		}
		return getPacket((byte[][]) bytes);
	}

	// generuj packet spravy, za kazdy parameter sa vlozi oddelovac TAB
	public byte[] getPacket(byte[]... data) throws IOException {
		// Every parameter, including the last, is followed by TAB, and that trailing TAB is part
		// of the checksummed body.
		ByteArrayOutputStream os = new ByteArrayOutputStream();

		for (byte[] row : data) {
			os.write(row);
			os.write(TAB);
		}
		byte[] dataBytes = os.toByteArray();
		// The checksum covers only the body between STX and '#'.
		byte[] crc = CRC16.crc(dataBytes);
		// Size is STX + body + '#' + checksum + ETX; CRC16.crc always returns four bytes, which
		// the fixed offsets below rely on: '#' at length - 6, checksum from length - 5 to length -
		// 2, ETX last. No parameters give STX, '#', "0000", ETX.
		byte[] response = new byte[1 + dataBytes.length + +1 + crc.length + 1];
		response[0] = STX;
		response[response.length - 6] = CRC_PREFIX;
		response[response.length - 1] = ETX;
		System.arraycopy(dataBytes, 0, response, 1, dataBytes.length);
		System.arraycopy(crc, 0, response, response.length - 5, crc.length);
		return response;
	}

	public static void main(String[] args) throws Exception {
		PosNet pn = new PosNet();
		// The width 55 - 19 = 36 is concatenated into the text as "%36s"; the string is not passed
		// through String.format before it is rewritten and printed.
		String tst = "&h&bCELKOM: %" + (pn.getCharPerRow() - 19) + "s EUR&h&b\n";
		System.out.print(pn.rewriteEscSequence(tst, false, false));
	}

	/**
	 * Table-driven 16-bit checksum held as two 256-entry tables, one for the high byte and one for
	 * the low byte, both indexed by the current high byte XORed with the next input byte.
	 */
	private static class CRC16 {
		private final static char crc16ltab[] = new char[256];
		private final static char crc16htab[] = new char[256];

		static {

			// Fills entries 1 through 255; entry 0 of both tables keeps the char default of 0.
			crc16htab[1] = 0x10;
			crc16htab[2] = 0x20;
			crc16htab[3] = 0x30;
			crc16htab[4] = 0x40;
			crc16htab[5] = 0x50;
			crc16htab[6] = 0x60;
			crc16htab[7] = 0x70;
			crc16htab[8] = 0x81;
			crc16htab[9] = 0x91;
			crc16htab[10] = 0xa1;
			crc16htab[11] = 0xb1;
			crc16htab[12] = 0xc1;
			crc16htab[13] = 0xd1;
			crc16htab[14] = 0xe1;
			crc16htab[15] = 0xf1;
			crc16htab[16] = 0x12;
			crc16htab[17] = 0x02;
			crc16htab[18] = 0x32;
			crc16htab[19] = 0x22;
			crc16htab[20] = 0x52;
			crc16htab[21] = 0x42;
			crc16htab[22] = 0x72;
			crc16htab[23] = 0x62;
			crc16htab[24] = 0x93;
			crc16htab[25] = 0x83;
			crc16htab[26] = 0xb3;
			crc16htab[27] = 0xa3;
			crc16htab[28] = 0xd3;
			crc16htab[29] = 0xc3;
			crc16htab[30] = 0xf3;
			crc16htab[31] = 0xe3;
			crc16htab[32] = 0x24;
			crc16htab[33] = 0x34;
			crc16htab[34] = 0x04;
			crc16htab[35] = 0x14;
			crc16htab[36] = 0x64;
			crc16htab[37] = 0x74;
			crc16htab[38] = 0x44;
			crc16htab[39] = 0x54;
			crc16htab[40] = 0xa5;
			crc16htab[41] = 0xb5;
			crc16htab[42] = 0x85;
			crc16htab[43] = 0x95;
			crc16htab[44] = 0xe5;
			crc16htab[45] = 0xf5;
			crc16htab[46] = 0xc5;
			crc16htab[47] = 0xd5;
			crc16htab[48] = 0x36;
			crc16htab[49] = 0x26;
			crc16htab[50] = 0x16;
			crc16htab[51] = 0x06;
			crc16htab[52] = 0x76;
			crc16htab[53] = 0x66;
			crc16htab[54] = 0x56;
			crc16htab[55] = 0x46;
			crc16htab[56] = 0xb7;
			crc16htab[57] = 0xa7;
			crc16htab[58] = 0x97;
			crc16htab[59] = 0x87;
			crc16htab[60] = 0xf7;
			crc16htab[61] = 0xe7;
			crc16htab[62] = 0xd7;
			crc16htab[63] = 0xc7;
			crc16htab[64] = 0x48;
			crc16htab[65] = 0x58;
			crc16htab[66] = 0x68;
			crc16htab[67] = 0x78;
			crc16htab[68] = 0x08;
			crc16htab[69] = 0x18;
			crc16htab[70] = 0x28;
			crc16htab[71] = 0x38;
			crc16htab[72] = 0xc9;
			crc16htab[73] = 0xd9;
			crc16htab[74] = 0xe9;
			crc16htab[75] = 0xf9;
			crc16htab[76] = 0x89;
			crc16htab[77] = 0x99;
			crc16htab[78] = 0xa9;
			crc16htab[79] = 0xb9;
			crc16htab[80] = 0x5a;
			crc16htab[81] = 0x4a;
			crc16htab[82] = 0x7a;
			crc16htab[83] = 0x6a;
			crc16htab[84] = 0x1a;
			crc16htab[85] = 0x0a;
			crc16htab[86] = 0x3a;
			crc16htab[87] = 0x2a;
			crc16htab[88] = 0xdb;
			crc16htab[89] = 0xcb;
			crc16htab[90] = 0xfb;
			crc16htab[91] = 0xeb;
			crc16htab[92] = 0x9b;
			crc16htab[93] = 0x8b;
			crc16htab[94] = 0xbb;
			crc16htab[95] = 0xab;
			crc16htab[96] = 0x6c;
			crc16htab[97] = 0x7c;
			crc16htab[98] = 0x4c;
			crc16htab[99] = 0x5c;
			crc16htab[100] = 0x2c;
			crc16htab[101] = 0x3c;
			crc16htab[102] = 0x0c;
			crc16htab[103] = 0x1c;
			crc16htab[104] = 0xed;
			crc16htab[105] = 0xfd;
			crc16htab[106] = 0xcd;
			crc16htab[107] = 0xdd;
			crc16htab[108] = 0xad;
			crc16htab[109] = 0xbd;
			crc16htab[110] = 0x8d;
			crc16htab[111] = 0x9d;
			crc16htab[112] = 0x7e;
			crc16htab[113] = 0x6e;
			crc16htab[114] = 0x5e;
			crc16htab[115] = 0x4e;
			crc16htab[116] = 0x3e;
			crc16htab[117] = 0x2e;
			crc16htab[118] = 0x1e;
			crc16htab[119] = 0x0e;
			crc16htab[120] = 0xff;
			crc16htab[121] = 0xef;
			crc16htab[122] = 0xdf;
			crc16htab[123] = 0xcf;
			crc16htab[124] = 0xbf;
			crc16htab[125] = 0xaf;
			crc16htab[126] = 0x9f;
			crc16htab[127] = 0x8f;
			crc16htab[128] = 0x91;
			crc16htab[129] = 0x81;
			crc16htab[130] = 0xb1;
			crc16htab[131] = 0xa1;
			crc16htab[132] = 0xd1;
			crc16htab[133] = 0xc1;
			crc16htab[134] = 0xf1;
			crc16htab[135] = 0xe1;
			crc16htab[136] = 0x10;
			crc16htab[137] = 0x00;
			crc16htab[138] = 0x30;
			crc16htab[139] = 0x20;
			crc16htab[140] = 0x50;
			crc16htab[141] = 0x40;
			crc16htab[142] = 0x70;
			crc16htab[143] = 0x60;
			crc16htab[144] = 0x83;
			crc16htab[145] = 0x93;
			crc16htab[146] = 0xa3;
			crc16htab[147] = 0xb3;
			crc16htab[148] = 0xc3;
			crc16htab[149] = 0xd3;
			crc16htab[150] = 0xe3;
			crc16htab[151] = 0xf3;
			crc16htab[152] = 0x02;
			crc16htab[153] = 0x12;
			crc16htab[154] = 0x22;
			crc16htab[155] = 0x32;
			crc16htab[156] = 0x42;
			crc16htab[157] = 0x52;
			crc16htab[158] = 0x62;
			crc16htab[159] = 0x72;
			crc16htab[160] = 0xb5;
			crc16htab[161] = 0xa5;
			crc16htab[162] = 0x95;
			crc16htab[163] = 0x85;
			crc16htab[164] = 0xf5;
			crc16htab[165] = 0xe5;
			crc16htab[166] = 0xd5;
			crc16htab[167] = 0xc5;
			crc16htab[168] = 0x34;
			crc16htab[169] = 0x24;
			crc16htab[170] = 0x14;
			crc16htab[171] = 0x04;
			crc16htab[172] = 0x74;
			crc16htab[173] = 0x64;
			crc16htab[174] = 0x54;
			crc16htab[175] = 0x44;
			crc16htab[176] = 0xa7;
			crc16htab[177] = 0xb7;
			crc16htab[178] = 0x87;
			crc16htab[179] = 0x97;
			crc16htab[180] = 0xe7;
			crc16htab[181] = 0xf7;
			crc16htab[182] = 0xc7;
			crc16htab[183] = 0xd7;
			crc16htab[184] = 0x26;
			crc16htab[185] = 0x36;
			crc16htab[186] = 0x06;
			crc16htab[187] = 0x16;
			crc16htab[188] = 0x66;
			crc16htab[189] = 0x76;
			crc16htab[190] = 0x46;
			crc16htab[191] = 0x56;
			crc16htab[192] = 0xd9;
			crc16htab[193] = 0xc9;
			crc16htab[194] = 0xf9;
			crc16htab[195] = 0xe9;
			crc16htab[196] = 0x99;
			crc16htab[197] = 0x89;
			crc16htab[198] = 0xb9;
			crc16htab[199] = 0xa9;
			crc16htab[200] = 0x58;
			crc16htab[201] = 0x48;
			crc16htab[202] = 0x78;
			crc16htab[203] = 0x68;
			crc16htab[204] = 0x18;
			crc16htab[205] = 0x08;
			crc16htab[206] = 0x38;
			crc16htab[207] = 0x28;
			crc16htab[208] = 0xcb;
			crc16htab[209] = 0xdb;
			crc16htab[210] = 0xeb;
			crc16htab[211] = 0xfb;
			crc16htab[212] = 0x8b;
			crc16htab[213] = 0x9b;
			crc16htab[214] = 0xab;
			crc16htab[215] = 0xbb;
			crc16htab[216] = 0x4a;
			crc16htab[217] = 0x5a;
			crc16htab[218] = 0x6a;
			crc16htab[219] = 0x7a;
			crc16htab[220] = 0x0a;
			crc16htab[221] = 0x1a;
			crc16htab[222] = 0x2a;
			crc16htab[223] = 0x3a;
			crc16htab[224] = 0xfd;
			crc16htab[225] = 0xed;
			crc16htab[226] = 0xdd;
			crc16htab[227] = 0xcd;
			crc16htab[228] = 0xbd;
			crc16htab[229] = 0xad;
			crc16htab[230] = 0x9d;
			crc16htab[231] = 0x8d;
			crc16htab[232] = 0x7c;
			crc16htab[233] = 0x6c;
			crc16htab[234] = 0x5c;
			crc16htab[235] = 0x4c;
			crc16htab[236] = 0x3c;
			crc16htab[237] = 0x2c;
			crc16htab[238] = 0x1c;
			crc16htab[239] = 0x0c;
			crc16htab[240] = 0xef;
			crc16htab[241] = 0xff;
			crc16htab[242] = 0xcf;
			crc16htab[243] = 0xdf;
			crc16htab[244] = 0xaf;
			crc16htab[245] = 0xbf;
			crc16htab[246] = 0x8f;
			crc16htab[247] = 0x9f;
			crc16htab[248] = 0x6e;
			crc16htab[249] = 0x7e;
			crc16htab[250] = 0x4e;
			crc16htab[251] = 0x5e;
			crc16htab[252] = 0x2e;
			crc16htab[253] = 0x3e;
			crc16htab[254] = 0x0e;
			crc16htab[255] = 0x1e;

			crc16ltab[1] = 0x21;
			crc16ltab[2] = 0x42;
			crc16ltab[3] = 0x63;
			crc16ltab[4] = 0x84;
			crc16ltab[5] = 0xa5;
			crc16ltab[6] = 0xc6;
			crc16ltab[7] = 0xe7;
			crc16ltab[8] = 0x08;
			crc16ltab[9] = 0x29;
			crc16ltab[10] = 0x4a;
			crc16ltab[11] = 0x6b;
			crc16ltab[12] = 0x8c;
			crc16ltab[13] = 0xad;
			crc16ltab[14] = 0xce;
			crc16ltab[15] = 0xef;
			crc16ltab[16] = 0x31;
			crc16ltab[17] = 0x10;
			crc16ltab[18] = 0x73;
			crc16ltab[19] = 0x52;
			crc16ltab[20] = 0xb5;
			crc16ltab[21] = 0x94;
			crc16ltab[22] = 0xf7;
			crc16ltab[23] = 0xd6;
			crc16ltab[24] = 0x39;
			crc16ltab[25] = 0x18;
			crc16ltab[26] = 0x7b;
			crc16ltab[27] = 0x5a;
			crc16ltab[28] = 0xbd;
			crc16ltab[29] = 0x9c;
			crc16ltab[30] = 0xff;
			crc16ltab[31] = 0xde;
			crc16ltab[32] = 0x62;
			crc16ltab[33] = 0x43;
			crc16ltab[34] = 0x20;
			crc16ltab[35] = 0x01;
			crc16ltab[36] = 0xe6;
			crc16ltab[37] = 0xc7;
			crc16ltab[38] = 0xa4;
			crc16ltab[39] = 0x85;
			crc16ltab[40] = 0x6a;
			crc16ltab[41] = 0x4b;
			crc16ltab[42] = 0x28;
			crc16ltab[43] = 0x09;
			crc16ltab[44] = 0xee;
			crc16ltab[45] = 0xcf;
			crc16ltab[46] = 0xac;
			crc16ltab[47] = 0x8d;
			crc16ltab[48] = 0x53;
			crc16ltab[49] = 0x72;
			crc16ltab[50] = 0x11;
			crc16ltab[51] = 0x30;
			crc16ltab[52] = 0xd7;
			crc16ltab[53] = 0xf6;
			crc16ltab[54] = 0x95;
			crc16ltab[55] = 0xb4;
			crc16ltab[56] = 0x5b;
			crc16ltab[57] = 0x7a;
			crc16ltab[58] = 0x19;
			crc16ltab[59] = 0x38;
			crc16ltab[60] = 0xdf;
			crc16ltab[61] = 0xfe;
			crc16ltab[62] = 0x9d;
			crc16ltab[63] = 0xbc;
			crc16ltab[64] = 0xc4;
			crc16ltab[65] = 0xe5;
			crc16ltab[66] = 0x86;
			crc16ltab[67] = 0xa7;
			crc16ltab[68] = 0x40;
			crc16ltab[69] = 0x61;
			crc16ltab[70] = 0x02;
			crc16ltab[71] = 0x23;
			crc16ltab[72] = 0xcc;
			crc16ltab[73] = 0xed;
			crc16ltab[74] = 0x8e;
			crc16ltab[75] = 0xaf;
			crc16ltab[76] = 0x48;
			crc16ltab[77] = 0x69;
			crc16ltab[78] = 0x0a;
			crc16ltab[79] = 0x2b;
			crc16ltab[80] = 0xf5;
			crc16ltab[81] = 0xd4;
			crc16ltab[82] = 0xb7;
			crc16ltab[83] = 0x96;
			crc16ltab[84] = 0x71;
			crc16ltab[85] = 0x50;
			crc16ltab[86] = 0x33;
			crc16ltab[87] = 0x12;
			crc16ltab[88] = 0xfd;
			crc16ltab[89] = 0xdc;
			crc16ltab[90] = 0xbf;
			crc16ltab[91] = 0x9e;
			crc16ltab[92] = 0x79;
			crc16ltab[93] = 0x58;
			crc16ltab[94] = 0x3b;
			crc16ltab[95] = 0x1a;
			crc16ltab[96] = 0xa6;
			crc16ltab[97] = 0x87;
			crc16ltab[98] = 0xe4;
			crc16ltab[99] = 0xc5;
			crc16ltab[100] = 0x22;
			crc16ltab[101] = 0x03;
			crc16ltab[102] = 0x60;
			crc16ltab[103] = 0x41;
			crc16ltab[104] = 0xae;
			crc16ltab[105] = 0x8f;
			crc16ltab[106] = 0xec;
			crc16ltab[107] = 0xcd;
			crc16ltab[108] = 0x2a;
			crc16ltab[109] = 0x0b;
			crc16ltab[110] = 0x68;
			crc16ltab[111] = 0x49;
			crc16ltab[112] = 0x97;
			crc16ltab[113] = 0xb6;
			crc16ltab[114] = 0xd5;
			crc16ltab[115] = 0xf4;
			crc16ltab[116] = 0x13;
			crc16ltab[117] = 0x32;
			crc16ltab[118] = 0x51;
			crc16ltab[119] = 0x70;
			crc16ltab[120] = 0x9f;
			crc16ltab[121] = 0xbe;
			crc16ltab[122] = 0xdd;
			crc16ltab[123] = 0xfc;
			crc16ltab[124] = 0x1b;
			crc16ltab[125] = 0x3a;
			crc16ltab[126] = 0x59;
			crc16ltab[127] = 0x78;
			crc16ltab[128] = 0x88;
			crc16ltab[129] = 0xa9;
			crc16ltab[130] = 0xca;
			crc16ltab[131] = 0xeb;
			crc16ltab[132] = 0x0c;
			crc16ltab[133] = 0x2d;
			crc16ltab[134] = 0x4e;
			crc16ltab[135] = 0x6f;
			crc16ltab[136] = 0x80;
			crc16ltab[137] = 0xa1;
			crc16ltab[138] = 0xc2;
			crc16ltab[139] = 0xe3;
			crc16ltab[140] = 0x04;
			crc16ltab[141] = 0x25;
			crc16ltab[142] = 0x46;
			crc16ltab[143] = 0x67;
			crc16ltab[144] = 0xb9;
			crc16ltab[145] = 0x98;
			crc16ltab[146] = 0xfb;
			crc16ltab[147] = 0xda;
			crc16ltab[148] = 0x3d;
			crc16ltab[149] = 0x1c;
			crc16ltab[150] = 0x7f;
			crc16ltab[151] = 0x5e;
			crc16ltab[152] = 0xb1;
			crc16ltab[153] = 0x90;
			crc16ltab[154] = 0xf3;
			crc16ltab[155] = 0xd2;
			crc16ltab[156] = 0x35;
			crc16ltab[157] = 0x14;
			crc16ltab[158] = 0x77;
			crc16ltab[159] = 0x56;
			crc16ltab[160] = 0xea;
			crc16ltab[161] = 0xcb;
			crc16ltab[162] = 0xa8;
			crc16ltab[163] = 0x89;
			crc16ltab[164] = 0x6e;
			crc16ltab[165] = 0x4f;
			crc16ltab[166] = 0x2c;
			crc16ltab[167] = 0x0d;
			crc16ltab[168] = 0xe2;
			crc16ltab[169] = 0xc3;
			crc16ltab[170] = 0xa0;
			crc16ltab[171] = 0x81;
			crc16ltab[172] = 0x66;
			crc16ltab[173] = 0x47;
			crc16ltab[174] = 0x24;
			crc16ltab[175] = 0x05;
			crc16ltab[176] = 0xdb;
			crc16ltab[177] = 0xfa;
			crc16ltab[178] = 0x99;
			crc16ltab[179] = 0xb8;
			crc16ltab[180] = 0x5f;
			crc16ltab[181] = 0x7e;
			crc16ltab[182] = 0x1d;
			crc16ltab[183] = 0x3c;
			crc16ltab[184] = 0xd3;
			crc16ltab[185] = 0xf2;
			crc16ltab[186] = 0x91;
			crc16ltab[187] = 0xb0;
			crc16ltab[188] = 0x57;
			crc16ltab[189] = 0x76;
			crc16ltab[190] = 0x15;
			crc16ltab[191] = 0x34;
			crc16ltab[192] = 0x4c;
			crc16ltab[193] = 0x6d;
			crc16ltab[194] = 0x0e;
			crc16ltab[195] = 0x2f;
			crc16ltab[196] = 0xc8;
			crc16ltab[197] = 0xe9;
			crc16ltab[198] = 0x8a;
			crc16ltab[199] = 0xab;
			crc16ltab[200] = 0x44;
			crc16ltab[201] = 0x65;
			crc16ltab[202] = 0x06;
			crc16ltab[203] = 0x27;
			crc16ltab[204] = 0xc0;
			crc16ltab[205] = 0xe1;
			crc16ltab[206] = 0x82;
			crc16ltab[207] = 0xa3;
			crc16ltab[208] = 0x7d;
			crc16ltab[209] = 0x5c;
			crc16ltab[210] = 0x3f;
			crc16ltab[211] = 0x1e;
			crc16ltab[212] = 0xf9;
			crc16ltab[213] = 0xd8;
			crc16ltab[214] = 0xbb;
			crc16ltab[215] = 0x9a;
			crc16ltab[216] = 0x75;
			crc16ltab[217] = 0x54;
			crc16ltab[218] = 0x37;
			crc16ltab[219] = 0x16;
			crc16ltab[220] = 0xf1;
			crc16ltab[221] = 0xd0;
			crc16ltab[222] = 0xb3;
			crc16ltab[223] = 0x92;
			crc16ltab[224] = 0x2e;
			crc16ltab[225] = 0x0f;
			crc16ltab[226] = 0x6c;
			crc16ltab[227] = 0x4d;
			crc16ltab[228] = 0xaa;
			crc16ltab[229] = 0x8b;
			crc16ltab[230] = 0xe8;
			crc16ltab[231] = 0xc9;
			crc16ltab[232] = 0x26;
			crc16ltab[233] = 0x07;
			crc16ltab[234] = 0x64;
			crc16ltab[235] = 0x45;
			crc16ltab[236] = 0xa2;
			crc16ltab[237] = 0x83;
			crc16ltab[238] = 0xe0;
			crc16ltab[239] = 0xc1;
			crc16ltab[240] = 0x1f;
			crc16ltab[241] = 0x3e;
			crc16ltab[242] = 0x5d;
			crc16ltab[243] = 0x7c;
			crc16ltab[244] = 0x9b;
			crc16ltab[245] = 0xba;
			crc16ltab[246] = 0xd9;
			crc16ltab[247] = 0xf8;
			crc16ltab[248] = 0x17;
			crc16ltab[249] = 0x36;
			crc16ltab[250] = 0x55;
			crc16ltab[251] = 0x74;
			crc16ltab[252] = 0x93;
			crc16ltab[253] = 0xb2;
			crc16ltab[254] = 0xd1;
			crc16ltab[255] = 0xf0;
		}

		public static byte[] crc(byte pByte[]) {

			// Both halves start at 0, so an empty array yields 0 and the text "0000".
			int wCRCH = 0;
			int wCRCL = 0;
			int wCalc;
			int a, b;
			for (int i = 0; i < pByte.length; i++) {
				b = (int) pByte[i] & 0xFF;
				// Per byte: index = high ^ byte, new high = low ^ high-table[index], new low =
				// low-table[index]; the & 0xFF above keeps negative bytes in the 0..255 index
				// range.
				wCalc = wCRCH ^ b;
				a = wCRCL ^ crc16htab[wCalc];
				wCRCL = crc16ltab[wCalc];
				wCRCH = a;
			}
			wCalc = (wCRCH << 8) | wCRCL;
			// High and low never exceed 0xFF, so the combined value stays below 0x10000 and %04x
			// always gives exactly four lowercase hex digit characters.
			return String.format("%04x", wCalc).getBytes();
		}

	}

	
	/**
	 * doplni riadok medzerami, pri &c ho zarovna na stred
	 * @param rowWithMarkers riadok s markerom
	 * @param numberOfChars maximalny pocet znakov
	 * @return riadok doplneny medzerami
	 */
	public String formatForLine(String rowWithMarkers, int numberOfChars) throws EKasaException {
		// The loop measures the printed width of the row in units while skipping '&' markers; the
		// code after it pads the row with spaces, on the right or split around it when it contains
		// "&c".
		int len = rowWithMarkers.length();
		int charLen = 1; // 1 2 4 8
		int pos = 0;
		boolean escCtrlChar = false;
		boolean center = false;
		boolean disableCharLen = true;
		// Any "&H" in the row makes every character count 4 units instead of 1, and doubled width
		// then counts 8.
		if (rowWithMarkers.contains("&H")) {
			disableCharLen = false;
			charLen = 4;
		}
		int charLen0 = charLen;
		if (rowWithMarkers.contains("&c")) {
			center = true;
		}
		for (int i = 0; i < len; i++) {
			char ch = rowWithMarkers.charAt(i);
			if (escCtrlChar) {
				switch (ch) {
				case '&':
					// "&&" stands for one printed '&' and is counted like an ordinary character.
					pos += charLen;
					escCtrlChar = false;
					break;
				case 'b':
					// "&b" toggles between the base width and twice the base; any other marker
					// letter, including 'c' and 'H', takes no width, and a lone '&' at the end of
					// the row counts nothing.
					charLen = charLen == charLen0 ? (charLen0 * 2) : charLen0;
					escCtrlChar = false;
					break;
				default:
					escCtrlChar = false;
					break;
				}
				continue;
			}
			switch (ch) {
			case '&':
				escCtrlChar = true;
				break;
			default:
				pos += charLen;
				break;
			}
		}

		int remainingSpaces;
		StringBuilder sb = new StringBuilder();
		String endTag = "";
		// The width still in force after the last marker decides the padding; when doubled width
		// is left on (2 or 8), "&b" is appended to switch it off. Example: "AB&bCD" with 10
		// columns measures 1 + 1 + 2 + 2 = 6, ends at width 2, and returns "AB&bCD&b" plus 4
		// spaces.
		switch (charLen) {
		case 1:
			remainingSpaces = numberOfChars - pos;
			break;
		case 2:
			endTag = "&b";
			remainingSpaces = numberOfChars - pos;
			break;
		case 4:
			// For the &H widths the gap in units is divided by 4 to get a count of spaces.
			remainingSpaces = (numberOfChars - pos) / 4;
			break;
		case 8:
			endTag = "&b";
			remainingSpaces = (numberOfChars - pos) / 4;
			break;
		default:
			remainingSpaces = numberOfChars - pos;
		}
		// The left side gets the smaller half of an odd gap, e.g. 7 gives 3 left and 4 right;
		// "&cAB" with 10 columns measures 2, since the marker is free, and becomes 4 spaces,
		// "&cAB", 4 spaces.
		int remainingSpacesLeft = remainingSpaces / 2;
		int remainingSpacesRight = remainingSpaces - remainingSpacesLeft;
		// A gap of zero or less adds no padding, so an overlong row comes back unchanged apart
		// from a possible "&b" end tag.
		if (center && remainingSpacesLeft > 0) {
			sb.append(String.format("%-" + remainingSpacesLeft + "s", ""));
		}
		sb.append(rowWithMarkers);
		sb.append(endTag);
		if (center) {
			if (remainingSpacesRight > 0) {
				sb.append(String.format("%-" + remainingSpacesRight + "s", ""));
			}
		} else {
			if (remainingSpaces > 0) {
				sb.append(String.format("%-" + remainingSpaces + "s", ""));
			}
		}
		return sb.toString();
	}

}
