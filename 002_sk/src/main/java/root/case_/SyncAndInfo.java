/*
 * Parses a semicolon-separated record into a name, version parts, a serial number, transaction
 * ids, storage geometry and three drives, each with a size and free space. parse is the only way
 * to build an instance, since the constructor is private, and it keeps the raw text for toString.
 * The nested Drive class also carries a static validate that checks a Setup's VAT, authentication
 * and identity items against a ConfigurationHolder. It throws EKasaException with a numeric code
 * on the first rule that fails.
 */
package root.case_;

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
     * Raw decoded input text, printed by toString.
     */
    private String original;
    public String name;
    public String version;
    public String subversion;
    public String release;
    public String sn;
    public String lastTransactionId;
    public String lastPrintedTransactionId;

    public long storageSize;
    public long sectorSize;
    public long sectorCount;

    public Drive driveC;
    public Drive driveD;
    public Drive driveE;

    private SyncAndInfo() {}

    public static SyncAndInfo parse(byte[] data) throws root.void_.if_ {
        // Decodes with the platform default charset, so non-ASCII bytes may read differently on
        // another platform.
        final String original = new String(data);
        // split drops trailing empty strings, so input ending in empty fields such as ";;" yields
        // fewer tokens and can fail the 14-token check.
        final String[] tokens = original.split(";");

        // Field layout: 0 is the name, 1 the dotted version, 2 the serial, 3 and 4 the transaction
        // ids, 5 to 7 the storage size, sector size and sector count, 8 to 10 the drive sizes and
        // 11 to 13 the free space. Tokens past 13 are ignored.
        if (tokens.length < 14) throw new root.void_.if_("Error parsing data into sync and info class: " + original);

        SyncAndInfo syncAndInfo = new SyncAndInfo();
        syncAndInfo.original = original;

        syncAndInfo.name = tokens[0];

        // Version needs at least three dot-separated parts. "1.2.3" gives version 1, subversion 2
        // and release 3, while "1.2" throws and a fourth part is ignored.
        final String[] versionTokens = tokens[1].split("\\.");
        if (versionTokens.length < 3) throw new root.void_.if_("Error parsing data into sync and info class: " + original);

        syncAndInfo.version = versionTokens[0];
        syncAndInfo.subversion = versionTokens[1];
        syncAndInfo.release = versionTokens[2];

        syncAndInfo.sn = tokens[2];

        syncAndInfo.lastTransactionId = tokens[3];
        syncAndInfo.lastPrintedTransactionId = tokens[4];

        syncAndInfo.storageSize = parseNumber(tokens[5]);
        syncAndInfo.sectorSize = parseNumber(tokens[6]);
        syncAndInfo.sectorCount = parseNumber(tokens[7]);

        // Each drive pairs a size token with the free token three places later. For tokens 8 to 13
        // of 400;300;300;100;50;0, drive C gets size 400 and free 100.
        syncAndInfo.driveC = new Drive(parseNumber(tokens[8]), parseNumber(tokens[11]));
        syncAndInfo.driveD = new Drive(parseNumber(tokens[9]), parseNumber(tokens[12]));
        syncAndInfo.driveE = new Drive(parseNumber(tokens[10]), parseNumber(tokens[13]));

        return syncAndInfo;
    }

    // returns -1 when the value is not a number
    private static long parseNumber(String number) throws root.void_.if_ {
        // Any failure, including empty text or a value beyond long range, gives -1, so unreadable
        // input and a literal -1 look the same.
        try {
            return Long.parseLong(number);
        } catch (Exception e) {
            return -1;
        }
    }

    private String getOriginal() {
        return original;
    }

    public final String getName() {
        return name;
    }

    public final String getVersion() {
        return version;
    }

    public final String getSubversion() {
        return subversion;
    }

    public final String getRelease() {
        return release;
    }

    public final String getSn() {
        return sn;
    }

    public final String getLastTransactionId() {
        return lastTransactionId;
    }

    public final String getLastPrintedTransactionId() {
        return lastPrintedTransactionId;
    }

    public final long getStorageSize() {
        return storageSize;
    }

    public final long getSectorSize() {
        return sectorSize;
    }

    public final long getSectorCount() {
        return sectorCount;
    }

    public final Drive getDriveC() {
        return driveC;
    }

    public final Drive getDriveD() {
        return driveD;
    }

    public final Drive getDriveE() {
        return driveE;
    }

    /**
     * Size and free space of one drive as parsed. Each is -1 when its token was not a number.
     */
    public static class Drive {
        public long size;
        public long free;

        Drive(long size, long free) {
            this.size = size;
            this.free = free;
        }

        public final long getSize() {
            return size;
        }

        public final long getFree() {
            return free;
        }

        /**
         * The percentage uses float division, so free 100 of size 400 shows 25.0%. Size 0 shows
         * Infinity, or NaN when free is also 0.
         */
        @Override
		public final String toString() {
            return "Drive{" +
                    "size=" + size +
                    ", free=" + free + " " + (((float)free) / size * 100) + "%" +
                    '}';
        }

        public Drive() {
        }

		// Checks the setup items against each other and against the current configuration.
		public static void validate(ConfigurationHolder ekasaConfiguration, Setup setup) throws EKasaException {
			// Starts from the eight VAT rates currently configured, which needs getConfiguration()
			// to be non-null. Setup items named SetupItemVat.do__4 plus a letter from A to H then
			// replace slots 0 to 7.
			final Integer[] vats = {
					 ekasaConfiguration.getConfiguration().try__2,
					 ekasaConfiguration.getConfiguration().case__2,
					 ekasaConfiguration.getConfiguration().else__2,
					 ekasaConfiguration.getConfiguration().long__2,
					 ekasaConfiguration.getConfiguration().void_,
					 ekasaConfiguration.getConfiguration().catch_,
					 ekasaConfiguration.getConfiguration().const_,
					 ekasaConfiguration.getConfiguration().float_,
			 };

			for (int index = 0; index < setup.do__4(); index++) {
				if (setup.do__5(index) instanceof SetupItemVat) {
					SetupItemVat v = (SetupItemVat) setup.do__5(index);

					// A set rate of 0 requires VAT_TYPE.FREE, and any other rate must be 10 or 20.
					// Breaking either rule gives code 17.
					if (v.getVat() != null) {
						if ((v.getVat() == 0) &&(!v.getVatType().equals(VAT_TYPE.FREE))) {
							throw new EKasaException(17L);
						} else if ((v.getVat() != 0) &&(v.getVat() != 10) &&(v.getVat() != 20)) {
							throw new EKasaException(17L);
						}
					}

					// An item with a null rate still overwrites its slot with null, which removes
					// that slot from the duplicate check below.
					if (v.getDbName().equals(SetupItemVat.do__4 + "A")) {
						vats[0] = v.getVat();
					}
					if (v.getDbName().equals(SetupItemVat.do__4 + "B")) {
						vats[1] = v.getVat();
					}
					if (v.getDbName().equals(SetupItemVat.do__4 + "C")) {
						vats[2] = v.getVat();
					}
					if (v.getDbName().equals(SetupItemVat.do__4 + "D")) {
						vats[3] = v.getVat();
					}
					if (v.getDbName().equals(SetupItemVat.do__4 + "E")) {
						vats[4] = v.getVat();
					}
					if (v.getDbName().equals(SetupItemVat.do__4 + "F")) {
						vats[5] = v.getVat();
					}
					if (v.getDbName().equals(SetupItemVat.do__4 + "G")) {
						vats[6] = v.getVat();
					}
					if (v.getDbName().equals(SetupItemVat.do__4 + "H")) {
						vats[7] = v.getVat();
					}
				}
			}

			// Null and zero slots are skipped, so several slots may be 0. Rates {20, 10, 0, 20}
			// fail at slot 3 with code 30, because 20 was already seen.
			Set<Integer> seen = new HashSet<>();

			// every non-zero VAT rate may be used only once
			for (int i = 0; i < 8; i++) {
				if (vats[i] == null) {
					continue;
				} else if (vats[i] == 0) {
					continue;
				} else {
					if (seen.contains(vats[i])) {
						throw new EKasaException(30L);
					} else {
						seen.add(vats[i]);
					}
				}
			}

			// When a type appears more than once, the last such item in the setup wins.
			SetupItemAuthenticationData ad = null;
			SetupItemAuthenticationPassword adp = null;
			SetupItemIdentityData id = null;
			for (int index = 0; index < setup.do__4(); index++) {
				if (setup.do__5(index) instanceof SetupItemAuthenticationData) {
					ad = (SetupItemAuthenticationData) setup.do__5(index);
				}

				if (setup.do__5(index) instanceof SetupItemIdentityData) {
					id = (SetupItemIdentityData) setup.do__5(index);
				}

				if (setup.do__5(index) instanceof SetupItemAuthenticationPassword) {
					adp = (SetupItemAuthenticationPassword) setup.do__5(index);
				}
			}
			// Authentication data and its password must come together, and either one alone gives
			// code 15. This guarantees adp is non-null when the authentication check below uses
			// it.
			if (ad == null && adp != null) {
				throw new EKasaException(15L);
			} else if (ad != null && adp == null){
				throw new EKasaException(15L);
			}

			// Identity is checked before authentication, so a bad identity reports 35 or 36 ahead
			// of any authentication error.
			if (id != null) {
				IdentityData idd = new IdentityData(id.getIdentityData());

				if (!idd.parse()) {
					throw new EKasaException(35L);
				}

				// The DIC comparison runs only when the stored authentication and both its if__3
				// and do__4 values are present. Otherwise a parsed identity passes.
				if ((ekasaConfiguration.getAuthentication() != null) && (ekasaConfiguration.getAuthentication()
						.if__3 != null) && (ekasaConfiguration.getAuthentication().do__4 != null)) {
					final sk.renbelix.ekasask.utils.for_ kv = new sk.renbelix.ekasask.utils.for_(
							ekasaConfiguration.getAuthentication().if__3, ekasaConfiguration.getAuthentication().do__4);

					if (!kv.if__3.equals(idd.getDic()))
						throw new EKasaException(36L);
				}
			}

			if (ad != null) {
				AuthenticationData add = new AuthenticationData(ad.getAuthenticationData());
				if (!add.parse()) {
					throw new EKasaException(32L);
				}

				final sk.renbelix.ekasask.utils.for_ kv = new sk.renbelix.ekasask.utils.for_(add, adp.getPassword());
				if (!kv.for__3) {
					throw new EKasaException(32L);
				}

				if (kv.do__4.before(new Date())) {
					throw new EKasaException(33L);
				}

				// check the identity part
				if (ekasaConfiguration.getIdentity().do__4 != null) {
					// The authentication's if__3 must equal the configured identity's DIC, or code
					// 34 is thrown. When the configured identity has no do__4, this check is
					// skipped.
					if (!kv.if__3.equals(ekasaConfiguration.getIdentity().do__4.getDic())) {
						throw new EKasaException(34L);
					}
				}
			}
		}

    }

    /**
     * Prints every parsed field plus the raw original text, with each Drive printed through its
     * own toString.
     */
    @Override
	public final String toString() {
        return "SyncAndInfo{" +
                "original='" + original + '\'' +
                ", name='" + name + '\'' +
                ", version='" + version + '\'' +
                ", subversion='" + subversion + '\'' +
                ", release='" + release + '\'' +
                ", SN='" + sn + '\'' +
                ", lastTransactionId='" + lastTransactionId + '\'' +
                ", lastPrintedTransactionId='" + lastPrintedTransactionId + '\'' +
                ", storageSize=" + storageSize +
                ", sectorSize=" + sectorSize +
                ", sectorCount=" + sectorCount +

                ", driveC=" + driveC +
                ", driveD=" + driveD +
                ", driveE=" + driveE +
                '}';
    }
}
