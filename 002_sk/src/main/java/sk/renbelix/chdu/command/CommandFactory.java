/*
 * Builds the byte frames for CHDU commands. Each frame is a command code, a one-byte type and a
 * zero, followed by zero-terminated ASCII fields such as date, time, transaction ID or byte count.
 * Public methods create a ByteArrayOutputStream, write into it directly or through the private
 * CreateCommand overloads and addDate, and return its bytes. IOExceptions from writing byte arrays
 * become ChduException with IO_ERROR. Payloads are framed on their own by CreateDataCommand, with
 * the length in front and ETX or ETB at the end.
 */
package sk.renbelix.chdu.command;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import sk.renbelix.chdu.exception.ChduException;
import sk.renbelix.chdu.parameter.EscSequence;
import sk.renbelix.chdu.parameter.Others;
import sk.renbelix.chdu.parameter.Polling;
import sk.renbelix.chdu.parameter.Transaction;

/**
 * Factory for creating raw bytes corresponding to commands sent to CHDU serial interface
 */
public class CommandFactory {
  /**
   * Date format used by CHDU.
   */
  private static SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyy");

  /**
   * Time format used by CHDU.
   */
  private static SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss");

  /********************************************************** WRITE TRANSACTION **********************************************************/
  public static byte[] CreateWriteTransactionCommand(Transaction.Type type, Date date, Transaction.ID id) throws ChduException {
    // Layout is code, type, 0, 8-digit date, 0, 6-digit time, 0, 14-digit ID, 0, so the frame is
    // 34 bytes long.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    CreateCommand(CommandCodes.WriteTransactionCommand, type.getType(), date, id, baos);
    return baos.toByteArray();
  }

  /********************************************************** POLLING **********************************************************/
  public static byte[] CreatePollingCommand(Polling.Type type, Date date) throws ChduException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    CreateCommand(CommandCodes.Polling, type.getValue(), date, baos);
    return baos.toByteArray();
  }

  /********************************************************** WRITE OTHERS **********************************************************/
  public static byte[] CreateWriteOthersCommand(Others.Write type, Date date) throws ChduException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    CreateCommand(CommandCodes.WriteOthersCommand, type.getValue(), date, baos);
    return baos.toByteArray();
  }

  /********************************************************** READ TRANSACTION COMMANDS **********************************************************/
  public static byte[] CreateReadTransactionCommand(Transaction.Type type, Date date, Transaction.ID id) throws ChduException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    CreateCommand(CommandCodes.ReadTransactionCommand, type.getType(), date, id, baos);
    return baos.toByteArray();
  }

  /**
   * The two zero bytes after the separator are the empty date and time fields, so the ID is still
   * the third zero-terminated field. With a 14-digit ID the frame is 20 bytes.
   */
  public static byte[] CreateReadTransactionCommand(Transaction.Type type, Transaction.ID id) throws ChduException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    baos.write(CommandCodes.ReadTransactionCommand);
    baos.write(type.getType());
    baos.write(0);
    baos.write(0);
    baos.write(0);
    // Only write(byte[]), inherited from OutputStream, declares IOException, so only the ID write
    // needs the catch.
    try {
      baos.write(id.format().getBytes());
    } catch (IOException e) {
      throw new ChduException(ChduException.IO_ERROR);
    }
    baos.write(0);
    return baos.toByteArray();
  }

  /********************************************************** READ OTHERS COMMANDS **********************************************************/
  public static byte[] CreateReadOthersCommand(Others.Read type, Date date) throws ChduException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try {
      baos.write(CommandCodes.ReadOthersCommand);
      baos.write(type.getValue());
      baos.write(0);
      addDate(date, baos);
    } catch (IOException e) {
      throw new ChduException(ChduException.IO_ERROR);
    }
    return baos.toByteArray();
  }

  /**
   * With no date, both the date and the time fields are empty, which gives a 5-byte frame: code,
   * type, 0, 0, 0.
   */
  public static byte[] CreateReadOthersCommand(Others.Read type) {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    baos.write(CommandCodes.ReadOthersCommand);
    baos.write(type.getValue());
    baos.write(0);
    baos.write(0);
    baos.write(0);
    return baos.toByteArray();
  }

  /********************************************************** READ BIN COMMANDS **********************************************************/
  public static byte[] CreateReadBinCommand(int readBinType, int memoryAddress) {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    baos.write(CommandCodes.ReadBinCommand);
    baos.write(readBinType);
    baos.write(0);
    baos.write(memoryAddress & 0x000000FF);
    baos.write((memoryAddress >> 8) & 0x000000FF);
    baos.write((memoryAddress >> 16) & 0x000000FF);
    baos.write((memoryAddress >> 24) & 0x000000FF);
    baos.write(0);
    return baos.toByteArray();
  }

  /********************************************************** WRITE ESC SEQUENCE **********************************************************/
  public static byte[] CreateWriteEscSequenceCommand(EscSequence.Type type, Transaction.ID id, int bytes) throws ChduException {
    // After the type come the 14-digit ID and the byte count in decimal ASCII, each
    // zero-terminated; bytes = 512 adds the three characters 5, 1 and 2.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    baos.write(CommandCodes.EscSequence);
    baos.write(type.getType());
    baos.write(0);
    try {
      baos.write(id.format().getBytes());
      baos.write(0);
      baos.write(Integer.toString(bytes).getBytes());
      baos.write(0);
    } catch (IOException e) {
      throw new ChduException(ChduException.IO_ERROR);
    }
    return baos.toByteArray();
  }
  /********************************************************** WRITE DATA **********************************************************/

  public static byte[] CreateDataCommand(byte[] data, boolean last) {
    // The frame is data.length + 5 bytes: code, a 16-bit little-endian length, the payload, 0,
    // then ETX when last is true or ETB otherwise. A 300-byte payload gives the length bytes 0x2C
    // 0x01; any bits of the length above the low 16 are dropped.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    baos.write(CommandCodes.Data);
    baos.write(data.length & 0x000000FF);
    baos.write((data.length >> 8) & 0x000000FF);
    baos.write(data, 0, data.length);
    baos.write(0);
    baos.write(last ? CommandCodes.ETX : CommandCodes.ETB);
    return baos.toByteArray();
  }

  /********************************************************** PRIVATE METHODS **********************************************************/
  private static void CreateCommand(byte command, byte type, Date date, Transaction.ID id, ByteArrayOutputStream output) throws ChduException {
    // Reuses the dated overload for code, type and date, then appends the ID. A ChduException from
    // the inner call is not an IOException, so it passes through unchanged.
    try {
      CreateCommand(command, type, date, output);
      output.write(id.format().getBytes());
      output.write(0);
    } catch (IOException e) {
      throw new ChduException(ChduException.IO_ERROR);
    }
  }

  private static void CreateCommand(byte command, byte type, Date date, ByteArrayOutputStream output) throws ChduException {
    try {
      output.write(command);
      output.write(type);
      output.write(0);
      addDate(date, output);
    } catch (IOException e) {
      throw new ChduException(ChduException.IO_ERROR);
    }
  }

  /**
   * Formats through the shared static SimpleDateFormat instances in the JVM default time zone:
   * ddMMyyyy gives 8 digits and HHmmss gives 6, each followed by a 0.
   */
  private static void addDate(Date date, ByteArrayOutputStream baos) throws IOException {
    baos.write(dateFormat.format(date).getBytes());
    baos.write(0);
    baos.write(timeFormat.format(date).getBytes());
    baos.write(0);
  }
}
