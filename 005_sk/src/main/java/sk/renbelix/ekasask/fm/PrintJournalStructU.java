/*
 * Prints a copy of a single journal receipt from the fiscal memory's own database, found by its
 * identifier. parseParams accepts exactly one parameter in state 0 or 1 and decides which kind of
 * identifier it is from its length alone. doCommand checks the printer link and database,
 * refreshes the license if validation fails, reads the receipt bytes with getJournalParagon, and
 * sends them to the printer with a heading and a signature. It returns 0 on success, 4 when no
 * receipt matches, and -2 or -3 for database or communication errors.
 */
package sk.renbelix.ekasask.fm;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.command.InternalDocument;
import sk.renbelix.ekasask.command.ItemPrint;
import sk.renbelix.ekasask.command.ItemPrintBinary;
import sk.renbelix.ekasask.fm.common.FmStoreToDbException;
import sk.renbelix.ekasask.fm.common.Formatter;
import sk.renbelix.ekasask.fm.common.Function;
import sk.renbelix.ekasask.fm.common.dataverification.PrintDataVerifier;
import sk.renbelix.ekasask.fm.communication.AppCommunicationDriver;
import sk.renbelix.ekasask.fm.db.enums.DB;
import sk.renbelix.ekasask.fm.util.Hex;
import sk.renbelix.ekasask.restapi.client.RestApi;
import sk.renbelix.ekasask.restapi.client.entity.LicenseDataResponse;

/**
 * Tlač nefiskálneho jurnálu podľa identifikátora dokladu
 *
 */
public class PrintJournalStructU extends FmCommand {

    private static final Logger logger = LoggerManager.getLogger(PrintJournalStructU.class.getName());

    /**
     * Identifier text from the single parameter, used verbatim as the lookup key.
     */
    private String receiptId;
    /**
     * Identifier kind derived from the length of receiptId, passed to getJournalParagon together
     * with the key.
     */
    private DB type;

    /**
     * Konštruktor
     *
     * @param binary hlavička príkazu
     * @param params základné parametre príkazu
     */
    public PrintJournalStructU(EKasa eKasa, AppCommunicationDriver driver, byte[] binary, String[] params) {
        super(eKasa, driver, binary, params);

        logger.info("[FMCOMMAND] Binary: " + Hex.toHexString(binary) + " Params: " + Formatter.get().StringArrayToString(params));
    }

    @Override
    protected byte doCommand(PPEKK ppekk, FmFiscalMemory fm) {
        // A missing PPEKK is treated as a communication failure and returned before any database
        // access.
        if (ppekk == null)
            return -3; // chyba komunikácie s ExS

        try {
            if (!fm.isDbOk())
                return -2; // správa pri tlači vráti chybu DB (databáza chybná)

            // parsovanie parametrov
            byte b = parseParams();
            if (b != 0)
                return b;
            try {
                //kontrola licencie
                ppekk.setLicenseCode(fm.getLicence());

                // On a failed validation, a new license is fetched only after
                // Function.isAfterRoundDate(). The local service is tried first, and the web
                // service only when it returns null. The first license received is stored in both
                // the PPEKK and the fiscal memory, and the receipt is printed either way.
                if (!SetLicence.validation(ppekk, ppekk.getLicenseCode())) {
                    if (Function.isAfterRoundDate()) {
                        logger.info("Licencia: API - Local");
                        LicenseDataResponse licencia = RestApi.callLicenseLocalApi("3", eKasa.getChduInfo().getSn());

                        if (licencia == null) {
                            logger.info("Licencia: API - Web");
                            licencia = RestApi.callLicenseApi("3", eKasa.getChduInfo().getSn());
                        }

                        if (licencia != null && licencia.licenses != null && licencia.licenses.length != 0) {
                            logger.info("Licencia: FM save");
                            ppekk.setLicenseCode(licencia.licenses[0].license);
                            fm.setLicence(licencia.licenses[0].license);
                        }
                    }
                }

                // Reads from the fiscal memory's own database, so no FiscalDataStorage is opened
                // or closed here.
                byte[] print = fm.getJournalParagon(type, receiptId, null, null);
                // A null or empty result means no receipt matched the identifier, so the printer
                // is never called.
                if (print == null || print.length == 0)
                    return 4; // žiadne údaje na tlač

                InternalDocument document = InternalDocument.getInstance();
                // The heading item is added first so it prints above the binary receipt, and the
                // signature is computed over the same bytes that are printed.
                document.addItem(ItemPrint.getInstance("-- kópia dokladu --"));
                document.addItem(ItemPrintBinary.getInstance(print, PrintDataVerifier.signData(print)));

                ppekk.process(document);


            } catch (EKasaException ek) {
                fm.setLastPPEKKError(ek.getErrorCode());
                return -3; // správa pri tlači vráti chybu komunikácie s ExS
            } catch (NumberFormatException nfe) {
                // Any NumberFormatException from the license, lookup or print steps is reported as
                // a bad parameter.
                return 96; // Neporušil vstupné parametre( nesprávny parameter)
            }
        } catch (FmStoreToDbException se) {
            // Only this exact message text maps to 4; any other FmStoreToDbException is logged as
            // fatal and yields -2.
            if (se.getMessage().equals("java.sql.SQLException: No data"))
                return 4;
            else
                logger.fatal("Database error", se);
            return -2; //správa pri tlači vráti chybu DB (databáza chybná)
        }

        return 0;
    }


    @Override
    protected byte parseParams() {
        FmFiscalMemory fm = eKasa.getFm();
        // Only states 0 and 1 accept the command; other states return the not-allowed code.
        switch (fm.getFmState()) {
            case 1: // registrácia/personalizácia
            case 0: // všeobecný
            {
                if (params.length != 1)
                    return Constant.FM_ERROR_PARAMETER_COUNT; // nesprávny počet parametrov

                //1.parameter: PCD / OKP
                receiptId = params[0];
                // kontrola ciaroveho kodu
                switch (receiptId.length()) {
                    case 34: //uid
                        type = DB.uid;
                        break;
                    case 44: // okp
                        type = DB.okp;
                        break;
                    case 10: //oldpcd
                        type = DB.oldPcd;
                        break;
                    case 11: //pcd
                        type = DB.pcd;
                        break;
                    default:
                        return Constant.FM_ERROR_BAD_PARAMETER; // uid ma neplatnu dlzku, zla struktura
                }

                break;
            }
            default:
                return Constant.FM_ERROR_COMMAND_NOT_ALLOWED_AT_THIS_STATE; // nesprávny režim fiskálnej pokladnice
        }

        return 0;
    }
}
