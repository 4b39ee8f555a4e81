/*
 * Fiscal-memory command that clears a customer display. parseParams checks the FM state and
 * parameters, then doCommand picks the method from the display type stored in fiscal memory. Type
 * 2 sends a fixed eight-byte frame, type 4 sends a POSNET "dspcmd" packet through the printer, and
 * any other type sends the single byte 0x0C.
 */
package sk.renbelix.ekasask.fm;

import java.io.IOException;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.chdu.DisplayData;
import sk.renbelix.ekasask.command.Display;
import sk.renbelix.ekasask.command.internal.SetPrinterEsc;
import sk.renbelix.ekasask.enumeration.DISPLAY_NUMBER;
import sk.renbelix.ekasask.fm.common.FmStoreToDbException;
import sk.renbelix.ekasask.fm.common.Formatter;
import sk.renbelix.ekasask.fm.communication.AppCommunicationDriver;
import sk.renbelix.ekasask.fm.util.Hex;
import sk.renbelix.ekasask.printer.driver.PosNet;

public class ClearDisplay extends FmCommand {

    private static final Logger logger = LoggerManager.getLogger(ClearDisplay.class.getName());
    /**
     * Parsed from the first parameter and limited to 0–9; 0 selects the internal display, and 1 to
     * 9 the external one.
     */
    private int displayType;

    public ClearDisplay(EKasa eKasa, AppCommunicationDriver appCom, byte[] binary, String[] params) {
        super(eKasa, appCom, binary, params);
        logger.info("[FMCOMMAND] Binary: " + Hex.toHexString(binary) + " Params: " + Formatter.get().StringArrayToString(params));
    }

    /**
     * Returns -3 when there is no PPEKK or on an EKasaException, whose error code is saved to
     * fiscal memory. Returns -2 when the database is not OK or storing fails. Otherwise it returns
     * the parseParams result, which is 0 on success.
     */
    @Override
    protected byte doCommand(PPEKK ppekk, FmFiscalMemory fmFiscalMemory) {
        if (ppekk == null) return -3;

        try {
            if (!fmFiscalMemory.isDbOk()) return -2;

            byte ret = parseParams();
            if (ret != 0) return ret;

            try {
                // The display picked by the parameter is used only by case 2 and the default; the
                // case itself follows the fiscal memory display type, not this parameter.
                Display display = Display.getInstance(displayType == 0 ? DISPLAY_NUMBER.INTERNAL : DISPLAY_NUMBER.EXTERNAL);
                DisplayData displayData = new DisplayData();

                switch (fmFiscalMemory.getDisplayType()) {
                    case 2:
                        byte[] clearDisplay = new byte[]{0x55, 0x21, 0x76, 0x02, 0x00, 0x00, 0x01, 0x01};
                        displayData.setData(clearDisplay);
                        display.addDisplayData(displayData);
                        ppekk.process(display);
                        break;
                    case 4:
                        // display driven through the POSNET printer
                        try {
                            // This branch ignores the Display object and displayType; an
                            // IOException from building the packet becomes a general print error.
                            SetPrinterEsc setPrinterEsc = SetPrinterEsc.getInstance(((PosNet) ppekk.getPrinter()).getPacket(new String[]{"dspcmd", "id0", "st2"}), 0x02);
                            ppekk.process(setPrinterEsc);
                        } catch (IOException e) {
                            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
                        }
                        break;
                    default:
                        byte[] content = new byte[]{0x0C};
                        displayData.setData(content);
                        display.addDisplayData(displayData);
                        ppekk.process(display);
                        break;

                }
            } catch (EKasaException e) {
                fmFiscalMemory.setLastPPEKKError(e.getErrorCode());
                return -3;
            }

            return ret;
        } catch (FmStoreToDbException e) {
            logger.fatal("Database error", e);
            return -2;
        }
    }

    /**
     * Allowed in FM states 0–4, 10, 20 and 32–34. Exactly two parameters are required, but only
     * the first is read. For example, {"0","x"} gives 0, {"12","x"} or {"a","x"} gives
     * FM_ERROR_BAD_PARAMETER, and a single parameter gives FM_ERROR_PARAMETER_COUNT.
     */
    @Override
    protected byte parseParams() {
        FmFiscalMemory fiscalMemory = eKasa.getFm();
        int state = fiscalMemory.getFmState();
        if (state == 0
                || state == 1
                || state == 2
                || state == 3
                || state == 4
                || state == 10
                || state == 20
                || state == 32
                || state == 33
                || state == 34) {
            if (params.length == 2) {
                try {
                    displayType = Integer.parseInt(params[0]);
                    if (displayType >= 0 && displayType < 10) {
                        return 0;
                    } else {
                        return Constant.FM_ERROR_BAD_PARAMETER;
                    }
                } catch (NumberFormatException e) {
                    return Constant.FM_ERROR_BAD_PARAMETER;
                }
            }
        } else {
            return Constant.FM_ERROR_COMMAND_NOT_ALLOWED_AT_THIS_STATE;
        }
        return Constant.FM_ERROR_PARAMETER_COUNT;
    }
}
