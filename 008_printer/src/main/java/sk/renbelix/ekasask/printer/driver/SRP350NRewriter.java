package sk.renbelix.ekasask.printer.driver;

import sk.renbelix.ekasask.enumeration.PRINT_SEQUENCE_TYPE;
import sk.renbelix.ekasask.printer.AbstractPrinter;
import sk.renbelix.ekasask.printer.utility.Rewriter;

/**
 * Trieda implementuje zoznam rewriterov pre tlaciarne modelu SRP350N
 */
public class SRP350NRewriter {
	/**
	 * Nahradi \n za LF z vlastnosti
	 */
	public static final Rewriter REWRITER_LF = new Rewriter("(~0A)", "") {
		@Override
		public String replacement(AbstractPrinter printer) {
			// The pattern needs an empty replacement text because this method builds the output
			// from the LF bytes of the active printer.
			return new String(printer.getEscSequence(PRINT_SEQUENCE_TYPE.LF), printer.getCharset());
		}
	};

	/**
	 * Nahradi \r za CR z vlastnosti
	 */
	public static final Rewriter REWRITER_CR = new Rewriter("(~0D)", "") {
		@Override
		public String replacement(AbstractPrinter printer) {
			return new String(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CR), printer.getCharset());
		}
	};

	/**
	 * ESC+-n (0,1,2)
	 */
	public static final Rewriter REWRITER_UNDERLINE = new Rewriter("(~1B~2D~0[0-2])", "") {
		@Override
		public String replacement(AbstractPrinter printer) {
			// The match ends in a single hex digit, 0 to 2. That character is copied as a text
			// digit, not converted to a byte value.
			String tmp = group(1);
			char ch = tmp.charAt(tmp.length() - 1);
			return new StringBuilder().append('\u001b').append('-').append(ch).toString();
		}
	};

	/**
	 * ESC+E+n
	 */
	public static final Rewriter REWRITER_EMPHASIZED = new Rewriter("(~1B~45~[0-9A-F]{2})", "") {
		@Override
		public String replacement(AbstractPrinter printer) {
			String tmp = group(1);
			String ch = tmp.substring(tmp.length() - 2);
			// The last two hex digits become one raw byte value, decoded with the rewriter's
			// charset. For example 01 gives the character for byte 0x01.
			String nCh = new String(new byte[] { (byte)Integer.parseInt(ch, 16) }, this.getCharset());
			return new StringBuilder().append('\u001b').append('E').append(nCh).toString();
		}
	};

	/**
	 * ESC+G+n
	 */
	public static final Rewriter REWRITER_DOUBLE_STRIKE = new Rewriter("(~1B~47~[0-9A-F]{2})", "") {
		@Override
		public String replacement(AbstractPrinter printer) {
			String tmp = group(1);
			String ch = tmp.substring(tmp.length() - 2);
			String nCh = new String(new byte[] { (byte)Integer.parseInt(ch, 16) }, this.getCharset());
			return new StringBuilder().append('\u001b').append('G').append(nCh).toString();
		}
	};

	/**
	 * ESC+V+n (0,1)
	 */
	public static final Rewriter REWRITER_ROTATE = new Rewriter("(~1B~56~0[0-1])", "") {
		@Override
		public String replacement(AbstractPrinter printer) {
			String tmp = group(1);
			char ch = tmp.charAt(tmp.length() - 1);
			return new StringBuilder().append('\u001b').append('V').append(ch).toString();
		}
	};

	/**
	 * ESC+c5+n
	 */
	public static final Rewriter REWRITER_ALLOW_PANEL_BUTTON = new Rewriter("(~1B~63~35~[0-9A-F]{2})", "") {
		@Override
		public String replacement(AbstractPrinter printer) {
			String tmp = group(1);
			String ch = tmp.substring(tmp.length() - 2);
			String nCh = new String(new byte[] { (byte)Integer.parseInt(ch, 16) }, this.getCharset());
			return new StringBuilder().append('\u001b').append('c').append('5').append(nCh).toString();
		}
	};

	/**
	 * ESC+p+m+n1+n2 (m in [0-1], n1-n2 [Hex value 0-FF])
	 */
	public static final Rewriter REWRITER_SHUFFLE = new Rewriter("(~1B~70~0[0-1]~[0-9A-F]{2}~[0-9A-F]{2})", "") {
		@Override
		public String replacement(AbstractPrinter printer) {
			String tmp = group(1);
			int len = tmp.length();
			// The match ends in "0m~n1~n2", so m sits 7 characters from the end and n1 and n2 are
			// the two-digit fields at -5 and -2. The m value is passed on as a text digit, not as
			// a byte.
			char m = tmp.charAt(len - 7);
			String n1Hex = tmp.substring(len - 5, len - 3);
			String n1 = new String(new byte[] { (byte)Integer.parseInt(n1Hex, 16) }, this.getCharset());
			String n2Hex = tmp.substring(len - 2, len);
			String n2 = new String(new byte[] { (byte)Integer.parseInt(n2Hex, 16) }, this.getCharset());
			return new StringBuilder().append('\u001b').append('p').append(m).append(n1).append(n2).toString();
		}
	};

	/**
	 * FS+p+n+m (n,m: 0-1)
	 */
	public static final Rewriter REWRITER_LOGO = new Rewriter("(~1C~70~0[0-1]~0[0-1])", "") {
		@Override
		public String replacement(AbstractPrinter printer) {
			String tmp = group(1);
			int len = tmp.length();
			// The match ends in "~0n~0m". Both values are read at the same offsets as in
			// REWRITER_SHUFFLE and turned into raw bytes.
			String nHex = tmp.substring(len - 5, len - 3);
			String n = new String(new byte[] { (byte)Integer.parseInt(nHex, 16) }, this.getCharset());
			String mHex = tmp.substring(len - 2, len);
			String m = new String(new byte[] { (byte)Integer.parseInt(mHex, 16) }, this.getCharset());
			return new StringBuilder().append('\u001c').append('p').append(n).append(m).toString();
		}
	};

	/**
	 * ESC+{+n
	 */
	public static final Rewriter REWRITER_UPSIDE_DOWN = new Rewriter("(~1B~7B~[0-9A-F]{2})", "") {
		@Override
		public String replacement(AbstractPrinter printer) {
			String tmp = group(1);
			String ch = tmp.substring(tmp.length() - 2);
			String nCh = new String(new byte[] { (byte)Integer.parseInt(ch, 16) }, this.getCharset());
			return new StringBuilder().append('\u001b').append('{').append(nCh).toString();
		}
	};

	/**
	 * GS+V+B+n
	 */
	public static final Rewriter REWRITER_CUTTER = new Rewriter("(~1D~56~42~(00|01|66))", "") {
		@Override
		public String replacement(AbstractPrinter printer) {
			String tmp = group(1);
			// Only the values 00, 01 and 66 are accepted. Any other value is not matched and is
			// left untouched in the text.
			String ch = tmp.substring(tmp.length() - 2);
			String nCh = new String(new byte[] { (byte)Integer.parseInt(ch, 16) }, this.getCharset());
			return new StringBuilder().append('\u001d').append('V').append('B').append(nCh).toString();
		}
	};

	/**
	 * GS+B+n
	 */
	public static final Rewriter REWRITER_REVERSE = new Rewriter("(~1D~42~[0-9A-F]{2})", "") {
		@Override
		public String replacement(AbstractPrinter printer) {
			String tmp = group(1);
			String ch = tmp.substring(tmp.length() - 2);
			String nCh = new String(new byte[] { (byte)Integer.parseInt(ch, 16) }, this.getCharset());
			return new StringBuilder().append('\u001d').append('B').append(nCh).toString();
		}
	};

	/**
	 * The one character after the marker is wrapped in the double-size on and off sequences. Only
	 * that single character is enlarged, not the rest of the line.
	 */
	public static final Rewriter REWRITER_DOUBLE_WIDTH = new Rewriter("(~1F.)", "  ") {
		@Override
		public String replacement(AbstractPrinter printer) {
			String tmp = group(1);
			int len = tmp.length();
			char c = tmp.charAt(len - 1);
			// 1D 21 10 - sirka
			return new StringBuilder().append(new String(printer.getEscSequence(PRINT_SEQUENCE_TYPE.DOUBLE_CHAR_ON), printer.getCharset())).append(c).append(new String(printer.getEscSequence(PRINT_SEQUENCE_TYPE.DOUBLE_CHAR_OFF), printer.getCharset())).toString();
		}
	};

	/**
	 * Vymeni znak € za specialny znak eura
	 */
	public static final Rewriter REWRITER_EURO = new Rewriter("(\u20ac)", " ") {
		// The euro sign cannot be written in CP1250 output directly, so it is replaced with the
		// printer's own code-table sequence.
		@Override
		public String replacement(AbstractPrinter printer) {
			return new String(printer.getEscSequence(PRINT_SEQUENCE_TYPE.EURO), printer.getCharset());
		}
	};

	/**
	 * Dvojnasobna sirka a vyska <br>ESC+!+n
	 */
	public static final Rewriter REWRITER_DOUBLE_WIDTH_HEIGHT = new Rewriter("(~1B~21~[0-9A-F]{2})", "") {
		@Override
		public String replacement(AbstractPrinter printer) {
			String tmp = group(1);
			String ch = tmp.substring(tmp.length() - 2);
			String nCh = new String(new byte[] { (byte)Integer.parseInt(ch, 16) }, this.getCharset());
			return new StringBuilder().append('\u001b').append('!').append(nCh).toString();
		}
	};
}
