/*
 * Variant of the VAT table in which every added amount, whatever its rate or level, is booked as
 * tax-free with no split by rate. The inherited constructor still registers and validates the
 * configured rates, but their entries are never filled here. hasNoAmounts therefore stays true,
 * and the type totals other than taxFreeAmount stay 0. Printing outputs only the return-container
 * row, and any level query returns the whole total.
 */
package sk.renbelix.ekasask.command;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import root.for_.EkasaReceipt;

import sk.renbelix.chdu.parameter.ChduContext;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.enumeration.PRINT_SEQUENCE_TYPE;
import sk.renbelix.ekasask.enumeration.VAT_LEVEL;
import sk.renbelix.ekasask.printer.AbstractPrinter;
import sk.renbelix.ekasask.printer.Printer;

public class ReceiptVatTableNeplatca extends ReceiptVatTable
{
    public ReceiptVatTableNeplatca(ChduContext configuration, boolean retail) throws EKasaException
    {
        super(configuration, retail);
        
        this.configuration = configuration;
    }
    
    /**
     * Ignores the rate and skips recalculate, which would reset taxFreeAmount to the empty
     * per-rate sums and lose these amounts.
     */
    @Override
    public void addAmount(Integer vat, long amount) throws EKasaException
    {
        taxFreeAmount += amount;
    }
    
    @Override
    public void addAmount(VAT_LEVEL vatLevel, long amount) throws EKasaException
    {
        taxFreeAmount += amount;
    }
    
    @Override
    public long getBasicVatAmount()
    {
        return basicVatAmount;
    }
    
    @Override
    public long getReducedVatAmount()
    {
        return reducedVatAmount;
    }
    
    @Override
    public long getTaxFreeAmount()
    {
        return taxFreeAmount;
    }
    
    @Override
    public long getTaxBaseBasic()
    {
        return taxBaseBasic;
    }
    
    @Override
    public long getTaxBaseReduced()
    {
        return taxBaseReduced;
    }
    
    /**
     * Celkova suma bez VO
     */
    @Override
    public long getAmount()
    {
        return basicVatAmount + reducedVatAmount + taxFreeAmount + taxBaseBasic + taxBaseReduced;
    }
    
    @Override
    public final int printVatTable(AbstractPrinter printer, ChduContext configuration, ByteArrayOutputStream out, int rowIndex, boolean check) throws EKasaException
    {
        
        try
        {
            // Per-rate entries stay empty, so hasNoAmounts is true here and JUP mode prints
            // nothing, return containers included.
            if (jupMode && hasNoAmounts())
            {
                return rowIndex;
            }
            
            // Otherwise only a "VO" row is written, when return containers were added; without
            // them rowIndex comes back unchanged.
            if (returnContainerAmount != 0)
            {
                List<String> splitted = new ArrayList<>();
                String vatTableFormat = Printer.getVatTableFormat(printer);
                String amountStr;
                StringBuilder value = new StringBuilder();
                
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
    
    @Override
    public String getVatTableText()
    {
        // Returns null rather than text, so callers must handle null.
        return null;
    }
    
    @Override
    public final long getLevelAmount(VAT_LEVEL vatLevel) throws EKasaException
    {
        // Every level returns the full tax-free total, since amounts carry no level here.
        return getAmount();
    }
    
    @Override
    public void addReturnContainerAmount(VAT_LEVEL type, long amount) throws EKasaException
    {
        // Ignores the level and passes rate 0, so this overload never throws BAD_VAT.
        addReturnContainerAmount(0, amount);
    }
    
    @Override
    public void addReturnContainerAmount(Integer vat, long amount) throws EKasaException
    {
        // Same check as the parent, but without recalculate, so taxFreeAmount is kept.
        if (vat == null || vat != 0)
        {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_VAT);
        }
        returnContainerAmount += amount;
    }
}
