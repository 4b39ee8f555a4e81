/*
 * Splits a zip stream into two in-memory buffers. Entries whose names end in .sig go to the
 * signature buffer, entries ending in .bin go to the binary buffer, and all other entries are
 * skipped. readEntries() must run first; before it, both getters return empty streams.
 */
package sk.renbelix.ekasask.chdu;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class SignedArchive
{
  private InputStream            inputStream = null;
  private ByteArrayOutputStream  signatureBuffer;
  private ByteArrayOutputStream  binaryBuffer;
  private static void initialize()
  {

  }

  SignedArchive(InputStream inputStream)
  {
    this.inputStream = inputStream;
    signatureBuffer = new ByteArrayOutputStream(1024);
    binaryBuffer = new ByteArrayOutputStream(32*1024);

    return;
  }

  public final  InputStream getSignatureData()
  {
    // Each call copies the bytes collected so far into a new stream, so callers can read them
    // independently and repeatedly.
    return new ByteArrayInputStream(signatureBuffer.toByteArray());
  }

  public final  InputStream getBinaryData()
  {
    return new ByteArrayInputStream(binaryBuffer.toByteArray());
  }

  /**
   * Several matching entries are appended to the same buffer in archive order. Closing the zip
   * stream at the end also closes the wrapped input stream, so the archive can be read only once.
   */
  final void readEntries() throws IOException
  {
    ZipInputStream zipStream = new ZipInputStream(inputStream);

    ZipEntry zipEntry = zipStream.getNextEntry();
    while (zipEntry != null)
    {
      String target = zipEntry.getName();

      if (target.endsWith(".sig"))
      {
        ByteArrayOutputStream dOut = signatureBuffer;
        byte[] buf = new byte[1024];
        int len;

        while ((len = zipStream.read(buf)) > 0)
        {
          dOut.write(buf, 0, len);
        }

        // Closing a ByteArrayOutputStream has no effect, so later matching entries can still
        // append to it.
        dOut.close();
      }
      else if (target.endsWith(".bin"))
      {
        ByteArrayOutputStream dOut = binaryBuffer;
        byte[] buf = new byte[1024];
        int len;

        while ((len = zipStream.read(buf)) > 0)
        {
          dOut.write(buf, 0, len);
        }

        dOut.close();
      }

      zipEntry = zipStream.getNextEntry();
    }
    zipStream.closeEntry();
    zipStream.close();

    return;
  }
}
