/*
 * Records a buyer's invoice number on the open paragon, only in fiscal memory states 32, 33 and
 * 34. doCommand checks the PPEKK (-3) and the database (-2), then lets parseParams validate and
 * store the number. On status 0 it sets the number on the paragon, appends the raw command bytes
 * and saves the paragon, and it maps a store failure to -2.
 */
package sk.renbelix.ekasask.fm;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.fm.common.FmStoreToDbException;
import sk.renbelix.ekasask.fm.common.Formatter;
import sk.renbelix.ekasask.fm.common.Function;
import sk.renbelix.ekasask.fm.communication.AppCommunicationDriver;
import sk.renbelix.ekasask.fm.util.Hex;

/**
 * <b>SetInvoiceNumber command</b><br>
 * <ul>
 * <li><b>function</b>
 * <ul>
 * <li>Nastavuje číslo faktúry kupujúceho (odberateľa).
 * <li>Nastavuje zaznamenávanie čísla faktúry v elektronickej prevádzkovej pamäti.
 * <li><b>Ďalší špecifikováné funkcie</b>:<br>
 * nie sú
 * </ul>
 * </li>
 * <li><b>parameters</b><br>
 * číslo faktúry:
 * <ul>
 * <li>číslo faktúry kupujúceho (odberateľa)
 * </ul>
 * </li>
 * </ul>
 */
public class SetInvoiceNumber extends FmCommand {
    private static final Logger logger = LoggerManager.getLogger(SetInvoiceNumber.class.getName());

    private String invoiceNumber;

    public SetInvoiceNumber(EKasa eKasa, AppCommunicationDriver driver, byte[] binary, String[] params) {
        super(eKasa, driver, binary, params);
        logger.info("[FMCOMMAND] Binary: " + Hex.toHexString(binary)
                + " Params: " + Formatter.get().StringArrayToString(params));
    }

    @Override
    protected byte doCommand(PPEKK ppekk, FmFiscalMemory fm) {
        if (ppekk == null) {
            return -3;
        }

        try {

            if (!fm.isDbOk()) { // check database integrity
                return -2;
            }

            byte status = parseParams();
            if (status == 0) {
                // The number is set before the raw command binary is appended, and saveDbParagon
                // then persists both; with a nonzero status the paragon is left unchanged.
                fm.getParagon().setInvoiceNumber(invoiceNumber);
                fm.getParagon().appendBinaryData(binary);
                fm.saveDbParagon();
            }
            return status;
        } catch (FmStoreToDbException e) {
            logger.fatal("Database error", e);
            return -2;
        }
    }

    @Override
    protected byte parseParams() {
        FmFiscalMemory fm = eKasa.getFm();
        switch (fm.getFmState()) {
            case 32:
            case 33:
            case 34:
                if (params.length != 1)
                    return Constant.FM_ERROR_PARAMETER_COUNT;
                invoiceNumber = params[0];

                // Length must be 1 to 50 characters; for example, "INV-17" (6 characters) passes
                // and an empty string fails.
                if (invoiceNumber.length() < 1 || invoiceNumber.length() > 50) {
                    return Constant.FM_ERROR_BAD_PARAMETER;
                }
                // Characters 0x00 through 0x19 are rejected anywhere in the string, so text
                // containing a tab or line feed returns FM_ERROR_BAD_PARAMETER.
                if (Function.matches(invoiceNumber, ".*[\\x00-\\x19].*")) {   //must not contain control characters
                    return Constant.FM_ERROR_BAD_PARAMETER;
                }
                return 0;
            default:
                return Constant.FM_ERROR_COMMAND_NOT_ALLOWED_AT_THIS_STATE;
        }
    }
}
