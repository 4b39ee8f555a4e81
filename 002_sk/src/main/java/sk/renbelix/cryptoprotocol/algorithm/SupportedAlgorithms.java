/*
 * Maps the numeric algorithm identifiers used by the protocol to HMAC and symmetric cipher
 * constants. Any identifier that is not listed falls back to an Unknown constant.
 */
package sk.renbelix.cryptoprotocol.algorithm;

public class SupportedAlgorithms {

    public enum HMAC {
        No(0x0000, "Unknown", 0),
        /**
         * Each key size equals the hash's output length in bytes, for example 20 here and 32 for
         * SHA256.
         */
        SHA1(0x0500, "HmacSHA1", 20),
        SHA224(0x0501, "HmacSHA224", 28),
        SHA256(0x0502, "HmacSHA256", 32),
        SHA384(0x0503, "HmacSHA384", 48),
        SHA512(0x0504, "HmacSHA512", 64),
        Unknown(0xffff, "Unknown", 0);

        private final int id;
        private final int keySize;
        private String name;

        HMAC(int id, String name, int keySize) {
            this.id = id;
            this.name = name;
            this.keySize = keySize;
        }

        /**
         * Scans the constants in order, so 0x0500 yields SHA1, 0x0000 yields No, and an unlisted
         * value such as 0x0505 yields Unknown.
         */
        public static HMAC getById(int id) {
            for (HMAC s : values()) {
                if (s.getId() == id) {
                    return s;
                }
            }
            return Unknown;
        }

        public int getId() {
            return id;
        }

        public int getKeySize() {
            return keySize;
        }

        /**
         * Returns the standard Java Mac algorithm name, such as HmacSHA256; both No and Unknown
         * return the placeholder "Unknown".
         */
        public String getStringRepresentation() {
            return this.name;
        }

    }

    public enum SymmetricCipher {
        Raw(0x0100),
        Aes128Cbc(0x0101),
        Unknown(0xffff);

        private final int id;

        SymmetricCipher(int id) {
            this.id = id;
        }

        /**
         * Uses the same lookup, so 0x0101 gives Aes128Cbc and any unlisted value gives Unknown.
         */
        public static SymmetricCipher getById(int id) {
            for (SymmetricCipher s : values()) {
                if (s.getId() == id) {
                    return s;
                }
            }
            return Unknown;
        }

        public int getId() {
            return id;
        }
    }

}
