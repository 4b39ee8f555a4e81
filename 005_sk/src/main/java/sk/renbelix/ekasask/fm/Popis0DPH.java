/*
 * Marks the last valid item of the open paragon with one of six special regulation kinds, chosen
 * by a single numeric parameter, and then saves the paragon. parseParams must succeed first
 * because it sets popisTyp. doCommand then accepts only an item that has no regulation yet and
 * whose VAT rate has an integer part of zero.
 */
package sk.renbelix.ekasask.fm;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.enumeration.SPECIAL_REGULATION;
import sk.renbelix.ekasask.fm.common.FmStoreToDbException;
import sk.renbelix.ekasask.fm.common.Formatter;
import sk.renbelix.ekasask.fm.communication.AppCommunicationDriver;
import sk.renbelix.ekasask.fm.data.ItemModel;
import sk.renbelix.ekasask.fm.util.Hex;

public class Popis0DPH extends FmCommand {

    private static final Logger logger = LoggerManager.getLogger(Popis0DPH.class.getName());
    /**
     * Regulation choice from params[0], 0 to 5.
     */
    private int popisTyp;

    public Popis0DPH(EKasa eKasa, AppCommunicationDriver communicationDriver, byte[] bytes, String[] params) {
        super(eKasa, communicationDriver, bytes, params);
        logger.info("[FMCOMMAND] Binary: " + Hex.toHexString(bytes) + " Params: " + Formatter.get().StringArrayToString(params));
    }

    @Override
    protected byte doCommand(PPEKK ekk, FmFiscalMemory fm) {
        if (ekk == null) return (byte) 0xFD;
        try {
            if (!fm.isDbOk()) return -2;
            byte ret = parseParams();
            if (ret != 0) return ret;
            ItemModel li = fm.getParagon().getLastValidPopis0Item();
            // A missing item, or one that is already marked, makes the command not allowed.
            if (li == null || li.getPopis0DPH()!=SPECIAL_REGULATION.NONE) {
                return Constant.FM_ERROR_COMMAND_NOT_ALLOWED_AT_THIS_STATE;
            } else {
                // intValue drops the fraction, so any rate below 1 in magnitude counts as zero
                // here.
                if ( fm.getVat(li.getVat()).getVat().intValue() != 0) {

                    return Constant.FM_ERROR_COMMAND_NOT_ALLOWED_AT_THIS_STATE;
                }
                // Values 0 to 5 map in order to PDP, OOD, CK, PT, UD and ZPS; parseParams ensures
                // one case always matches.
                switch (this.popisTyp){
                    case 0: {
                        li.setPopis0DPH(SPECIAL_REGULATION.PDP);
                        break;
                    }
                    case 1: {
                        li.setPopis0DPH(SPECIAL_REGULATION.OOD);
                        break;
                    }
                    case 2: {
                        li.setPopis0DPH(SPECIAL_REGULATION.CK);
                        break;
                    }
                    case 3: {
                        li.setPopis0DPH(SPECIAL_REGULATION.PT);
                        break;
                    }
                    case 4: {
                        li.setPopis0DPH(SPECIAL_REGULATION.UD);
                        break;
                    }
                    case 5: {
                        li.setPopis0DPH(SPECIAL_REGULATION.ZPS);
                        break;
                    }
                }
                // Saved without a transaction; a storage failure is only logged and returns -2.
                fm.saveDbParagon();
                return ret;
            }
        } catch (FmStoreToDbException ex) {
            logger.fatal("Database error", ex);
            return -2; //Database error
        }
    }

    @Override
    protected byte parseParams() {
        FmFiscalMemory fm = this.eKasa.getFm();
        switch (fm.getFmState()) {
            // Only allowed in states 2 and 0x20, so the first payment, which moves the receipt to
            // 0x03 or 0x21, ends the chance to mark items.
            case 2:
            case 0x20:
            {
                // Exactly one parameter, the regulation number.
                if (this.params.length != 1)
                    return Constant.FM_ERROR_PARAMETER_COUNT;  //BAD_CMD_PARM

                try {
                    this.popisTyp = Integer.parseInt(this.params[0]);
                    if(this.popisTyp < 0 || this.popisTyp > 5){
                        return Constant.FM_ERROR_BAD_PARAMETER; //BAD_VALUE_TYPE
                    }
                    return 0x0;
                } catch (NumberFormatException ex) {
                    return Constant.FM_ERROR_BAD_PARAMETER; //BAD_VALUE_TYPE
                }
            }
            default:
                return Constant.FM_ERROR_COMMAND_NOT_ALLOWED_AT_THIS_STATE; //BAD_MODE
        }
    }
}
