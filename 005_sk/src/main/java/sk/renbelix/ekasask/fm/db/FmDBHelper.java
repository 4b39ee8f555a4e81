/*
 * Creates and migrates an SQLite database, one file per integer key given to the first
 * constructor, holding states, data, VAT levels, payment types, globals and a journal. The
 * superclass drives the callbacks. onCreate builds the schema and seeds the defaults through
 * insertVat and insertPayment. onUpgrade steps an older schema forward inside one transaction, and
 * onDowngrade only records the new version. onUpgrade reuses insertVat, so an upgraded database
 * gains VAT rows that onCreate also seeds, with the same rate, type and zeroed amounts.
 */
package sk.renbelix.ekasask.fm.db;

import java.math.BigDecimal;
import java.sql.SQLException;

import sk.renbelix.ekasask.enumeration.VAT_TYPE;
import sk.renbelix.ekasask.fm.db.enums.RowPrefix;
import sk.renbelix.ekasask.fm.db.enums.Rows;
import sk.renbelix.ekasask.fm.db.enums.Tables;
import sk.renbelix.ekasask.fm.db.helpers.SQLiteDatabase;
import sk.renbelix.ekasask.fm.db.helpers.SQLiteOpenHelper;

public class FmDBHelper extends SQLiteOpenHelper {

    /**
     * Format pattern for the file name; the int constructor fills it in, so fm 3 opens FmDb_3.db.
     */
    private static final String DB_NAME = "FmDb_%d.db";
    /**
     * Schema version handed to the superclass; it is one above the highest case in onUpgrade
     * (107), so a new schema step goes in a new case after 107 together with a raise of this
     * value.
     */
    private static final int VERSION = 108;
    private static final String ENCODING_UTF8 = "PRAGMA encoding = 'UTF-8'";
    private static final String FOREIGN_KEYS_ENABLE = "PRAGMA foreign_keys = ON;";

    /**
     * Package-private; each distinct fm value gives its own database file, and the third
     * superclass argument is false.
     */
    FmDBHelper(int fm) {
        super(String.format(DB_NAME, fm), VERSION, false);
    }

    /**
     * Uses the given path unchanged as the name and passes true instead of false as the third
     * superclass argument.
     */
    FmDBHelper(String path) {
        super(path, VERSION, true);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
       try {
            db.execSQL(FOREIGN_KEYS_ENABLE);
            db.execSQL(ENCODING_UTF8);
            db.execSQL(DbConstructors.CREATE_DB_FM_STATES);
            db.execSQL(DbConstructors.CREATE_DB_FM_DATA);
            db.execSQL(DbConstructors.CREATE_DB_VAT_DATA);
            db.execSQL(DbConstructors.CREATE_DB_PAYMENT_DATA);
            db.execSQL(DbConstructors.CREATE_DB_GLOBALS_DATA);
            db.execSQL(DbConstructors.CREATE_DB_JOURNAL_DATA);
            db.execSQL(DbConstructors.INSERT_DB_FM_STATES);
            db.execSQL(DbConstructors.INSERT_DB_FM_DATA);
            // Nine VAT levels are seeded: A, B, C and X carry a rate and a type, while D, E, F, G
            // and H get a null rate and a null type.
            insertVat(db, 'A', 20, VAT_TYPE.BASED);
            insertVat(db, 'B', 10, VAT_TYPE.REDUCED);
            insertVat(db, 'C', 0, VAT_TYPE.FREE);
            insertVat(db, 'D', null, null);
            insertVat(db, 'E', null, null);
            insertVat(db, 'X', 0, VAT_TYPE.FREE);
            insertVat(db, 'F', null, null);
            insertVat(db, 'G', null, null);
            insertVat(db, 'H', null, null);
            // Payment ids run from 1 to 8 and then 16; each starts with a minimum unit of 0.01,
            // and the last flag is false for ids 1 to 3 and true for the rest.
            insertPayment(db, 1, "Karta", new BigDecimal("0.01"), false);
            insertPayment(db, 2, "Šek", new BigDecimal("0.01"), false);
            insertPayment(db, 3, "Stravné lí", new BigDecimal("0.01"), false);
            insertPayment(db, 4, "Zahr.mena", new BigDecimal("0.01"), true);
            insertPayment(db, 5, "PLATIDLO 5", new BigDecimal("0.01"), true);
            insertPayment(db, 6, "PLATIDLO 6", new BigDecimal("0.01"), true);
            insertPayment(db, 7, "PLATIDLO 7", new BigDecimal("0.01"), true);
            insertPayment(db, 8, "PLATIDLO 8", new BigDecimal("0.01"), true);
            insertPayment(db, 16, "Hotovosť", new BigDecimal("0.01"), true);
            db.execSQL(DbConstructors.INSERT_DB_GLOBALS);
        } catch (SQLException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds one INSERT for the VAT table. The level char is quoted and the rate is appended as
     * is, so a null Integer becomes the SQL keyword null; a null type is written as null, and a
     * non-null one is quoted by enum name. Example: ('D', null, null) gives VALUES
     * ('D',null,null,'0.00',...), with all six local and global VAT, base and total columns at
     * '0.00'.
     */
    private void insertVat(SQLiteDatabase db, char level, Integer vat, VAT_TYPE type) throws SQLException {
        db.execSQL("INSERT INTO " + Tables.fmVats.table() + "(" + Rows.IdChar.row() + ","
                + Rows.VATValue.row() + "," + Rows.VATType.row() + "," + Rows.VAT.fullPrefixRow(RowPrefix.local) + "," + Rows.VAT.fullPrefixRow(RowPrefix.global) + ","
                + Rows.Base.fullPrefixRow(RowPrefix.local) + ","
                + Rows.Base.fullPrefixRow(RowPrefix.global) + "," + Rows.Total.fullPrefixRow(RowPrefix.local) + "," + Rows.Total.fullPrefixRow(RowPrefix.global)
                + ") VALUES ('" + level + "'," + vat + "," + (type == null ? "null" : ("'" + type.name() + "'")) + ",'0.00','0.00','0.00','0.00','0.00','0.00');");


    }

    /**
     * Inserts one payment row: the id, the name, the minimum unit as text from BigDecimal.toString
     * (0.01 gives '0.01') and the flag as 1 or 0. Then come eight totals at '0.00' and six
     * counters at 0, in the same order as the column list, so a column added there needs its value
     * added at the same position.
     */
    private void insertPayment(SQLiteDatabase db, int id, String name,
                               BigDecimal coin, boolean overpay) throws SQLException {
        db.execSQL("INSERT INTO " + Tables.fmPayments.table() + "("
                + Rows.FmId.row() + "," + Rows.PaymentName.row() + ","
                + Rows.PaymentMinCurrency.row() + "," + Rows.PaymentOverpay.row() + ","
                + Rows.Total.fullPrefixRow(RowPrefix.local) + ","
                + Rows.Total.fullPrefixRow(RowPrefix.global) + ","
                + Rows.Total.fullPrefixRow(RowPrefix.exchange, RowPrefix.local) + ","
                + Rows.Total.fullPrefixRow(RowPrefix.exchange, RowPrefix.global) + ","
                + Rows.Total.fullPrefixRow(RowPrefix.deposite, RowPrefix.local) + ","
                + Rows.Total.fullPrefixRow(RowPrefix.deposite, RowPrefix.global) + ","
                + Rows.Total.fullPrefixRow(RowPrefix.withdraw, RowPrefix.local) + ","
                + Rows.Total.fullPrefixRow(RowPrefix.withdraw, RowPrefix.global) + ","
                + Rows.Counter.fullPrefixRow(RowPrefix.local) + ","
                + Rows.Counter.fullPrefixRow(RowPrefix.global) + ","
                + Rows.Counter.fullPrefixRow(RowPrefix.deposite, RowPrefix.local) + ","
                + Rows.Counter.fullPrefixRow(RowPrefix.deposite, RowPrefix.global) + ","
                + Rows.Counter.fullPrefixRow(RowPrefix.withdraw, RowPrefix.local) + ","
                + Rows.Counter.fullPrefixRow(RowPrefix.withdraw, RowPrefix.global)
                + ") VALUES (" + id
                + ",'" + name + "','" + coin.toString() + "'," + (overpay ? "1" : "0")
                + ",'0.00','0.00','0.00','0.00','0.00','0.00','0.00','0.00',0,0,0,0,0,0);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // All steps, the version change and the commit share one transaction, so a failed ALTER
        // leaves both the schema and the stored version as they were.
        try {
            db.beginTransaction();
            // cases fall through so every later migration is applied as well
            switch (oldVersion) {
                case 100:
                    db.execSQL("ALTER TABLE " + Tables.fmStates.table() + " ADD " + Rows.fmGPDepositeOverhaul.fullSQL() + " DEFAULT 0");
                    db.execSQL("ALTER TABLE " + Tables.fmData.table() + " ADD " + Rows.fmDisplayType.fullSQL() + " DEFAULT 0");
                case 101:
                    db.execSQL("ALTER TABLE " + Tables.fmData.table() + " ADD " + Rows.fmLicence.fullSQL() + " DEFAULT NULL");
                    db.execSQL("ALTER TABLE " + Tables.fmData.table() + " ADD " + Rows.fmSuperFooter.fullSQL() + " DEFAULT ''");
                    // Existing journal rows get this nine-field default in the new column.
                    db.execSQL("ALTER TABLE " + Tables.fmJournal.table() + " ADD " + Rows.recapitulation.fullSQL() + " DEFAULT '0;0;0;0;0;0;0;0;0'");
                case 102:
                    db.execSQL("ALTER TABLE " + Tables.fmData.table() + " ADD " + Rows.fmReceiptRound.fullSQL() + " DEFAULT '0.00'");
                    db.execSQL("ALTER TABLE " + Tables.fmData.table() + " ADD " + Rows.fmReceiptRoundNegative.fullSQL() + " DEFAULT '0.00'");
                    db.execSQL("ALTER TABLE " + Tables.fmData.table() + " ADD " + Rows.fmReceiptRoundNegativeCount.fullSQL() + " DEFAULT 0");
                    db.execSQL("ALTER TABLE " + Tables.fmData.table() + " ADD " + Rows.fmReceiptRoundPositive.fullSQL() + " DEFAULT '0.00'");
                    db.execSQL("ALTER TABLE " + Tables.fmData.table() + " ADD " + Rows.fmReceiptRoundPositiveCount.fullSQL() + " DEFAULT 0");
                case 103:
                    db.execSQL("ALTER TABLE " + Tables.fmJournal.table() + " ADD " + Rows.round.fullSQL() + " DEFAULT '0.00'");
                case 104:
                    db.execSQL("ALTER TABLE " + Tables.fmJournal.table() + " ADD " + Rows.paymentRecapitulation.fullSQL() + " DEFAULT '0;0;0;0;0;0;0;0;0;0'");
                case 105:
                    // Adds the X level that onCreate also seeds, so a database migrated from 105
                    // or earlier holds it too.
                    insertVat(db, 'X', 0, VAT_TYPE.FREE);
                case 106:
                    db.execSQL("ALTER TABLE " + Tables.fmStates.table() + " ADD " + Rows.fmGPAutoCut.fullSQL() + " DEFAULT 0");
                    // The four package columns, a total and a counter each for local and global,
                    // default to '0.00' and 0, as the other totals and counters do.
                    db.execSQL("ALTER TABLE " + Tables.fmGlobals.table() + " ADD " + Rows.Total.fullPrefixRow(RowPrefix.itemPackage, RowPrefix.local) + " DEFAULT '0.00'");
                    db.execSQL("ALTER TABLE " + Tables.fmGlobals.table() + " ADD " + Rows.Counter.fullPrefixRow(RowPrefix.itemPackage, RowPrefix.local) + " DEFAULT 0");
                    db.execSQL("ALTER TABLE " + Tables.fmGlobals.table() + " ADD " + Rows.Total.fullPrefixRow(RowPrefix.itemPackage, RowPrefix.global) + " DEFAULT '0.00'");
                    db.execSQL("ALTER TABLE " + Tables.fmGlobals.table() + " ADD " + Rows.Counter.fullPrefixRow(RowPrefix.itemPackage, RowPrefix.global) + " DEFAULT 0");
                case 107:
                    // Adds F, G and H with a null rate and a null type, matching the rows onCreate
                    // seeds.
                    insertVat(db, 'F', null, null);
                    insertVat(db, 'G', null, null);
                    insertVat(db, 'H', null, null);
                default:
                    break;
            }
            // Setting newVersion here, before success, keeps the version change in the same
            // transaction as the steps.
            db.setVersion(newVersion);
            db.success();
            db.endTransaction();
        } catch (SQLException e) {
            // On failure endTransaction runs without success, which rolls the steps back; the
            // error is printed and then thrown on to the caller.
            db.endTransaction();
            e.printStackTrace();
            throw new RuntimeException(e);
        }

    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the stored version is lowered; tables and columns added by later versions stay in
        // place.
        db.setVersion(newVersion);
    }
}
