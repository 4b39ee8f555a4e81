/*
 * Sends fiscal documents (receipts and location registrations) to a remote signing server for one
 * device context and records every attempt on the attached CHDU device and in the transaction
 * database. sendToServer starts from a freshly built message, and resendToServer rebuilds a
 * request from a stored ReceiptRequest with its retry count raised by one. Both methods follow the
 * same order. They check the UUID and the stored configuration, authentication and identity, then
 * reuse or rebuild the cached signing client. Next they build the request, write it to the device
 * as an SFS_REQUEST transaction, fire SEND_START, call sign, and map the outcome to a
 * FiscalResponse. Finally they fire SEND_FINISHED and save the status rows. The cached client and
 * the last authentication and password are shared by both methods, so whichever method rebuilds
 * the client decides its timeout.
 */
package sk.renbelix.ekasask.sfs;

import java.io.ByteArrayInputStream;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import javax.net.ssl.SSLHandshakeException;

import root.const_.ReceiptData;
import root.const_.TransactionDatabase;
import root.do_.ItemData;
import root.do_.Signer;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.Configuration;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.ErrorListenerInterface;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.PPEKKListener;
import sk.renbelix.ekasask.chdu.ReceiptRequest;
import sk.renbelix.ekasask.command.CorrectHelper;
import sk.renbelix.ekasask.command.EKasaServerMessageInterface;
import sk.renbelix.ekasask.command.InvalidReceipt;
import sk.renbelix.ekasask.command.Receipt;
import sk.renbelix.ekasask.enumeration.EVENT_TYPE;
import sk.renbelix.ekasask.PPEKKConfiguration;
import sk.renbelix.ekasask.localization.Localization;
import sk.renbelix.ekasask.xmlparser.AuthenticationData;
import sk.renbelix.ekasask.xmlparser.IdentityData;

/**
 * Each instance is bound at creation to a single UUID, and both public methods reject any other
 * UUID before touching the device, database or network.
 */
public final class EKasaServer {
	private static final Logger LOG = LoggerManager.getLogger(EKasaServer.class.getName());
	/**
	 * Set once by the constructor and compared with equals at the start of each public method.
	 */
	private UUID boundUuid;
	private PPEKK ppek;
	/**
	 * Null until the first call, then rebuilt only when the authentication data or password
	 * differs from the pair stored below. Send and resend share it, and its timeout stays as set
	 * by the method that last rebuilt it.
	 */
	private root.do_.SignatureConfig sfsClient = null;
	/**
	 * Together with lastPassword this decides whether the cached client can be reused. Both are
	 * assigned only after the keystore has loaded and the client has been built, so after a failed
	 * load the next call tries again.
	 */
	private AuthenticationData lastAuthentication = null;
	private String lastPassword = null;
	
	/**
	 * Private; create is the only way to obtain an instance.
	 */
	private EKasaServer(PPEKK ppekk, UUID uuid) {
		this.ppek = ppekk;
		this.boundUuid = uuid;
	}

	/**
	 * Does no checks of its own; a mismatched UUID is only detected when one of the send methods
	 * is called.
	 */
	public static EKasaServer create(PPEKK ppekk, UUID uuid) {
		return new EKasaServer(ppekk, uuid);
	}
	
	/**
	 * A null correctionTransactionStatus means a first send. A non-null one is an earlier stored
	 * record whose receipt number, counter and transaction ids carry over into this attempt, and
	 * that record is linked forward to transactionId. Network and signing failures do not throw;
	 * they come back as a FiscalResponse with STATUS_NOT_SENT. Failed checks, device or database
	 * errors, and an unsupported message type throw EKasaException.
	 */
	public final FiscalResponse sendToServer(UUID uuid, ReceiptData correctionTransactionStatus, String transactionId, EKasaServerMessageInterface message,byte[] paragonCopy) throws EKasaException {
		// uuid must be non-null, since equals is called on it.
		if (!uuid.equals(this.boundUuid)) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_UUID_ERROR);
		}
		
		sk.renbelix.chdu.parameter.ChduContext chduConfiguration = this.ppek.getChduConfiguration(uuid);
		sk.renbelix.ekasask.chdu.ChduConnection chdu = this.ppek.getCHDU(uuid);
		// A null serial number is treated as a disconnected device, and the call stops before
		// anything is built or written.
		if (chdu.serialNumber == null) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_DISCONNECTED);
		}
		// Captured once so that every status row written below carries the same device serial.
		final String chduSn = chdu.serialNumber;
		
		// Each step of the chain below maps to its own error code. All checks run before any
		// device, database or network work, so a failed check leaves no record behind.
		final PPEKKConfiguration sfsSettings = chduConfiguration.getConfiguration();
		if (sfsSettings == null) throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_NO_CONFIG);
		sk.renbelix.ekasask.PPEKKAuthentication auth = chduConfiguration.getAuthentication();
		if (auth == null) throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_NO_AUTHENTIFICATION_DATA);
		final AuthenticationData authentication = auth.authData;
		if (authentication == null) throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_NO_AUTHENTIFICATION_DATA);
		final String password = auth.authenticationPassword;
		if (password == null) throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_NO_AUTHENTIFICATION_PASSWORD);
		
		sk.renbelix.ekasask.PPEKKIdentity ident = chduConfiguration.getIdentity();
		if (ident == null) throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_NO_IDENTITY_DATA);
		final IdentityData identity = ident.idData;
		if (identity == null) throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_NO_IDENTITY_DATA);
		// Keystore changed
		if (sfsClient == null || 
				!authentication.equals(lastAuthentication) ||
				!password.equals(lastPassword)) {
			// The keystore is loaded from the authentication bytes, using the stored keystore type
			// and the password. A wrong password, an unknown type or damaged data raises an
			// exception here, which becomes SFS_ERROR with the cause attached.
			try {
				ByteArrayInputStream stream = new ByteArrayInputStream(authentication.getKeystoreData());
				
				KeyStore keystore = KeyStore.getInstance(authentication.getKeyStoreType());
				keystore.load(stream, password.toCharArray());
				
				sfsClient = new root.do_.SignatureConfig(
						keystore, 
						authentication.getCertificateAlias(), 
						password,
						this.ppek.getSwId(), 
						Configuration.getSfsUrl(), 
						Configuration.getSfsPort()
					);
				sfsClient.debug = false;
				// The send timeout is clamped to at least 2000: a configured 1500 becomes 2000,
				// while 5000 stays 5000.
				int sendTimeout = Configuration.getSendTimeout();
				sfsClient.timeout = (sendTimeout < 2000) ? 2000 : sendTimeout;
				// Stored only on the success path, so the next call reuses this client while the
				// same authentication and password are supplied.
				lastAuthentication = authentication;
				lastPassword = password;
			} catch (Exception e) {
				LOG.debug("EKasaServer.sendToServer()", e);
				throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_SFS_ERROR, e);
			}
		}
		
		// An EKasaException raised inside this block is rethrown unchanged, and any other
		// exception is wrapped as SFS_ERROR. Failures of the sign call itself never reach these
		// handlers, because the inner catches turn them into a result.
		try {
			// Generating
			Signer requestObject = message.toMessage(chduConfiguration);
			// Built from the message before any identity fields are filled in. The text travels
			// with the device transaction and is stored in the status rows.
			String requestUnsendData = EKasaServer.getUnsendDataMessage(chduConfiguration,requestObject, message);
			FiscalResponse result = null;
			
			String transactionIdRef = null;
			String chduTransactionIdRef = null;
			
			// The count starts at 1 for a first send. A correction adds one to the stored counter,
			// so a stored counter of 2 gives 3.
			int requestCopies = 1;
			String requestID = null;
			ReceiptRequest requestFin = null;
			ReceiptRequest.RequestType requestType = null;
			Date requestTimestamp = null;
			String receiptBarCode = null;
			
			if (requestObject instanceof root.for_.EkasaReceipt) {
				requestType = ReceiptRequest.RequestType.RECEIPT;
				root.for_.EkasaReceipt requestData = (root.for_.EkasaReceipt) requestObject;
				requestTimestamp = root.for_.ReceiptXml.parseDateTime(requestData.createDate);
				// A first send takes the receipt number from the message and leaves both reference
				// ids null. A correction reuses the stored receipt number, keeps the original
				// transaction id as origin, and takes the previous attempt's id as the device
				// reference.
				if (null == correctionTransactionStatus) {
					requestID = requestData.receiptNumber;
				} else {
					requestID = correctionTransactionStatus.receiptNumber;
					requestCopies = correctionTransactionStatus.counter + 1;
					transactionIdRef =  correctionTransactionStatus.originTransactionId;
					chduTransactionIdRef =  correctionTransactionStatus.transactionId;
				}
				// The sending count, exception flag and identity fields are all overwritten with
				// current values here, whatever the message builder put there, before the request
				// is created.
				requestData.sendingCount = String.valueOf(requestCopies);
				requestData.exception = root.for_.ReceiptXml.booleanToString(chduConfiguration.getConfiguration().exception48);
				requestData.dic = identity.getDic();
				requestData.icDph = identity.getIcdph();
				requestData.ico = identity.getIco();
				requestData.cashRegisterCode = identity.getOrganizationUnit().getCashRegisterCode();
	
				// Uses the cached signing client; the okp of the returned request feeds the
				// bar-code data below and the results on the failure paths.
				root.do_.EkasaRequest request = requestData.createRequest(sfsClient);
				
				// This locally built code is stored on the device and in the pending rows. It is
				// replaced by the server's id only when the server reports success.
				receiptBarCode = FiscalResponse.buildSignedData(request.okp, identity.getOrganizationUnit().getCashRegisterCode(), requestData.createDate, requestData.receiptNumber, requestData.amount);
	
				// Packs everything needed for a later resend, including the paragon copy and the
				// text summary, into the bytes written to the device.
				requestFin = new ReceiptRequest(
						requestType,
						requestTimestamp,
						requestID,
						request.request,
						receiptBarCode,
						paragonCopy,
						requestUnsendData,
						chduTransactionIdRef,
						transactionIdRef,
						message.getUUID(),
						requestCopies
					);
				
				sk.renbelix.ekasask.chdu.CHDUTransaction chduNewTransaction = new sk.renbelix.ekasask.chdu.CHDUTransaction(
						sk.renbelix.ekasask.chdu.CHDUTransaction.TransactionType.SFS_REQUEST,
						transactionId,
						requestFin.toBytes()
					);
				sk.renbelix.ekasask.chdu.ChduConnection chduDevice = ppek.getCHDU(uuid);
				// The device write happens before the network call, so the device holds the
				// request even if sending fails. If this write throws, the method ends with
				// SFS_ERROR and nothing is sent.
				chduDevice.sendTransaction(chduNewTransaction);
				
				ReceiptData[] trStatuses;
				// Rows are saved as NOT_SENT before sending. On a first send the new row names its
				// own transactionId as origin.
				if (correctionTransactionStatus == null) {
					trStatuses = new ReceiptData[] {
						new ReceiptData(
								chduSn,
								requestType,
								request.request,
								message.getUUID(),
								transactionId,
								TransactionDatabase.STATUS_NOT_SENT,
								transactionId,
								null,
								null,
								receiptBarCode,
								requestFin.paragonCopy,
								requestUnsendData,
								requestTimestamp,
								requestID,
								requestCopies
							)
						};
				} else {
					// Links the earlier attempt forward to this one; the old record and the new
					// row are saved in the same update.
					correctionTransactionStatus.nextTransactionId = transactionId;
					trStatuses = new ReceiptData[] {
						correctionTransactionStatus,
						new ReceiptData(
								chduSn,
								requestType,
								request.request,
								message.getUUID(),
								transactionId,
								TransactionDatabase.STATUS_NOT_SENT,
								transactionIdRef,
								chduTransactionIdRef,
								null,
								receiptBarCode,
								requestFin.paragonCopy,
								requestUnsendData,
								requestTimestamp,
								requestID,
								requestCopies
							)
						};
				}
				// Saving before SEND_START and before the network call means an interrupted send
				// still leaves a NOT_SENT record for this transaction id.
				this.ppek.getDb(uuid).updateStatuses(trStatuses);
				// The start event carries status 0 and no receipt info; those are only known after
				// the response.
				this.ppek.invokeEventDocumentSend(uuid, transactionId, transactionId, message.getUUID(),
						0, false, paragonCopy, null, EVENT_TYPE.SEND_START);
				try {
					// Any exception from this call is caught below and becomes a result rather
					// than propagating.
					ItemData response = requestObject.sign(sfsClient);
	
					String responseErrorText = null;
					int returnCode = 0;
					// The status is compared ignoring case; on success the return code stays 0 and
					// the server id becomes the bar-code value.
					if (response.getStatus().equalsIgnoreCase("success")) {
						receiptBarCode = response.getId();
					} else {
						if (response.getErrorCode() != null) {
							// A non-numeric error code throws NumberFormatException, which the
							// generic catch below turns into a NOT_SENT result. Numeric codes
							// absent from Configuration.orpErrors become -999999; for example an
							// unlisted "7" turns into -999999.
							returnCode = Integer.parseInt(response.getErrorCode());
							if (!Configuration.orpErrors.contains(returnCode)) {
								returnCode = -999999;
							}
							responseErrorText = response.getErrorResponse();
						} else {
							// String.contains with an empty argument is true for any non-null
							// text, so -999997 is set whenever response text is present. A present
							// HTTP code that is not in orpHttpErrors then overrides it with
							// -999999.
							if (response.getResponse().contains("")) returnCode = -999997;
							if (response.getHttpCode() != null) {
								if (!Configuration.orpHttpErrors.contains(response.getHttpCode())) {
									returnCode = -999999;
								}
							}
							responseErrorText = Localization.getString("error.response.unknown_response_state");
						}
						// On any non-success status the locally derived bar-code data is used
						// again in place of a server id.
						receiptBarCode = FiscalResponse.buildSignedData(request.okp, identity.getOrganizationUnit().getCashRegisterCode(), requestData.createDate, requestData.receiptNumber, requestData.amount);
					}
	
					// transactionIdRef is null on a first send and the original transaction id on
					// a correction.
					result = new FiscalResponse(
							returnCode,
							response.getOkp(),
							response.getPkp(),
							response.getId(),
							receiptBarCode,
							response.getRequest(),
							response.getResponse(),
							responseErrorText,
							transactionIdRef,
							requestData.receiptNumber,
							requestData.createDate
						);
				} catch (ConnectException e) {
					LOG.debug("EKasaServer.sendToServer()", e);
					receiptBarCode = FiscalResponse.buildSignedData(request.okp, identity.getOrganizationUnit().getCashRegisterCode(), requestData.createDate, requestData.receiptNumber, requestData.amount);
					result = new FiscalResponse(
							TransactionDatabase.STATUS_NOT_SENT,
							request.okp,
							request.pkp,
							null,
							receiptBarCode,
							request.request,
							null,
							Localization.getString("error.response.timeout"),
							transactionIdRef,
							requestData.receiptNumber,
							requestData.createDate
						);
				} catch (SocketTimeoutException e) {
					LOG.debug("EKasaServer.sendToServer()", e);
					receiptBarCode = FiscalResponse.buildSignedData(request.okp, identity.getOrganizationUnit().getCashRegisterCode(), requestData.createDate, requestData.receiptNumber, requestData.amount);
					result = new FiscalResponse(
							TransactionDatabase.STATUS_NOT_SENT,
							request.okp,
							request.pkp,
							null,
							receiptBarCode,
							request.request,
							null,
							Localization.getString("error.response.timeout"),
							transactionIdRef,
							requestData.receiptNumber,
							requestData.createDate
						);
				} catch (UnknownHostException e) {
					LOG.debug("EKasaServer.sendToServer()", e);
					receiptBarCode = FiscalResponse.buildSignedData(request.okp, identity.getOrganizationUnit().getCashRegisterCode(), requestData.createDate, requestData.receiptNumber, requestData.amount);
					result = new FiscalResponse(
							TransactionDatabase.STATUS_NOT_SENT,
							request.okp,
							request.pkp,
							null,
							receiptBarCode,
							request.request,
							null,
							Localization.getString("error.response.timeout"),
							transactionIdRef,
							requestData.receiptNumber,
							requestData.createDate
						);
				} catch (NoRouteToHostException e) {
					LOG.debug("EKasaServer.sendToServer()", e);
					receiptBarCode = FiscalResponse.buildSignedData(request.okp, identity.getOrganizationUnit().getCashRegisterCode(), requestData.createDate, requestData.receiptNumber, requestData.amount);
					result = new FiscalResponse(
							TransactionDatabase.STATUS_NOT_SENT,
							request.okp,
							request.pkp,
							null,
							receiptBarCode,
							request.request,
							null,
							Localization.getString("error.response.timeout"),
							transactionIdRef,
							requestData.receiptNumber,
							requestData.createDate
						);
				} catch (SSLHandshakeException e) {
					LOG.debug("EKasaServer.sendToServer()", e);
					receiptBarCode = FiscalResponse.buildSignedData(request.okp, identity.getOrganizationUnit().getCashRegisterCode(), requestData.createDate, requestData.receiptNumber, requestData.amount);
					result = new FiscalResponse(
							TransactionDatabase.STATUS_NOT_SENT,
							request.okp,
							request.pkp,
							null,
							receiptBarCode,
							request.request,
							null,
							Localization.getString("error.response.timeout"),
							transactionIdRef,
							requestData.receiptNumber,
							requestData.createDate
						);
				} catch (Exception e) {
					// For any other failure the exception's own message becomes the error text,
					// and the configured error listener is told.
					LOG.debug("EKasaServer.sendToServer()", e);
					receiptBarCode = FiscalResponse.buildSignedData(request.okp, identity.getOrganizationUnit().getCashRegisterCode(), requestData.createDate, requestData.receiptNumber, requestData.amount);
					result = new FiscalResponse(
							TransactionDatabase.STATUS_NOT_SENT,
							request.okp,
							request.pkp,
							null,
							receiptBarCode,
							request.request,
							null,
							e.getMessage(),
							transactionIdRef,
							requestData.receiptNumber,
							requestData.createDate
						);
					// A failure inside the listener is logged at fatal level and swallowed, so the
					// result below is still built and returned.
					try {
						ErrorListenerInterface el = Configuration.getErrorListener();
						if (el != null) {
							el.errorException(e);
						}
					} catch (Exception e2) {
						LOG.fatal("", e2);
					}
				}
				// Built from the result in every outcome, so the finished event always carries okp
				// and pkp, even when the uid is null.
				PPEKKListener.ReceiptInfo ri = new PPEKKListener.ReceiptInfo(
						result.okp, 
						result.pkp, 
						result.uid, 
						result.qrCode,
						result.receiptNumber,
						result.creationMonth
					);
				// Fired before the final status rows are saved, so a listener sees SEND_FINISHED
				// even if that later save fails.
				this.ppek.invokeEventDocumentSend(uuid, transactionId, transactionId, message.getUUID(),
						result.status, false, paragonCopy, ri, EVENT_TYPE.SEND_FINISHED);
			} else if (requestObject instanceof root.if_.LocationRegistration) {
				// A location registration has no receipt number (requestID stays null) and an
				// empty bar code. Only the DIC and cash register code are filled from the
				// identity.
				requestType = ReceiptRequest.RequestType.LOCATION;
				root.if_.LocationRegistration requestData = (root.if_.LocationRegistration) requestObject;
				requestTimestamp = root.for_.ReceiptXml.parseDateTime(requestData.createDate);
				// A correction here carries over only the counter and the two transaction ids; the
				// stored receipt number is not used.
				if (correctionTransactionStatus != null) {
					requestCopies = correctionTransactionStatus.counter + 1;
					transactionIdRef = correctionTransactionStatus.originTransactionId;
					chduTransactionIdRef = correctionTransactionStatus.transactionId;
				}
				requestData.sendingCount = String.valueOf(requestCopies);
				requestData.dic = identity.getDic();
				requestData.cashRegisterCode = identity.getOrganizationUnit().getCashRegisterCode();

				// Called through the Signer reference; as in the receipt branch, it uses the
				// cached signing client.
				root.do_.EkasaRequest request = requestObject.createRequest(sfsClient);
				
				requestFin = new ReceiptRequest(
						requestType,
						requestTimestamp,
						null,
						request.request,
						"",
						paragonCopy,
						requestUnsendData,
						chduTransactionIdRef,
						transactionIdRef,
						message.getUUID(),
						requestCopies
					);
				
				// The request is written to the device before sending. This branch saves no
				// NOT_SENT rows beforehand; its only rows come from the shared block after the
				// branches.
				sk.renbelix.ekasask.chdu.ChduConnection chduDevice = ppek.getCHDU(uuid);
				chduDevice.sendTransaction(new sk.renbelix.ekasask.chdu.CHDUTransaction(
						sk.renbelix.ekasask.chdu.CHDUTransaction.TransactionType.SFS_REQUEST,
						transactionId,
						requestFin.toBytes()
					));
	
				receiptBarCode = "";
	
				this.ppek.invokeEventDocumentSend(uuid, transactionId, transactionId, message.getUUID(),
						0, false, paragonCopy, null, EVENT_TYPE.SEND_START);
				try {
					ItemData response = requestObject.sign(sfsClient);
	
					String responseErrorText = null;
					int returnCode = 0;
					// A numeric error code is used as is here, without the orpErrors filter of the
					// receipt branch. Without an error code the return code is always -999997,
					// unless the HTTP code check changes it to -999999.
					if (!response.getStatus().equalsIgnoreCase("success")) {
						if (response.getErrorCode() != null) {
							returnCode = Integer.parseInt(response.getErrorCode());
							responseErrorText = response.getErrorResponse();
						} else {
							returnCode = -999997;
							if (response.getHttpCode() != null) {
								if (!Configuration.orpHttpErrors.contains(response.getHttpCode())) {
									returnCode = -999999;
								}
							}
							responseErrorText = Localization.getString("error.response.unknown_response_state");
						}
					}
	
					// The receipt number field is empty because a registration has none.
					result = new FiscalResponse(
							returnCode,
							response.getOkp(),
							response.getPkp(),
							response.getId(),
							receiptBarCode,
							response.getRequest(),
							response.getResponse(),
							responseErrorText,
							transactionIdRef,
							"",
							requestData.createDate
						);
				} catch (ConnectException e) {
					// As in the receipt branch, every network or TLS failure gives STATUS_NOT_SENT
					// with the timeout text, with an empty bar code and receipt number.
					LOG.debug("EKasaServer.sendToServer()", e);
					result = new FiscalResponse(
							TransactionDatabase.STATUS_NOT_SENT,
							request.okp,
							request.pkp,
							null,
							"",
							request.request,
							null,
							Localization.getString("error.response.timeout"),
							transactionIdRef,
							"",
							requestData.createDate
						);
				} catch (SocketTimeoutException e) {
					LOG.debug("EKasaServer.sendToServer()", e);
					result = new FiscalResponse(
							TransactionDatabase.STATUS_NOT_SENT,
							request.okp,
							request.pkp,
							null,
							"",
							request.request,
							null,
							Localization.getString("error.response.timeout"),
							transactionIdRef,
							"",
							requestData.createDate
						);
				} catch (UnknownHostException e) {
					LOG.debug("EKasaServer.sendToServer()", e);
					result = new FiscalResponse(
							TransactionDatabase.STATUS_NOT_SENT,
							request.okp,
							request.pkp,
							null,
							"",
							request.request,
							null,
							Localization.getString("error.response.timeout"),
							transactionIdRef,
							"",
							requestData.createDate
						);
				} catch (NoRouteToHostException e) {
					LOG.debug("EKasaServer.sendToServer()", e);
					result = new FiscalResponse(
							TransactionDatabase.STATUS_NOT_SENT,
							request.okp,
							request.pkp,
							null,
							"",
							request.request,
							null,
							Localization.getString("error.response.timeout"),
							transactionIdRef,
							"",
							requestData.createDate
						);
				} catch (SSLHandshakeException e) {
					LOG.debug("EKasaServer.sendToServer()", e);
					result = new FiscalResponse(
							TransactionDatabase.STATUS_NOT_SENT,
							request.okp,
							request.pkp,
							null,
							"",
							request.request,
							null,
							Localization.getString("error.response.timeout"),
							transactionIdRef,
							"",
							requestData.createDate
						);
				} catch (Exception e) {
					// Generic failures carry the exception message and go to the error listener;
					// listener errors are only logged.
					LOG.debug("EKasaServer.sendToServer()", e);
					result = new FiscalResponse(
							TransactionDatabase.STATUS_NOT_SENT,
							request.okp,
							request.pkp,
							null,
							"",
							request.request,
							null,
							e.getMessage(),
							transactionIdRef,
							"",
							requestData.createDate
						);
					try {
						ErrorListenerInterface el = Configuration.getErrorListener();
						if (el != null) {
							el.errorException(e);
						}
					} catch (Exception e2) {
						LOG.fatal("", e2);
					}
				}
				PPEKKListener.ReceiptInfo ri = new PPEKKListener.ReceiptInfo(
						result.okp, 
						result.pkp, 
						result.uid, 
						result.qrCode,
						result.receiptNumber,
						result.creationMonth
					);
				this.ppek.invokeEventDocumentSend(uuid, transactionId, transactionId, message.getUUID(),
						result.status, false, paragonCopy, ri, EVENT_TYPE.SEND_FINISHED);
			} else {
				// Thrown before any device write, and passed on unchanged by the EKasaException
				// handler below.
				throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_UNSUPPORTED_MESSAGE);
			}
			
			// The final rows carry result.status and the request text from the result. In the
			// receipt branch they reuse the transaction ids of the NOT_SENT rows saved before
			// sending.
			ReceiptData[] trStatuses;
			if (correctionTransactionStatus == null) {
				trStatuses = new ReceiptData[] {
					new ReceiptData(
							chduSn,
							requestType,
							result.request,
							message.getUUID(),
							transactionId,
							result.status,
							transactionId,
							null,
							null,
							receiptBarCode,
							requestFin.paragonCopy,
							requestUnsendData,
							requestTimestamp,
							requestID,
							requestCopies
						)
					};
			} else {
				// Assigned again so that the old record saved here links to this attempt, as in
				// the pre-send save.
				correctionTransactionStatus.nextTransactionId = transactionId;
				trStatuses = new ReceiptData[] {
					correctionTransactionStatus,
					new ReceiptData(
							chduSn,
							requestType,
							result.request,
							message.getUUID(),
							transactionId,
							result.status,
							transactionIdRef,
							chduTransactionIdRef,
							null,
							receiptBarCode,
							requestFin.paragonCopy,
							requestUnsendData,
							requestTimestamp,
							requestID,
							requestCopies
						)
					};
			}
			// Runs after SEND_FINISHED; a database failure here ends the call with SFS_ERROR even
			// though the server has already answered.
			this.ppek.getDb(uuid).updateStatuses(trStatuses);

			return result;
		} catch (EKasaException e) {
			LOG.debug("EKasaServer.sendToServer()", e);
			throw e;
		} catch (Exception e) {
			LOG.debug("EKasaServer.sendToServer()", e);
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_SFS_ERROR, e);
		}
	}
	
	/**
	 * Rebuilds a request from the stored originRequest and its record ts under the new id
	 * transactionId, counting this attempt as retryCounter plus one. Unlike sendToServer, every
	 * failure inside the main block, including an unsupported request type, is rewrapped as
	 * SFS_ERROR.
	 */
	public final FiscalResponse resendToServer(UUID uuid, String transactionId, ReceiptRequest originRequest, ReceiptData ts) throws EKasaException {
		if (!uuid.equals(this.boundUuid)) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_UUID_ERROR);
		}
		
		// The context is checked for null before use. The device serial for the new rows is taken
		// from ts rather than read from the device.
		sk.renbelix.chdu.parameter.ChduContext config = this.ppek.getChduConfiguration(uuid);
		if (config == null) throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_NO_CONFIG);
		
		if (config.getConfiguration() == null) throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_NO_CONFIG);
		sk.renbelix.ekasask.PPEKKAuthentication auth = config.getAuthentication();
		if (auth == null) throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_NO_AUTHENTIFICATION_DATA);
		final AuthenticationData authentication = auth.authData;
		if (authentication == null) throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_NO_AUTHENTIFICATION_DATA);
		final String password = auth.authenticationPassword;
		if (password == null) throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_NO_AUTHENTIFICATION_PASSWORD);
		
		sk.renbelix.ekasask.PPEKKIdentity ident = config.getIdentity();
		if (ident == null) throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_NO_IDENTITY_DATA);
		final IdentityData identity = ident.idData;
		if (identity == null) throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_NO_IDENTITY_DATA);
		// Keystore changed
		if (sfsClient == null || 
				!authentication.equals(lastAuthentication) ||
				!password.equals(lastPassword)) {
			// Same rebuild rule as in sendToServer, but the timeout comes from the resend setting.
			try {
				ByteArrayInputStream stream = new ByteArrayInputStream(authentication.getKeystoreData());
				
				KeyStore keystore = KeyStore.getInstance(authentication.getKeyStoreType());
				keystore.load(stream, password.toCharArray());
				
				sfsClient = new root.do_.SignatureConfig(
						keystore, 
						authentication.getCertificateAlias(), 
						password,
						this.ppek.getSwId(), 
						Configuration.getSfsUrl(), 
						Configuration.getSfsPort()
					);
				// Clamped the same way: a configured value below 2000 is raised to 2000.
				int resendTimeout = Configuration.getResendTimeout();
				sfsClient.timeout = resendTimeout < 2000 ? 2000 : resendTimeout;
				sfsClient.debug = false;
				lastAuthentication = authentication;
				lastPassword = password;
			} catch (Exception e) {
				LOG.debug("EKasaServer.resendToServer()", e);
				throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_SFS_ERROR, e);
			}
		}

		// The single catch below also wraps EKasaException, so callers of resend see only
		// SFS_ERROR from this block.
		try {
			FiscalResponse result = null;

			// The original transaction id of the chain is kept through every retry and used as the
			// reference in the result and in the new row.
			String originTransactionId = ts.originTransactionId;
			root.do_.EkasaRequest request;
			String receiptBarCode;
			int requestCount;
			ReceiptRequest requestFin;

			if (originRequest.requestType == ReceiptRequest.RequestType.RECEIPT) {
				// For example, a stored retryCounter of 1 makes this attempt number 2, which is
				// written as the sending count.
				requestCount = originRequest.retryCounter + 1;
				
				// The stored request text is parsed back, and then the sending count, exception
				// flag and identity fields are replaced with current values before a new signed
				// request is created.
				root.for_.EkasaReceipt requestData = root.for_.EkasaReceipt.parse(originRequest.request);
				requestData.sendingCount = String.valueOf(requestCount);
				requestData.exception = root.for_.ReceiptXml.booleanToString(config.getConfiguration().exception48);
				requestData.dic = identity.getDic();
				requestData.icDph = identity.getIcdph();
				requestData.ico = identity.getIco();
				requestData.cashRegisterCode = identity.getOrganizationUnit().getCashRegisterCode();
				
				Date requestTimestamp = root.for_.ReceiptXml.parseDateTime(requestData.createDate);
				String requestID = requestData.receiptNumber;

				request = requestData.createRequest(sfsClient);

				receiptBarCode = FiscalResponse.buildSignedData(
						request.okp, 
						identity.getOrganizationUnit().getCashRegisterCode(), 
						requestData.createDate, 
						requestData.receiptNumber, 
						requestData.amount
					);
				
				ReceiptRequest.RequestType requestType = ReceiptRequest.RequestType.RECEIPT;
							
				// The device reference is the previous attempt's id (ts.transactionId), and the
				// paragon copy and text summary are reused from the stored request.
				requestFin = new ReceiptRequest(
						requestType,
						requestTimestamp,
						requestID,
						request.request,
						receiptBarCode,
						originRequest.paragonCopy,
						originRequest.unsendReport,
						ts.transactionId,
						originTransactionId,
						originRequest.uuid,
						requestCount
					);
				
				sk.renbelix.ekasask.chdu.ChduConnection chdu = ppek.getCHDU(uuid);
				// The device write happens before any status rows or network call, as in
				// sendToServer.
				chdu.sendTransaction(new sk.renbelix.ekasask.chdu.CHDUTransaction(
						sk.renbelix.ekasask.chdu.CHDUTransaction.TransactionType.SFS_REQUEST,
						transactionId,
						requestFin.toBytes()
					));
				// Links the previous attempt to this one. The new row gets no bar code, paragon
				// copy or summary, and takes its creation date and receipt number from ts.
				ts.nextTransactionId = transactionId;
				ReceiptData[] trStatuses = new ReceiptData[] {
						ts,
						new ReceiptData(
								ts.chduSn,
								originRequest.requestType,
								request.request,
								originRequest.uuid,
								transactionId,
								TransactionDatabase.STATUS_NOT_SENT,
								originTransactionId,
								ts.transactionId,
								null,
								null,
								null,
								null,
								ts.creationDate,
								ts.receiptNumber,
								requestCount
							)
					};
				// Saved as NOT_SENT before SEND_START so an interrupted resend is still recorded.
				this.ppek.getDb(uuid).updateStatuses(trStatuses);
				this.ppek.invokeEventDocumentSend(uuid, transactionId, transactionId, originRequest.uuid,
						0, false, originRequest.paragonCopy, null, EVENT_TYPE.SEND_START);
				try {
					ItemData response = requestData.sign(sfsClient);

					String responseErrorText = null;
					int returnCode = 0;
					if (response.getStatus().equalsIgnoreCase("success")) {
						receiptBarCode = response.getId();
					} else {
						// Unlike the first-send receipt path, numeric error codes are not checked
						// against orpErrors here.
						if (response.getErrorCode() != null) {
							returnCode = Integer.parseInt(response.getErrorCode());
							responseErrorText = response.getErrorResponse();
						} else {
							returnCode = -999997;
							if (response.getHttpCode() != null) {
								if (!Configuration.orpHttpErrors.contains(response.getHttpCode())) {
									returnCode = -999999;
								}
							}
							responseErrorText = Localization.getString("error.response.unknown_response_state");
						}
						
						// On a non-success status the locally derived bar-code data replaces the
						// server id.
						receiptBarCode = FiscalResponse.buildSignedData(
								request.okp, 
								identity.getOrganizationUnit().getCashRegisterCode(), 
								requestData.createDate, 
								requestData.receiptNumber, 
								requestData.amount
							);
					}

					result = new FiscalResponse(
							returnCode,
							response.getOkp(),
							response.getPkp(),
							response.getId(),
							receiptBarCode,
							response.getRequest(),
							response.getResponse(),
							responseErrorText,
							originTransactionId,
							requestData.receiptNumber,
							requestData.createDate
						);
				} catch (ConnectException e) {
					LOG.debug("EKasaServer.resendToServer()", e);
					result = new FiscalResponse(
							TransactionDatabase.STATUS_NOT_SENT,
							request.okp,
							request.pkp,
							null,
							FiscalResponse.buildSignedData(request.okp, identity.getOrganizationUnit().getCashRegisterCode(), requestData.createDate, requestData.receiptNumber, requestData.amount),
							request.request,
							null,
							Localization.getString("error.response.timeout"),
							originTransactionId,
							requestData.receiptNumber,
							requestData.createDate
						);
				} catch (UnknownHostException e) {
					LOG.debug("EKasaServer.resendToServer()", e);
					result = new FiscalResponse(
							TransactionDatabase.STATUS_NOT_SENT,
							request.okp,
							request.pkp,
							null,
							FiscalResponse.buildSignedData(request.okp, identity.getOrganizationUnit().getCashRegisterCode(), requestData.createDate, requestData.receiptNumber, requestData.amount),
							request.request,
							null,
							Localization.getString("error.response.timeout"),
							originTransactionId,
							requestData.receiptNumber,
							requestData.createDate
						);
				} catch (NoRouteToHostException e) {
					LOG.debug("EKasaServer.resendToServer()", e);
					result = new FiscalResponse(
							TransactionDatabase.STATUS_NOT_SENT,
							request.okp,
							request.pkp,
							null,
							FiscalResponse.buildSignedData(request.okp, identity.getOrganizationUnit().getCashRegisterCode(), requestData.createDate, requestData.receiptNumber, requestData.amount),
							request.request,
							null,
							Localization.getString("error.response.timeout"),
							originTransactionId,
							requestData.receiptNumber,
							requestData.createDate
						);
				} catch (SSLHandshakeException e) {
					LOG.debug("EKasaServer.sendToServer()", e);
					result = new FiscalResponse(
							TransactionDatabase.STATUS_NOT_SENT,
							request.okp,
							request.pkp,
							null,
							FiscalResponse.buildSignedData(request.okp, identity.getOrganizationUnit().getCashRegisterCode(), requestData.createDate, requestData.receiptNumber, requestData.amount),
							request.request,
							null,
							Localization.getString("error.response.timeout"),
							originTransactionId,
							requestData.receiptNumber,
							requestData.createDate
						);
				} catch (SocketTimeoutException e) {
					LOG.debug("EKasaServer.resendToServer()", e);
					result = new FiscalResponse(
							TransactionDatabase.STATUS_NOT_SENT,
							request.okp,
							request.pkp,
							null,
							FiscalResponse.buildSignedData(request.okp, identity.getOrganizationUnit().getCashRegisterCode(), requestData.createDate, requestData.receiptNumber, requestData.amount),
							request.request,
							null,
							Localization.getString("error.response.timeout"),
							originTransactionId,
							requestData.receiptNumber,
							requestData.createDate
						);
				} catch (Exception e) {
					// The generic case uses the exception message and notifies the error listener,
					// swallowing any listener failure after logging it.
					LOG.debug("EKasaServer.resendToServer()", e);
					result = new FiscalResponse(
							TransactionDatabase.STATUS_NOT_SENT,
							request.okp,
							request.pkp,
							null,
							FiscalResponse.buildSignedData(request.okp, identity.getOrganizationUnit().getCashRegisterCode(), requestData.createDate, requestData.receiptNumber, requestData.amount),
							request.request,
							null,
							e.getMessage(),
							originTransactionId,
							requestData.receiptNumber,
							requestData.createDate
							);
					try {
						ErrorListenerInterface el = Configuration.getErrorListener();
						if (el != null) {
							el.errorException(e);
						}
					} catch (Exception e2) {
						LOG.fatal("", e2);
					}
				}
				// The finished event carries the result's status and receipt info whatever the
				// outcome.
				PPEKKListener.ReceiptInfo ri = new PPEKKListener.ReceiptInfo(
						result.okp, 
						result.pkp, 
						result.uid, 
						result.qrCode,
						result.receiptNumber,
						result.creationMonth
					);
				this.ppek.invokeEventDocumentSend(uuid, transactionId, transactionId, originRequest.uuid,
						result.status, false, originRequest.paragonCopy, ri, EVENT_TYPE.SEND_FINISHED);
			} else if (originRequest.requestType == ReceiptRequest.RequestType.LOCATION) {
				// A location resend saves no rows before sending; only the shared block after the
				// branches records it.
				requestCount = originRequest.retryCounter + 1;
				
				// The stored text is parsed back and refreshed with the current DIC and cash
				// register code and the new sending count.
				root.if_.LocationRegistration requestData = root.if_.LocationRegistration.parse(originRequest.request);
				requestData.sendingCount = String.valueOf(requestCount);
				requestData.dic = identity.getDic();
				requestData.cashRegisterCode = identity.getOrganizationUnit().getCashRegisterCode();

				Date requestTimestamp = root.for_.ReceiptXml.parseDateTime(requestData.createDate);

				request = requestData.createRequest(sfsClient);

				// Registrations carry an empty bar code on every path, success included.
				receiptBarCode = "";
				
				ReceiptRequest.RequestType requestType = ReceiptRequest.RequestType.LOCATION;
				
				requestFin = new ReceiptRequest(
						requestType,
						requestTimestamp,
						null,
						request.request,
						receiptBarCode,
						originRequest.paragonCopy,
						originRequest.unsendReport,
						ts.transactionId,
						originTransactionId,
						originRequest.uuid,
						requestCount
					);
				
				sk.renbelix.ekasask.chdu.ChduConnection chdu = ppek.getCHDU(uuid);
				chdu.sendTransaction(new sk.renbelix.ekasask.chdu.CHDUTransaction(
						sk.renbelix.ekasask.chdu.CHDUTransaction.TransactionType.SFS_REQUEST,
						transactionId,
						requestFin.toBytes()
					));

				this.ppek.invokeEventDocumentSend(uuid, transactionId, transactionId, originRequest.uuid,
						0, false, originRequest.paragonCopy, null, EVENT_TYPE.SEND_START);
				try {
					ItemData response = requestData.sign(sfsClient);

					String responseErrorText = null;
					int returnCode = 0;
					// Numeric error codes pass through unchanged; without one the code is -999997,
					// or -999999 when a present HTTP code is not in orpHttpErrors.
					if (!response.getStatus().equalsIgnoreCase("success")) {
						if (response.getErrorCode() != null) {
							returnCode = Integer.parseInt(response.getErrorCode());
							responseErrorText = response.getErrorResponse();
						} else {
							returnCode = -999997;
							if (response.getHttpCode() != null) {
								if (!Configuration.orpHttpErrors.contains(response.getHttpCode())) {
									returnCode = -999999;
								}
							}
							responseErrorText = Localization.getString("error.response.unknown_response_state");
						}
					}

					result = new FiscalResponse(
							returnCode,
							response.getOkp(),
							response.getPkp(),
							response.getId(),
							receiptBarCode,
							response.getRequest(),
							response.getResponse(),
							responseErrorText,
							originTransactionId,
							"",
							requestData.createDate
						);
				} catch (ConnectException e) {
					// Network and TLS failures give STATUS_NOT_SENT with the empty bar code and
					// the timeout text.
					LOG.debug("EKasaServer.resendToServer()", e);
					result = new FiscalResponse(
							TransactionDatabase.STATUS_NOT_SENT,
							request.okp,
							request.pkp,
							null,
							receiptBarCode,
							request.request,
							null,
							Localization.getString("error.response.timeout"),
							originTransactionId,
							"",
							requestData.createDate
						);
				} catch (NoRouteToHostException e) {
					LOG.debug("EKasaServer.resendToServer()", e);
					result = new FiscalResponse(
							TransactionDatabase.STATUS_NOT_SENT,
							request.okp,
							request.pkp,
							null,
							receiptBarCode,
							request.request,
							null,
							Localization.getString("error.response.timeout"),
							originTransactionId,
							"",
							requestData.createDate
						);
				} catch (SSLHandshakeException e) {
					LOG.debug("EKasaServer.resendToServer()", e);
					result = new FiscalResponse(
							TransactionDatabase.STATUS_NOT_SENT,
							request.okp,
							request.pkp,
							null,
							receiptBarCode,
							request.request,
							null,
							Localization.getString("error.response.timeout"),
							originTransactionId,
							"",
							requestData.createDate
						);
				} catch (UnknownHostException e) {
					LOG.debug("EKasaServer.resendToServer()", e);
					result = new FiscalResponse(
							TransactionDatabase.STATUS_NOT_SENT,
							request.okp,
							request.pkp,
							null,
							receiptBarCode,
							request.request,
							null,
							Localization.getString("error.response.timeout"),
							originTransactionId,
							"",
							requestData.createDate
						);
				} catch (SocketTimeoutException e) {
					LOG.debug("EKasaServer.resendToServer()", e);
					result = new FiscalResponse(
							TransactionDatabase.STATUS_NOT_SENT,
							request.okp,
							request.pkp,
							null,
							receiptBarCode,
							request.request,
							null,
							Localization.getString("error.response.timeout"),
							originTransactionId,
							"",
							requestData.createDate
						);
				} catch (Exception e) {
					// Other failures use the exception message and notify the error listener,
					// whose own errors are only logged.
					LOG.debug("EKasaServer.resendToServer()", e);
					result = new FiscalResponse(
							TransactionDatabase.STATUS_NOT_SENT,
							request.okp,
							request.pkp,
							null,
							receiptBarCode,
							request.request,
							null,
							e.getMessage(),
							originTransactionId,
							"",
							requestData.createDate
						);
					try {
						ErrorListenerInterface el = Configuration.getErrorListener();
						if (el != null) {
							el.errorException(e);
						}
					} catch (Exception e2) {
						LOG.fatal("", e2);
					}
				}
				PPEKKListener.ReceiptInfo ri = new PPEKKListener.ReceiptInfo(
						result.okp, 
						result.pkp, 
						result.uid, 
						result.qrCode,
						result.receiptNumber,
						result.creationMonth
					);
				this.ppek.invokeEventDocumentSend(uuid, transactionId, transactionId, originRequest.uuid,
						result.status, false, originRequest.paragonCopy, ri, EVENT_TYPE.SEND_FINISHED);
			} else {
				throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_UNSUPPORTED_MESSAGE);
			}
			// Reached by both branches. In the receipt branch these rows reuse the ids saved
			// before sending, now with result.status and the rebuilt request text.
			ts.nextTransactionId = transactionId;
			ReceiptData[] trStatuses = new ReceiptData[] {
				ts,
				new ReceiptData(
						ts.chduSn,
						originRequest.requestType,
						request.request,
						originRequest.uuid,
						transactionId,
						result.status,
						ts.originTransactionId,
						ts.transactionId,
						null,
						null,
						null,
						null,
						ts.creationDate,
						ts.receiptNumber,
						requestCount
					)
				};
				// Runs after SEND_FINISHED; a failure here is wrapped as SFS_ERROR even though the
				// server has answered.
				this.ppek.getDb(uuid).updateStatuses(trStatuses);
			return result;
		} catch (Exception e) {
			LOG.debug("EKasaServer.resendToServer()", e);
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_SFS_ERROR, e);
		}
	}
	
	/**
	 * Builds the plain-text summary stored with each request. A location gives one line:
	 * "axisX;axisY;street [building[/number]],postal municipality;other". For example, axes 17.1
	 * and 48.1, street Main, building 5, an empty property number, postal 81101, municipality Town
	 * and null other give "17.1;48.1;Main 5,81101 Town;". Any other Signer type gives an empty
	 * string.
	 */
	private static String getUnsendDataMessage(sk.renbelix.chdu.parameter.ChduContext conf, Signer request, EKasaServerMessageInterface command) throws EKasaException {
		StringBuilder sb = new StringBuilder();
		if (request instanceof root.if_.LocationRegistration) {
			root.if_.LocationRegistration reg = (root.if_.LocationRegistration) request;
			// Null coordinates and street become empty text, so the separators always appear.
			sb.append((reg.axisX == null) ? "" : reg.axisX).append(";").append((reg.axisY == null) ? "" : reg.axisY).append(";").append((reg.streetName == null) ? "" : reg.streetName);
			// The property registration number is appended only when a building number is present;
			// on its own it is dropped.
			if (reg.buildingNumber != null && !reg.buildingNumber.equals("")) {
				sb.append(" ").append(reg.buildingNumber);
				if (reg.propertyRegistrationNumber != null && !reg.propertyRegistrationNumber.equals("")) {
					sb.append("/").append(reg.propertyRegistrationNumber);
				}
			}
			sb.append(",").append((reg.postalCode == null) ? "" : reg.postalCode).append(" ").append((reg.municipality == null) ? "" : reg.municipality).append(";").append((reg.other == null) ? "" : reg.other);
		} else if (request instanceof root.for_.EkasaReceipt){
			root.for_.EkasaReceipt rec = (root.for_.EkasaReceipt) request;
			if (rec.receiptType.equals("ND")) {
				sb.append("NEPLATNÝ DOKLAD").append("\n");
			} else if (rec.receiptType.equals("VK")) {
				sb.append("VKLAD").append("\n");
			} else if (rec.receiptType.equals("VY")) {
				sb.append("VÝBER").append("\n");
			} else if (rec.receiptType.equals(Receipt.TYPE)) {
				sb.append("POKLADNIÈNÝ DOKLAD").append("\n");
			} else if (rec.receiptType.equals("UF")) {
				// Invoice payments add the invoice number as a separate line under the heading.
				sb.append("ÚHRADA FAKTÚRY").append("\n").append(rec.invoiceNumber).append("\n");
			}
			sb.append(rec.receiptNumber).append("\n");
			// Created per call and used for both the creation date and the issue date; the output
			// looks like 05.03.2024;14:07:09.
			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy;HH:mm:ss"); 
			// If the date cannot be parsed or formatted, the raw text is used instead, and a null
			// date leaves an empty field.
			try {
				sb.append(sdf.format(root.for_.ReceiptXml.parseDateTime(rec.createDate)));
			} catch (Exception e) {
				LOG.debug("EKasaServer.getUnsendDataMessage", e);
				sb.append((rec.createDate == null) ? "" : rec.createDate);
			}
			sb.append("\n");
			// The customer id line is written only when the id is non-empty.
			if (rec.customerId != null && !rec.customerId.equals("")) {
				sb.append(rec.customerId).append("\n");
			}
			if (rec.items != null) {
				// Each item becomes six ';'-separated fields. A null reference id becomes empty
				// text, while other null fields are written as "null" by StringBuilder.
				for (root.for_.EkasaReceipt.Item item : rec.items) {
					sb.append(item.itemType).append(";").append(item.name).append(";").append(item.quantity).append(";").append(item.vatRate).append(";").
						append(item.price).append(";").append((item.referenceReceiptId == null) ? "" : item.referenceReceiptId).append("\n");
				}
			}
			// For the "VY" type a leading minus is removed, so "-25.00" is written as "25.00";
			// every other type writes the amount as stored.
			if (rec.receiptType.equals("VY")
				&& rec.amount.length() > 0) {
				if (rec.amount.charAt(0) == '-') {
					sb.append(rec.amount.substring(1));
				} else {
					sb.append(rec.amount);
					}
			} else {
				sb.append(rec.amount);
			}
			sb.append("\n");
			// The VAT table text follows the amount line directly. For Receipt and InvalidReceipt
			// it is added only when not null; for CorrectHelper it is taken from the helper
			// itself.
			if (command instanceof Receipt) {
				String ftx = ((Receipt) command).buildVatTable(conf).getVatTableText();
				if (ftx != null) {
					sb.append(((Receipt) command).buildVatTable(conf).getVatTableText());
				}
			} else if (command instanceof InvalidReceipt) {
				String ftx = ((InvalidReceipt) command).buildVatTable(conf).getVatTableText();
				if (ftx != null) {
					sb.append(ftx);
				}
			} else if (command instanceof CorrectHelper) {
				sb.append(((CorrectHelper) command).getVatTableText());
			}
			// Paragon data is added only when a paragon number is present: the formatted issue
			// date (or its raw text), then ";" and the number, with no newline after.
			if (rec.paragonNumber != null && !rec.paragonNumber.equals("")) {
				try {
					sb.append(sdf.format(root.for_.ReceiptXml.parseDateTime(rec.issueDate)));
				} catch (Exception e) {
					LOG.debug("EKasaServer.getUnsendDataMessage", e);
					sb.append((rec.issueDate == null) ? "" : rec.issueDate);
				}
				sb.append(";").append(rec.paragonNumber);
			}
		}
		return sb.toString();
	}
}
