/*
 * Each constant is a Rewriter that pairs a regular expression over a text markup with a
 * replacement(printer) that builds the text sent in place of the match. In the markup, "~XX"
 * spells one byte as two hex digits. Some replacements take the bytes from the printer's own
 * escape sequences, decoded with the printer's charset. Others build fixed command strings, where
 * \033 is ESC, \034 is FS and \035 is GS. These commands carry the hex parameters from the
 * captured group(1) as raw characters.
 */
package sk.renbelix.ekasask.printer.driver;

import sk.renbelix.ekasask.enumeration.PRINT_SEQUENCE_TYPE;
import sk.renbelix.ekasask.printer.AbstractPrinter;
import sk.renbelix.ekasask.printer.utility.Rewriter;

public class PegasinoFTRewriter {

    public static final Rewriter REWRITER_LF = new Rewriter("(~0A)", "") {
        @Override
        public String replacement(AbstractPrinter printer) {
            // LF is not copied literally; the printer supplies its own LF sequence, so the output
            // depends on the printer model.
            return new String(printer.getEscSequence(PRINT_SEQUENCE_TYPE.LF), printer.getCharset());
        }
    };

    public static final Rewriter REWRITER_CR = new Rewriter("(~0D)", "") {
        @Override
        public String replacement(AbstractPrinter printer) {
            return new String(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CR), printer.getCharset());
        }
    };

    // - - / ~1B~2D~00 - ~1B~2D~02 /
    public static final Rewriter REWRITER_UNDERLINE = new Rewriter("(~1B~2D~0[0-2])", "") {
        @Override
        public String replacement(AbstractPrinter printer) {
            final String group = group(1);
            // The last character of the match is the hex digit character itself ('0' to '2'), not
            // a byte, so "~1B~2D~01" becomes ESC '-' '1'.
            char underline = group.charAt(group.length() - 1);
            return "\033-" + underline;
        }
    };

    // E / ~1B~45~[0-9A-F]{2} /
    public static final Rewriter REWRITER_EMPHASIZED = new Rewriter("(~1B~45~[0-9A-F]{2})", "") {
        @Override
        public String replacement(AbstractPrinter printer) {
            final String group = group(1);
            // The parameter is always the last two characters of the match, because the pattern
            // ends in exactly two hex digits.
            String strCode = group.substring(group.length() - 2);
            // Parsed as base 16 and cast to a byte, then decoded with the Rewriter's getCharset()
            // rather than the printer's. For example "~1B~45~01" gives 1, which becomes ESC 'E'
            // followed by the character for byte 0x01.
            String code = new String(new byte[]{(byte) Integer.parseInt(strCode, 16)}, getCharset());
            return "\033E" + code;
        }
    };

    // G / ~1B~47~[0-9A-F]{2} /
    public static final Rewriter REWRITER_DOUBLE_STRIKE = new Rewriter("(~1B~47~[0-9A-F]{2})", "") {
        @Override
        public String replacement(AbstractPrinter printer) {
            final String group = group(1);
            String strCode = group.substring(group.length() - 2);
            String code = new String(new byte[]{(byte) Integer.parseInt(strCode, 16)}, getCharset());
            return "\033G" + code;
        }
    };


    // V  00 - 01
    public static final Rewriter REWRITER_ROTATE = new Rewriter("(~1B~56~0[0-1])", "") {
        @Override
        public String replacement(AbstractPrinter printer) {
            final String group = group(1);
            // As with underline, the digit character '0' or '1' is sent as is, not converted to a
            // byte value.
            char underline = group.charAt(group.length() - 1);
            return "\033V" + underline;
        }
    };


    // c 35 ~00 - ~FF
    public static final Rewriter REWRITER_ALLOW_PANEL_BUTTON = new Rewriter("(~1B~63~35~[0-9A-F]{2})", "") {
        @Override
        public String replacement(AbstractPrinter printer) {
            final String group = group(1);
            String strCode = group.substring(group.length() - 2);
            String code = new String(new byte[]{(byte) Integer.parseInt(strCode, 16)}, getCharset());
            // Only the ~35 subcommand matches, so the output is always ESC 'c' '5' plus one
            // parameter byte.
            return "\033c5" + code;
        }
    };


    // p  00 - 01 00 - ff 00 - ff
    public static final Rewriter REWRITER_SHUFFLE = new Rewriter("(~1B~70~0[0-1]~[0-9A-F]{2}~[0-9A-F]{2})", "") {
        @Override
        public String replacement(AbstractPrinter printer) {
            final String group = group(1);
            int length = group.length();
            // Offsets count back from the end because the match has a fixed length of 15. In
            // "~1B~70~01~19~FA", index length-7 is '1', [10,12) is "19" and [13,15) is "FA".
            char a = group.charAt(length - 7);
            String strC1 = group.substring(length - 5, length - 3);
            String c1 = new String(new byte[]{(byte) Integer.parseInt(strC1, 16)}, getCharset());
            String strC2 = group.substring(length - 2, length);
            String c2 = new String(new byte[]{(byte) Integer.parseInt(strC2, 16)}, getCharset());
            // The first parameter goes out as a digit character, but the two timing values go out
            // as bytes (0x19 and 0xFA in the example).
            return "\033p" + a + c1 + c2;
        }
    };

    // 1C  70 00 - 01 00 - 01
    public static final Rewriter REWRITER_LOGO = new Rewriter("(~1C~70~0[0-1]~0[0-1])", "") {
        @Override
        public String replacement(AbstractPrinter printer) {
            final String group = group(1);
            int length = group.length();
            // Unlike the ESC commands, both logo parameters become bytes. "~1C~70~01~00" (length
            // 12) yields "01" from [7,9) and "00" from [10,12), giving FS 'p' 0x01 0x00.
            String strC1 = group.substring(length - 5, length - 3);
            String c1 = new String(new byte[]{(byte) Integer.parseInt(strC1, 16)}, getCharset());
            String strC2 = group.substring(length - 2, length);
            String c2 = new String(new byte[]{(byte) Integer.parseInt(strC2, 16)}, getCharset());
            return "\034p" + c1 + c2;
        }
    };

    // { ~00 - ~FF
    public static final Rewriter REWRITER_UPSIDE_DOWN = new Rewriter("(~1B~7B~[0-9A-F]{2})", "") {
        @Override
        public String replacement(AbstractPrinter printer) {
            final String group = group(1);
            String strCode = group.substring(group.length() - 2);
            String code = new String(new byte[]{(byte) Integer.parseInt(strCode, 16)}, getCharset());
            return "\033{" + code;
        }
    };

    // - cutter ~1D~56~42~(00|01|66)
    public static final Rewriter REWRITER_CUTTER =  new Rewriter("(~1D~56~42~(00|01|66))", "") {
        @Override
        public String replacement(AbstractPrinter printer) {
            final String group = group(1);
            // group(1) is the outer group, so its last two characters are the alternation value.
            // "66" parses as hex to 102, sent as one byte after GS 'V' 'B'.
            String strCode = group.substring(group.length() - 2);
            String code = new String(new byte[]{(byte) Integer.parseInt(strCode, 16)}, getCharset());
            return "\035VB" + code;
        }
    };

    // - - / ~1D~42~[0-9A-F]{2} /
    public static final Rewriter REWRITER_REVERSE = new Rewriter("(~1D~42~[0-9A-F]{2})", "") {
        @Override
        public String replacement(AbstractPrinter printer) {
            final String group = group(1);
            String strCode = group.substring(group.length() - 2);
            String code = new String(new byte[]{(byte) Integer.parseInt(strCode, 16)}, getCharset());
            return "\035B" + code;
        }
    };

    // ~1F. / .                                                                         /
    public static final Rewriter REWRITER_DOUBLE_WIDTH = new Rewriter("(~1F.)", "  ") {
        @Override
        public String replacement(AbstractPrinter printer) {
            final String group = group(1);
            int length = group.length();
            // The dot matches any one character after ~1F, and that character is wrapped between
            // the printer's double-width on and off sequences.
            char character = group.charAt(length - 1);
            return new String(printer.getEscSequence(PRINT_SEQUENCE_TYPE.DOUBLE_CHAR_ON), printer.getCharset()) +
                     character +
                     new String(printer.getEscSequence(PRINT_SEQUENCE_TYPE.DOUBLE_CHAR_OFF), printer.getCharset());
        }
    };


    //- - / euro sign
    public static final Rewriter REWRITER_EURO = new Rewriter("(\u20ac)", " ") {
        @Override
        public String replacement(AbstractPrinter printer) {
            group(1);
            // The euro character itself is never sent; it is replaced by the printer's own EURO
            // sequence in the printer's charset.
            return new String(printer.getEscSequence(PRINT_SEQUENCE_TYPE.EURO), printer.getCharset());
        }
    };

}
