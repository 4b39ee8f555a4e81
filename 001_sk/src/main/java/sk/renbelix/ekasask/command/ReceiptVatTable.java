/*
 * Accumulates receipt amounts per configured VAT rate and derives VAT, tax base and per-type
 * totals for printing. The constructor registers the configured rates A to H and merges letters
 * that share a rate. addAmount routes an amount, by rate or by level, to that rate's Vat entry,
 * which recomputes its own VAT and base from its running total; recalculate then rebuilds the
 * basic, reduced and tax-free sums from all entries. printVatTable and getVatTableText only read
 * these results, so amounts must be added before printing. Return-container amounts are kept apart
 * and are accepted only at rate 0.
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

import root.for_.EkasaReceipt;

import sk.renbelix.chdu.parameter.ChduContext;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.enumeration.PRINT_ALIGNMENT;
import sk.renbelix.ekasask.enumeration.PRINT_SEQUENCE_TYPE;
import sk.renbelix.ekasask.enumeration.VAT_LEVEL;
import sk.renbelix.ekasask.enumeration.VAT_TYPE;
import sk.renbelix.ekasask.localization.Localization;
import sk.renbelix.ekasask.printer.AbstractPrinter;
import sk.renbelix.ekasask.printer.Printer;

public class ReceiptVatTable
{
    /**
     * Aky vat typ je pouzity
     */
    // vat -> typ
    private Map<Integer, Vat> vats = new TreeMap<>(new Comparator() {
        private static int compareKeys(Integer o1, Integer o2)
        {
            return o1.compareTo(o2);
        }
        
        @Override
        public int compare(Object o, Object o1)
        {
            Integer k1 = (Integer) o;
            Integer k2 = (Integer) o1;
            return k1.compareTo(k2);
        }
        
    });
    /**
     * Celkova suma vratneho kontazju
     */
    protected long returnContainerAmount = 0;
    
    /**
     * Parametre
     */
    protected ChduContext configuration;
    
    /**
     * Chooses the formula in Vat.addAmount: true treats added amounts as including VAT, false
     * treats them as net of VAT.
     */
    boolean retail = true;
    
    /**
     * When set and no rate holds any amount, printVatTable writes nothing and getVatTableText
     * returns an empty string.
     */
    protected boolean jupMode = false;
    
    /**
     * In this class these five totals are reset and summed again by recalculate after each
     * addAmount, so they match the current Vat entries.
     */
    protected long basicVatAmount = 0;
    
    protected long reducedVatAmount = 0;
    
    protected long taxFreeAmount = 0;
    
    protected long taxBaseBasic = 0;
    
    protected long taxBaseReduced = 0;
    
    
    /**
     * Running totals for one distinct rate; vatChars collects every level letter configured with
     * that rate, e.g. "AB" when vatA and vatB are equal.
     */
    public class Vat
    {
        
        
        private int vatRate; // ZAOKRUHLENA HODNOTA - v tabulke v %
        private VAT_TYPE vatType;
        private long totalAmount = 0;
        private String vatChars = "";
        
        private long baseAmount = 0;
        private long vatAmount = 0;
        /**
         * Number of addAmount calls; printVatTable uses it to skip rates that never received
         * anything.
         */
        private int counter = 0;
        private ReceiptVatTable owner;
        
        private Vat(int vat, VAT_TYPE vatType, char vatChar)
        {
            this.owner = ReceiptVatTable.this;
            this.vatRate = vat;
            this.vatType = vatType;
            this.vatChars = this.vatChars + vatChar;
        }
        
        public int getCounter()
        {
            return counter;
        }
        
        public void addVatChar(char vatChar)
        {
            this.vatChars = this.vatChars + vatChar;
        }
        
        /**
         * VAT and base are recomputed from the cumulative total rather than per item, so rounding
         * is applied once to the sum and small additions do not pile up rounding differences.
         */
        public void addAmount(long amount)
        {
            if (owner.retail)
            {
                totalAmount += amount;
                
                // Gross total: VAT = total × rate / (100 + rate), rounded half-up to whole units;
                // e.g. total 1200 at rate 20 gives 24000 / 120 = 200 VAT and base 1000.
                BigDecimal bdTotal = new BigDecimal(totalAmount);
                BigDecimal bdVatRate = new BigDecimal(vatRate);
                BigDecimal x = (bdTotal.multiply(bdVatRate)).divide(new BigDecimal(100 + vatRate), 0, BigDecimal.ROUND_HALF_UP);
                
                vatAmount = x.longValue();
                baseAmount = totalAmount - vatAmount;
            }
            else
            {
                totalAmount += amount;
                
                // Net total: VAT = total / 100 × rate, rounded half-up, and the base is the total
                // itself; e.g. total 1003 at rate 20 gives 10.03 × 20 = 200.6, rounded to 201 VAT,
                // with base 1003.
                BigDecimal bdTotal = new BigDecimal(totalAmount);
                BigDecimal x = (bdTotal.divide(new BigDecimal(100))).multiply(new BigDecimal(vatRate)).setScale(0, BigDecimal.ROUND_HALF_UP);
                
                vatAmount = x.longValue();
                baseAmount = totalAmount;
            }
            
            // Counted even for a zero or negative amount, so that rate still counts as used when
            // printing.
            counter++;
        }
        
        public VAT_TYPE getVatType()
        {
            return vatType;
        }
        
        public long getBaseAmount()
        {
            return baseAmount;
        }
        
        public long getVatAmount()
        {
            return vatAmount;
        }
        
        public int getVat()
        {
            return vatRate;
        }
        
    }
    
    
    /**
     * Registers levels A to H in that order and skips unset (null) ones. Two levels with the same
     * rate but different VAT types make addVat throw BAD_VAT, which aborts construction.
     */
    public ReceiptVatTable(ChduContext configuration, boolean retail) throws EKasaException
    {
        this.configuration = configuration;
        this.retail = retail;
        addVat(configuration.getConfiguration().vatA, configuration.getConfiguration().vatTypeA, 'A');
        addVat(configuration.getConfiguration().vatB, configuration.getConfiguration().vatTypeB, 'B');
        addVat(configuration.getConfiguration().vatC, configuration.getConfiguration().vatTypeC, 'C');
        addVat(configuration.getConfiguration().vatD, configuration.getConfiguration().vatTypeD, 'D');
        addVat(configuration.getConfiguration().vatE, configuration.getConfiguration().vatTypeE, 'E');
        addVat(configuration.getConfiguration().vatF, configuration.getConfiguration().vatTypeF, 'F');
        addVat(configuration.getConfiguration().vatG, configuration.getConfiguration().vatTypeG, 'G');
        addVat(configuration.getConfiguration().vatH, configuration.getConfiguration().vatTypeH, 'H');
    }
    
    public final boolean isRetail()
    {
        return retail;
    }
    
    private void addVat(Integer vat, VAT_TYPE vatType, char charVat) throws EKasaException
    {
        if (vat == null)
        {
            return;
        }
        
        // A repeated rate reuses the existing entry and appends the letter, so vatA = vatB = 20
        // with the same type yields one row labelled "AB".
        if (vats.containsKey(vat))
        {
            Vat v = vats.get(vat);
            if (v.getVatType().equals(vatType))
            {
                v.addVatChar(charVat);
            }
            else
            {
                throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_VAT);
            }
        }
        else
        {
            vats.put(vat, new Vat(vat, vatType, charVat));
        }
    }
    
    /**
     * Maps the letter to its configured rate, which is null for an unset level; the Integer
     * overload then rejects anything but rate 0.
     */
    public void addReturnContainerAmount(VAT_LEVEL vatLevel, long amount) throws EKasaException
    {
        Integer vat = null;
        switch (vatLevel)
        {
            case A:
                vat = configuration.getConfiguration().vatA;
                break;
            case B:
                vat = configuration.getConfiguration().vatB;
                break;
            case C:
                vat = configuration.getConfiguration().vatC;
                break;
            case D:
                vat = configuration.getConfiguration().vatD;
                break;
            case E:
                vat = configuration.getConfiguration().vatE;
                break;
            case F:
                vat = configuration.getConfiguration().vatF;
                break;
            case G:
                vat = configuration.getConfiguration().vatG;
                break;
            case H:
                vat = configuration.getConfiguration().vatH;
                break;
        }
        addReturnContainerAmount(vat, amount);
    }
    
    public void addReturnContainerAmount(Integer vat, long amount) throws EKasaException
    {
        // Only rate 0 is accepted, and null or any other rate throws BAD_VAT. The amount goes to a
        // separate total that is neither in any Vat entry nor in getAmount.
        if (vat == null || vat != 0)
        {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_VAT);
        }
        returnContainerAmount += amount;
        
        recalculate();
    }
    
    /**
     * Throws BAD_VAT when the rate is null or was not registered by the constructor; otherwise the
     * matching entry absorbs the amount and the type totals are rebuilt.
     */
    public void addAmount(Integer vat, long amount) throws EKasaException
    {
        if (vat == null)
        {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_VAT);
        }
        
        if (vats.containsKey(vat))
        {
            vats.get(vat).addAmount(amount);
        }
        else
        {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_VAT);
        }
        
        recalculate();
    }
    
    /**
     * Resolves the letter to its configured rate; an unset level gives null and therefore BAD_VAT
     * in the Integer overload.
     */
    public void addAmount(VAT_LEVEL vatLevel, long amount) throws EKasaException
    {
        Integer vat = null;
        switch (vatLevel)
        {
            case A:
                vat = configuration.getConfiguration().vatA;
                break;
            case B:
                vat = configuration.getConfiguration().vatB;
                break;
            case C:
                vat = configuration.getConfiguration().vatC;
                break;
            case D:
                vat = configuration.getConfiguration().vatD;
                break;
            case E:
                vat = configuration.getConfiguration().vatE;
                break;
            case F:
                vat = configuration.getConfiguration().vatF;
                break;
            case G:
                vat = configuration.getConfiguration().vatG;
                break;
            case H:
                vat = configuration.getConfiguration().vatH;
                break;
        }
        addAmount(vat, amount);
    }
    
    /**
     * Depends only on the current entry state, so it can be called any number of times. For FREE
     * rates the whole gross (base plus VAT) goes into taxFreeAmount, and no VAT is kept separately
     * for them.
     */
    private void recalculate()
    {
        basicVatAmount = 0;
        reducedVatAmount = 0;
        taxFreeAmount = 0;
        taxBaseBasic = 0;
        taxBaseReduced = 0;
        for (Integer v : vats.keySet())
        {
            Vat vat = vats.get(v);
            switch (vat.getVatType())
            {
                case BASED:
                    basicVatAmount += vat.getVatAmount();
                    taxBaseBasic += vat.getBaseAmount();
                    break;
                case REDUCED:
                    reducedVatAmount += vat.getVatAmount();
                    taxBaseReduced += vat.getBaseAmount();
                    break;
                case FREE:
                    taxFreeAmount += vat.getBaseAmount() + vat.getVatAmount();
                    break;
            }
        }
    }
    
    public long getBasicVatAmount()
    {
        return basicVatAmount;
    }
    
    public long getReducedVatAmount()
    {
        return reducedVatAmount;
    }
    
    public long getTaxFreeAmount()
    {
        return taxFreeAmount;
    }
    
    public long getTaxBaseBasic()
    {
        return taxBaseBasic;
    }
    
    public long getTaxBaseReduced()
    {
        return taxBaseReduced;
    }
    
    /**
     * Celkova suma bez VO
     */
    public long getAmount()
    {
        // Gross of all rates; e.g. basic 1000 + 200, reduced 500 + 50 and free 300 give 2050.
        return basicVatAmount + reducedVatAmount + taxFreeAmount + taxBaseBasic + taxBaseReduced;
    }
    
    /**
     * Celkova suma vratnych obalov
     */
    public long getReturnContainerAmount()
    {
        return returnContainerAmount;
    }
    
    /**
     * Returns the gross (base plus VAT) held at the level's rate. An unset level throws BAD_VAT
     * and a rate without an entry yields 0. Levels that share a rate return the same combined
     * amount.
     */
    public long getLevelAmount(VAT_LEVEL vatLevel) throws EKasaException
    {
        Integer vat = null;
        switch (vatLevel)
        {
            case A:
                vat = configuration.getConfiguration().vatA;
                break;
            case B:
                vat = configuration.getConfiguration().vatB;
                break;
            case C:
                vat = configuration.getConfiguration().vatC;
                break;
            case D:
                vat = configuration.getConfiguration().vatD;
                break;
            case E:
                vat = configuration.getConfiguration().vatE;
                break;
            case F:
                vat = configuration.getConfiguration().vatF;
                break;
            case G:
                vat = configuration.getConfiguration().vatG;
                break;
            case H:
                vat = configuration.getConfiguration().vatH;
                break;
        }
        
        if (vat == null)
        {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_VAT);
        }
        
        if (!vats.containsKey(vat))
        {
            return 0;
        }
        
        Vat v = vats.get(vat);
        
        return v.getBaseAmount() + v.getVatAmount();
    }
    
    /**
     * Writes the table into out and returns rowIndex advanced by one for each line written; after
     * every line writeInvalidMark receives the new row index and the check flag. The order is
     * centred title, header lines, one row per rate in ascending order, total row, double
     * separator, then the return-container row if there is one. An IOException from out becomes
     * PRINT_GENER.
     */
    public int printVatTable(AbstractPrinter printer, ChduContext configuration, ByteArrayOutputStream out, int rowIndex, boolean check) throws EKasaException
    {
        
        try
        {
            if (isJupMode() && hasNoAmounts())
            {
                return rowIndex;
            }
            
            out.write(Printer.alignText(printer, Localization.getString("paragon.vat.title"), PRINT_ALIGNMENT.CENTER));
            out.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
            rowIndex += 1;
            EkasaReceipt.Info.writeInvalidMark(printer, out, rowIndex, check);
            
            List<String> splitted = new ArrayList<>();
            
            // rate/base/vat
            printer.splitText(splitted, printer.getVatTableTitle());
            // splitText fills splitted with the lines to print for the header, and each one
            // advances rowIndex.
            for (String s : splitted)
            {
                out.write(Printer.replaceEsc(printer, s).getBytes(printer.getCharset()));
                out.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                rowIndex += 1;
                EkasaReceipt.Info.writeInvalidMark(printer, out, rowIndex, check);
            }
            
            boolean emptyVatRow = printer.printEmptyVatTableRow();
            
            String vatTableFormat = Printer.getVatTableFormat(printer);
            for (int key : vats.keySet())
            {
                Vat v = vats.get(key);
                // Rates that never received an amount are left out unless the printer asks for
                // empty rows.
                if (v.getCounter() == 0 && !emptyVatRow)
                {
                    continue;
                }
                String rate = Printer.formatNumber(v.getVat(), 0, 2) + "%";
                String base = Printer.formatNumber(v.getBaseAmount(), 2, 0);
                String vat = Printer.formatNumber(v.getVatAmount(), 2, 0);
                String amount = Printer.formatNumber(v.getBaseAmount() + v.getVatAmount(), 2, 0);
                StringBuilder value = new StringBuilder();
                // The format gets rate, base, VAT, gross and the level letters in that order; the
                // total and return-container rows reuse the same format with other values in those
                // places.
                value.append(String.format(vatTableFormat, rate, base, vat, amount, v.vatChars));
                
                // Cleared so that lines of the previous row are not printed again.
                splitted.clear();
                printer.splitText(splitted, value.toString());
                for (String s : splitted)
                {
                    out.write(Printer.replaceEsc(printer, s).getBytes(printer.getCharset()));
                    out.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                    rowIndex += 1;
                    EkasaReceipt.Info.writeInvalidMark(printer, out, rowIndex, check);
                }
            }
            
            // Tax-free amounts count as base with no VAT, so base plus VAT here equals getAmount.
            long base = taxBaseReduced + taxBaseBasic + taxFreeAmount;
            long vat = basicVatAmount + reducedVatAmount;
            String baseStr = Printer.formatNumber(base, 2, 0);
            String vatStr = Printer.formatNumber(vat, 2, 0);
            String amountStr = Printer.formatNumber(base + vat, 2, 0);
            
            StringBuilder value = new StringBuilder();
            value.append(String.format(vatTableFormat, printer.getVatTableTotalText(), baseStr, vatStr, amountStr, ""));
            splitted.clear();
            printer.splitText(splitted, value.toString());
            for (String s : splitted)
            {
                out.write(Printer.replaceEsc(printer, s).getBytes(printer.getCharset()));
                out.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                rowIndex += 1;
                EkasaReceipt.Info.writeInvalidMark(printer, out, rowIndex, check);
            }
            
            out.write(Printer.replaceEsc(printer, printer.getDoubleSeparator()).getBytes(printer.getCharset()));
            out.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
            rowIndex += 1;
            EkasaReceipt.Info.writeInvalidMark(printer, out, rowIndex, check);
            
            // Return containers get their own "VO" row with only the amount column, placed after
            // the separator and not part of the total above.
            if (returnContainerAmount != 0)
            {
                amountStr = Printer.formatNumber(returnContainerAmount, 2, 0);
                value = new StringBuilder();
                value.append(String.format(vatTableFormat, "VO", "", "", amountStr, ""));
                splitted.clear();
                printer.splitText(splitted, value.toString());
                for (String s : splitted)
                {
                    out.write(Printer.replaceEsc(printer, s).getBytes(printer.getCharset()));
                    out.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                    rowIndex += 1;
                    EkasaReceipt.Info.writeInvalidMark(printer, out, rowIndex, check);
                }
            }
            
            return rowIndex;
        }
        catch (IOException e)
        {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER);
        }
    }
    
    /**
     * Lists every registered rate, unused ones included, as one "base;rate%;vat;" line. Here the
     * rate is printed as a plain integer followed by %, while printVatTable formats it through
     * formatNumber.
     */
    public String getVatTableText()
    {
        StringBuilder m = new StringBuilder();
        if (isJupMode() && hasNoAmounts())
        {
            return m.toString();
        }
        
        for (int key : vats.keySet())
        {
            Vat v = vats.get(key);
            String rate = v.getVat() + "%";
            String base = Printer.formatNumber(v.getBaseAmount(), 2, 0);
            String vat = Printer.formatNumber(v.getVatAmount(), 2, 0);
            m.append(base);
            m.append(";");
            m.append(rate);
            m.append(";");
            m.append(vat);
            m.append(";");
            m.append("\n");
        }
        return m.toString();
    }
    
    /**
     * True when every entry has zero base and zero VAT, and also when no rate is registered.
     * Return-container amounts and counters are ignored, so entries whose additions cancel to zero
     * count as empty.
     */
    public final boolean hasNoAmounts()
    {
        for (int key : vats.keySet())
        {
            Vat v = vats.get(key);
            if (v.getBaseAmount() != 0 || v.getVatAmount() != 0)
            {
                return false;
            }
        }
        
        return true;
    }
    
    private boolean isJupMode()
    {
        return jupMode;
    }
    
    /**
     * Turns on the suppression described at jupMode for later print and text calls.
     */
    public void setJUP(boolean jup)
    {
        jupMode = jup;
    }
    
}
