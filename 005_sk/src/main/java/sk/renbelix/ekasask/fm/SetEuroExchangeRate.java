/*
 * Validates a single rate value, only in fiscal memory state 0, after the PPEKK (-3) and database
 * (-2) checks. The value is only checked, never stored, and the result is the validation status.
 */
package sk.renbelix.ekasask.fm;

import java.math.BigDecimal;

import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.fm.communication.AppCommunicationDriver;

public class SetEuroExchangeRate extends FmCommand {

    @Deprecated
    public SetEuroExchangeRate(EKasa eKasa, AppCommunicationDriver driver, byte[] binary, String[] params) {
        super(eKasa, driver, binary, params);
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
                if (params.length != 1)
                    return Constant.FM_ERROR_PARAMETER_COUNT;
                try {
                    // The text must first pass Checkers.checkValueFormat with arguments 2 and 4,
                    // otherwise FM_ERROR_PARAMETER_FORMAT is returned. Text that passes but that
                    // BigDecimal cannot parse returns the raw code 39.
                    if (!Checkers.get().checkValueFormat(params[0], 2, 4)) {
                        return Constant.FM_ERROR_PARAMETER_FORMAT;
                    }
                    // only validates the number format
                    new BigDecimal(params[0]);
                } catch (NumberFormatException nfe) {
                    return 39;
                }
                return 0;
            default:
                return Constant.FM_ERROR_COMMAND_NOT_ALLOWED_AT_THIS_STATE;
        }
    }
}
