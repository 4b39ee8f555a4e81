/*
 * Wraps a non-empty escape-sequence type string. Only its first character, cast to one byte, goes
 * into a CHDU command frame.
 */
package sk.renbelix.chdu.parameter;

public class EscSequence {
  public static class Type {
    private final String type;

    public Type(String type) {
      if (type == null || type.length() == 0) {
        throw new RuntimeException("EscSequence type cannot be null or zero length");
      }
      this.type = type;
    }

    public byte getType() {
      return (byte) type.charAt(0);
    }
  }
}
