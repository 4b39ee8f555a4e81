package root.case_;

import sk.renbelix.ekasask.chdu.byte_;

public class StorageInfo {
    private long size;
    private long sectorCount;
    private long sectorSize;
    private byte_ dataStorage;
    private byte_ keyStorage;
    private byte_ internalStorage;

    public enum ProcessState {
        State(0x30),
        CancelProcess(0x31),
        Unknown(0xFF);

        public final int code;

        private ProcessState(int id) {
            code = id;
        }

        /**
         * Codes above 0x7F come back as negative bytes, so Unknown yields -1.
         */
        public final byte getCode() {
            return (byte) code;
        }

        /**
         * The byte cast lets a signed byte value such as -1 match Unknown. Any id that matches no
         * constant also falls back to Unknown.
         */
        private static ProcessState fromCode(int id) {
            final ProcessState[] values = values();
            for (ProcessState v : values) {
                if ((byte) v.code == id) return v;
            }

            return Unknown;
        }
    }

    public StorageInfo() {
    }

    /**
     * sectorCount and sectorSize are kept as given and not checked against size.
     */
    public StorageInfo(long size, long sectorCount, long sectorSize, byte_ dataStorage, byte_ keyStorage, byte_ internalStorage) {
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

    public byte_ getDataStorage() {
        return dataStorage;
    }

    public void setDataStorage(byte_ dataStorage) {
        this.dataStorage = dataStorage;
    }

    public byte_ getKeyStorage() {
        return keyStorage;
    }

    public void setKeyStorage(byte_ keyStorage) {
        this.keyStorage = keyStorage;
    }

    public byte_ getInternalStorage() {
        return internalStorage;
    }

    public void setInternalStorage(byte_ internalStorage) {
        this.internalStorage = internalStorage;
    }

}
