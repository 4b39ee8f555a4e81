/*
 * Holds a fixed set of Rewriter instances that turn receipt text into output for a given printer,
 * where control bytes are spelled as "~" plus two uppercase hex digits. Each instance pairs a
 * regular expression, whose first group is the whole match, with a replacement(printer) that
 * builds the text put in its place. The replacement either re-emits the command as characters or
 * asks the printer for its own sequence. Some replacements are empty, so those commands are
 * dropped from the text.
 */
package sk.renbelix.ekasask.printer.utility;

import sk.renbelix.ekasask.enumeration.PRINT_SEQUENCE_TYPE;
import sk.renbelix.ekasask.printer.AbstractPrinter;

public class BmpUniversalRewriter {

    /**
     * Line feed and carriage return are not copied through; the printer's own LF and CR sequences,
     * decoded with its charset, take their place.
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

    /**
     * Only the parameters 00 to 02 match. The last character of the token is kept as a digit
     * character, so "~1B~2D~01" becomes ESC, '-' and the character '1', not the byte 0x01.
     */
    public static final Rewriter REWRITER_UNDERLINE = new Rewriter("(~1B~2D~0[0-2])", "") {
        @Override
        public String replacement(AbstractPrinter printer) {
            String g = this.group(1);
            char ch = g.charAt(g.length() - 1);
            return "\033-" + ch;
        }
    };

    /**
     * The two hex digits at the end are parsed in base 16 and turned back into one byte, decoded
     * with getCharset(): "~1B~45~01" becomes ESC, 'E' and the byte 0x01. Only uppercase hex
     * matches, so "~1b~45~01" is left as it is.
     */
    public static final Rewriter REWRITER_EMPHASIZED = new Rewriter("(~1B~45~[0-9A-F]{2})", "") {
        @Override
        public String replacement(AbstractPrinter printer) {
            String g = this.group(1);
            String ch = g.substring(g.length() - 2);
            String b = new String(new byte[]{(byte) Integer.parseInt(ch, 16)}, getCharset());
            return "\033E" + b;
        }
    };

    public static final Rewriter REWRITER_DOUBLE_STRIKE = new Rewriter("(~1B~47~[0-9A-F]{2})", "") {
        @Override
        public String replacement(AbstractPrinter printer) {
            String g = this.group(1);
            String ch = g.substring(g.length() - 2);
            String b = new String(new byte[]{(byte) Integer.parseInt(ch, 16)}, getCharset());
            return "\033G" + b;
        }
    };

    /**
     * Like REWRITER_UNDERLINE, the parameter 00 or 01 is passed on as the digit character '0' or
     * '1'.
     */
    public static final Rewriter REWRITER_ROTATE = new Rewriter("(~1B~56~0[0-1])", "") {
        @Override
        public String replacement(AbstractPrinter printer) {
            String g = this.group(1);
            char ch = g.charAt(g.length() - 1);
            return "\033V" + ch;
        }
    };

    /**
     * Three fixed bytes come before the parameter and only the final hex pair is decoded, so
     * "~1B~63~35~00" becomes ESC, 'c', '5' and the byte 0x00.
     */
    public static final Rewriter REWRITER_ALLOW_PANEL_BUTTON = new Rewriter("(~1B~63~35~[0-9A-F]{2})", "") {
        @Override
        public String replacement(AbstractPrinter printer) {
            String g = this.group(1);
            String ch = g.substring(g.length() - 2);
            String b = new String(new byte[]{(byte) Integer.parseInt(ch, 16)}, getCharset());
            return "\033c5" + b;
        }
    };

    /**
     * The whole match is 15 characters long, so the offsets count from its end: index l-7 is the
     * digit after "~0", l-5 to l-3 is the first hex pair and l-2 to l is the second.
     * "~1B~70~00~19~FA" gives ESC, 'p', the character '0', then the bytes 0x19 and 0xFA.
     */
    public static final Rewriter REWRITER_SHUFFLE = new Rewriter("(~1B~70~0[0-1]~[0-9A-F]{2}~[0-9A-F]{2})", "") {
        @Override
        public String replacement(AbstractPrinter printer) {
            String g = this.group(1);
            int l = g.length();
            char ch = g.charAt(l - 7);
            String ch1 = g.substring(l - 5, l - 3);
            String b1 = new String(new byte[]{(byte) Integer.parseInt(ch1, 16)}, getCharset());
            String ch2 = g.substring(l - 2, l);
            String b2 = new String(new byte[]{(byte) Integer.parseInt(ch2, 16)}, getCharset());
            return "\033p" + ch + b1 + b2;
        }
    };

    /**
     * The match is 12 characters long; l-5 to l-3 is the first parameter, "00" or "01", and l-2 to
     * l is the second. Unlike REWRITER_SHUFFLE, both are emitted as byte values, so "~1C~70~01~00"
     * becomes 0x1C, 'p', byte 0x01, byte 0x00.
     */
    public static final Rewriter REWRITER_LOGO = new Rewriter("(~1C~70~0[0-1]~0[0-1])", "") {
        @Override
        public String replacement(AbstractPrinter printer) {
            String g = this.group(1);
            int l = g.length();
            String ch1 = g.substring(l - 5, l - 3);
            String b1 = new String(new byte[]{(byte) Integer.parseInt(ch1, 16)}, getCharset());
            String ch2 = g.substring(l - 2, l);
            String b2 = new String(new byte[]{(byte) Integer.parseInt(ch2, 16)}, getCharset());
            return "\034p" + b1 + b2;
        }
    };

    public static final Rewriter REWRITER_UPSIDE_DOWN = new Rewriter("(~1B~7B~[0-9A-F]{2})", "") {
        @Override
        public String replacement(AbstractPrinter printer) {
            String g = this.group(1);
            String ch = g.substring(g.length() - 2);
            String b = new String(new byte[]{(byte) Integer.parseInt(ch, 16)}, getCharset());
            return "\033{" + b;
        }
    };

    /**
     * Only the final parameters 00, 01 and 66 match; any other value leaves the token untouched in
     * the text.
     */
    public static final Rewriter REWRITER_CUTTER = new Rewriter("(~1D~56~42~(00|01|66))", "") {
        @Override
        public String replacement(AbstractPrinter printer) {
            String g = this.group(1);
            String ch = g.substring(g.length() - 2);
            String b = new String(new byte[]{(byte) Integer.parseInt(ch, 16)}, getCharset());
            return "\035VB" + b;
        }
    };

    public static final Rewriter REWRITER_REVERSE = new Rewriter("(~1D~42~[0-9A-F]{2})", "") {
        @Override
        public String replacement(AbstractPrinter printer) {
            String g = this.group(1);
            String ch = g.substring(g.length() - 2);
            String b = new String(new byte[]{(byte) Integer.parseInt(ch, 16)}, getCharset());
            return "\035B" + b;
        }
    };

    /**
     * Matches the token followed by any single character and wraps that character in the printer's
     * double-width on and off sequences, so only that one character is widened.
     */
    public static final Rewriter REWRITER_DOUBLE_WIDTH = new Rewriter("(~1F.)", "  ") {
        @Override
        public String replacement(AbstractPrinter printer) {
            String g = this.group(1);
            int l = g.length();
            char ch = g.charAt(l - 1);
            return new String(printer.getEscSequence(PRINT_SEQUENCE_TYPE.DOUBLE_CHAR_ON), printer.getCharset()) + ch + new String(printer.getEscSequence(PRINT_SEQUENCE_TYPE.DOUBLE_CHAR_OFF), printer.getCharset());
        }
    };

    public static final Rewriter REWRITER_EURO = new Rewriter("(€)", " ") {
        @Override
        public String replacement(AbstractPrinter printer) {
            return new String(printer.getEscSequence(PRINT_SEQUENCE_TYPE.EURO), printer.getCharset());
        }
    };

    /**
     * Both character-size commands match any parameter and are replaced by nothing, so they do not
     * reach the output; the alignment and QR commands below are removed the same way.
     */
    public static final Rewriter REWRITER_DOUBLE_WIDTH_HEIGHT = new Rewriter("(~1B~21~[0-9A-F]{2})", "") {
        @Override
        public String replacement(AbstractPrinter printer) {
            return "";
        }
    };

    public static final Rewriter REWRITER_DOUBLE_WIDTH_HEIGHT_GS = new Rewriter("(~1D~21~[0-9A-F]{2})", "") {
        @Override
        public String replacement(AbstractPrinter printer) {
            return "";
        }
    };

    public static final Rewriter REWRITER_ALIGNMENT = new Rewriter("(~1B~61~(00|01))", "") {
        @Override
        public String replacement(AbstractPrinter printer) {
            return "";
        }
    };

    public static final Rewriter REWRITER_QR_CORRECTION_LEVEL = new Rewriter("(~1D~28~6B~03~00~31~45~(30|31))", "") {
        @Override
        public String replacement(AbstractPrinter printer) {
            return "";
        }
    };

    public static final Rewriter REWRITER_QR_SIZE = new Rewriter("(~1D~28~6B~03~00~31~43~[0-9A-F]{2})", "") {
        @Override
        public String replacement(AbstractPrinter printer) {
            return "";
        }
    };

    public static final Rewriter REWRITER_QR_PRINT = new Rewriter("(~1D~28~6B~03~00~31~51~30)", "") {
        @Override
        public String replacement(AbstractPrinter printer) {
            return "";
        }
    };

    /**
     * The lazy quantifier stops at the first "~QRCODESTOP". Between the markers there must be 1 to
     * 3000 characters in the range 0x00-0xFF; a longer payload, or one holding higher characters,
     * does not match and stays in the text.
     */
    public static final Rewriter REWRITER_QR_DATA = new Rewriter("(~QRCODESTART[\\x00-\\xFF]{1,3000}?~QRCODESTOP)", "") {
        @Override
        public String replacement(AbstractPrinter printer) {
            return "";
        }
    };

    /**
     * Removes the sequence only for the parameters 01, 02 and 03.
     */
    public static final Rewriter REWRITE_DISP = new Rewriter("(~1B~3D~(01|02|03))", "") {
        @Override
        public String replacement(AbstractPrinter printer) {
            return "";
        }
    };
}
