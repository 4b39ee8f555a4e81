/*
 * Static helpers that write the sections of a text receipt into a shared ByteArrayOutputStream:
 * header lines, an additional header and footer, the UID or PKP and OKP lines with a QR code, text
 * with a right-aligned addition, and paired parameters. Each section method takes the current row
 * count, adds one for each row it prints and returns the new count for the next call. After each
 * counted row, writeInvalidMark may add the invalid-receipt line. Text goes through
 * Printer.replaceEsc and is encoded with the printer's charset, and row widths come from
 * getCharPerRow.
 */
package sk.renbelix.ekasask.printer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.new_;
import sk.renbelix.ekasask.enumeration.PRINT_ALIGNMENT;
import sk.renbelix.ekasask.enumeration.PRINT_SEQUENCE_TYPE;
import sk.renbelix.ekasask.enumeration.QR_CODE_TYPE;
import sk.renbelix.ekasask.localization.Localization;

/**
 * Every method is static and there are no fields, so all output state lives in the caller's stream
 * and row value.
 */
public final class PrinterHelper {


    // on invalid receipts every even row is followed by the "invalid" mark
    public static int writeInvalidMark(AbstractPrinter printer, ByteArrayOutputStream baos, int row,
                                              final boolean invalid) throws EKasaException {
        try {
            if (invalid && row % 2 == 0) {
                baos.write(Localization.getString("paragon.invalid").getBytes(printer.getCharset()));
                baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
            }
            return row;
        } catch (IOException e) {
            // A failed stream write is rethrown as EKasaException code 13, as in the other section
            // methods except printParams.
            throw new EKasaException(13L);
        }

    }

    /**
     * Prints two blocks. The first holds the lines that getHeader returns for the row width and
     * device_id. The second holds the entries of configuration.do__4.do__4 up to the last
     * non-empty one. Each source line is split to fit the row width, and every piece becomes a
     * counted row.
     */
    public static int printHeader(AbstractPrinter printer, final new_ configuration, final long device_id, ByteArrayOutputStream baos, int row,
                                  final boolean invalid) throws EKasaException {
        try {
            // Fails with code 28 before anything is written when configuration.if__3 or its do__4
            // is null.
            if (configuration.if__3 == null
                    || configuration.if__3.do__4 == null) {
                throw new EKasaException(28L);
            }
            for (String s : configuration.if__3.do__4.getHeader(printer.getCharPerRow(), device_id)) {
                List<String> texts = new ArrayList<String>();
                Printer.splitText(texts, s, printer.getCharPerRow(), true);
                for (String text : texts) {
                    baos.write(Printer.replaceEsc(printer, text).getBytes(printer.getCharset()));
                    baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                    row++;
                    writeInvalidMark(printer, baos, row, invalid);
                }
            }
            // skip trailing empty header lines
            int i = configuration.do__4.do__4.length;
            // After this loop, i is the index of the last entry that is neither null nor empty.
            // With entries ["a", "", null] it stops at 0. If every entry is empty it ends at -1,
            // so the next loop prints nothing.
            while (i-- > 0) {
                if (configuration.do__4.do__4[i] != null && !configuration.do__4.do__4[i].equals("")) break;
            }
            // Empty entries before the last non-empty one are kept, so blank lines inside the
            // block still print.
            for (int j = 0; j < i + 1; j++) {
                List<String> texts = new ArrayList<String>();
                Printer.splitText(texts, configuration.do__4.do__4[j], printer.getCharPerRow(), true);
                for (String text : texts) {
                    baos.write(Printer.replaceEsc(printer, text).getBytes(printer.getCharset()));
                    baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                    row++;
                    writeInvalidMark(printer, baos, row, invalid);
                }
            }
            return row;
        } catch (IOException e) {
            throw new EKasaException(13L);
        }
    }

    public static int printAdditionalHeader(AbstractPrinter printer, final new_ configuration,
                                            ByteArrayOutputStream baos, int row,
                                            final boolean invalid, String additional_header) throws EKasaException {
        try {
            // A null additional header still produces one blank counted row before the separator.
            if (additional_header != null) {
                // Lines are separated by the literal "~0D"; a trailing or leading "~0A" is
                // stripped, so "A~0A~0DB" and "A~0D~0AB" both print "A" then "B". The parentheses
                // only group and split nothing extra.
                String[] lines = additional_header.split("(~0D)");
                String line;
                // split drops trailing empty strings, so "A~0D" yields a single row. "A~0D~0DB"
                // keeps the empty middle entry and prints a blank row between A and B.
                for (int i = 0; i < lines.length; i++) {
                    if (lines[i].endsWith("~0A")) {
                        line = lines[i].substring(0, lines[i].length() - 3);
                    } else {
                        line = lines[i];
                    }
                    if (line.startsWith("~0A")) {
                        line = line.substring(3);
                    }
                    baos.write(Printer.replaceEsc(printer, line).getBytes(printer.getCharset()));
                    baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                    row++;
                    writeInvalidMark(printer, baos, row, invalid);
                }
            } else {
                baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                row++;
                writeInvalidMark(printer, baos, row, invalid);
            }
            // The single separator row closes the section whether or not a header was given, and
            // it is counted like any other row.
            baos.write(Printer.replaceEsc(printer, printer.getSingleSeparator()).getBytes(printer.getCharset()));
            baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
            row++;
            writeInvalidMark(printer, baos, row, invalid);
            return row;
        } catch (IOException e) {
            throw new EKasaException(13L);
        }
    }

    public static int printQrCodes(AbstractPrinter printer, final new_ configuration,
                                   ByteArrayOutputStream baos, int row,
                                   final boolean invalid, String uid, String pkp, String okp, String qr_data) throws EKasaException {
        // Passes false for qr_code_only_on_separated_page, so the code lines and the caption under
        // the QR code are printed as well.
        return printQrCodesSection(printer, configuration, baos, row, invalid, uid, pkp, okp, qr_data, false);
    }

    /**
     * The QR type follows uid. A non-empty uid selects V3_CLM and prints a UID row; otherwise
     * V5_CLM is chosen and a PKP row is printed. The OKP row follows in either case. With
     * qr_code_only_on_separated_page set, only the QR code bytes are written and row comes back
     * unchanged.
     */
    public static int printQrCodesSection(AbstractPrinter printer, final new_ configuration,
                                          ByteArrayOutputStream baos, int row,
                                          final boolean invalid, String uid, String pkp, String okp, String qr_data,
                                          boolean qr_code_only_on_separated_page) throws EKasaException {
        try {
            int charPerRow = printer.getCharPerRow();

            StringBuilder sb = new StringBuilder();

            QR_CODE_TYPE qrType;
            // An empty uid is treated like null, so the PKP branch and V5_CLM are used.
            if (uid != null && !uid.equals("")) {
                qrType = QR_CODE_TYPE.V3_CLM;
                if (!qr_code_only_on_separated_page) {
                    sb.setLength(0);
                    sb.append(Localization.getString("paragon.uid"));
                    sb.append(":");
                    sb.append(uid);
                    List<String> texts = new ArrayList<String>();
                    Printer.splitText(texts, sb.toString(), charPerRow);
                    for (String text : texts) {
                        baos.write(Printer.replaceEsc(printer, text).getBytes(printer.getCharset()));
                        baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                        row++;
                        writeInvalidMark(printer, baos, row, invalid);
                    }
                }
            } else {
                qrType = QR_CODE_TYPE.V5_CLM;
                if (!qr_code_only_on_separated_page) {
                    sb.setLength(0);
                    sb.append(Localization.getString("paragon.pkp"));
                    sb.append(":");
                    sb.append(pkp);
                    List<String> texts = new ArrayList<String>();
                    Printer.splitText(texts, sb.toString(), charPerRow);
                    for (String text : texts) {
                        baos.write(Printer.replaceEsc(printer, text).getBytes(printer.getCharset()));
                        baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                        row++;
                        writeInvalidMark(printer, baos, row, invalid);
                    }
                }
            }

            if (!qr_code_only_on_separated_page) {
                sb.setLength(0);
                sb.append(Localization.getString("paragon.okp"));
                sb.append(":");
                sb.append(okp);
                List<String> texts = new ArrayList<String>();
                Printer.splitText(texts, sb.toString(), charPerRow);
                for (String text : texts) {
                    baos.write(Printer.replaceEsc(printer, text).getBytes(printer.getCharset()));
                    baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                    row++;
                    writeInvalidMark(printer, baos, row, invalid);
                }
            }

            // The QR code bytes from printer.getQrCode for the chosen type are written in both
            // modes, with no CRLF after them.
            baos.write(printer.getQrCode(qr_data, qrType));

            if (!qr_code_only_on_separated_page) {
                // In full mode the QR code itself counts as one row, so it can be followed by an
                // invalid mark like a text row.
                row++;
                writeInvalidMark(printer, baos, row, invalid);
                // The caption is centred by alignText, turned back into a String with the printer
                // charset, then split to the row width like the header lines.
                String text = new String(Printer.alignText(printer, Localization.getString("paragon.check_qrcode"), PRINT_ALIGNMENT.CENTER), printer.getCharset());
                List<String> texts = new ArrayList<String>();
                Printer.splitText(texts, text, printer.getCharPerRow(), true);
                for (String str : texts) {
                    baos.write(Printer.replaceEsc(printer, str).getBytes(printer.getCharset()));
                    baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                    row++;
                    writeInvalidMark(printer, baos, row, invalid);
                }
            }
            return row;
        } catch (IOException e) {
            // Unlike the other sections, this one keeps the IOException as the cause.
            throw new EKasaException(13L, e);
        }
    }

    /**
     * Parses additional_footer the same way printAdditionalHeader parses its text. A null footer
     * writes nothing and adds no separator, so row is returned unchanged.
     */
    public static int printAdditionalFooter(AbstractPrinter printer, final new_ configuration,
                                            ByteArrayOutputStream baos, int row,
                                            final boolean invalid, String additional_footer) throws EKasaException {
        try {
            if (additional_footer != null) {
                String[] lines = additional_footer.split("(~0D)");
                String line;
                for (int i = 0; i < lines.length; i++) {
                    if (lines[i].endsWith("~0A")) {
                        line = lines[i].substring(0, lines[i].length() - 3);
                    } else {
                        line = lines[i];
                    }
                    if (line.startsWith("~0A")) {
                        line = line.substring(3);
                    }
                    baos.write(Printer.replaceEsc(printer, line).getBytes(printer.getCharset()));
                    baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                    row++;
                    writeInvalidMark(printer, baos, row, invalid);
                }
            }
            return row;
        } catch (IOException e) {
            throw new EKasaException(13L);
        }
    }


    /**
     * Prints text and then add_text right-aligned at the end of the same row, moving add_text to a
     * row of its own when fewer than 9 columns remain.
     */
    public static int printTextWithAddText(AbstractPrinter printer, final new_ configuration,
                                           ByteArrayOutputStream baos, int row,
                                           final boolean invalid, String text, String add_text) throws EKasaException {
        // The invalid argument is passed on, so this path writes the invalid mark on invalid
        // receipts.
        return printTextWithAddTextImpl(printer, configuration, baos, row, invalid, text, add_text, printer.getCharPerRow(), false);
    }

    /**
     * The text and add_text share one row unless the break below fires. The text's own row is not
     * counted separately, so a single call adds one or two rows.
     */
    private static int printTextWithAddTextImpl(AbstractPrinter printer, final new_ configuration,
                                                ByteArrayOutputStream baos, int row,
                                                final boolean invalid, String text, String add_text, int charPerRow,
                                                boolean separate_page)
            throws EKasaException {
        try {

            int textPrintSize = Printer.getPrintableLength(printer, text, false);
            // The modulo gives the columns left on the last printed row of text. With charPerRow
            // 48, a text of length 30 leaves 18, so add_text is right-aligned into those 18
            // columns. Length 45 leaves 3, which is under 9, so a CRLF is written and add_text
            // spans all 48 columns. Length 60 leaves 36, and an exact 48 leaves a full 48.
            int emptySpace = (charPerRow - (textPrintSize % charPerRow));

            baos.write(Printer.replaceEsc(printer, text).getBytes(printer.getCharset()));
            // too little room left on the row: put the additional text on a new row
            if (emptySpace < 9) {
                baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                row++;
                writeInvalidMark(printer, baos, row, invalid);
                emptySpace = charPerRow;
            }
            // The bytes from alignText are written as they are, without passing through
            // replaceEsc.
            baos.write(Printer.alignText(printer, add_text, PRINT_ALIGNMENT.RIGHT, emptySpace, false, false));
            baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
            row++;
            writeInvalidMark(printer, baos, row, invalid);
            return row;
        } catch (IOException e) {
            throw new EKasaException(13L);
        }
    }

    /**
     * Only lines[0] and lines[1] are read, so lines must hold at least two elements. Unlike the
     * other methods, write failures propagate as IOException instead of being wrapped.
     */
    public static int printParams(int charPerRow, final new_ configuration, boolean invalid,
                                  AbstractPrinter printer, ByteArrayOutputStream baos, int row,
                                  boolean space, String[] lines) throws EKasaException, IOException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 2; i++) {
            String line = lines[i];
            // For example, with charPerRow 48, lengths 20 and 25 sum to 45 and share one row, with
            // a space between them if space is set. Lengths 30 and 25 sum to 55, so lines[0] is
            // flushed and lines[1] starts a new row.
            if (sb.length() + line.length() <= charPerRow) {
                if (space && sb.length() > 0) sb.append(" ");
                sb.append(line);
            } else {
                baos.write(Printer.replaceEsc(printer, sb.toString()).getBytes(printer.getCharset()));
                baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                row++;
                writeInvalidMark(printer, baos, row, invalid);
                sb.setLength(0);
                sb.append(line);
            }
        }
        // Flushes what the loop left in the buffer, which is either the last line or the joined
        // pair.
        if (sb.length() > 0) {
            baos.write(Printer.replaceEsc(printer, sb.toString()).getBytes(printer.getCharset()));
            baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
            row++;
            writeInvalidMark(printer, baos, row, invalid);
            sb.setLength(0);
        }
        return row;
    }
}
