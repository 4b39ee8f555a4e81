/*
 * Receives QR code text in blocks, builds the printer commands for it, and either adds them to the
 * open receipt or prints them at once. doCommand only checks the printer link, the database and
 * the fiscal memory state. The data itself arrives through block(), which collects each block in
 * baos and acts only when lastBlock is true. The commands are kept as a hex string: for printer
 * type 82 the PosNet driver builds them, and otherwise ESC/POS GS ( k sequences are assembled. In
 * state 1 they are printed directly after license validation; in the other allowed states they
 * become items of the receipt, which is then saved to the database.
 */
package sk.renbelix.ekasask.fm;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.command.InternalDocument;
import sk.renbelix.ekasask.command.ItemPrint;
import sk.renbelix.ekasask.command.ItemPrintBinary;
import sk.renbelix.ekasask.downloadLicence.DownloadLicenseRunnable;
import sk.renbelix.ekasask.enumeration.QR_CODE_TYPE;
import sk.renbelix.ekasask.fm.common.FmStoreToDbException;
import sk.renbelix.ekasask.fm.common.Formatter;
import sk.renbelix.ekasask.fm.common.dataverification.PrintDataVerifier;
import sk.renbelix.ekasask.fm.communication.AppCommunicationDriver;
import sk.renbelix.ekasask.fm.data.ItemModel;
import sk.renbelix.ekasask.fm.enums.Align;
import sk.renbelix.ekasask.fm.interfaces.BlockOutInterface;
import sk.renbelix.ekasask.fm.util.Hex;
import sk.renbelix.ekasask.printer.driver.PosNet;

/**
 * Tlač QR kódu
 *
 */
public class PrintQRCode extends FmCommand implements BlockOutInterface {

    private static final Logger logger = LoggerManager.getLogger(PrintQRCode.class.getName());


    private String qrData;
    /**
     * Buffer shared by all block calls of one transfer; once the last block arrives, its contents
     * are the QR text.
     */
    private ByteArrayOutputStream baos = new ByteArrayOutputStream();

    /**
     * Konštruktor
     *
     * @param binary hlavička príkazu
     * @param params základné parametre príkazu
     */
    public PrintQRCode(EKasa eKasa, AppCommunicationDriver driver, byte[] binary, String[] params) {
        super(eKasa, driver, binary, params);

        logger.info("[FMCOMMAND] Binary: " + Hex.toHexString(binary) + " Params: " + Formatter.get().StringArrayToString(params));
    }

    @Override
    public byte doCommand(PPEKK ppekk, FmFiscalMemory fm) {
        if (ppekk != null) {
            if (fm.isDbOk()) {
                // Nothing is printed here. The result only says whether the state permits the
                // command, because the QR data comes later through block().
                return parseParams();
            } else
                return -2; // správa pri tlači vráti chybu DB (databáza chybná)
        }
        return -3; // chyba komunikácie s ExS
    }

    @Override
    protected byte parseParams() {
        FmFiscalMemory fm = eKasa.getFm();
        // The command is allowed in states 1, 2, 4, 10, 32 and 34. It takes no parameters, so this
        // is purely a state check.
        switch (fm.getFmState()) {
            case 1: // registrácia/personalizácia
            case 2:
            case 4:
            case 10:
            case 32:
            case 34:
                return 0;
            default:
                return Constant.FM_ERROR_COMMAND_NOT_ALLOWED_AT_THIS_STATE; // nesprávny režim fiskálnej pokladnice
        }
    }


    @Override
    public byte block(byte[] blockData, boolean lastBlock) {
        PPEKK ppekk = eKasa.getPPEKK();
        FmFiscalMemory fm = eKasa.getFm();
        // dĺžka doteraz prijatých dát pre obnovenie stavu pri chybe
        int dataLength = baos.size();
        try {
            // Each block is appended first. On any exception, the outer catch truncates baos back
            // to dataLength, so only this block is dropped.
            baos.write(blockData);
            if (lastBlock) {
                // posledný blok dát
                try {
                    //načítaj prijaté údaje
                    qrData = baos.toString();
                    if (qrData.length() > 350)
                        return 96;
                    // kontrola ci máme pripojenú EKasu
                    if (ppekk == null)
                        return -3;
                    if (!fm.isDbOk())
                        return -2; // správa pri tlači vráti chybu DB (databáza chybná)

                    //kontrola stavu a parametrov
                    byte b = parseParams();
                    if (b != 0)
                        return b;

                    StringBuilder fullQRCodeESCandData = new StringBuilder();

                    fullQRCodeESCandData.setLength(0);

                    // tlačiareň PosNet má vlastný formát QR kódu
                    if (fm.getPrinterType() == 82) {
                        // The configured correction level, the character '1' to '3', selects the
                        // QR_CODE_TYPE. Any other value falls back to V3_CLM, the same as '1'.
                        QR_CODE_TYPE type = null;
                        // urovne opravy
                        switch (fm.getErrorCorrectionLevel()) {
                            case '1':
                                type = QR_CODE_TYPE.V3_CLM;
                                break;
                            case '2':
                                type = QR_CODE_TYPE.V4_CLL;
                                break;
                            case '3':
                                type = QR_CODE_TYPE.V5_CLM;
                                break;
                            default:
                                type = QR_CODE_TYPE.V3_CLM;

                        }
                        // This branch requires the printer to be a PosNet, since it is cast. The
                        // driver's bytes are converted to hex so both branches produce the same
                        // hex text.
                        fullQRCodeESCandData.append(Formatter.encodeToHexString(((PosNet) ppekk.getPrinter()).getQrCode(qrData, type)));
                    } else {
                        // ESC/POS QR kód

                        // GS ( k - úroveň korekcie chýb
                        int correctionLevel = fm.getErrorCorrectionLevel();
                        // The level is cast to a byte, so a level held as the character '1' is
                        // sent as that character's code.
                        fullQRCodeESCandData.append("1D286B03003145" + Formatter.encodeToHexString((byte) correctionLevel));

                        // GS ( k - veľkosť modulu
                        int size = fm.getModuleSize();
                        fullQRCodeESCandData.append("1D286B03003143" + Formatter.encodeToHexString((byte) size));

                        // GS ( k - uloženie dát QR kódu, dĺžka je dáta + 3
                        int l = 3 + qrData.length();

                        // Writing l into a little-endian 4-byte buffer and keeping the first two
                        // bytes gives the low byte, then the high byte: 103 becomes 0x67 followed
                        // by 0x00.
                        ByteBuffer bBuff = ByteBuffer.allocate(4);
                        bBuff.order(ByteOrder.LITTLE_ENDIAN);
                        // The two length bytes are turned into a string with the printer charset,
                        // so they can be joined with the rest and encoded back to the same bytes.
                        String lng = new String(Arrays.copyOfRange(bBuff.putInt(l).array(), 0, 2),
                                ppekk.getPrinter().getCharset());
                        // Passing qrData through the printer charset and back makes the text match
                        // what that charset can encode before the command is assembled.
                        String data = new String(qrData.getBytes(ppekk.getPrinter().getCharset()),
                                ppekk.getPrinter().getCharset());

                        fullQRCodeESCandData.append(Formatter.encodeToHexString(("\u001D(k" + lng + "1P0" + data).getBytes(ppekk.getPrinter().getCharset())));

                        // 0a0d - odriadkovanie
                        fullQRCodeESCandData.append("0A0D");

                        // zarovnanie
                        int leftMargin = fm.getLeftMargin();
                        // The left margin setting is sent as the alignment value before the print
                        // command; alignment is set back to left afterwards.
                        fullQRCodeESCandData.append("1B61" + Formatter.encodeToHexString((byte) leftMargin));

                        fullQRCodeESCandData.append("1D286B0300315130"); // print qr code
                        fullQRCodeESCandData.append("1B6100"); // zarovnanie vľavo
                        fullQRCodeESCandData.append("0A0D"); // odriadkovanie
                    }


                    // The heading is centered to the printer's characters per row; it is used both
                    // for receipt items and for direct printing.
                    String description = Formatter.get().align("---- Nefiskálny QR kód ----", ppekk.getPrinter().getCharPerRow(), Align.center);
                    // State 1 prints immediately below; every other allowed state stores the QR
                    // code in the current receipt instead.
                    if (fm.getFmState() != 1) {
                        // uloz paragon
                        switch (fm.getFmState()) {
                            // States 4 and 34 add the heading and the QR hex text as final items,
                            // and the other states add them as regular items. In both cases the
                            // heading is a printAnnouncement item and the commands are a printQR
                            // item.
                            case 4:
                            case 34:
                                fm.getParagon().addFinalItem(new ItemModel.Builder()
                                        .setDescription(description).setItemType(ItemModel.ItemType.printAnnouncement).build());
                                fm.getParagon().addFinalItem(new ItemModel.Builder()
                                        .setDescription(fullQRCodeESCandData.toString()).setItemType(ItemModel.ItemType.printQR).build());
                                break;
                            default:
                                fm.getParagon().addItem(new ItemModel.Builder()
                                        .setDescription(description).setItemType(ItemModel.ItemType.printAnnouncement).build());
                                fm.getParagon().addItem(new ItemModel.Builder()
                                        .setDescription(fullQRCodeESCandData.toString()).setItemType(ItemModel.ItemType.printQR).build());
                                break;
                        }

                        // The command header is appended to the receipt before it is saved, so the
                        // stored receipt holds it alongside the new items.
                        fm.getParagon().appendBinaryData(binary);

                        // uloženie paragónu do DB
                        fm.saveDbParagon();
                        return 0;
                    }

                    // overenie licencie a priama tlač
                    try {
                        // License validation runs before printing. An EKasaException from it or
                        // from processing stores the error code and returns -3.
                        DownloadLicenseRunnable.validateLicense(eKasa, ppekk, fm);

                        InternalDocument document = InternalDocument.getInstance();

                        document.addItem(ItemPrint.getInstance(Formatter.get().align("---- Nefiskálny QR kód ----", ppekk.getPrinter().getCharPerRow(), Align.center)));

                        // The hex text is decoded back to bytes twice, once for printing and once
                        // for signing, so the signature covers exactly the printed bytes.
                        document.addItem(ItemPrintBinary.getInstance(Formatter.get().decodeHexString( fullQRCodeESCandData.toString()), PrintDataVerifier
                                .signData(Formatter.get().decodeHexString(fullQRCodeESCandData.toString()))));

                        ppekk.process(document);

                    } catch (EKasaException e) {
                        fm.setLastPPEKKError(e.getErrorCode());
                        return -3;
                    }
                } catch (FmStoreToDbException de) {
                    // Database failures from the state check or from saving the receipt are logged
                    // as fatal and reported as -2.
                    logger.fatal("Database error", de);
                    return -2; // správa pri tlači vráti chybu DB (databáza chybná)
                }
            } else {
                // iný blok
                return 0;
            }
        } catch (Exception ioe) {
            // The buffer is copied, cleared and refilled with its first dataLength bytes. This
            // restores the contents from before this block, and the result is 96.
            byte[] data = baos.toByteArray();
            baos.reset();
            // resetnutie stavu ak nastala chyba
            baos.write(data, 0, dataLength);

            return 96;
        }
        // Reached after a successful direct print in state 1.
        return 0;
    }

}
