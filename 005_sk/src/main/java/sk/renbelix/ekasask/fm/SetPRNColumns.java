/*
 * Checks a single integer parameter in the range 0 to 3, and only in memory states 0 or 1.
 * doCommand returns the result of that check after the PPEKK and database checks; the parsed
 * charCount is not written to the fiscal memory. The constructor is marked deprecated.
 */
package sk.renbelix.ekasask.fm;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.fm.common.Formatter;
import sk.renbelix.ekasask.fm.communication.AppCommunicationDriver;
import sk.renbelix.ekasask.fm.util.Hex;

public class SetPRNColumns extends FmCommand {

    private final static Logger logger = LoggerManager.getLogger(SetPRNColumns.class.getName());

    private int charCount;

    @Deprecated
    public SetPRNColumns(EKasa eKasa, AppCommunicationDriver appCommunicationDriver, byte[] binary, String[] params) {
        super(eKasa, appCommunicationDriver, binary, params);
        logger.info("[FMCOMMAND] Binary: " + Hex.toHexString(binary) + " Params: " + Formatter.get().StringArrayToString(params));
    }

    @Override
    protected byte doCommand(PPEKK ppekk, FmFiscalMemory fm) {
        byte ret = 0;

        // The order of checks decides which failure is reported first: no PPEKK gives -3, a bad
        // database gives -2, and only then are the parameters parsed.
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
                // Exactly one parameter is required; none, or two, gives FM_ERROR_PARAMETER_COUNT.
                if (params.length != 1) {
                    return Constant.FM_ERROR_PARAMETER_COUNT; // chybný počet parametrov
                } else {
                    try {
                        charCount = Integer.parseInt(params[0]);

                        // Values outside 0 to 3, such as "4" or "-1", share the bad-parameter code
                        // with non-numeric input.
                        if (charCount < 0 || charCount > 3) {
                            return Constant.FM_ERROR_BAD_PARAMETER;
                        }
                    } catch (NumberFormatException e) {
                        return Constant.FM_ERROR_BAD_PARAMETER; // chybná hodnota parametra príkazu
                    }
                }
                break;
            default:
                return Constant.FM_ERROR_COMMAND_NOT_ALLOWED_AT_THIS_STATE; // požiadavku nemožno vykonať
        }
        return 0;
    }
}
