/*
 * Collects all blocks of a read into one string, decoding each block on its own with the
 * constructor's charset, and getData returns the text collected so far.
 */
package sk.renbelix.eKasaSK.lib;

import java.nio.ByteBuffer;

public class FMDataStringListener implements FMDataListener {

    private StringBuilder data = new StringBuilder();
    private java.nio.charset.Charset charset;

    public FMDataStringListener(java.nio.charset.Charset charset) {
        this.charset = charset;
    }

    @Override
    public void readStart() throws Exception {
        // Clears text from earlier reads so getData holds only the current one.
        data.setLength(0);
    }

    @Override
    public void dataReaded(byte[] block) throws Exception {
        data.append(charset.decode(ByteBuffer.wrap(block)).toString());

    }

    @Override
    public void readEnd() throws Exception {

    }

    public String getData() {
        return data.toString();
    }

    @Override
    public void setBinary(boolean flag) { //Data sa nemenia podla binary/text flagu preta nic nerobi
    }
}
