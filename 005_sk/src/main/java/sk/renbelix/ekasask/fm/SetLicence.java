/*
 * Stores a licence code in the fiscal memory after the device confirms it. parseParams takes the
 * single parameter, and only in memory states 0 or 1. doCommand then asks PPEKK for CHDU info and
 * identity info, and checks the code against the CHDU serial number with Function.validateLicence.
 * A valid code is saved to the fiscal memory and passed to PPEKK. A rejected one clears the stored
 * licence and yields -4. The static validation method does the same serial-number check but stores
 * nothing.
 */
package sk.renbelix.ekasask.fm;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.command.internal.GetChduInfo;
import sk.renbelix.ekasask.command.internal.GetIdentityInfo;
import sk.renbelix.ekasask.fm.common.FmStoreToDbException;
import sk.renbelix.ekasask.fm.common.Formatter;
import sk.renbelix.ekasask.fm.common.Function;
import sk.renbelix.ekasask.fm.communication.AppCommunicationDriver;
import sk.renbelix.ekasask.fm.util.Hex;

public class SetLicence extends FmCommand {

    private final static Logger logger = LoggerManager.getLogger(SetLicence.class.getName());

    private String licenceCode;

    public SetLicence(EKasa eKasa, AppCommunicationDriver appCommunicationDriver, byte[] binary, String[] params) {
        super(eKasa, appCommunicationDriver, binary, params);
        logger.info("[FMCOMMAND] Binary: " + Hex.toHexString(binary) + " Params: " + Formatter.get().StringArrayToString(params));
    }

    /**
     * GetChduInfo is processed first so that its response carries the serial number. An
     * EKasaException from process reaches the caller. Any exception thrown during the check itself
     * returns false instead.
     */
    public static boolean validation(PPEKK ppekk, String licenceCodeString) throws EKasaException {
        GetChduInfo getChduInfoCommand = GetChduInfo.getInstance();
        ppekk.process(getChduInfoCommand);
        try {
            if (Function.validateLicence(licenceCodeString, getChduInfoCommand.getResponse().getSn())) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected byte doCommand(PPEKK ppekk, FmFiscalMemory fm) {
        // Result codes: 0 means stored, -2 means the database is unusable or a store failed, -3
        // means there is no PPEKK or PPEKK reported an error, -4 means the licence was rejected,
        // and positive values come from parseParams.
        byte errorCode = 0;

        if (ppekk == null) {
            return -3;
        }

        try {
            if (!fm.isDbOk()) {
                errorCode = -2;
                return errorCode;
            }

            errorCode = parseParams();
            if (errorCode != 0) {
                return errorCode;
            }

            try {
                GetChduInfo getChduInfoCommand = GetChduInfo.getInstance();
                GetIdentityInfo getIdentityInfoCommand = GetIdentityInfo.getInstance(false);

                ppekk.process(getChduInfoCommand);
                ppekk.process(getIdentityInfoCommand);
                // Both queries must succeed before the check, since an EKasaException from either
                // one jumps to the -3 handler without touching the stored licence.
                if (Function.validateLicence(licenceCode, getChduInfoCommand.getResponse().getSn())) {
                    fm.setLicence(licenceCode);
                    ppekk.setLicenseCode(licenceCode);
                    return errorCode;
                } else {
                    // A rejection goes to the generic handler below, which clears the licence;
                    // control then falls through to -4.
                    throw new Exception();
                }
            } catch (EKasaException ex) {
                fm.setLastPPEKKError(ex.getErrorCode());
                return -3;
            } catch (Exception e) {
                // This is also reached when validateLicence or getResponse throws a non-EKasa
                // exception, so such a failure also erases a previously stored licence.
                fm.setLicence(null);
            }
            errorCode = -4;
        } catch (FmStoreToDbException fmStoreToDbException) {
            // The open transaction is ended and the database reinitialised before -2 is returned.
            fm.endTransaction();
            logger.fatal("Database error", fmStoreToDbException);
            Function.initFMDB(fm);
            errorCode = -2;
        }

        return errorCode;
    }

    @Override
    protected byte parseParams() {
        FmFiscalMemory fm = eKasa.getFm();
        // Only states 0 and 1 accept the command; every other state returns 0x34.
        switch (fm.getFmState()) {
            case 0: // - životný cyklus nebol inicializovaný
            case 1: // - ZSE je inicializovaná
                if (params.length != 1) {
                    return 0x20; // chybný počet parametrov
                }
                try {
                    licenceCode = params[0];
                } catch (Exception e) {
                    return 0x60; // chybná hodnota parametra príkazu
                }
                break;
            default:
                return 0x34; // požiadavku nemožno vykonať
        }
        return 0;
    }

}
