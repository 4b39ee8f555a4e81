/*
 * Parses the semicolon-separated status reply of the storage device into a SyncAndInfo holding its
 * name, version parts, serial number, last transaction ids, storage geometry and three Drive
 * records. The private constructor leaves parse as the only way to build one. Numeric fields that
 * fail to parse become -1, while too few fields raise PacketException. The nested Drive class also
 * carries a static validate that checks a Setup against the current ChduContext (VAT rates,
 * authentication and password pairing, identity format, and DIC cross-checks) and throws
 * EKasaException on the first rule broken.
 */
package sk.renbelix.chdu.parameter;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.command.setup.Setup;
import sk.renbelix.ekasask.command.setup.SetupItemAuthenticationData;
import sk.renbelix.ekasask.command.setup.SetupItemAuthenticationPassword;
import sk.renbelix.ekasask.command.setup.SetupItemIdentityData;
import sk.renbelix.ekasask.command.setup.SetupItemVat;
import sk.renbelix.ekasask.enumeration.VAT_TYPE;
import sk.renbelix.ekasask.xmlparser.AuthenticationData;
import sk.renbelix.ekasask.xmlparser.IdentityData;

public final class SyncAndInfo {
    /**
     * Raw reply text, kept only so that toString can show what was parsed.
     */
    private String original;
    public String name;
    public String version;
    public String subversion;
    public String release;
    public String serialNumber;
    public String lastTransactionId;
    public String lastPrintedTransactionId;
    public long storageSize;
    public long sectorSize;
    public long sectorCount;
    public Drive driveC;
    public Drive driveD;
    public Drive driveE;

    private SyncAndInfo() {
    }

    /**
     * Splits the reply into at least 14 fields. The first five are kept as text, with the second
     * split again into version parts. The rest become numbers, and any extra fields beyond the
     * fourteenth are ignored.
     */
    public static SyncAndInfo parse(byte[] data) throws root.void_.PacketException {
        String[] tokens;
        SyncAndInfo syncAndInfo = new SyncAndInfo();
        String string;
        // Decodes with the platform default charset, so non-ASCII bytes depend on the running JVM.
        syncAndInfo.original = string = new String(data);
        // String.split drops trailing empty strings, so a reply whose last fields are empty yields
        // fewer than 14 tokens and is rejected here.
        if ((tokens = string.split(";")).length < 14) {
            throw new root.void_.PacketException("Error parsing data into sync and info class: " + string);
        }
        syncAndInfo.name = tokens[0];
        String[] versionTokens;
        if ((versionTokens = tokens[1].split("\\.")).length < 3) {
            throw new root.void_.PacketException("Error parsing data into sync and info class: " + string);
        }
        syncAndInfo.version = versionTokens[0];
        syncAndInfo.subversion = versionTokens[1];
        StringBuilder stringBuilder = new StringBuilder();
        // Rejoins every part after the second with dots, so release keeps any further dotted
        // components.
        for (int i = 2; i < versionTokens.length; i++) {
            stringBuilder.append(versionTokens[i]);
            if (i < versionTokens.length - 1) {
                stringBuilder.append(".");
            }
        }
        syncAndInfo.release = stringBuilder.toString();
        syncAndInfo.serialNumber = tokens[2];
        syncAndInfo.lastTransactionId = tokens[3];
        syncAndInfo.lastPrintedTransactionId = tokens[4];
        // A field that is not a valid long becomes -1 rather than aborting the parse, so callers
        // must treat -1 as unknown.
        syncAndInfo.storageSize = parseLongOrDefault(tokens[5]);
        syncAndInfo.sectorSize = parseLongOrDefault(tokens[6]);
        syncAndInfo.sectorCount = parseLongOrDefault(tokens[7]);
        // Sizes come from fields 8 to 10 and free space from fields 11 to 13, paired in order as
        // drives C, D and E.
        Drive driveC = new Drive(parseLongOrDefault(tokens[8]), parseLongOrDefault(tokens[11]));
        syncAndInfo.driveC = driveC;
        syncAndInfo.driveD = new Drive(parseLongOrDefault(tokens[9]), parseLongOrDefault(tokens[12]));
        syncAndInfo.driveE = new Drive(parseLongOrDefault(tokens[10]), parseLongOrDefault(tokens[13]));
        return syncAndInfo;
    }

    private String getOriginal() {
        return this.original;
    }

    public final String getName() {
        return this.name;
    }

    public final String getVersion() {
        return this.version;
    }

    public final String getSubversion() {
        return this.subversion;
    }

    public final String getRelease() {
        return this.release;
    }

    public final String getSerialNumber() {
        return this.serialNumber;
    }

    public final String getLastTransactionId() {
        return this.lastTransactionId;
    }

    public final String getLastPrintedTransactionId() {
        return this.lastPrintedTransactionId;
    }

    public final long getStorageSize() {
        return this.storageSize;
    }

    public final long getSectorSize() {
        return this.sectorSize;
    }

    public final long getSectorCount() {
        return this.sectorCount;
    }

    public final Drive getDriveC() {
        return this.driveC;
    }

    public final Drive getDriveD() {
        return this.driveD;
    }

    public final Drive getDriveE() {
        return this.driveE;
    }

    @Override
    public final String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("SyncAndInfo{original='").append(this.original).append('\'').append(", name='").append(this.name).append('\'').append(", version='").append(this.version).append('\'').append(", subversion='").append(this.subversion).append('\'').append(", release='").append(this.release).append('\'').append(", SN='").append(this.serialNumber).append('\'').append(", lastTransactionId='").append(this.lastTransactionId).append('\'').append(", lastPrintedTransactionId='").append(this.lastPrintedTransactionId).append('\'').append(", storageSize=").append(this.storageSize).append(", sectorSize=").append(this.sectorSize).append(", sectorCount=").append(this.sectorCount).append(", driveC=").append(this.driveC).append(", driveD=").append(this.driveD).append(", driveE=").append(this.driveE).append('}');
        return stringBuilder.toString();
    }

    /**
     * Catches every exception from Long.parseLong. Empty text, non-digits and values outside the
     * long range all return -1, so the declared PacketException is never thrown here.
     */
    private static long parseLongOrDefault(String number) throws root.void_.PacketException {
        long lo;
        try {
            lo = Long.parseLong(number);
        } catch (Exception e) {
            lo = -1;
        }
        return lo;
    }

    /**
     * Size and free-space pair for one drive, in the units the device reports.
     */
    public static class Drive {
        public long size;
        public long free;

        Drive(long size, long free) {
            this.size = size;
            this.free = free;
        }

        public final long getSize() {
            return this.size;
        }

        public final long getFree() {
            return this.free;
        }

        @Override
        public final String toString() {
            StringBuilder stringBuilder = new StringBuilder();
            // Appends the free share as a percentage, e.g. size 200 and free 50 give 25.0%. With
            // size 0 the float division yields NaN or Infinity instead of throwing.
            stringBuilder.append("Drive{size=").append(this.size).append(", free=").append(this.free).append(" ").append(((float) this.free / (float) this.size) * 100).append("%}");
            return stringBuilder.toString();
        }

        /**
         * Leaves size and free at 0.
         */
        public Drive() {
        }

        /**
         * Runs the checks in a fixed order: VAT rates first, then authentication and password
         * pairing, then identity, then authentication data. The first failure throws. VAT items in
         * the setup override the configured rates before uniqueness is tested. When the context
         * has no configuration, all eight slots start as null.
         */
        public static void validate(ChduContext configuration, Setup setup) throws EKasaException {
            SetupItemIdentityData idData;
            SetupItemAuthenticationData authData;
            sk.renbelix.ekasask.PPEKKConfiguration confVatInfo;
            // configured VAT rates A-H, overridden by the VAT items of the setup
            Integer[] confVat = (confVatInfo = configuration.getConfiguration()) == null ? new Integer[8] : new Integer[]{confVatInfo.vatA, confVatInfo.vatB, confVatInfo.vatC, confVatInfo.vatD, confVatInfo.vatE, confVatInfo.vatF, confVatInfo.vatG, confVatInfo.vatH};
            // Rejects a zero rate unless its type is FREE. A null rate skips that test. The loop
            // then copies the rate into the slot whose letter ends the item's dbName; a later item
            // for the same letter overwrites an earlier one.
            for (int i = 0; i < setup.getItemCount(); i++) {
                if (!(setup.getItem(i) instanceof SetupItemVat))
                    continue;
                SetupItemVat setupItemVat = (SetupItemVat) setup.getItem(i);
                if (setupItemVat.getVat() != null && setupItemVat.getVat().intValue() == 0 && !setupItemVat.getVatType().equals(VAT_TYPE.FREE))
                    throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_VAT);
                // Only a dbName exactly equal to baseName plus one letter from A to H updates a
                // slot. Other VAT items are still checked for zero above but change no slot.
                if (setupItemVat.getDbName().equals(new StringBuilder(String.valueOf(SetupItemVat.baseName)).append("A").toString()))
                    confVat[0] = setupItemVat.getVat();
                if (setupItemVat.getDbName().equals(new StringBuilder(String.valueOf(SetupItemVat.baseName)).append("B").toString()))
                    confVat[1] = setupItemVat.getVat();
                if (setupItemVat.getDbName().equals(new StringBuilder(String.valueOf(SetupItemVat.baseName)).append("C").toString()))
                    confVat[2] = setupItemVat.getVat();
                if (setupItemVat.getDbName().equals(new StringBuilder(String.valueOf(SetupItemVat.baseName)).append("D").toString()))
                    confVat[3] = setupItemVat.getVat();
                if (setupItemVat.getDbName().equals(new StringBuilder(String.valueOf(SetupItemVat.baseName)).append("E").toString()))
                    confVat[4] = setupItemVat.getVat();
                if (setupItemVat.getDbName().equals(new StringBuilder(String.valueOf(SetupItemVat.baseName)).append("F").toString()))
                    confVat[5] = setupItemVat.getVat();
                if (setupItemVat.getDbName().equals(new StringBuilder(String.valueOf(SetupItemVat.baseName)).append("G").toString()))
                    confVat[6] = setupItemVat.getVat();
                if (setupItemVat.getDbName().equals(new StringBuilder(String.valueOf(SetupItemVat.baseName)).append("H").toString()))
                    confVat[7] = setupItemVat.getVat();
            }
            // non-zero VAT rates must be unique
            Set<Integer> vatList = new HashSet<Integer>();
            // Nulls and zeros are skipped, so several slots may be 0. For example A=20, B=10, C=20
            // throws on C because 20 is already in the set.
            for (int i = 0; i < 8; i++) {
                if (confVat[i] != null && confVat[i] != 0) {
                    if (vatList.contains(confVat[i]))
                        throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_VAT_DUPLICITY);
                    vatList.add(confVat[i]);
                }
            }
            authData = null;
            SetupItemAuthenticationPassword passwordData = null;
            idData = null;
            // A single pass picks up the three item kinds. If a kind appears more than once, the
            // last occurrence wins.
            for (int i = 0; i < setup.getItemCount(); i++) {
                if (setup.getItem(i) instanceof SetupItemAuthenticationData)
                    authData = (SetupItemAuthenticationData) setup.getItem(i);
                if (setup.getItem(i) instanceof SetupItemIdentityData)
                    idData = (SetupItemIdentityData) setup.getItem(i);
                if (!(setup.getItem(i) instanceof SetupItemAuthenticationPassword)) continue;
                passwordData = (SetupItemAuthenticationPassword) setup.getItem(i);
            }
            // Authentication data and password must arrive together or not at all; exactly one of
            // them is a bad setup parameter.
            if (authData == null && passwordData != null || authData != null && passwordData == null)
                throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_SETUP_PARAMETER);
            // New identity data must parse. Its DIC is compared with the configured certificate
            // only when the context holds both authentication data and a password.
            if (idData != null) {
                IdentityData idDataDeserialized = new IdentityData(idData.getIdentityData());
                if (!idDataDeserialized.parse()) throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_IDENTITY_BAD_FORMAT);
                if (configuration.getAuthentication() != null && configuration.getAuthentication().authData != null && configuration.getAuthentication().authenticationPassword != null) {
                    sk.renbelix.ekasask.utils.CertificateInfo config = new sk.renbelix.ekasask.utils.CertificateInfo(configuration.getAuthentication().authData, configuration.getAuthentication().authenticationPassword);
                    String dic = config.dic;
                    if (!dic.equals(idDataDeserialized.getDic()))
                        throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_IDENTITY_DIC_DKP);
                }
            }
            // passwordData is non-null here because the pairing check above ensures a password
            // accompanies authentication data.
            if (authData != null) {
                AuthenticationData authDataDeserialized = new AuthenticationData(authData.getAuthenticationData());
                if (!authDataDeserialized.parse()) throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_AUTHENTICATION_BAD_FORMAT);
                sk.renbelix.ekasask.utils.CertificateInfo certInfo = new sk.renbelix.ekasask.utils.CertificateInfo(authDataDeserialized, passwordData.getPassword());
                if (!certInfo.valid) throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_AUTHENTICATION_BAD_FORMAT);
                // Compares the certificate expiry with the current system time, so an already
                // expired certificate is refused.
                if (certInfo.notAfter.before(new Date())) throw new EKasaException(33L);
                // When an identity is configured, the DIC in the new certificate must equal the
                // DIC of that stored identity.
                if (configuration.getIdentity() != null && configuration.getIdentity().idData != null && !certInfo.dic.equals(configuration.getIdentity().idData.getDic()))
                    throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_AUTHENTICATION_DIC_DKP);
            }
        }
    }

}
