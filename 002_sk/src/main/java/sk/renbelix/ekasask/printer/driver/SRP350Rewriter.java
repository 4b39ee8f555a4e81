/*
 * Defines static Rewriter instances that turn tilde-and-hex tokens in text, plus the euro sign,
 * into printer control strings. LF, CR, double width and euro take their bytes from the
 * AbstractPrinter's escape sequences, decoded with the printer's charset. The other rewriters
 * assemble ESC, FS or GS and command letters, then convert the hex fields at the end of the match
 * into raw single bytes. Those bytes are decoded with the rewriter's getCharset(). The class has
 * only static fields and no methods.
 */
package sk.renbelix.ekasask.printer.driver;

import sk.renbelix.ekasask.enumeration.PRINT_SEQUENCE_TYPE;
import sk.renbelix.ekasask.printer.AbstractPrinter;
import sk.renbelix.ekasask.printer.utility.Rewriter;

public class SRP350Rewriter {
	public static final Rewriter REWRITER_LF = new Rewriter("(~0A)", "") {
		@Override
		public String replacement(AbstractPrinter printer) {
			// The sequence bytes come from the printer and are decoded with its charset, so the
			// output follows whatever bytes that printer defines for LF.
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
			// Emits the final digit as a character: ~1B~2D~02 becomes ESC '-' '2'.
			return (char) 27 + "-" + group(1).charAt(group(1).length() - 1);
		}
	};
	public static final Rewriter REWRITER_EMPHASIZED = new Rewriter("(~1B~45~[0-9A-F]{2})", "") {
		@Override
		public String replacement(AbstractPrinter printer) {
			
			String s = group(1).substring(group(1).length() - 2);
			byte[] data = new byte[1]; 
			// Only [0-9A-F] reaches here, so parsing is safe from format errors. "0A" becomes byte
			// 10, and values from 80 to FF become negative bytes through the cast.
			data[0] = (byte) Integer.parseInt(s,16);
			return (char) 27 + "E" + new String(data, getCharset());
		}
	};
	public static final Rewriter REWRITER_DOUBLE_STRIKE = new Rewriter("(~1B~47~[0-9A-F]{2})", "") {
		@Override
		public String replacement(AbstractPrinter printer) {
			String s = group(1).substring(group(1).length() - 2);
			byte[] data = new byte[1]; 
			data[0] = (byte) Integer.parseInt(s,16);
			return (char) 27 + "G" + new String(data, getCharset());
		}
	};
	public static final Rewriter REWRITER_ROTATE = new Rewriter("(~1B~56~0[0-1])", "") {
		@Override
		public String replacement(AbstractPrinter printer) {
			// ~1B~56~00 becomes ESC 'V' '0', with the digit kept as a character.
			return (char) 27 + "V" + group(1).charAt(group(1).length() - 1);
		}
	};
	public static final Rewriter REWRITER_ALLOW_PANEL_BUTTON = new Rewriter("(~1B~63~35~[0-9A-F]{2})", "") {
		@Override
		public String replacement(AbstractPrinter printer) {
			String s = group(1).substring(group(1).length() - 2);
			byte[] data = new byte[1]; 
			data[0] = (byte) Integer.parseInt(s,16);
			return (char) 27 + "c5" + new String(data, getCharset());
		}
	};
	public static final Rewriter REWRITER_SHUFFLE = new Rewriter("(~1B~70~0[0-1]~[0-9A-F]{2}~[0-9A-F]{2})", "") {
		@Override
		public String replacement(AbstractPrinter printer) {
			// digit of the third field, then the last two hex fields as raw bytes

			int i = group(1).length();
			// Offsets count back from the end: in ~1B~70~01~32~C8 (length 15), i-7 is index 8, the
			// '1', and the two substrings are "32" and "C8".
			char g = group(1).charAt(i-7);
			String s1 = group(1).substring(i-5,i-3);
			byte[] data1 = new byte[1]; 
			data1[0] = (byte) Integer.parseInt(s1,16);
			
			
			String s2 = group(1).substring(i-2,i);
			byte[] data2 = new byte[1]; 
			data2[0] = (byte) Integer.parseInt(s2,16);
			
			return (char) 27 + "p" + g + new String(data1, getCharset()) + new String(data2, getCharset());
		}
	};
	public static final Rewriter REWRITER_LOGO = new Rewriter("(~1C~70~0[0-1]~0[0-1])", "") {
		@Override
		public String replacement(AbstractPrinter printer) {
			// the last two hex fields as raw bytes

			int i = group(1).length();
			// With ~1C~70~00~01 (length 12), the fields at 7–9 and 10–12 give bytes 0x00 and 0x01
			// after FS (28) and 'p'.
			String s1 = group(1).substring(i-5,i-3);
			byte[] data1 = new byte[1]; 
			data1[0] = (byte) Integer.parseInt(s1,16);
			
			
			String s2 = group(1).substring(i-2,i);
			byte[] data2 = new byte[1]; 
			data2[0] = (byte) Integer.parseInt(s2,16);
			
			return (char) 28 + "p" + new String(data1, getCharset()) + new String(data2, getCharset());
		}
	};
	public static final Rewriter REWRITER_UPSIDE_DOWN = new Rewriter("(~1B~7B~[0-9A-F]{2})", "") {
		@Override
		public String replacement(AbstractPrinter printer) {
			String s = group(1).substring(group(1).length() - 2);
			byte[] data = new byte[1]; 
			data[0] = (byte) Integer.parseInt(s,16);
			return (char) 27 + "{" + new String(data, getCharset());
		}
	};
	public static final Rewriter REWRITER_CUTTER = new Rewriter("(~1D~56~42~(00|01|66))", "") {
		@Override
		public String replacement(AbstractPrinter printer) {
			// The inner alternation restricts the last field to 00, 01 or 66, which is parsed to
			// byte 0, 1 or 102.
			String s = group(1).substring(group(1).length() - 2);
			byte[] data = new byte[1]; 
			data[0] = (byte) Integer.parseInt(s,16);
			return (char) 29 + "VB" + new String(data, getCharset());
		}
	};
	public static final Rewriter REWRITER_REVERSE = new Rewriter("(~1D~42~[0-9A-F]{2})", "") {
		@Override
		public String replacement(AbstractPrinter printer) {
			String s = group(1).substring(group(1).length() - 2);
			byte[] data = new byte[1]; 
			data[0] = (byte) Integer.parseInt(s,16);
			return (char) 29 + "B" + new String(data, getCharset());
		}
	};
	/**
	 * '.' matches any single character except a line terminator, and that character is wrapped in
	 * the printer's double-width on and off sequences.
	 */
	public static final Rewriter REWRITER_DOUBLE_WIDTH = new Rewriter("(~1F.)", "  ") {
		@Override
		public String replacement(AbstractPrinter printer) {
			int i = group(1).length();
			char g = group(1).charAt(i-1);
			return new String(printer.getEscSequence(PRINT_SEQUENCE_TYPE.DOUBLE_CHAR_ON), printer.getCharset()) + g 
					+ new String(printer.getEscSequence(PRINT_SEQUENCE_TYPE.DOUBLE_CHAR_OFF), printer.getCharset());
		}
	};
	/**
	 * Swaps the literal euro sign for the printer's EURO escape sequence.
	 */
	public static final Rewriter REWRITER_EURO = new Rewriter("(€)", " ") {
		@Override
		public String replacement(AbstractPrinter printer) {
			 return new String(printer.getEscSequence(PRINT_SEQUENCE_TYPE.EURO), printer.getCharset());
		}
	};
}
