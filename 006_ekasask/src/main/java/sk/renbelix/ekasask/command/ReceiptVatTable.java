/*
 * Accumulates receipt amounts per VAT rate and prints the VAT summary. The constructor registers
 * the rates configured for levels A to H. Levels that share a rate merge into one Vat entry, whose
 * character string lists all of them. Each addAmount call routes an amount to its entry, which
 * recomputes its VAT and base from the running total. recalculateTotals then re-sums all entries
 * into the basic, reduced and tax-free totals. printVatTable and getVatTableText read these
 * entries and totals. The retail flag decides whether added amounts already include VAT or are the
 * tax base.
 */
package sk.renbelix.ekasask.command;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import root.case_.if_;
import root.for_.do_;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.enumeration.PRINT_ALIGNMENT;
import sk.renbelix.ekasask.enumeration.PRINT_SEQUENCE_TYPE;
import sk.renbelix.ekasask.enumeration.VAT_LEVEL;
import sk.renbelix.ekasask.enumeration.VAT_TYPE;
import sk.renbelix.ekasask.localization.Localization;
import sk.renbelix.ekasask.printer.AbstractPrinter;
import sk.renbelix.ekasask.printer.Printer;

public class ReceiptVatTable {

    /**
     * The TreeMap orders entries by ascending rate through compareKeys, so rows print from the
     * lowest rate to the highest.
     */
    private Map<Integer, Vat> vats = new TreeMap(new Comparator() {
        public int compare(Object oFirst, Object oSecond) {
            Integer first = (Integer) oFirst;
            Integer second = (Integer) oSecond;
            int result = ReceiptVatTable.compareKeys(first, second);
            return result;
        }
    });
    protected if_ configuration;
    boolean retail = true;
    /**
     * When jup is set, a table whose entries all have zero base and VAT is neither printed nor
     * returned as text.
     */
    private boolean jup;
    /**
     * These totals are cached. recalculateTotals rebuilds them from scratch after every successful
     * addAmount, so getters read them without recomputing.
     */
    private long basicVatAmount = 0;
    private long reducedVatAmount = 0;
    private long taxFreeAmount = 0;
    private long taxBaseBasic = 0;
    private long taxBaseReduced = 0;
    

    /**
     * Levels are registered in order A to H, and a null rate leaves that level out. Example: if A
     * and C are both 20 with the same type, a single entry for 20 holds the characters "AC". The
     * same rate with a different type throws code 17.
     */
    public ReceiptVatTable(if_ configuration, boolean retail) throws EKasaException {
        this.configuration = configuration;
        this.retail = retail;
        registerVat(configuration.do__5().try__2, configuration.do__5().byte__2, 'A');
        registerVat(configuration.do__5().case__2, configuration.do__5().char__2, 'B');
        registerVat(configuration.do__5().else__2, configuration.do__5().goto__2, 'C');
        registerVat(configuration.do__5().long__2, configuration.do__5().this_, 'D');
        registerVat(configuration.do__5().void_, configuration.do__5().break_, 'E');
        registerVat(configuration.do__5().catch_, configuration.do__5().class_, 'F');
        registerVat(configuration.do__5().const_, configuration.do__5().final_, 'G');
        registerVat(configuration.do__5().float_, configuration.do__5().short_, 'H');
    }

    public final boolean isRetail() {
        return this.retail;
    }

    private void registerVat(Integer vat, VAT_TYPE vatType, char charVat) throws EKasaException {
        if (vat != null) {
            if (this.vats.containsKey(vat)) {
                Vat v = this.vats.get(vat);
                if (!(v.getVatType().equals(vatType))) {
                    throw new EKasaException(17);
                }
                v.addVatChar(charVat);
            } else {
                this.vats.put(vat, new Vat(vat, vatType, charVat));
            }
        }
    }

    /**
     * A null rate or a rate not registered in the constructor throws code 17. Otherwise the entry
     * absorbs the amount and all totals are recomputed.
     */
    public void addAmount(Integer vat, long amount) throws EKasaException {
        if (vat == null) {
            throw new EKasaException(17);
        }
        if (this.vats.containsKey(vat)) {
            this.vats.get(vat).addAmount(amount);
            recalculateTotals();
        } else {
            throw new EKasaException(17);
        }
    }

    /**
     * Maps the level to its configured rate, using the same fields as the constructor. An
     * unconfigured level leaves vat null, and the Integer overload then throws code 17.
     */
    public void addAmount(VAT_LEVEL vatLevel, long amount) throws EKasaException {
        Integer vat = null;
        switch (vatLevel) {
            case A:
                vat = this.configuration.do__5().try__2;
                break;
            case B:
                vat = this.configuration.do__5().case__2;
                break;
            case C:
                vat = this.configuration.do__5().else__2;
                break;
            case D:
                vat = this.configuration.do__5().long__2;
                break;
            case E:
                vat = this.configuration.do__5().void_;
                break;
            case F:
                vat = this.configuration.do__5().catch_;
                break;
            case G:
                vat = this.configuration.do__5().const_;
                break;
            case H:
                vat = this.configuration.do__5().float_;
        }
        addAmount(vat, amount);
    }

    /**
     * Every total is reset and rebuilt from all entries. A FREE entry contributes base plus VAT to
     * the tax-free total and adds nothing to the VAT totals.
     */
    private void recalculateTotals() {
        basicVatAmount = 0;
        reducedVatAmount = 0;
        taxFreeAmount = 0;
        taxBaseBasic = 0;
        taxBaseReduced = 0;
        for (Integer v : this.vats.keySet()) {
            Vat vat = this.vats.get(v);
            switch (vat.getVatType()) {
                case BASED:
                   basicVatAmount += vat.getVatAmount();
                   taxBaseBasic += vat.getBaseAmount();
                   break;
                case REDUCED:
                    reducedVatAmount += vat.getVatAmount();
                    taxBaseReduced += vat.getBaseAmount();
                    break;
                case FREE:
                    taxFreeAmount += (vat.getBaseAmount() + vat.getVatAmount());
                    break;
            }
        }
    }

    public long getBasicVatAmount() {
        return basicVatAmount;
    }

    public long getReducedVatAmount() {
        return reducedVatAmount;
    }

    public long getTaxFreeAmount() {
        return taxFreeAmount;
    }

    public long getTaxBaseBasic() {
        return taxBaseBasic;
    }

    public long getTaxBaseReduced() {
        return taxBaseReduced;
    }

    /**
     * Sums VAT and base for basic and reduced rates plus the tax-free amount, giving the gross
     * total of all added amounts.
     */
    public long getAmount() {
        return basicVatAmount + reducedVatAmount + taxFreeAmount + taxBaseBasic + taxBaseReduced;
    }

    /**
     * Returns the gross amount (base plus VAT) booked for the level's rate. A level with no
     * configured rate throws code 17, and a rate missing from the table yields 0.
     */
    public final long getAmountForVat(VAT_LEVEL vatLevel) throws EKasaException {
        Integer vat = null;
        switch (vatLevel) {
            case A:
                vat = this.configuration.do__5().try__2;
                break;
            case B:
                vat = this.configuration.do__5().case__2;
                break;
            case C:
                vat = this.configuration.do__5().else__2;
                break;
            case D:
                vat = this.configuration.do__5().long__2;
                break;
            case E:
                vat = this.configuration.do__5().void_;
                break;
            case F:
                vat = this.configuration.do__5().catch_;
                break;
            case G:
                vat = this.configuration.do__5().const_;
                break;
            case H:
                vat = this.configuration.do__5().float_;
        }

        if (vat == null) {
            throw new EKasaException(17);
        }
        if (this.vats.containsKey(vat)) {
            Vat v = this.vats.get(vat);
            return v.getBaseAmount() + v.getVatAmount();
        }
        return 0;
    }

    /**
     * Prints a centered title, the column heading wrapped to the row width, one row per rate and a
     * total row. Each line written advances row by one. The whole table is skipped when jup is set
     * and isEmpty holds. An IOException becomes code 13.
     */
    public int printVatTable(AbstractPrinter printer, if_ configuration, ByteArrayOutputStream baos, int row, boolean invalid) throws EKasaException {            
        try {
                        if ((!this.jup) || (!isEmpty())) {
                baos.write(Printer.alignText(printer, Localization.getString("paragon.vat.title"), PRINT_ALIGNMENT.CENTER));
                baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                row++;
                do_.if_.do__6(printer, baos, row, invalid);

                List<String> list = new ArrayList();
                Printer.splitText(list, printer.getVatTableTitle(), printer.getCharPerRow());
                for (String txt : list) {
                    baos.write(Printer.replaceEsc(printer,txt).getBytes(printer.getCharset()));
                    baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                    row++;
                    do_.if_.do__6(printer, baos, row, invalid);
                }
                
                final boolean printEmptyVatRow = printer.printEmptyVatTableRow();
                
                String format = Printer.getVatTableFormat(printer);
                
                for (int v : this.vats.keySet()) {
                    Vat vat = this.vats.get(v);                    
                    // A rate that never received an amount has counter 0 and is skipped, unless
                    // the printer asks for empty rows to be printed.
                    if (vat.getCounter() == 0 && printEmptyVatRow == false) {
                        continue;
                    }
                    
                    String sadzba = Printer.formatNumber(vat.getVat(), 0, 2) + "%";
                    String zaklad = Printer.formatNumber(vat.getBaseAmount(), 2, 0);
                    String dph = Printer.formatNumber(vat.getVatAmount(), 2, 0);
                    String obrat = Printer.formatNumber(vat.getBaseAmount() + vat.getVatAmount(), 2, 0);

                    StringBuilder sb = new StringBuilder();
                    // The columns are rate, base, VAT, gross and the level characters that share
                    // this rate.
                    sb.append(String.format(format,
                            sadzba,
                            zaklad,
                            dph,
                            obrat,
                            vat.vatChars));
                    
                    list.clear();
                    Printer.splitText(list, sb.toString(), printer.getCharPerRow());
                    for (String txt : list) {
                        baos.write(Printer.replaceEsc(printer,txt).getBytes(printer.getCharset()));
                        baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                        row++;
                        do_.if_.do__6(printer, baos, row, invalid);
                    }
                }

                // The total base includes the tax-free amount, so gross = base + VAT. Example:
                // basic base 1000 with VAT 200 plus 500 tax-free gives base 1500, VAT 200 and
                // gross 1700.
                long zaklad = this.taxBaseReduced + this.taxBaseBasic + this.taxFreeAmount;
                long dan = this.basicVatAmount + this.reducedVatAmount;
                String txtZaklad = Printer.formatNumber(zaklad, 2, 0);
                String txtDph = Printer.formatNumber(dan, 2, 0);
                String obrat = Printer.formatNumber(zaklad + dan, 2, 0);

                StringBuilder sb = new StringBuilder();
                // The total row leaves the level-character column empty.
                sb.append(String.format(format,
                        printer.getVatTableTotalText(),
                        txtZaklad,
                        txtDph,
                        obrat,
                        ""));

                list.clear();
                Printer.splitText(list, sb.toString(), printer.getCharPerRow());
                for (String txt : list) {
                    baos.write(Printer.replaceEsc(printer,txt).getBytes(printer.getCharset()));
                    baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                    row++;
                    do_.if_.do__6(printer, baos, row, invalid);
                }

            }

            return row;
        } catch (IOException ioe) {            
            throw new EKasaException(13);
        }
    }

    /**
     * Builds one "base;rate%;VAT;" line per rate, each ending in a newline. Unlike printVatTable,
     * this includes rates with counter 0 and has no total line.
     */
    public String getVatTableText() {
        StringBuilder sb = new StringBuilder();
        if ((!this.jup) || (!isEmpty())) {
            for (int v : this.vats.keySet()) {
                Vat vat = this.vats.get(v);
                String sadzba = "" + vat.getVat() + "%";
                String zaklad = Printer.formatNumber(vat.getBaseAmount(), 2, 0);
                String dph = Printer.formatNumber(vat.getVatAmount(), 2, 0);
                sb.append(zaklad);
                sb.append(";");
                sb.append(sadzba);
                sb.append(";");
                sb.append(dph);
                sb.append(";");
                sb.append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * True when every entry has zero base and zero VAT, and also when the table has no entries.
     */
    private boolean isEmpty() {
        for (int v : this.vats.keySet()) {
            Vat vat = this.vats.get(v);
            if (vat.getBaseAmount() != 0) {
                return false;
            }
            if (vat.getVatAmount() != 0) {
                return false;
            }
        }
        return true;
    }

    private boolean isJup() {
        return this.jup;
    }

    public void setJUP(boolean jup) {
        this.jup = jup;
    }
    
    /**
     * Holds one VAT rate: the level characters mapped to it, the running amount, and the base and
     * VAT derived from that amount. The counter counts addAmount calls, including calls that add
     * 0.
     */
    public class Vat {

        private int vatRate;
        private VAT_TYPE vatType;
        private long amount = 0;
        private String vatChars = "";
        private long baseAmount = 0;
        private long vatAmount = 0;
        private int counter = 0;
        /**
         * The owning table is kept so addAmount can read its retail flag.
         */
        private ReceiptVatTable owner;

        private Vat(int vat, VAT_TYPE vatType, char vatChar) {
            this.owner = ReceiptVatTable.this;
            this.vatRate = vat;
            this.vatType = vatType;
            this.vatChars += vatChar;
        }

        public int getCounter() {
            return this.counter;
        }

        public void addVatChar(char vatChar) {
            this.vatChars += vatChar;
        }

        /**
         * VAT is recomputed from the whole accumulated amount each time, so rounding errors from
         * earlier calls do not add up. Retail example: rate 20 and amount 1210 give
         * 1210*20/120=201.67, rounded half up to 202, with base 1008. Non-retail example: 1005 at
         * 20 gives 1005/100*20=201, and the base stays 1005.
         */
        public void addAmount(long amountToAdd) {
            // retail amounts include VAT; otherwise the amount is the tax base
            if (this.owner.retail) {
                this.amount += amountToAdd;
                BigDecimal total = new BigDecimal(this.amount);
                BigDecimal vatValue = total.multiply(new BigDecimal(this.vatRate)).divide(new BigDecimal(100 + this.vatRate),
                        0,
                        BigDecimal.ROUND_HALF_UP);

                this.vatAmount = vatValue.longValue();
                this.baseAmount = this.amount - this.vatAmount;
            } else {
                this.amount += amountToAdd;
                BigDecimal total = new BigDecimal(this.amount);
                BigDecimal vatValue = total.divide(new BigDecimal(100)).multiply(new BigDecimal(this.vatRate)).setScale(0,
                        BigDecimal.ROUND_HALF_UP);

                this.vatAmount = vatValue.longValue();
                this.baseAmount = this.amount;
            }
            this.counter++;
        }

        public VAT_TYPE getVatType() {
            return this.vatType;
        }

        public long getBaseAmount() {
            return this.baseAmount;
        }

        public long getVatAmount() {
            return this.vatAmount;
        }

        public int getVat() {
            return this.vatRate;
        }        
    }

    /**
     * Uses natural Integer order, so the TreeMap keeps rates ascending.
     */
    private static int compareKeys(Integer k1, Integer k2) {
        return k1.compareTo(k2);
    }
    
}
