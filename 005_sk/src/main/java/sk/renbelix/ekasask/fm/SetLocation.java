/*
 * Sends the register's location to the remote service through PPEKK. parseParams reads a type from
 * the first parameter and fills GPS coordinates (type 0), a postal address (type 1) or a free-text
 * description (type 2), checking counts, lengths and control characters. doCommand stamps the
 * Location command with the current time, fills it from the chosen group and submits it. If the
 * service rejects it, both its response code and the PPEKK error code are recorded in the fiscal
 * memory, and the result comes from the SFSError mapping. A plain PPEKK failure gives -3. Nothing
 * is stored locally on success.
 */
package sk.renbelix.ekasask.fm;

import java.math.BigDecimal;
import java.util.Date;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.command.Location;
import sk.renbelix.ekasask.fm.common.FmStoreToDbException;
import sk.renbelix.ekasask.fm.common.Formatter;
import sk.renbelix.ekasask.fm.common.Function;
import sk.renbelix.ekasask.fm.communication.AppCommunicationDriver;
import sk.renbelix.ekasask.fm.enums.SFSError;
import sk.renbelix.ekasask.fm.util.Hex;
import sk.renbelix.ekasask.sfs.EKasaResponseException;

public class SetLocation extends FmCommand {

    private final static Logger logger = LoggerManager.getLogger(SetLocation.class.getName());

    /**
     * Selects which field group parseParams filled: 0 uses gpsX and gpsY, 1 the five address
     * strings, 2 description.
     */
    private int type;
    private BigDecimal gpsX;
    private BigDecimal gpsY;
    private String street;
    private String orientationNumber;
    private String registerNumber;
    private String city;
    private String zipCode;
    private String description;

    public SetLocation(EKasa eKasa, AppCommunicationDriver appCommunicationDriver, byte[] binary, String[] params) {
        super(eKasa, appCommunicationDriver, binary, params);
        logger.info("[FMCOMMAND] Binary: " + Hex.toHexString(binary) + " Params: " + Formatter.get().StringArrayToString(params));
    }

    @Override
    protected byte doCommand(PPEKK ppekk, FmFiscalMemory fm) {
        byte errorCode = 0;

        if (ppekk == null) {
            return -3;
        }

        try {
            if (!fm.isDbOk()) {
                errorCode = -2;
                return errorCode;
            }

            errorCode = parseParams();

            // The command is obtained and given the current date before the parse result is
            // checked, so this happens even when the request is then refused.
            Location locationCommand = Location.getInstance();
            locationCommand.setCreateDate(new Date());
            if (errorCode != 0) {
                return errorCode;
            }

            // Only types 0 to 2 have a branch; for any other type the command is sent with only
            // its creation date set here.
            switch (type) {
                case 0:
                    // BigDecimal.toString keeps the scale of the input, so "48.1500" is sent as
                    // "48.1500", not "48.15".
                    locationCommand.setGps(gpsX.toString(), gpsY.toString());
                    break;
                case 1:
                    locationCommand.setAddress(street, orientationNumber, registerNumber, city, zipCode);
                    break;
                case 2:
                    locationCommand.setOther(description);
                    break;
            }

            try {
                ppekk.process(locationCommand);
            } catch (EKasaResponseException ex) {
                fm.setLastSFSError(ex.getResponseCode());
                fm.setLastPPEKKError(ex.getErrorCode());
                // The service's response code is translated into the fiscal memory's own error
                // number, so the caller sees one code space for both local and remote failures.
                errorCode = SFSError.fromSFSCode(ex.getResponseCode()).getInternalFmInternalCode();
                ex.printStackTrace();
            } catch (EKasaException ex) {
                fm.setLastPPEKKError(ex.getErrorCode());
                errorCode = -3;
                ex.printStackTrace();
            }

        } catch (FmStoreToDbException fmStoreToDbException) {
            logger.fatal("Database error", fmStoreToDbException);
            errorCode = -2;
        }

        return errorCode;
    }

    @Override
    protected byte parseParams() {
        FmFiscalMemory fm = eKasa.getFm();
        switch (fm.getFmState()) {
            case 0: // - životný cyklus nebol inicializovaný
            case 1: // - ZSE je inicializovaná
                try {
                    // A non-numeric type is reported as FM_ERROR_BAD_PARAMETER by the
                    // NumberFormatException handler at the end of this block.
                    type = Integer.parseInt(params[0]);
                    switch (type) {
                        case 0:// GPS
                            // GPS accepts 3 to 6 parameters, but only params[1] and params[2] are
                            // read; the rest are ignored.
                            if (params.length < 3 || params.length > 6) return Constant.FM_ERROR_PARAMETER_COUNT; // chybný počet parametrov
                            // BigDecimal parses before the length and format checks. So "abc" ends
                            // in the NumberFormatException handler with FM_ERROR_BAD_PARAMETER.
                            // Only numeric text reaches the 20-character limit and
                            // checkValueFormat with 10 and 10.
                            gpsX = new BigDecimal(params[1]);
                            if (params[1].length() > 20) return Constant.FM_ERROR_PARAMETER_FORMAT; // chybný formát dátového objektu
                            if (!Checkers.get().checkValueFormat(params[1], 10, 10)) {
                                return Constant.FM_ERROR_PARAMETER_FORMAT; // chybný formát dátového objektu
                            }
                            gpsY = new BigDecimal(params[2]);
                            if (params[2].length() > 20) return Constant.FM_ERROR_PARAMETER_FORMAT; // chybný formát dátového objektu
                            if (!Checkers.get().checkValueFormat(params[2], 10, 10)) {
                                return Constant.FM_ERROR_PARAMETER_FORMAT; // chybný formát dátového objektu
                            }
                            break;
                        case 1:// Adresa
                            // Exactly six parameters are needed, in the order type, city, street,
                            // register number, orientation number, zip code. setAddress in
                            // doCommand takes them in a different order, with street first.
                            if (params.length < 6 || params.length > 6) return Constant.FM_ERROR_PARAMETER_COUNT; // chybný počet parametrov
                            city = params[1];
                            if (city.length() < 1 || city.length() > 100) {
                                return Constant.FM_ERROR_PARAMETER_FORMAT; // chybný formát dátového objektu
                            } else if (Function.matches(city, ".*[\\x00-\\x19].*")) {
                                return Constant.FM_ERROR_BAD_PARAMETER; // nevhodný znak v parametroch textového poľa
                            }
                            street = params[2];
                            if (street.length() < 1 || street.length() > 100) {
                                return Constant.FM_ERROR_PARAMETER_FORMAT; // chybný formát dátového objektu
                            } else if (Function.matches(street, ".*[\\x00-\\x19].*")) {
                                return Constant.FM_ERROR_BAD_PARAMETER; // nevhodný znak v parametroch textového poľa
                            }
                            // The register number must parse as an integer of at least 1. "0"
                            // gives the format error, and "A12" or an 11-digit value ends in the
                            // NumberFormatException handler. "0012" passes here, and its text is
                            // kept with the leading zeros.
                            if (Integer.parseInt(params[3]) < 1) {
                                return Constant.FM_ERROR_PARAMETER_FORMAT; // chybný formát dátového objektu
                            }
                            registerNumber = params[3];
                            if (params[3].length() < 1 || params[3].length() > 10) {
                                return Constant.FM_ERROR_PARAMETER_FORMAT; // chybný formát dátového objektu
                            }
                            orientationNumber = params[4];
                            if (orientationNumber.length() < 1 || orientationNumber.length() > 20) {
                                return Constant.FM_ERROR_PARAMETER_FORMAT; // chybný formát dátového objektu
                            } else if (Function.matches(orientationNumber, ".*[\\x00-\\x19].*")) {
                                return Constant.FM_ERROR_BAD_PARAMETER; // nevhodný znak v parametroch textového poľa
                            }

                            // The number is parsed only to reject non-numeric text. The original
                            // string is stored, so "01001" keeps its leading zero, and it must
                            // then be exactly five characters long.
                            Integer.parseInt(params[5]);
                            zipCode = params[5];
                            if (params[5].length() != 5) {
                                return Constant.FM_ERROR_PARAMETER_FORMAT; // chybný formát dátového objektu
                            }
                            break;
                        case 2:// Ostatné
                            // Free text accepts 2 to 6 parameters; only params[1] is used, and it
                            // must be 1 to 255 characters.
                            if (params.length < 2 || params.length > 6) return Constant.FM_ERROR_PARAMETER_COUNT; // chybný počet parametrov
                            description = params[1];
                            if (description.length() < 1 || description.length() > 255) {
                                return Constant.FM_ERROR_PARAMETER_FORMAT; // chybný formát dátového objektu
                            } else if (Function.matches(description, ".*[\\x00-\\x19].*")) {
                                return Constant.FM_ERROR_BAD_PARAMETER; // nevhodný znak v parametroch textového poľa
                            }
                            break;
                    }
                } catch (NumberFormatException e) {
                    return Constant.FM_ERROR_BAD_PARAMETER; // chybná hodnota parametra príkazu
                }
                break;
            default:
                return Constant.FM_ERROR_COMMAND_NOT_ALLOWED_AT_THIS_STATE; // požiadavku nemožno vykonať
        }
        // Valid parameters still fail when Formatter reports the operating system time zone as
        // wrong; in that case the SFS time-zone error code is returned.
        if (Formatter.get().isOSTimeZoneCorrect()) {
            return 0; // v poriadku
        } else {
            return SFSError.SFS_ERROR_TIME_ZONE.getInternalFmInternalCode();
        }
    }
}
