package sk.renbelix.ekasask.chdu;

/**
 * Storage geometry plus three char_ regions. Total size cannot be changed after construction,
 * while sector values can.
 */
public final class StorageLayout {

	/**
	 * Nothing here checks that size matches sectorCount times sectorSize.
	 */
	private long size;
	private long sectorCount;
	private long sectorSize;
	private char_ dataStorage;
	private char_ keyStorage;
	private char_ internalStorage;

	public StorageLayout(long size, long sectorCount, long sectorSize, char_ dataStorage, char_ keyStorage,
			char_ internalStorage) {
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

	public final char_ getDataStorage() {
		return dataStorage;
	}

	public final void setDataStorage(char_ dataStorage) {
		this.dataStorage = dataStorage;
	}

	public final char_ getKeyStorage() {
		return keyStorage;
	}

	public final void setKeyStorage(char_ keyStorage) {
		this.keyStorage = keyStorage;
	}

	public final char_ getInternalStorage() {
		return internalStorage;
	}

	public final void setInternalStorage(char_ internalStorage) {
		this.internalStorage = internalStorage;
	}
}
