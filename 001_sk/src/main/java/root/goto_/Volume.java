/*
 * Describes a storage volume by its total size, sector count and sector size, plus StorageInfo
 * references for data, key and internal storage. It also defines two enums that map numeric ids to
 * a volume mode and a MAC algorithm. Size can be set only through the full constructor; the other
 * fields have setters as well, and nothing here checks that size equals sectorCount times
 * sectorSize.
 */
package root.goto_;

import sk.renbelix.ekasask.chdu.StorageInfo;

public class Volume {

	private long size;

	private long sectorCount;

	private long sectorSize;

	private StorageInfo dataStorage;

	private StorageInfo keyStorage;

	private StorageInfo internalStorage;

	/**
	 * Leaves every number at zero and every StorageInfo null until the setters fill them; size has
	 * no setter, so it stays zero.
	 */
	public Volume() {
	}

	public Volume(long size, long sectorCount, long sectorSize, StorageInfo dataStorage, StorageInfo keyStorage,
			StorageInfo internalStorage) {
		this.size = size;
		this.sectorCount = sectorCount;
		this.sectorSize = sectorSize;
		this.dataStorage = dataStorage;
		this.keyStorage = keyStorage;
		this.internalStorage = internalStorage;
	}

	public long getSize() {
		return size;
	}

	public long getSectorCount() {
		return sectorCount;
	}

	public long getSectorSize() {
		return sectorSize;
	}

	public void setSectorCount(long sectorCount) {
		this.sectorCount = sectorCount;
	}

	public void setSectorSize(long sectorSize) {
		this.sectorSize = sectorSize;
	}

	public StorageInfo getDataStorage() {
		return dataStorage;
	}

	public void setDataStorage(StorageInfo dataStorage) {
		this.dataStorage = dataStorage;
	}

	public StorageInfo getKeyStorage() {
		return keyStorage;
	}

	public void setKeyStorage(StorageInfo keyStorage) {
		this.keyStorage = keyStorage;
	}

	public StorageInfo getInternalStorage() {
		return internalStorage;
	}

	public void setInternalStorage(StorageInfo internalStorage) {
		this.internalStorage = internalStorage;
	}

	public static enum Mode {

		Raw(256), Aes128Cbc(257), Unknown(65535);

		public final int id;

		Mode(int id) {
			this.id = id;
		}

		/**
		 * Scans values() in order; an id that matches no constant, e.g. 300, yields Unknown
		 * (65535) rather than null or an exception, so callers must test for Unknown.
		 */
		public static Mode byId(int id) {
			for (Mode mode : values()) {
				if (mode.id == id)
					return mode;
			}
			return Unknown;
		}

		/**
		 * Returns the id.
		 * 
		 * @return the id.
		 */
		public final int getId() {
			return id;
		}
	}

	public static enum MacAlgorithm {

		/**
		 * Each constant carries its numeric id, its javax.crypto Mac algorithm name and a byte
		 * length, e.g. SHA256 has id 1282, name HmacSHA256 and keySize 32; No and Unknown both use
		 * the name Unknown and keySize 0.
		 */
		No(0, "Unknown", 0), SHA1(1280, "HmacSHA1", 20), SHA224(1281, "HmacSHA224", 28), SHA256(1282, "HmacSHA256",
				32), SHA384(1283, "HmacSHA384", 48), SHA512(1284, "HmacSHA512", 64), Unknown(65535, "Unknown", 0);

		public final int id;
		public final int keySize;
		public String name;

		MacAlgorithm(int id, String name, int keySize) {
			this.id = id;
			this.name = name;
			this.keySize = keySize;
		}

		/**
		 * Same lookup as Mode.byId: id 0 maps to No, and an unmatched id such as 1285 maps to
		 * Unknown.
		 */
		private static MacAlgorithm byId(int id) {
			for (MacAlgorithm macId : values()) {
				if (macId.id == id)
					return macId;
			}
			return Unknown;
		}

		/**
		 * Returns the id.
		 * 
		 * @return the id.
		 */
		public final int getId() {
			return id;
		}

		/**
		 * Returns the keySize.
		 * 
		 * @return the keySize.
		 */
		public final int getKeySize() {
			return keySize;
		}

		/**
		 * Returns the name.
		 * 
		 * @return the name.
		 */
		public final String getName() {
			return name;
		}
	}
}
