/*
 * Opens or creates an SQLite database once, at construction, and compares the requested version
 * with the stored user_version. It then hands control to the subclass's onCreate, onUpgrade or
 * onDowngrade and closes the database again. Later users get the same SQLiteDatabase object
 * through getWritableDatabase, which reopens it when it is closed. Any failure during this setup
 * becomes an IllegalStateException.
 */
package sk.renbelix.ekasask.fm.db.helpers;

import java.io.File;
import java.sql.SQLException;

public abstract class SQLiteOpenHelper {

    private static final String DIRECTORY = "DB";
    private SQLiteDatabase db;
    private String dbPath;

    public SQLiteOpenHelper(String databaseName, int version,boolean archive)
    {
        boolean creating = false;
        try
        {
            if (db == null) {
                // With archive, the name is used as the full path; otherwise the file goes under
                // the DB directory, which is created when missing.
                if(archive) {
                    db = new SQLiteDatabase(databaseName, version);
                }else{
                    File f = new File(DIRECTORY, databaseName);
                    dbPath = f.getAbsolutePath();
                    File directory = new File(DIRECTORY);
                    if (!directory.exists()) directory.mkdirs();
                    db = new SQLiteDatabase(dbPath, version);
                }
            }

            if (!db.isOpen()) db.open();

            if (db.getVersion() != 0) {
                if (version > db.getVersion()) {
                    onUpgrade(db, db.getVersion(), version);
                } else if (version < db.getVersion()) {
                    onDowngrade(db, db.getVersion(), version);
                }
            } else {
                db.execSQL("PRAGMA main.page_size = 4096");
                db.execSQL("PRAGMA main.cache_size=10000");
                db.execSQL("PRAGMA main.locking_mode=EXCLUSIVE");
                db.execSQL("PRAGMA main.synchronous=NORMAL");
                db.execSQL("PRAGMA main.journal_mode=WAL");
                db.execSQL("PRAGMA main.cache_size=5000");

                creating = true;
                db.execSQL("PRAGMA user_version="+version);
                onCreate(db);
            }
            db.close();

        }
        catch (SQLException | RuntimeException e)
        {
            e.printStackTrace();
            if (db != null) db.close();
            // An error while creating a new database deletes the file, so the next start recreates it
            // from scratch.
            if (creating) deleteDatabase(databaseName);
            throw new IllegalStateException(e);
        }
    }

    public synchronized SQLiteDatabase getWritableDatabase() {
        if ((db != null) && (!db.isOpen())) {
            db.open();
            return db;
        }
        return db;
    }

    public synchronized void close() {
        if ((db != null) && (db.isOpen())) db.close();
    }

    /**
     * Resolves the name under the DB directory, as in the non-archive case.
     */
    private void deleteDatabase(String dbName) {
        File f = new File(DIRECTORY,dbName);
        if ((f.exists()) && (f.isFile())) f.delete();
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public abstract void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
