/*
 * Changes one fiscal-memory setting after verifying the operator password. parseParams requires
 * exactly password, id and value in memory states 0 or 1. doCommand maps the id to a setter: ids 0
 * and 5 store true when the value is 0, while ids 6 and 7 store true when it is 1. Ids 1 to 4 pass
 * validation, but no setter is called for them. Store failures are logged and reported as -2.
 */
package sk.renbelix.ekasask.fm;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.fm.common.FmStoreToDbException;
import sk.renbelix.ekasask.fm.common.Formatter;
import sk.renbelix.ekasask.fm.communication.AppCommunicationDriver;

public class SetParameter extends FmCommand {

    private final static Logger logger = LoggerManager.getLogger(SetParameter.class.getName());

    private int paramId;
    private int paramValue;
    private String password;

    public SetParameter(EKasa eKasa, AppCommunicationDriver appCommunicationDriver, byte[] binary, String[] params) {
        super(eKasa, appCommunicationDriver, binary, params);
        // binary and params carry the password, so they are not logged
        logger.info("[FMCOMMAND] SetParameter");
    }

    @Override
    protected byte doCommand(PPEKK ppekk, FmFiscalMemory fm) {
        byte ret = 0;

        if (ppekk == null) {
            return -3;
        }

        try {
            if (!fm.isDbOk()) {
                return -2;
            }

            ret = parseParams();
            if (ret == 0) {
                // For example, {password, "0", "1"} calls setVatPayer(false), while {password,
                // "6", "1"} calls setSafeMode(true). The flag's meaning depends on the id.
                switch (paramId) {
                    case 0: //DIČ
                        fm.setVatPayer(paramValue == 0);
                        break;
                    case 5: //Autocut
                        fm.setAutoCut(paramValue == 0);
                        break;
                    case 6: //Mód "Prevádzka" API
                        fm.setSafeMode((paramValue == 1));
                        break;
                    case 7: //Automatický depozitný režim
                        fm.setDepositeOverhaul((paramValue == 1));
                        break;
                }
            }

        } catch (FmStoreToDbException fmStoreToDbException) {
            logger.fatal("Database error", fmStoreToDbException);
            ret = -2;
        }

        return ret;
    }

    @Override
    protected byte parseParams() {
        FmFiscalMemory fm = eKasa.getFm();
        switch (fm.getFmState()) {
            case 0: // - životný cyklus nebol inicializovaný
            case 1: // - ZSE je inicializovaná
                if (params.length != 3) {
                    return Constant.FM_ERROR_PARAMETER_COUNT; // chybný počet parametrov
                }
                try {
                    password = params[0];
                    // The hash comparison comes before the length check, so a wrong password
                    // always reports FM_ERROR_WRONG_PASSWORD, whatever its length.
                    if (!Formatter.get().getMD5Format(password).equals(fm.getPassword())) {
                        return Constant.FM_ERROR_WRONG_PASSWORD; // chybné privilégiá pre vykonanie daného príkazu
                    } else if (password.length() < 6 || password.length() > 8) {
                        return Constant.FM_ERROR_BAD_PARAMETER; // nevhodný znak v parametroch textového poľa
                    }

                    paramId = Integer.parseInt(params[1]);
                    // The range 0 to 7 matches the highest case handled in doCommand.
                    if (paramId < 0 || paramId > 7) {
                        return Constant.FM_ERROR_BAD_PARAMETER;
                    }

                    paramValue = Integer.parseInt(params[2]);
                    // The value must be 0 or 1; which of the two means "on" depends on the id, as
                    // traced in doCommand.
                    if (paramValue < 0 || paramValue > 1) {
                        return Constant.FM_ERROR_BAD_PARAMETER;
                    }
                } catch (NumberFormatException e) {
                    return Constant.FM_ERROR_BAD_PARAMETER; // chybná hodnota parametra príkazu
                }
                break;
            default:
                return Constant.FM_ERROR_COMMAND_NOT_ALLOWED_AT_THIS_STATE; // požiadavku nemožno vykonať
        }
        return 0;
    }
}
