/*
 * Builds receipt print data by appending charset-encoded text and printer escape sequences to a
 * caller-supplied ByteArrayOutputStream. Each public method takes the current row counter, adds
 * one for every line it writes and returns it, so callers chain sections by passing the returned
 * row into the next call. After each counted line, writeInvalidNotice may insert a localized
 * invalid marker, depending on printInvalid and the row's parity. Write failures become
 * EKasaException with a print error code, except in writeWrappedParams, which lets IOException
 * through.
 */
package sk.renbelix.ekasask.printer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.chdu.parameter.ChduContext;
import sk.renbelix.ekasask.enumeration.PRINT_ALIGNMENT;
import sk.renbelix.ekasask.enumeration.PRINT_SEQUENCE_TYPE;
import sk.renbelix.ekasask.enumeration.QR_CODE_TYPE;
import sk.renbelix.ekasask.localization.Localization;

/**
 * Pomocná trieda pre obsluhu výpisu paragónu
 */
public final class ParagonWriter {

    /**
     * Writes the marker only when printInvalid is set and row is even, e.g. row 4 gets a marker
     * and row 5 does not; the marker line itself is not added to row, which is returned unchanged.
     */
    public static int writeInvalidNotice(AbstractPrinter printer, ByteArrayOutputStream baos, int row, boolean printInvalid) throws EKasaException {
        try {
            if (printInvalid && (row % 2 == 0)) {
                baos.write(Localization.getString("paragon.invalid").getBytes(printer.getCharset()));
                baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
            }
            return row;
        } catch (IOException e) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER);
        }
    }

    /**
     * Requires identity and its idData to be present, otherwise throws the no-identity error
     * before anything is written; the identity header for this paragonNumber is printed first,
     * then the configured header lines.
     */
    public static int writeHeaderLines(AbstractPrinter printer, ChduContext configuration, long paragonNumber, ByteArrayOutputStream baos, int row, boolean printInvalid) throws EKasaException {
        try {
            if ((configuration.getIdentity() != null) && (configuration.getIdentity().idData != null)) {
                List<String> header = configuration.getIdentity().idData.getHeader(printer, paragonNumber);
                for (String line : header) {
                    List<String> dest = new ArrayList<String>();
                    // The true flag is passed for header text here, while the additional sections
                    // below use the two-argument splitText.
                    printer.splitText(dest, line, true);
                    for (String aLine : dest) {
                        baos.write((Printer.replaceEsc(printer, aLine)).getBytes(printer.getCharset()));
                        baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                        row++;
                        row=writeInvalidNotice(printer, baos, row, printInvalid);
                    }
                }

                // Finds one past the last non-empty configured header line, so trailing null or
                // empty entries are dropped but gaps are kept: for {"A", "", "B", null, ""} the
                // scan stops at index 2, maxFooters becomes 3 and "A", "" and "B" are printed.
                int maxFooters = 0;
                for (int i = configuration.getConfiguration().headerLines.length; i > 0; i--) {
                    if ((configuration.getConfiguration().headerLines[i - 1] != null) && (!configuration.getConfiguration().headerLines[i - 1].equals(""))) {
                        maxFooters = i;
                        break;
                    }
                }

                for (int i = 0; i < maxFooters; i++) {
                    List<String> dest = new ArrayList<String>();
                    printer.splitText(dest, configuration.getConfiguration().headerLines[i], true);
                    for (String aDest : dest) {
                        baos.write((Printer.replaceEsc(printer, aDest)).getBytes(printer.getCharset()));
                        baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                        row++;
                        row=writeInvalidNotice(printer, baos, row, printInvalid);
                    }
                }
            } else {
                throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_NO_IDENTITY_DATA);
            }
            return row;
        } catch (IOException e) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER);
        }
    }

    /**
     * With null additional text a single blank line is written instead, so this section always
     * ends with a separator and adds at least two rows.
     */
    public static int writeAdditionalHeader(AbstractPrinter printer, ChduContext configuration, ByteArrayOutputStream baos, int row, boolean printInvalid, String additional) throws EKasaException {
        try {
            if (additional != null) {
                List<String> dest = new ArrayList<String>();
                printer.splitText(dest, additional);
                for (String aDest : dest) {
                    baos.write((Printer.replaceEsc(printer, aDest)).getBytes(printer.getCharset()));
                    baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                    row++;
                    row=writeInvalidNotice(printer, baos, row, printInvalid);
                }
            } else {
                baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                row++;
                row=writeInvalidNotice(printer, baos, row, printInvalid);
            }
            // The single separator line closes the additional header whether or not any text was
            // given.
            baos.write((Printer.replaceEsc(printer, printer.getSingleSeparator())).getBytes(printer.getCharset()));
            baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
            row++;
            row=writeInvalidNotice(printer, baos, row, printInvalid);
            return row;
        } catch (IOException e) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER);
        }
    }
    public static int writeQrCodeSection(AbstractPrinter printer, ChduContext configuration, ByteArrayOutputStream baos, int row, boolean printInvalid, String uid, String pkp, String okp, String qrCode) throws EKasaException {
        return writeQrCodeSection(printer, configuration, baos, row, printInvalid, uid, pkp, okp, qrCode, false);
    }

    /**
     * The QR code type and the first text line depend on uid: a null or empty uid gives V5_CLM
     * with a PKP line, otherwise V3_CLM with a UID line; imageOnly suppresses every text line and
     * emits only the QR image.
     */
    public static int writeQrCodeSection(AbstractPrinter printer, ChduContext configuration, ByteArrayOutputStream baos, int row, boolean printInvalid, String uid, String pkp, String okp, String qrCode, boolean imageOnly) throws EKasaException {
        try {
            StringBuilder sb = new StringBuilder();
            QR_CODE_TYPE type;
            List<String> dest = null;
            if ((uid == null) || (uid.equals(""))) {
                type = QR_CODE_TYPE.V5_CLM;
                if (!imageOnly) {
                    sb.setLength(0);
                    sb.append(Localization.getString("paragon.pkp")).append(":").append(pkp);

                    dest = new ArrayList<String>();
                    printer.splitText(dest, sb.toString());
                    for (String str : dest) {
                        baos.write(Printer.replaceEsc(printer, str).getBytes(printer.getCharset()));
                        baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                        row++;
                        row=writeInvalidNotice(printer, baos, row, printInvalid);
                    }
                }
            } else {
                type = QR_CODE_TYPE.V3_CLM;
                if (!imageOnly) {
                    sb.setLength(0);
                    sb.append(Localization.getString("paragon.uid")).append(":").append(uid);
                    dest = new ArrayList<String>();
                    printer.splitText(dest, sb.toString());
                    for (String str : dest) {
                        baos.write(Printer.replaceEsc(printer, str).getBytes(printer.getCharset()));
                        baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                        row++;
                        row=writeInvalidNotice(printer, baos, row, printInvalid);
                    }
                }
            }
            if (!imageOnly) {
                sb.setLength(0);
                sb.append(Localization.getString("paragon.okp")).append(":").append(okp);
                dest = new ArrayList<String>();
                printer.splitText(dest, sb.toString());
                for (String str : dest) {
                    baos.write(Printer.replaceEsc(printer, str).getBytes(printer.getCharset()));
                    baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                    row++;
                    row=writeInvalidNotice(printer, baos, row, printInvalid);
                }
            }
            // The QR image bytes are written in both modes, but only the text mode counts the
            // image as a row below.
            baos.write(printer.getQrCode(qrCode, type));
            if (!imageOnly) {
                row++;
                row=writeInvalidNotice(printer, baos, row, printInvalid);
                // alignText returns encoded bytes, so they are decoded back with the printer
                // charset before splitting and re-encoding line by line.
                String text = new String(Printer.alignText(printer, Localization.getString("paragon.check_qrcode"), PRINT_ALIGNMENT.CENTER), printer.getCharset());
                dest = new ArrayList<String>();
                printer.splitText(dest, text, true);
                for (String str : dest) {
                    baos.write(Printer.replaceEsc(printer, str).getBytes(printer.getCharset()));
                    baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                    row++;
                    row=writeInvalidNotice(printer, baos, row, printInvalid);
                }
            }

            return row;
        } catch (IOException e) {
            // Unlike the other sections, this one keeps the IOException as the cause.
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
        }
    }

    /**
     * Null additional text writes nothing and returns row unchanged; unlike writeAdditionalHeader,
     * no blank line or separator is added.
     */
    public static int writeAdditionalFooter(AbstractPrinter printer, ChduContext configuration, ByteArrayOutputStream baos, int row, boolean printInvalid, String additional) throws EKasaException {
        try {
            if (additional != null) {
                List<String> dest = new ArrayList<String>();
                printer.splitText(dest, additional);
                for (String aDest : dest) {
                    baos.write((Printer.replaceEsc(printer, aDest)).getBytes(printer.getCharset()));
                    baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                    row++;
                    row=writeInvalidNotice(printer, baos, row, printInvalid);
                }
            }
            return row;
        } catch (IOException e) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER);
        }
    }

    /**
     * Uses the full printer row width, so text2 is right-aligned against the right edge of the row
     * that text1 ends on.
     */
    public static int writeAlignedText(AbstractPrinter printer, ChduContext configuration, ByteArrayOutputStream baos, int row, boolean printInvalid, String text1, String text2) throws EKasaException {
        return writeAlignedTextRow(printer, configuration, baos, row, printInvalid, text1, text2, printer.getCharPerRow(), false);
    }

    private static int writeAlignedTextRow(AbstractPrinter printer, ChduContext configuration, ByteArrayOutputStream baos, int row, boolean printInvalid, String text1, String text2, int charPerRow, boolean ic) throws EKasaException {
        try {
            // The modulo measures only the part of text1 on its last printed row: with 42 columns
            // and a length of 30 the remainder leaves 12 columns for text2; a length of 84 gives 0
            // and so 42 free columns.
            int l = Printer.getPrintableLength(printer, text1, false);
            int emptySpace = charPerRow - l % charPerRow;
            baos.write(Printer.replaceEsc(printer, text1).getBytes(printer.getCharset()));
            // Fewer than 9 free columns moves text2 to its own row at full width, e.g. a length of
            // 36 on 42 columns leaves 6, so a line break is written and text2 is aligned over 42
            // columns.
            if (emptySpace < 9) {
                baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                row++;
                row=writeInvalidNotice(printer, baos, row, printInvalid);
                emptySpace = charPerRow;
            }
            // The value is right-aligned within exactly emptySpace columns so that it ends at the
            // row's right edge.
            baos.write(Printer.alignText(printer, text2, PRINT_ALIGNMENT.RIGHT, emptySpace, false, false));
            baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
            row++;
            row=writeInvalidNotice(printer, baos, row, printInvalid);
            return row;
        } catch (IOException e) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER);
        }
    }

    /**
     * params must hold at least two non-null entries, or the loop fails with an array or
     * null-pointer exception; the values are packed greedily into rows of at most charPerRow
     * characters.
     */
    public static int writeWrappedParams(ChduContext configuration, boolean printInvalid, AbstractPrinter printer, ByteArrayOutputStream baos, int row, boolean separator, String[] params) throws EKasaException, IOException {
        int charPerRow = printer.getCharPerRow();
        StringBuilder sb = new StringBuilder();
        // only the first two parameters are written
        for (int i = 0; i < 2; i++) {
            String param = params[i];
            // When the next value does not fit, the buffered text is flushed as one row first:
            // with 10 columns, "abcdef" and "ghijk" give 6 + 5 > 10, so each lands on its own row;
            // if the first value alone exceeds the width, an empty row is written before it, and
            // long values are not split here.
            if (sb.length() + param.length() > charPerRow) {
                baos.write((Printer.replaceEsc(printer, sb.toString())).getBytes(printer.getCharset()));
                baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                row++;
                row=writeInvalidNotice(printer, baos, row, printInvalid);
                sb.setLength(0);
            }
            // The space goes only between values, never before the first one on a row, and is not
            // included in the fit check above.
            if (separator && (sb.length() > 0)) {
                sb.append(" ");
            }
            sb.append(param);
        }
        // Flushes whatever is still buffered; if both values are empty, no row is written and row
        // is returned unchanged.
        if (sb.length() > 0) {
            baos.write((Printer.replaceEsc(printer, sb.toString())).getBytes(printer.getCharset()));
            baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
            row++;
            row=writeInvalidNotice(printer, baos, row, printInvalid);
            sb.setLength(0);
        }
        return row;
    }
}
