/*
 * Contract for a source of byte-array chunks that can be reset, asked whether data is available,
 * and read one chunk at a time.
 */
package sk.renbelix.ekasask.fm.interfaces;

public interface DataGetInterface {
	public void resetData();
	public byte[] getNextData();
	public boolean isAvailableData();	
}
