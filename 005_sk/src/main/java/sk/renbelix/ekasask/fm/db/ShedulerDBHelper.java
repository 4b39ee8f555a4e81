/*
 * Creates and migrates the single database file that holds the schedule table. onCreate builds the
 * table, and onUpgrade adds columns through falling-through version steps inside one transaction.
 * Unlike FmDBHelper, both callbacks print failures and do not rethrow them.
 */
package sk.renbelix.ekasask.fm.db;

import java.sql.SQLException;

import sk.renbelix.ekasask.fm.db.enums.Rows;
import sk.renbelix.ekasask.fm.db.enums.Tables;
import sk.renbelix.ekasask.fm.db.helpers.SQLiteDatabase;
import sk.renbelix.ekasask.fm.db.helpers.SQLiteOpenHelper;

public class ShedulerDBHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "ShedulerDb.db";
    private static final int VERSION = 102;
    private static final String ENCODING_UTF8 = "PRAGMA encoding = 'UTF-8'";
    private static final String FOREIGN_KEYS_ENABLE = "PRAGMA foreign_keys = ON;";

    public ShedulerDBHelper() {
        super(DB_NAME, VERSION, false);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
       try {
            db.execSQL(FOREIGN_KEYS_ENABLE);
            db.execSQL(ENCODING_UTF8);
            db.execSQL(DbConstructors.CREATE_DB_SHEDULE);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            db.beginTransaction();
            // cases fall through so every later migration is applied as well
            switch (oldVersion) {
                case 100:
                    db.execSQL("ALTER TABLE " + Tables.fmShedule.table() + " ADD " + Rows.shedulerDevice.fullSQL());
                    db.execSQL("ALTER TABLE " + Tables.fmShedule.table() + " ADD " + Rows.shedulerEvent.fullSQL());
                    db.execSQL("ALTER TABLE " + Tables.fmShedule.table() + " ADD " + Rows.shedulerActive.fullSQL());
                    // Existing rows get the new device column filled from the shedulerDeviceID
                    // column of the same row, so loadShedules can filter older rows by device.
                    db.execSQL("UPDATE " + Tables.fmShedule.table() + " SET " + Rows.shedulerDevice.row() + " = " + Rows.shedulerDeviceID.row());
                case 101:
                    db.execSQL("ALTER TABLE " + Tables.fmShedule.table() + " ADD " + Rows.shedulerType.fullSQL());
                    db.execSQL("ALTER TABLE " + Tables.fmShedule.table() + " ADD " + Rows.shedulerData.fullSQL());
                default:
                    break;
            }
            // The oldest handled version is 100. From 101 only the type and data columns are
            // added; any other version only gets the version set.
            db.setVersion(newVersion);
            db.success();
            db.endTransaction();
        } catch (SQLException e) {
            // The transaction ends without success and the error is only printed, so onUpgrade
            // returns normally to the superclass.
            db.endTransaction();
            e.printStackTrace();
        }

    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.setVersion(newVersion);
    }
}
