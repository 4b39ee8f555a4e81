/*
 * Supplies a fixed set of RSA keys held as string constants: two PEM public keys, and one private
 * key stored in AES-encrypted, Base64-encoded form. The two public-key getters parse their PEM
 * text through PemKeys on every call, while getLabel and getIdentifier hand back that same text
 * unparsed. getPrivateKey decodes and decrypts the stored private key, then passes the resulting
 * text and a decoded secret to PemKeys.parsePrivateKey. No state is kept between calls, so the
 * methods may be called in any order.
 */
package root.import_;

import java.io.IOException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import root.break_.KeyProviderException;
import root.class_.PemException;
import root.class_.PemKeys;

import sk.renbelix.platform.Platform;

public final class KeyProvider implements root.break_.KeyProvider{
    /**
     * Served parsed by getServerPublicKey and raw by getLabel; the embedded \n breaks keep the PEM
     * line layout intact for the parser.
     */
    private static final String PUBLIC_KEY_1 = "-----BEGIN PUBLIC KEY-----\nMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA75LNsK5Z9oJUlHjKyTeq\n1M+o+kpFDTOpNj4KIw247CcOmVqLz7jy24+Db+f+q3ujXXJs3DyoVl7AcIMbUPu0\n0hqAfIX71qdzhrphqDVBI5dwJsCtdEW7oOmYmUY67KUlQ7jIFZoBZHuAK27wtvu4\nNR+Xzq3eEVr3r9DfvnyWtWdUux26G0EnBZqPOU4lQK9jpbv/WuaaON+38PiU0FVg\nx9WpAJ4k2QOMCmJ+HMoWYR4b/yCmWS241PssU/WWxYHz0BzlsBCPkkOH4Gc6FNrb\n2WpGdx3/VAG9PPDS3LzkjxgtluVs/bUKeBx0AAA+9OUTxomXUpoGEPNl653UMBZy\nbwIDAQAB\n-----END PUBLIC KEY-----\n";
    /**
     * Base64 of AES/CBC ciphertext whose plaintext is the PEM text of the private key.
     */
    private static final String ENCRYPTED_PRIVATE_KEY = "Cbtxy7QCNvgdR9qRaTqj8QIADuWNq+Xp2aVTIpMXOu6uvmfmWOagn69P/FbnxfI8ghy7HNg8dKbJjr7lunv0Q5dXZVkq6u0ezJ1n8j88qnoD0HRv5V5CRYr/IpDmFDb7UkaKfiNX/rknpVyrMEU8BXpOuC94OUeSpG7AMQ0rm0fNlQCHQcrPE5VemPf3swPDPCEII+fk55PlpVda/wsHx5NgPTJa9y+Zc0AFt7G7yM/yvPDOmFK27SEfZPFBdbDvJ6X3wM+3DVXIY/fSX5fV0/x5lij4kbmcQ7vWB35RUB3LsNMgsJc0GOnsQi0rUfmRmjXLQqMmqiwgiJMrtfL+EXzlPGxNMzSaDmnknjJ3ifLKu6yRA1j4PGARI/P9J9fy8WAR1RStMi5LdnJovpDvkPXzI0B4+j4YH8doDdFHoE3VDkL0TnLlD2KpTfFT2scNCdlG6ZZzXm0ebC12ec6unHmhc6EU5p85eZXYY7OJKBKV/EscLl+TdEUoBIgO2f5XKG9fyOfxVGuwZTHvwp+ODo1HKD33aHGH3huFSzgtzWRLZM/8kZPmKoH6R2o0zSwaPtLEISyIX8Px4Czod/VHDJCZPWstZvR/hWofp5sTgeEqYTvAuoRMPjTgBE+Y8WKF0+pL/XKaCl0apz93ZwpUQD0YKp6l9iANbiGKYBP7E9pmA+qpWNIhYBguu238MPSsd/9dOMsUgkwpp5nhz0KnNtEgOxec3MTeduVfOT4roKF7LLB3i0l6R3pgUNgJG0hyFp/QIjP3a7yJeStwknnJsdtIJJnvz0RLxmUkzuFAEaeMVLLDm5I5gALXsE7R9P5YHm9nICcov+lwOzrMPMwAxhPuRyfUOeB5f7ITbg9CC/qDkHItjOTDHL7NoQFohOXFNfl5DammjE4fFpWVgWJU51vUX2BlO+3za6DRp3MVS3qB2gcEUet+IhSd6l6hb3ZTUb/u1ATSt+CmYUX3fHSYiL2RWAsSe4moPZEZ3gCg1kxZ76Ri6bUe6YOsLczLr6L9hrOiZjPfW7/+oEiEHLIzM2WU1NXlylmNxqdt5UiIfeDEOTZ/+k0XK/Gf5nkEQWbOorytgk7xJ/zMnWTM2mjgkuQhG6xzneU9K9M2TInrtJOSG8YoCtmuureZgSpyJiw8lxlLcdzkB3Erzn2b3nLkGRxdlMbU1K2GGld1tcjBn4QYAiHchhWUoh2YbBI4lr35UIkZoIl6rVWRq6qSo3UO+MU2JowU55AB7BakW0IibDpCVjHHMxjMN5gN9Y5idfpV7xoQD9PiJdUh2jdCgVdVEVSrsUjDnBwKQuY5lGjH8iNTQlj4Vdf3MPF2tr0r2Vl0uto7xMqsMZdssmyFnW9V0Bpto6x5EKDR/y3uYMGhpY/pNBd9j+FiRrc0clBrJgbbzBwY1gD7vcZ6KWdzEZgAL/uUYl88eeB9FyaXVCgzzNIeCg9mvx8t4lKVgIIqDrsewoNh4V/N3YOVHth8z4gxgKApT/67pTFlfNMo43kXHjCDikMFgylQHI11d5eFLSb7+ingX8B85IeHtlRxcm7TEes92K0rZIFcxmoonb4rM4Y1lJHAIpkYxRnuc6bPQvE2Fd9xAq0KpH53+HCiLkOqtQe43BTaUUCUojsu4Hqb5OenuuXUyi3mntrspjRX2JTSqe1wm1hiz4A0bfAChpyx++xTmI4787/Uk262oXL2sLEnenQvsffbIju9n/FDk4tv7g0YGwZlarzavOEpg3N3e5CdrxIsj9qJKpVrl7IWitu59M7eAIAMJIFj1A67nITzXIh55FUUkt34t4xWHGixGyeN6BuAa3jKengkKccJM+TCrJhkVsnZyzk9f1b3IJKjkJt3ActqukFkSPgrsYRH1ef1BTSFS54NPbEv/vHb3RR15adExRPkDVO4CSOQ3H/pAvyPMSgzw8P95fm8S0e1snuMOBOoGnTTYHnBjMf/IS0C1qkxTU4TTPqqrQ0MF4vp10+Q2Oi/jOY1kOaEHUoCzl2MG8rtWemY+fYJYtWMZn14ptatqizkiPXjDq3JrbdcHcz17e9OZDMo7zSirlElFFlCEUdvY/+yHFLYkevMXc7+rrNPJyiOW705PCzjodHyeEJCLhLrdQuF/5TEBHd6OUCvmg4UPUrrMY30w0kFcym7WhHBQ3C3pA6Vo5gYmHl+J5SS8jb18PVDePjRUAVMlrAcRE1c7ci4upKoG3zi8FsEH6jkUOgMfqqIDz/gpCwo";
    /**
     * Its decoded bytes are both the AES key and the length of the IV, and AES in CBC mode
     * requires a 16-byte IV, so this must decode to exactly 16 bytes or cipher.init fails.
     */
    private static final String AES_KEY = "EjD2RtnoTbdePMG6kuxOIJ==";
    /**
     * Decoded and passed as the second argument of parsePrivateKey alongside the decrypted PEM
     * text.
     */
    private static final String PRIVATE_KEY_SECRET = "NWElLwW4PMsyQsLqI1S8WTL3KAolOfSuQCDjEYLiGTL=";
    private static final String PUBLIC_KEY_2 = "-----BEGIN PUBLIC KEY-----\nMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAwlvik8PHCNParRVeikis\ndcl8vojWGfyWC9Ag2o1hkUmKvNTJzqY9mFKBTKSw2nRsi008QkFSLYk9xvUOzAI0\n59U8UP2kNkhGgHBmsglU4fCDs1OkxLz/02BH7HfWZ4UxzPA0GXBRufpEzqUq+llO\n80BWli/WCOHgdcNaoADSKQpbojfJ1zsg6xBg06kPJ7XBMzuhpDKAbTTc4dCt5Dv0\nQZ5MhTmfNQOzBa/3BG14omZmplagJZOu2qiQB69789KIdv4hoTZqTl41Sjy1Sa35\nbYpMamOZQEj+q+w7Ab95ntNk2/hyHtZNDGHzPnrmeNLhzjywxdKnhyFew4t9WRnk\nGQIDAQAB\n-----END PUBLIC KEY-----\n";

    @Override
    public final void reset(){
    }

    @Override
    public final RSAPublicKey getServerPublicKey() throws KeyProviderException {
        try {
            // No caching: the PEM text is parsed again on each call.
            return PemKeys.parsePublicKey(PUBLIC_KEY_1);
        } catch (IOException e) {
            // Both failure kinds become KeyProviderException with a fixed message; the original exception is not
            // attached as the cause.
            throw new KeyProviderException("IO Exception");
        } catch (PemException e) {
            throw new KeyProviderException("Error parsing key");
        }
    }

    @Override
    public final String getLabel() throws KeyProviderException {
        // Returns the unparsed PEM text of the same key that getServerPublicKey parses.
        return PUBLIC_KEY_1;
    }

    @Override
    public final RSAPublicKey getPublicKey() throws KeyProviderException {
        try {
            // Uses the second key, with the same error mapping as getServerPublicKey.
            return PemKeys.parsePublicKey(PUBLIC_KEY_2);
        } catch (IOException e) {
            throw new KeyProviderException("IO Exception");
        } catch (PemException e) {
            throw new KeyProviderException("Error parsing key");
        }
    }

    @Override
    public final String getIdentifier() {
        // Returns the raw PEM text of the key that getPublicKey parses.
        return PUBLIC_KEY_2;
    }

    @Override
    public final RSAPrivateKey getPrivateKey() throws KeyProviderException {
        try {
            // Decrypt the bundled private key with AES/CBC and a zero IV
            byte[] keyBytes = Platform.Base64Decode(AES_KEY);
            SecretKeySpec cipherKey = new SecretKeySpec(keyBytes, "AES");
            // Sized from the key, so it matches the 16-byte AES block only when the key is 16
            // bytes.
            IvParameterSpec iv = new IvParameterSpec(new byte[keyBytes.length]);

            String privateKeyText;
            try {
                // Any failure in this block, such as an unavailable algorithm, a rejected key or
                // IV length, or bad padding from a wrong key, is reported with the same message as
                // a PEM parse error.
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, cipherKey, iv);
                byte[] decrypted = cipher.doFinal(Platform.Base64Decode(ENCRYPTED_PRIVATE_KEY));
                // Uses the platform default charset, which decodes PEM's ASCII text the same way
                // on ASCII-compatible platforms.
                privateKeyText = new String(decrypted);
            } catch (Exception e) {
                throw new KeyProviderException("Error parsing key");
            }

            String key = new String(Platform.Base64Decode(PRIVATE_KEY_SECRET));
            // The decrypted PEM and the decoded secret go to the parser together; a mismatched
            // secret surfaces as PemException.
            return PemKeys.parsePrivateKey(privateKeyText, key);
        } catch (IOException e) {
            // Covers IOException from parsePrivateKey or from the decode calls outside the inner
            // try, mapped the same way as in the public-key getters.
            throw new KeyProviderException("IO Exception");
        } catch (PemException e) {
            throw new KeyProviderException("Error parsing key");
        }
    }
}
