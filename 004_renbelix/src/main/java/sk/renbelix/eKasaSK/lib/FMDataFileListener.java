/*
 * Writes each data block received through the FMDataListener callbacks to a FileOutputStream,
 * either as raw bytes or, in text mode with a charset set, transcoded.
 */
package sk.renbelix.eKasaSK.lib;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;

public class FMDataFileListener implements FMDataListener {

    private FileOutputStream fos;
    private java.nio.charset.Charset charset;
    /**
     * Starts true, so blocks are written raw until setBinary(false) is called.
     */
    private boolean binary = true;

    public FMDataFileListener(FileOutputStream fos) {
        this(fos, null);
        this.fos = fos;
    }

    public FMDataFileListener(FileOutputStream fos, java.nio.charset.Charset charset) {
        this.fos = fos;
        this.charset = charset;
    }

    @Override
    public void readStart() throws Exception {
    }

    @Override
    public void dataReaded(byte[] block) throws Exception {
        if (charset == null || binary) {
            fos.write(block);
        } else {
            // Decodes with the given charset, then re-encodes with the platform default, because
            // getBytes() takes no charset.
            fos.write(charset.decode(ByteBuffer.wrap(block)).toString().getBytes());
        }
    }

    @Override
    public void readEnd() throws Exception {
        // Only flushes; the stream stays open for its owner.
        fos.flush();
    }

    @Override
    public void setBinary(boolean binary) {
        this.binary = binary;
    }
}
