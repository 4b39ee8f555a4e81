/*
 * Sends receipt and location requests to a remote server for one cash-register identifier, and
 * resends stored requests. Both public methods check the configuration, then build a client from
 * the keystore and password in that configuration. The client is cached and reused until the
 * authentication data or password changes. Each call prepares the request, writes an SFS_REQUEST
 * record to the CHDU before sending, and turns the response, or the exception the send throws,
 * into a result object. It then stores one or two transaction status records through the database
 * returned by getDb. buildUnsendDataMessage produces the text summary of a request that
 * sendToServer keeps with those records.
 */
package sk.renbelix.ekasask.sfs;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import javax.net.ssl.SSLHandshakeException;

import root.do_.byte_;
import root.do_.try_;
import root.final_.new_;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.Configuration;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.ErrorListenerInterface;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.chdu.char_;
import sk.renbelix.ekasask.command.CorrectHelper;
import sk.renbelix.ekasask.command.EKasaServerMessageInterface;
import sk.renbelix.ekasask.command.InvalidReceipt;
import sk.renbelix.ekasask.command.Receipt;
import sk.renbelix.ekasask.int_;
import sk.renbelix.ekasask.localization.Localization;
import sk.renbelix.ekasask.xmlparser.AuthenticationData;
import sk.renbelix.ekasask.xmlparser.IdentityData;

/**
 * Fisk server helper class
 */
public final class SfsRequestSender {

    private static final Logger LOG = LoggerManager.getLogger(SfsRequestSender.class.getName());

    /**
     * Client shared by sendToServer and resendToServer. It stays null until the first call that
     * gets past validation. It is rebuilt when the authentication data or password differs from
     * the cached pair below. A client built by one method keeps that method's timeout when the
     * other method reuses it.
     */
    private root.do_.do_ sfsClient = null;
    /**
     * Authentication data the current sfsClient was built with. It is compared with equals, so an
     * equal but different instance does not cause a rebuild.
     */
    private AuthenticationData cachedAuthentication = null;
    /**
     * Password the current sfsClient was built with. It is set only after the client is built
     * successfully, together with cachedAuthentication.
     */
    private String cachedPassword = null;
    private PPEKK ppekk;
    /**
     * The only identifier this instance accepts. Both public methods throw EKasaException code 6
     * when the uuid passed in differs from it.
     */
    private UUID expectedUuid;

    /**
     * Private, so the create factory below is the only way to obtain an instance.
     */
    private SfsRequestSender(PPEKK ppekk, UUID uuid) {
        this.ppekk = ppekk;
        this.expectedUuid = uuid;
    }

    public static SfsRequestSender create(PPEKK ppekk, UUID uuid){return new SfsRequestSender(ppekk, uuid);}

    /**
     * Send message to fisk server for marking
     *
     * @param uuid          identifier of the cash register instance
     * @param correctionTransactionStatus new_ = status of the transaction being repeated, or null
     * @param transactionId String         = the transaction ID of message
     * @param command       EKasaServerMessageInterface = message to send
     * @param sfsRequest    Byte array = request data stored with the transaction
     * @return do_ = marking receipt (status,message,code,errorMessage)
     * @throws EKasaException
     */
    public final do_ sendToServer(final UUID uuid, final new_ correctionTransactionStatus, final String transactionId, final EKasaServerMessageInterface command, final byte[] sfsRequest) throws EKasaException {
        // Identifier check comes first, so a mismatched call touches neither the configuration nor
        // the CHDU.
        if (!uuid.equals(this.expectedUuid)) {
            throw new EKasaException(6L);
        }

        root.case_.if_ chduConfig = ppekk.getChduConfiguration$5d57a62(uuid);

        // The CHDU serial number is also the first value of the status record written at the end.
        // A null value aborts with code 41 before any keystore or network work.
        String chduSn = ppekk.getCHDU(uuid).int__2;

        if (chduSn == null) {
            throw new EKasaException(41L);
        }

        // The configuration checks run in this fixed order. The first missing piece decides the
        // code: 10, then 22 for a missing authentication section or authentication data, 29 for a
        // missing password, and 28 for missing identity data.
        sk.renbelix.ekasask.for_ issuerConfig = chduConfig.do__5();

        if (issuerConfig == null) {
            throw new EKasaException(10L);
        }

        sk.renbelix.ekasask.if_ authenticationConfig = chduConfig.for__3();

        if (authenticationConfig == null) {
            throw new EKasaException(22L);
        }
        AuthenticationData authenticationData = authenticationConfig.if__3;
        if (authenticationData == null) {
            throw new EKasaException(22L);
        }
        String pwd = authenticationConfig.do__4;
        if (pwd == null) {
            throw new EKasaException(29L);
        }

        int_ identityDataConfig = chduConfig.if__3();

        if (identityDataConfig == null) {
            throw new EKasaException(28L);
        }
        IdentityData data = identityDataConfig.do__4;
        if (data == null) {
            throw new EKasaException(28L);
        }


        // Rebuild only when needed. For example, on the first call sfsClient is null, so the
        // client is built. A later call with equal authentication data and the same password
        // reuses it. A changed password makes pwd.equals fail, so a new client replaces the old
        // one.
        if (this.sfsClient == null
                || !authenticationData.equals(this.cachedAuthentication)
                || !pwd.equals(this.cachedPassword)) {
            try {
                // The keystore bytes come from the authentication data and are loaded with the
                // same password that is later handed to the client. A wrong password or corrupt
                // bytes make load throw, which leads to code 19 below.
                InputStream keyStore = new ByteArrayInputStream(authenticationData.getKeystoreData());

                KeyStore ks = KeyStore.getInstance(authenticationData.getKeyStoreType());

                ks.load(keyStore, pwd.toCharArray());

                // The client receives the loaded keystore, the certificate alias, the password,
                // the software id from ppekk, and the server address and port from Configuration.
                sfsClient = new root.do_.do_(
                        ks,
                        authenticationData.getCertificateAlias(),
                        pwd,
                        ppekk.getSwId(),
                        Configuration.getSfsUrl(),
                        Configuration.getSfsPort()
                );
                sfsClient.goto__2 = false;
                int sendTimeout = Configuration.getSendTimeout();
                // The configured send timeout is raised to at least 2000. For example, 500 becomes
                // 2000, while 5000 stays 5000.
                sfsClient.long__2 = (sendTimeout < 2000) ? 2000 : sendTimeout;
                // The cache is updated only after construction succeeds. If the build fails, the
                // next call sees the old values and tries again.
                this.cachedAuthentication = authenticationData;
                this.cachedPassword = pwd;
            } catch (Exception e) {
                LOG.debug("EKasaServer.sendToServer()", e);

                // Every build failure, including keystore type or load errors, surfaces as code 19
                // with the cause attached.
                throw new EKasaException(19L, e);
            }
        }


        try {
            String transactionStatusNote = null;
            String transactionStatusRelatedTransactionId = null;
            // The command turns the CHDU configuration into the request object. Its runtime type
            // chooses the receipt or location branch below.
            try_ requestObject = command.do__4(chduConfig);
            // The summary is built before any send, so it is available for the CHDU record and the
            // status record even when the send fails.
            String unsendDataMessage = buildUnsendDataMessage(chduConfig, requestObject, command);

            char_.do_ requestType = null;
            // Stays empty for location requests. For receipts it is replaced by either the
            // server's value or a locally computed one.
            String code = "";
            char_ sfsDb = null;
            do_ result = null;
            // 1 marks a first attempt. When a previous status is given, its break_ plus one is
            // used instead: break_ 2 gives 3.
            int correctionCounter = 1;
            Date createDate = null;
            String relatedReceiptNumber = null;
            if (requestObject instanceof root.for_.Receipt) {
                requestType = char_.do_.RECEIPT;
                root.for_.Receipt receiptRequest = (root.for_.Receipt) requestObject;
                // The creation date is parsed from the request's own for__3 string. The same
                // string is passed unchanged to the result.
                createDate = root.for_.if_.do__9(receiptRequest.for__3);
                // Without a previous status, the related number is the receipt's own int__2. With
                // one, it is taken from that status, as are the note and the related transaction
                // id.
                if (correctionTransactionStatus == null) {
                    relatedReceiptNumber = receiptRequest.int__2;
                } else {
                    relatedReceiptNumber = correctionTransactionStatus.this_;
                    correctionCounter = correctionTransactionStatus.break_ + 1;
                    transactionStatusNote = correctionTransactionStatus.case__2;
                    transactionStatusRelatedTransactionId = correctionTransactionStatus.int__2;
                }

                // The counter is written into the request as text, so a repeated send carries the
                // incremented value.
                receiptRequest.float_ = String.valueOf(correctionCounter);
                // The identity values are copied from the configuration after the command built
                // the request, so they override whatever the command set.
                receiptRequest.short_ = root.for_.if_.do__10(chduConfig.do__5().super_);
                receiptRequest.byte__2 = data.getDic();
                receiptRequest.case__2 = data.getIcdph();
                receiptRequest.char__2 = data.getIco();
                receiptRequest.long__2 = data.getOrganizationUnit().getCashRegisterCode();

                // if__3 is called before sending. Its result supplies do__4 for the stored record
                // and the values used to build a result when the send throws.
                root.do_.new_ p = receiptRequest.if__3(sfsClient);

                // Computed from local data only, so it can be stored and printed whether or not
                // the server answers.
                String messageForPrint = do_.do__5(p.for__3, data.getOrganizationUnit().getCashRegisterCode(), receiptRequest.for__3, receiptRequest.int__2, receiptRequest.do__4);

                // The record holds the type, date, related number, the do__4 value of p, the
                // printable message, the caller's raw request bytes, the summary, the correction
                // details and the counter.
                sfsDb = new char_(requestType, createDate, relatedReceiptNumber, p.do__4, messageForPrint, sfsRequest, unsendDataMessage, transactionStatusRelatedTransactionId, transactionStatusNote, command.getUUID(), correctionCounter);

                sk.renbelix.ekasask.chdu.new_ sfsTransactionData = new sk.renbelix.ekasask.chdu.new_(sk.renbelix.ekasask.chdu.new_.do_.SFS_REQUEST, transactionId, sfsDb.goto__2());

                // Written to the CHDU before the network call, so the request is already recorded
                // if the send below throws.
                this.ppekk.getCHDU(uuid).do__8(sfsTransactionData);

                try {
                    byte_ responseObject = requestObject.do__4(sfsClient);

                    int result_errNum = 0;
                    String result_errMesg = null;
                    // The status is compared case-insensitively. On "success" the server's try__2
                    // value becomes the code and the error number stays 0.
                    if (responseObject.for__3().equalsIgnoreCase(
                            "success")) {

                        code = responseObject.try__2();
                    } else {

                        // The error number is parsed as an int, so a non-numeric value throws
                        // NumberFormatException. That exception is handled by the Exception clause
                        // below, giving -999999 with the exception message.
                        if (responseObject.byte__2() != null) {
                            result_errNum = Integer.parseInt(responseObject.byte__2());
                            result_errMesg = responseObject.case__2();
                        } else {
                            // -999997 is used when the response has a non-success status but no
                            // error number.
                            result_errNum = -999997;
                            result_errMesg = Localization.getString("error.response.unknown_response_state");
                        }
                        // A rejected receipt falls back to the locally computed code, the same
                        // value as messageForPrint.
                        code = do_.do__5(p.for__3, data.getOrganizationUnit().getCashRegisterCode(), receiptRequest.for__3, receiptRequest.int__2, receiptRequest.do__4);
                    }
                    // The result mixes response fields with the locally derived code, the note of
                    // the repeated transaction (if any), and the receipt's number and date string.
                    result = new do_(
                            result_errNum,
                            responseObject.new__2(),
                            responseObject.int__2(),
                            responseObject.try__2(),
                            code,
                            responseObject.do__4(),
                            responseObject.if__3(),
                            result_errMesg,
                            transactionStatusNote,
                            receiptRequest.int__2,
                            receiptRequest.for__3
                    );

                } catch (ConnectException e) {
                    // The connection-level exceptions caught here get the same handling. Each gets
                    // error number -999999, the localized timeout text, a local code, and values
                    // taken from p because no response exists.
                    LOG.debug("EKasaServer.sendToServer()", e);

                    code = do_.do__5(p.for__3, data.getOrganizationUnit().getCashRegisterCode(), receiptRequest.for__3, receiptRequest.int__2, receiptRequest.do__4);

                    result = new do_(-999999, p.for__3, p.if__3, null, code, p.do__4, null, Localization.getString("error.response.timeout"), transactionStatusNote, receiptRequest.int__2, receiptRequest.for__3);
                } catch (SocketTimeoutException e) {
                    LOG.debug("EKasaServer.sendToServer()", e);
                    code = do_.do__5(p.for__3, data.getOrganizationUnit().getCashRegisterCode(), receiptRequest.for__3, receiptRequest.int__2, receiptRequest.do__4);
                    result = new do_(-999999, p.for__3, p.if__3, null, code, p.do__4, null, Localization.getString("error.response.timeout"), transactionStatusNote, receiptRequest.int__2, receiptRequest.for__3);
                } catch (UnknownHostException e) {
                    LOG.debug("EKasaServer.sendToServer()", e);
                    code = do_.do__5(p.for__3, data.getOrganizationUnit().getCashRegisterCode(), receiptRequest.for__3, receiptRequest.int__2, receiptRequest.do__4);
                    result = new do_(-999999, p.for__3, p.if__3, null, code, p.do__4, null, Localization.getString("error.response.timeout"), transactionStatusNote, receiptRequest.int__2, receiptRequest.for__3);
                } catch (NoRouteToHostException e) {
                    LOG.debug("EKasaServer.sendToServer()", e);
                    code = do_.do__5(p.for__3, data.getOrganizationUnit().getCashRegisterCode(), receiptRequest.for__3, receiptRequest.int__2, receiptRequest.do__4);
                    result = new do_(-999999, p.for__3, p.if__3, null, code, p.do__4, null, Localization.getString("error.response.timeout"), transactionStatusNote, receiptRequest.int__2, receiptRequest.for__3);
                } catch (SSLHandshakeException e) {
                    LOG.debug("EKasaServer.sendToServer()", e);
                    code = do_.do__5(p.for__3, data.getOrganizationUnit().getCashRegisterCode(), receiptRequest.for__3, receiptRequest.int__2, receiptRequest.do__4);
                    result = new do_(-999999, p.for__3, p.if__3, null, code, p.do__4, null, Localization.getString("error.response.timeout"), transactionStatusNote, receiptRequest.int__2, receiptRequest.for__3);
                } catch (Exception e) {
                    LOG.debug("EKasaServer.sendToServer()", e);
                    code = do_.do__5(p.for__3, data.getOrganizationUnit().getCashRegisterCode(), receiptRequest.for__3, receiptRequest.int__2, receiptRequest.do__4);
                    result = new do_(-999999, p.for__3, p.if__3, null, code, p.do__4, null, e.getMessage(), transactionStatusNote, receiptRequest.int__2, receiptRequest.for__3);
                    // A failing listener is only logged, so the result built above is still
                    // returned.
                    try {
                        ErrorListenerInterface errorListener = Configuration.getErrorListener();

                        if (errorListener != null) {
                            errorListener.errorException(e);
                        }
                    } catch (Exception ine) {
                        LOG.fatal("", ine);
                    }
                }
            } else if (requestObject instanceof root.if_.do_) {
                requestType = char_.do_.LOCATION;
                // The location branch has no related receipt number, so relatedReceiptNumber
                // remains null in the stored status.
                root.if_.do_ locationRequest = (root.if_.do_) requestObject;
                createDate = root.for_.if_.do__9(locationRequest.goto__2);

                // Only the counter, note and related transaction id come from a previous status
                // here.
                if (correctionTransactionStatus != null) {
                    correctionCounter = correctionTransactionStatus.break_ + 1;
                    transactionStatusNote = correctionTransactionStatus.case__2;
                    transactionStatusRelatedTransactionId = correctionTransactionStatus.int__2;
                }

                // The counter is written as text, followed by the DIC and cash register code from
                // the identity data.
                locationRequest.long__2 = String.valueOf(correctionCounter);
                locationRequest.do__4 = data.getDic();
                locationRequest.if__3 = data.getOrganizationUnit().getCashRegisterCode();

                root.do_.new_ p = requestObject.if__3(sfsClient);
                // code is still "" here, so the stored message of a location record is empty.
                sfsDb = new char_(requestType, createDate, null, p.do__4, code, sfsRequest, unsendDataMessage, transactionStatusRelatedTransactionId, transactionStatusNote, command.getUUID(), correctionCounter);

                sk.renbelix.ekasask.chdu.new_ sfsTransactionData = new sk.renbelix.ekasask.chdu.new_(sk.renbelix.ekasask.chdu.new_.do_.SFS_REQUEST, transactionId, sfsDb.goto__2());

                ppekk.getCHDU(uuid).do__8(sfsTransactionData);

                try {
                    byte_ responseObject = requestObject.do__4(sfsClient);

                    int result_errNum = 0;
                    String result_errMesg = null;
                    // Only the non-success case sets an error. On success code is left as "",
                    // unlike the receipt branch.
                    if (!responseObject.for__3().equalsIgnoreCase(
                            "success")) {
                        if (responseObject.byte__2() != null) {
                            result_errNum = Integer.parseInt(responseObject.byte__2());
                            result_errMesg = responseObject.case__2();
                        } else {
                            result_errNum = -999997;
                            result_errMesg = Localization.getString("error.response.unknown_response_state");
                        }
                    }
                    // Location results carry an empty receipt number and the request's goto__2
                    // date string.
                    result = new do_(
                            result_errNum,
                            responseObject.new__2(),
                            responseObject.int__2(),
                            responseObject.try__2(),
                            code,
                            responseObject.do__4(),
                            responseObject.if__3(),
                            result_errMesg,
                            transactionStatusNote,
                            "",
                            locationRequest.goto__2
                    );

                } catch (ConnectException e) {

                    LOG.debug("EKasaServer.sendToServer()", e);

                    // Same mapping as the receipt branch: -999999 and the timeout text, but with
                    // the empty code.
                    result = new do_(-999999, p.for__3, p.if__3, null, code, p.do__4, null, Localization.getString("error.response.timeout"), transactionStatusNote, "", locationRequest.goto__2);

                } catch (SocketTimeoutException e) {
                    LOG.debug("EKasaServer.sendToServer()", e);
                    result = new do_(-999999, p.for__3, p.if__3, null, code, p.do__4, null, Localization.getString("error.response.timeout"), transactionStatusNote, "", locationRequest.goto__2);
                } catch (UnknownHostException e) {
                    LOG.debug("EKasaServer.sendToServer()", e);
                    result = new do_(-999999, p.for__3, p.if__3, null, code, p.do__4, null, Localization.getString("error.response.timeout"), transactionStatusNote, "", locationRequest.goto__2);
                } catch (NoRouteToHostException e) {
                    LOG.debug("EKasaServer.sendToServer()", e);
                    result = new do_(-999999, p.for__3, p.if__3, null, code, p.do__4, null, Localization.getString("error.response.timeout"), transactionStatusNote, "", locationRequest.goto__2);
                } catch (SSLHandshakeException e) {
                    LOG.debug("EKasaServer.sendToServer()", e);
                    result = new do_(-999999, p.for__3, p.if__3, null, code, p.do__4, null, Localization.getString("error.response.timeout"), transactionStatusNote, "", locationRequest.goto__2);
                } catch (Exception e) {
                    LOG.debug("EKasaServer.sendToServer()", e);
                    // Non-network failures use the exception message and notify the error
                    // listener, as in the receipt branch.
                    result = new do_(-999999, p.for__3, p.if__3, null, code, p.do__4, null, e.getMessage(), transactionStatusNote, "", locationRequest.goto__2);
                    try {
                        ErrorListenerInterface errorListener = Configuration.getErrorListener();

                        if (errorListener != null) {
                            errorListener.errorException(e);
                        }
                    } catch (Exception ine) {
                        LOG.fatal("", ine);
                    }
                }
            } else {
                // Request types other than the two handled above end with code 5. The catch below
                // rethrows it unchanged.
                throw new EKasaException(5L);
            }

            new_[] transactionStatus;

            // result is set on every path that reaches this point, because each catch clause above
            // assigns it. Its try__2 and do__4 feed the status record.
            if (correctionTransactionStatus == null) {
                transactionStatus = new new_[1];
                transactionStatus[0] = new new_(chduSn, requestType, result.try__2, command.getUUID(), transactionId, result.do__4, transactionId, null, null, code, sfsDb.new__2, unsendDataMessage, createDate, relatedReceiptNumber, correctionCounter);
            } else {
                // The previous status is updated with the new transaction id and stored again
                // alongside the new status, both in one do__15 call, old record first.
                correctionTransactionStatus.byte__2 = transactionId;
                transactionStatus = new new_[2];
                transactionStatus[0] = correctionTransactionStatus;
                transactionStatus[1] = new new_(chduSn, requestType, result.try__2, command.getUUID(), transactionId, result.do__4, transactionStatusNote, transactionStatusRelatedTransactionId, null, code, sfsDb.new__2, unsendDataMessage, createDate, relatedReceiptNumber, correctionCounter);
            }


            // The status records are written only after the send outcome is known, while the CHDU
            // record was written before sending.
            this.ppekk.getDb(uuid).do__15(transactionStatus);


            return result;
        } catch (EKasaException e) {
            LOG.debug("EKasaServer.sendToServer()", e);

            throw e;
        } catch (Exception e) {
            LOG.debug("EKasaServer.sendToServer()", e);

            throw new EKasaException(19L, e);
        }
    }

    /**
     * Resends a request stored in the CHDU record requestDb under a new transaction id. It repeats
     * the validation and client caching of sendToServer but uses the resend timeout. The counter
     * is taken from the stored record, and the given status is updated rather than optional.
     */
    public final do_ resendToServer(final UUID uuid, final String transactionId, final char_ requestDb, final new_ transactionStatus) throws EKasaException {

        if (!uuid.equals(this.expectedUuid)) {
            throw new EKasaException(6L);
        }

        root.case_.if_ chduConfig = ppekk.getChduConfiguration$5d57a62(uuid);

        // Unlike sendToServer, a missing CHDU configuration is checked here and reported as code
        // 10, the same code as a missing issuer configuration.
        if (chduConfig == null) {
            throw new EKasaException(10L);
        }

        sk.renbelix.ekasask.for_ issuerConfig = chduConfig.do__5();

        if (issuerConfig == null) {
            throw new EKasaException(10L);
        }

        sk.renbelix.ekasask.if_ authenticationConfig = chduConfig.for__3();

        if (authenticationConfig == null) {
            throw new EKasaException(22L);
        }
        AuthenticationData authenticationData = authenticationConfig.if__3;
        if (authenticationData == null) {
            throw new EKasaException(22L);
        }

        String pwd = authenticationConfig.do__4;
        if (pwd == null) {
            throw new EKasaException(29L);
        }

        int_ identityDataConfig = chduConfig.if__3();

        if (identityDataConfig == null) {
            throw new EKasaException(28L);
        }
        IdentityData data = identityDataConfig.do__4;
        if (data == null) {
            throw new EKasaException(28L);
        }


        if (this.sfsClient == null
                || !authenticationData.equals(this.cachedAuthentication)
                || !pwd.equals(this.cachedPassword)) {
            try {
                InputStream keyStore = new ByteArrayInputStream(authenticationData.getKeystoreData());

                KeyStore ks = KeyStore.getInstance(authenticationData.getKeyStoreType());
                ks.load(keyStore, pwd.toCharArray());

                sfsClient = new root.do_.do_(
                        ks,
                        authenticationData.getCertificateAlias(),
                        pwd,
                        this.ppekk.getSwId(),
                        Configuration.getSfsUrl(),
                        Configuration.getSfsPort()
                );

                int resendTimeout = Configuration.getResendTimeout();
                // The resend timeout is raised to at least 2000. The client keeps it when
                // sendToServer later reuses the client with unchanged credentials.
                sfsClient.long__2 = (resendTimeout < 2000) ? 2000 : resendTimeout;
                sfsClient.goto__2 = false;

                this.cachedAuthentication = authenticationData;
                this.cachedPassword = pwd;
            } catch (Exception e) {
                LOG.debug("EKasaServer.resendToServer()", e);

                throw new EKasaException(19L, e);
            }
        }


        try {

            do_ result = null;
            int correctionCounter = 1;
            root.do_.new_ p = null;

            // The branch is chosen by the type stored in the record, not by the runtime class of
            // an object. Any other type gives code 5, which the final catch turns into 19.
            if (requestDb.do__4 == char_.do_.RECEIPT) {

                // The counter continues from the stored record: a stored char__2 of 1 makes this
                // attempt 2.
                correctionCounter = requestDb.char__2 + 1;
                // The request is rebuilt by Receipt.do__5 from the record's int__2. The counter
                // and identity values are then overwritten from the current configuration.
                root.for_.Receipt receiptRequest = root.for_.Receipt.do__5(requestDb.int__2);
                receiptRequest.float_ = String.valueOf(correctionCounter);

                receiptRequest.short_ = root.for_.if_.do__10(chduConfig.do__5().super_);
                receiptRequest.byte__2 = data.getDic();
                receiptRequest.case__2 = data.getIcdph();
                receiptRequest.char__2 = data.getIco();
                receiptRequest.long__2 = data.getOrganizationUnit().getCashRegisterCode();

                Date date = root.for_.if_.do__9(receiptRequest.for__3);

                // Called before sending, as in sendToServer. p also feeds the status record built
                // after the branch.
                p = receiptRequest.if__3(sfsClient);

                // The local code is computed before the send and stored as the record's message.
                // It is replaced only if the server reports success.
                String code = do_.do__5(p.for__3, data.getOrganizationUnit().getCashRegisterCode(), receiptRequest.for__3, receiptRequest.int__2, receiptRequest.do__4);

                // The new record keeps the raw request bytes, summary and command id from the
                // stored record, the correction details from the given status, and the new
                // counter.
                char_ requestToDb = new char_(char_.do_.RECEIPT, date, receiptRequest.int__2, p.do__4, code, requestDb.new__2, requestDb.try__2, transactionStatus.int__2, transactionStatus.case__2, requestDb.else__2, correctionCounter);

                // The new attempt is recorded in the CHDU before the network call, as in
                // sendToServer.
                ppekk.getCHDU(uuid).do__8(new sk.renbelix.ekasask.chdu.new_(sk.renbelix.ekasask.chdu.new_.do_.SFS_REQUEST, transactionId, requestToDb.goto__2()));

                try {
                    byte_ responseObject = receiptRequest.do__4(sfsClient);

                    int result_errNum = 0;
                    String result_errMesg = null;
                    // Response handling matches sendToServer: "success" takes the server's code,
                    // otherwise the error number is parsed or set to -999997.
                    if (responseObject.for__3().equalsIgnoreCase("success")) {

                        code = responseObject.try__2();
                    } else {

                        if (responseObject.byte__2() != null) {
                            result_errNum = Integer.parseInt(responseObject.byte__2());
                            result_errMesg = responseObject.case__2();
                        } else {
                            result_errNum = -999997;
                            result_errMesg = Localization.getString("error.response.unknown_response_state");
                        }
                        code = do_.do__5(p.for__3, data.getOrganizationUnit().getCashRegisterCode(), receiptRequest.for__3, receiptRequest.int__2, receiptRequest.do__4);
                    }
                    // The note passed to the result comes from the given status rather than from a
                    // previous-status argument.
                    result = new do_(
                            result_errNum,
                            responseObject.new__2(),
                            responseObject.int__2(),
                            responseObject.try__2(),
                            code,
                            responseObject.do__4(),
                            responseObject.if__3(),
                            result_errMesg,
                            transactionStatus.case__2,
                            receiptRequest.int__2,
                            receiptRequest.for__3
                    );

                } catch (ConnectException e) {

                    // Each connection-level failure below yields -999999 with the timeout text and
                    // a locally computed code.
                    LOG.debug("EKasaServer.resendToServer()", e);
                    code = do_.do__5(p.for__3, data.getOrganizationUnit().getCashRegisterCode(), receiptRequest.for__3, receiptRequest.int__2, receiptRequest.do__4);
                    result = new do_(-999999, p.for__3, p.if__3, null, code, p.do__4, null, Localization.getString("error.response.timeout"), transactionStatus.case__2, receiptRequest.int__2, receiptRequest.for__3);

                } catch (UnknownHostException e) {
                    LOG.debug("EKasaServer.resendToServer()", e);
                    code = do_.do__5(p.for__3, data.getOrganizationUnit().getCashRegisterCode(), receiptRequest.for__3, receiptRequest.int__2, receiptRequest.do__4);
                    result = new do_(-999999, p.for__3, p.if__3, null, code, p.do__4, null, Localization.getString("error.response.timeout"), transactionStatus.case__2, receiptRequest.int__2, receiptRequest.for__3);
                } catch (NoRouteToHostException e) {
                    LOG.debug("EKasaServer.resendToServer()", e);
                    code = do_.do__5(p.for__3, data.getOrganizationUnit().getCashRegisterCode(), receiptRequest.for__3, receiptRequest.int__2, receiptRequest.do__4);
                    result = new do_(-999999, p.for__3, p.if__3, null, code, p.do__4, null, Localization.getString("error.response.timeout"), transactionStatus.case__2, receiptRequest.int__2, receiptRequest.for__3);
                } catch (SSLHandshakeException e) {
                    LOG.debug("EKasaServer.sendToServer()", e);
                    code = do_.do__5(p.for__3, data.getOrganizationUnit().getCashRegisterCode(), receiptRequest.for__3, receiptRequest.int__2, receiptRequest.do__4);
                    result = new do_(-999999, p.for__3, p.if__3, null, code, p.do__4, null, Localization.getString("error.response.timeout"), transactionStatus.case__2, receiptRequest.int__2, receiptRequest.for__3);
                } catch (SocketTimeoutException e) {
                    LOG.debug("EKasaServer.resendToServer()", e);
                    code = do_.do__5(p.for__3, data.getOrganizationUnit().getCashRegisterCode(), receiptRequest.for__3, receiptRequest.int__2, receiptRequest.do__4);
                    result = new do_(-999999, p.for__3, p.if__3, null, code, p.do__4, null, Localization.getString("error.response.timeout"), transactionStatus.case__2, receiptRequest.int__2, receiptRequest.for__3);
                } catch (Exception e) {
                    LOG.debug("EKasaServer.resendToServer()", e);
                    code = do_.do__5(p.for__3, data.getOrganizationUnit().getCashRegisterCode(), receiptRequest.for__3, receiptRequest.int__2, receiptRequest.do__4);
                    result = new do_(-999999, p.for__3, p.if__3, null, code, p.do__4, null, e.getMessage(), transactionStatus.case__2, receiptRequest.int__2, receiptRequest.for__3);
                    try {
                        ErrorListenerInterface errorListener = Configuration.getErrorListener();

                        if (errorListener != null) {
                            errorListener.errorException(e);
                        }
                    } catch (Exception ine) {
                        LOG.fatal("", ine);
                    }
                }
            } else if (requestDb.do__4 == char_.do_.LOCATION) {

                correctionCounter = requestDb.char__2 + 1;
                // The location request is rebuilt by do_.do__5 from the stored int__2 and
                // refreshed the same way as a receipt.
                root.if_.do_ locationRequest = root.if_.do_.do__5(requestDb.int__2);

                locationRequest.long__2 = String.valueOf(correctionCounter);
                locationRequest.do__4 = data.getDic();
                locationRequest.if__3 = data.getOrganizationUnit().getCashRegisterCode();

                Date date = root.for_.if_.do__9(locationRequest.goto__2);

                p = locationRequest.if__3(sfsClient);
                // Location resends carry an empty code, both in the CHDU record and in the result.
                String code = "";

                char_ requestToDb = new char_(char_.do_.LOCATION, date, null, p.do__4, code, requestDb.new__2, requestDb.try__2, transactionStatus.int__2, transactionStatus.case__2, requestDb.else__2, correctionCounter);

                ppekk.getCHDU(uuid).do__8(new sk.renbelix.ekasask.chdu.new_(sk.renbelix.ekasask.chdu.new_.do_.SFS_REQUEST, transactionId, requestToDb.goto__2()));

                try {
                    byte_ responseObject = locationRequest.do__4(sfsClient);

                    int result_errNum = 0;
                    String result_errMesg = null;
                    // Only the failure path sets an error number and message. Success leaves 0 and
                    // null.
                    if (!responseObject.for__3().equalsIgnoreCase("success")) {
                        if (responseObject.byte__2() != null) {
                            result_errNum = Integer.parseInt(responseObject.byte__2());
                            result_errMesg = responseObject.case__2();
                        } else {
                            result_errNum = -999997;
                            result_errMesg = Localization.getString("error.response.unknown_response_state");
                        }
                    }
                    result = new do_(
                            result_errNum,
                            responseObject.new__2(),
                            responseObject.int__2(),
                            responseObject.try__2(),
                            code,
                            responseObject.do__4(),
                            responseObject.if__3(),
                            result_errMesg,
                            transactionStatus.case__2,
                            "",
                            locationRequest.goto__2
                    );

                } catch (ConnectException e) {

                    LOG.debug("EKasaServer.resendToServer()", e);
                    // Connection-level failures give -999999, the timeout text and the empty code,
                    // with values taken from p.
                    result = new do_(-999999, p.for__3, p.if__3, null, code, p.do__4, null, Localization.getString("error.response.timeout"), transactionStatus.case__2, "", locationRequest.goto__2);

                } catch (NoRouteToHostException e) {
                    LOG.debug("EKasaServer.resendToServer()", e);
                    result = new do_(-999999, p.for__3, p.if__3, null, code, p.do__4, null, Localization.getString("error.response.timeout"), transactionStatus.case__2, "", locationRequest.goto__2);
                } catch (SSLHandshakeException e) {
                    LOG.debug("EKasaServer.resendToServer()", e);
                    result = new do_(-999999, p.for__3, p.if__3, null, code, p.do__4, null, Localization.getString("error.response.timeout"), transactionStatus.case__2, "", locationRequest.goto__2);
                } catch (UnknownHostException e) {
                    LOG.debug("EKasaServer.resendToServer()", e);
                    result = new do_(-999999, p.for__3, p.if__3, null, code, p.do__4, null, Localization.getString("error.response.timeout"), transactionStatus.case__2, "", locationRequest.goto__2);
                } catch (SocketTimeoutException e) {
                    LOG.debug("EKasaServer.resendToServer()", e);
                    result = new do_(-999999, p.for__3, p.if__3, null, code, p.do__4, null, Localization.getString("error.response.timeout"), transactionStatus.case__2, "", locationRequest.goto__2);
                } catch (Exception e) {
                    LOG.debug("EKasaServer.resendToServer()", e);
                    // Non-network failures keep the exception message and also notify the error
                    // listener.
                    result = new do_(-999999, p.for__3, p.if__3, null, code, p.do__4, null, e.getMessage(), transactionStatus.case__2, "", locationRequest.goto__2);
                    try {
                        ErrorListenerInterface errorListener = Configuration.getErrorListener();

                        if (errorListener != null) {
                            errorListener.errorException(e);
                        }
                    } catch (Exception ine) {
                        LOG.fatal("", ine);
                    }
                }
            } else {
                throw new EKasaException(5L);
            }


            // The given status now points to the new transaction id and is stored again next to
            // the new status.
            transactionStatus.byte__2 = transactionId;

            // The new status copies most fields from the given status and the stored record. It
            // takes p.do__4 from this attempt and do__4 from the result, leaves four fields null,
            // and ends with the new counter.
            new_[] transactionStatuses = {
                    transactionStatus,
                    new new_(
                            transactionStatus.do__4,
                            requestDb.do__4,
                            p.do__4,
                            requestDb.else__2,
                            transactionId,
                            result.do__4,
                            transactionStatus.case__2,
                            transactionStatus.int__2,
                            null,
                            null,
                            null,
                            null,
                            transactionStatus.long__2,
                            transactionStatus.this_,
                            correctionCounter
                    )
            };
            // Both records are written in one call, the updated old status first.
            this.ppekk.getDb(uuid).do__15(transactionStatuses);

            return result;
        } catch (Exception e) {
            LOG.debug("EKasaServer.resendToServer()", e);

            throw new EKasaException(19L, e);
        }

    }

    /**
     * Builds a plain-text summary of a request for storage with the transaction. Location requests
     * give one line of separated fields. Receipts give several newline-separated lines. Any other
     * request type gives an empty string.
     */
    private static String buildUnsendDataMessage(final root.case_.if_ chduConfig, final try_ requestObject, final EKasaServerMessageInterface command) throws EKasaException {

        StringBuilder unsendDataMessage = new StringBuilder();

        if (requestObject instanceof root.if_.do_) {
            root.if_.do_ locationRequest = (root.if_.do_) requestObject;

            // Location layout: case__2, char__2 and int__2 joined by ";", with null fields written
            // as empty text.
            unsendDataMessage.append((locationRequest.case__2 == null) ? "" : locationRequest.case__2).append(";").append((locationRequest.char__2 == null) ? "" : locationRequest.char__2).append(";").append((locationRequest.int__2 == null) ? "" : locationRequest.int__2);
            // new__2 is added after a space only when it is non-empty, and try__2 after "/" only
            // when new__2 was added. For example, "A", null, "C", "5", "" give "A;;C 5".
            if (locationRequest.new__2 != null && !locationRequest.new__2.equals("")) {
                unsendDataMessage.append(" ").append(locationRequest.new__2);
                if (locationRequest.try__2 != null && !locationRequest.try__2.equals("")) {
                    unsendDataMessage.append("/").append(locationRequest.try__2);
                }

            }
            // The line ends with "," then byte__2, a space, for__3, ";" and else__2. With "X",
            // null and "Y" the full example becomes "A;;C 5,X ;Y".
            unsendDataMessage.append(",").append((locationRequest.byte__2 == null) ? "" : locationRequest.byte__2).append(" ").append((locationRequest.for__3 == null) ? "" : locationRequest.for__3).append(";").append((locationRequest.else__2 == null) ? "" : locationRequest.else__2);


        } else if (requestObject instanceof root.for_.Receipt) {

            root.for_.Receipt receiptRequest = (root.for_.Receipt) requestObject;

            // The heading line depends on the receipt's class_ value, and "UF" also adds new__2 on
            // its own line. A class_ matching none of these adds no heading.
            if (receiptRequest.class_.equals("ND")) {
                unsendDataMessage.append("NEPLATNÝ DOKLAD").append("\n");
            } else if (receiptRequest.class_.equals("VK")) {
                unsendDataMessage.append("VKLAD").append("\n");
            } else if (receiptRequest.class_.equals("VY")) {
                unsendDataMessage.append("VÝBER").append("\n");
            } else if (receiptRequest.class_.equals(Receipt.do__5)) {
                unsendDataMessage.append("POKLADNIČNÝ DOKLAD").append("\n");
            } else if (receiptRequest.class_.equals("UF")) {
                unsendDataMessage.append("ÚHRADA FAKTÚRY").append("\n").append(receiptRequest.new__2).append("\n");
            }

            unsendDataMessage.append(receiptRequest.int__2).append("\n");

            // The pattern gives two-digit day, month, hour, minute and second, a four-digit year,
            // and ";" between date and time. The formatter is reused for the second date below.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy;HH:mm:ss");

            // The stored date string is parsed and reformatted. If parsing throws, the raw string
            // is written instead, or nothing when it is null.
            try {
                unsendDataMessage.append(dateFormat.format(root.for_.if_.do__9(receiptRequest.for__3)));
            } catch (Exception e) {

                LOG.debug("EKasaServer.getUnsendDataMessage", e);

                unsendDataMessage.append((receiptRequest.for__3 == null) ? "" : receiptRequest.for__3);

            }

            unsendDataMessage.append("\n");

            // The else__2 line appears only when that value is non-empty.
            if (receiptRequest.else__2 != null && !receiptRequest.else__2.equals("")) {
                unsendDataMessage.append(receiptRequest.else__2).append("\n");
            }

            // Each item becomes one line of six ";"-separated values. The last value is empty when
            // null.
            if (receiptRequest.super_ != null) {
                for (root.for_.Receipt.do__2 item : receiptRequest.super_) {

                    unsendDataMessage.append(item.do__4).append(";").append(item.if__3).append(";").append(item.int__2).append(";")
                            .append(item.try__2).append(";").append(item.for__3).append(";").append((item.new__2 == null) ? "" : item.new__2).append("\n");
                }
            }

            // withdrawals are printed without the leading minus sign
            if (receiptRequest.class_.equals("VY") && receiptRequest.do__4.length() > 0 && receiptRequest.do__4.charAt(0) == '-') {
                // For example, a "VY" amount of "-12.50" is written as "12.50". Other amounts are
                // written as they are.
                unsendDataMessage.append(receiptRequest.do__4.substring(1));
            } else {
                unsendDataMessage.append(receiptRequest.do__4);
            }

            unsendDataMessage.append("\n");

            // The VAT table text comes from the command, and the command's type decides how it is
            // obtained. For Receipt and InvalidReceipt, a null text is skipped.
            if (command instanceof Receipt) {

                if (((Receipt) command).if__4(chduConfig).getVatTableText() != null) {
                    unsendDataMessage.append(((Receipt) command).if__4(chduConfig).getVatTableText());
                }

            } else if (command instanceof InvalidReceipt) {

                String vatTableText = ((InvalidReceipt) command).if__4(chduConfig).getVatTableText();
                if (vatTableText != null) {
                    unsendDataMessage.append(vatTableText);
                }
            } else if (command instanceof CorrectHelper) {

                unsendDataMessage.append(((CorrectHelper) command).getVatTableText());
            }

            // When try__2 is non-empty, the if__3 date is added, reformatted with the same
            // fallback as above, followed by ";" and try__2.
            if (receiptRequest.try__2 != null && !receiptRequest.try__2.equals("")) {
                try {
                    unsendDataMessage.append(dateFormat.format(root.for_.if_.do__9(receiptRequest.if__3)));
                } catch (Exception e) {

                    LOG.debug("EKasaServer.getUnsendDataMessage", e);

                    unsendDataMessage.append((receiptRequest.if__3 == null) ? "" : receiptRequest.if__3);

                }
                unsendDataMessage.append(";").append(receiptRequest.try__2);
            }

        }

        return unsendDataMessage.toString();
    }
}
