/*
 * Validates a SetICO request: doCommand returns -3 for a null PPEKK and -2 when the database is
 * not OK, otherwise parseParams checks state, password and ICO, fills both fields and returns 0 on
 * success.
 */
package sk.renbelix.ekasask.fm;

import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.fm.common.Formatter;
import sk.renbelix.ekasask.fm.communication.AppCommunicationDriver;

/**
 * Command [SetICO]
 * Password can have 8 letters
 */
public class SetICO extends FmCommand {

    private String password;
    private String ICO;

    @Deprecated
    public SetICO(EKasa eKasa, AppCommunicationDriver communicationDriver, byte[] binary, String[] params) {
        super(eKasa, communicationDriver, binary, params);
    }

    @Override
    protected byte doCommand(PPEKK pPEKK, FmFiscalMemory fiscalMemory) {
        if (pPEKK == null) return -3;
        if (!fiscalMemory.isDbOk()) return -2;
        return parseParams();
    }

    @Override
    protected byte parseParams() {
        FmFiscalMemory fiscalMemory = eKasa.getFm();
        // Only fiscal memory state 0 accepts this command; any other state is refused before
        // parameters are read.
        switch (fiscalMemory.getFmState()) {
            case 0:
                break;
            default: return Constant.FM_ERROR_COMMAND_NOT_ALLOWED_AT_THIS_STATE;
        }
        if (params.length != 2) return Constant.FM_ERROR_PARAMETER_COUNT;
        try {
            password = params[0];
            // The stored password is held as an MD5 form, so params[0] is formatted before
            // comparing; a mismatch is reported before the length check.
            if (!Formatter.get().getMD5Format(password).equals(fiscalMemory.getPassword()))
                return Constant.FM_ERROR_WRONG_PASSWORD;
            if (password.length() < 6 || password.length() > 8) return Constant.FM_ERROR_BAD_PARAMETER;
            this.ICO = params[1];   //ICO
            // Only lengths above 10 are refused, so an 11-character ICO gives
            // FM_ERROR_BAD_PARAMETER.
            if (ICO.length() > 10)
                return Constant.FM_ERROR_BAD_PARAMETER;
        } catch (NumberFormatException e) {
            return 39;
        }
        return 0;
    }
}
