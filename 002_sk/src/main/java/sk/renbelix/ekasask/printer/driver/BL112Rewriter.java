/*
 * Defines constant Rewriter instances that turn control codes written as "~XX" hex tokens in text,
 * plus the euro sign, into raw printer command characters. Each constant pairs a regular
 * expression with a replacement() that reads the matched token through group(1). Most replacements
 * build the command from fixed characters plus operand bytes parsed from the token. LF, CR, double
 * width and euro instead take their sequence from the AbstractPrinter passed in and decode it with
 * that printer's charset. The class holds only constants; the caller decides which rewriters run
 * and in what order.
 */
package sk.renbelix.ekasask.printer.driver;

import sk.renbelix.ekasask.enumeration.PRINT_SEQUENCE_TYPE;
import sk.renbelix.ekasask.printer.AbstractPrinter;
import sk.renbelix.ekasask.printer.utility.Rewriter;

/**
 * Rewriters turning the "~XX" hex notation of control codes into the raw
 * printer command characters.
 */
public class BL112Rewriter {

	/**
	 * LF and CR ignore the matched token and return the printer's own sequence, so the output
	 * depends on which AbstractPrinter is passed.
	 */
	public static final Rewriter REWRITER_LF = new Rewriter("(~0A)", "") {
		@Override
		public String replacement(AbstractPrinter printer) {
			return new String(printer.getEscSequence(PRINT_SEQUENCE_TYPE.LF), printer.getCharset());
		}
	};

	public static final Rewriter REWRITER_CR = new Rewriter("(~0D)", "") {
		@Override
		public String replacement(AbstractPrinter printer) {
			return new String(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CR), printer.getCharset());
		}
	};

	public static final Rewriter REWRITER_UNDERLINE = new Rewriter("(~1B~2D~0[0-2])", "") {
		@Override
		public String replacement(AbstractPrinter printer) {
			String group = group(1);
			// The last character of the token is copied as it is, so "~1B~2D~01" gives ESC, 0x2D
			// and the digit character '1', not a byte of value 1; only digits 0 to 2 match.
			char c = group.charAt(group.length() - 1);
			return "" + (char) 0x1B + (char) 0x2D + c;
		}
	};

	public static final Rewriter REWRITER_EMPHASIZED = new Rewriter("(~1B~45~[0-9A-F]{2})", "") {
		@Override
		public String replacement(AbstractPrinter printer) {
			String group = group(1);
			String s = group.substring(group.length() - 2);
			// Two uppercase hex digits give 0 to 255, which is narrowed to a byte and decoded with
			// the Rewriter's own getCharset(), not the printer's. For example, "~1B~45~01" ends in
			// "01", which gives byte 1 and one character. Lowercase hex never matches.
			byte b = (byte) Integer.parseInt(s, 16);
			s = new String(new byte[] {b}, getCharset());
			return "" + (char) 0x1B + (char) 0x45 + s;
		}
	};

	public static final Rewriter REWRITER_DOUBLE_STRIKE = new Rewriter("(~1B~47~[0-9A-F]{2})", "") {
		@Override
		public String replacement(AbstractPrinter printer) {
			String group = group(1);
			String s = group.substring(group.length() - 2);
			byte b = (byte) Integer.parseInt(s, 16);
			s = new String(new byte[] {b}, getCharset());
			return "" + (char) 0x1B + (char) 0x47 + s;
		}
	};

	public static final Rewriter REWRITER_ROTATE = new Rewriter("(~1B~56~0[0-1])", "") {
		@Override
		public String replacement(AbstractPrinter printer) {
			String group = group(1);
			// As with underline, the final digit 0 or 1 is emitted as a digit character rather
			// than as a parsed byte.
			char c = group.charAt(group.length() - 1);
			return "" + (char) 0x1B + (char) 0x56 + c;
		}
	};

	public static final Rewriter REWRITER_ALLOW_PANEL_BUTTON = new Rewriter("(~1B~63~35~[0-9A-F]{2})", "") {
		@Override
		public String replacement(AbstractPrinter printer) {
			String group = group(1);
			String s = group.substring(group.length() - 2);
			byte b = (byte) Integer.parseInt(s, 16);
			s = new String(new byte[] {b}, getCharset());
			return "" + (char) 0x1B + (char) 0x63 + (char) 0x35 + s;
		}
	};

	public static final Rewriter REWRITER_SHUFFLE = new Rewriter("(~1B~70~0[0-1]~[0-9A-F]{2}~[0-9A-F]{2})", "") {
		@Override
		public String replacement(AbstractPrinter printer) {
			String group = group(1);
			int length = group.length();

			// For "~1B~70~00~32~64" (length 15), index 8 is the digit '0', which is copied as a
			// character, while substrings 10-12 and 13-15 give "32" and "64", each parsed as a hex
			// byte.
			char c = group.charAt(length - 7);

			String s1 = group.substring(length - 5, length - 3);
			byte b1 = (byte) Integer.parseInt(s1, 16);
			s1 = new String(new byte[] {b1}, getCharset());

			String s2 = group.substring(length - 2, length);
			byte b2 = (byte) Integer.parseInt(s2, 16);
			s2 = new String(new byte[] {b2}, getCharset());

			return "" + (char) 0x1B + (char) 0x70 + c + s1 + s2;
		}
	};

	public static final Rewriter REWRITER_LOGO = new Rewriter("(~1C~70~0[0-1]~0[0-1])", "") {
		@Override
		public String replacement(AbstractPrinter printer) {
			String group = group(1);
			int length = group.length();

			// For "~1C~70~01~00" (length 12), substrings 7-9 and 10-12 give "01" and "00". Unlike
			// the shuffle rewriter, both operands here are parsed as bytes rather than copied as
			// digits.
			String s1 = group.substring(length - 5, length - 3);
			byte b1 = (byte) Integer.parseInt(s1, 16);
			s1 = new String(new byte[] {b1}, getCharset());

			String s2 = group.substring(length - 2, length);
			byte b2 = (byte) Integer.parseInt(s2, 16);
			s2 = new String(new byte[] {b2}, getCharset());

			return "" + (char) 0x1C + (char) 0x70 + s1 + s2;
		}
	};

	public static final Rewriter REWRITER_UPSIDE_DOWN = new Rewriter("(~1B~7B~[0-9A-F]{2})", "") {
		@Override
		public String replacement(AbstractPrinter printer) {
			String group = group(1);
			String s = group.substring(group.length() - 2);
			byte b = (byte) Integer.parseInt(s, 16);
			s = new String(new byte[] {b}, getCharset());
			return "" + (char) 0x1B + (char) 0x7B + s;
		}
	};

	/**
	 * Only the operands 00, 01 and 66 match. The inner group sits inside group 1, so group(1)
	 * still holds the whole token and its last two characters are the operand.
	 */
	public static final Rewriter REWRITER_CUTTER = new Rewriter("(~1D~56~42~(00|01|66))", "") {
		@Override
		public String replacement(AbstractPrinter printer) {
			String group = group(1);
			String s = group.substring(group.length() - 2);
			byte b = (byte) Integer.parseInt(s, 16);
			s = new String(new byte[] {b}, getCharset());
			return "" + (char) 0x1D + (char) 0x56 + (char) 0x42 + s;
		}
	};

	public static final Rewriter REWRITER_REVERSE = new Rewriter("(~1D~42~[0-9A-F]{2})", "") {
		@Override
		public String replacement(AbstractPrinter printer) {
			String group = group(1);
			String s = group.substring(group.length() - 2);
			byte b = (byte) Integer.parseInt(s, 16);
			s = new String(new byte[] {b}, getCharset());
			return "" + (char) 0x1D + (char) 0x42 + s;
		}
	};

	/**
	 * "." takes any single character after ~1F except a line terminator, and that character is
	 * emitted between the printer's double-char on and off sequences.
	 */
	public static final Rewriter REWRITER_DOUBLE_WIDTH = new Rewriter("(~1F.)", "  ") {
		@Override
		public String replacement(AbstractPrinter printer) {
			String group = group(1);
			int length = group.length();
			char c = group.charAt(length - 1);
			return new String(printer.getEscSequence(PRINT_SEQUENCE_TYPE.DOUBLE_CHAR_ON), printer.getCharset()) + c + new String(printer.getEscSequence(PRINT_SEQUENCE_TYPE.DOUBLE_CHAR_OFF), printer.getCharset());
		}
	};

	public static final Rewriter REWRITER_EURO = new Rewriter("(\u20ac)", " ") {
		@Override
		public String replacement(AbstractPrinter printer) {
			// The returned group is discarded; the euro sign is replaced only by the printer's
			// EURO sequence.
			group(1);
			return new String(printer.getEscSequence(PRINT_SEQUENCE_TYPE.EURO), printer.getCharset());
		}
	};

}
