/*
 * Keeps the running register of one payment method: turnover, exchange turnover, and deposit and
 * withdrawal sums with their counters, each held once as a local value and once as a global value,
 * plus the method's name, minimum currency unit and overpay flag. Instances are made through the
 * nested Builder. Every register mutator changes one field and then writes all fourteen register
 * values to the fmPayments row whose FmId equals fmId, while the three setters write only the
 * settings columns. Moving locals into globals takes tiltLocalToGlobal followed by resetLocals,
 * because the first does not clear the locals.
 */
package sk.renbelix.ekasask.fm.data;

import java.math.BigDecimal;
import java.sql.SQLException;

import sk.renbelix.ekasask.fm.FmFiscalMemory;
import sk.renbelix.ekasask.fm.common.FmStoreToDbException;
import sk.renbelix.ekasask.fm.common.Function;
import sk.renbelix.ekasask.fm.db.enums.RowPrefix;
import sk.renbelix.ekasask.fm.db.enums.Rows;
import sk.renbelix.ekasask.fm.db.enums.Tables;
import sk.renbelix.ekasask.fm.db.helpers.ContentValues;

public class PaymentMethod {
    /**
     * Supplies the database source used by both save methods; it comes from the Builder
     * constructor, so a Builder made with null fails with NullPointerException on the first save.
     */
    private FmFiscalMemory fm;
    /**
     * Key of this method's row in fmPayments; the value 16 also makes getMinCurrency return 0.05
     * when Function.isAfterRoundDate() is true.
     */
    private int fmId;
    private String name;
    /**
     * Stored as given; getMinCurrency may return a different value, so callers that need the unit
     * actually used should go through the getter.
     */
    private BigDecimal minCurrency;
    private boolean overpay;

    /**
     * Local sums hold amounts not yet added into their global counterparts by tiltLocalToGlobal.
     */
    private BigDecimal exchangeLocalTurnover;
    private BigDecimal localTurnover;

    private BigDecimal localDeposite;
    private BigDecimal localWithdraw;
    private BigDecimal exchangeGlobalTurnover;
    private BigDecimal globalTurnover;

    private BigDecimal globalDeposite;
    private BigDecimal globalWithdraw;

    /**
     * Global counters; paymentCount pairs with globalTurnover, and the local counters below pair
     * with the local sums.
     */
    private int depositeCount;
    private int withdrawCount;
    private int paymentCount;

    private int localDepositeCount;
    private int localWithdrawCount;
    private int localPaymentCount;


    /**
     * Copies every builder value as is, and nothing is written to the database here; BigDecimal is
     * immutable, so sharing the builder's instances lets no later change leak in.
     */
    public PaymentMethod(Builder builder) {
        this.fm = builder.fm;
        this.fmId = builder.fmId;
        this.name = builder.name;
        this.minCurrency = builder.minCurrency;
        this.overpay = builder.overpay;
        this.localTurnover = builder.localTurnover;
        this.exchangeLocalTurnover = builder.exchangeLocalTurnover;
        this.localDeposite = builder.localDeposite;
        this.localWithdraw = builder.localWithdraw;
        this.globalTurnover = builder.globalTurnover;
        this.exchangeGlobalTurnover = builder.exchangeGlobalTurnover;
        this.globalDeposite = builder.globalDeposite;
        this.globalWithdraw = builder.globalWithdraw;
        this.depositeCount = builder.depositeCount;
        this.withdrawCount = builder.withdrawCount;
        this.paymentCount = builder.paymentCount;
        this.localDepositeCount = builder.localDepositeCount;
        this.localWithdrawCount = builder.localWithdrawCount;
        this.localPaymentCount = builder.localPaymentCount;
    }

    /**
     * Adds each local sum and counter into its global counterpart, then saves. Locals stay
     * unchanged, so a second call counts them twice and resetLocals has to follow. Example:
     * localTurnover 12.50 and globalTurnover 100.00 give globalTurnover 112.50, with localTurnover
     * still 12.50.
     */
    public void tiltLocalToGlobal() throws FmStoreToDbException {
        globalTurnover = globalTurnover.add(localTurnover);
        exchangeGlobalTurnover = exchangeGlobalTurnover.add(exchangeLocalTurnover);
        globalDeposite = globalDeposite.add(localDeposite);
        globalWithdraw = globalWithdraw.add(localWithdraw);
        depositeCount += localDepositeCount;
        withdrawCount += localWithdrawCount;
        paymentCount += localPaymentCount;
        saveRegisterToDb();
    }

    /**
     * Zeroes all seven local values and saves; globals are untouched, so local amounts not first
     * added by tiltLocalToGlobal are lost.
     */
    public void resetLocals() throws FmStoreToDbException {
        localTurnover = BigDecimal.ZERO;
        exchangeLocalTurnover = BigDecimal.ZERO;
        localDeposite = BigDecimal.ZERO;
        localWithdraw = BigDecimal.ZERO;
        localDepositeCount = 0;
        localWithdrawCount = 0;
        localPaymentCount = 0;
        saveRegisterToDb();
    }

    /**
     * Zeroes global turnover, exchange turnover and payment count. With depositeOverhaul false,
     * the deposit and withdrawal sums and counts are zeroed as well; with true, they are netted
     * into a single carried entry.
     */
    public void resetGlobals(boolean depositeOverhaul) throws FmStoreToDbException {
        globalTurnover = BigDecimal.ZERO;
        exchangeGlobalTurnover = BigDecimal.ZERO;
        paymentCount = 0;
        if(depositeOverhaul) {
            // The sign of deposits minus withdrawals decides which side keeps that entry. Example:
            // deposits 100 and withdrawals 30 give 70, so globalDeposite becomes 70 with
            // depositeCount 1 and the withdraw side is cleared. Deposits 20 and withdrawals 50
            // give -30, so globalWithdraw becomes 30 with withdrawCount 1.
            BigDecimal midleValue = globalDeposite.subtract(globalWithdraw);
            if(midleValue.compareTo(BigDecimal.ZERO) < 0) {
                globalWithdraw = midleValue.abs();
                withdrawCount = 1;
                globalDeposite = BigDecimal.ZERO;
                depositeCount = 0;
            } else if (midleValue.compareTo(BigDecimal.ZERO) > 0) {
                globalDeposite = midleValue.abs();
                depositeCount = 1;
                globalWithdraw = BigDecimal.ZERO;
                withdrawCount = 0;
            } else {
                globalDeposite = BigDecimal.ZERO;
                globalWithdraw = BigDecimal.ZERO;
                depositeCount = 0;
                withdrawCount = 0;
            }
        } else {
            globalDeposite = BigDecimal.ZERO;
            globalWithdraw = BigDecimal.ZERO;
            depositeCount = 0;
            withdrawCount = 0;
        }
        saveRegisterToDb();
    }

    /**
     * Each append adds the given amount, which may be negative, to one sum and saves the full
     * register at once; a null amount throws NullPointerException from BigDecimal.add before the
     * field changes.
     */
    public void appendExchangeLocalTurnover(BigDecimal appendValue) throws FmStoreToDbException {
        exchangeLocalTurnover = exchangeLocalTurnover.add(appendValue);
        saveRegisterToDb();
    }

    public void appendLocalTurnover(BigDecimal appendValue) throws FmStoreToDbException {
        localTurnover = localTurnover.add(appendValue);
        saveRegisterToDb();
    }

    public void appendExchangeGlobalTurnover(BigDecimal appendValue) throws FmStoreToDbException {
        exchangeGlobalTurnover = exchangeGlobalTurnover.add(appendValue);
        saveRegisterToDb();
    }

    /**
     * Adds straight to the global sum and bypasses the local one, so tiltLocalToGlobal will not
     * count this amount a second time.
     */
    public void appendGlobalTurnover(BigDecimal appendValue) throws FmStoreToDbException {
        globalTurnover = globalTurnover.add(appendValue);
        saveRegisterToDb();
    }

    public void appendLocalDeposite(BigDecimal appendValue) throws FmStoreToDbException {
        localDeposite = localDeposite.add(appendValue);
        saveRegisterToDb();
    }

    public void appendGlobalDeposite(BigDecimal appendValue) throws FmStoreToDbException {
        globalDeposite = globalDeposite.add(appendValue);
        saveRegisterToDb();
    }

    public void appendLocalWithdraw(BigDecimal appendValue) throws FmStoreToDbException {
        localWithdraw = localWithdraw.add(appendValue);
        saveRegisterToDb();
    }

    public void appendGlobalWithdraw(BigDecimal appendValue) throws FmStoreToDbException {
        globalWithdraw = globalWithdraw.add(appendValue);
        saveRegisterToDb();
    }

    /**
     * The global counters add any step, unchecked for sign, while the local counter methods only
     * ever add one.
     */
    public void incDepositeCounter(int count) throws FmStoreToDbException {
        depositeCount += count;
        saveRegisterToDb();
    }

    public void incLocalDepositeCounter() throws FmStoreToDbException {
        localDepositeCount++;
        saveRegisterToDb();
    }

    public void incWithdrawCounter(int count) throws FmStoreToDbException {
        withdrawCount += count;
        saveRegisterToDb();
    }

    public void incLocalWithdrawCounter() throws FmStoreToDbException {
        localWithdrawCount++;
        saveRegisterToDb();
    }

    /**
     * Writes all fourteen register values, seven local and seven global, in one saveData call.
     * Sums go as BigDecimal text and counters as int. An SQLException is rethrown as
     * FmStoreToDbException, and by then the caller has already changed the field in memory.
     */
    private void saveRegisterToDb() throws FmStoreToDbException {
        try {
            ContentValues values = new ContentValues();
            // Each column name is built from a Rows constant plus one or two RowPrefix values;
            // local fields use the local prefix and global fields the global prefix.
            values.put(Rows.Total.fullPrefixRow(RowPrefix.local), localTurnover.toString());
            values.put(Rows.Total.fullPrefixRow(RowPrefix.exchange, RowPrefix.local), exchangeLocalTurnover.toString());
            values.put(Rows.Total.fullPrefixRow(RowPrefix.deposite, RowPrefix.local), localDeposite.toString());
            values.put(Rows.Total.fullPrefixRow(RowPrefix.withdraw, RowPrefix.local), localWithdraw.toString());
            values.put(Rows.Counter.fullPrefixRow(RowPrefix.deposite, RowPrefix.local), localDepositeCount);
            values.put(Rows.Counter.fullPrefixRow(RowPrefix.withdraw, RowPrefix.local), localWithdrawCount);
            values.put(Rows.Counter.fullPrefixRow(RowPrefix.local), localPaymentCount);

            values.put(Rows.Total.fullPrefixRow(RowPrefix.global), globalTurnover.toString());
            values.put(Rows.Total.fullPrefixRow(RowPrefix.exchange, RowPrefix.global), exchangeGlobalTurnover.toString());
            values.put(Rows.Total.fullPrefixRow(RowPrefix.deposite, RowPrefix.global), globalDeposite.toString());
            values.put(Rows.Total.fullPrefixRow(RowPrefix.withdraw, RowPrefix.global), globalWithdraw.toString());
            values.put(Rows.Counter.fullPrefixRow(RowPrefix.deposite, RowPrefix.global), depositeCount);
            values.put(Rows.Counter.fullPrefixRow(RowPrefix.withdraw, RowPrefix.global), withdrawCount);
            values.put(Rows.Counter.fullPrefixRow(RowPrefix.global), paymentCount);
            // Targets this method's row by joining the int fmId into the condition text.
            fm.getDbSource().saveData(Tables.fmPayments.table(), values, Rows.FmId.row() + "=" + fmId);
        } catch (SQLException e) {
            throw new FmStoreToDbException(e);
        }
    }

    /**
     * Persists only the name, the minimum currency as text and the overpay flag as 1 or 0 to the
     * same row, so a settings change never rewrites register values.
     */
    private void saveSettingsToDb() throws FmStoreToDbException {
        try {
            ContentValues values = new ContentValues();
            values.put(Rows.PaymentName.row(), name);
            values.put(Rows.PaymentMinCurrency.row(), minCurrency.toString());
            values.put(Rows.PaymentOverpay.row(), overpay?1:0);
            fm.getDbSource().saveData(Tables.fmPayments.table(), values, Rows.FmId.row() + "=" + fmId);
        } catch (SQLException e) {
            throw new FmStoreToDbException(e);
        }
    }

    /**
     * Like the other global counters, adds count without a check; the local variant below adds
     * one.
     */
    public void incPaymentCounter(int count) throws FmStoreToDbException {
        paymentCount += count;
        saveRegisterToDb();
    }

    public void incLocalPaymentCounter() throws FmStoreToDbException {
        localPaymentCount++;
        saveRegisterToDb();
    }

    public BigDecimal getLocalTurnover() {
        return localTurnover;
    }

    public BigDecimal getLocalDeposite() {
        return localDeposite;
    }

    public BigDecimal getLocalWithdraw() {
        return localWithdraw;
    }

    public BigDecimal getGlobalTurnover() {
        return globalTurnover;
    }

    public BigDecimal getGlobalDeposite() {
        return globalDeposite;
    }

    public BigDecimal getGlobalWithdraw() {
        return globalWithdraw;
    }

    public int getDepositeCount() {
        return depositeCount;
    }

    public int getWithdrawCount() {
        return withdrawCount;
    }

    public int getPaymentCount() {
        return paymentCount;
    }

    public int getLocalDepositeCount() {
        return localDepositeCount;
    }

    public int getLocalWithdrawCount() {
        return localWithdrawCount;
    }

    public int getLocalPaymentCount() {
        return localPaymentCount;
    }

    public BigDecimal getExchangeLocalTurnover() {
        return exchangeLocalTurnover;
    }

    public BigDecimal getExchangeGlobalTurnover() {
        return exchangeGlobalTurnover;
    }

    public int getFmId() {
        return fmId;
    }

    public String getName() {
        return name;
    }

    /**
     * Effective minimum currency unit. A stored value equal to 99 by compareTo, so 99.00 as well,
     * yields 0.05, and so does fmId 16 when Function.isAfterRoundDate() is true; otherwise the
     * stored value is returned. Example: fmId 16 with a stored 0.01 returns 0.01 before that point
     * and 0.05 after it.
     */
    public BigDecimal getMinCurrency() {
        if(minCurrency.compareTo(new BigDecimal("99")) == 0) {
            return new BigDecimal("0.05");
        }
        if(fmId == 16 && Function.isAfterRoundDate()) {
            return new BigDecimal("0.05");
        }
        return minCurrency;
    }

    /**
     * True only when minCurrency compares equal to 99, with scale ignored; this is the same test
     * that makes getMinCurrency return 0.05.
     */
    public boolean isCash() {
        if(minCurrency.compareTo(new BigDecimal("99")) == 0) {
            return true;
        }
        return false;
    }

    public boolean isOverpay() {
        return overpay;
    }

    /**
     * Each setter updates its field and then persists all three settings, not only the one that
     * changed.
     */
    public void setName(String name) throws FmStoreToDbException {
        this.name = name;
        saveSettingsToDb();
    }

    public void setMinCurrency(BigDecimal minCurrency) throws FmStoreToDbException {
        this.minCurrency = minCurrency;
        saveSettingsToDb();
    }

    public void setOverpay(boolean overpay) throws FmStoreToDbException {
        this.overpay = overpay;
        saveSettingsToDb();
    }

    /**
     * Defaults used when a setter is not called: fmId 16, name PLATIDLO, minimum currency 0.01,
     * overpay true, and every sum and counter zero.
     */
    public static class Builder {
        FmFiscalMemory fm;
        int fmId = 16;
        String name = "PLATIDLO";
        BigDecimal minCurrency = new BigDecimal("0.01");
        BigDecimal localTurnover = BigDecimal.ZERO;
        BigDecimal globalTurnover = BigDecimal.ZERO;
        BigDecimal localDeposite = BigDecimal.ZERO;
        BigDecimal localWithdraw = BigDecimal.ZERO;
        BigDecimal globalDeposite = BigDecimal.ZERO;
        BigDecimal globalWithdraw = BigDecimal.ZERO;
        BigDecimal exchangeLocalTurnover  = BigDecimal.ZERO;
        BigDecimal exchangeGlobalTurnover  = BigDecimal.ZERO;
        int depositeCount = 0;
        int withdrawCount = 0;
        int paymentCount = 0;
        int localDepositeCount = 0;
        int localWithdrawCount = 0;
        int localPaymentCount = 0;
        boolean overpay = true;

        /**
         * fm is the one value passed here rather than through a setter.
         */
        public Builder (FmFiscalMemory fm){
            this.fm = fm;
        }

        public Builder setFmId(int fmId) {
            this.fmId = fmId;
            return this;
        }

        public Builder setExchangeLocalTurnover(BigDecimal exchangeLocalTurnover) {
            this.exchangeLocalTurnover = exchangeLocalTurnover;
            return this;
        }

        public Builder setExchangeGlobalTurnover(BigDecimal exchangeGlobalTurnover) {
            this.exchangeGlobalTurnover = exchangeGlobalTurnover;
            return this;
        }

        /**
         * The Counter setters fill the matching Count fields.
         */
        public Builder setLocalDepositeCounter(int depositeCounter) {
            this.localDepositeCount = depositeCounter;
            return this;
        }

        public Builder setLocalWithdrawCounter(int withdrawCounter) {
            this.localWithdrawCount = withdrawCounter;
            return this;
        }

        public Builder setLocalPaymentCounter(int paymentCounter) {
            this.localPaymentCount = paymentCounter;
            return this;
        }

        public Builder setDepositeCounter(int depositeCounter) {
            this.depositeCount = depositeCounter;
            return this;
        }

        public Builder setWithdrawCounter(int withdrawCounter) {
            this.withdrawCount = withdrawCounter;
            return this;
        }

        public Builder setPaymentCounter(int paymentCounter) {
            this.paymentCount = paymentCounter;
            return this;
        }

        public Builder setLocalDeposite(BigDecimal localDeposite) {
            this.localDeposite = localDeposite;
            return this;
        }

        public Builder setGlobalDeposite(BigDecimal globalDeposite) {
            this.globalDeposite = globalDeposite;
            return this;
        }

        public Builder setLocalWithdraw(BigDecimal localWithdraw) {
            this.localWithdraw = localWithdraw;
            return this;
        }

        public Builder setGlobalWithdraw(BigDecimal globalWithdraw) {
            this.globalWithdraw = globalWithdraw;
            return this;
        }

        public Builder setLocalTurnover(BigDecimal localTurnover) {
            this.localTurnover = localTurnover;
            return this;
        }

        public Builder setGlobalTurnover(BigDecimal globalTurnover) {
            this.globalTurnover = globalTurnover;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        /**
         * Takes text and parses it with new BigDecimal, so a malformed string throws
         * NumberFormatException here rather than at build.
         */
        public Builder setMinCurrency(String minCurrency) {
            this.minCurrency = new BigDecimal(minCurrency);
            return this;
        }

        public Builder setOverpay(boolean overpay) {
            this.overpay = overpay;
            return this;
        }

        /**
         * Each call makes a new PaymentMethod from the current builder values without touching the
         * database.
         */
        public PaymentMethod build() {
            return new PaymentMethod(this);
        }
    }
}
