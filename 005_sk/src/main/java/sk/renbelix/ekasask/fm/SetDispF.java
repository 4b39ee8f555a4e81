/*
 * Configures a display from four parameters: password, display number, connection type and an
 * optional rate. parseParams runs only in fiscal memory states 0 and 1; it checks the password and
 * maps the numbers to DISPLAY_NUMBER, DISPLAY_CONNECTION_TYPE and a fixed DISPLAY_TYPE, storing
 * them in fields. doCommand then builds a Setup holding one SetupItemDisplay and sends it through
 * ppekk.process. Only after that succeeds does it record the raw display number in the fiscal
 * memory. A PPEKK failure is remembered with setLastPPEKKError and returned as -3, and database
 * errors give -2.
 */
package sk.renbelix.ekasask.fm;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.command.setup.Setup;
import sk.renbelix.ekasask.command.setup.SetupItemDisplay;
import sk.renbelix.ekasask.enumeration.DISPLAY_CONNECTION_TYPE;
import sk.renbelix.ekasask.enumeration.DISPLAY_NUMBER;
import sk.renbelix.ekasask.enumeration.DISPLAY_TYPE;
import sk.renbelix.ekasask.fm.common.FmStoreToDbException;
import sk.renbelix.ekasask.fm.common.Formatter;
import sk.renbelix.ekasask.fm.communication.AppCommunicationDriver;
import sk.renbelix.ekasask.fm.util.Hex;

/**
 * This function set display attributes
 *
 */
public class SetDispF extends FmCommand {
    private static final Logger logger = LoggerManager.getLogger(SetDispF.class.getName());
    private String password;
    private DISPLAY_NUMBER displayID;
    private DISPLAY_CONNECTION_TYPE connectionType;
    private DISPLAY_TYPE displayType;
    /**
     * Null means no rate was given; doCommand then leaves the display's connection setting
     * untouched.
     */
    private Integer rate;

    public SetDispF(EKasa eKasa, AppCommunicationDriver driver, byte[] binary, String[] params) {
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

            // Must run first, because it fills displayID, connectionType, displayType and rate,
            // which the setup item below reads.
            byte status = parseParams();
            if (status != 0) { // error in params
                return status;
            }

            try {
                // SETUP COMMAND
                Setup setup = Setup.getInstance();
                SetupItemDisplay display = SetupItemDisplay.getInstance(displayID);
                display.setConnectionType(connectionType);
                display.setDisplayType(displayType);
                // Only a given rate is passed on, as its decimal text; for example, rate 9600
                // becomes the setting "9600".
                if (rate != null) {
                    display.setConnectionSetting(rate.toString());
                }
                setup.addItem(display);
                ppekk.process(setup);

                // Runs after ppekk.process, so if processing throws EKasaException the stored
                // display type stays unchanged; parseParams has already checked params[1] as an
                // integer from 0 to 4.
                fm.setDisplayType(Integer.parseInt(params[1]));

            } catch (EKasaException e) {
                fm.setLastPPEKKError(e.getErrorCode());   //to remember that last processed command was wrong (to return it in next response)
                return -3;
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
            case 0:
            case 1:
                if (params.length != 4)
                    return Constant.FM_ERROR_PARAMETER_COUNT;
                try {
                    password = params[0];
                    if (!Formatter.get().getMD5Format(password).equals(fm.getPassword())) {
                        return Constant.FM_ERROR_WRONG_PASSWORD;
                    }
                    if (password.length() < 6 || password.length() > 8) {
                        return Constant.FM_ERROR_BAD_PARAMETER;
                    }

                    // Display numbers 0 to 4 are accepted: 0 selects the internal display and each
                    // of 1–4 selects DISPLAY_NUMBER.EXTERNAL. The exact number is therefore kept
                    // only through fm.setDisplayType.
                    int dispID = Integer.parseInt(params[1]);
                    if (dispID < 0 || dispID > 4) { // check bounds
                        return Constant.FM_ERROR_BAD_PARAMETER;
                    }
                    switch (dispID) {
                        case 0:
                            displayID = DISPLAY_NUMBER.INTERNAL;
                            break;
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            displayID = DISPLAY_NUMBER.EXTERNAL;
                            break;
                    }

                    int dispConnectionType = Integer.parseInt(params[2]);
                    if (dispConnectionType < 0 || dispConnectionType > 2) { // check bounds
                        return Constant.FM_ERROR_BAD_PARAMETER;
                    }
                    // Connection type 0, 1 or 2 maps to SERIAL, SPI or PARALLEL, and every choice
                    // uses DISPLAY_TYPE.BOWA_STANDARD; for example, display 2 with connection 1
                    // gives EXTERNAL over SPI.
                    switch (dispConnectionType) {
                        case 0:
                            connectionType = DISPLAY_CONNECTION_TYPE.SERIAL;
                            displayType = DISPLAY_TYPE.BOWA_STANDARD;
                            break;
                        case 1:
                            connectionType = DISPLAY_CONNECTION_TYPE.SPI;
                            displayType = DISPLAY_TYPE.BOWA_STANDARD;
                            break;
                        case 2:
                            connectionType = DISPLAY_CONNECTION_TYPE.PARALLEL;
                            displayType = DISPLAY_TYPE.BOWA_STANDARD;
                            break;
                        default:
                            return Constant.FM_ERROR_BAD_PARAMETER;
                    }

                    // SAVE RATE IF GIVEN, ELSE CLEAR IT
                    if (params[3] != null && !params[3].equals("")) {
                        // A non-numeric rate throws NumberFormatException, caught below as
                        // FM_ERROR_BAD_PARAMETER; a null or empty fourth parameter clears rate
                        // instead.
                        rate = Integer.parseInt(params[3]);
                    } else {
                        rate = null;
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
