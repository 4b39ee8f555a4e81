/*
 * Holds one payment line as public fields filled through the nested Builder, and turns its
 * preformatted text into ItemPrint rows. getPPEKKFormat can strip every match of two fixed
 * patterns through rewrite, then emits the preline, the text rows, and the postline after the
 * first row. The class is Serializable, so the fields travel with the object.
 */
package sk.renbelix.ekasask.fm.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sk.renbelix.ekasask.command.ItemPrint;

public class PaymentModel implements Serializable {
    private static final long serialVersionUID = -4056973743625767538L;
    public int rowNumber;
    public int paymentID;
    public String total;
    public String totalZ;
    public String payedAmount;
    public String exchangeRate;
    public String description;
    /**
     * Replaced by its stripped form when getPPEKKFormat runs with emailed true.
     */
    public String printRepresentation;
    public String preline;
    public String postline;
    public PaymentType paymentType;

    /**
     * Chosen through Builder.setPaymentType; payment is the default.
     */
    public enum PaymentType{
        payment,
        payment2
    }

    public PaymentModel(Builder builder) {
        paymentType = builder.paymentType;
        rowNumber = builder.rowNumber;
        paymentID = builder.paymentID;
        total = builder.total;
        payedAmount = builder.payedAmount;
        exchangeRate = builder.exchangeRate;
        description = builder.description;
        totalZ = builder.totalZ;
        printRepresentation = builder.printRepresentation;
        preline = builder.preline;
        postline = builder.postline;
    }

    /**
     * Removes every match of pattern by appending an empty replacement for each match and then the
     * rest of the text. Example: with the first pattern, ab~1D~21~0Fcd becomes abcd. Because the
     * replacement is empty, no group references or escaping come into play.
     */
    private String rewrite(CharSequence original, Pattern pattern){
        Matcher m = pattern.matcher( original );
        StringBuffer result = new StringBuffer(original.length());
        //do the actual search and replace
        while (m.find())
            m.appendReplacement(result, "");
        m.appendTail(result);
        return result.toString();
    }

    /**
     * With emailed true, both patterns are removed and the result is stored back into
     * printRepresentation, so later calls start from the stripped text. Output order is the
     * preline if set, the first text row, the postline if set, then the remaining rows. For
     * preline P, text A\nB and postline Q, the list is P, A, Q, B. A null printRepresentation
     * throws NullPointerException.
     */
    public ArrayList<ItemPrint> getPPEKKFormat(boolean emailed) {
        ArrayList<ItemPrint> prints = new ArrayList<>();
        if(emailed) {
            Pattern pattern0 = Pattern.compile("(~1D~21~[0-9A-F]{2})");
            printRepresentation = rewrite(printRepresentation,pattern0);
            Pattern pattern = Pattern.compile("(~1B~21~[0-9A-F]{2})");
            printRepresentation = rewrite(printRepresentation,pattern);
        }
        if(preline != null) {
            prints.add(ItemPrint.getInstance(preline));
        }
        boolean firstLine = true;
        // split drops trailing empty strings, so text ending in a newline yields no blank final
        // row.
        for (String row : printRepresentation.split("\n")) {
            prints.add(ItemPrint.getInstance(row));
            if(firstLine) {
                if(postline != null) {
                    prints.add(ItemPrint.getInstance(postline));
                }
                firstLine = false;
            }
        }
        return prints;
    }

    /**
     * Defaults: payment id 16, amounts 0.00, no preline or postline, and PaymentType.payment.
     */
    public static class Builder {
        int rowNumber = 0;
        String preline = null;
        String postline = null;
        int paymentID = 16;
        String total = "0.00";
        String totalZ = "0.00";
        String payedAmount = "0.00";
        String exchangeRate = "0.00";
        String description = "";
        String printRepresentation = "";
        PaymentType paymentType = PaymentType.payment;

        public Builder setPrintRepresentation(String printRepresentation) {
            this.printRepresentation = printRepresentation;
            return this;
        }

        public Builder setPreline(String preline) {
            this.preline = preline;
            return this;
        }

        public Builder setPostline(String postline) {
            this.postline = postline;
            return this;
        }

        public Builder setRow(int rowNumber) {
            this.rowNumber = rowNumber;
            return this;
        }

        public Builder setPaymentType(PaymentType paymentType) {
            this.paymentType = paymentType;
            return this;
        }

        public Builder setPaymentId(int paymentID) {
            this.paymentID = paymentID;
            return this;
        }

        public Builder setTotal(String total) {
            this.total = total;
            return this;
        }

        public Builder setTotalZ(String totalZ) {
            this.totalZ = totalZ;
            return this;
        }

        public Builder setPayedAmount(String payedAmount) {
            this.payedAmount = payedAmount;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setExchangeRate(String exchangeRate) {
            this.exchangeRate = exchangeRate;
            return this;
        }

        /**
         * Every field is copied at construction, so builder changes made after build do not reach
         * the model.
         */
        public PaymentModel build() {
            return new PaymentModel(this);
        }
    }
}
