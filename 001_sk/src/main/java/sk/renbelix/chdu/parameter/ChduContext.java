/*
 * Bundles a configuration, an identity and an authentication into one context, and nests
 * EscSequence, a holder for a one-character type string that also carries a channel-based file
 * copy helper. The three references are set only through create and read back through getters,
 * since the class has no setters; the public no-argument constructor leaves all of them null.
 */
package sk.renbelix.chdu.parameter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import sk.renbelix.ekasask.PPEKKAuthentication;
import sk.renbelix.ekasask.PPEKKConfiguration;
import sk.renbelix.ekasask.PPEKKIdentity;

public class ChduContext {

    private PPEKKConfiguration configuration;
    private PPEKKIdentity identity;
    private PPEKKAuthentication authentication;

    /**
     * Leaves configuration, identity and authentication null; use create to get a filled context.
     */
    public ChduContext() {
    }

    public static class EscSequence {
        public String type;

        /**
         * An empty type throws a RuntimeException, and a null type throws NullPointerException at
         * the length check.
         */
        public EscSequence(String type) {
            if (type.length() == 0) {
                throw new RuntimeException("EscSequence type cannot be null or zero length");
            }

            this.type = type;
        }

        /**
         * Narrows the first character to a byte, so only its low eight bits are kept.
         */
        public final byte getCode() {
            return (byte) type.charAt(0);
        }

        public EscSequence() {
        }

        /**
         * Hands the whole source channel, from position 0 for its current size, to transferFrom;
         * FileOutputStream creates or truncates destFile first. The finally block closes both
         * channels and then both streams, skipping any that were never opened because an earlier
         * constructor threw.
         */
        public static void copyFile(File sourceFile, File destFile) throws IOException {
            FileInputStream source = null;
            FileOutputStream destination = null;
            FileChannel sourceChannel = null;
            FileChannel destinationChannel = null;

            try {
                source = new FileInputStream(sourceFile);
                destination = new FileOutputStream(destFile);
                sourceChannel = source.getChannel();
                destinationChannel = destination.getChannel();
                destinationChannel.transferFrom(sourceChannel, 0, sourceChannel.size());
            } finally {
                if (sourceChannel != null) {
                    sourceChannel.close();
                }
                if (destinationChannel != null) {
                    destinationChannel.close();
                }

                if (source != null) {
                    source.close();
                }
                if (destination != null) {
                    destination.close();
                }
            }
        }
    }

    private ChduContext(PPEKKConfiguration configuration, PPEKKAuthentication authentication, PPEKKIdentity identity) {
        this.authentication = authentication;
        this.identity = identity;
        this.configuration = configuration;
    }

    /**
     * Note the argument order: configuration, authentication, identity.
     */
    public static ChduContext create(PPEKKConfiguration configuration, PPEKKAuthentication authentication, PPEKKIdentity identity) {
        return new ChduContext(configuration, authentication, identity);
    }

    public PPEKKConfiguration getConfiguration() {
        return configuration;
    }

    public PPEKKIdentity getIdentity() {
        return identity;
    }

    public PPEKKAuthentication getAuthentication() {
        return authentication;
    }
}
