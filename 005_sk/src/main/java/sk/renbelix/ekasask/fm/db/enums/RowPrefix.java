/*
 * Maps each prefix constant to the text placed before a column name, so one base column can be
 * repeated for each kind of entry; Rows.fullPrefixRow and fullPrefixSQL join these prefixes in the
 * order they are passed.
 */
package sk.renbelix.ekasask.fm.db.enums;

/**
 * This class is used as enumeration for columns prefixes.
 *
 */
public enum RowPrefix {
    discount("DISCOUNT_"),
    surcharge("SURCHARGE_"),
    subtotalDiscount("SUBTOTAL_DISCOUNT_"),
    subtotalSurcharge("SUBTOTAL_SURCHARGE_"),
    deposite("DEPOSITE_"),
    withdraw("WITHDRAW_"),
    itemNegative("NEGATIVE_"),
    itemVoid("VOID_"),
    itemReturn("RETURN_"),
    itemDestroy("DESTROYED_"),
    itemPackage("PACKAGE_"),
    round("ROUND_"),
    payment("PAYMENT_"),
    exchange("EXCHANGE_"),
    local("LOCAL_"),
    global("GLOBAL_"),
    value("VALUE_"),
    percent("PERCENT_"),
    invoice("INVOICE_"),
    invalidReceipt("INVALID_RECEIPT_"),
    ;
    /**
     * Literal prefix text, which always ends with an underscore.
     */
    private String row;

    RowPrefix(String row) {
        this.row = row;
    }

    public String row() {
        return row;
    }
}
