package sk.renbelix.ekasask.fm;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.fm.common.FmStoreToDbException;
import sk.renbelix.ekasask.fm.common.Formatter;
import sk.renbelix.ekasask.fm.communication.AppCommunicationDriver;
import sk.renbelix.ekasask.fm.util.Hex;
import sk.renbelix.ekasask.printer.Printer;

/**
 * <b>SetHeader command</b><br>
 * <ul>
 * <li><b>function</b>
 * <ul>
 * <li>Nastavuje hlavičku tlačenej zostavy (TZ).
 * <li>Vykonanie príkazu je možné v stave Fiškálna pamäť nevytvorená, Fiškálna pamäť vytvorená.
 * <li><b>Ďalší špecifikováné funkcie</b>:<br>
 * nie sú
 * </ul>
 * </li>
 * <li><b>parameters</b><br>
 * heslo FP:
 * <ul>
 * <li>heslo fiškálnej pamäte
 * <li><b>Dĺžka (L):</b> 6 až 8
 * </ul>
 * </li>
 * <li>číslo riadky hlavičky:
 * <ul>
 * <li>1 až 6
 * </ul>
 * </li>
 * <li>text riadku hlavičky:
 * <ul>
 * <li>aktuálny text riadku hlavičky
 * </ul>
 * </li>
 * </ul>
 */
public class SetHeader extends FmCommand {
    private static final Logger logger = LoggerManager.getLogger(SetHeader.class.getName());

    private String password;
    private int row;
    private String text;

    public SetHeader(EKasa eKasa, AppCommunicationDriver driver, byte[] binary, String[] params) {
        super(eKasa, driver, binary, params);
        logger.info("[FMCOMMAND] Binary: " + Hex.toHexString(binary)
                + " Params: " + Formatter.get().StringArrayToString(params));
    }

    /**
     * Replaces a single header row. Rows other than the chosen one are written back as read.
     */
    @Override
    public byte doCommand(PPEKK ppekk, FmFiscalMemory fm) {
        if (ppekk == null) {
            return -3;
        }

        try {

            if (!fm.isDbOk()) { // check database integrity
                return -2;
            }

            byte status = parseParams();
            if (status == 0) {
                String[] header = fm.getHeader();
                // Row numbers 1 to 6 map to array indexes 0 to 5, so the header array must have at
                // least six entries.
                header[row - 1] = text;
                fm.setHeader(header);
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
        // The printer is needed to measure the printed width of the text, so ppekk is fetched from
        // eKasa here.
        PPEKK ppekk = eKasa.getPPEKK();
        switch (fm.getFmState()) {
            case 0:
            case 1:
                if (params.length != 3)
                    return Constant.FM_ERROR_PARAMETER_COUNT;
                try {
                    password = params[0];
                    if (!Formatter.get().getMD5Format(password).equals(fm.getPassword())) {
                        return Constant.FM_ERROR_WRONG_PASSWORD;
                    }
                    // The password's MD5 form must match first; its length must then be 6 to 8.
                    if (!(password.length() >= 6 && password.length() <= 8)) {
                        return Constant.FM_ERROR_BAD_PARAMETER;
                    }

                    row = Integer.parseInt(params[1]);
                    if (row < 1 || row > 6) { // check bounds
                        return Constant.FM_ERROR_BAD_PARAMETER;
                    }
                    text = params[2];
                    // The printable length on the current printer must not exceed
                    // fm.getCharCount(). Text that is too long returns PARAMETER_FORMAT, not
                    // BAD_PARAMETER. Empty text is accepted and stored as the row.
                    if (Printer.getPrintableLength(ppekk.getPrinter(), text, false) > fm.getCharCount()) {
                        return Constant.FM_ERROR_PARAMETER_FORMAT;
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
