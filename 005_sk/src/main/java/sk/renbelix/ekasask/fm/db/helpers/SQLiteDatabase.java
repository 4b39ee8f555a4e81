/*
 * Wraps one JDBC connection to an SQLite file and turns table names, ContentValues maps and clause
 * strings into SQL statements. The methods that use the connection are synchronized, so threads
 * take turns on the shared connection and the transaction flag. A transaction runs as
 * beginTransaction, then success once the work has succeeded, then endTransaction. Where, group,
 * order and limit clauses are inserted as raw text, so any values inside them must already be
 * written as SQL literals.
 */
package sk.renbelix.ekasask.fm.db.helpers;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;

public final class SQLiteDatabase {

    private static final Logger logger = LoggerManager.getLogger(SQLiteDatabase.class.getName());

    /**
     * Relative to the working directory; only deleteDatabase uses it.
     */
    private static final String DIRECTORY = "DB";

    private Connection db = null;
    private boolean dbOK = false;
    /**
     * Set by success() and read by endTransaction to choose between commit and rollback;
     * beginTransaction clears it.
     */
    private boolean transactionSucces = false;

    private String dbPath;

    /**
     * Only stores the path; no connection exists until open() is called.
     */
    public SQLiteDatabase(String dbPath, int version) throws SQLException {
        this.dbPath = dbPath;
    }

    public synchronized boolean open() {
        try {
            if (db != null) {
                close();
            }
            db = DriverManager.getConnection("jdbc:sqlite:"+dbPath);

            Statement statement = db.createStatement();

            statement.execute("PRAGMA main.page_size = 4096");
            statement.execute("PRAGMA main.cache_size=10000");
            // EXCLUSIVE locking keeps the file lock once it is taken, so other connections cannot
            // use the file while this one stays open; WAL mode writes changes to a separate log
            // file beside the database.
            statement.execute("PRAGMA main.locking_mode=EXCLUSIVE");
            statement.execute("PRAGMA main.synchronous=NORMAL");
            statement.execute("PRAGMA main.journal_mode=WAL");
            statement.execute("PRAGMA main.cache_size=5000");

            dbOK = true;

        } catch (SQLException e) {
            e.printStackTrace();
            db = null;
            dbOK = false;
            return false;
        }
        return true;
    }

    /**
     * A successful close keeps the connection object, but isOpen then reports false, which makes
     * the helper's getWritableDatabase reopen it.
     */
    public synchronized void close() {
        try {
            if (db != null) db.close();
            dbOK = false;
        } catch (SQLException e) {
            dbOK = false;
            db = null;
        }
    }

    /**
     * Looks for the name plus a .db suffix under the DB directory, not at the path given to the
     * constructor; a missing file is ignored.
     */
    public void deleteDatabase(String dbName) {
        File f = new File(DIRECTORY, dbName + ".db");
        if ((f.exists()) && (f.isFile())) {
            f.delete();
        }
    }

    public boolean isOpen() {
        return dbOK;
    }

    /**
     * Returns the number of changed rows, or -1 when values is null or empty or an SQLException
     * occurs. For example, NAME='Cash' and OVERPAY=null with where FM_ID=1 on FM_PAYMENTS builds
     * UPDATE FM_PAYMENTS SET NAME=?,OVERPAY=null WHERE FM_ID=1 and binds only 'Cash'. A null or
     * empty where clause updates every row.
     */
    public synchronized int update(String table, ContentValues values, String whereClause) {
        String sqlQuery = "";
        try {
            if ((values == null) || (values.isEmpty())) {
                return -1;
            }
            StringBuilder sql = new StringBuilder();
            sql.append("UPDATE ");
            sql.append(table);
            sql.append(" SET ");
            Object[] bindArgs = new Object[values.size()];

            // i counts only bound values, so nulls written inline leave no gaps between the
            // parameters.
            int i = 0;
            // counts written columns, null values included, for the separators
            int columnIndex = 0;
            for (String colName : values.keySet()) {
                sql.append(columnIndex++ > 0 ? "," : "");
                sql.append(colName);
                Object value = values.get(colName);
                if (value == null){
                    sql.append("=null");
                }else{
                    sql.append("=?");
                    bindArgs[(i++)] = value;
                }
                logger.debug("\t" + colName + "=" + value);
            }

            if ((whereClause != null) && (whereClause.length() != 0)) {
                sql.append(" WHERE ");
                sql.append(whereClause);
            }
            sqlQuery = sql.toString();
            logger.debug(sqlQuery);
            PreparedStatement statement = db.prepareStatement(sqlQuery);

            i = 1;
            // Only String, Integer, Long, Double, Boolean and byte[] are bound; any other type, and
            // trailing null slots, leave that parameter unbound.
            for (Object value : bindArgs) {
                if (value instanceof String) statement.setString(i, (String) value);
                else if (value instanceof Integer) statement.setInt(i, (Integer) value);
                else if (value instanceof Long) statement.setLong(i, (Long) value);
                else if (value instanceof Double) statement.setDouble(i, (Double) value);
                else if (value instanceof Boolean) statement.setBoolean(i, (Boolean) value);
                else if(value instanceof byte[]) statement.setBytes(i, (byte[]) value);
                i++;
            }

            int updatedRows = statement.executeUpdate();

            statement.close();

            return updatedRows;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Turns off auto-commit so that later statements stay uncommitted until endTransaction; it
     * does nothing when there is no connection.
     */
    public synchronized void beginTransaction() {
        if (db != null) try {
            db.setAutoCommit(false);
            transactionSucces = false;
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public synchronized void success() {
        transactionSucces = true;
    }

    /**
     * Commits only if success() was called since beginTransaction, otherwise rolls back; it then
     * restores auto-commit so that later statements commit on their own.
     */
    public synchronized void endTransaction() {
        try {
            if (db != null) {
                if (transactionSucces) {
                    db.commit();
                } else {
                    db.rollback();
                }
                db.setAutoCommit(true);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds INSERT INTO table(a,b) VALUES (?,NULL) the same way update builds its SET list, but
     * lets SQLException reach the caller. Returns -1 for null or empty values. Otherwise it
     * returns the row count from executeUpdate, which is 1 for a successful insert, not a
     * generated key.
     */
    public synchronized long insertOrThrow(String table, String nullColumnHack, ContentValues values) throws SQLException {
        if ((values == null) || (values.isEmpty())) return -1;
        StringBuilder sql = new StringBuilder();
        sql.append("INSERT INTO ");
        sql.append(table);
        sql.append("(");
        Object[] bindArgs = null;
        int size = values.size();
        int i = 0;
        if (size > 0)
        {
            StringBuilder sbValues = new StringBuilder();
            bindArgs = new Object[values.size()];
            // counts written columns, null values included, for the separators
            int columnIndex = 0;
            for (String colName : values.keySet()) {
                sql.append(columnIndex > 0 ? "," : "");
                sql.append(colName);
                sbValues.append(columnIndex > 0 ? "," : "");
                columnIndex++;
                Object value = values.get(colName);
                if(value == null){
                    sbValues.append("NULL");
                }else{
                    sbValues.append("?");
                    bindArgs[(i++)] = value;
                }
            }

            sql.append(")");
            sql.append(" VALUES (");
            sql.append(sbValues.toString());
        } else {
            sql.append(nullColumnHack + ") VALUES (NULL");
        }
        sql.append(")");

        PreparedStatement statement = db.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS);
        statement.setQueryTimeout(30);  // set timeout to 30 sec.

        i=1;
        for (Object value : bindArgs) {
            if (value instanceof String) statement.setString(i, (String) value);
            else if (value instanceof Integer) statement.setInt(i, (Integer) value);
            else if (value instanceof Long) statement.setLong(i, (Long) value);
            else if (value instanceof Double) statement.setDouble(i, (Double) value);
            else if (value instanceof Boolean) statement.setBoolean(i, (Boolean) value);
            else if(value instanceof byte[]) statement.setBytes(i, (byte[]) value);
            i++;
        }

        int autoIncKeyValue = statement.executeUpdate();

        statement.close();

        return autoIncKeyValue;
    }

    /**
     * A null or empty where clause deletes every row of the table; returns the number of deleted
     * rows, or -1 on SQLException.
     */
    public synchronized int delete(String table, String whereClause) {
        try {
            PreparedStatement statement = db.prepareStatement("DELETE FROM " + table + ((whereClause != null) && (whereClause.length() != 0) ? " WHERE " + whereClause : ""));
            int deletedRows = statement.executeUpdate();
            statement.close();
            return deletedRows;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Clauses are added in SQL order and only when they are non-empty. For example, table FM_VATS
     * with columns VAT and BASE, where ID='A' and order ID gives SELECT VAT, BASE FROM FM_VATS
     * WHERE ID='A' ORDER BY ID. On SQLException it returns null rather than throwing.
     */
    public synchronized Cursor query(String table, String[] columns, String where, String groupBy, String having, String orderBy,String limit)
            throws SQLException {
        try {
            StringBuilder query = new StringBuilder();
            query.append("SELECT ");
            if ((columns == null) || (columns.length == 0)) {
                query.append("* ");
            } else {
                appendColumns(query, columns);
            }
            query.append("FROM ");
            query.append(table);
            appendClause(query, " WHERE ", where);
            appendClause(query, " GROUP BY ", groupBy);
            appendClause(query, " HAVING ", having);
            appendClause(query, " ORDER BY ", orderBy);
            appendClause(query, " LIMIT ", limit);

            Statement statement = db.createStatement();
            String sqlQuery = query.toString();
            logger.debug(sqlQuery);


            Cursor cursor = new Cursor(statement.executeQuery(sqlQuery));
            statement.close();
            return cursor;
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Runs one statement of any kind; an error is passed on after the finally block closes the
     * statement.
     */
    public synchronized void execSQL(String sql) throws SQLException {

        Statement statement = db.createStatement();
        try
        {
            statement.execute(sql);
            statement.close();
        }
        catch (SQLException e)
        {
            throw e;
        }finally {
            statement.close();
        }
    }

    public synchronized int getVersion() {
        if (db != null) {
            try {
                Statement statement = db.createStatement();
                ResultSet resultSet = statement.executeQuery("PRAGMA user_version;");

                if ((resultSet == null) || (resultSet.getInt(1) == 0)) {
                    statement.close();
                    return 0;
                }
                int version = resultSet.getInt(1);
                statement.close();
                return version;
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * An SQLException is only printed, so a failed write leaves the old version in place without
     * the caller knowing.
     */
    public synchronized void setVersion(int version) {
        try {
            execSQL("PRAGMA user_version = " + Integer.toString(version));
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each keyword argument carries its own leading and trailing spaces, so the clause text is
     * appended directly.
     */
    private static void appendClause(StringBuilder s, String name, String clause) {
        if ((clause != null) && (clause.length() != 0)) {
            s.append(name);
            s.append(clause);
        }
    }

    /**
     * Null entries are skipped, while the comma depends on array position; the trailing space
     * separates the list from the FROM keyword that follows.
     */
    private void appendColumns(StringBuilder s, String[] columns) {
        int n = columns.length;
        for (int i = 0; i < n; i++) {
            String column = columns[i];
            if (column != null) {
                if (i > 0) {
                    s.append(", ");
                }
                s.append(column);
            }
        }
        s.append(' ');
    }
}
