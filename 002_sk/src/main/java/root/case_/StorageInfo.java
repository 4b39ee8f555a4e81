/*
 * Holds storage geometry (total size, sector count and sector size) plus three chdu.StorageInfo
 * records for data, key and internal storage. Size is set only by the full constructor, while the
 * sector values and the three records also have setters. The nested ProcessState enum maps State
 * and CancelProcess to byte codes, with Unknown as the fallback.
 */
package root.case_;


public class StorageInfo {
    private long size;
    private long sectorCount;
    private long sectorSize;
    /**
     * These records use the chdu package's StorageInfo, a different type from this class despite
     * the shared simple name, so it must be fully qualified here.
     */
    private sk.renbelix.ekasask.chdu.StorageInfo dataStorage;
    private sk.renbelix.ekasask.chdu.StorageInfo keyStorage;
    private sk.renbelix.ekasask.chdu.StorageInfo internalStorage;

    public enum ProcessState {
        State(0x30),
        CancelProcess(0x31),
        Unknown(0xFF);

        public final int code;

        private ProcessState(int id) {
            code = id;
        }

        public final byte getCode() {
            return (byte) code;
        }

        /**
         * Matches on the byte-cast code, so Unknown's 0xFF equals id -1. An id of 255, or any
         * other unmatched value, also falls back to Unknown.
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

    public StorageInfo(long size, long sectorCount, long sectorSize, sk.renbelix.ekasask.chdu.StorageInfo dataStorage, sk.renbelix.ekasask.chdu.StorageInfo keyStorage, sk.renbelix.ekasask.chdu.StorageInfo internalStorage) {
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

    public sk.renbelix.ekasask.chdu.StorageInfo getDataStorage() {
        return dataStorage;
    }

    public void setDataStorage(sk.renbelix.ekasask.chdu.StorageInfo dataStorage) {
        this.dataStorage = dataStorage;
    }

    public sk.renbelix.ekasask.chdu.StorageInfo getKeyStorage() {
        return keyStorage;
    }

    public void setKeyStorage(sk.renbelix.ekasask.chdu.StorageInfo keyStorage) {
        this.keyStorage = keyStorage;
    }

    public sk.renbelix.ekasask.chdu.StorageInfo getInternalStorage() {
        return internalStorage;
    }

    public void setInternalStorage(sk.renbelix.ekasask.chdu.StorageInfo internalStorage) {
        this.internalStorage = internalStorage;
    }

}
