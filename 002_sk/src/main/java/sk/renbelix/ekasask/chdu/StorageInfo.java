/*
 * Immutable record of one storage area's kind, total size and free amount; outside code can read
 * only size and free, since the type getter is private.
 */
package sk.renbelix.ekasask.chdu;

public final class StorageInfo {
	public enum StorageType {
		DATA_STORAGE,
		KEY_STORAGE,
		INTERNAL_STORAGE
	}
	
	private StorageType  type;
	private long size;
	private long free;
	
	public StorageInfo(final StorageType type, final long size, final long free){
		this.type = type;
		this.size = size;
		this.free = free;
	}
	
	public final long getSize() {
		return size;
	}
	
	public final long getFree() {
		return free;
	}
	
	private StorageType getType() {
		return type;
	}
}
