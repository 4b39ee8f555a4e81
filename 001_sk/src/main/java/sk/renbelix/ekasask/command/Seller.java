/*
 * Holds a seller identifier with its type, prints it as a labelled receipt line and checks its
 * format. printSeller turns the type into a localized label, writes the wrapped lines into the
 * caller's buffer and returns the advanced row count; validate is a separate call that printSeller
 * does not make.
 */
package sk.renbelix.ekasask.command;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import root.for_.EkasaReceipt;

import sk.renbelix.chdu.parameter.ChduContext;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.enumeration.PRINT_SEQUENCE_TYPE;
import sk.renbelix.ekasask.enumeration.SELLER_TYPE;
import sk.renbelix.ekasask.localization.Localization;
import sk.renbelix.ekasask.printer.AbstractPrinter;
import sk.renbelix.ekasask.printer.Printer;

public class Seller {

    private String sellerId;
    private SELLER_TYPE sellerType;

    /**
     * Private so instances come only from getInstance; neither value is checked here, validate
     * does that.
     */
    private Seller(SELLER_TYPE type, String sellerId) {
        this.sellerType = type;
        this.sellerId = sellerId;
    }

    public static Seller getInstance(SELLER_TYPE type, String sellerId) {
        return new Seller(type, sellerId);
    }

    /**
     * @return the sellerId
     */
    public String getSellerId() {
        return sellerId;
    }

    /**
     * @param sellerId the sellerId to set
     */
    public void setSellerId(String sellerId) {
        this.sellerId = sellerId;
    }

    /**
     * @return the sellerType
     */
    public SELLER_TYPE getSellerType() {
        return sellerType;
    }

    /**
     * @param sellerType the sellerType to set
     */
    public void setSellerType(SELLER_TYPE sellerType) {
        this.sellerType = sellerType;
    }

    /**
     * Returns row plus the number of printed lines, e.g. row 4 with text wrapped into 2 lines
     * returns 6; the caller must continue from the returned value.
     */
    public final int printSeller(AbstractPrinter printer, ChduContext configuration,
            ByteArrayOutputStream baos, int row, boolean smallText) throws EKasaException {
        try {
            StringBuilder sb = new StringBuilder();
            sb.setLength(0);
            sb.append(Localization.getString("paragon.seller"));
            sb.append(" ");
            // DIC and IC_DPH each add their own label; any other type adds none, leaving two
            // spaces between the seller label and the id.
            switch (this.sellerType) {
                case DIC:
                    sb.append(Localization.getString("paragon.dic"));
                    break;
                case IC_DPH:
                    sb.append(Localization.getString("paragon.icdph"));
                    break;
            }
            sb.append(" ");
            sb.append(this.sellerId);
            List<String> lines = new ArrayList<String>();
            // lines starts empty and is filled by splitText; each entry becomes one printed row.
            printer.splitText(lines, sb.toString(), true);
            for (String line : lines) {
                baos.write(Printer.replaceEsc(printer, line).getBytes(printer.getCharset()));
                baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                row++;
                // row is incremented before writeInvalidMark, so it receives the number of the row
                // just finished.
                EkasaReceipt.Info.writeInvalidMark(printer, baos, row, smallText);
            }
            return row;
        } catch (IOException e) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER);
        }
    }

    public final void validate() throws EKasaException {
        // Whole-string match of 1 to 50 ASCII letters or digits, so "SK123" passes while "SK 123",
        // "SK-123" and an empty id fail.
        if (!Pattern.matches("[0-9a-zA-Z]{1,50}", this.sellerId)) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
        }
    }
}
