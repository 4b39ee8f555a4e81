/*
 * Parses the CHDU sync-and-info reply, a semicolon-separated text record, into an object that is
 * read-only through getters; CreateInstance is the only way to build one. Field 0 is the name, 1 a
 * dotted version, 2 the serial number, 3 and 4 transaction IDs, and 5 to 7 storage and sector
 * figures. Fields 8 to 10 are the sizes and 11 to 13 the free space of drives C, D and E. Numeric
 * fields that do not parse become -1 instead of failing.
 */
package sk.renbelix.chdu.parameter;

import sk.renbelix.cryptoprotocol.command.CommandException;

public class SyncAndInfo {
  private String original;
  private String name;
  private String version;
  private String subversion;
  private String release;
  private String sn;
  private String lastTransactionId;
  private String lastPrintedTransactionId;
  private long storageSize;
  private long sectorSize;
  private long sectorCount;
  private Drive driveC;
  private Drive driveD;
  private Drive driveE;

  private SyncAndInfo() {
    // private constructor
  }

  public static SyncAndInfo CreateInstance(byte[] data) throws CommandException {
    // The bytes are decoded with the platform default charset. split drops trailing empty strings,
    // so a record ending in empty fields may count fewer than 14 values and be rejected.
    String original = new String(data);
    String[] values = original.split(";");
    // Fewer than 14 fields throws CommandException carrying the raw text; any fields beyond 14 are
    // ignored.
    if (values.length < 14) {
      throw new CommandException("Error parsing data into sync and info class: " + original);
    }
    SyncAndInfo instance = new SyncAndInfo();
    instance.original = original;
    instance.name = values[0]; // name
    // The version needs at least three dot-separated parts: "1.2.3" gives version 1, subversion 2
    // and release 3, while "1.2" throws.
    String[] versionParts = values[1].split("\\."); // version
    if (versionParts.length < 3) {
      throw new CommandException("Error parsing data into sync and info class: " + original);
    }
    instance.version = versionParts[0];
    instance.subversion = versionParts[1];
    instance.release = versionParts[2];
    instance.sn = values[2]; // sn
    instance.lastTransactionId = values[3]; // last transaction id
    instance.lastPrintedTransactionId = values[4]; // last printed transaction id
    instance.storageSize = ParseLong(values[5]);
    instance.sectorSize = ParseLong(values[6]);
    instance.sectorCount = ParseLong(values[7]);
    // Sizes come from fields 8 to 10 and free space from fields 11 to 13, so each drive pairs
    // field n with field n + 3.
    instance.driveC = new Drive(ParseLong(values[8]), ParseLong(values[11]));
    instance.driveD = new Drive(ParseLong(values[9]), ParseLong(values[12]));
    instance.driveE = new Drive(ParseLong(values[10]), ParseLong(values[13]));
    return instance;
  }

  public String getOriginal() {
    return original;
  }

  public String getName() {
    return name;
  }

  public String getVersion() {
    return version;
  }

  public String getSubVersion() {
    return subversion;
  }

  public String getRelease() {
    return release;
  }

  public String getSerialNumber() {
    return sn;
  }

  public String getLastTransactionId() {
    return lastTransactionId;
  }

  public String getLastPrintedTransactionId() {
    return lastPrintedTransactionId;
  }

  public long getStorageSize() {
    return storageSize;
  }

  public long getSectorSize() {
    return sectorSize;
  }

  public long getSectorCount() {
    return sectorCount;
  }

  public Drive getDriveC() {
    return driveC;
  }

  public Drive getDriveD() {
    return driveD;
  }

  public Drive getDriveE() {
    return driveE;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder("SyncAndInfo{");
    sb.append("original='").append(original).append('\'');
    sb.append(", name='").append(name).append('\'');
    sb.append(", version='").append(version).append('\'');
    sb.append(", subversion='").append(subversion).append('\'');
    sb.append(", release='").append(release).append('\'');
    sb.append(", SN='").append(sn).append('\'');
    sb.append(", lastTransactionId='").append(lastTransactionId).append('\'');
    sb.append(", lastPrintedTransactionId='").append(lastPrintedTransactionId).append('\'');
    sb.append(", storageSize=").append(storageSize);
    sb.append(", sectorSize=").append(sectorSize);
    sb.append(", sectorCount=").append(sectorCount);
    sb.append(", driveC=").append(driveC);
    sb.append(", driveD=").append(driveD);
    sb.append(", driveE=").append(driveE);
    sb.append('}');
    return sb.toString();
  }

  /**
   * Any exception from Long.parseLong, including for empty text or values above Long.MAX_VALUE,
   * yields -1, so -1 from a numeric getter means the field was unreadable.
   */
  private static long ParseLong(String number) throws CommandException {
    try {
      return Long.parseLong(number);
    } catch (Exception e) {
      // unparsable values are reported as -1
    }
    return -1;
  }

  /**
   * Holds the size and free space of one drive, as read from the reply.
   */
  public static class Drive {
    long size;
    long free;

    Drive(long size, long free) {
      this.size = size;
      this.free = free;
    }

    public long getSize() {
      return size;
    }

    public long getFree() {
      return free;
    }

    @Override
    public String toString() {
      final StringBuilder sb = new StringBuilder("Drive{");
      sb.append("size=").append(size);
      // The free percentage is computed in float as free / size * 100, so size 1000 and free 250
      // print 25.0%.
      sb.append(", free=").append(free).append(" ").append((float) free / (float) size * 100f).append("%");
      sb.append('}');
      return sb.toString();
    }
  }
}
