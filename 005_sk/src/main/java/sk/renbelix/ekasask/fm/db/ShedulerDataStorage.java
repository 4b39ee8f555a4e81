/*
 * Reads and writes schedule rows through ShedulerDBHelper. open must be called first, because
 * database stays null until it is assigned there, and every query method uses it. saveData decides
 * between update and insert by first querying with the same filter, and an insert gets its id from
 * getNextShedulerId as the current maximum plus one. loadShedules maps each row, by column
 * position, into a DbShedulerData.
 */
package sk.renbelix.ekasask.fm.db;

import java.sql.SQLException;
import java.util.ArrayList;

import sk.renbelix.ekasask.fm.db.enums.Rows;
import sk.renbelix.ekasask.fm.db.enums.Tables;
import sk.renbelix.ekasask.fm.db.helpers.ContentValues;
import sk.renbelix.ekasask.fm.db.helpers.Cursor;
import sk.renbelix.ekasask.fm.db.helpers.SQLiteDatabase;
import sk.renbelix.ekasask.fm.db.holder.DbShedulerData;

public class ShedulerDataStorage {

    private ShedulerDBHelper dbHelper;
    private SQLiteDatabase database;

    public ShedulerDataStorage() {
        dbHelper = new ShedulerDBHelper();
    }

    public boolean open() {
        if (dbHelper != null) {
            database = dbHelper.getWritableDatabase();
            return true;
        }
        return false;
    }

    /**
     * Returns false before open; afterwards it reports whatever isOpen returns, since close does
     * not clear the field.
     */
    public boolean isDbOK() {
        if (database == null) {
            return false;
        }
        return database.isOpen();
    }

    public void close() {
        if (dbHelper != null) {
            dbHelper.close();
        }
    }

    /**
     * An SQL MAX over the id column yields one row even for an empty table, with a null value in
     * that case. The result is therefore 1 for no rows and max + 1 otherwise; ids 3 and 7 give 8.
     */
    public int getNextShedulerId() throws SQLException {
        Cursor cursor = database.query(Tables.fmShedule.table(), new String[]{"MAX (" + Rows.shedulerDeviceID.row() + ")"}, null, null, null, null, null);
        int shedulerId = 0;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            if (cursor.getInt(0) != null) {
                shedulerId = cursor.getInt(0) + 1;
            } else {
                shedulerId++;
            }
        } else {
            shedulerId++;
        }
        if (cursor != null) {
            cursor.close();
        }
        return shedulerId;
    }

    public void deleteData(final String tableName, String where) throws SQLException {
        database.delete(tableName, where);
    }

    /**
     * Passes a null filter, so the existence check and any update run with no WHERE condition.
     */
    public void saveData(String tableName, ContentValues data) throws SQLException {
        saveData(tableName, data, null);
    }

    /**
     * If the filter matches at least one row, the update uses the same filter with data. If none
     * match, the row is inserted with a fresh id.
     */
    public void saveData(String tableName, ContentValues data, String where) throws SQLException {
        Cursor cursor = null;
        try {
            cursor = database.query(tableName, null, where, null, null, null, null);
            if (cursor.getCount() != 0) {
                long id = database.update(tableName, data, where);
                // A result of -1 is turned into an SQLException with the message "No update".
                if (id == -1) {
                    throw new SQLException("No update");
                }
            } else {
                // The id is put into the caller's ContentValues object, so that object carries the
                // id key after the call.
                data.put(Rows.shedulerDeviceID.row(), getNextShedulerId());
                database.insertOrThrow(tableName, null, data);
            }
        } catch (SQLException e) {
            throw e;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * A null device loads every row; otherwise only rows whose device column equals the given
     * number are loaded.
     */
    public ArrayList<DbShedulerData> loadShedules(Long device) throws SQLException {
        ArrayList<DbShedulerData> shedules = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = database.query(Tables.fmShedule.table(), null, device == null ? null : (Rows.shedulerDevice.row() + " = " + device), null, null, null, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // Columns are read by position, so this relies on the table's column order.
                    // Positions 9 to 13 follow the order in which onUpgrade appends device, event,
                    // active, type and data, and a flag column counts as true only when its stored
                    // value is 1.
                    DbShedulerData temp = new DbShedulerData();
                    temp.setSchedulerId(cursor.getInt(0));
                    temp.setEmail(cursor.getString(1));
                    temp.setBackupEmail(cursor.getString(2));
                    temp.setDu(cursor.getInt(3)==1);
                    temp.setPPEKK(cursor.getInt(4)==1);
                    temp.setTime(cursor.getString(5));
                    temp.setRepeat(cursor.getInt(6));
                    temp.setDelay(cursor.getInt(7));
                    temp.setSmtp(cursor.getString(8));
                    temp.setDeviceId(cursor.getInt(9));
                    temp.setEvent(DbShedulerData.Event.getEvent(cursor.getInt(10)));
                    temp.setActive(cursor.getInt(11)==1);
                    temp.setType(DbShedulerData.Type.getType(cursor.getInt(12)));
                    temp.setData(cursor.getString(13));
                    shedules.add(temp);
                    cursor.moveToNext();
                }
            }
            return shedules;
        } catch (SQLException e) {
            throw e;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
