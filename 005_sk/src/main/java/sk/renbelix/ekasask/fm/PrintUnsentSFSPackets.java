package sk.renbelix.ekasask.fm;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.command.internal.UnsendedTransaction;
import sk.renbelix.ekasask.fm.common.FmStoreToDbException;
import sk.renbelix.ekasask.fm.common.Formatter;
import sk.renbelix.ekasask.fm.communication.AppCommunicationDriver;
import sk.renbelix.ekasask.fm.util.Hex;

/**
 * Tlač nepotvrdených balíkov
 *
 */
public class PrintUnsentSFSPackets extends FmCommand {

    private static final Logger logger = LoggerManager.getLogger(PrintUnsentSFSPackets.class.getName());

    /**
     * Konštruktor
     *
     * @param binary hlavička príkazu
     * @param params základné parametre príkazu
     */
    public PrintUnsentSFSPackets(EKasa eKasa, AppCommunicationDriver driver, byte[] binary, String[] params) {
        super(eKasa, driver, binary, params);

        logger.info("[FMCOMMAND] Binary: " + Hex.toHexString(binary) + " Params: " + Formatter.get().StringArrayToString(params));
    }

    /**
     * Sends a request to PPEKK to print the packets not yet confirmed; this method only checks
     * state and parameters before handing over.
     */
    @Override
    protected byte doCommand(PPEKK ppekk, FmFiscalMemory fm) {
        if (ppekk == null)
            return -3; // chyba komunikácie s ExS

        try {
            if (!fm.isDbOk())
                return -2; // správa pri tlači vráti chybu DB (databáza chybná)

            // parsovanie parametrov
            byte b = parseParams();
            if (b != 0)
                return b;

            // zostavenie požiadavky
            try {
                UnsendedTransaction transaction = UnsendedTransaction.getInstance(false, true);
                // spracovanie v PPE
                ppekk.process(transaction);
            } catch (EKasaException ek) {
                fm.setLastPPEKKError(ek.getErrorCode());
                return -3; // správa pri tlači vráti chybu komunikácie s ExS
            }

        } catch (FmStoreToDbException se) {
            // Any DB error here is logged and reported as -2; unlike the journal prints there is
            // no "No data" case.
            logger.fatal("Database error", se);
            return -2; // správa pri tlači vráti chybu DB (databáza chybná)
        }

        return 0;
    }

    @Override
    protected byte parseParams() {
        FmFiscalMemory fm = eKasa.getFm();
        switch (fm.getFmState()) {
            case 1: // registrácia/personalizácia
            case 0: // všeobecný
            {
                // The command takes no parameters; any given parameter is an error, and only
                // states 0 and 1 allow it.
                if (params.length != 0)
                    return Constant.FM_ERROR_PARAMETER_COUNT; // nesprávny počet parametrov
                break;
            }
            default:
                return Constant.FM_ERROR_COMMAND_NOT_ALLOWED_AT_THIS_STATE; // nesprávny režim fiskálnej pokladnice
        }

        return 0;
    }
}
