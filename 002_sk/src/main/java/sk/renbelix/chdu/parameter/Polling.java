/*
 * State and CancelProcess map to the type bytes 0x30 and 0x31, which
 * CommandFactory.CreatePollingCommand places after the polling code.
 */
package sk.renbelix.chdu.parameter;

public class Polling {
  public enum Type {
    State(0x30),
    CancelProcess(0x31),
    Unknown(0xff);

    private final int id;

    Type(int id) {
      this.id = id;
    }

    public byte getValue() {
      return (byte) id;
    }

    static Type GetValue(int id) {
      for (Type value : values()) {
        if (value.getValue() == id) {
          return value;
        }
      }
      return Unknown;
    }
  }
}
