/*
 * Mutable holder for a storage area's total size, sector count and sector size, plus three byte_
 * values named for data, key and internal storage. Nothing here checks that sectorCount times
 * sectorSize matches size, or that any value is positive or non-null.
 */
package sk.renbelix.ekasask.chdu;

public final class StorageLayout
{
  /**
   * Set only by the constructor, because it is the one field without a setter.
   */
  private long size;
  private long sectorCount;
  private long sectorSize;
  private byte_ dataStorage;
  private byte_ keyStorage;
  private byte_ internalStorage;

  public StorageLayout(long size, long sectorCount, long sectorSize, byte_ dataStorage, byte_ keyStorage, byte_ internalStorage)
  {
    this.size = size;
    this.sectorCount = sectorCount;
    this.sectorSize = sectorSize;
    this.dataStorage = dataStorage;
    this.keyStorage = keyStorage;
    this.internalStorage = internalStorage;
  }

  public final  long getSize()
  {
    return size;
  }

  public final  long getSectorCount()
  {
    return sectorCount;
  }

  public final  long getSectorSize()
  {
    return sectorSize;
  }

  public final  void setSectorCount(long sectorCount)
  {
    this.sectorCount = sectorCount;
  }

  public final  void setSectorSize(long sectorSize)
  {
    this.sectorSize = sectorSize;
  }

  public final  byte_ getDataStorage()
  {
    return dataStorage;
  }

  public final  void setDataStorage(byte_ dataStorage)
  {
    this.dataStorage = dataStorage;
  }

  public final  byte_ getKeyStorage()
  {
    return keyStorage;
  }

  public final  void setKeyStorage(byte_ keyStorage)
  {
    this.keyStorage = keyStorage;
  }

  public final  byte_ getInternalStorage()
  {
    return internalStorage;
  }

  public final  void setInternalStorage(byte_ internalStorage)
  {
    this.internalStorage = internalStorage;
  }
}
