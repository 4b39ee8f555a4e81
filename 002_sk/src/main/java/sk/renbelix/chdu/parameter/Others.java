/*
 * Enums giving the one-byte type codes, from 0x30 upward, for CHDU read, binary-read and write
 * commands. Read and Write also map a number back through GetValue and return Unknown when nothing
 * matches; ReadBin has no such lookup.
 */
package sk.renbelix.chdu.parameter;

public class Others {
  public enum Read {
    Configuration(0x30),
    SFS_Keys(0x31),
    Indices(0x32),
    UserIdentificationData(0x33),
    SyncAndInfoData(0x34),
    Unknown(0xff);

    private int id;

    Read(int id) {
      this.id = id;
    }

    /**
     * This reverse lookup is package-private; 0x35, or any value not listed, returns Unknown.
     */
    static Read GetValue(int id) {
      for (Read value : values()) {
        if (value.getValue() == id) {
          return value;
        }
      }
      return Unknown;
    }

    public int getValue() {
      return id;
    }

    public String getName() {
      return name();
    }
  }

  public enum ReadBin {
    All(0x30),
    DriveC(0x31),
    DriveD(0x32),
    DriveE(0x33);

    private int id;

    ReadBin(int id) {
      this.id = id;
    }

    public int getValue() {
      return id;
    }
  }

  public enum Write {
    Upgrade(0x30),
    Configuration(0x31),
    Display1(0x32),
    SFS_Keys(0x33),
    Indices(0x34),
    UserIdentificationData(0x35),
    Display2(0x36),
    Unknown(0xff);

    private int id;

    Write(int id) {
      this.id = id;
    }

    static Write GetValue(int id) {
      for (Write value : values()) {
        if (value.getValue() == id) {
          return value;
        }
      }
      return Unknown;
    }

    /**
     * Unlike Read, this returns a byte, so CommandFactory can pass it directly as the frame's type
     * byte.
     */
    public byte getValue() {
      return (byte) id;
    }

    public String getName() {
      return name();
    }
  }
}
