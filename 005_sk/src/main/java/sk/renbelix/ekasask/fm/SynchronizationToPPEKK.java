/*
 * Asks the PPEKK to run a data synchronisation of type CHDU2PPEKK. This is allowed only in FM
 * states 0 and 1 and with no parameters. doCommand checks for a PPEKK (-3) and a usable database
 * (-2), then validates. It then hands a SynchronizeData instance to ppekk.process and returns 0
 * when no exception occurs. An EKasaException has its error code stored on fm as the last PPEKK
 * error, and the command returns -3, the same code as a missing PPEKK.
 */
package sk.renbelix.ekasask.fm;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.command.internal.SynchronizeData;
import sk.renbelix.ekasask.enumeration.SYNCHRO_TYPE;
import sk.renbelix.ekasask.fm.common.FmStoreToDbException;
import sk.renbelix.ekasask.fm.common.Formatter;
import sk.renbelix.ekasask.fm.common.Function;
import sk.renbelix.ekasask.fm.communication.AppCommunicationDriver;
import sk.renbelix.ekasask.fm.util.Hex;

public class SynchronizationToPPEKK extends FmCommand {

    private static final Logger logger = LoggerManager.getLogger(SynchronizationToPPEKK.class.getName());

    public SynchronizationToPPEKK(EKasa eKasa, AppCommunicationDriver driver, byte[] binary, String[] params) {
        super(eKasa, driver, binary, params);
        logger.info("[FMCOMMAND] Binary: " + Hex.toHexString(binary) + " Params: " + Formatter.get().StringArrayToString(params));
    }

    @Override
    protected byte doCommand(PPEKK ppekk, FmFiscalMemory fm) {
        if (ppekk == null) {
            return -3;
        }
        try {
            if (!fm.isDbOk()) {
                return -2;
            }
            // Validation only checks state and parameter count, and the synchronisation starts
            // only when it returns 0.
            byte status = parseParams();
            if (status != 0) {
                return status;
            }
            try {
                SynchronizeData sync = SynchronizeData.getInstance(SYNCHRO_TYPE.CHDU2PPEKK);
                ppekk.process(sync);
                return status;
            } catch (EKasaException ex) {
                // The error code is kept on fm so it can be read after this command has returned
                // -3.
                fm.setLastPPEKKError(ex.getErrorCode());
            }
            return -3;
        } catch (FmStoreToDbException ex) {
            fm.endTransaction();
            logger.fatal("Database error", ex);
            Function.initFMDB(fm);
            return -2;
        }
    }

    @Override
    protected byte parseParams() {
        FmFiscalMemory fm = eKasa.getFm();

        // The parameter count is checked only in states 0 and 1, so any other state reports the
        // state error even when parameters are also wrong.
        switch (fm.getFmState()) {
            case 0:
            case 1:
                if (params.length != 0) {
                    return Constant.FM_ERROR_PARAMETER_COUNT;
                } else {
                    return 0;
                }
            default:
                return Constant.FM_ERROR_COMMAND_NOT_ALLOWED_AT_THIS_STATE;
        }
    }

}
