/*
 * Validates a three-part request of password, parameter id 0 to 6 and value 0 or 1, in memory
 * states 0 or 1. doCommand returns that validation result and writes nothing to the fiscal memory.
 * The constructor is marked deprecated.
 */
package sk.renbelix.ekasask.fm;

import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.fm.common.Formatter;
import sk.renbelix.ekasask.fm.communication.AppCommunicationDriver;

public class SetPParameter extends FmCommand {

    private int paramId;
    private int paramValue;
    private String password;

    @Deprecated
    public SetPParameter(EKasa eKasa, AppCommunicationDriver appCommunicationDriver, byte[] binary, String[] params) {
        super(eKasa, appCommunicationDriver, binary, params);
    }

    @Override
    protected byte doCommand(PPEKK ppekk, FmFiscalMemory fm) {
        byte ret = 0;

        // A missing PPEKK is reported as -3 before the database or the parameters are checked.
        if (ppekk == null) {
            return -3;
        }

        if (!fm.isDbOk()) {
            return -2;
        }

        ret = parseParams();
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
                    // The MD5 form of the password is compared with the stored value before its
                    // length is checked. A wrong password of any length therefore gives
                    // FM_ERROR_WRONG_PASSWORD, and only a matching one outside 6 to 8 characters
                    // gives FM_ERROR_BAD_PARAMETER.
                    if (!Formatter.get().getMD5Format(password).equals(fm.getPassword())) {
                        return Constant.FM_ERROR_WRONG_PASSWORD; // chybné privilégiá pre vykonanie daného príkazu
                    } else if (password.length() < 6 || password.length() > 8) {
                        return Constant.FM_ERROR_BAD_PARAMETER; // nevhodný znak v parametroch textového poľa
                    }
                    paramId = Integer.parseInt(params[1]);
                    // The upper bound is 6 here; SetParameter accepts ids up to 7.
                    if (paramId < 0 || paramId > 6) {
                        return Constant.FM_ERROR_BAD_PARAMETER;
                    }
                    paramValue = Integer.parseInt(params[2]);
                    // Only 0 and 1 are accepted; for example, "2" gives FM_ERROR_BAD_PARAMETER.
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
