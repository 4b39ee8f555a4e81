/*
 * Bundles a configuration, an identity and an authentication object into one holder. The static of
 * factory fills all three, while the public no-argument constructor leaves them null. The nested
 * EscSequence keeps a type string whose first character serves as a byte code, and it also offers
 * a static file copy over NIO channels.
 */
package root.case_;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class ConfigurationHolder {
    private sk.renbelix.ekasask.PPEKKConfiguration configuration;
    private sk.renbelix.ekasask.PPEKKIdentity identity;
    private sk.renbelix.ekasask.PPEKKAuthentication authentication;

    public ConfigurationHolder() {
    }

    private ConfigurationHolder(sk.renbelix.ekasask.PPEKKConfiguration configuration, sk.renbelix.ekasask.PPEKKAuthentication authentication,
            sk.renbelix.ekasask.PPEKKIdentity identity) {
        this.authentication = authentication;
        this.identity = identity;
        this.configuration = configuration;
    }

    public static ConfigurationHolder of(sk.renbelix.ekasask.PPEKKConfiguration configuration,
            sk.renbelix.ekasask.PPEKKAuthentication authentication, sk.renbelix.ekasask.PPEKKIdentity identity) {
        return new ConfigurationHolder(configuration, authentication, identity);
    }

    public sk.renbelix.ekasask.PPEKKConfiguration getConfiguration() {
        return configuration;
    }

    public sk.renbelix.ekasask.PPEKKIdentity getIdentity() {
        return identity;
    }

    public sk.renbelix.ekasask.PPEKKAuthentication getAuthentication() {
        return authentication;
    }


    public static class EscSequence {

        /**
         * An empty type is rejected with a RuntimeException, and a null type fails even earlier
         * with a NullPointerException from length().
         */
        public EscSequence(String type) {
            if (type.length() == 0) {
                throw new RuntimeException("EscSequence type cannot be null or zero length");
            }
            this.type = type;
        }

        public String type;

        public final byte getTypeCode() {
            // Casts the first char to byte, keeping its low 8 bits, so type "A" gives 65. It needs
            // a non-empty type, which the no-argument constructor does not set.
            return (byte) type.charAt(0);
        }

        public EscSequence() {
        }

        public static void copyFile(File sourceFile, File destFile) throws IOException {

            FileInputStream fis = null;
            FileOutputStream fos = null;
            FileChannel source = null;
            FileChannel destination = null;

            try {
                fis = new FileInputStream(sourceFile);
                fos = new FileOutputStream(destFile);
                source = fis.getChannel();
                destination = fos.getChannel();
                // Copies the source bytes from position 0 through source.size() into the
                // destination. FileOutputStream has already truncated any existing destination
                // file.
                destination.transferFrom(source, 0, source.size());
            } finally {
                // Runs even when opening or the transfer throws. Any stream or channel not yet
                // opened is still null and is skipped.
                if (source != null) {
                    source.close();
                }
                if (destination != null) {
                    destination.close();
                }
                if (fis != null) {
                    fis.close();
                }
                if (fos != null) {
                    fos.close();
                }
            }
        }
    }
}
