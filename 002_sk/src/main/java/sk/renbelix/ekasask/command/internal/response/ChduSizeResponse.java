/*
 * Read-only holder for eight storage size figures, fixed at construction through getInstance; no
 * method derives one figure from another.
 */
package sk.renbelix.ekasask.command.internal.response;

public class ChduSizeResponse {
	private long storageSize;
	private long sectorSize;
	private long dataStorageSize;
	private long dataStorageFree;
	private long keyStorageSize;
	private long keyStorageFree;
	private long internalStorageFree;
	private long internalStorageSize;

	/**
	 * The parameter list puts internalStorageSize before internalStorageFree, the reverse of the
	 * field declarations. The assignments match by name, so callers must follow this parameter
	 * order, not the field order.
	 */
	private ChduSizeResponse(long storageSize, long sectorSize, long dataStorageSize, long dataStorageFree, long keyStorageSize, long keyStorageFree, long internalStorageSize, long internalStorageFree) {
		this.storageSize = storageSize;
		this.sectorSize = sectorSize;
		this.dataStorageSize = dataStorageSize;
		this.dataStorageFree = dataStorageFree;
		this.keyStorageSize = keyStorageSize;
		this.keyStorageFree = keyStorageFree;
		this.internalStorageFree = internalStorageFree;
		this.internalStorageSize = internalStorageSize;
	}

	/**
	 * Values are kept as given: nothing checks that a free amount is no larger than its size, or
	 * that the parts add up to storageSize. Used space would be computed outside, for example 1000
	 * size minus 250 free gives 750.
	 */
	public static ChduSizeResponse getInstance(long storageSize, long sectorSize, long dataStorageSize, long dataStorageFree, long keyStorageSize, long keyStorageFree, long internalStorageSize, long internalStorageFree) {
		return new ChduSizeResponse(storageSize, sectorSize, dataStorageSize, dataStorageFree, keyStorageSize, keyStorageFree, internalStorageSize, internalStorageFree);
	}

	public long getDataStorageSize() {
		return dataStorageSize;
	}

	public long getDataStorageFree() {
		return dataStorageFree;
	}

	public long getKeyStorageSize() {
		return keyStorageSize;
	}

	public long getKeyStorageFree() {
		return keyStorageFree;
	}

	public long getInternalStorageFree() {
		return internalStorageFree;
	}


	public long getInternalStorageSize() {
		return internalStorageSize;
	}

	public long getStorageSize() {
		return storageSize;
	}

	public long getSectorSize() {
		return sectorSize;
	}
}
