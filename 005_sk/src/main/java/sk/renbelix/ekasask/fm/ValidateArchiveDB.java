/*
 * Checks whether a fiscal data storage named by the single parameter can be opened; this is
 * allowed in FM states 0 and 1 only. A successful open is closed straight away and 0 is returned;
 * a failed open returns -2. The command therefore answers only whether the named storage opens,
 * and keeps no handle.
 */
package sk.renbelix.ekasask.fm;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.fm.common.Formatter;
import sk.renbelix.ekasask.fm.communication.AppCommunicationDriver;
import sk.renbelix.ekasask.fm.db.FiscalDataStorage;
import sk.renbelix.ekasask.fm.util.Hex;

public class ValidateArchiveDB extends FmCommand {

    public ValidateArchiveDB(EKasa eKasa, AppCommunicationDriver driver, byte[] binary, String[] params) {
        super(eKasa, driver, binary, params);
        logger.info("[FMCOMMAND] Binary: " + Hex.toHexString(binary) + " Params: " + Formatter.get().StringArrayToString(params));
    }
    /**
     * Declared after the constructor yet usable inside it, because static fields are initialised
     * when the class is initialised, before any instance is built.
     */
    private static final Logger logger = LoggerManager.getLogger(ValidateArchiveDB.class.getName());
    /**
     * Set by parseParams from params[0] and read by doCommand, which passes it to
     * FiscalDataStorage as given.
     */
    private String dbName;

    @Override
    protected byte doCommand(PPEKK ppekk, FmFiscalMemory fm) {
        if (ppekk == null) {
            return -3;
        }

        // fm.isDbOk is not consulted here; the check works on a new FiscalDataStorage instance of
        // its own.
        byte status = parseParams();

        if (status != 0) {
            return status;
        }

        FiscalDataStorage dbSourceArchive = new FiscalDataStorage(dbName);
        if (!dbSourceArchive.open()) {
            return -2;
        }
        dbSourceArchive.close();
        return status;
    }

    @Override
    protected byte parseParams() {
        FmFiscalMemory fm = eKasa.getFm();
        try {
            // Exactly one parameter is needed, and only in states 0 and 1; other states get the
            // state error whatever the parameters are.
            switch (fm.getFmState()) {
                case 0:
                case 1:
                    if (params.length != 1) {
                        return Constant.FM_ERROR_PARAMETER_COUNT;
                    }
                    dbName = params[0];
                    break;
                default:
                    return Constant.FM_ERROR_COMMAND_NOT_ALLOWED_AT_THIS_STATE;
            }

            return 0;
        } catch (NumberFormatException e) {
            return Constant.FM_ERROR_BAD_PARAMETER;
        }
    }

}
