package sk.renbelix.ekasask;

import java.util.Date;
import java.util.UUID;

import sk.solnevik.license.License;

/**
 * Licence check of a PPEKK instance: the licence code set on the instance must decode and be valid
 * today for the serial number of the connected CHDU.
 */
public final class LicenseCheck {

    private LicenseCheck() {
    }

    /**
     * @param uuid PPEKK instance UUID
     * @param ppekk PPEKK instance
     * @return the date the licence expires
     * @throws EKasaException code 40 when there is no valid licence for the connected CHDU
     */
    public static Date do__4(UUID uuid, PPEKK ppekk) throws EKasaException {
        // A missing licence code fails with the licence error before the CHDU is asked for its
        // serial number.
        String code = ppekk.getLicenseCode();
        if (code == null) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_LICENSE);
        }
        String serialNumber = ppekk.getCHDU(uuid).getSerialNumber();
        License license;
        try {
            // Any decode failure, whatever its exception type, becomes the licence error with the
            // cause attached.
            license = License.decode(code);
        } catch (Exception e) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_LICENSE, e);
        }
        // A CHDU without a serial number counts as unlicensed. Validity is judged against the
        // current clock, so the result depends on when the check runs.
        if (serialNumber == null || !license.validate(serialNumber, new Date())) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_LICENSE);
        }
        return license.getLicenseExpiredDate();
    }
}
