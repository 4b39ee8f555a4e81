/*
 * Updates the minimum coin and the overpay flag of one payment method. parseParams accepts ids 1
 * to 8 or 16, a minimum coin that passes checkValueFormat with 4 and 2, and an overpay flag of 0
 * or 1, all only in memory states 0 or 1. doCommand fetches the method from the fiscal memory and
 * applies both values to it. An FmStoreToDbException from these calls is logged and returned as
 * -2.
 */
package sk.renbelix.ekasask.fm;

import java.math.BigDecimal;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.fm.common.FmStoreToDbException;
import sk.renbelix.ekasask.fm.common.Formatter;
import sk.renbelix.ekasask.fm.communication.AppCommunicationDriver;
import sk.renbelix.ekasask.fm.data.PaymentMethod;
import sk.renbelix.ekasask.fm.util.Hex;

public class SetPaymentType extends FmCommand {

    private final static Logger logger = LoggerManager.getLogger(SetPaymentType.class.getName());

    private int paymentId;
    private BigDecimal minCoin;
    /**
     * This is set from the third parameter with inverted meaning: input 0 stores true and input 1
     * stores false.
     */
    private boolean overpay;

    public SetPaymentType(EKasa eKasa, AppCommunicationDriver appCommunicationDriver, byte[] binary, String[] params) {
        super(eKasa, appCommunicationDriver, binary, params);
        logger.info("[FMCOMMAND] Binary: " + Hex.toHexString(binary) + " Params: " + Formatter.get().StringArrayToString(params));
    }

    @Override
    protected byte doCommand(PPEKK ppekk, FmFiscalMemory fm) {
        byte ret = 0;

        if (ppekk == null) {
            return -3;
        }

        try {
            if (!fm.isDbOk()) {
                return -2;
            }

            ret = parseParams();
            if (ret == 0) {
                // The two setters run in sequence. If the second one ends in the
                // FmStoreToDbException handler, the first value set is not reverted here.
                PaymentMethod paymentMethod = fm.getPaymentMethod(paymentId);

                paymentMethod.setMinCurrency(minCoin);
                paymentMethod.setOverpay(overpay);
            }
        } catch (FmStoreToDbException fmStoreToDbException) {
            logger.fatal("Database error", fmStoreToDbException);
            ret = -2;
        }

        return ret;
    }

    @Override
    protected byte parseParams() {
        FmFiscalMemory fm = eKasa.getFm();
        switch (fm.getFmState()) {
            case 0: // - životný cyklus nebol inicializovaný
            case 1: // - ZSE je inicializovaná
                if (params.length != 3) {
                    return Constant.FM_ERROR_PARAMETER_COUNT; // chybný počet parametrov
                } else {
                    try {
                        paymentId = Integer.parseInt(params[0]);
                        // For example, 0, 9 and 15 are rejected; 16 is the only accepted id
                        // outside 1 to 8.
                        if ((paymentId < 1 || paymentId > 8) && paymentId != 16) {
                            return Constant.FM_ERROR_BAD_PARAMETER; // chybná hodnota parametra príkazu
                        }

                        // The format check runs before the BigDecimal constructor, so only text
                        // that passed checkValueFormat is parsed.
                        if (Checkers.get().checkValueFormat(params[1], 4, 2)) {
                            minCoin = new BigDecimal(params[1]);
                        } else {
                            return Constant.FM_ERROR_PARAMETER_FORMAT; // chybný formát dátového objektu
                        }

                        int overpayInt = Integer.parseInt(params[2]);
                        // Out-of-range overpay values give the format error, while non-numeric
                        // ones give FM_ERROR_BAD_PARAMETER through the handler below.
                        if (overpayInt < 0 || overpayInt > 1) {
                            return Constant.FM_ERROR_PARAMETER_FORMAT; // chybný formát dátového objektu
                        }
                        overpay = overpayInt == 0;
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
