package sk.renbelix.ekasask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import sk.renbelix.chdu.parameter.Transaction;
import sk.renbelix.common.image.Image;
import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.chdu.byte_;
import sk.renbelix.ekasask.chdu.case_;
import sk.renbelix.ekasask.chdu.char_;
import sk.renbelix.ekasask.chdu.else_;
import sk.renbelix.ekasask.chdu.goto_;
import sk.renbelix.ekasask.command.AbstractCommand;
import sk.renbelix.ekasask.command.Correction;
import sk.renbelix.ekasask.command.Display;
import sk.renbelix.ekasask.command.EKasaServerMessageInterface;
import sk.renbelix.ekasask.command.ElectronicReceiptInterface;
import sk.renbelix.ekasask.command.Location;
import sk.renbelix.ekasask.command.PrintInterface;
import sk.renbelix.ekasask.command.ReceiptNumberInterface;
import sk.renbelix.ekasask.command.internal.ChduConnect;
import sk.renbelix.ekasask.command.internal.ChduDisconnect;
import sk.renbelix.ekasask.command.internal.CreateChduIndex;
import sk.renbelix.ekasask.command.internal.GetCertificateInfo;
import sk.renbelix.ekasask.command.internal.GetChduAuthPacketCount;
import sk.renbelix.ekasask.command.internal.GetChduAuthPacketVersion;
import sk.renbelix.ekasask.command.internal.GetChduConfigPacketCount;
import sk.renbelix.ekasask.command.internal.GetChduConfigPacketVersion;
import sk.renbelix.ekasask.command.internal.GetChduConnectionInfo;
import sk.renbelix.ekasask.command.internal.GetChduDataPacket;
import sk.renbelix.ekasask.command.internal.GetChduDataPacketCount;
import sk.renbelix.ekasask.command.internal.GetChduDataPacketVersion;
import sk.renbelix.ekasask.command.internal.GetChduExpirationPacket;
import sk.renbelix.ekasask.command.internal.GetChduExpirationPacketCount;
import sk.renbelix.ekasask.command.internal.GetChduExpirationPacketVersion;
import sk.renbelix.ekasask.command.internal.GetChduIdentPacketCount;
import sk.renbelix.ekasask.command.internal.GetChduIdentPacketVersion;
import sk.renbelix.ekasask.command.internal.GetChduIndex;
import sk.renbelix.ekasask.command.internal.GetChduIndexPacket;
import sk.renbelix.ekasask.command.internal.GetChduIndexPacketCount;
import sk.renbelix.ekasask.command.internal.GetChduIndexPacketVersion;
import sk.renbelix.ekasask.command.internal.GetChduInfo;
import sk.renbelix.ekasask.command.internal.GetChduSize;
import sk.renbelix.ekasask.command.internal.GetConfigurationInfo;
import sk.renbelix.ekasask.command.internal.GetIdentityInfo;
import sk.renbelix.ekasask.command.internal.GetPrinterState;
import sk.renbelix.ekasask.command.internal.GetUnsendedTransaction;
import sk.renbelix.ekasask.command.internal.LoadLogo;
import sk.renbelix.ekasask.command.internal.PrintLastReceiptCopy;
import sk.renbelix.ekasask.command.internal.PrintTransactionCopy;
import sk.renbelix.ekasask.command.internal.SetPrinterEsc;
import sk.renbelix.ekasask.command.internal.SynchronizeData;
import sk.renbelix.ekasask.command.internal.UnsendedTransaction;
import sk.renbelix.ekasask.command.internal.Upgrade;
import sk.renbelix.ekasask.command.internal.response.ChduConnectResponse;
import sk.renbelix.ekasask.command.internal.response.ChduConnectionInfoResponse;
import sk.renbelix.ekasask.command.internal.response.ChduDisconnectResponse;
import sk.renbelix.ekasask.command.internal.response.ChduInfoResponse;
import sk.renbelix.ekasask.command.internal.response.ChduSizeResponse;
import sk.renbelix.ekasask.command.internal.response.GetCertificateInfoResponse;
import sk.renbelix.ekasask.command.internal.response.GetChduAuthPacketCountResponse;
import sk.renbelix.ekasask.command.internal.response.GetChduAuthPacketVersionResponse;
import sk.renbelix.ekasask.command.internal.response.GetChduConfigPacketCountResponse;
import sk.renbelix.ekasask.command.internal.response.GetChduConfigPacketVersionResponse;
import sk.renbelix.ekasask.command.internal.response.GetChduDataPacketCountResponse;
import sk.renbelix.ekasask.command.internal.response.GetChduDataPacketResponse;
import sk.renbelix.ekasask.command.internal.response.GetChduDataPacketVersionResponse;
import sk.renbelix.ekasask.command.internal.response.GetChduExpirationPacketCountResponse;
import sk.renbelix.ekasask.command.internal.response.GetChduExpirationPacketResponse;
import sk.renbelix.ekasask.command.internal.response.GetChduExpirationPacketVersionResponse;
import sk.renbelix.ekasask.command.internal.response.GetChduIdentPacketCountResponse;
import sk.renbelix.ekasask.command.internal.response.GetChduIdentPacketVersionResponse;
import sk.renbelix.ekasask.command.internal.response.GetChduIndexPacketCountResponse;
import sk.renbelix.ekasask.command.internal.response.GetChduIndexPacketResponse;
import sk.renbelix.ekasask.command.internal.response.GetChduIndexPacketVersionResponse;
import sk.renbelix.ekasask.command.internal.response.GetChduIndexResponse;
import sk.renbelix.ekasask.command.internal.response.GetConfigurationInfoResponse;
import sk.renbelix.ekasask.command.internal.response.GetIdentityInfoResponse;
import sk.renbelix.ekasask.command.internal.response.GetPrinterStateResponse;
import sk.renbelix.ekasask.command.internal.response.SetPrinterEscResponse;
import sk.renbelix.ekasask.command.internal.response.UnsendedTransactionResponse;
import sk.renbelix.ekasask.command.setup.ChangeConnectionStringAtChdu;
import sk.renbelix.ekasask.command.setup.Setup;
import sk.renbelix.ekasask.command.setup.SetupItemAuthenticationData;
import sk.renbelix.ekasask.command.setup.SetupItemAuthenticationPassword;
import sk.renbelix.ekasask.command.setup.SetupItemIdentityData;
import sk.renbelix.ekasask.command.setup.SetupItemInterface;
import sk.renbelix.ekasask.enumeration.EVENT_TYPE;
import sk.renbelix.ekasask.enumeration.PPEKK_STATE;
import sk.renbelix.ekasask.enumeration.PRINT_ALIGNMENT;
import sk.renbelix.ekasask.enumeration.PRINT_SEQUENCE_TYPE;
import sk.renbelix.ekasask.enumeration.RESEND_STATUS;
import sk.renbelix.ekasask.enumeration.SYNCHRO_TYPE;
import sk.renbelix.ekasask.localization.Localization;
import sk.renbelix.ekasask.printer.AbstractPrinter;
import sk.renbelix.ekasask.printer.Printer;
import sk.renbelix.ekasask.printer.PrinterEsc;
import sk.renbelix.ekasask.printer.PrinterStatus;
import sk.renbelix.ekasask.printer.driver.BmpPrinter;
import sk.renbelix.ekasask.sfs.EKasaResponseException;
import sk.renbelix.ekasask.xmlparser.IdentityData;

// Processes incoming commands: routes each command type to its handler, handles setup,
// CHDU data packet requests, printer output and unsent transaction reports.
public final class PPEKK {
    public static Logger logger = LoggerManager.getLogger(PPEKK.class.getName());

    private static Map<Long, PPEKK> if__3 = new HashMap<Long, PPEKK>();

    private UUID for__3;

    private List<PPEKKListener> new__2 = new ArrayList<PPEKKListener>();

    private root.const_.do_ byte__2;

    private sk.renbelix.ekasask.chdu.do_ case__2;

    private AbstractPrinter char__2 = null;

    private sk.renbelix.ekasask.sfs.if_ else__2;

    private sk.renbelix.chdu.parameter.if_ goto__2;

    private sk.renbelix.chdu.parameter.if_ long__2;

    private String this__2 = "";

    private boolean void__2 = false;

    private boolean break_ = false;

    private PPEKK_STATE catch_ = PPEKK_STATE.CHDU_NOT_READY;

    private do_ const_ = new do_();

    private byte_ final_ = null;

	public final void process(
                              AbstractCommand message) throws EKasaException {
        try {
            // Only the command types listed here are accepted. Anything else fails with code 5
            // before the channel is opened, so the finally block has nothing to close for it. A
            // new command class must be added here as well as to a handler below.
            if (!(message instanceof sk.renbelix.ekasask.command.CashIn)
                    && !(message instanceof sk.renbelix.ekasask.command.CashOut)
                    && !(message instanceof sk.renbelix.ekasask.command.InternalDocument)
                    && !(message instanceof sk.renbelix.ekasask.command.InvalidReceipt)
                    && !(message instanceof sk.renbelix.ekasask.command.Receipt)
                    && !(message instanceof sk.renbelix.ekasask.command.PaymentOfClaim)
                    && !(message instanceof Location) && !(message instanceof Setup)
                    && !(message instanceof ChangeConnectionStringAtChdu) && !(message instanceof UnsendedTransaction)
                    && !(message instanceof GetCertificateInfo) && !(message instanceof GetChduIndex)
                    && !(message instanceof GetChduInfo) && !(message instanceof GetChduConnectionInfo)
                    && !(message instanceof ChduDisconnect) && !(message instanceof ChduConnect)
                    && !(message instanceof GetChduSize) && !(message instanceof GetUnsendedTransaction)
                    && !(message instanceof SynchronizeData) && !(message instanceof GetIdentityInfo)
                    && !(message instanceof GetConfigurationInfo) && !(message instanceof Display)
                    && !(message instanceof GetPrinterState) && !(message instanceof SetPrinterEsc)
                    && !(message instanceof Upgrade) && !(message instanceof PrintLastReceiptCopy)
                    && !(message instanceof PrintTransactionCopy) && !(message instanceof Correction)
                    && !(message instanceof LoadLogo) && !(message instanceof GetChduDataPacket)
                    && !(message instanceof GetChduDataPacketCount) && !(message instanceof GetChduDataPacketVersion)
                    && !(message instanceof GetChduIndexPacket) && !(message instanceof GetChduIndexPacketCount)
                    && !(message instanceof GetChduIndexPacketVersion)
                    && !(message instanceof GetChduAuthPacketVersion) && !(message instanceof GetChduAuthPacketCount)
                    && !(message instanceof GetChduIdentPacketVersion) && !(message instanceof GetChduIdentPacketCount)
                    && !(message instanceof GetChduConfigPacketVersion)
                    && !(message instanceof GetChduConfigPacketCount) && !(message instanceof CreateChduIndex)
                    && !(message instanceof GetChduExpirationPacket)
                    && !(message instanceof GetChduExpirationPacketCount)
                    && !(message instanceof GetChduExpirationPacketVersion)) {
                throw new EKasaException(5L);
            }
            logger.debug("Command processing begin");
            // The channel is opened for every accepted command, including purely read-only ones.
            // It is paired with the close call in the finally block.
            if (case__2 != null) {
                logger.info("Opening channel");
                case__2.do__6();
            }

            // This variant of GetConfigurationInfo is answered before the readiness check and
            // before if__3. It works even when the state is CHDU_NOT_READY. The other variant is
            // handled much further down and needs the CHDU-side configuration.
            if (message instanceof GetConfigurationInfo && ((GetConfigurationInfo) message).do__4()) {
                logger.debug("Command processing 'GetConfigurationInfo - fromPPEKK' ");
                try {
                    int_ currentConfig = byte__2.do__5();
                    ((GetConfigurationInfo) message).setResponse(GetConfigurationInfoResponse
                            .getInstance(currentConfig.throw_().do__9()));
                } catch (Exception e) {
                    // Any failure while reading or converting the configuration is reported
                    // uniformly as code 10, with the cause attached.
                    throw new EKasaException(10L, e);
                }
                return;
            } else if (message instanceof ChduDisconnect) {
                ((ChduDisconnect) message).setResponse(ChduDisconnectResponse.getInstance());
                // The state is reset before disconnecting. The next command other than connect or
                // disconnect then reruns if__3 and re-evaluates the state from scratch.
                catch_ = PPEKK_STATE.CHDU_NOT_READY;
                case__2.for__3();
                // Only when the command asks for it is the connection configuration replaced with
                // nulls, beyond the plain disconnect.
                if (((ChduDisconnect) message).do__4()) {
                    case__2.do__5(null, null);
                }
                return;
            } else if (message instanceof ChduConnect) {
                ((ChduConnect) message).setResponse(ChduConnectResponse.getInstance());
                // Connect only sets the response and hands both connection strings on. The state
                // is not re-evaluated here; that happens lazily on the next command that reaches
                // the readiness check.
                do__6(((ChduConnect) message).getConnectionString(),
                        ((ChduConnect) message).getSecondaryConnectionString());
                return;
            }

            // This lazily re-evaluates the state after a disconnect, or before the first command.
            // It runs before every command below, so handlers can rely on if__3 having been
            // attempted.
            if (catch_ == PPEKK_STATE.CHDU_NOT_READY) {
                if__3();
            }

            // Every command past the connect and disconnect handling receives the value of
            // goto__2.do__5() before dispatch.
            message.do__9(goto__2.do__5());
            if (message instanceof ChangeConnectionStringAtChdu) {
                logger.debug("Command processing 'ChangeConnectionStringAtChdu'");
                ChangeConnectionStringAtChdu changeConnectionStringAtChdu = (ChangeConnectionStringAtChdu) message;

                // The same connection string is written into both the CHDU-side configuration and
                // the local one. if__3 then runs, so the state reflects the changed pair. Updating
                // only one side would leave the two configurations different.
                int_ configuration = case__2.catch_();
                configuration.do__5(changeConnectionStringAtChdu.getConnectionString());
                case__2.do__17(configuration);

                configuration = byte__2.do__5();
                configuration.do__5(changeConnectionStringAtChdu.getConnectionString());
                byte__2.do__6(configuration);
                if__3();
                return;
            } else if (message instanceof Setup) {
                logger.debug("Command processing 'Setup'");
                Setup setup = (Setup) message;
                try {
                    int_ tmpConfiguration = null;

                    // This snapshot is taken before any setup item is applied, so the
                    // configuration-save failure path can roll back to it. A failure to read is
                    // swallowed on purpose: tmpConfiguration then stays null and the rollback is
                    // skipped.
                    try {
                        tmpConfiguration = byte__2.if__3();
                    } catch (Exception e) {

                    }

                    sk.renbelix.chdu.parameter.new_.do_.do__5(long__2, setup);
                    for_ authentication = null;
                    new_ identity = null;
                    int_ configuration = null;

                    // Items are applied in order. When several items of the same kind are present,
                    // the value read after the last one wins. Any item that is not authentication
                    // or identity data counts as configuration.
                    for (int index = 0; index < setup.do__4(); index++) {
                        SetupItemInterface setupItem = setup.do__5(index);
                        byte__2.do__10(setupItem);
                        logger.debug("Command processing SETUP (item:" + setupItem.getClass().getName() + ")");
                        if (setupItem instanceof SetupItemAuthenticationData) {
                            authentication = byte__2.for__3();
                        } else if (setupItem instanceof SetupItemAuthenticationPassword) {
                            authentication = byte__2.for__3();
                        } else if (setupItem instanceof SetupItemIdentityData) {
                            identity = byte__2.int__2();
                        } else {
                            configuration = byte__2.do__5();
                        }
                    }
                    // The state is re-evaluated after all items are applied locally and before
                    // anything is written to the CHDU.
                    if__3();
                    if (authentication != null) {
                        logger.debug("Command processing SETUP -> save authentication to CHDU");
                        // After authentication is saved, final_ is recomputed. Otherwise it would
                        // still reflect the previous authentication.
                        case__2.do__18(authentication);
                        final_ = byte_.do__4(for__3, this);
                    }
                    if (identity != null) {
                        logger.debug("Command processing SETUP -> save identity to CHDU");
                        case__2.do__19(identity);
                    }
                    if (configuration != null) {
                        logger.debug("Command processing SETUP -> save configuration to CHDU");
                        // A failed configuration save is not rethrown directly. The outcome
                        // depends on whether a rollback applies.
                        try {
                            case__2.do__17(configuration);
                        } catch (Exception e) {
                            logger.error("Error saving configuration into CHDU");
                            if__3();
                            // A rollback is attempted only under several conditions. The save must
                            // have left the state CHDU_PPEKK_MISMATCH. A snapshot must exist. The
                            // local configuration must be readable.
                            if (catch_ == PPEKK_STATE.CHDU_PPEKK_MISMATCH && tmpConfiguration != null
                                    && goto__2 != null && goto__2.do__5() != null) {
                                logger.error("Trying to rollback");
                                int_ chduCfg = case__2.catch_();
                                // The local configuration is restored only when three things hold.
                                // The CHDU still holds exactly the snapshot. The local side now
                                // differs from it. The CHDU must have been left untouched. After
                                // the restore the caller still gets code 53. Otherwise the error
                                // is only logged and processing continues to the final if__3.
                                if (chduCfg != null && chduCfg.equals(tmpConfiguration)
                                        && !goto__2.do__5().equals(chduCfg)) {
                                    logger.error("Processing rollback");
                                    byte__2.do__6(tmpConfiguration);
                                    if__3();
                                    throw new EKasaException(53L);
                                } else {
                                    logger.error("Rollback skipped, fatal error");
                                }
                            }
                        }
                    }
                    if__3();
                    return;
                } catch (EKasaException e) {
                    throw e;
                }
            } else if (message instanceof GetChduDataPacket) {
                logger.debug("Command processing 'GetChduDataPacket'");
                GetChduDataPacket obj = (GetChduDataPacket) message;
                // The packet type string is mapped to a type first. A missing transaction yields a
                // response holding null, not an error.
                sk.renbelix.ekasask.chdu.new_ transaction = case__2.do__11(
                        sk.renbelix.ekasask.chdu.new_.do_.do__5(obj.getPacketType()), obj.getTransactionId());
                obj.setResponse(GetChduDataPacketResponse
                        .getInstance(transaction == null ? null : transaction.if__3()));
                return;
            } else if (message instanceof GetChduDataPacketCount) {
                logger.debug("Command processing 'GetChduDataPacketCount'");
                GetChduDataPacketCount obj = (GetChduDataPacketCount) message;
                String count = case__2.if__4(
                        sk.renbelix.ekasask.chdu.new_.do_.do__5(obj.getPacketType()), obj.getTransactionId());
                obj.setResponse(GetChduDataPacketCountResponse.getInstance(count));
                return;
            } else if (message instanceof GetChduDataPacketVersion) {
                logger.debug("Command processing 'GetChduDataPacketVersion'");
                GetChduDataPacketVersion obj = (GetChduDataPacketVersion) message;
                sk.renbelix.ekasask.chdu.new_ transaction = case__2.do__12(
                        sk.renbelix.ekasask.chdu.new_.do_.do__5(obj.getPacketType()), obj.getTransactionId(),
                        "" + obj.getVersion());
                obj.setResponse(GetChduDataPacketVersionResponse
                        .getInstance(transaction == null ? null : transaction.if__3()));
                return;
            } else if (message instanceof GetChduIndexPacket) {
                logger.debug("Command processing 'GetChduIndexPacket'");
                GetChduIndexPacket obj = (GetChduIndexPacket) message;
                String data = case__2.char__2();
                obj.setResponse(GetChduIndexPacketResponse.getInstance(data));
                return;
            } else if (message instanceof GetChduIndexPacketCount) {
                logger.debug("Command processing 'GetChduIndexPacketCount'");
                GetChduIndexPacketCount obj = (GetChduIndexPacketCount) message;
                String count = case__2.else__3();
                obj.setResponse(GetChduIndexPacketCountResponse.getInstance(count));
                return;
            } else if (message instanceof GetChduIndexPacketVersion) {
                logger.debug("Command processing 'GetChduIndexPacketVersion'");
                GetChduIndexPacketVersion obj = (GetChduIndexPacketVersion) message;
                String data = case__2.if__5("" + obj.getVersion());
                obj.setResponse(GetChduIndexPacketVersionResponse.getInstance(data));
                return;
            } else if (message instanceof GetChduExpirationPacket) {
                logger.debug("Command processing 'GetChduExpirationPacket'");
                GetChduExpirationPacket obj = (GetChduExpirationPacket) message;
                byte[] data = case__2.goto__3();
                String txtData;
                if (data == null) {
                    txtData = null;
                } else {
                    // Expiration packets come back as bytes and are decoded as US-ASCII. A null
                    // byte array gives a null text in the response.
                    txtData = new String(data, "US-ASCII");
                }

                obj.setResponse(GetChduExpirationPacketResponse.getInstance(txtData));
                return;
            } else if (message instanceof GetChduExpirationPacketCount) {
                logger.debug("Command processing 'GetChduExpirationPacketCount'");
                GetChduExpirationPacketCount obj = (GetChduExpirationPacketCount) message;
                String count = case__2.long__2();
                obj.setResponse(GetChduExpirationPacketCountResponse.getInstance(count));
                return;
            } else if (message instanceof GetChduExpirationPacketVersion) {
                logger.debug("Command processing 'GetChduExpirationPacketVersion'");
                GetChduExpirationPacketVersion obj = (GetChduExpirationPacketVersion) message;
                byte[] data = case__2.for__4("" + obj.getVersion());
                String txtData;
                if (data == null) {
                    txtData = null;
                } else {
                    txtData = new String(data, "US-ASCII");
                }

                obj.setResponse(GetChduExpirationPacketVersionResponse.getInstance(txtData));
                return;
            } else if (message instanceof GetChduAuthPacketCount) {
                logger.debug("Command processing 'GetChduAuthPacketCount'");
                GetChduAuthPacketCount obj = (GetChduAuthPacketCount) message;
                String count = case__2.void__2();
                obj.setResponse(GetChduAuthPacketCountResponse.getInstance(count));
                return;
            } else if (message instanceof GetChduAuthPacketVersion) {
                logger.debug("Command processing 'GetChduAuthPacketVersion'");
                GetChduAuthPacketVersion obj = (GetChduAuthPacketVersion) message;
                String data = case__2.new__3("" + obj.getVersion());
                obj.setResponse(GetChduAuthPacketVersionResponse.getInstance(data));
                return;
            } else if (message instanceof GetChduIdentPacketCount) {
                logger.debug("Command processing 'GetChduIdentPacketCount'");
                GetChduIdentPacketCount obj = (GetChduIdentPacketCount) message;
                String count = case__2.this__2();
                obj.setResponse(GetChduIdentPacketCountResponse.getInstance(count));
                return;
            } else if (message instanceof GetChduIdentPacketVersion) {
                logger.debug("Command processing 'GetChduIdentPacketVersion'");
                GetChduIdentPacketVersion obj = (GetChduIdentPacketVersion) message;
                String data = case__2.int__3("" + obj.getVersion());
                obj.setResponse(GetChduIdentPacketVersionResponse.getInstance(data));
                return;
            } else if (message instanceof GetChduConfigPacketCount) {
                logger.debug("Command processing 'GetChduConfigPacketCount'");
                GetChduConfigPacketCount obj = (GetChduConfigPacketCount) message;
                String count = case__2.break_();
                obj.setResponse(GetChduConfigPacketCountResponse.getInstance(count));
                return;
            } else if (message instanceof GetChduConfigPacketVersion) {
                logger.debug("Command processing 'GetChduConfigPacketVersion'");
                GetChduConfigPacketVersion obj = (GetChduConfigPacketVersion) message;
                String data = case__2.try__3("" + obj.getVersion());
                obj.setResponse(GetChduConfigPacketVersionResponse.getInstance(data));
                return;
            } else if (message instanceof GetCertificateInfo) {
                logger.debug("Command processing 'GetCertificateInfo'");
                GetCertificateInfo obj = (GetCertificateInfo) message;

                // do__4() selects the source of the certificate. True reads it from goto__2, false
                // reads it from the CHDU. Both paths throw 22 when the data is absent and 32 when
                // the check in for__3() fails.
                if (obj.do__4()) {
                    if (goto__2.for__3() != null && goto__2.for__3().do__4() != null
                            && goto__2.for__3().if__3() != null) {
                        sk.renbelix.ekasask.utils.for_ certValid = new sk.renbelix.ekasask.utils.for_(
                                goto__2.for__3().do__4(), goto__2.for__3().if__3());

                        if (certValid.for__3()) {
                            obj.setResponse(GetCertificateInfoResponse.getInstance(certValid.do__4()));
                            return;
                        } else {
                            throw new EKasaException(32L);
                        }
                    } else {
                        throw new EKasaException(22L);
                    }
                } else {
                    for_ chduAuth = case__2.const_();
                    if (chduAuth != null && chduAuth.do__4() != null && chduAuth.if__3() != null) {
                        sk.renbelix.ekasask.utils.for_ certValid = new sk.renbelix.ekasask.utils.for_(
                                chduAuth.do__4(), chduAuth.if__3());

                        if (certValid.for__3()) {
                            obj.setResponse(GetCertificateInfoResponse.getInstance(certValid.do__4()));
                            return;
                        } else {
                            throw new EKasaException(32L);
                        }
                    } else {
                        throw new EKasaException(22L);
                    }
                }
            } else if (message instanceof GetChduIndex) {
                logger.debug("Command processing 'GetChduIndex'");
                GetChduIndex obj = (GetChduIndex) message;
                obj.setResponse(GetChduIndexResponse.getInstance(byte__2.case__2()));
                return;
            } else if (message instanceof GetIdentityInfo) {
                logger.debug("Command processing 'GetIdentityInfo'");
                GetIdentityInfo obj = (GetIdentityInfo) message;
                // As with certificates, do__4() selects the source. The local identity is parsed
                // from XML here; the CHDU identity is used as returned. A missing organization
                // unit gives an empty cash register code instead of failing. Missing identity
                // gives code 28.
                if (obj.do__4()) {
                    if (goto__2.if__3() != null && goto__2.if__3().do__4() != null) {
                        IdentityData ident = new IdentityData(goto__2.if__3().do__4().getXml());
                        ident.parse();

                        obj.setResponse(GetIdentityInfoResponse.getInstance(ident.getIco(), ident.getDic(),
                                ident.getIcdph(), ident.getOrganizationUnit() == null ? ""
                                : ident.getOrganizationUnit().getCashRegisterCode(),
                                ident.isPlatcaDph(), ident.getHeader(char__2, getId()), ident));
                        return;
                    } else {
                        throw new EKasaException(28L);
                    }
                } else {
                    new_ chduIdent;
                    if ((chduIdent = case__2.class_()) != null && chduIdent.do__4() != null) {
                        IdentityData ident = chduIdent.do__4();

                        obj.setResponse(GetIdentityInfoResponse.getInstance(ident.getIco(), ident.getDic(),
                                ident.getIcdph(), (ident.getOrganizationUnit() == null ? ""
                                : ident.getOrganizationUnit().getCashRegisterCode()), ident
                                .isPlatcaDph(), ident.getHeader(char__2, getId()), ident));
                        return;
                    } else {
                        throw new EKasaException(28L);
                    }
                }
            } else if (message instanceof GetConfigurationInfo && !((GetConfigurationInfo) message).do__4()) {
                logger.debug("Command processing 'GetConfigurationInfo - not fromPPEKK' ");
                try {
                    int_ currentConfig = case__2.catch_();
                    ((GetConfigurationInfo) message).setResponse(GetConfigurationInfoResponse
                            .getInstance(currentConfig.throw_().do__9()));

                } catch (Exception e) {
                    throw new EKasaException(10L, e);
                }
                return;
            }

            // Every handler above works in any state. Everything below requires the state to have
            // left CHDU_NOT_READY after if__3 ran; otherwise it fails with code 7.
            if (catch_ == PPEKK_STATE.CHDU_NOT_READY) {
                throw new EKasaException(7L);
            }

            if (message instanceof CreateChduIndex) {
                CreateChduIndex obj = (CreateChduIndex) message;
                // A delta index version is applied only when positive. Zero or a negative value
                // skips straight to byte__2().
                if (obj.getDeltaIndexVersion() > 0) {
                    do__9(obj.getDeltaIndexVersion());
                }
                // There is no return after this. CreateChduIndex continues into the state checks
                // further down and can still fail there after the index work is done.
                byte__2();
            }

            if (message instanceof GetUnsendedTransaction) {
                logger.debug("Command processing 'GetUnsendedTransaction'");
                GetUnsendedTransaction obj = (GetUnsendedTransaction) message;
                // The reported count is byte__2.new__2() plus the number of errored transactions.
                // For example, 4 plus a list of 2 gives 6.
                List<String> listOfErroredTransaction = byte__2.char__2();
                obj.setResponse(UnsendedTransactionResponse.getInstance(const_.do__4, byte__2.new__2()
                        + listOfErroredTransaction.size(), byte__2.else__2(), listOfErroredTransaction));
                return;
            } else if (message instanceof LoadLogo) {
                // Everything that writes to the printer is serialized on this instance. do__19 is
                // called only while break_ is false.
                synchronized (this) {
                    logger.debug("Command processing 'LoadLogo'");
                    if (!break_) {
                        do__19(char__2, case__2);
                    }
                    LoadLogo obj = (LoadLogo) message;
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    baos.write(char__2.loadNvImage(obj.getLogoCount(), obj.getData()));
                    // Logo labels and printed images are numbered from 1. For example, a count of
                    // 2 prints "Logo 1" with image 1, then "Logo 2" with image 2.
                    for (int logoIndex = 0; logoIndex < obj.getLogoCount(); logoIndex++) {
                        baos.write(Printer.alignText(char__2, "Logo " + (logoIndex + 1), PRINT_ALIGNMENT.LEFT));
                        baos.write(char__2.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                        baos.write(char__2.printNvImage(logoIndex + 1));
                    }
                    // The logo output is stored under a freshly obtained transaction id as an LPT
                    // record.
                    String transactionId = case__2.new__2();
                    sk.renbelix.ekasask.chdu.new_ transaction = new sk.renbelix.ekasask.chdu.new_(
                            sk.renbelix.ekasask.chdu.new_.do_.LPT, transactionId, baos.toByteArray());
                    case__2.do__10(transaction);
                    return;
                }
            } else if (message instanceof Upgrade) {
                logger.debug("Command processing 'Upgrade'");
                Upgrade obj = (Upgrade) message;
                case__2.do__16(obj.getInputStream());
                return;
            } else if (message instanceof GetPrinterState) {
                logger.debug("Command processing 'GetPrinterState'");
                GetPrinterState obj = (GetPrinterState) message;
                // The readiness flag is always reported. The detailed status is queried only when
                // do__4() is true. It stays null when parsePrinterStatus returns null, and also
                // when that query is not requested.
                boolean ready = case__2.byte__2();
                PrinterStatus printerStatus = null;
                if (obj.do__4()) {
                    PrinterEsc[] escRequest;
                    {
                        PrinterEsc[] escs = char__2.getPrinterStatusEsc();
                        escRequest = escs;
                        // Each status sequence is sent separately and its reply stored on the same
                        // object. parsePrinterStatus reads the replies from these objects.
                        for (PrinterEsc esc : escs) {
                            esc.setResponse(case__2.do__9(esc.getEsc(), esc
                                    .getResposneCount()));
                        }
                    }
                    if ((printerStatus = char__2.parsePrinterStatus(escRequest)) != null) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // The raw replies are concatenated in request order.
                        for (PrinterEsc esc : escRequest) {
                            baos.write(esc.getResponse());
                        }
                        printerStatus.setRawResponse(baos.toByteArray());

                    }
                }
                obj.setResponse(GetPrinterStateResponse.getInstance(ready, printerStatus));
                return;
            } else if (message instanceof SetPrinterEsc) {
                logger.debug("Command processing 'SetPrinterEsc'");
                SetPrinterEsc obj = (SetPrinterEsc) message;
                obj.setResponse(SetPrinterEscResponse.getInstance(case__2.do__9(obj.getEsc(), obj.getResponseCount())));
                return;
            } else if (message instanceof Display) {
                logger.debug("Command processing 'Display'");
                Display obj = (Display) message;
                case__2.do__8(obj.getDisplayNumber(), obj.getData());
                return;
            } else if (message instanceof GetChduSize) {
                logger.debug("Command processing 'GetChduSize'");
                GetChduSize obj = (GetChduSize) message;

                root.goto_.do_ storageInfo;
                char_ dataStorage = (storageInfo = case__2.throw_()).int__2();
                char_ keyStorage = storageInfo.new__2();
                char_ internalStorage = storageInfo.try__2();
                long sectorSize = storageInfo.for__3();
                long storageSize = storageInfo.do__4();

                obj.setResponse(ChduSizeResponse.getInstance(storageSize, sectorSize, dataStorage.do__4(), dataStorage
                        .if__3(), keyStorage.do__4(), keyStorage.if__3(), internalStorage.do__4(), internalStorage
                        .if__3()));
                return;
            } else if (message instanceof GetChduInfo) {
                logger.debug("Command processing 'GetChduInfo'");
                GetChduInfo obj = (GetChduInfo) message;
                // A failing license lookup does not fail this command. The license date is
                // reported as null instead.
                Date licenseValidTo;
                try {
                    licenseValidTo = if_.do__4(for__3, this);
                } catch (EKasaException e) {
                    licenseValidTo = null;
                }
                obj.setResponse(ChduInfoResponse.getInstance(case__2.final_(), case__2.float_(), case__2.short_(), case__2
                        .super_(), case__2.try__2(), licenseValidTo));
                return;
            } else if (message instanceof GetChduConnectionInfo) {
                logger.debug("Command processing 'GetChduConnectionInfo'");
                GetChduConnectionInfo obj = (GetChduConnectionInfo) message;

                case_ connectionInfo = case__2.while_();
                obj.setResponse(ChduConnectionInfoResponse.getInstance(connectionInfo.try__2(), connectionInfo
                        .byte__2(), connectionInfo.case__2(), connectionInfo.char__2(), connectionInfo
                        .else__2()));
                return;
            } else if (message instanceof PrintTransactionCopy) {
                // There is no return after this block. PrintTransactionCopy continues into the
                // state checks below, which may still throw after the copy has been queued.
                synchronized (this) {
                    logger.debug("Command processing 'PrintTransactionCopy'");
                    if (!break_) {
                        do__19(char__2, case__2);
                    }
                    PrintTransactionCopy obj = (PrintTransactionCopy) message;
                    String transactionId = obj.getTransactionId();

                    // If the status for the requested id is absent, nothing is printed and no
                    // error is raised.
                    root.const_.new_ transactionStatus = case__2.char__3(transactionId);
                    if (transactionStatus != null) {
                        byte[] paragonCopy = transactionStatus.case__2();
                        // The copy is stored under a new transaction id, not under the id being
                        // copied.
                        transactionId = case__2.new__2();
                        sk.renbelix.ekasask.chdu.new_ transaction = new sk.renbelix.ekasask.chdu.new_(
                                sk.renbelix.ekasask.chdu.new_.do_.LPT, transactionId, paragonCopy);
                        case__2.do__10(transaction);
                    }
                }
            }
            if (message instanceof PrintLastReceiptCopy) {
                synchronized (this) {
                    logger.debug("Command processing 'PrintLastReceiptCopy'");
                    if (!break_) {
                        do__19(char__2, case__2);
                    }
                    // The search walks backwards from the id given by try__2() and stops at ID_0.
                    // Only the first qualifying receipt is printed. If none qualifies, nothing is
                    // printed and no error is raised.
                    Transaction.ID transactionId = new Transaction.ID(case__2.try__2());
                    outer: while (transactionId.compareTo(Transaction.ID.ID_0) != 0) {
                        String tId = transactionId.format();
                        root.const_.int_ info = case__2.case__3(tId);

                        if (info != null) {
                            root.const_.new_ tStatus;
                            if ((tStatus = info.int__2()) == null) {
                                // Only records marked 'R' are considered. This is the marker
                                // written for ReceiptNumberInterface documents further down;
                                // others are marked 'L'. A record qualifies if an LPT record
                                // exists for it, or if it has no value in if__3() and a result of
                                // 0 or -999999. The status found must be a RECEIPT.
                                if (info.new__2() == 'R'
                                        && (((case__2.do__11(
                                        sk.renbelix.ekasask.chdu.new_.do_.LPT, tId)) != null)
                                        || ((info.if__3()) == null && ((info.for__3()) == 0
                                        || (info.for__3()) == -999999)))
                                        && ((tStatus = case__2.char__3(tId)) != null)
                                        && tStatus.long__2() == goto_.do_.RECEIPT) {
                                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                    // When the status has to be looked up separately, the copy
                                    // gets a heading line. Both branches end with a cut sequence.
                                    baos.write(Printer.replaceEsc(char__2, "-- K\u00f3pia dokladu --").getBytes(
                                            char__2.getCharset()));
                                    baos.write(char__2.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                                    baos.write(tStatus.case__2());
                                    baos.write(char__2.getEscSequence(PRINT_SEQUENCE_TYPE.OREZ));
                                    sk.renbelix.ekasask.chdu.new_ chduTransaction = new sk.renbelix.ekasask.chdu.new_(
                                            sk.renbelix.ekasask.chdu.new_.do_.LPT, case__2.new__2(), baos
                                            .toByteArray());
                                    case__2.do__10(chduTransaction);
                                    // The first matching receipt ends the whole walk, not just
                                    // this check.
                                    break outer;
                                }
                            } else {
                                if (tStatus.long__2() == goto_.do_.RECEIPT
                                        && (((case__2.do__11(
                                        sk.renbelix.ekasask.chdu.new_.do_.LPT, tId)) != null)
                                        || ((tStatus.new__2()) == null && ((tStatus.for__3()) == 0 || (info
                                        .for__3()) == -999999)))) {
                                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                    baos.write(tStatus.case__2());
                                    baos.write(char__2.getEscSequence(PRINT_SEQUENCE_TYPE.OREZ));
                                    sk.renbelix.ekasask.chdu.new_ chduTransaction = new sk.renbelix.ekasask.chdu.new_(
                                            sk.renbelix.ekasask.chdu.new_.do_.LPT, case__2.new__2(), baos
                                            .toByteArray());
                                    case__2.do__10(chduTransaction);
                                    break outer;
                                }
                            }
                        }
                        transactionId.decrement();
                    }
                }
            }

            if (message instanceof SynchronizeData) {
                logger.debug("Command processing 'SynchronizeData'");
                SYNCHRO_TYPE synchroType = ((SynchronizeData) message).getSynchroType();
                // The synchronization type is mapped through the table from char__2() rather than
                // used by its ordinal. Only mapped values 1 to 3 are valid; anything else fails
                // with code 42.
                switch (char__2()[synchroType.ordinal()])

                {
                    case 1:
                        logger.debug("\tPPEKK -> CHDU");
                        // Copying to the CHDU is allowed only into an empty CHDU. Configuration,
                        // identity and authentication are all written before byte__2.try__2() and
                        // the state is re-evaluated.
                        if (catch_ == PPEKK_STATE.EMPTY_CHDU) {
                            case__2.do__17(goto__2.do__5());
                            case__2.do__19(goto__2.if__3());
                            case__2.do__18(goto__2.for__3());

                            byte__2.try__2();
                            if__3();
                            return;
                        } else {
                            logger.warn("\tnot finished [CHDU not EMPTY]");
                            throw new EKasaException(42L);
                        }
                    case 2:
                        logger.debug("\tCHDU -> PPEKK");
                        // Copying from the CHDU is allowed only in the mismatch state. The new
                        // configuration combines long__2.do__5() with part of the current local
                        // configuration. Authentication is cleared to an empty value, and identity
                        // is taken from long__2.
                        if (catch_ == PPEKK_STATE.CHDU_PPEKK_MISMATCH) {
                            int_ newCfg = int_.do__9(long__2.do__5(),
                                    goto__2.do__5().if__3());

                            new__2();
                            byte__2.do__6(newCfg);
                            byte__2.do__7(for_.do__7(null, null));
                            byte__2.do__8(long__2.if__3());
                            if__3();
                            return;
                        } else {
                            logger.warn("\tnot finished [CHDU same as PPEKK]");
                            throw new EKasaException(42L);
                        }
                    case 3:
                        logger.debug("\tCHDU -> PPEKK (ONLY_INDEX)");
                        // The index-only variant runs new__2() in any state that reached this
                        // point.
                        new__2();
                        return;
                    default:
                        throw new EKasaException(42L);
                }
            } else if (catch_ == PPEKK_STATE.CHDU_PPEKK_MISMATCH) {
                logger.warn("Command processing finished [ERROR:" + catch_.name());
                throw new EKasaException(31L);
            }

            // These checks run in a fixed order, so the first failing condition decides which code
            // is reported: 39, then 28, 22, 8, 7, then 40 when void__2 is false.
            if (this__2 == null) {
                logger.warn("Command processing finished [ERROR:" + catch_.name());
                throw new EKasaException(39L);
            }
            if (catch_ == PPEKK_STATE.NOT_INITIALIZED_IDENTITY) {
                logger.warn("Command processing finished [ERROR:" + catch_.name());
                throw new EKasaException(28L);
            }

            if (catch_ == PPEKK_STATE.NOT_INITIALIZED_AUTHENTICATION) {
                logger.warn("Command processing finished [ERROR:" + catch_.name());
                throw new EKasaException(22L);
            }

            if (catch_ == PPEKK_STATE.EMPTY_CHDU) {
                logger.warn("Command processing finished [ERROR:" + catch_.name());
                throw new EKasaException(8L);
            }

            if (catch_ == PPEKK_STATE.CHDU_NOT_READY) {
                logger.warn("Command processing finished [ERROR:" + catch_.name());
                throw new EKasaException(7L);
            }

            if (!void__2) {
                logger.warn("Command processing finished [ERROR:" + catch_.name());
                throw new EKasaException(40L);
            }

            if (message instanceof UnsendedTransaction) {
                synchronized (this) {
                    logger.debug("Command processing 'UnsendedTransaction'");
                    if (!break_) {
                        do__19(char__2, case__2);
                    }
                    UnsendedTransaction obj = (UnsendedTransaction) message;
                    // do__4() only restarts resending. if__3() additionally prints the report. The
                    // response with counts is set in both cases.
                    if (obj.do__4()) {
                        const_.do__5(RESEND_STATUS.RUNNING);
                    }
                    if (obj.if__3()) {
                        new__2();

                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        baos.write(Printer.replaceEsc(char__2, Localization.getString("report.unsended_transaction"))
                                .getBytes(char__2.getCharset()));
                        baos.write(char__2.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                        baos.write(Printer.replaceEsc(char__2,
                                goto__2.if__3().do__4().getOrganizationUnit().getCashRegisterCode())
                                .getBytes(char__2.getCharset()));
                        baos.write(char__2.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                        baos.write(Printer.replaceEsc(char__2, getSwId()).getBytes(char__2.getCharset()));
                        baos.write(char__2.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));

                        // This pattern puts the date and time in one field separated by a
                        // semicolon. The same format is used for the filter bounds.
                        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy;HH:mm:ss");
                        baos.write(Printer.replaceEsc(char__2, sdf.format(new Date(System.currentTimeMillis())))
                                .getBytes(char__2.getCharset()));
                        baos.write(char__2.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                        StringBuilder sb;
                        (sb = new StringBuilder()).setLength(0);
                        // An open bound prints as "*". For example, with no dates given the line
                        // reads "*<=" + label + "<=*".
                        sb
                                .append(obj.getPrintDateFrom() == null ? "*" : sdf.format(obj.getPrintDateFrom()));
                        sb.append("<=");
                        sb.append(Localization.getString("report.unsended_transaction.filter.date"));
                        sb.append("<=");
                        sb.append(obj.getPrintDateTo() == null ? "*" : sdf.format(obj.getPrintDateTo()));
                        baos.write(Printer.replaceEsc(char__2, sb.toString()).getBytes(char__2.getCharset()));
                        baos.write(char__2.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                        sb.setLength(0);
                        sb.append(obj.getPrintNumberFrom() == null ? "*" : obj.getPrintNumberFrom());
                        sb.append("<=");
                        sb.append(Localization.getString("report.unsended_transaction.filter.number"));
                        sb.append("<=");
                        sb.append(obj.getPrintNumberTo() == null ? "*" : obj.getPrintNumberTo());
                        baos.write(Printer.replaceEsc(char__2, sb.toString()).getBytes(char__2.getCharset()));
                        baos.write(char__2.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));

                        baos.write(Printer.replaceEsc(char__2, char__2.getDoubleSeparator()).getBytes(
                                char__2.getCharset()));
                        baos.write(char__2.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));

                        sk.renbelix.ekasask.printer.byte_ udp = new sk.renbelix.ekasask.printer.byte_(char__2,
                                goto__2, baos.toByteArray());

                        // Both passes append to the same udp object with identical filters. Its
                        // content is then printed below the header written so far, replacing the
                        // buffer contents via reset.
                        byte__2.do__12(case__2, case__2.super_(), true, obj.getPrintDateFrom(), obj
                                .getPrintDateTo(), obj.getPrintNumberFrom(), obj.getPrintNumberTo(), udp);
                        byte__2.if__8(case__2, case__2.super_(), true, obj.getPrintDateFrom(), obj.getPrintDateTo(), obj
                                .getPrintNumberFrom(), obj.getPrintNumberTo(), udp);
                        baos.reset();
                        baos.write(udp.do__5());
                        baos.write(char__2.getEscSequence(PRINT_SEQUENCE_TYPE.OREZ));
                        sk.renbelix.ekasask.chdu.new_ chduTransaction = new sk.renbelix.ekasask.chdu.new_(
                                sk.renbelix.ekasask.chdu.new_.do_.LPT, case__2.new__2(), baos.toByteArray());
                        case__2.do__10(chduTransaction);

                    }
                    List<String> listOfErroredTransaction = byte__2.char__2();
                    obj.setResponse(UnsendedTransactionResponse.getInstance(const_.do__4,
                            byte__2.new__2() + listOfErroredTransaction.size(), byte__2.else__2(),
                            listOfErroredTransaction));
                }
            } else {
                if (message instanceof Correction) {
                    do__7((Correction) message);
                }

                if (message instanceof sk.renbelix.ekasask.command.CashIn
                        || message instanceof sk.renbelix.ekasask.command.CashOut
                        || message instanceof sk.renbelix.ekasask.command.InternalDocument
                        || message instanceof sk.renbelix.ekasask.command.InvalidReceipt
                        || message instanceof sk.renbelix.ekasask.command.Receipt
                        || message instanceof sk.renbelix.ekasask.command.PaymentOfClaim
                        || message instanceof Location) {
                    // For fiscal document types this call must succeed. Unlike the GetChduInfo
                    // handler, its exception is not caught, so the document is refused.
                    if_.do__4(for__3, this);
                }

                if (message instanceof PrintInterface) {
                    logger.debug("Command processing 'PrinterInterface'");
                    synchronized (this) {
                        // Without a configured printer, no printable command can proceed; it fails
                        // with code 15.
                        if (char__2 == null) {
                            throw new EKasaException(15L);
                        }
                        if (!break_) {
                            do__19(char__2, case__2);
                        }
                        boolean electronicReceipt = false;
                        if (message instanceof ElectronicReceiptInterface) {
                            electronicReceipt = ((ElectronicReceiptInterface) message).if__3();
                            logger.debug("\temail:"
                                    + ((ElectronicReceiptInterface) message).getEmail());
                        }

                        PrinterEsc escRequest;
                        // Printers that define a connection check must answer it. An empty reply
                        // fails with 23 before anything is generated.
                        if ((escRequest = char__2.getPrinterConnectionStatus()) != null) {
                            if (case__2.do__9(escRequest.getEsc(), escRequest.getResposneCount()).length == 0) {
                                logger.debug("Printer not responding");
                                throw new EKasaException(23L);
                            }
                        }

                        // The counter is checked before each sleep. The wait is at most 30 sleeps
                        // of 100 ms, about 3 s, then the command fails with 23. An interrupt is
                        // logged and the wait goes on.
                        for (int counter = 30; !case__2.byte__2();) {
                            if (counter == 0) {
                                throw new EKasaException(23L);
                            }
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                logger.debug("PPEKK.process", e);

                            }
                            counter--;
                        }

                        String transactionId = case__2.new__2();
                        // A server-bound document is refused with code 37 while byte__2.byte__2()
                        // returns a value.
                        if ((message instanceof EKasaServerMessageInterface) && (byte__2.byte__2() != null)) {
                            throw new EKasaException(37L);
                        }
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        int row = 0;

                        // The receipt number is generated before the body is rendered, so the body
                        // can contain it.
                        if (message instanceof ReceiptNumberInterface) {
                            logger.debug("eKasa document [gener new receipt number]'");
                            generReceiptNumber((ReceiptNumberInterface) message);
                        }
                        logger.debug("eKasa document [gener receipt body for printing]'");
                        // The body and footer are rendered separately. Row numbering continues
                        // from body to footer. The email path below repeats this with the email
                        // printer.
                        row = ((PrintInterface) message).do__5(case__2.super_(), char__2,
                                goto__2, getId(), baos, 0);

                        byte[] receiptBlock = baos.toByteArray();
                        baos.reset();

                        logger.debug("eKasa document [gener receipt footer for printing]'");
                        row = ((PrintInterface) message).do__7(case__2.super_(), char__2,
                                goto__2, baos, row);

                        byte[] footerBlock = baos.toByteArray();
                        baos = new ByteArrayOutputStream();
                        sk.renbelix.ekasask.printer.for_ printData = new sk.renbelix.ekasask.printer.for_(
                                receiptBlock, footerBlock, row);
                        sk.renbelix.ekasask.sfs.do_ eKasaReturn = null;
                        byte[] bData = new byte[] {};

                        PPEKKListener.ReceiptInfo receiptInfo = null;
                        if (message instanceof EKasaServerMessageInterface) {
                            // The document sent is body followed by footer. For example, a
                            // 120-byte body and a 40-byte footer give 160 bytes, with the footer
                            // starting at offset 120.
                            int l1 = printData.do__4().length;
                            int l2 = printData.if__3().length;

                            bData = new byte[l1 + l2];

                            System
                                    .arraycopy(printData.do__4(), 0, bData, 0,
                                            l1);
                            System.arraycopy(printData.if__3(), 0, bData,
                                    l1, l2);

                            invokeEventDocumentSend(for__3, transactionId, transactionId, message.getUUID(),
                                    0, false, bData, null, EVENT_TYPE.START);

                            eKasaReturn = else__2.do__5(for__3, null, transactionId,
                                    (EKasaServerMessageInterface) message, bData);

                            logger.debug("eKasa document [gener receipt body]'");
                            // Any non-zero result turns off the electronic receipt, so the
                            // document is printed instead.
                            if (eKasaReturn.do__4() != 0) {
                                logger.warn("eKasa document [SFS response error "
                                        + eKasaReturn.do__4() + "]'");
                                electronicReceipt = false;
                            }
                            receiptInfo = new PPEKKListener.ReceiptInfo(eKasaReturn.if__3(), eKasaReturn.for__3(),
                                    eKasaReturn.int__2(), eKasaReturn.new__2(),
                                    eKasaReturn.char__2(), eKasaReturn.else__2());

                            sk.renbelix.chdu.parameter.int_ data = new sk.renbelix.chdu.parameter.int_(
                                    eKasaReturn.byte__2(), eKasaReturn.do__4(),
                                    eKasaReturn.case__2(), eKasaReturn.new__2(),
                                    eKasaReturn.goto__2());
                            // The response and the status record are stored before the result is
                            // checked. A document rejected with an error still leaves both
                            // records.
                            sk.renbelix.ekasask.chdu.new_ chduTransaction = new sk.renbelix.ekasask.chdu.new_(
                                    sk.renbelix.ekasask.chdu.new_.do_.SFS_RESPONSE, transactionId, data
                                    .try__2());
                            case__2.do__10(chduTransaction);

                            String pcd = eKasaReturn.else__2() + "/" + eKasaReturn.char__2();
                            else_ dataInfo = new else_(eKasaReturn.do__4(), null,
                                    ((message instanceof ReceiptNumberInterface) ? 'R' : 'L'), pcd);
                            chduTransaction = new sk.renbelix.ekasask.chdu.new_(
                                    sk.renbelix.ekasask.chdu.new_.do_.SFS_STATUS, transactionId, dataInfo
                                    .new__2());
                            case__2.do__10(chduTransaction);

                            // Both 0 and -999999 continue to output; per the log text, -999999 is
                            // the timeout case. Any other code ends the command with
                            // EKasaResponseException after the ERROR event.
                            if (eKasaReturn.do__4() != 0 && eKasaReturn.do__4() != -999999) {

                                invokeEventDocumentSend(for__3, transactionId, transactionId, message.getUUID(),
                                        eKasaReturn.do__4(), false, bData, receiptInfo, EVENT_TYPE.ERROR);
                                logger.error("eKasa document error [not OK, not TIMEOUT]'");
                                throw new EKasaResponseException(eKasaReturn.do__4(), eKasaReturn
                                        .case__2());
                            } else {
                                invokeEventDocumentSend(for__3, transactionId, transactionId, message.getUUID(),
                                        eKasaReturn.do__4(), false, bData, receiptInfo, EVENT_TYPE.END);
                            }
                        }

                        if (electronicReceipt) {
                            logger.debug("eKasa document [preparing electronical document]'");
                            ((ElectronicReceiptInterface) message).getElectronicReceipt();
                            String email = ((ElectronicReceiptInterface) message).getEmail();
                            BmpPrinter emailPrinter = char__2.getEmailPrinter();

                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            int emailRow = ((PrintInterface) message).do__5(case__2.super_(),
                                    emailPrinter, goto__2, getId(), stream, 0);
                            byte[] emailReceiptBlock = stream.toByteArray();
                            stream.reset();

                            int emailFooterRow = ((PrintInterface) message).do__7(case__2.super_(),
                                    emailPrinter, goto__2, stream, emailRow);
                            byte[] emailFooterBlock = stream.toByteArray();

                            sk.renbelix.ekasask.printer.for_ emailData = new sk.renbelix.ekasask.printer.for_(
                                    emailReceiptBlock, emailFooterBlock, emailFooterRow);

                            ByteArrayOutputStream stream1 = new ByteArrayOutputStream();

                            stream1.write(emailPrinter.getEscSequence(PRINT_SEQUENCE_TYPE.DEFAULT));

                            // Any non-zero result, including the timeout code, adds the offline
                            // notice at the top.
                            if (eKasaReturn != null && eKasaReturn.do__4() != 0) {
                                stream1
                                        .write(Printer.alignText(emailPrinter, Localization
                                                .getString("paragon.offline_receipt"), PRINT_ALIGNMENT.CENTER));
                                stream1.write(emailPrinter.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                            }

                            stream1.write(emailData.do__4());
                            // Result details are added between body and footer only when the
                            // document was sent to the server.
                            if (eKasaReturn != null) {
                                ((PrintInterface) message).do__6(emailPrinter, goto__2, stream1,
                                        emailData.for__3(), eKasaReturn.int__2(), eKasaReturn
                                        .for__3(), eKasaReturn.if__3(), eKasaReturn.new__2());
                            }
                            stream1.write(emailData.if__3());
                            stream1.write(emailPrinter.getEscSequence(PRINT_SEQUENCE_TYPE.OREZ));

                            byte[] data = stream1.toByteArray();
                            Image receiptImg = emailPrinter.render(data);

                            // Electronic receipts are rendered to an image and handed on instead
                            // of being printed. No LPT record is stored for them.
                            do__18(for__3, transactionId, message.getUUID(), email, receiptImg,
                                    receiptInfo);

                        } else {
                            logger.debug("eKasa document [preparing printing]'");
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            stream.write(char__2.getEscSequence(PRINT_SEQUENCE_TYPE.DEFAULT));

                            if (eKasaReturn != null && eKasaReturn.do__4() != 0) {
                                stream.write(Printer.alignText(char__2, Localization
                                        .getString("paragon.offline_receipt"), PRINT_ALIGNMENT.CENTER));
                                stream.write(char__2.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                            }

                            stream.write(printData.do__4());
                            row = printData.for__3();
                            if (eKasaReturn != null) {
                                row = ((PrintInterface) message).do__6(char__2, goto__2,
                                        stream, row, eKasaReturn.int__2(), eKasaReturn.for__3(), eKasaReturn
                                        .if__3(), eKasaReturn.new__2());
                            }
                            stream.write(printData.if__3());
                            // Output happens only when rendering produced at least one row. data
                            // excludes the cut sequence and goes to the events; dataWithCut is
                            // what gets stored.
                            if (row > 0) {
                                byte[] data = stream.toByteArray();
                                // do__8() decides whether a cut sequence is appended.
                                if (((PrintInterface) message).do__8()) {
                                    stream.write(char__2.getEscSequence(PRINT_SEQUENCE_TYPE.OREZ));
                                }
                                byte[] dataWithCut = stream.toByteArray();
                                do__11(for__3, transactionId, transactionId, message, data,
                                        bData, receiptInfo, EVENT_TYPE.START);

                                sk.renbelix.ekasask.chdu.new_ chduTransaction = new sk.renbelix.ekasask.chdu.new_(
                                        sk.renbelix.ekasask.chdu.new_.do_.LPT, transactionId, dataWithCut);

                                // This second wait of up to about 3 s does not fail. The record is
                                // stored even if the readiness flag never turns true.
                                for (int i = 30; (i > 0) && !case__2.byte__2(); i--) {
                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException e) {
                                        logger.debug("PPEKK.process", e);
                                    }
                                }

                                case__2.do__10(chduTransaction);
                                do__11(for__3, transactionId, transactionId, message, data,
                                        bData, receiptInfo, EVENT_TYPE.END);
                            }
                        }

                        // The receipt-number step and restarting resend happen only for result 0.
                        // A timeout leaves them out.
                        if (eKasaReturn != null && eKasaReturn.do__4() == 0) {
                            if (message instanceof ReceiptNumberInterface) {
                                do__8((ReceiptNumberInterface) message);
                            }
                            const_.do__5(RESEND_STATUS.RUNNING);
                        }
                    }
                }
            }

        } catch (IOException e) {
            // Both IOException and any other non-EKasa exception are reported as code 24 with the
            // cause attached. EKasaException is rethrown unchanged.
            throw new EKasaException(24L, e);
        } catch (EKasaException e) {
            throw e;
        } catch (Exception e) {
            throw new EKasaException(24L, e);
        } finally {
            // This runs on every exit path: early returns, thrown EKasaException and wrapped
            // exceptions. It closes what the opening step at the start of processing began. The
            // null check matches the guard on the opening step.
            if (case__2 != null) {
                case__2.if__3();
            }
        }
    }

}
