/*
 * Names the database tables as constants; table() returns the exact name to pass into the
 * SQL-building methods of SQLiteDatabase.
 */
package sk.renbelix.ekasask.fm.db.enums;

/**
 * Class containing all tables used in database.
 *
 */
public enum Tables {
    fmStates("FM_STATES"),
    fmData("FM_DATA"),
    fmVats("FM_VATS"),
    fmPayments("FM_PAYMENTS"),
    fmGlobals("FM_GLOBALS"),
    fmJournal("FM_JOURNAL"),
    fmShedule("FM_SHEDULE");
    String table;

    Tables(String table) {
        this.table = table;
    }

    public String table() {
        return table;
    }
}
