/*
 * Fiscal-memory command that reports the contents of a printer logo slot. doCommand checks the FM
 * state and the single slot parameter, validates the licence, and then builds the output. On a
 * POSNET printer it reads the slot's size and bitmap, prints the bitmap, and fetches the CHDU
 * printer packet control data of the last transaction. The output is "wx<width>hx<height>;" plus a
 * SHA-1 hash of the logo bytes found there. The result is served once through DataGetInterface:
 * resetData arms it, and getNextData returns it and marks the end.
 */
package sk.renbelix.ekasask.fm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import sk.renbelix.chdu.parameter.Transaction;
import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.command.InternalDocument;
import sk.renbelix.ekasask.command.ItemPrintBinary;
import sk.renbelix.ekasask.command.internal.GetChduDataPacket;
import sk.renbelix.ekasask.command.internal.GetChduInfo;
import sk.renbelix.ekasask.command.internal.SetPrinterEsc;
import sk.renbelix.ekasask.command.internal.response.ChduInfoResponse;
import sk.renbelix.ekasask.downloadLicence.DownloadLicenseRunnable;
import sk.renbelix.ekasask.fm.common.FmStoreToDbException;
import sk.renbelix.ekasask.fm.common.Formatter;
import sk.renbelix.ekasask.fm.common.Function;
import sk.renbelix.ekasask.fm.common.dataverification.PrintDataVerifier;
import sk.renbelix.ekasask.fm.communication.AppCommunicationDriver;
import sk.renbelix.ekasask.fm.interfaces.DataGetInterface;
import sk.renbelix.ekasask.fm.util.Hex;
import sk.renbelix.ekasask.printer.driver.PosNet;

public class CheckImageCRC extends FmCommand implements DataGetInterface {

    private static final Logger logger = LoggerManager.getLogger(CheckImageCRC.class.getName());
    /**
     * Slot number taken as given from the single parameter; it is sent to the printer prefixed
     * with "no".
     */
    private String slotID;
    private byte[] dataOut;
    /**
     * Starts true, so isAvailableData reports nothing until resetData is called.
     */
    private boolean atEnd = true;

    public CheckImageCRC(EKasa eKasa, AppCommunicationDriver appCom, byte[] binary, String[] params) {
        super(eKasa, appCom, binary, params);
        logger.info("[FMCOMMAND] Binary: " + Hex.toHexString(binary) + " Params: " + Formatter.get().StringArrayToString(params));
    }

    /**
     * Returns the size-and-hash string only for a POSNET printer whose slot query answers with
     * exactly four fields; in every other case it returns "wx0hx0;#".
     */
    private String generateOutputData(PPEKK ppekk, FmFiscalMemory fm, String slotID) throws EKasaException, Exception {
        int wx = 0, hx = 0;

        // only the POSNET printer type supports logo slots
        if (fm.getPrinterType() == 82) {
            byte[] packet = new byte[0];
            try {
                // An IOException while building the packet is rethrown as a general print error.
                packet = ((PosNet) ppekk.getPrinter()).getPacket(new String[]{"imgslotget", "no" + slotID});
            } catch (IOException e) {
                throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER, e);
            }
            SetPrinterEsc spe = SetPrinterEsc.getInstance(packet, 32);
            ppekk.process(spe);
            // The reply is split on tabs and used only with exactly four fields; fields containing
            // wx or hx give width and height, e.g. "wx384" gives 384.
            String[] rr = new String(spe.getResponse().getResponse()).split("\t");

            if (rr.length == 4) {
                for (String s : rr) {
                    if (s.contains("wx"))
                        wx = Integer.parseInt(s.replace("wx", ""));
                    if (s.contains("hx"))
                        hx = Integer.parseInt(s.replace("hx", ""));
                }
                // 1-bit image, each row padded to whole bytes; read in chunks of at most 200 bytes
                int h2send = ((wx + 7) / 8) * hx, adr = 0, r = 0;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Example: wx=384, hx=100 gives 48*100 = 4800 bytes, fetched in 24 requests at
                // addresses 0, 200, … 4600. wx=10, hx=30 gives 2*30 = 60 bytes in one request. A
                // zero size skips the loop.
                while (h2send != 0) {
                    r = h2send >= 200 ? 200 : h2send;
                    baos.write(((PosNet) ppekk.getPrinter()).getPacket(new String[]{"imgslotreceive", "no" + slotID, "ad" + adr, "rb" + r}));
                    h2send -= r;
                    adr += r;
                }

                // The fetched bitmap is printed as an internal document with no header or footer
                // logo and no cut, with the data signed through PrintDataVerifier.
                InternalDocument id = InternalDocument.getInstance();
                id.setLogoHeader(0);
                id.setLogoFooter(0);
                id.setAutoCutter(false);
                id.addItem(ItemPrintBinary.getInstance(baos.toByteArray(), PrintDataVerifier.signData(baos.toByteArray())));
                ppekk.process(id);

                // CHDU info read after the print gives the last transaction id, whose
                // printer_packet_control data is requested below.
                GetChduInfo getChduInfo = GetChduInfo.getInstance();
                ppekk.process(getChduInfo);
                ChduInfoResponse chduInfoResponse = getChduInfo.getResponse();

                Transaction.ID last = new Transaction.ID(chduInfoResponse.getLastTransactionId());
                logger.info("Last transaction for posnet logo: " + last.format());
                GetChduDataPacket getChduDataPacket = GetChduDataPacket.getInstance(last.format(), "printer_packet_control");
                ppekk.process(getChduDataPacket);

                ByteArrayOutputStream baosLogo = new ByteArrayOutputStream();

                if (getChduDataPacket.getResponse() != null && getChduDataPacket.getResponse().getData() != null && getChduDataPacket.getResponse().getData().length > 0) {
                    logger.info("DATA LENGTH OF LOGO RETURNED: " + getChduDataPacket.getResponse().getData().length);
                    // The data is split at tab bytes. Only pieces longer than two bytes that start
                    // with the ASCII prefix "tx" are kept, and the rest of each is decoded from
                    // hex into the logo bytes.
                    List<byte[]> packets = Function.split(getChduDataPacket.getResponse().getData(), new byte[]{0x09});
                    for (byte[] p : packets) {
                        if (p.length > 2) {
                            if (p[0] == 0x74 && p[1] == 0x78) {
                                baosLogo.write(Formatter.get().decodeHexString(new String(Arrays.copyOfRange(p, 2, p.length))));
                            }
                        }
                    }
                }

                // With no logo bytes the hash part is empty, e.g. "wx384hx100;".
                return "wx" + wx + "hx" + hx + ";" + (baosLogo.size() == 0 ? "" : Function.getSHA1Hash(baosLogo.toByteArray()));
            }
        }
        return "wx0hx0;#";
    }

    /**
     * Returns -3 when there is no PPEKK or on an EKasaException, whose code is saved as the last
     * PPEKK error. Returns -2 when the database is not OK or the outer calls fail to store.
     * Returns the parseParams code on bad input, and -47 for any other exception while validating
     * or generating. Returns 0 with dataOut set on success.
     */
    @Override
    protected byte doCommand(PPEKK ppekk, FmFiscalMemory fmFiscalMemory) {
        if (ppekk == null) return -3;

        try {
            if (!fmFiscalMemory.isDbOk()) return -2;

            byte ret = parseParams();
            if (ret != 0) return ret;


            try {
                // The licence is checked, and possibly downloaded, before any printer traffic for
                // the image.
                DownloadLicenseRunnable.validateLicense(eKasa,ppekk,fmFiscalMemory);

                this.dataOut = this.generateOutputData(ppekk, fmFiscalMemory, slotID).getBytes(Constant.CHARSET);
            } catch (EKasaException e) {
                fmFiscalMemory.setLastPPEKKError(e.getErrorCode());
                e.printStackTrace();
                return -3;
            } catch (Exception e) {
                e.printStackTrace();
                return -47;
            }

            return ret;
        } catch (FmStoreToDbException e) {
            logger.fatal("Database error", e);
            return -2;
        }
    }

    /**
     * Allowed only in FM states 0 and 1; anything other than exactly one parameter gives
     * FM_ERROR_PARAMETER_COUNT, and the slot value itself is not checked here.
     */
    @Override
    protected byte parseParams() {
        FmFiscalMemory fiscalMemory = eKasa.getFm();
        int state = fiscalMemory.getFmState();
        if (state == 0 || state == 1) {
            if (params.length == 1) {
                slotID = params[0];
                return 0;
            }
        } else {
            return Constant.FM_ERROR_COMMAND_NOT_ALLOWED_AT_THIS_STATE;
        }
        return Constant.FM_ERROR_PARAMETER_COUNT;
    }

    @Override
    public void resetData() {
        atEnd = false;
    }

    @Override
    public byte[] getNextData() {
        // Hands out the whole output in one call and then reports end of data; dataOut stays null
        // unless doCommand has produced it.
        byte[] res = dataOut;
        atEnd = true;
        return res;
    }

    @Override
    public boolean isAvailableData() {
        return !atEnd;
    }
}
