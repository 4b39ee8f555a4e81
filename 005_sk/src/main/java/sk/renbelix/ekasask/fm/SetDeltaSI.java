/*
 * Validates a password and a day count, only in fiscal memory state 0. doCommand returns -3
 * without a PPEKK and -2 when fm.isDbOk fails, and otherwise returns the status from parseParams.
 * On success it keeps the parsed values in the password and days fields and changes no other
 * state.
 */
package sk.renbelix.ekasask.fm;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.fm.common.Formatter;
import sk.renbelix.ekasask.fm.communication.AppCommunicationDriver;
import sk.renbelix.ekasask.fm.util.Hex;

public class SetDeltaSI extends FmCommand {
    private static final Logger logger = LoggerManager.getLogger(SetDeltaSI.class.getName());
    private String password;
    private int days;

    @Deprecated
    public SetDeltaSI(EKasa eKasa, AppCommunicationDriver driver, byte[] binary, String[] params) {
        super(eKasa, driver, binary, params);
        logger.info("[FMCOMMAND] Binary: " + Hex.toHexString(binary)
                + " Params: " + Formatter.get().StringArrayToString(params));
    }

    @Override
    protected byte doCommand(PPEKK ppekk, FmFiscalMemory fm) {
        if (ppekk == null) {
            return -3;
        }
        if (fm.isDbOk()) { // check database integrity
            return parseParams();
        }
        return -2;
    }

    @Override
    protected byte parseParams() {
        FmFiscalMemory fm = eKasa.getFm();
        switch (fm.getFmState()) {
            case 0:
                if (params.length != 2)
                    return Constant.FM_ERROR_PARAMETER_COUNT;
                try {
                    password = params[0];
                    // The MD5 form of the given password must equal the stored fm password; this
                    // runs before the 6–8 length check, so a wrong password reports
                    // FM_ERROR_WRONG_PASSWORD even if its length is also out of range.
                    if (!Formatter.get().getMD5Format(password).equals(fm.getPassword())) {
                        return Constant.FM_ERROR_WRONG_PASSWORD;
                    }
                    if (password.length() < 6 || password.length() > 8) {
                        return Constant.FM_ERROR_BAD_PARAMETER;
                    }

                    days = Integer.parseInt(params[1]);
                    // Accepted range is 366 to 1825 inclusive; non-numeric text throws
                    // NumberFormatException, mapped below to FM_ERROR_BAD_PARAMETER.
                    if (days < 366 || days > 1825) { // check bounds
                        return Constant.FM_ERROR_BAD_PARAMETER;
                    }
                } catch (NumberFormatException nfe) {
                    return Constant.FM_ERROR_BAD_PARAMETER;
                }
                return 0;
            default:
                return Constant.FM_ERROR_COMMAND_NOT_ALLOWED_AT_THIS_STATE;
        }
    }

}
