package sk.renbelix.ekasask.chdu;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts zip content
 * <p/>
 * The .sig and .bin entries are kept in memory and returned as streams.
 */
final class ZipExtractor {

	private static void noop()
	{};
  private InputStream input;
  private ByteArrayOutputStream signature;
  private ByteArrayOutputStream binary;

  ZipExtractor(InputStream input) {
    this.input = input;
    signature = new ByteArrayOutputStream(1024);
    binary = new ByteArrayOutputStream(32768);
  }

  /**
   *
   * @return InputStream of .sig file
   */
  public final InputStream getSignature() {
    // Each call returns a fresh stream over a copy of the collected bytes; an empty array if
    // extract found no .sig entry.
    return new ByteArrayInputStream(signature.toByteArray());
  }

  /**
   *
   * @return InputStream of .bin file
   */
  public final InputStream getBinary() {
    return new ByteArrayInputStream(binary.toByteArray());
  }

  /**
   * Extract zip stream and place it in internal streams
   * @throws IOException
   */
  final void extract() throws IOException
  {
    ZipInputStream zis = new ZipInputStream(input);
    // Several entries with the same suffix are appended into one buffer, so a second .sig or .bin
    // is joined to the first, not kept apart.
    for (ZipEntry ze = zis.getNextEntry(); ze != null; ze = zis.getNextEntry()) {
      String filename = ze.getName();
      ByteArrayOutputStream stream;
      if (filename.endsWith(".sig")) stream = signature;
      else if (filename.endsWith(".bin")) stream = binary;
      else continue;
      byte[] buffer = new byte[1024];
      int len;
      // ZipInputStream.read returns -1 at the end of the current entry, so the loop drains exactly
      // one entry before getNextEntry moves on.
      while ((len = zis.read(buffer)) > 0) {
        stream.write(buffer, 0, len);
      }
      // Closing a ByteArrayOutputStream has no effect, so later writes and toByteArray still work.
      stream.close();
    }
    zis.closeEntry();
    zis.close();
  }
}
