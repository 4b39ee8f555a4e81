/*
 * Checked exception for PEM parsing failures, optionally carrying a message and the IOException
 * behind it.
 */
package root.class_;

import java.io.IOException;

public final class PemException extends Exception {
    public PemException() {

    }

    public PemException(String string, IOException e) {
        super(string, e);
    }
}
