/*
 * Byte constants for the CHDU serial protocol: the command codes that open each frame built by
 * CommandFactory, plus the ETX and ETB bytes that close a data block.
 */
package sk.renbelix.chdu.command;

public class CommandCodes {
  public static final byte ETX = 0x03;
  public static final byte ETB = 0x17;
  public static final byte WriteTransactionCommand = 0x1b;
  public static final byte WriteOthersCommand = 0x1c;
  public static final byte ReadTransactionCommand = 0x2b;
  public static final byte ReadOthersCommand = 0x2c;
  public static final byte ReadBinCommand = 0x2d;
  public static final byte Polling = 0x3b;
  public static final byte Data = 0x3a;
  public static final byte EscSequence = 0x4b;
}
