/*
 * Keeps one EKasa per fiscal-memory id in a static registry, each tying an FmFiscalMemory to a
 * PPEKK instance that reports back to it as listener. install creates and registers the pair and
 * loads the header template, uninstall releases both, and getCommand turns one protocol byte into
 * the FmCommand that will handle it, handing that command this instance. PPEKK then calls the
 * listener methods: documentPrint and documentSend write journal entries and move the receipt and
 * report counters in the fiscal memory, mail turns a receipt image into a BufferedImage for a
 * background mail thread, and chduLoadConfig and chduAlert store company, CHDU and alert data that
 * getters and the fiscal memory expose later.
 */
package sk.renbelix.ekasask.fm;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import sk.renbelix.common.image.Image;
import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.Configuration;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.PPEKKListener;
import sk.renbelix.ekasask.chdu.DisplayData;
import sk.renbelix.ekasask.command.Display;
import sk.renbelix.ekasask.command.internal.GetChduInfo;
import sk.renbelix.ekasask.command.internal.response.ChduInfoResponse;
import sk.renbelix.ekasask.enumeration.AUTHENTICATION_ALERT_TYPE;
import sk.renbelix.ekasask.enumeration.CHDU_EXPIRATION_ALERT_TYPE;
import sk.renbelix.ekasask.enumeration.CHDU_SPACE_ALERT_TYPE;
import sk.renbelix.ekasask.enumeration.DISPLAY_NUMBER;
import sk.renbelix.ekasask.enumeration.EVENT_TYPE;
import sk.renbelix.ekasask.enumeration.LICENSE_ALERT_TYPE;
import sk.renbelix.ekasask.fm.common.Formatter;
import sk.renbelix.ekasask.fm.common.Function;
import sk.renbelix.ekasask.fm.communication.AppCommunicationDriver;
import sk.renbelix.ekasask.fm.communication.MailLoader;
import sk.renbelix.ekasask.xmlparser.IdentityData;

public class EKasa implements PPEKKListener
{
    /**
     * Key of this instance in the registry; also passed to FmFiscalMemory.install and
     * PPEKK.install and prefixed to the printer status string.
     */
    private long fmId;
    private static final Logger logger = LoggerManager.getLogger(EKasa.class.getName());
    /**
     * Registry of live instances by fiscal-memory id; it is only touched inside the synchronized
     * static install, uninstall and uninstallAll methods.
     */
    private static Map<Long, EKasa> eKasa = new HashMap<Long, EKasa>();
    private FmFiscalMemory fiscalMemory;
    /**
     * Empty until notifyPrinterStatus succeeds, after which it holds the id, a semicolon and the
     * hex form of the last status bytes.
     */
    private String printerHEXStringStatus = "";
    private PPEKK ppekk;
    /**
     * Both stay null until chduLoadConfig runs; chduInfo also stays null if that call's CHDU query
     * fails.
     */
    private IdentityData companyInfo;
    private ChduInfoResponse chduInfo;

    /**
     * The fiscal memory is installed first and outside the try, so its failure propagates to
     * install; a PPEKK failure is only logged. If PPEKK.install throws, ppekk stays null and the
     * instance is still registered, which is why close and main check it for null.
     */
    private EKasa(long fmId)
    {
        this.fmId = fmId;
        fiscalMemory = FmFiscalMemory.install(fmId);
        try
        {
            ppekk = PPEKK.install(fmId, "AA1", this);
            // The per-id CHDU listener is seeded with PPEKK's current CHDU state, so its connected
            // flag is right before any connect or disconnect callback arrives.
            ppekk.addChduListener(FmChduListener.getInstance(fmId, ppekk.getChduState()));
        }
        catch (Exception e)
        {
            logger.error("Exception", e);
        }
    }

    /**
     * A second call with the same id returns the registered instance without rebuilding it or
     * reloading the template. The template is only loaded when an instance is first created; any
     * failure there is logged at info level and install still returns the instance.
     */
    public synchronized static EKasa install(long fmId)
    {
        if (eKasa.containsKey(fmId))
        {
            return eKasa.get(fmId);
        }
        EKasa ekasa = new EKasa(fmId);
        eKasa.put(fmId, ekasa);
        try
        {
            Configuration.setHeaderTemplate(fmId, Function.loadTemplateFile(fmId));
        }
        catch (Exception ex)
        {
            logger.info("Template not specified!");
        }
        return ekasa;
    }

    /**
     * An id that isn't registered is ignored; a registered one is removed from the map before
     * close releases its fiscal memory and PPEKK.
     */
    public synchronized static void uninstall(long fmId)
    {
        if (eKasa.containsKey(fmId))
        {
            EKasa ekasa = eKasa.remove(fmId);
            ekasa.close();
        }
    }

    public synchronized static void uninstallAll()
    {
        // copy of the keys, uninstall removes entries from the map
        Set<Long> set = new HashSet<Long>(eKasa.keySet());
        for (long fmId : set)
        {
            uninstall(fmId);
        }
    }

    /**
     * Maps the command byte to a new handler object, each built with this instance, the driver,
     * the binary payload and the string params. The (byte) casts let codes above 0x7F match, since
     * a Java byte is signed: 0xCA arrives as -54 and (byte) 0xCA is also -54, so it selects
     * PrintIssuedParagon. A new object is created on every call.
     */
    public FmCommand getCommand(AppCommunicationDriver driver, byte command, byte[] binary, String[] params)
    {
        switch (command)
        {
        case (byte) 0x20:
            return new ParagonBegin(this, driver, binary, params);
        case (byte) 0x21:
            return new OpenDrawer(this, driver, binary, params);
        case (byte) 0x22:
            return new ParagonEnd(this, driver, binary, params);
        case (byte) 0x23:
            return new Cut(this, driver, binary, params);
        case (byte) 0x24:
            return new ItemSale(this, driver, binary, params);
        case (byte) 0x25:
            return new ItemVoid(this, driver, binary, params);
        case (byte) 0x26:
            return new ItemDiscount(this, driver, binary, params);
        case (byte) 0x34:
            return new ItemDiscount2(this, driver, binary, params);
        case (byte) 0x27:
            return new SubTotal(this, driver, binary, params);
        case (byte) 0x35:
            return new SubTotalDiscount2(this, driver, binary, params);
        case (byte) 0x28:
            return new ItemReturn(this, driver, binary, params);
        case (byte) 0x29:
            return new SellingDayBegin(this, driver, binary, params);
        case (byte) 0x2A:
            return new RepeatParagon(this, driver, binary, params);
        case (byte) 0x2B:
            return new DestroyParagon(this, driver, binary, params);
        case (byte) 0x2C:
            return new SubTotalDiscount(this, driver, binary, params);
        case (byte) 0x2D:
            return new ItemNegative(this, driver, binary, params);
        case (byte) 0x2E:
            return new DepositeInDrawer(this, driver, binary, params);
        case (byte) 0x2F:
            return new CheckImageCRC(this, driver, binary, params);
        case (byte) 0x30:
            return new Payment(this, driver, binary, params);
        case (byte) 0x36:
            return new Payment2(this, driver, binary, params);
        case (byte) 0x31:
            return new PrintAnnouncement(this, driver, binary, params);
        case (byte) 0x32:
            return new PrintAnnouncementNF(this, driver, binary, params);
        case (byte) 0xCA:
            return new PrintIssuedParagon(this, driver, binary, params);

        case (byte) 0x37:
            return new PrintBC(this, driver, binary, params);
        case (byte) 0x50:
            return new PrintReport(this, driver, binary, params);

        case (byte) 0x38:
            return new FreeId(this, driver, binary, params);

        case (byte) 0xAF:
            return new GetParagonIDs(this, driver, binary, params);
        case (byte) 0xDD:
            return new GetParagonIDs2(this, driver, binary, params);
        case (byte) 0xB0:
            return new Fiscalization(this, driver, binary, params);

        case (byte) 0xBC:
            return new SetHeader(this, driver, binary, params);
        case (byte) 0xC1:
            return new SetAdditionalHeader(this, driver, binary, params);
        case (byte) 0xC2:
            return new SetAdditionalFooter(this, driver, binary, params);
        case (byte) 0xC3:
            return new SetPreline(this, driver, binary, params);
        case (byte) 0xC4:
            return new SetPostline(this, driver, binary, params);

        case (byte) 0xBB:
            return new SetPaymentType(this, driver, binary, params);
        case (byte) 0xB8:
            return new SetPaymentType2(this, driver, binary, params);
        case (byte) 0xB4:
            return new SetPRNBd(this, driver, binary, params);
        case (byte) 0xB6:
            return new SetPrinterType(this, driver, binary, params);

        case (byte) 0xBA:
            return new SetICO(this, driver, binary, params);
        case (byte) 0xB9:
            return new SetDIC(this, driver, binary, params);

        case (byte) 0xBD:
            return new SetParameter(this, driver, binary, params);
        case (byte) 0xC7:
            return new SetEscapeSequence(this, driver, binary, params);
        case (byte) 0xD8:
            return new SetPRNColumns(this, driver, binary, params);
        case (byte) 0xD6:
            return new SetPParameter(this, driver, binary, params);
        case (byte) 0xCC:
            return new SetLocation(this, driver, binary, params);

        case (byte) 0x8F:
            return new SetLicence(this, driver, binary, params);
        case (byte) 0xB7:
            return new SetPassword(this, driver, binary, params);
        case (byte) 0x96:
            return new SetSellerID(this, driver, binary, params);
        case (byte) 0xE2:
            return new ResetStates(this, driver, binary, params);

        case (byte) 0xCB:
            return new SetClientID(this, driver, binary, params);
        case (byte) 0xA1:
            return new SetSubjectIDData(this, driver, binary, params);
        case (byte) 0xA3:
            return new SetAutKey(this, driver, binary, params);

        case (byte) 0xAE:
            return new SetTransactionID(this, driver, binary, params);
        case (byte) 0xDC:
            return new SetTransactionID2(this, driver, binary, params);

        case (byte) 0x95:
            return new OpravaDokladu(this, driver, binary, params);
        case (byte) 0xC9:
            return new SetInvoiceNumber(this, driver, binary, params);
        case (byte) 0xA4:
            return new SetV48(this, driver, binary, params);
        case (byte) 0xC0:
            return new VymenaPoukazu(this, driver, binary, params);

        case (byte) 0x8E:
            return new SynchronizationToPPEKK(this, driver, binary, params);

        case (byte) 0x90:
            return new SetAllVATs(this, driver, binary, params);
        case (byte) 0xBE:
            return new SetVAT(this, driver, binary, params);
        case (byte) 0x9E:
            return new Popis0DPH(this, driver, binary, params);

        case (byte) 0xB3:
            return new OdpocitanaZaloha(this, driver, binary, params);

        case (byte) 0xB2:
            return new SetEuroExchangeRate(this, driver, binary, params);

        case (byte) 0xA7:
            return new SetEmail(this, driver, binary, params);
        case (byte) 0xA6:
            return new SetSMTP(this, driver, binary, params);
        case (byte) 0xA2:
            return new SendUnsentSFSPackets(this, driver, binary, params);
        case (byte) 0xA8:
            return new PrintUnsentSFSPackets(this, driver, binary, params);

        case (byte) 0xD4:
            return new SetSchedulerData(this, driver, binary, params);
        case (byte) 0xCD:
            return new SetPCHDU(this, driver, binary, params);

        case (byte) 0x91:
            return new GetEscapeSequence(this, driver, binary, params);
        case (byte) 0xCE:
            return new SetSuperFooter(this, driver, binary, params);

        case (byte) 0x92:
            return new GetVariable(this, driver, binary, params);

        case (byte) 0x94:
            return new InternalCommand(this, driver, binary, params);

        case (byte) 0x9F:
            return new GetJournal(this, driver, binary, params);

        case (byte) 0x93:
            return new GetLastParagon(this, driver, binary, params);
        case (byte) 0x8D:
            return new GetLastTransactionPackets(this, driver, binary, params);
        case (byte) 0x97:
            return new GetJournalStructD(this, driver, binary, params);
        case (byte) 0x99:
            return new GetJournalStructU(this, driver, binary, params);
        case (byte) 0x9C:
            return new GetIntervalFPD(this, driver, binary, params);
        case (byte) 0x52:
            return new PrintIntervalFPD(this, driver, binary, params);
        case (byte) 0x81:
            return new PrintIntervalFPDArchive(this, driver, binary, params);
        case (byte) 0x80:
            return new ValidateArchiveDB(this, driver, binary, params);
        case (byte) 0x57:
            return new PrintJournalStructD(this, driver, binary, params);
        case (byte) 0x59:
            return new PrintJournalStructU(this, driver, binary, params);
        case (byte) 0x82:
            return new PrintJournalStructUArchive(this, driver, binary, params);
        case (byte) 0x83:
            return new PrintJournalStructDArchive(this, driver, binary, params);

        case (byte) 0xDA:
            return new SetDeltaSI(this, driver, binary, params);

        case (byte) 0xEC:
            return new SetQRParm(this, driver, binary, params);
        case (byte) 0xED:
            return new PrintQRCode(this, driver, binary, params);

        case (byte) 0xD1:
            return new LoadGHNV(this, driver, binary, params);

        case (byte) 0xD3:
            return new SetDKP(this, driver, binary, params);

        case (byte) 0xD5:
            return new SetBCParm(this, driver, binary, params);

        case (byte) 0xC5:
            return new PrintDisplay(this, driver, binary, params);
        case (byte) 0xC6:
            return new ClearDisplay(this, driver, binary, params);

        case (byte) 0xDE:
            return new PrintGraphic(this, driver, binary, params);

        case (byte) 0xDB:
            return new SetDispF(this, driver, binary, params);
        case (byte) 0xC8:
            return new PrintDisplay2(this, driver, binary, params);

        // Unknown command bytes give null, so callers must check the result before running it.
        default:
            return null;
        }
    }

    public long getFmId()
    {
        return fmId;
    }

    public FmFiscalMemory getFm()
    {
        return fiscalMemory;
    }

    public String getPrinterStatus()
    {
        return printerHEXStringStatus;
    }

    public PPEKK getPPEKK()
    {
        return ppekk;
    }

    public IdentityData getCompanyInfo()
    {
        return companyInfo;
    }
    
    public ChduInfoResponse getChduInfo()
    {
        return chduInfo;
    }

    /**
     * Releases the fiscal memory for this id, then detaches this listener from PPEKK before
     * uninstalling PPEKK by its own id; the null check covers a constructor whose PPEKK install
     * failed.
     */
    private void close()
    {
        FmFiscalMemory.uninstall(fmId);
        if (ppekk != null)
        {
            ppekk.removeListener(this);
            PPEKK.uninstall(ppekk.getId());
        }
    }

    /**
     * Gives a lowercase label for an event, used only in console output; a value without a case
     * here yields an empty string.
     */
    private String getEvent(EVENT_TYPE event)
    {
        switch (event)
        {
        case START:
        {
            return "start";
        }
        case SEND_START:
        {
            return "send_start";
        }
        case SEND_FINISHED:
        {
            return "send_finished";
        }
        case END:
        {
            return "end";
        }
        case ERROR:
        {
            return "error";
        }
        default:
        {
            return "";
        }
        }

    }
    
    

    /**
     * Only reports the time on standard output and logs the exception; no fiscal-memory state
     * changes.
     */
    @Override
    public void resendError(PPEKK ppekk, EKasaException e, Date when)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        System.out.println("resendError: "+sdf.format(when));
        logger.error("Exception", e);

    }

    /**
     * Synchronization, authentication alerts and sync-process events are accepted but ignored.
     */
    @Override
    public void synchronizeChdu2Ppekk(PPEKK ppekk, String chduUid, String ppkpUid, EVENT_TYPE syncEvent, Date when)
    {
    }

    @Override
    public void chduAuthenticationAlert(PPEKK ppekk, AUTHENTICATION_ALERT_TYPE type, Date when)
    {
    }

    /**
     * Prints the send time and transaction id, then converts the receipt into an image and mails
     * it without blocking this callback.
     */
    @Override
    public void mail(PPEKK ppekk, UUID messageUuid, String transactionId, String email, Image receipt, ReceiptInfo receiptInfo, Date when)
    {
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
      System.out.println("Document emailed: "+sdf.format(when)+"    transactionID: "+transactionId);

      // The new image is backed by an int array that is filled straight from the receipt's pixel
      // buffer, so that buffer must hold one packed RGB int per pixel and be no longer than width
      // times height, or arraycopy throws.
      BufferedImage bufferedImage = new BufferedImage(receipt.getWidth(), receipt.getHeight(), BufferedImage.TYPE_INT_RGB);
      final int[] bufferImage = ((DataBufferInt) bufferedImage.getRaster().getDataBuffer()).getData();
      System.arraycopy(receipt.getBuffer(), 0, bufferImage, 0, receipt.getBuffer().length);
      // The mail runs on its own thread with the fiscal memory's email directory, so this callback
      // returns before the mail is built or sent.
      new Thread(new MailLoader(fiscalMemory.getEmailDirectory(), email, bufferedImage)).start();

    }

    /**
     * Acts only on END with no receiptInfo; END events that carry receipt info are journaled in
     * documentSend instead.
     */
    @Override
    public void documentPrint(PPEKK ppekk, EVENT_TYPE syncEvent, UUID uuid, String transactionId, String chduUid,
            byte[] printData, byte[] documentData, ReceiptInfo receiptInfo, Date when)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        System.out.println("Document print: "+sdf.format(when)+"    "+getEvent(syncEvent)+"    transactionID: "+transactionId);

        if (syncEvent == EVENT_TYPE.END && receiptInfo == null)
        {
            try
            {
                // Paragon type 'I' is journaled with the next receipt number and then advances the
                // counter, e.g. counter 41 saves 42 before incReceiptNumer. Any other type is
                // saved with receipt number 0, resets the receipt counter to 0 and advances the
                // report number.
                char fmReceiptType = fiscalMemory.getParagonType(uuid);
                fiscalMemory.saveJournal(uuid, 0, 0, 0, 0, "", "", "", "", printData, fmReceiptType == 'I' ? fiscalMemory.getReceiptNumber() + 1 : 0, fiscalMemory.getReportNumber(), transactionId);
                if (fmReceiptType == 'I')
                {
                    fiscalMemory.incReceiptNumer();
                } else
                {
                    fiscalMemory.setReceiptNumer(0);
                    fiscalMemory.incReportNumber();
                }
            } catch (Exception e)
            {
                // An exception whose message is exactly "No data" is swallowed silently; any other
                // is logged as fatal. A throw from saveJournal skips the counter updates after it.
                if (!"No data".equals(e.getMessage()))
                {
                    logger.fatal("SAVE JOURNAL", e);
                }
            }
        }

    }

    /**
     * Manual test entry point: installs id 1 and, if PPEKK came up, sends a series of raw byte
     * sequences to the external display through PPEKK. The same DisplayData object is given new
     * data and added to the display before each process call; the printed time covers the first
     * five calls.
     */
    public static void main(String[] args)
    {
        EKasa ekasa = EKasa.install(1);
        PPEKK ppekk = ekasa.getPPEKK();
        if (ppekk != null)
        {
          try
          {
            Display display = Display.getInstance(DISPLAY_NUMBER.EXTERNAL);
            DisplayData displayData = new DisplayData();
            
            long t1 = System.currentTimeMillis();
            displayData.setData(new byte[] {(byte) 0x55, (byte) 0x18, (byte) 0x4D});
            display.addDisplayData(displayData);
            ppekk.process(display);
            
            displayData.setData(new byte[] {(byte) 0x55, (byte) 0x21, (byte) 0x76, 0x0D, 0x0F, 0x00, 0x34, 0x08, 0x06, 0x35, 0x02, 0x04, 0x08,
                  0x10, 0x40, (byte) 0xC0, (byte) 0x80, 0x34, 0x25});
            display.addDisplayData(displayData);
            ppekk.process(display);
            
            displayData.setData(new byte[] {(byte) 0x55, (byte) 0x21, (byte) 0x76, 0x02, 0x00, 0x00, 0x0C, 0x0C});
            display.addDisplayData(displayData);
            ppekk.process(display);
            
            displayData.setData(new byte[] {(byte) 0x55, (byte) 0x21, (byte) 0x76, 0x04, 0x06, 0x00, 0x35, (byte) 0x9E, 0x34, (byte) 0x9F});
            display.addDisplayData(displayData);
            ppekk.process(display);
            
            displayData.setData(new byte[] {(byte) 0x55, (byte) 0x19, (byte) 0x4C});
            display.addDisplayData(displayData);
            ppekk.process(display);
            
            System.out.print("CAS: "+(System.currentTimeMillis() - t1)+"ms");
            displayData.setData(new byte[] {(byte) 0x55, (byte) 0x21, (byte) 0x76, 0x02, 0x00, 0x00, 0x01, 0x01});
            display.addDisplayData(displayData);
            ppekk.process(display);

            displayData.setData(new byte[] {(byte) 0x55, (byte) 0x21, (byte) 0x76, 0x13, 0x11, (byte) 0x80, (byte) 0x80, 0x40, 0x28, (byte) 0xB1, (byte) 0xB2, (byte) 0xB3, (byte) 0xA0,
                    (byte) 0xA0, (byte) 0xA0, (byte) 0xA0, (byte) 0xA0, (byte) 0xA0, (byte) 0xA0, (byte) 0xA0, (byte) 0xA0, (byte) 0xA0, (byte) 0xA0, (byte) 0xA0});
            display.addDisplayData(displayData);
            ppekk.process(display);

            displayData.setData(new byte[] {(byte) 0x55, (byte) 0x21, (byte) 0x76, 0x13, 0x11, (byte) 0x80, (byte) 0xC0, 0x40, (byte) 0xB0, (byte) 0xB1, (byte) 0xB2, (byte) 0xB3, (byte) 0xA0,
                    (byte) 0xA0, (byte) 0xA0, (byte) 0xA0, (byte) 0xA0, (byte) 0xA0, (byte) 0xA0, (byte) 0xA0, (byte) 0xA0, (byte) 0xA0, (byte) 0xA0, (byte) 0xA0});
            display.addDisplayData(displayData);
            ppekk.process(display);

          } catch (EKasaException e)
          {
            logger.error(e.getMessage(), e);
          }
        }
    }

    /**
     * Only END events change state; other stages are just printed.
     */
    @Override
    public void documentSend(PPEKK ppekk, EVENT_TYPE sync, UUID uuid, String transactionId, String chduUid, int status, byte[] documentData, ReceiptInfo receiptInfo, boolean resend, Date when)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        System.out.println("Document send: "+sdf.format(when)+"   Status: "+status+"    "+getEvent(sync)+"   Resend:"+resend+"    transactionID: "+transactionId);
        if (sync == EVENT_TYPE.END)
        {
            logger.info("DOCUMENT_END|STATUS" + status);
            try
            {
                // The receipt month string is split into two integers, the part from index 4 on
                // first and the first four characters second, so it needs at least four characters
                // and digits throughout; e.g. "123405" gives 5 and 1234. A null receiptInfo or an
                // unparsable number lands in the catch below and marks the document as not sent.
                if (resend)
                {
                    // A resend only updates the existing journal entry with status, month parts,
                    // receipt number and UID; counters and stored last-document values are left
                    // unchanged.
                    fiscalMemory.saveJournal(uuid, status, Integer.parseInt(receiptInfo.getReceiptMonth().substring(4)), Integer.parseInt(receiptInfo.getReceiptMonth().substring(0, 4)), Integer.parseInt(receiptInfo.getReceiptNumber()), receiptInfo.getUid(), transactionId);
                    if (status != 0)
                    {
                        fiscalMemory.setLastSFSError(status);
                    }
                } else
                {
                    // A first send writes the full journal entry with OKP, PKP, QR code, document
                    // data, the next local receipt number and the report number, then stores those
                    // values as the last document's.
                    fiscalMemory.saveJournal(uuid, status, Integer.parseInt(receiptInfo.getReceiptMonth().substring(4)), Integer.parseInt(receiptInfo.getReceiptMonth().substring(0, 4)), Integer.parseInt(receiptInfo.getReceiptNumber()), receiptInfo.getUid(),
                            receiptInfo.getOkp(), receiptInfo.getPkp(), receiptInfo.getQrCode(), documentData, fiscalMemory.getReceiptNumber() + 1, fiscalMemory.getReportNumber(), transactionId);
                    if (status != 0)
                    {
                        fiscalMemory.setLastSFSError(status);
                    }

                    fiscalMemory.setOKP(receiptInfo.getOkp());
                    fiscalMemory.setUID(receiptInfo.getUid());
                    fiscalMemory.setPKP(receiptInfo.getPkp());
                    fiscalMemory.setQR(receiptInfo.getQrCode());
                    fiscalMemory.setTransactionId(transactionId);
                    // The SFS number is the receipt month followed by the receipt number
                    // left-padded with zeros to five characters, e.g. "7" becomes "00007"; longer
                    // numbers are not cut.
                    fiscalMemory.setSFSReceiptNumber(receiptInfo.getReceiptMonth() + String.format("%5s", receiptInfo.getReceiptNumber()).replaceAll(" ", "0"));
                    fiscalMemory.incReceiptNumer();
                    // Marked as sent only when the status is 0.
                    fiscalMemory.setDocumentSend(status == 0);
                }

            } catch (Exception e)
            {
                // Any failure while saving marks the document as not sent, whatever status
                // arrived.
                fiscalMemory.setDocumentSend(false);
                logger.fatal("SAVE JOURNAL", e);
            }
        }

    }

    @Override
    public void synchronizeChdu2PpekkProcess(PPEKK ppekk, EVENT_TYPE sync, Date when)
    {
    }

    /**
     * Stores the identity data and then queries CHDU info synchronously through the PPEKK passed
     * in; on EKasaException chduInfo keeps its previous value.
     */
    @Override
    public void chduLoadConfig(PPEKK ppekk, String ppekkUid, IdentityData identityData, Date when)
    {
        companyInfo = identityData;
        try
        {
            GetChduInfo getChdu = GetChduInfo.getInstance();
            ppekk.process(getChdu);
            chduInfo = getChdu.getResponse();
        } catch (EKasaException e)
        {
            logger.error("Nepodarilo sa nacitat CHDU info!", e);
        }
    }

    @Override
    public void chduAlert(PPEKK ppekk, AUTHENTICATION_ALERT_TYPE authenticationAlert, CHDU_SPACE_ALERT_TYPE chduSpaceAlert, CHDU_EXPIRATION_ALERT_TYPE chduExpirationAlert, LICENSE_ALERT_TYPE licenseAlert, Date when)
    {
        // Alerts are stored in the fiscal memory together with their time rather than handled
        // here.
        fiscalMemory.setAlerts(authenticationAlert, chduSpaceAlert, chduExpirationAlert, licenseAlert, when);
    }

    /**
     * On success the status becomes the id, a semicolon and Formatter's hex encoding of the bytes;
     * if encoding throws, the previous status string is kept.
     */
    public void notifyPrinterStatus(byte[] printerStatus)
    {
        try
        {
            printerHEXStringStatus = fmId + ";" + Formatter.encodeToHexString(printerStatus);
        } catch (Exception ex)
        {
            logger.error("Invalid PrinterStatus byte array!", ex);
        }
    }

}
