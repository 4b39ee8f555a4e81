/*
 * Declares a listener setter and parameterless reset, open, close, read, write, flush and release
 * operations.
 */
package sk.renbelix.ekasask.chdu;

public interface ChduHandler
{
  void setListener(root.case_.SignedZipReader.TransactionId listener);

  void reset();

  void open();

  void close();

  void read();

  void write();

  void flush();

  void release();
}
