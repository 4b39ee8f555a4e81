package sk.renbelix.ekasask.fm;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.enumeration.CUSTOMER_TYPE;
import sk.renbelix.ekasask.fm.common.FmStoreToDbException;
import sk.renbelix.ekasask.fm.common.Formatter;
import sk.renbelix.ekasask.fm.common.Function;
import sk.renbelix.ekasask.fm.communication.AppCommunicationDriver;
import sk.renbelix.ekasask.fm.data.Customer;
import sk.renbelix.ekasask.fm.util.Hex;

/**
 * <b>SetClientID command</b><br>
 * <ul>
 * <li><b>function</b>
 * <ul>
 * <li>Nastavuje identifikáciu kupujúceho (odberateľa).
 * <li>Nastavuje zaznamenávanie identifikácie kupujúceho (odberateľa) v elektronickej prevádzkovej pamäti.
 * <li>Vykonanie príkazu je možné vo všetkých stavoch dokladu.
 * <li><b>Ďalší špecifikováné funkcie</b>:<br>
 * nie sú
 * </ul>
 * </li>
 * <li><b>parameters</b><br>
 * identification data
 * <ul>
 * <li>identifikačné číslo, daňové identifikačné číslo alebo identifikačné číslo DPH<br>
 * Typ znakov: “0”-”9”, “A”-”Z”, “a”-”z”<br>
 * <b>Dĺžka (L):</b> 1 až 50</li>
 * </ul>
 * </li>
 * <li>identification data type
 * <ul>
 * <li>hodnota parametra:
 * <ul>
 * <li>1: IČO</li>
 * <li>2: DIČ</li>
 * <li>3: IČ pre DPH</li>
 * <li>4: iné (slovensko)</li>
 * </ul>
 * </li>
 * </ul>
 * </li>
 * </ul>
 */
public class SetClientID extends FmCommand {
    /**
     * The constructor logs the raw command bytes as hex and the joined parameters before any
     * validation, so rejected commands also appear in the log.
     */
    private static final Logger logger = LoggerManager.getLogger(SetClientID.class.getName());

    private String customerIndetification;
    /**
     * CUSTOMER_TYPE
     * 1 = ICO
     * 2 = DIC
     * 3 = IC_DPH
     * 4 = INE
     */
    private int typeOfData;

    public SetClientID(EKasa eKasa, AppCommunicationDriver driver, byte[] binary, String[] params) {
        super(eKasa, driver, binary, params);
        logger.info("[FMCOMMAND] Binary: " + Hex.toHexString(binary)
                + " Params: " + Formatter.get().StringArrayToString(params));
    }

    /**
     * The order is: a null ppekk returns -3, a failed database check returns -2, then the
     * parameters are parsed. Only a 0 status changes the paragon; any other status is returned
     * unchanged.
     */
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
            if (status == 0) { //create or update customer

                // An existing customer is updated in place rather than replaced, so the paragon
                // keeps the same Customer object.
                if (fm.getParagon().getCustomer() == null) {
                    fm.getParagon().setCustomer(new Customer(getType(typeOfData), customerIndetification));
                } else {
                    fm.getParagon().setCustomer(getType(typeOfData), customerIndetification);
                }

                //Log command to paragon
                fm.getParagon().appendBinaryData(binary);
                fm.saveDbParagon();
            }
            return status;
        } catch (FmStoreToDbException e) {
            logger.fatal("Database error", e);
            return -2;
        }
    }

    /**
     * Maps type codes 1 to 4 to CUSTOMER_TYPE. parseParams rejects every other code before
     * doCommand reaches this.
     */
    private CUSTOMER_TYPE getType(int value) {
        switch (value) {
            case 1:
                return CUSTOMER_TYPE.ICO;
            case 2:
                return CUSTOMER_TYPE.DIC;
            case 3:
                return CUSTOMER_TYPE.IC_DPH;
            case 4:
                return CUSTOMER_TYPE.INE;
            default:
                return CUSTOMER_TYPE.ICO;
        }
    }

    @Override
    protected byte parseParams() {
        FmFiscalMemory fm = eKasa.getFm();
        // Only the listed states may set the customer. Every other state returns
        // COMMAND_NOT_ALLOWED.
        switch (fm.getFmState()) {
            case 2:
            case 3:
            case 4:
            case 32:
            case 33:
            case 34:
                try {
                    // Exactly two parameters: the identification and its type code.
                    if (params.length != 2)
                        return Constant.FM_ERROR_PARAMETER_COUNT;
                    customerIndetification = params[0];
                    // The length must be 1 to 50. An empty value must be rejected here because the
                    // pattern below uses "*" and would accept it.
                    if ((customerIndetification.length() == 0) || (customerIndetification.length() > 50)) {
                        return Constant.FM_ERROR_BAD_PARAMETER;
                    }
                    if (!Function.matches(customerIndetification, "^[a-zA-Z0-9]*$")) { // check which characters match pattern (letters a-Z, numbers 0-9)
                        return Constant.FM_ERROR_BAD_PARAMETER;
                    }
                    // A non-numeric or empty type, such as "x" or " 2", throws and becomes
                    // BAD_PARAMETER below.
                    typeOfData = Integer.parseInt(params[1]);
                    if (typeOfData < 1 || typeOfData > 4) { // check bounds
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
