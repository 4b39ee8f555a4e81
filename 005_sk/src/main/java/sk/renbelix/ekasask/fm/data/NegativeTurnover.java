/*
 * Keeps running totals and counts for six kinds of adjusting turnover: void, return, negative,
 * destroyed, round and package. Each instance keeps one set for either global or local scope and
 * mirrors its changes into the fmGlobals table of the fiscal memory's database. Instances come
 * from the nested Builder, which starts every total at BigDecimal.ZERO and every count at zero.
 * Each append method updates one category and saves only that category's rows, tilt merges another
 * instance and saves every category, and reset zeroes the state and saves it. Fields are changed
 * in memory before the save, so if saveData throws, memory already holds the new figures while the
 * table may not.
 */
package sk.renbelix.ekasask.fm.data;

import java.math.BigDecimal;
import java.sql.SQLException;

import sk.renbelix.ekasask.fm.FmFiscalMemory;
import sk.renbelix.ekasask.fm.common.FmStoreToDbException;
import sk.renbelix.ekasask.fm.db.enums.RowPrefix;
import sk.renbelix.ekasask.fm.db.enums.Rows;
import sk.renbelix.ekasask.fm.db.enums.Tables;
import sk.renbelix.ekasask.fm.db.helpers.ContentValues;

public class NegativeTurnover {

    /**
     * Used only through getDbSource() so that each mutator can save its rows.
     */
    private FmFiscalMemory fm;
    /**
     * Fixed at construction; picks RowPrefix.global or RowPrefix.local, so the same fmGlobals
     * table can hold two separate sets of rows.
     */
    private boolean global;
    /**
     * Grown only with BigDecimal.add; a null passed to a Builder setter would make the first add
     * or toString here throw NullPointerException.
     */
    private BigDecimal voidValue, returnValue, negativeValue, destroyedValue, roundValue, packageValue;
    /**
     * Each append raises its count by exactly one, whatever the amount; these are plain ints, so
     * sums past Integer.MAX_VALUE wrap to negative.
     */
    private int voidCount, returnCount, negativeCount, destroyedCount, roundCount, packageCount;

    /**
     * Copies the builder's fields as they are and writes nothing to the database; only the
     * mutators below save.
     */
    public NegativeTurnover(Builder builder) {
        fm = builder.fm;
        global = builder.global;
        voidValue = builder.voidValue;
        returnValue = builder.returnValue;
        negativeValue = builder.negativeValue;
        destroyedValue = builder.destroyedValue;
        roundValue = builder.roundValue;
        packageValue = builder.packageValue;
        voidCount = builder.voidCount;
        returnCount = builder.returnCount;
        negativeCount = builder.negativeCount;
        destroyedCount = builder.destroyedCount;
        roundCount = builder.roundCount;
        packageCount = builder.packageCount;
    }

    public BigDecimal getVoidValue() {
        return voidValue;
    }

    public BigDecimal getReturnValue() {
        return returnValue;
    }

    public BigDecimal getNegativeValue() {
        return negativeValue;
    }

    public BigDecimal getDestroyedValue() {
        return destroyedValue;
    }

    public BigDecimal getRoundValue() {
        return roundValue;
    }

    public BigDecimal getPackageValue() {
        return packageValue;
    }

    public int getVoidCount() {
        return voidCount;
    }

    public int getReturnCount() {
        return returnCount;
    }

    public int getNegativeCount() {
        return negativeCount;
    }

    public int getDestroyedCount() {
        return destroyedCount;
    }

    public int getRoundCount() {
        return roundCount;
    }

    public int getPackageCount() {
        return packageCount;
    }

    /**
     * The parameter is a NegativeTurnover despite its name; its totals and counts replace this
     * object's, while this object's fm and global stay, so rows are written under this object's
     * scope.
     */
    private void resetData(NegativeTurnover builder) throws FmStoreToDbException{
        this.voidValue = builder.voidValue;
        this.returnValue = builder.returnValue;
        this.negativeValue = builder.negativeValue;
        this.destroyedValue = builder.destroyedValue;
        this.roundValue = builder.roundValue;
        this.packageValue = builder.packageValue;
        this.voidCount = builder.voidCount;
        this.returnCount = builder.returnCount;
        this.negativeCount = builder.negativeCount;
        this.destroyedCount = builder.destroyedCount;
        this.roundCount = builder.roundCount;
        this.packageCount = builder.packageCount;

        try {
            ContentValues values = new ContentValues();
            // Rows are keyed by combining Total or Counter with the category prefix and this scope
            // prefix, so global and local figures never share a row.
            RowPrefix prefix =
                    global ? RowPrefix.global : RowPrefix.local;
            // Totals are stored as BigDecimal.toString() text and counts as ints.
            values.put(Rows.Total.fullPrefixRow(RowPrefix.itemVoid, prefix), voidValue.toString());
            values.put(Rows.Total.fullPrefixRow(RowPrefix.itemReturn, prefix), returnValue.toString());
            values.put(Rows.Total.fullPrefixRow(RowPrefix.itemNegative, prefix), negativeValue.toString());
            values.put(Rows.Total.fullPrefixRow(RowPrefix.itemDestroy, prefix), destroyedValue.toString());
            values.put(Rows.Total.fullPrefixRow(RowPrefix.round, prefix), roundValue.toString());
            values.put(Rows.Total.fullPrefixRow(RowPrefix.itemPackage, prefix), packageValue.toString());
            values.put(Rows.Counter.fullPrefixRow(RowPrefix.itemVoid, prefix), voidCount);
            values.put(Rows.Counter.fullPrefixRow(RowPrefix.itemReturn, prefix), returnCount);
            values.put(Rows.Counter.fullPrefixRow(RowPrefix.itemNegative, prefix), negativeCount);
            values.put(Rows.Counter.fullPrefixRow(RowPrefix.itemDestroy, prefix), destroyedCount);
            values.put(Rows.Counter.fullPrefixRow(RowPrefix.round, prefix), roundCount);
            values.put(Rows.Counter.fullPrefixRow(RowPrefix.itemPackage, prefix), roundCount);

            // All rows go to saveData in one call with one ContentValues.
            fm.getDbSource().saveData(Tables.fmGlobals.table(), values);

        } catch (SQLException e) {
            // SQLException is wrapped so callers only handle FmStoreToDbException.
            throw new FmStoreToDbException(e);
        }
    }

    /**
     * Adds returns and voids; returns of 5.00 and voids of 2.50 give 7.50.
     */
    public BigDecimal getAllNegativeTotal(){
        return returnValue.add(voidValue);
    }

    /**
     * Same pairing as getAllNegativeTotal, applied to counts: 3 returns plus 2 voids give 5.
     */
    public int getAllNegativeCount() {
        return returnCount+voidCount;
    }

    /**
     * Subtracts the negative total from the package total, while getAllPackageCount adds the two
     * counts: package 10.00 with count 4 and negative 3.00 with count 2 give 7.00 and 6.
     */
    public BigDecimal getAllPackageTotal(){
        return packageValue.subtract(negativeValue);
    }

    public int getAllPackageCount() {
        return packageCount+negativeCount;
    }

    /**
     * Adds appendValue to the package total and counts one more entry. A negative amount lowers
     * the total yet still raises the count, so a package of 2.00 followed by -0.50 leaves total
     * 1.50 and count 2.
     */
    public void appendPackageValue(BigDecimal appendValue) throws FmStoreToDbException {
        this.packageValue = packageValue.add(appendValue);
        this.packageCount++;

        try{
            ContentValues values = new ContentValues();
            RowPrefix prefix =
                    global ? RowPrefix.global : RowPrefix.local;
            // Only this category's total and counter are written; the other rows in the table are
            // left as they were.
            values.put(Rows.Total.fullPrefixRow(RowPrefix.itemPackage, prefix), packageValue.toString());
            values.put(Rows.Counter.fullPrefixRow(RowPrefix.itemPackage, prefix), packageCount);

            fm.getDbSource().saveData(Tables.fmGlobals.table(), values);
        } catch (SQLException e) {
            throw new FmStoreToDbException(e);
        }
    }

    /**
     * Same pattern as appendPackageValue for voids: add the amount, count one, then save the void
     * total and counter rows.
     */
    public void appendVoidValue(BigDecimal appendValue) throws FmStoreToDbException {
        this.voidValue = voidValue.add(appendValue);
        this.voidCount++;

        try{
            ContentValues values = new ContentValues();
            RowPrefix prefix =
                    global ? RowPrefix.global : RowPrefix.local;
            values.put(Rows.Total.fullPrefixRow(RowPrefix.itemVoid, prefix), voidValue.toString());
            values.put(Rows.Counter.fullPrefixRow(RowPrefix.itemVoid, prefix), voidCount);

            fm.getDbSource().saveData(Tables.fmGlobals.table(), values);
        } catch (SQLException e) {
            throw new FmStoreToDbException(e);
        }
    }

    /**
     * Same pattern for returns; the result feeds getAllNegativeTotal and getAllNegativeCount.
     */
    public void appendReturnValue(BigDecimal appendValue) throws FmStoreToDbException {
        this.returnValue = returnValue.add(appendValue);
        this.returnCount++;

        try{
            ContentValues values = new ContentValues();
            RowPrefix prefix =
                    global ? RowPrefix.global : RowPrefix.local;
            values.put(Rows.Total.fullPrefixRow(RowPrefix.itemReturn, prefix), returnValue.toString());
            values.put(Rows.Counter.fullPrefixRow(RowPrefix.itemReturn, prefix), returnCount );

            fm.getDbSource().saveData(Tables.fmGlobals.table(), values);
        } catch (SQLException e) {
            throw new FmStoreToDbException(e);
        }
    }

    /**
     * Same pattern for negative items; the result feeds both getAllNegativeTotal and the
     * subtraction in getAllPackageTotal.
     */
    public void appendNegativeValue(BigDecimal appendValue) throws FmStoreToDbException {
        this.negativeValue = negativeValue.add(appendValue);
        this.negativeCount++;

        try{
            ContentValues values = new ContentValues();
        RowPrefix prefix =
                global ? RowPrefix.global : RowPrefix.local;
            values.put(Rows.Total.fullPrefixRow(RowPrefix.itemNegative, prefix), negativeValue.toString());
            values.put(Rows.Counter.fullPrefixRow(RowPrefix.itemNegative, prefix), negativeCount);

            fm.getDbSource().saveData(Tables.fmGlobals.table(), values);
        } catch (SQLException e) {
            throw new FmStoreToDbException(e);
        }
    }

    /**
     * Same pattern for destroyed items, which none of the getAll methods include.
     */
    public void appendDestroyedValue(BigDecimal appendValue) throws FmStoreToDbException {
        this.destroyedValue = destroyedValue.add(appendValue);
        this.destroyedCount++;

        try{
            ContentValues values = new ContentValues();
        RowPrefix prefix =
                global ? RowPrefix.global : RowPrefix.local;
            values.put(Rows.Total.fullPrefixRow(RowPrefix.itemDestroy, prefix), destroyedValue.toString());
            values.put(Rows.Counter.fullPrefixRow(RowPrefix.itemDestroy, prefix), destroyedCount);

            fm.getDbSource().saveData(Tables.fmGlobals.table(), values);
        } catch (SQLException e) {
            throw new FmStoreToDbException(e);
        }
    }

    /**
     * Same pattern for rounding amounts; each call counts as one rounding whatever its sign.
     */
    public void appendRoundValue(BigDecimal appendValue) throws FmStoreToDbException {
        this.roundValue = roundValue.add(appendValue);
        this.roundCount++;

        try{
            ContentValues values = new ContentValues();
        RowPrefix prefix =
                global ? RowPrefix.global : RowPrefix.local;
            values.put(Rows.Total.fullPrefixRow(RowPrefix.round, prefix), roundValue.toString());
            values.put(Rows.Counter.fullPrefixRow(RowPrefix.round, prefix), roundCount);

            fm.getDbSource().saveData(Tables.fmGlobals.table(), values);
        } catch (SQLException e) {
            throw new FmStoreToDbException(e);
        }
    }

    /**
     * Adds every total and count of tiltValue into this object; tiltValue's own fm and global are
     * not used and tiltValue is not changed. With this void 5.00 and count 2, and tiltValue void
     * 1.00 and count 1, void becomes 6.00 and count 3.
     */
    public void tilt(NegativeTurnover tiltValue) throws FmStoreToDbException {
        this.voidValue = voidValue.add(tiltValue.voidValue);
        this.returnValue = returnValue.add(tiltValue.returnValue);
        this.negativeValue = negativeValue.add(tiltValue.negativeValue);
        this.destroyedValue = destroyedValue.add(tiltValue.destroyedValue);
        this.roundValue = roundValue.add(tiltValue.roundValue);
        this.packageValue = packageValue.add(tiltValue.packageValue);

        this.voidCount += tiltValue.voidCount;
        this.returnCount += tiltValue.returnCount;
        this.negativeCount += tiltValue.negativeCount;
        this.destroyedCount += tiltValue.destroyedCount;
        this.roundCount += tiltValue.roundCount;
        this.packageCount += tiltValue.packageCount;

        try{
            ContentValues values = new ContentValues();
        RowPrefix prefix =
                global ? RowPrefix.global : RowPrefix.local;
            // All twelve rows are rewritten with the new sums, unlike the append methods, which
            // write two.
            values.put(Rows.Total.fullPrefixRow(RowPrefix.itemVoid, prefix), voidValue.toString());
            values.put(Rows.Counter.fullPrefixRow(RowPrefix.itemVoid, prefix), voidCount);
            values.put(Rows.Total.fullPrefixRow(RowPrefix.itemReturn, prefix), returnValue.toString());
            values.put(Rows.Counter.fullPrefixRow(RowPrefix.itemReturn, prefix), returnCount);
            values.put(Rows.Total.fullPrefixRow(RowPrefix.itemNegative, prefix), negativeValue.toString());
            values.put(Rows.Counter.fullPrefixRow(RowPrefix.itemNegative, prefix), negativeCount);
            values.put(Rows.Total.fullPrefixRow(RowPrefix.itemDestroy, prefix), destroyedValue.toString());
            values.put(Rows.Counter.fullPrefixRow(RowPrefix.itemDestroy, prefix), destroyedCount);
            values.put(Rows.Total.fullPrefixRow(RowPrefix.round, prefix), roundValue.toString());
            values.put(Rows.Counter.fullPrefixRow(RowPrefix.round, prefix), roundCount);
            values.put(Rows.Total.fullPrefixRow(RowPrefix.itemPackage, prefix), packageValue.toString());
            values.put(Rows.Counter.fullPrefixRow(RowPrefix.itemPackage, prefix), packageCount);

            fm.getDbSource().saveData(Tables.fmGlobals.table(), values);
        } catch (SQLException e) {
            throw new FmStoreToDbException(e);
        }
    }

    /**
     * Builds a zeroed instance with the same fm and scope, then resetData copies its zeros in and
     * saves them; the throwaway instance is never saved itself.
     */
    public void reset() throws FmStoreToDbException{
        resetData(new Builder(fm, global).build());
    }

    /**
     * Fields are package-private so the NegativeTurnover constructor can read them directly.
     */
    public static class Builder{

        /**
         * Both fm and global come only from the constructor; there are no setters for them.
         */
        FmFiscalMemory fm;
        boolean global;
        /**
         * Defaults to zero so an instance built without setters can be used for add at once.
         */
        BigDecimal voidValue = BigDecimal.ZERO,
                   returnValue = BigDecimal.ZERO,
                   negativeValue = BigDecimal.ZERO,
                   destroyedValue = BigDecimal.ZERO,
                   roundValue = BigDecimal.ZERO,
                   packageValue = BigDecimal.ZERO;

        /**
         * voidCount has no initializer but, as an int field, still starts at 0, like the others.
         */
        int voidCount, returnCount = 0, negativeCount = 0, destroyedCount = 0, roundCount = 0, packageCount = 0;

        /**
         * Only fm and scope are required; every other figure is optional and defaults to zero.
         */
        public Builder(FmFiscalMemory fm, boolean global) {
            this.fm = fm;
            this.global = global;
        }

        /**
         * Each setter stores its argument without any check, null or negative included, and
         * returns this so calls can be chained.
         */
        public Builder setVoidValue(BigDecimal voidValue) {
            this.voidValue = voidValue;
            return this;
        }

        public Builder setReturnValue(BigDecimal returnValue) {
            this.returnValue = returnValue;
            return this;
        }

        public Builder setNegativeValue(BigDecimal negativeValue) {
            this.negativeValue = negativeValue;
            return this;
        }

        public Builder setDestroyedValue(BigDecimal destroyedValue) {
            this.destroyedValue = destroyedValue;
            return this;
        }

        public Builder setRoundValue(BigDecimal roundValue) {
            this.roundValue = roundValue;
            return this;
        }

        public Builder setPackageValue(BigDecimal packageValue) {
            this.packageValue = packageValue;
            return this;
        }

        public Builder setVoidCount(int voidCount) {
            this.voidCount = voidCount;
            return this;
        }

        public Builder setReturnCount(int returnCount) {
            this.returnCount = returnCount;
            return this;
        }

        public Builder setNegativeCount(int negativeCount) {
            this.negativeCount = negativeCount;
            return this;
        }

        public Builder setDestroyedCount(int destroyedCount) {
            this.destroyedCount = destroyedCount;
            return this;
        }

        public Builder setRoundCount(int roundCount) {
            this.roundCount = roundCount;
            return this;
        }

        public Builder setPackageCount(int packageCount) {
            this.packageCount = packageCount;
            return this;
        }

        /**
         * Builds only an in-memory object; the database is untouched until a mutator or reset is
         * called on it.
         */
        public NegativeTurnover build(){
            return new NegativeTurnover(this);
        }

    }

}
