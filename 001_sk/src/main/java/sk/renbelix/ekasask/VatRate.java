/*
 * Wraps an integer VAT percentage and decides whether it may be used for a given receipt item. The
 * constructor sorts the value into two flags, one for the legacy rate set and one for the current
 * rate set. isApplicable chooses which flag counts by asking PPEKK.is2025 about the go-live date
 * and then checking the item's type. equals compares only the percentage, because the flags are
 * derived from it.
 */
package sk.renbelix.ekasask;

import java.util.Date;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.command.MessageItemInterfaceParagonVat;
import sk.renbelix.ekasask.command.ReceiptItemContainerReturn;
import sk.renbelix.ekasask.command.ReceiptItemCorrect;
import sk.renbelix.ekasask.command.ReceiptItemDepositReturn;
import sk.renbelix.ekasask.command.ReceiptItemDiscount;
import sk.renbelix.ekasask.command.ReceiptItemReturn;
import sk.renbelix.ekasask.command.ReceiptItemSale;
import sk.renbelix.ekasask.command.ReceiptItemVoucher;
import sk.renbelix.ekasask.utils.Utility;

public class VatRate {
    private static Logger LOG = LoggerManager.getLogger(VatRate.class.getName());

    /**
     * Represents a missing rate: a null vat leaves both flags false, so isApplicable rejects it
     * for every item and date.
     */
    public static final VatRate NONE = new VatRate(null);

    public static final VatRate ZERO = new VatRate(0);

    /**
     * The flags are computed only in the constructor from the value passed in. Assigning this
     * public field later does not recompute them.
     */
    public Integer vat;

    private boolean legacyApplicable;

    private boolean currentApplicable;

    /**
     * The mapping is as follows: 0 is valid in both sets, 10 and 20 only in the legacy set, and 5,
     * 19 and 23 only in the current set. Null and any other number, such as 15, belong to neither
     * set, so they are never applicable.
     */
    public VatRate(Integer vat) {
        this.vat = vat;

        if (null == vat) {
            legacyApplicable = false;
            currentApplicable = false;
        }
        else {
            if (0 == vat.intValue()) {
                legacyApplicable = true;
                currentApplicable = true;
            }
            else if (5 == vat.intValue()) {
                legacyApplicable = false;
                currentApplicable = true;
            }
            else if (10 == vat.intValue()) {
                legacyApplicable = true;
                currentApplicable = false;
            }
            else if (19 == vat.intValue()) {
                legacyApplicable = false;
                currentApplicable = true;
            }
            else if (20 == vat.intValue()) {
                legacyApplicable = true;
                currentApplicable = false;
            }
            else if (23 == vat.intValue()) {
                legacyApplicable = false;
                currentApplicable = true;
            }
            else {
                legacyApplicable = false;
                currentApplicable = false;
            }
        }
    }

    public final Integer getVat() {
        return vat;
    }

    /**
     * Example: with new VatRate(20) and a go-live date for which is2025 is true, a ReceiptItemSale
     * gets false, because only currentApplicable counts, while a ReceiptItemReturn gets true
     * through legacyApplicable. If is2025 is false, only the legacy flag matters for every item,
     * so 5 is rejected even on a sale.
     */
    public final boolean isApplicable(MessageItemInterfaceParagonVat item, Date goLiveDate) {
        if (PPEKK.is2025(goLiveDate)) {
            // Sales and container returns accept only current rates. Corrections, deposit returns,
            // discounts, returns and vouchers also accept legacy rates.
            if (item instanceof ReceiptItemContainerReturn) {
                return currentApplicable;
            }
            else if (item instanceof ReceiptItemCorrect) {
                return currentApplicable || legacyApplicable;
            }
            else if (item instanceof ReceiptItemDepositReturn) {
                return currentApplicable || legacyApplicable;
            }
            else if (item instanceof ReceiptItemDiscount) {
                return currentApplicable || legacyApplicable;
            }
            else if (item instanceof ReceiptItemReturn) {
                return currentApplicable || legacyApplicable;
            }
            else if (item instanceof ReceiptItemSale) {
                return currentApplicable;
            }
            else if (item instanceof ReceiptItemVoucher) {
                return currentApplicable || legacyApplicable;
            }
            else {
                return false;
            }
        } else
            return legacyApplicable;
    }

    /**
     * A getClass check is used instead of instanceof, so an instance of a subclass never equals a
     * plain VatRate, even when both have the same percentage.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        VatRate other = (VatRate) obj;
        return Utility.equals(vat, other.vat);
    }
}
