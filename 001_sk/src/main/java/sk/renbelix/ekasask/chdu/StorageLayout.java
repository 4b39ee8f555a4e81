/*
 * Holds the storage geometry (total size, sector count and sector size) plus three StorageInfo
 * regions for data, keys and internal use. The size has no setter, so it keeps its constructor
 * value, while the sector values and regions can be replaced. The setters change only their own
 * field and do not recompute or recheck the other values.
 */
package sk.renbelix.ekasask.chdu;

/**
 * Storage geometry plus three StorageInfo regions. Total size cannot be changed after construction,
 * while sector values can.
 */
public final class StorageLayout {

	/**
	 * The total size is only assigned in the constructor, so it stays fixed while the sector count
	 * and sector size can change around it.
	 */
	private long size;
	private long sectorCount;
	private long sectorSize;
	private StorageInfo dataStorage;
	private StorageInfo keyStorage;
	private StorageInfo internalStorage;

	public StorageLayout(long size, long sectorCount, long sectorSize, StorageInfo dataStorage, StorageInfo keyStorage,
			StorageInfo internalStorage) {
		super();
		this.size = size;
		this.sectorCount = sectorCount;
		this.sectorSize = sectorSize;
		this.dataStorage = dataStorage;
		this.keyStorage = keyStorage;
		this.internalStorage = internalStorage;
	}

	public final long getSize() {
		return size;
	}

	public final long getSectorCount() {
		return sectorCount;
	}

	public final long getSectorSize() {
		return sectorSize;
	}

	public final void setSectorCount(long sectorCount) {
		this.sectorCount = sectorCount;
	}

	public final void setSectorSize(long sectorSize) {
		this.sectorSize = sectorSize;
	}

	public final StorageInfo getDataStorage() {
		return dataStorage;
	}

	public final void setDataStorage(StorageInfo dataStorage) {
		this.dataStorage = dataStorage;
	}

	public final StorageInfo getKeyStorage() {
		return keyStorage;
	}

	public final void setKeyStorage(StorageInfo keyStorage) {
		this.keyStorage = keyStorage;
	}

	public final StorageInfo getInternalStorage() {
		return internalStorage;
	}

	public final void setInternalStorage(StorageInfo internalStorage) {
		this.internalStorage = internalStorage;
	}
}
