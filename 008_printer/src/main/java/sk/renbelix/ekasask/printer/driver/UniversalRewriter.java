package sk.renbelix.ekasask.printer.driver;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import sk.renbelix.ekasask.enumeration.PRINT_SEQUENCE_TYPE;
import sk.renbelix.ekasask.printer.AbstractPrinter;
import sk.renbelix.ekasask.printer.utility.Rewriter;

public class UniversalRewriter {
    public static final Rewriter REWRITER_LF = new Rewriter("", "") {
        @Override
        public String replacement(AbstractPrinter printer) {
            return new String(printer.getEscSequence(PRINT_SEQUENCE_TYPE.LF), printer.getCharset());
        }
    };

    public static final Rewriter REWRITER_CR = new Rewriter("", "") {
        @Override
        public String replacement(AbstractPrinter printer) {
            return new String(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CR), printer.getCharset());
        }
    };

    public static final Rewriter REWRITER_UNDERLINE = new Rewriter("", "") {
        @Override
        public String replacement(AbstractPrinter printer) {
            String group1 = group(1);
            char substring = group1.charAt(group1.length() - 1);
            return "" + substring;
        }
    };

    public static final Rewriter REWRITER_EMPHASIZED = new Rewriter("", "") {
        @Override
        public String replacement(AbstractPrinter printer) {
            String group1 = group(1);
            String substring = group1.substring(group1.length() - 2);
            String s = new String(new byte[]{(byte) Integer.parseInt(substring, 16)}, getCharset());
            return "" + s;
        }
    };
    public static final Rewriter REWRITER_DOUBLE_STRIKE = new Rewriter("", "") {
        @Override
        public String replacement(AbstractPrinter printer) {
            String group1 = group(1);
            String substring = group1.substring(group1.length() - 2);
            String s = new String(new byte[]{(byte) Integer.parseInt(substring, 16)}, getCharset());
            return "" + s;
        }
    };
    public static final Rewriter REWRITER_ROTATE = new Rewriter("", "") {
        @Override
        public String replacement(AbstractPrinter printer) {
            String group1 = group(1);
            char substring = group1.charAt(group1.length() - 1);
            return "" + substring;
        }
    };
    public static final Rewriter REWRITER_ALLOW_PANEL_BUTTON = new Rewriter("", "") {
        @Override
        public String replacement(AbstractPrinter printer) {
            String group1 = group(1);
            String substring = group1.substring(group1.length() - 2);
            String s = new String(new byte[]{(byte) Integer.parseInt(substring, 16)}, getCharset());
            return "" + s;
        }
    };

    public static final Rewriter REWRITER_SHUFFLE = new Rewriter("", "") {
        @Override
        public String replacement(AbstractPrinter printer) {
            String group1 = group(1);
            int length = group1.length();
            String substring1 = group1.substring(length - 7, length - 6);
            String substring2 = group1.substring(length - 5, length - 3);
            String s = new String(new byte[]{(byte) Integer.parseInt(substring2, 16)}, getCharset());
            String substring3 = group1.substring(length - 2, length);
            String s1 = new String(new byte[]{(byte) Integer.parseInt(substring3, 16)}, getCharset());
            return substring1 + s + s1;
        }
    };
    public static final Rewriter REWRITER_LOGO = new Rewriter("", "") {
        @Override
        public String replacement(AbstractPrinter printer) {
            String group1 = group(1);
            int length = group1.length();
            String substring2 = group1.substring(length - 5, length - 3);
            String first = new String(new byte[]{(byte) Integer.parseInt(substring2, 16)}, getCharset());
            String substring3 = group1.substring(length - 2, length);
            String s = new String(new byte[]{(byte) Integer.parseInt(substring3, 16)}, getCharset());
            return first + s;
        }
    };
    public static final Rewriter REWRITER_UPSIDE_DOWN = new Rewriter("", "") {
        @Override
        public String replacement(AbstractPrinter printer) {
            String group1 = group(1);
            String substring = group1.substring(group1.length() - 2);
            String s = new String(new byte[]{(byte) Integer.parseInt(substring, 16)}, getCharset());
            return "" + s;
        }
    };
    public static final Rewriter REWRITER_CUTTER = new Rewriter("", "") {
        @Override
        public String replacement(AbstractPrinter printer) {
            String group1 = group(1);
            String substring = group1.substring(group1.length() - 2);
            String s = new String(new byte[]{(byte) Integer.parseInt(substring, 16)}, getCharset());
            return "" + s;
        }
    };
    public static final Rewriter REWRITER_REVERSE = new Rewriter("", "") {
        @Override
        public String replacement(AbstractPrinter printer) {
            String group1 = group(1);
            String substring = group1.substring(group1.length() - 2);
            String s = new String(new byte[]{(byte) Integer.parseInt(substring, 16)}, getCharset());
            return "" + s;
        }
    };
    public static final Rewriter REWRITER_DOUBLE_WIDTH = new Rewriter("", "  ") {
        @Override
        public String replacement(AbstractPrinter printer) {
            String group1 = group(1);
            int length = group1.length();
            char substring = group1.charAt(length - 1);
            return "" + new String(printer.getEscSequence(PRINT_SEQUENCE_TYPE.DOUBLE_CHAR_ON), printer.getCharset()) + substring + new String(printer.getEscSequence(PRINT_SEQUENCE_TYPE.DOUBLE_CHAR_OFF), printer.getCharset());
        }
    };
    public static final Rewriter REWRITER_EURO = new Rewriter("", " ") {
        @Override
        public String replacement(AbstractPrinter printer) {
            return new String(printer.getEscSequence(PRINT_SEQUENCE_TYPE.EURO), printer.getCharset());
        }
    };
    public static final Rewriter REWRITER_DOUBLE_WIDTH_HEIGHT = new Rewriter("", "") {
        @Override
        public String replacement(AbstractPrinter printer) {
            String group1 = group(1);
            String substring = group1.substring(group1.length() - 2);
            String s = new String(new byte[]{(byte) Integer.parseInt(substring, 16)}, getCharset());
            return "" + s;
        }
    };
    public static final Rewriter REWRITER_DOUBLE_WIDTH_HEIGHT_GS = new Rewriter("", "") {
        @Override
        public String replacement(AbstractPrinter printer) {
            String group1 = group(1);
            String substring = group1.substring(group1.length() - 2);
            String s = new String(new byte[]{(byte) Integer.parseInt(substring, 16)}, getCharset());

            return "" + s;
        }
    };
    public static final Rewriter REWRITER_ALIGNMENT = new Rewriter("", "") {
        @Override
        public String replacement(AbstractPrinter printer) {
            String group1 = group(1);
            String substring = group1.substring(group1.length() - 2);
            String s = new String(new byte[]{(byte) Integer.parseInt(substring, 16)}, getCharset());

            return "" + s;
        }
    };
    public static final Rewriter REWRITE_DISP = new Rewriter("", "") {
        @Override
        public String replacement(AbstractPrinter printer) {
            String group1 = group(1);
            String substring = group1.substring(group1.length() - 2);
            String s = new String(new byte[]{(byte) Integer.parseInt(substring, 16)}, getCharset());

            return "" + s;
        }
    };
    public static final Rewriter REWRITER_QR_CORRECTION_LEVEL = new Rewriter("", "") {
        @Override
        public String replacement(AbstractPrinter printer) {
            String group1 = group(1);
            String substring = group1.substring(group1.length() - 2);
            String s = new String(new byte[]{(byte) Integer.parseInt(substring, 16)}, getCharset());

            return "" + s;
        }
    };
    public static final Rewriter REWRITER_QR_SIZE = new Rewriter("", "") {
        @Override
        public String replacement(AbstractPrinter printer) {
            String group1 = group(1);
            String substring = group1.substring(group1.length() - 2);
            String s = new String(new byte[]{(byte) Integer.parseInt(substring, 16)}, getCharset());

            return "" + s;
        }
    };
    public static final Rewriter REWRITER_QR_PRINT = new Rewriter("", "") {
        @Override
        public String replacement(AbstractPrinter printer) {
            return "";
        }
    };
    public static final Rewriter REWRITER_QR_DATA = new Rewriter("", "") {
        @Override
        public String replacement(AbstractPrinter printer) {
            String group1 = group(1);
            String replace = group1.replace("", "");
            replace = replace.replace("", "");
            int dataLength = replace.length() + 3;
            // two-byte little-endian length prefix
            ByteBuffer buf = ByteBuffer.allocate(4);
            buf.order(ByteOrder.LITTLE_ENDIAN);
            String lengthPrefix = new String(Arrays.copyOfRange(buf.putInt(dataLength).array(), 0, 2), getCharset());
            final String s = new String(replace.getBytes(getCharset()), getCharset());
            return "" + lengthPrefix + "" + s;
        }
    };
}
