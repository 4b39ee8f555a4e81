/*
 * Takes one escape-sequence string and either prints it at once or records it on the open paragon,
 * depending on the fiscal memory state. parseParams accepts ten states (0–4, 10, 20, 32–34) and
 * only stores the string, and doCommand then switches on the same state. In states 0 and 1 the
 * printer rewrites the sequence, which is encoded in the printer charset, signed and printed as an
 * internal document. In the other accepted states it is saved to the paragon database as a
 * print-announcement item.
 */
package sk.renbelix.ekasask.fm;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.command.InternalDocument;
import sk.renbelix.ekasask.command.ItemPrintBinary;
import sk.renbelix.ekasask.fm.common.FmStoreToDbException;
import sk.renbelix.ekasask.fm.common.Formatter;
import sk.renbelix.ekasask.fm.common.dataverification.PrintDataVerifier;
import sk.renbelix.ekasask.fm.communication.AppCommunicationDriver;
import sk.renbelix.ekasask.fm.data.ItemModel;
import sk.renbelix.ekasask.fm.util.Hex;

/**
 * This command set escape sequence for direct printing to printer (FPU)
 *
 */
public class SetEscapeSequence extends FmCommand {
    private static final Logger logger = LoggerManager.getLogger(SetEscapeSequence.class.getName());
    private String esc;

    public SetEscapeSequence(EKasa eKasa, AppCommunicationDriver driver, byte[] binary, String[] params) {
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
            if (status != 0) { // error in params
                return status;
            }
            switch (fm.getFmState()) {
                case 0:
                case 1:
                    try { //send document to ppekk
                        InternalDocument document = InternalDocument.getInstance();
                        document.setAutoCutter(false);
                        // The printed bytes and the data given to PrintDataVerifier.signData both
                        // come from the same rewrite call arguments and the same charset, so the
                        // signature is computed over the bytes being printed.
                        document.addItem(ItemPrintBinary.getInstance(ppekk.getPrinter().rewriteEscSequence(esc, false, true).getBytes(ppekk.getPrinter().getCharset()),
                                PrintDataVerifier.signData(ppekk.getPrinter().rewriteEscSequence(esc, false, true).getBytes(ppekk.getPrinter().getCharset()))));
                        ppekk.process(document);


                    } catch (EKasaException e) {
                        // States 0 and 1 write nothing to the paragon, so a PPEKK failure leaves
                        // only the remembered error code, returned as -3.
                        fm.setLastPPEKKError(e.getErrorCode());   //to remember that last processed command was wrong (to return it in next response)
                        return -3;
                    }
                    break;
                // States 2, 3, 10, 20, 32 and 33 add the sequence to the paragon items, while
                // states 4 and 34 add it through addFinalItem to the summary; both use row -1 and
                // the printAnnouncement type.
                case 2:
                case 3:
                case 10:
                case 20:
                case 32:
                case 33:
                    //add print announcement to paragon items
                    fm.getParagon().addItem(new ItemModel.Builder().setRow(-1).setDescription(esc).setItemType(ItemModel.ItemType.printAnnouncement).build());
                    // If saving throws FmStoreToDbException, the item has already been added to
                    // the in-memory paragon; the error is logged and -2 returned.
                    fm.saveDbParagon();
                    break;
                case 4:
                case 34:
                    //add print announcement to paragon summary
                    fm.getParagon().addFinalItem(new ItemModel.Builder().setRow(-1).setDescription(esc).setItemType(ItemModel.ItemType.printAnnouncement).build());
                    fm.saveDbParagon();
                    break;
                default:
                    break;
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
            case 2:
            case 3:
            case 4:
            case 10:
            case 20:
            case 32:
            case 33:
            case 34:
                if (params.length != 1)
                    return Constant.FM_ERROR_PARAMETER_COUNT;
                try {
                    // Any string, including an empty one, is accepted; only the parameter count is
                    // checked.
                    esc = params[0];
                } catch (NumberFormatException nfe) {
                    return Constant.FM_ERROR_BAD_PARAMETER;
                }
                return 0;
            default:
                return Constant.FM_ERROR_COMMAND_NOT_ALLOWED_AT_THIS_STATE;
        }
    }
}
