/*
 * Copies a whole JDBC result set into memory at construction, then walks it row by row with an
 * index and offers typed getters for the current row. Columns are addressed by their zero-based
 * position in the select list. A reading loop calls moveToFirst, then reads and calls moveToNext
 * until isAfterLast is true. Because the rows are already copied, the statement behind the result
 * set can be closed as soon as the constructor returns.
 */
package sk.renbelix.ekasask.fm.db.helpers;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is used as cursor object wrapper class mainly for pagging the result set of SQL Query Select method.
 *
 */
public class Cursor {

    /**
     * JDBC numbers columns from 1, so column i + 1 is stored under key i; an empty result gives an
     * empty list.
     */
    private List<Map<Integer, Object>> resultSetToList(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int columns = md.getColumnCount();
        List<Map<Integer, Object>> rows = new ArrayList<Map<Integer, Object>>();
        while (rs.next()) {
            Map<Integer, Object> row = new HashMap<Integer, Object>(columns);
            for (int i = 0; i < columns; ++i) {
                row.put(i, rs.getObject(i + 1));
            }
            rows.add(row);
        }
        return rows;
    }

    private List<Map<Integer, Object>> cursor = new ArrayList<Map<Integer, Object>>();
    private int cursorIndex = 0;

    public Cursor(ResultSet resultSet) throws SQLException {
        cursor = resultSetToList(resultSet);
    }
    public Long getLong(int index){
        // The stored value may be any Number, such as an Integer or a Long; it is converted to
        // long, and a null throws NullPointerException.
        return ((Number) cursor.get(cursorIndex).get(index)).longValue();
    }
    public Integer getInt(int index){
        return (Integer) cursor.get(cursorIndex).get(index);
    }
    /**
     * If the value is not a String, the cast fails; the value is then treated as a byte array and
     * decoded with the platform default charset.
     */
    public String getString(int index){
        try {
            return (String) cursor.get(cursorIndex).get(index);
        }catch (Exception e){
            return new String((byte[]) cursor.get(cursorIndex).get(index));
        }
    }
    public Double getDouble(int index){
        return (Double) cursor.get(cursorIndex).get(index);
    }
    public byte[] getBlob(int index){
        return (byte[]) cursor.get(cursorIndex).get(index);
    }
    /**
     * An empty string here throws StringIndexOutOfBoundsException.
     */
    public char getChar(int index){
        return ((String)cursor.get(cursorIndex).get(index)).charAt(0);
    }
    public boolean moveToFirst(){
        if (cursor.size() == 0){
            return false;
        }
        cursorIndex = 0;
        return true;
    }
    /**
     * Advances with no upper bound and returns true even past the last row, so a loop has to stop
     * on isAfterLast rather than on this result.
     */
    public boolean moveToNext(){
        if (cursor.size() == 0){
            return false;
        }
        cursorIndex++;
        return true;
    }
    public boolean isAfterLast(){
        if (cursor.size() == 0){
            return true;
        }
        if (cursor.size() <= cursorIndex){
            return true;
        }
        return false;
    }
    public int getCount(){
        return cursor.size();
    }
    public void close(){
        if (cursor.size() != 0){
            cursor = new ArrayList<Map<Integer, Object>>();
        }
    }
}
