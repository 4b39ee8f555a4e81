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

public final class EKasaServer {
	private static final Logger LOG = LoggerManager.getLogger(EKasaServer.class.getName());
	private UUID boundUuid;
	private PPEKK ppek;
	private root.do_.SignatureConfig sfsClient = null;
	/**
	 * Snapshot of the credentials the cached client was built from; compared by equals() on each
	 * call to decide whether the client must be rebuilt.
	 */
	private AuthenticationData lastAuthentication = null;
	private String lastPassword = null;
	
	private EKasaServer(PPEKK ppekk, UUID uuid) {
		this.ppek = ppekk;
		this.boundUuid = uuid;
	}

	public static EKasaServer create(PPEKK ppekk, UUID uuid) {
		return new EKasaServer(ppekk, uuid);
	}
	
	public final FiscalResponse sendToServer(UUID uuid, ReceiptData correctionTransactionStatus, String transactionId, EKasaServerMessageInterface message,byte[] paragonCopy) throws EKasaException {
		// Each instance is bound to one UUID at creation; any other UUID is rejected with code 6
		// before configuration or the CHDU is touched.
		if (!uuid.equals(this.boundUuid)) {
			throw new EKasaException(6L);
		}
		
		sk.renbelix.chdu.parameter.ChduContext chduConfiguration = this.ppek.getChduConfiguration$5d57a62(uuid);
		sk.renbelix.ekasask.chdu.ChduConnection chdu = this.ppek.getCHDU(uuid);
		// The CHDU identifier is copied into every stored transaction status, so sending cannot go
		// ahead without it (code 41).
		if (chdu.for__3 == null) {
			throw new EKasaException(41L);
		}
		final String chduSn = chdu.for__3;
		
		final PPEKKConfiguration sfsSettings = chduConfiguration.do__5();
		// Every configuration piece is checked up front and each missing piece maps to its own
		// code: 10 for the first settings object, 22 for authentication, 29 for password, 28 for
		// identity.
		if (sfsSettings == null) throw new EKasaException(10L);
		sk.renbelix.ekasask.PPEKKAuthentication auth = chduConfiguration.for__3();
		if (auth == null) throw new EKasaException(22L);
		final AuthenticationData authentication = auth.if__3;
		if (authentication == null) throw new EKasaException(22L);
		final String password = auth.do__4;
		if (password == null) throw new EKasaException(29L);
		
		sk.renbelix.ekasask.PPEKKIdentity ident = chduConfiguration.if__3();
		if (ident == null) throw new EKasaException(28L);
		final IdentityData identity = ident.do__4;
		if (identity == null) throw new EKasaException(28L);
		// Keystore changed
		if (sfsClient == null || 
				!authentication.equals(lastAuthentication) ||
				!password.equals(lastPassword)) {
			try {
				ByteArrayInputStream stream = new ByteArrayInputStream(authentication.getKeystoreData());
				
				KeyStore keystore = KeyStore.getInstance(authentication.getKeyStoreType());
				// The keystore is opened with the same password that is later handed to the
				// client, so both must match the stored keystore.
				keystore.load(stream, password.toCharArray());
				
				sfsClient = new root.do_.SignatureConfig(
						keystore, 
						authentication.getCertificateAlias(), 
						password,
						this.ppek.getSwId(), 
						Configuration.getSfsUrl(), 
						Configuration.getSfsPort()
					);
				sfsClient.goto__2 = false;
				int sendTimeout = Configuration.getSendTimeout();
				// The send timeout has a floor of 2000; a configured 500 becomes 2000, while 5000
				// is kept as is.
				sfsClient.long__2 = (sendTimeout < 2000) ? 2000 : sendTimeout;
				// The snapshot is recorded only after the client has been fully built and
				// configured, so a half-built client is never taken for current.
				lastAuthentication = authentication;
				lastPassword = password;
			} catch (Exception e) {
				LOG.debug("EKasaServer.sendToServer()", e);
				throw new EKasaException(19L, e);
			}
		}
		
		try {
			// Generating
			Signer requestObject = message.do__4(chduConfiguration);
			String requestUnsendData = EKasaServer.getUnsendDataMessage(chduConfiguration,requestObject, message);
			FiscalResponse result = null;
			
			String transactionIdRef = null;
			String chduTransactionIdRef = null;
			
			int requestCopies = 1;
			String requestID = null;
			ReceiptRequest requestFin = null;
			ReceiptRequest.RequestType requestType = null;
			Date requestTimestamp = null;
			String receiptBarCode = null;
			
			// Only two request kinds are supported, receipt and location; anything else ends with
			// code 5 after the offline text has already been built.
			if (requestObject instanceof root.for_.do_) {
				requestType = ReceiptRequest.RequestType.RECEIPT;
				root.for_.do_ requestData = (root.for_.do_) requestObject;
				requestTimestamp = root.for_.ReceiptXml.do__9(requestData.for__3);
				// A plain send takes its request ID from the generated data. A correction reuses
				// the earlier ID, increments its copy counter, and links back to the earlier
				// transaction IDs.
				if (null == correctionTransactionStatus) {
					requestID = requestData.int__2;
				} else {
					requestID = correctionTransactionStatus.this__2;
					// The copy counter starts at 1 for a first send, and each correction adds one
					// to the stored count: a status holding 2 yields 3.
					requestCopies = correctionTransactionStatus.break_ + 1;
					transactionIdRef =  correctionTransactionStatus.case__2;
					chduTransactionIdRef =  correctionTransactionStatus.int__2;
				}
				requestData.float_ = String.valueOf(requestCopies);
				requestData.short_ = root.for_.ReceiptXml.do__10(chduConfiguration.do__5().super_);
				requestData.byte__2 = identity.getDic();
				requestData.case__2 = identity.getIcdph();
				requestData.char__2 = identity.getIco();
				requestData.long__2 = identity.getOrganizationUnit().getCashRegisterCode();
	
				// The signed request is produced here, after the copy count and identity fields
				// are set, because those fields are part of what gets signed.
				root.do_.EkasaRequest request = requestData.if__3(sfsClient);
				
				receiptBarCode = FiscalResponse.do__5(request.for__3, identity.getOrganizationUnit().getCashRegisterCode(), requestData.for__3, requestData.int__2, requestData.do__4);
	
				requestFin = new ReceiptRequest(
						requestType,
						requestTimestamp,
						requestID,
						request.do__4,
						receiptBarCode,
						paragonCopy,
						requestUnsendData,
						chduTransactionIdRef,
						transactionIdRef,
						message.getUUID(),
						requestCopies
					);
				
				// The request is logged on the CHDU before any network traffic. A crash during the
				// send therefore still leaves a record that can be resent.
				sk.renbelix.ekasask.chdu.CHDUTransaction chduNewTransaction = new sk.renbelix.ekasask.chdu.CHDUTransaction(
						sk.renbelix.ekasask.chdu.CHDUTransaction.TransactionType.SFS_REQUEST,
						transactionId,
						requestFin.long__2()
					);
				sk.renbelix.ekasask.chdu.ChduConnection chduDevice = ppek.getCHDU(uuid);
				chduDevice.do__10(chduNewTransaction);
				
				ReceiptData[] trStatuses;
				if (correctionTransactionStatus == null) {
					// A pending status with return code -999999 is stored before sending, so a
					// send that never returns is still recorded as failed. The same statuses are
					// written again with the real result after the response.
					trStatuses = new ReceiptData[] {
						new ReceiptData(
								chduSn,
								requestType,
								request.do__4,
								message.getUUID(),
								transactionId,
								-999999,
								transactionId,
								null,
								null,
								receiptBarCode,
								requestFin.try__2,
								requestUnsendData,
								requestTimestamp,
								requestID,
								requestCopies
							)
						};
				} else {
					// In a correction the earlier status is pointed at this new transaction ID and
					// stored together with the new status in one write.
					correctionTransactionStatus.byte__2 = transactionId;
					trStatuses = new ReceiptData[] {
						correctionTransactionStatus,
						new ReceiptData(
								chduSn,
								requestType,
								request.do__4,
								message.getUUID(),
								transactionId,
								-999999,
								transactionIdRef,
								chduTransactionIdRef,
								null,
								receiptBarCode,
								requestFin.try__2,
								requestUnsendData,
								requestTimestamp,
								requestID,
								requestCopies
							)
						};
				}
				this.ppek.getDb(uuid).do__15(trStatuses);
				// SEND_START is fired with code 0 and no receipt info. SEND_FINISHED below carries
				// the final code and receipt info.
				this.ppek.invokeEventDocumentSend(uuid, transactionId, transactionId, message.getUUID(),
						0, false, paragonCopy, null, EVENT_TYPE.SEND_START);
				try {
					ItemData response = requestObject.do__4(sfsClient);
	
					String responseErrorText = null;
					int returnCode = 0;
					// The status text is compared ignoring case. On success the barcode from the
					// server replaces the locally computed one.
					if (response.for__3().equalsIgnoreCase("success")) {
						receiptBarCode = response.try__2();
					} else {
						if (response.byte__2() != null) {
							returnCode = Integer.parseInt(response.byte__2());
							// Server error codes outside the configured set are collapsed to
							// -999999.
							if (!Configuration.orpErrors.contains(returnCode)) {
								returnCode = -999999;
							}
							responseErrorText = response.case__2();
						} else {
							// When there is no error code, a non-null body gives -999997. A known
							// HTTP status is also required; an unknown one turns the code into
							// -999999.
							if (response.if__3().contains("")) returnCode = -999997;
							if (response.char__2() != null) {
								if (!Configuration.orpHttpErrors.contains(response.char__2())) {
									returnCode = -999999;
								}
							}
							responseErrorText = Localization.getString("error.response.unknown_response_state");
						}
						// Any failure falls back to the barcode computed locally from the request,
						// so the caller always receives one.
						receiptBarCode = FiscalResponse.do__5(request.for__3, identity.getOrganizationUnit().getCashRegisterCode(), requestData.for__3, requestData.int__2, requestData.do__4);
					}
	
					result = new FiscalResponse(
							returnCode,
							response.new__2(),
							response.int__2(),
							response.try__2(),
							receiptBarCode,
							response.do__4(),
							response.if__3(),
							responseErrorText,
							transactionIdRef,
							requestData.int__2,
							requestData.for__3
						);
				} catch (ConnectException e) {
					LOG.debug("EKasaServer.sendToServer()", e);
					receiptBarCode = FiscalResponse.do__5(request.for__3, identity.getOrganizationUnit().getCashRegisterCode(), requestData.for__3, requestData.int__2, requestData.do__4);
					result = new FiscalResponse(
							-999999,
							request.for__3,
							request.if__3,
							null,
							receiptBarCode,
							request.do__4,
							null,
							Localization.getString("error.response.timeout"),
							transactionIdRef,
							requestData.int__2,
							requestData.for__3
						);
				} catch (SocketTimeoutException e) {
					LOG.debug("EKasaServer.sendToServer()", e);
					receiptBarCode = FiscalResponse.do__5(request.for__3, identity.getOrganizationUnit().getCashRegisterCode(), requestData.for__3, requestData.int__2, requestData.do__4);
					result = new FiscalResponse(
							-999999,
							request.for__3,
							request.if__3,
							null,
							receiptBarCode,
							request.do__4,
							null,
							Localization.getString("error.response.timeout"),
							transactionIdRef,
							requestData.int__2,
							requestData.for__3
						);
				} catch (UnknownHostException e) {
					LOG.debug("EKasaServer.sendToServer()", e);
					receiptBarCode = FiscalResponse.do__5(request.for__3, identity.getOrganizationUnit().getCashRegisterCode(), requestData.for__3, requestData.int__2, requestData.do__4);
					result = new FiscalResponse(
							-999999,
							request.for__3,
							request.if__3,
							null,
							receiptBarCode,
							request.do__4,
							null,
							Localization.getString("error.response.timeout"),
							transactionIdRef,
							requestData.int__2,
							requestData.for__3
						);
				} catch (NoRouteToHostException e) {
					LOG.debug("EKasaServer.sendToServer()", e);
					receiptBarCode = FiscalResponse.do__5(request.for__3, identity.getOrganizationUnit().getCashRegisterCode(), requestData.for__3, requestData.int__2, requestData.do__4);
					result = new FiscalResponse(
							-999999,
							request.for__3,
							request.if__3,
							null,
							receiptBarCode,
							request.do__4,
							null,
							Localization.getString("error.response.timeout"),
							transactionIdRef,
							requestData.int__2,
							requestData.for__3
						);
				} catch (SSLHandshakeException e) {
					LOG.debug("EKasaServer.sendToServer()", e);
					receiptBarCode = FiscalResponse.do__5(request.for__3, identity.getOrganizationUnit().getCashRegisterCode(), requestData.for__3, requestData.int__2, requestData.do__4);
					result = new FiscalResponse(
							-999999,
							request.for__3,
							request.if__3,
							null,
							receiptBarCode,
							request.do__4,
							null,
							Localization.getString("error.response.timeout"),
							transactionIdRef,
							requestData.int__2,
							requestData.for__3
						);
				} catch (Exception e) {
					LOG.debug("EKasaServer.sendToServer()", e);
					receiptBarCode = FiscalResponse.do__5(request.for__3, identity.getOrganizationUnit().getCashRegisterCode(), requestData.for__3, requestData.int__2, requestData.do__4);
					result = new FiscalResponse(
							-999999,
							request.for__3,
							request.if__3,
							null,
							receiptBarCode,
							request.do__4,
							null,
							e.getMessage(),
							transactionIdRef,
							requestData.int__2,
							requestData.for__3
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
						result.if__3, 
						result.for__3, 
						result.int__2, 
						result.new__2,
						result.else__2,
						result.goto__2
					);
				this.ppek.invokeEventDocumentSend(uuid, transactionId, transactionId, message.getUUID(),
						result.do__4, false, paragonCopy, ri, EVENT_TYPE.SEND_FINISHED);
			} else if (requestObject instanceof root.if_.LocationRegistration) {
				requestType = ReceiptRequest.RequestType.LOCATION;
				root.if_.LocationRegistration requestData = (root.if_.LocationRegistration) requestObject;
				// Location timestamps come from a different field than receipt timestamps. A
				// location has no request ID and its barcode is always empty.
				requestTimestamp = root.for_.ReceiptXml.do__9(requestData.goto__2);
				if (correctionTransactionStatus != null) {
					requestCopies = correctionTransactionStatus.break_ + 1;
					transactionIdRef = correctionTransactionStatus.case__2;
					chduTransactionIdRef = correctionTransactionStatus.int__2;
				}
				// Location requests carry the copy count and identity too, set before signing just
				// as for receipts.
				requestData.long__2 = String.valueOf(requestCopies);
				requestData.do__4 = identity.getDic();
				requestData.if__3 = identity.getOrganizationUnit().getCashRegisterCode();

				root.do_.EkasaRequest request = requestObject.if__3(sfsClient);
				
				requestFin = new ReceiptRequest(
						requestType,
						requestTimestamp,
						null,
						request.do__4,
						"",
						paragonCopy,
						requestUnsendData,
						chduTransactionIdRef,
						transactionIdRef,
						message.getUUID(),
						requestCopies
					);
				
				sk.renbelix.ekasask.chdu.ChduConnection chduDevice = ppek.getCHDU(uuid);
				chduDevice.do__10(new sk.renbelix.ekasask.chdu.CHDUTransaction(
						sk.renbelix.ekasask.chdu.CHDUTransaction.TransactionType.SFS_REQUEST,
						transactionId,
						requestFin.long__2()
					));
	
				receiptBarCode = "";
	
				// Unlike the receipt path, no pending status is stored before a location send; the
				// only status write happens after the result is known.
				this.ppek.invokeEventDocumentSend(uuid, transactionId, transactionId, message.getUUID(),
						0, false, paragonCopy, null, EVENT_TYPE.SEND_START);
				try {
					ItemData response = requestObject.do__4(sfsClient);
	
					String responseErrorText = null;
					int returnCode = 0;
					// For locations a missing error code always gives -999997 first, before the
					// HTTP status check. Server codes are not filtered against the configured set.
					if (!response.for__3().equalsIgnoreCase("success")) {
						if (response.byte__2() != null) {
							returnCode = Integer.parseInt(response.byte__2());
							responseErrorText = response.case__2();
						} else {
							returnCode = -999997;
							if (response.char__2() != null) {
								if (!Configuration.orpHttpErrors.contains(response.char__2())) {
									returnCode = -999999;
								}
							}
							responseErrorText = Localization.getString("error.response.unknown_response_state");
						}
					}
	
					result = new FiscalResponse(
							returnCode,
							response.new__2(),
							response.int__2(),
							response.try__2(),
							receiptBarCode,
							response.do__4(),
							response.if__3(),
							responseErrorText,
							transactionIdRef,
							"",
							requestData.goto__2
						);
				} catch (ConnectException e) {
					LOG.debug("EKasaServer.sendToServer()", e);
					result = new FiscalResponse(
							-999999,
							request.for__3,
							request.if__3,
							null,
							"",
							request.do__4,
							null,
							Localization.getString("error.response.timeout"),
							transactionIdRef,
							"",
							requestData.goto__2
						);
				} catch (SocketTimeoutException e) {
					LOG.debug("EKasaServer.sendToServer()", e);
					result = new FiscalResponse(
							-999999,
							request.for__3,
							request.if__3,
							null,
							"",
							request.do__4,
							null,
							Localization.getString("error.response.timeout"),
							transactionIdRef,
							"",
							requestData.goto__2
						);
				} catch (UnknownHostException e) {
					LOG.debug("EKasaServer.sendToServer()", e);
					result = new FiscalResponse(
							-999999,
							request.for__3,
							request.if__3,
							null,
							"",
							request.do__4,
							null,
							Localization.getString("error.response.timeout"),
							transactionIdRef,
							"",
							requestData.goto__2
						);
				} catch (NoRouteToHostException e) {
					LOG.debug("EKasaServer.sendToServer()", e);
					result = new FiscalResponse(
							-999999,
							request.for__3,
							request.if__3,
							null,
							"",
							request.do__4,
							null,
							Localization.getString("error.response.timeout"),
							transactionIdRef,
							"",
							requestData.goto__2
						);
				} catch (SSLHandshakeException e) {
					LOG.debug("EKasaServer.sendToServer()", e);
					result = new FiscalResponse(
							-999999,
							request.for__3,
							request.if__3,
							null,
							"",
							request.do__4,
							null,
							Localization.getString("error.response.timeout"),
							transactionIdRef,
							"",
							requestData.goto__2
						);
				} catch (Exception e) {
					LOG.debug("EKasaServer.sendToServer()", e);
					result = new FiscalResponse(
							-999999,
							request.for__3,
							request.if__3,
							null,
							"",
							request.do__4,
							null,
							e.getMessage(),
							transactionIdRef,
							"",
							requestData.goto__2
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
						result.if__3, 
						result.for__3, 
						result.int__2, 
						result.new__2,
						result.else__2,
						result.goto__2
					);
				this.ppek.invokeEventDocumentSend(uuid, transactionId, transactionId, message.getUUID(),
						result.do__4, false, paragonCopy, ri, EVENT_TYPE.SEND_FINISHED);
			} else {
				throw new EKasaException(5L);
			}
			
			// Final status write for both kinds. It carries the result code and the response
			// identifier, so it supersedes the pending receipt status.
			ReceiptData[] trStatuses;
			if (correctionTransactionStatus == null) {
				trStatuses = new ReceiptData[] {
					new ReceiptData(
							chduSn,
							requestType,
							result.try__2,
							message.getUUID(),
							transactionId,
							result.do__4,
							transactionId,
							null,
							null,
							receiptBarCode,
							requestFin.try__2,
							requestUnsendData,
							requestTimestamp,
							requestID,
							requestCopies
						)
					};
			} else {
				correctionTransactionStatus.byte__2 = transactionId;
				trStatuses = new ReceiptData[] {
					correctionTransactionStatus,
					new ReceiptData(
							chduSn,
							requestType,
							result.try__2,
							message.getUUID(),
							transactionId,
							result.do__4,
							transactionIdRef,
							chduTransactionIdRef,
							null,
							receiptBarCode,
							requestFin.try__2,
							requestUnsendData,
							requestTimestamp,
							requestID,
							requestCopies
						)
					};
			}
			this.ppek.getDb(uuid).do__15(trStatuses);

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
	 * Resends a stored request, receipt or location, with a new transaction ID. The new status
	 * links to the original through the status passed in.
	 */
	public final FiscalResponse resendToServer(UUID uuid, String transactionId, ReceiptRequest originRequest, ReceiptData ts) throws EKasaException {
		if (!uuid.equals(this.boundUuid)) {
			throw new EKasaException(6L);
		}
		
		sk.renbelix.chdu.parameter.ChduContext config = this.ppek.getChduConfiguration$5d57a62(uuid);
		// Unlike the first send, the configuration object itself is checked for null here.
		if (config == null) throw new EKasaException(10L);
		
		if (config.do__5() == null) throw new EKasaException(10L);
		sk.renbelix.ekasask.PPEKKAuthentication auth = config.for__3();
		if (auth == null) throw new EKasaException(22L);
		final AuthenticationData authentication = auth.if__3;
		if (authentication == null) throw new EKasaException(22L);
		final String password = auth.do__4;
		if (password == null) throw new EKasaException(29L);
		
		sk.renbelix.ekasask.PPEKKIdentity ident = config.if__3();
		if (ident == null) throw new EKasaException(28L);
		final IdentityData identity = ident.do__4;
		if (identity == null) throw new EKasaException(28L);
		// Keystore changed
		if (sfsClient == null || 
				!authentication.equals(lastAuthentication) ||
				!password.equals(lastPassword)) {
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
				int resendTimeout = Configuration.getResendTimeout();
				// The resend timeout has its own setting but the same 2000 floor.
				sfsClient.long__2 = resendTimeout < 2000 ? 2000 : resendTimeout;
				sfsClient.goto__2 = false;
				lastAuthentication = authentication;
				lastPassword = password;
			} catch (Exception e) {
				LOG.debug("EKasaServer.resendToServer()", e);
				throw new EKasaException(19L, e);
			}
		}

		try {
			FiscalResponse result = null;

			String originTransactionId = ts.case__2;
			root.do_.EkasaRequest request;
			String receiptBarCode;
			int requestCount;
			ReceiptRequest requestFin;

			if (originRequest.do__4 == ReceiptRequest.RequestType.RECEIPT) {
				// Each resend increments the stored copy count; an original count of 1 is sent as
				// 2.
				requestCount = originRequest.else__2 + 1;
				
				// The request is rebuilt from its stored form. Copy count and identity are then
				// overwritten with current values before it is signed again.
				root.for_.do_ requestData = root.for_.do_.do__5(originRequest.int__2);
				requestData.float_ = String.valueOf(requestCount);
				requestData.short_ = root.for_.ReceiptXml.do__10(config.do__5().super_);
				requestData.byte__2 = identity.getDic();
				requestData.case__2 = identity.getIcdph();
				requestData.char__2 = identity.getIco();
				requestData.long__2 = identity.getOrganizationUnit().getCashRegisterCode();
				
				Date requestTimestamp = root.for_.ReceiptXml.do__9(requestData.for__3);
				String requestID = requestData.int__2;

				request = requestData.if__3(sfsClient);

				receiptBarCode = FiscalResponse.do__5(
						request.for__3, 
						identity.getOrganizationUnit().getCashRegisterCode(), 
						requestData.for__3, 
						requestData.int__2, 
						requestData.do__4
					);
				
				ReceiptRequest.RequestType requestType = ReceiptRequest.RequestType.RECEIPT;
							
				requestFin = new ReceiptRequest(
						requestType,
						requestTimestamp,
						requestID,
						request.do__4,
						receiptBarCode,
						originRequest.try__2,
						originRequest.byte__2,
						ts.int__2,
						originTransactionId,
						originRequest.goto__2,
						requestCount
					);
				
				sk.renbelix.ekasask.chdu.ChduConnection chdu = ppek.getCHDU(uuid);
				chdu.do__10(new sk.renbelix.ekasask.chdu.CHDUTransaction(
						sk.renbelix.ekasask.chdu.CHDUTransaction.TransactionType.SFS_REQUEST,
						transactionId,
						requestFin.long__2()
					));
				// The earlier status is redirected to the new transaction ID before both are
				// stored as the pending record with code -999999.
				ts.byte__2 = transactionId;
				ReceiptData[] trStatuses = new ReceiptData[] {
						ts,
						new ReceiptData(
								ts.do__4,
								originRequest.do__4,
								request.do__4,
								originRequest.goto__2,
								transactionId,
								-999999,
								originTransactionId,
								ts.int__2,
								null,
								null,
								null,
								null,
								ts.long__2,
								ts.this__2,
								requestCount
							)
					};
				this.ppek.getDb(uuid).do__15(trStatuses);
				this.ppek.invokeEventDocumentSend(uuid, transactionId, transactionId, originRequest.goto__2,
						0, false, originRequest.try__2, null, EVENT_TYPE.SEND_START);
				try {
					ItemData response = requestData.do__4(sfsClient);

					String responseErrorText = null;
					int returnCode = 0;
					// Unlike the first send, resend error codes are kept as reported and are not
					// filtered against the configured set.
					if (response.for__3().equalsIgnoreCase("success")) {
						receiptBarCode = response.try__2();
					} else {
						if (response.byte__2() != null) {
							returnCode = Integer.parseInt(response.byte__2());
							responseErrorText = response.case__2();
						} else {
							returnCode = -999997;
							if (response.char__2() != null) {
								if (!Configuration.orpHttpErrors.contains(response.char__2())) {
									returnCode = -999999;
								}
							}
							responseErrorText = Localization.getString("error.response.unknown_response_state");
						}
						
						receiptBarCode = FiscalResponse.do__5(
								request.for__3, 
								identity.getOrganizationUnit().getCashRegisterCode(), 
								requestData.for__3, 
								requestData.int__2, 
								requestData.do__4
							);
					}

					result = new FiscalResponse(
							returnCode,
							response.new__2(),
							response.int__2(),
							response.try__2(),
							receiptBarCode,
							response.do__4(),
							response.if__3(),
							responseErrorText,
							originTransactionId,
							requestData.int__2,
							requestData.for__3
						);
				} catch (ConnectException e) {
					LOG.debug("EKasaServer.resendToServer()", e);
					result = new FiscalResponse(
							-999999,
							request.for__3,
							request.if__3,
							null,
							FiscalResponse.do__5(request.for__3, identity.getOrganizationUnit().getCashRegisterCode(), requestData.for__3, requestData.int__2, requestData.do__4),
							request.do__4,
							null,
							Localization.getString("error.response.timeout"),
							originTransactionId,
							requestData.int__2,
							requestData.for__3
						);
				} catch (UnknownHostException e) {
					LOG.debug("EKasaServer.resendToServer()", e);
					result = new FiscalResponse(
							-999999,
							request.for__3,
							request.if__3,
							null,
							FiscalResponse.do__5(request.for__3, identity.getOrganizationUnit().getCashRegisterCode(), requestData.for__3, requestData.int__2, requestData.do__4),
							request.do__4,
							null,
							Localization.getString("error.response.timeout"),
							originTransactionId,
							requestData.int__2,
							requestData.for__3
						);
				} catch (NoRouteToHostException e) {
					LOG.debug("EKasaServer.resendToServer()", e);
					result = new FiscalResponse(
							-999999,
							request.for__3,
							request.if__3,
							null,
							FiscalResponse.do__5(request.for__3, identity.getOrganizationUnit().getCashRegisterCode(), requestData.for__3, requestData.int__2, requestData.do__4),
							request.do__4,
							null,
							Localization.getString("error.response.timeout"),
							originTransactionId,
							requestData.int__2,
							requestData.for__3
						);
				} catch (SSLHandshakeException e) {
					LOG.debug("EKasaServer.sendToServer()", e);
					result = new FiscalResponse(
							-999999,
							request.for__3,
							request.if__3,
							null,
							FiscalResponse.do__5(request.for__3, identity.getOrganizationUnit().getCashRegisterCode(), requestData.for__3, requestData.int__2, requestData.do__4),
							request.do__4,
							null,
							Localization.getString("error.response.timeout"),
							originTransactionId,
							requestData.int__2,
							requestData.for__3
						);
				} catch (SocketTimeoutException e) {
					LOG.debug("EKasaServer.resendToServer()", e);
					result = new FiscalResponse(
							-999999,
							request.for__3,
							request.if__3,
							null,
							FiscalResponse.do__5(request.for__3, identity.getOrganizationUnit().getCashRegisterCode(), requestData.for__3, requestData.int__2, requestData.do__4),
							request.do__4,
							null,
							Localization.getString("error.response.timeout"),
							originTransactionId,
							requestData.int__2,
							requestData.for__3
						);
				} catch (Exception e) {
					LOG.debug("EKasaServer.resendToServer()", e);
					result = new FiscalResponse(
							-999999,
							request.for__3,
							request.if__3,
							null,
							FiscalResponse.do__5(request.for__3, identity.getOrganizationUnit().getCashRegisterCode(), requestData.for__3, requestData.int__2, requestData.do__4),
							request.do__4,
							null,
							e.getMessage(),
							originTransactionId,
							requestData.int__2,
							requestData.for__3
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
						result.if__3, 
						result.for__3, 
						result.int__2, 
						result.new__2,
						result.else__2,
						result.goto__2
					);
				this.ppek.invokeEventDocumentSend(uuid, transactionId, transactionId, originRequest.goto__2,
						result.do__4, false, originRequest.try__2, ri, EVENT_TYPE.SEND_FINISHED);
			} else if (originRequest.do__4 == ReceiptRequest.RequestType.LOCATION) {
				requestCount = originRequest.else__2 + 1;
				
				root.if_.LocationRegistration requestData = root.if_.LocationRegistration.do__5(originRequest.int__2);
				requestData.long__2 = String.valueOf(requestCount);
				requestData.do__4 = identity.getDic();
				requestData.if__3 = identity.getOrganizationUnit().getCashRegisterCode();

				Date requestTimestamp = root.for_.ReceiptXml.do__9(requestData.goto__2);

				request = requestData.if__3(sfsClient);

				receiptBarCode = "";
				
				ReceiptRequest.RequestType requestType = ReceiptRequest.RequestType.LOCATION;
				
				requestFin = new ReceiptRequest(
						requestType,
						requestTimestamp,
						null,
						request.do__4,
						receiptBarCode,
						originRequest.try__2,
						originRequest.byte__2,
						ts.int__2,
						originTransactionId,
						originRequest.goto__2,
						requestCount
					);
				
				sk.renbelix.ekasask.chdu.ChduConnection chdu = ppek.getCHDU(uuid);
				chdu.do__10(new sk.renbelix.ekasask.chdu.CHDUTransaction(
						sk.renbelix.ekasask.chdu.CHDUTransaction.TransactionType.SFS_REQUEST,
						transactionId,
						requestFin.long__2()
					));

				// As on the first send, no pending status is stored for a location resend before
				// it is sent.
				this.ppek.invokeEventDocumentSend(uuid, transactionId, transactionId, originRequest.goto__2,
						0, false, originRequest.try__2, null, EVENT_TYPE.SEND_START);
				try {
					ItemData response = requestData.do__4(sfsClient);

					String responseErrorText = null;
					int returnCode = 0;
					if (!response.for__3().equalsIgnoreCase("success")) {
						if (response.byte__2() != null) {
							returnCode = Integer.parseInt(response.byte__2());
							responseErrorText = response.case__2();
						} else {
							returnCode = -999997;
							if (response.char__2() != null) {
								if (!Configuration.orpHttpErrors.contains(response.char__2())) {
									returnCode = -999999;
								}
							}
							responseErrorText = Localization.getString("error.response.unknown_response_state");
						}
					}

					result = new FiscalResponse(
							returnCode,
							response.new__2(),
							response.int__2(),
							response.try__2(),
							receiptBarCode,
							response.do__4(),
							response.if__3(),
							responseErrorText,
							originTransactionId,
							"",
							requestData.goto__2
						);
				} catch (ConnectException e) {
					LOG.debug("EKasaServer.resendToServer()", e);
					result = new FiscalResponse(
							-999999,
							request.for__3,
							request.if__3,
							null,
							receiptBarCode,
							request.do__4,
							null,
							Localization.getString("error.response.timeout"),
							originTransactionId,
							"",
							requestData.goto__2
						);
				} catch (NoRouteToHostException e) {
					LOG.debug("EKasaServer.resendToServer()", e);
					result = new FiscalResponse(
							-999999,
							request.for__3,
							request.if__3,
							null,
							receiptBarCode,
							request.do__4,
							null,
							Localization.getString("error.response.timeout"),
							originTransactionId,
							"",
							requestData.goto__2
						);
				} catch (SSLHandshakeException e) {
					LOG.debug("EKasaServer.resendToServer()", e);
					result = new FiscalResponse(
							-999999,
							request.for__3,
							request.if__3,
							null,
							receiptBarCode,
							request.do__4,
							null,
							Localization.getString("error.response.timeout"),
							originTransactionId,
							"",
							requestData.goto__2
						);
				} catch (UnknownHostException e) {
					LOG.debug("EKasaServer.resendToServer()", e);
					result = new FiscalResponse(
							-999999,
							request.for__3,
							request.if__3,
							null,
							receiptBarCode,
							request.do__4,
							null,
							Localization.getString("error.response.timeout"),
							originTransactionId,
							"",
							requestData.goto__2
						);
				} catch (SocketTimeoutException e) {
					LOG.debug("EKasaServer.resendToServer()", e);
					result = new FiscalResponse(
							-999999,
							request.for__3,
							request.if__3,
							null,
							receiptBarCode,
							request.do__4,
							null,
							Localization.getString("error.response.timeout"),
							originTransactionId,
							"",
							requestData.goto__2
						);
				} catch (Exception e) {
					LOG.debug("EKasaServer.resendToServer()", e);
					result = new FiscalResponse(
							-999999,
							request.for__3,
							request.if__3,
							null,
							receiptBarCode,
							request.do__4,
							null,
							e.getMessage(),
							originTransactionId,
							"",
							requestData.goto__2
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
						result.if__3, 
						result.for__3, 
						result.int__2, 
						result.new__2,
						result.else__2,
						result.goto__2
					);
				this.ppek.invokeEventDocumentSend(uuid, transactionId, transactionId, originRequest.goto__2,
						result.do__4, false, originRequest.try__2, ri, EVENT_TYPE.SEND_FINISHED);
			} else {
				throw new EKasaException(5L);
			}
			// The status recorded after the send links to the original transaction ID taken from
			// the stored status. Barcode and offline text are left null here.
			ts.byte__2 = transactionId;
			ReceiptData[] trStatuses = new ReceiptData[] {
				ts,
				new ReceiptData(
						ts.do__4,
						originRequest.do__4,
						request.do__4,
						originRequest.goto__2,
						transactionId,
						result.do__4,
						ts.case__2,
						ts.int__2,
						null,
						null,
						null,
						null,
						ts.long__2,
						ts.this__2,
						requestCount
					)
				};
				this.ppek.getDb(uuid).do__15(trStatuses);
			return result;
		} catch (Exception e) {
			LOG.debug("EKasaServer.resendToServer()", e);
			throw new EKasaException(19L, e);
		}
	}
	
	/**
	 * Builds the plain-text summary kept with a request for offline use. Location requests give a
	 * single semicolon-separated line; receipts give a multi-line layout.
	 */
	private static String getUnsendDataMessage(sk.renbelix.chdu.parameter.ChduContext conf, Signer request, EKasaServerMessageInterface command) throws EKasaException {
		StringBuilder sb = new StringBuilder();
		if (request instanceof root.if_.LocationRegistration) {
			root.if_.LocationRegistration reg = (root.if_.LocationRegistration) request;
			// Null location fields are written as empty so the separators stay in fixed positions.
			// The second value after the space is appended only when the first is present and not
			// empty.
			sb.append((reg.case__2 == null) ? "" : reg.case__2).append(";").append((reg.char__2 == null) ? "" : reg.char__2).append(";").append((reg.int__2 == null) ? "" : reg.int__2);
			if (reg.new__2 != null && !reg.new__2.equals("")) {
				sb.append(" ").append(reg.new__2);
				if (reg.try__2 != null && !reg.try__2.equals("")) {
					sb.append("/").append(reg.try__2);
				}
			}
			sb.append(",").append((reg.byte__2 == null) ? "" : reg.byte__2).append(" ").append((reg.for__3 == null) ? "" : reg.for__3).append(";").append((reg.else__2 == null) ? "" : reg.else__2);
		} else if (request instanceof root.for_.do_){
			root.for_.do_ rec = (root.for_.do_) request;
			// The heading depends on the document type. An unmatched type gets no heading, and the
			// request ID line follows in every case.
			if (rec.class_.equals("ND")) {
				sb.append("NEPLATNÝ DOKLAD").append("\n");
			} else if (rec.class_.equals("VK")) {
				sb.append("VKLAD").append("\n");
			} else if (rec.class_.equals("VY")) {
				sb.append("VÝBER").append("\n");
			} else if (rec.class_.equals(Receipt.do__5)) {
				sb.append("POKLADNIÈNÝ DOKLAD").append("\n");
			} else if (rec.class_.equals("UF")) {
				sb.append("ÚHRADA FAKTÚRY").append("\n").append(rec.new__2).append("\n");
			}
			sb.append(rec.int__2).append("\n");
			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy;HH:mm:ss"); 
			try {
				// A timestamp that cannot be parsed is written raw, or empty when null, so summary
				// building never fails on a bad date.
				sb.append(sdf.format(root.for_.ReceiptXml.do__9(rec.for__3)));
			} catch (Exception e) {
				LOG.debug("EKasaServer.getUnsendDataMessage", e);
				sb.append((rec.for__3 == null) ? "" : rec.for__3);
			}
			sb.append("\n");
			if (rec.else__2 != null && !rec.else__2.equals("")) {
				sb.append(rec.else__2).append("\n");
			}
			if (rec.super_ != null) {
				for (root.for_.do_.Item item : rec.super_) {
					sb.append(item.do__4).append(";").append(item.if__3).append(";").append(item.int__2).append(";").append(item.try__2).append(";").
						append(item.for__3).append(";").append((item.new__2 == null) ? "" : item.new__2).append("\n");
				}
			}
			// For type "VY" a leading minus sign is dropped, so "-12.50" is printed as "12.50".
			// Other types are printed unchanged.
			if (rec.class_.equals("VY")
				&& rec.do__4.length() > 0) {
				if (rec.do__4.charAt(0) == '-') {
					sb.append(rec.do__4.substring(1));
				} else {
					sb.append(rec.do__4);
					}
			} else {
				sb.append(rec.do__4);
			}
			sb.append("\n");
			// The tax table text depends on the command type. For the third type it is appended
			// without a null check, so a null value prints as "null".
			if (command instanceof Receipt) {
				String ftx = ((Receipt) command).for__4(conf).getVatTableText();
				if (ftx != null) {
					sb.append(((Receipt) command).for__4(conf).getVatTableText());
				}
			} else if (command instanceof InvalidReceipt) {
				String ftx = ((InvalidReceipt) command).for__4(conf).getVatTableText();
				if (ftx != null) {
					sb.append(ftx);
				}
			} else if (command instanceof CorrectHelper) {
				sb.append(((CorrectHelper) command).getVatTableText());
			}
			// The trailing date and reference line appears only when the reference is not empty,
			// and it uses the same date fallback as above.
			if (rec.try__2 != null && !rec.try__2.equals("")) {
				try {
					sb.append(sdf.format(root.for_.ReceiptXml.do__9(rec.if__3)));
				} catch (Exception e) {
					LOG.debug("EKasaServer.getUnsendDataMessage", e);
					sb.append((rec.if__3 == null) ? "" : rec.if__3);
				}
				sb.append(";").append(rec.try__2);
			}
		}
		return sb.toString();
	}
}
