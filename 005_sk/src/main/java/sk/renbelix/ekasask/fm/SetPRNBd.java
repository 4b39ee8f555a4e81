/*
 * Validates a SetPRNBd request: doCommand returns -3 for a null PPEKK and -2 when the database is
 * not OK, otherwise parseParams accepts states 0 and 1 and one numeric parameter, kept in prnBd.
 */
package sk.renbelix.ekasask.fm;

import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.fm.communication.AppCommunicationDriver;

/**
 * Command [SetPRNBd]
 */
public class SetPRNBd extends FmCommand {

    private int prnBd;

    @Deprecated
    public SetPRNBd(EKasa eKasa, AppCommunicationDriver communicationDriver, byte[] binary, String[] params) {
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
        switch (fiscalMemory.getFmState()) {
            case 0:
            case 1:
                break;
            default: return Constant.FM_ERROR_COMMAND_NOT_ALLOWED_AT_THIS_STATE;
        }
        if (params.length != 1) return Constant.FM_ERROR_PARAMETER_COUNT;
        try {
            prnBd = Integer.parseInt(params[0]);
            // Only 0 and 1 pass, so "2" is rejected; text such as "x" throws
            // NumberFormatException, which maps to the same FM_ERROR_BAD_PARAMETER.
            if (prnBd < 0 || prnBd > 1) return Constant.FM_ERROR_BAD_PARAMETER;
        } catch (NumberFormatException e) {
            return Constant.FM_ERROR_BAD_PARAMETER;
        }
        return 0;
    }
}
