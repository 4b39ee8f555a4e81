package sk.renbelix.ekasask.command;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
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
import sk.renbelix.ekasask.for_;
import sk.renbelix.ekasask.localization.Localization;
import sk.renbelix.ekasask.printer.AbstractPrinter;
import sk.renbelix.ekasask.printer.Printer;

/**
 * The Class ReceiptVatTable.
 *
 */
public class ReceiptVatTable
{
    
    /** The vats. */
    private Map<Integer, Vat> vats = new TreeMap<Integer, Vat>(new Comparator<Integer>()
                                   {
        
        /**
         * Compare keys.
         *
         * @param o1 the o1
         * @param o2 the o2
         * @return the int
         */
        private static int compareKeys(Integer o1, Integer o2)
        {
            // Never called; ordering comes from compare, so table rows print by ascending rate.
            return o1.compareTo((Integer)o2);
        }
        
        /* (non-Javadoc)
         * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
         */
        public int compare(Integer o1, Integer o2)
        {
            return o1.compareTo(o2);
        }
    });
    
    /** The configuration. */
    protected if_ configuration;
    
    /** The retail. */
    boolean retail = true;
    
    /** The jup. */
    private boolean jup;
    
    /** The basic vat. */
    protected long basicVat = 0;
    
    /** The reduced vat. */
    protected long reducedVat = 0;
    
    /** The tax free. */
    protected long taxFree = 0;
    
    /** The tax base basic. */
    protected long taxBaseBasic = 0;
    
    /** The tax base reduced. */
    protected long taxBaseReduced = 0;

    /**
     * Instantiates a new vat table.
     *
     * @param configuration the configuration
     * @param retail the retail
     */
    public ReceiptVatTable(if_ configuration, boolean retail) throws EKasaException
    {
        super();
        this.configuration = configuration;
        this.retail = retail;
        // Each of the eight letters A–H is registered with its configured rate and type. A null
        // rate skips that letter. Letters sharing a rate are merged into one row, as long as their
        // types match.
        for_ eCRSettings = configuration.do__5();
        registerVat(eCRSettings.try__2, eCRSettings.byte__2, 'A');
        eCRSettings = configuration.do__5();
        registerVat(eCRSettings.case__2, eCRSettings.char__2, 'B');
        eCRSettings = configuration.do__5();
        registerVat(eCRSettings.else__2, eCRSettings.goto__2, 'C');
        eCRSettings = configuration.do__5();
        registerVat(eCRSettings.long__2, eCRSettings.this_, 'D');
        eCRSettings = configuration.do__5();
        registerVat(eCRSettings.void_, eCRSettings.break_, 'E');
        eCRSettings = configuration.do__5();
        registerVat(eCRSettings.catch_, eCRSettings.class_, 'F');
        eCRSettings = configuration.do__5();
        registerVat(eCRSettings.const_, eCRSettings.final_, 'G');
        eCRSettings = configuration.do__5();
        registerVat(eCRSettings.float_, eCRSettings.short_, 'H');
    }

    /**
     * Checks if is retail.
     *
     * @return true, if is retail
     */
    public final boolean do__4()
    {
        return retail;
    }

    /**
     * Register vat.
     *
     * @param vly the vly
     * @param vatType the vat type
     * @param vatChar the vat char
     * @throws EKasaException the e kasa exception
     */
    private void registerVat(Integer vly, VAT_TYPE vatType, char vatChar) throws EKasaException
    {
        // A level without a configured rate is simply left out of the table.
        if(vly == null)
            return;
        if(!vats.containsKey(vly))
        {
            vats.put(vly, new Vat(vly.intValue(), vatType, vatChar));
            return;
        }
        Vat existing = (Vat)vats.get(vly);
        // One rate can carry only one VAT_TYPE; configuring the same rate with different types
        // fails with error 17.
        if(existing.getVatType().equals(vatType))
        {
            existing.addVatChar(vatChar);
            return;
        } else
        {
            throw new EKasaException(17);
        }
    }

    /**
     * Adds the amount.
     *
     * @param vatValue the vat value
     * @param amount the amount
     * @throws EKasaException the e kasa exception
     */
    public void addAmount(Integer vatValue, long amount) throws EKasaException
    {
        if(vatValue == null)
            throw new EKasaException(17);
        if(vats.containsKey(vatValue))
            ((Vat)vats.get(vatValue)).addAmount(amount);
        else
            throw new EKasaException(17);
        // The totals are rebuilt after every addition, so the getters always match the per-rate
        // amounts.
        recalculate();
    }

    /**
     * Adds the amount.
     *
     * @param vatLevel the vat level
     * @param amount the amount
     * @throws EKasaException the e kasa exception
     */
    public void addAmount(VAT_LEVEL vatLevel, long amount) throws EKasaException
    {
        Integer vat = null;
        // Maps a letter to its configured rate. A letter with no rate leaves vat null, and the
        // Integer overload then throws 17.
        switch(vatLevel)
        {
        case A:
        {
            for_ eCRSettings = configuration.do__5();
            vat = eCRSettings.try__2;
            break;
        }

        case B:
        {
            for_ eCRSettings = configuration.do__5();
            vat = eCRSettings.case__2;
            break;
        }

        case C:
        {
            for_ eCRSettings = configuration.do__5();
            vat = eCRSettings.else__2;
            break;
        }

        case D:
        {
            for_ eCRSettings = configuration.do__5();
            vat = eCRSettings.long__2;
            break;
        }

        case E:
        {
            for_ eCRSettings = configuration.do__5();
            vat = eCRSettings.void_;
            break;
        }

        case F:
        {
            for_ eCRSettings = configuration.do__5();
            vat = eCRSettings.catch_;
            break;
        }

        case G:
        {
            for_ eCRSettings = configuration.do__5();
            vat = eCRSettings.const_;
            break;
        }

        case H:
        {
            for_ eCRSettings = configuration.do__5();
            vat = eCRSettings.float_;
            break;
        }

        default:
            break;
        }
        addAmount(vat, amount);
    }

    /**
     * Recomputes the totals from all vat levels.
     */
    private void recalculate()
    {
        // Reset before summing, because each pass recomputes from all rates instead of adding a
        // difference.
        basicVat = 0L;
        reducedVat = 0L;
        taxFree = 0L;
        taxBaseBasic = 0L;
        taxBaseReduced = 0L;
        for(Iterator<Integer> iterator = vats.keySet().iterator(); iterator.hasNext();)
        {
            Vat vat = vats.get(iterator.next());
            switch(vat.getVatType())
            {
            case BASED:
                basicVat += vat.getVatAmount();
                taxBaseBasic += vat.getBaseAmount();
                break;

            case REDUCED:
                reducedVat += vat.getVatAmount();
                taxBaseReduced += vat.getBaseAmount();
                break;

            case FREE:
                // For tax-free rates, base and VAT are added together into one total, since they
                // are not split into base and VAT.
                taxFree = (taxFree + vat.getBaseAmount()) + vat.getVatAmount();
                break;

            default:
                break;
            }
        }
    }

    /**
     * Gets the basic vat amount.
     *
     * @return the basic vat amount
     */
    public long getBasicVatAmount()
    {
        return basicVat;
    }

    /**
     * Gets the reduced vat amount.
     *
     * @return the reduced vat amount
     */
    public long getReducedVatAmount()
    {
        return reducedVat;
    }

    /**
     * Gets the tax free amount.
     *
     * @return the tax free amount
     */
    public long getTaxFreeAmount()
    {
        return taxFree;
    }

    /**
     * Gets the tax base basic.
     *
     * @return the tax base basic
     */
    public long getTaxBaseBasic()
    {
        return taxBaseBasic;
    }

    /**
     * Gets the tax base reduced.
     *
     * @return the tax base reduced
     */
    public long getTaxBaseReduced()
    {
        return taxBaseReduced;
    }

    /**
     * Gets the amount.
     *
     * @return the amount
     */
    public long getAmount()
    {
        // The receipt total is both VAT sums plus both bases plus the tax-free amount.
        return basicVat + reducedVat + taxFree + taxBaseBasic + taxBaseReduced;
    }

    /**
     * Gets the total amount (base plus vat) of the vat level.
     *
     * @param vatLevel the vat level
     * @return the total amount, 0 if the level is not registered
     */
    public long do__6(VAT_LEVEL vatLevel) throws EKasaException
    {
        Integer vat = null;
        switch(vatLevel)
        {
        case A:
        {
            for_ eCRSettings = configuration.do__5();
            vat = eCRSettings.try__2;
            break;
        }

        case B:
        {
            for_ eCRSettings = configuration.do__5();
            vat = eCRSettings.case__2;
            break;
        }

        case C:
        {
            for_ eCRSettings = configuration.do__5();
            vat = eCRSettings.else__2;
            break;
        }

        case D:
        {
            for_ eCRSettings = configuration.do__5();
            vat = eCRSettings.long__2;
            break;
        }

        case E:
        {
            for_ eCRSettings = configuration.do__5();
            vat = eCRSettings.void_;
            break;
        }

        case F:
        {
            for_ eCRSettings = configuration.do__5();
            vat = eCRSettings.catch_;
            break;
        }

        case G:
        {
            for_ eCRSettings = configuration.do__5();
            vat = eCRSettings.const_;
            break;
        }

        case H:
        {
            for_ eCRSettings = configuration.do__5();
            vat = eCRSettings.float_;
            break;
        }

        default:
            break;
        }
        // An unconfigured letter is an error (17). A configured rate that was never registered
        // returns 0, though registerVat stores every non-null rate.
        if(vat == null)
            throw new EKasaException(17);
        if(vats.containsKey(vat))
        {
            Vat vat1 = (Vat)vats.get(vat);
            return vat1.getBaseAmount() + vat1.getVatAmount();
        } else
        {
            return 0L;
        }
    }

    /**
     * Prints the.
     *
     * @param printer the printer
     * @param configuration the configuration
     * @param baos the baos
     * @param rowNo the row no
     * @param rewPrice the rew price
     * @return the int
     * @throws EKasaException the e kasa exception
     */
    public int do__7(AbstractPrinter printer, if_ configuration, ByteArrayOutputStream baos, int rowNo, boolean rewPrice)
        throws EKasaException
    {
        try
        {
            // When jup is set and every rate sums to zero, the whole table is skipped and rowNo
            // comes back unchanged.
            if(!jup || !isZero())
            {
                String s;
                baos.write(Printer.alignText(printer, Localization.getString("paragon.vat.title"), PRINT_ALIGNMENT.CENTER));
                baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                rowNo++;
                do_.if_.do__6(printer, baos, rowNo, rewPrice);

                List<String> lines = new ArrayList<String>();
                Printer.splitText(lines, printer.getVatTableTitle(), printer.getCharPerRow());
                for (String text : lines)
                {
                    s = Printer.replaceEsc(printer, text);
                    baos.write(s.getBytes(printer.getCharset()));
                    baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                    rowNo++;
                    do_.if_.do__6(printer, baos, rowNo, rewPrice);
                }

                boolean printEmptyVatTableRow = printer.printEmptyVatTableRow();
                
                String format = Printer.getVatTableFormat(printer);
                for(Iterator iterator = vats.keySet().iterator(); iterator.hasNext();)
                {
                    int i = ((Integer)iterator.next()).intValue();
                    Vat vat = (Vat)vats.get(Integer.valueOf(i));
                    // Rates with no additions are printed only if the printer asks for empty rows.
                    if(vat.getCounter() != 0 || printEmptyVatTableRow)
                    {
                        // The rate is formatted with 0 decimals and a multiplier of 2, then
                        // followed by "%"; vatChars lists the letters that share the rate.
                        String sadzba = new StringBuilder(String.valueOf(Printer.formatNumber(vat.getVat(), 0, 2))).append("%").toString();
                        String zaklad = Printer.formatNumber(vat.getBaseAmount(), 2, 0);
                        String dph = Printer.formatNumber(vat.getVatAmount(), 2, 0);
                        String obrat = Printer.formatNumber(vat.getBaseAmount() + vat.getVatAmount(), 2, 0);

                        StringBuilder sb = new StringBuilder();
                        sb.append(String.format(format, new Object[] { sadzba, zaklad, dph, obrat, vat.vatChars }));
                        
                        lines.clear();
                        Printer.splitText(lines, sb.toString(), printer.getCharPerRow());
                        for (String text : lines)
                        {
                            s = Printer.replaceEsc(printer, text);
                            baos.write(s.getBytes(printer.getCharset()));
                            baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                            rowNo++;
                            do_.if_.do__6(printer, baos, rowNo, rewPrice);
                        }
                    }
                }
                
                // The total row takes the tax-free amount into the base column. That amount
                // already includes its own zero-or-more VAT, which is why it is left out of the
                // VAT sum.
                long zaklad = taxBaseReduced + taxBaseBasic + taxFree;
                long dph = basicVat + reducedVat;
                String zakladText = Printer.formatNumber(zaklad, 2, 0);
                String dphText = Printer.formatNumber(dph, 2, 0);
                String obrat = Printer.formatNumber(zaklad + dph, 2, 0);
                
                StringBuilder sb = new StringBuilder();
                sb.append(String.format(format, new Object[] { printer.getVatTableTotalText(), zakladText, dphText, obrat, "" }));
                
                lines.clear();
                Printer.splitText(lines, sb.toString(), printer.getCharPerRow());
                for (String text : lines)
                {
                    s = Printer.replaceEsc(printer, text);
                    baos.write(s.getBytes(printer.getCharset()));
                    baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                    rowNo++;
                    do_.if_.do__6(printer, baos, rowNo, rewPrice);
                }
                
                return rowNo;
            }
            else
            {
                return rowNo;
            }
        }
        catch (IOException ex)
        {
            throw new EKasaException(13);
        }
    }

    /**
     * Gets the vat table text.
     *
     * @return the vat table text
     */
    public String getVatTableText()
    {
        StringBuilder ret = new StringBuilder();
        if(!jup || !isZero())
        {
            Integer i;
            Vat vat;
            // One line per rate in the form base;rate%;vat; with the newline added in the for
            // update. The rate is the raw integer, not formatted, and unlike the printed table,
            // unused rates are included.
            for(Iterator iterator = vats.keySet().iterator(); iterator.hasNext(); ret.append("\n"))
            {
                i = (Integer)iterator.next();
                vat = (Vat)vats.get(i);
                String sadzba = new StringBuilder(String.valueOf(vat.getVat())).append("%").toString();
                String zaklad = Printer.formatNumber(vat.getBaseAmount(), 2, 0);
                String dph = Printer.formatNumber(vat.getVatAmount(), 2, 0);
                ret.append(zaklad);
                ret.append(";");
                ret.append(sadzba);
                ret.append(";");
                ret.append(dph);
                ret.append(";");
            }
        }
        return ret.toString();
    }

    /**
     * Checks if is zero.
     *
     * @return true, if is zero
     */
    private boolean isZero()
    {
        // True when no rate holds a nonzero base or VAT. This is also true for an empty map.
        for(Iterator iterator = vats.keySet().iterator(); iterator.hasNext();)
        {
            int i = ((Integer)iterator.next()).intValue();
            Vat vat = (Vat)vats.get(Integer.valueOf(i));
            if(vat.getBaseAmount() != 0L || vat.getVatAmount() != 0L)
                return false;
        }

        return true;
    }

    /**
     * Gets the jUP.
     *
     * @return the jUP
     */
    private boolean isJUP()
    {
        return jup;
    }

    /**
     * Sets the jUP.
     *
     * @param jup
     *            the new jUP
     */
    public void setJUP(boolean jup)
    {
        this.jup = jup;
    }

	/**
	 * Running totals for one rate. Amounts are held in minor units, and the rate is a whole
	 * percent.
	 */
	public class Vat
    {

        /** The vat. */
        private int vat;
        
        /** The vat type. */
        private VAT_TYPE vatType;
        
        /** The amount. */
        private long amount;
        
        /** The vat chars. */
        private String vatChars;
        
        /** The base amount. */
        private long baseAmount;
        
        /** The vat amount. */
        private long vatAmount;
        
        /** The counter. */
        private int counter;
        
        /** The owner. */
        private ReceiptVatTable owner;

        /**
         * Instantiates a new vat.
         *
         * @param vat the vat
         * @param vatType the vat type
         * @param vatChar the vat char
         */
        private Vat(int vat, VAT_TYPE vatType, char vatChar)
        {
            // Kept so that addAmount can read the owning table's retail flag.
            owner = ReceiptVatTable.this;
            amount = 0L;
            vatChars = "";
            baseAmount = 0L;
            vatAmount = 0L;
            counter = 0;
            this.vat = vat;
            this.vatType = vatType;
            vatChars = new StringBuilder(String.valueOf(vatChars)).append(vatChar).toString();
        }

        /**
         * Gets the counter.
         *
         * @return the counter
         */
        public int getCounter()
        {
            return counter;
        }

        /**
         * Adds the vat char.
         *
         * @param vatChar the vat char
         */
        public void addVatChar(char vatChar)
        {
            vatChars = new StringBuilder(String.valueOf(vatChars)).append(vatChar).toString();
        }

        /**
         * Adds the amount.
         *
         * @param amountToAdd the amount to add
         */
        public void addAmount(long amountToAdd)
        {
            // Retail amounts already include VAT, so the VAT is taken out of the running amount.
            // With rate 20 and amount 1200, VAT is 1200*20/120 = 200 and the base is 1000.
            // Rounding mode 4 is HALF_UP.
            if(owner.retail)
            {
                // The VAT is recomputed from the whole accumulated amount, not per addition, so
                // rounding is applied only once per rate.
                amount += amountToAdd;
                BigDecimal bd = new BigDecimal(amount);
                BigDecimal tmpBd = new BigDecimal(100 + vat);
                bd = bd.multiply(new BigDecimal(vat));
                bd = bd.divide(tmpBd, 0, 4);
                vatAmount = bd.longValue();
                baseAmount = amount - vatAmount;
            } else
            {
                // Non-retail amounts are bases without VAT: VAT is amount*rate/100, rounded
                // HALF_UP. 1000 at 20 gives 200, and the base stays at 1000.
                amount += amountToAdd;
                BigDecimal bd = new BigDecimal(amount);
                BigDecimal tmpBd = bd.divide(new BigDecimal(100));
                bd = tmpBd.multiply(new BigDecimal(vat));
                bd = bd.setScale(0, 4);
                vatAmount = bd.longValue();
                baseAmount = amount;
            }
            // Counts additions, not amounts. A zero amount still makes the row count as used.
            counter++;
        }

        /**
         * Gets the vat type.
         *
         * @return the vat type
         */
        public VAT_TYPE getVatType()
        {
            return vatType;
        }

        /**
         * Gets the base amount.
         *
         * @return the base amount
         */
        public long getBaseAmount()
        {
            return baseAmount;
        }

        /**
         * Gets the vat amount.
         *
         * @return the vat amount
         */
        public long getVatAmount()
        {
            return vatAmount;
        }

        /**
         * Gets the vat.
         *
         * @return the vat
         */
        public int getVat()
        {
            return vat;
        }

    }

}
