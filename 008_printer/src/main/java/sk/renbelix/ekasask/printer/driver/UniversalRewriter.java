package sk.renbelix.ekasask.printer.driver;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import sk.renbelix.ekasask.enumeration.PRINT_SEQUENCE_TYPE;
import sk.renbelix.ekasask.printer.AbstractPrinter;
import sk.renbelix.ekasask.printer.utility.Rewriter;

public class UniversalRewriter {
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
            String group1 = group(1);
            char substring = group1.charAt(group1.length() - 1);
            return "\u001b-" + substring;
        }
    };

    public static final Rewriter REWRITER_EMPHASIZED = new Rewriter("(~1B~45~[0-9A-F]{2})", "") {
        @Override
        public String replacement(AbstractPrinter printer) {
            String group1 = group(1);
            String substring = group1.substring(group1.length() - 2);
            String s = new String(new byte[]{(byte) Integer.parseInt(substring, 16)}, getCharset());
            return "\u001bE" + s;
        }
    };
    public static final Rewriter REWRITER_DOUBLE_STRIKE = new Rewriter("(~1B~47~[0-9A-F]{2})", "") {
        @Override
        public String replacement(AbstractPrinter printer) {
            String group1 = group(1);
            String substring = group1.substring(group1.length() - 2);
            String s = new String(new byte[]{(byte) Integer.parseInt(substring, 16)}, getCharset());
            return "\u001bG" + s;
        }
    };
    public static final Rewriter REWRITER_ROTATE = new Rewriter("(~1B~56~0[0-1])", "") {
        @Override
        public String replacement(AbstractPrinter printer) {
            String group1 = group(1);
            char substring = group1.charAt(group1.length() - 1);
            return "\u001bV" + substring;
        }
    };
    public static final Rewriter REWRITER_ALLOW_PANEL_BUTTON = new Rewriter("(~1B~63~35~[0-9A-F]{2})", "") {
        @Override
        public String replacement(AbstractPrinter printer) {
            String group1 = group(1);
            String substring = group1.substring(group1.length() - 2);
            String s = new String(new byte[]{(byte) Integer.parseInt(substring, 16)}, getCharset());
            return "\u001bc5" + s;
        }
    };

    public static final Rewriter REWRITER_SHUFFLE = new Rewriter("(~1B~70~0[0-1]~[0-9A-F]{2}~[0-9A-F]{2})", "") {
        @Override
        public String replacement(AbstractPrinter printer) {
            String group1 = group(1);
            int length = group1.length();
            String m = group1.substring(length - 7, length - 6);
            String n1Hex = group1.substring(length - 5, length - 3);
            String n1 = new String(new byte[]{(byte) Integer.parseInt(n1Hex, 16)}, getCharset());
            String n2Hex = group1.substring(length - 2, length);
            String n2 = new String(new byte[]{(byte) Integer.parseInt(n2Hex, 16)}, getCharset());
            return "\u001bp" + m + n1 + n2;
        }
    };
    public static final Rewriter REWRITER_LOGO = new Rewriter("(~1C~70~0[0-1]~0[0-1])", "") {
        @Override
        public String replacement(AbstractPrinter printer) {
            String group1 = group(1);
            int length = group1.length();
            String nHex = group1.substring(length - 5, length - 3);
            String n = new String(new byte[]{(byte) Integer.parseInt(nHex, 16)}, getCharset());
            String mHex = group1.substring(length - 2, length);
            String m = new String(new byte[]{(byte) Integer.parseInt(mHex, 16)}, getCharset());
            return "\u001cp" + n + m;
        }
    };
    public static final Rewriter REWRITER_UPSIDE_DOWN = new Rewriter("(~1B~7B~[0-9A-F]{2})", "") {
        @Override
        public String replacement(AbstractPrinter printer) {
            String group1 = group(1);
            String substring = group1.substring(group1.length() - 2);
            String s = new String(new byte[]{(byte) Integer.parseInt(substring, 16)}, getCharset());
            return "\u001b{" + s;
        }
    };
    public static final Rewriter REWRITER_CUTTER = new Rewriter("(~1D~56~42~(00|01|66))", "") {
        @Override
        public String replacement(AbstractPrinter printer) {
            String group1 = group(1);
            String substring = group1.substring(group1.length() - 2);
            String s = new String(new byte[]{(byte) Integer.parseInt(substring, 16)}, getCharset());
            return "\u001dVB" + s;
        }
    };
    public static final Rewriter REWRITER_REVERSE = new Rewriter("(~1D~42~[0-9A-F]{2})", "") {
        @Override
        public String replacement(AbstractPrinter printer) {
            String group1 = group(1);
            String substring = group1.substring(group1.length() - 2);
            String s = new String(new byte[]{(byte) Integer.parseInt(substring, 16)}, getCharset());
            return "\u001dB" + s;
        }
    };
    public static final Rewriter REWRITER_DOUBLE_WIDTH = new Rewriter("(~1F.)", "  ") {
        @Override
        public String replacement(AbstractPrinter printer) {
            String group1 = group(1);
            int length = group1.length();
            char substring = group1.charAt(length - 1);
            return "" + new String(printer.getEscSequence(PRINT_SEQUENCE_TYPE.DOUBLE_CHAR_ON), printer.getCharset()) + substring + new String(printer.getEscSequence(PRINT_SEQUENCE_TYPE.DOUBLE_CHAR_OFF), printer.getCharset());
        }
    };
    public static final Rewriter REWRITER_EURO = new Rewriter("(\u20ac)", " ") {
        @Override
        public String replacement(AbstractPrinter printer) {
            return new String(printer.getEscSequence(PRINT_SEQUENCE_TYPE.EURO), printer.getCharset());
        }
    };
    public static final Rewriter REWRITER_DOUBLE_WIDTH_HEIGHT = new Rewriter("(~1B~21~[0-9A-F]{2})", "") {
        @Override
        public String replacement(AbstractPrinter printer) {
            String group1 = group(1);
            String substring = group1.substring(group1.length() - 2);
            String s = new String(new byte[]{(byte) Integer.parseInt(substring, 16)}, getCharset());
            return "\u001b!" + s;
        }
    };
    public static final Rewriter REWRITER_DOUBLE_WIDTH_HEIGHT_GS = new Rewriter("(~1D~21~[0-9A-F]{2})", "") {
        @Override
        public String replacement(AbstractPrinter printer) {
            String group1 = group(1);
            String substring = group1.substring(group1.length() - 2);
            String s = new String(new byte[]{(byte) Integer.parseInt(substring, 16)}, getCharset());

            return "\u001d!" + s;
        }
    };
    public static final Rewriter REWRITER_ALIGNMENT = new Rewriter("(~1B~61~(00|01))", "") {
        @Override
        public String replacement(AbstractPrinter printer) {
            String group1 = group(1);
            String substring = group1.substring(group1.length() - 2);
            String s = new String(new byte[]{(byte) Integer.parseInt(substring, 16)}, getCharset());

            return "\u001ba" + s;
        }
    };
    public static final Rewriter REWRITE_DISP = new Rewriter("(~1B~3D~(01|02|03))", "") {
        @Override
        public String replacement(AbstractPrinter printer) {
            String group1 = group(1);
            String substring = group1.substring(group1.length() - 2);
            String s = new String(new byte[]{(byte) Integer.parseInt(substring, 16)}, getCharset());

            return "\u001b=" + s;
        }
    };
    public static final Rewriter REWRITER_QR_CORRECTION_LEVEL = new Rewriter("(~1D~28~6B~03~00~31~45~(30|31))", "") {
        @Override
        public String replacement(AbstractPrinter printer) {
            String group1 = group(1);
            String substring = group1.substring(group1.length() - 2);
            String s = new String(new byte[]{(byte) Integer.parseInt(substring, 16)}, getCharset());

            return "\u001d(k\u0003\u00001E" + s;
        }
    };
    public static final Rewriter REWRITER_QR_SIZE = new Rewriter("(~1D~28~6B~03~00~31~43~[0-9A-F]{2})", "") {
        @Override
        public String replacement(AbstractPrinter printer) {
            String group1 = group(1);
            String substring = group1.substring(group1.length() - 2);
            String s = new String(new byte[]{(byte) Integer.parseInt(substring, 16)}, getCharset());

            return "\u001d(k\u0003\u00001C" + s;
        }
    };
    public static final Rewriter REWRITER_QR_PRINT = new Rewriter("(~1D~28~6B~03~00~31~51~30)", "") {
        @Override
        public String replacement(AbstractPrinter printer) {
            return "\u001d(k\u0003\u00001Q0";
        }
    };
    public static final Rewriter REWRITER_QR_DATA = new Rewriter("(~QRCODESTART[\\x00-\\xFF]{1,3000}?~QRCODESTOP)", "") {
        @Override
        public String replacement(AbstractPrinter printer) {
            String group1 = group(1);
            String replace = group1.replace("~QRCODESTART", "");
            replace = replace.replace("~QRCODESTOP", "");
            int dataLength = replace.length() + 3;
            // two-byte little-endian length prefix
            ByteBuffer buf = ByteBuffer.allocate(4);
            buf.order(ByteOrder.LITTLE_ENDIAN);
            String lengthPrefix = new String(Arrays.copyOfRange(buf.putInt(dataLength).array(), 0, 2), getCharset());
            final String s = new String(replace.getBytes(getCharset()), getCharset());
            return "\u001d(k" + lengthPrefix + "1P0" + s;
        }
    };

    // GS+e+3+m: present the ticket m steps out of the presenter
    public static final Rewriter REWRITER_PRESENT = new Rewriter("(~1D~65~03~[0-9A-F]{2})", "") {
        @Override
        public String replacement(AbstractPrinter printer) {
            String group1 = group(1);
            String substring = group1.substring(group1.length() - 2);
            String s = new String(new byte[]{(byte) Integer.parseInt(substring, 16)}, getCharset());
            return "\u001de\u0003" + s;
        }
    };
    // GS+e+n: ejector command without step count (retract, eject, ...)
    public static final Rewriter REWRITER_EJECTOR = new Rewriter("(~1D~65~0[0-9])", "") {
        @Override
        public String replacement(AbstractPrinter printer) {
            String group1 = group(1);
            String substring = group1.substring(group1.length() - 2);
            String s = new String(new byte[]{(byte) Integer.parseInt(substring, 16)}, getCharset());
            return "\u001de" + s;
        }
    };
    // GS+L+nL+nH: left margin in dots
    public static final Rewriter REWRITER_LEFT_MARGIN = new Rewriter("(~1D~4C~[0-9A-F]{2}~[0-9A-F]{2})", "") {
        @Override
        public String replacement(AbstractPrinter printer) {
            String group1 = group(1);
            int length = group1.length();
            String nL = new String(new byte[]{(byte) Integer.parseInt(group1.substring(length - 5, length - 3), 16)}, getCharset());
            String nH = new String(new byte[]{(byte) Integer.parseInt(group1.substring(length - 2, length), 16)}, getCharset());
            return "\u001dL" + nL + nH;
        }
    };
}
