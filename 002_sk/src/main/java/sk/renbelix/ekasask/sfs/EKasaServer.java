/*
 * Sends a receipt or a location record to the SFS server through the com.briritro.ekasa library
 * and records each attempt in the CHDU and in the database. sendToServer builds the request from a
 * new message, and resendToServer rebuilds it from a stored SfsDataRequest. Both follow the same
 * order: check the setup data, build or reuse the cached Configuration, prepare the signed
 * request, store it as an SFS_REQUEST ChduTransaction, send it, and turn the server answer or the
 * network failure into an EKasaReturn. Both end by writing linked TransactionStatus rows. The
 * cached Configuration and the credentials it was built from are the only state shared between
 * calls.
 */
package sk.renbelix.ekasask.sfs;

import com.briritro.ekasa.Configuration;
import com.briritro.ekasa.PreparedRequest;
import com.briritro.ekasa.RequestObject;
import com.briritro.ekasa.ResponseObject;
import com.briritro.ekasa.location.Location;
import com.briritro.ekasa.receipt.Receipt;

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

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.ErrorListenerInterface;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.PPEKKAuthentication;
import sk.renbelix.ekasask.PPEKKConfiguration;
import sk.renbelix.ekasask.PPEKKIdentity;
import sk.renbelix.ekasask.PPEKKSetup;
import sk.renbelix.ekasask.chdu.ChduTransaction;
import sk.renbelix.ekasask.chdu.SfsDataRequest;
import sk.renbelix.ekasask.command.CorrectHelper;
import sk.renbelix.ekasask.command.EKasaServerMessageInterface;
import sk.renbelix.ekasask.command.InvalidReceipt;
import sk.renbelix.ekasask.db.TransactionStatus;
import sk.renbelix.ekasask.localization.Localization;
import sk.renbelix.ekasask.utils.EKasaXML;
import sk.renbelix.ekasask.xmlparser.AuthenticationData;
import sk.renbelix.ekasask.xmlparser.IdentityData;

/**
 * Has a private constructor, so instances come only from getInstance, and each instance keeps its
 * own Configuration cache.
 */
public final class EKasaServer {

	private static final Logger logger = LoggerManager.getLogger(EKasaServer.class.getName());

	/**
	 * The instance serves only this uuid; both public methods throw code 6 when called with any
	 * other uuid.
	 */
	private UUID uuid;
	private PPEKK ppekk;

	/**
	 * Stays null until the first successful keystore load, and is rebuilt whenever the
	 * authentication data or the password differs from the two fields below.
	 */
	private Configuration configuration = null;
	/**
	 * Together with password, records the credentials the cached configuration was built from; the
	 * rebuild check compares them with equals.
	 */
	private AuthenticationData authentication = null;
	private String password = null;

	private EKasaServer(PPEKK ppekk, UUID uuid) {
		this.ppekk = ppekk;
		this.uuid = uuid;
	}

	/**
	 * Returns a new object on every call, so the cached configuration lasts only as long as the
	 * caller keeps the returned instance.
	 */
	public static EKasaServer getInstance(PPEKK ppekk, UUID uuid) {
		return new EKasaServer(ppekk, uuid);
	}

	/**
	 * Handles the first send of a message, or a correction when correctionTransactionStatus is not
	 * null. A correction takes the receipt number, counter and origin id from that earlier status
	 * and uses its transaction id as the retry id. Server rejections and network failures come
	 * back as an EKasaReturn with a nonzero status. EKasaException is thrown only for missing
	 * setup data, a keystore or configuration failure, an unsupported request type, or an error
	 * outside the send itself.
	 */
	public EKasaReturn sendToServer(
		UUID uuid,
		TransactionStatus correctionTransactionStatus,
		String transactionId,
		EKasaServerMessageInterface message,
		byte[] paragonCopy
	) throws EKasaException {
		PPEKKSetup chduConfiguration = null;
		if (!uuid.equals(this.uuid)) throw new EKasaException(6);

		/*
		 * je konfigurácia načítaná z datového modulu?
		 */
		chduConfiguration = ppekk.getChduConfiguration(uuid);
		// The CHDU serial number is read first because both TransactionStatus rows written at the
		// end carry it; a null serial stops the call with code 41.
		String chduSn = ppekk.getCHDU(uuid).getSN();
		if (chduSn == null) throw new EKasaException(41);

		PPEKKConfiguration cfg = chduConfiguration.getConfiguration();
		if (cfg == null) throw new EKasaException(10);

		/*
		 * autentifikačné údaje sú načítané z datového modulu?
		 */
		PPEKKAuthentication auth = chduConfiguration.getAuthentication();
		if (auth == null) throw new EKasaException(22);
		// Authentication is checked at two levels, the holder and its data, and both give code 22;
		// a missing password gives code 29.
		AuthenticationData authentication = auth.getAuthentication();
		if (authentication == null) throw new EKasaException(22);

		String password = auth.getAuthenticationPassword();
		if (password == null) throw new EKasaException(29);

		/*
		 * údaje o prevádzkovej jednotke sú načítané z datového modulu?
		 */
		PPEKKIdentity ident = chduConfiguration.getIdentity();
		if (ident == null) throw new EKasaException(28);
		// The identity supplies DIC, IC DPH, ICO and the cash register code that are later written
		// into every request.
		IdentityData identity = ident.getIdentity();
		if (identity == null) throw new EKasaException(28);

		/*
		 * načítame konfiguráciu EKasaSask a pripravíme si autentifikačné údaje
		 */
		if (configuration == null || !authentication.equals(this.authentication) || !password.equals(this.password)) {
			try {
				// The keystore is read from the stored bytes using the type named in the
				// authentication data, and the same password both unlocks the keystore and goes to
				// Configuration for the certificate alias.
				ByteArrayInputStream stream = new ByteArrayInputStream(authentication.getKeystoreData());
				KeyStore keystore = KeyStore.getInstance(authentication.getKeyStoreType());
				keystore.load(stream, password.toCharArray());
				configuration = new Configuration(keystore,
												  authentication.getCertificateAlias(),
												  password,
												  ppekk.getSwId(),
												  sk.renbelix.ekasask.Configuration.getSfsUrl(),
												  sk.renbelix.ekasask.Configuration.getSfsPort());

				configuration.setDebug(false);
				final int timeout = sk.renbelix.ekasask.Configuration.getSendTimeout();
				// The send timeout has a floor of 2000: a configured 1500 becomes 2000, while 5000
				// is used unchanged.
				configuration.setTimeout(timeout < 2000 ? 2000 : timeout);
	
				/*
				 * uložíme dáta o aktuálnom certifikáte
				 */
				this.authentication = authentication;
				this.password = password;
				
			} catch (Exception e) {
				logger.debug("EKasaServer.sendToServer()", e);
				// Any failure while building, such as an unknown keystore type or a wrong
				// password, becomes code 19 with the original cause attached.
				throw new EKasaException(19, e);
			}
		}

		try {
			// The message turns itself into a library request object using the loaded setup; the
			// concrete class of that object decides which branch below runs.
			RequestObject requestObject = message.getSFSObject(chduConfiguration);
			// The plain-text summary is built from the request object before the identity fields
			// are overwritten. It is stored with the CHDU record and with the status row.
			String unsendReport = this.getUnsendDataMessage(chduConfiguration, requestObject, message);
			String originTransactionId = null;
			String retryTransactionId = null;
			EKasaReturn rVal = null;
			SfsDataRequest.RequestType requestType;
			int counter;
			Date createDate;
			String receiptNumber;
			String qrCode;
			SfsDataRequest sfsData;

			if (requestObject instanceof Receipt) {
				requestType = SfsDataRequest.RequestType.RECEIPT;
				Receipt receiptObject = (Receipt) requestObject;
				// A first send always has counter 1; a correction raises the stored counter by
				// one, so a status with counter 2 produces a request with counter 3.
				counter = 1;

				createDate = EKasaXML.parseDate(receiptObject.getCreateDate());
				// A correction keeps the receipt number of the earlier status for the stored
				// records; the request object itself keeps the number it was built with.
				if (correctionTransactionStatus == null) {
					receiptNumber = receiptObject.getReceiptNumber();
				} else {
					receiptNumber = correctionTransactionStatus.getReceiptNumber();
					counter = correctionTransactionStatus.getCounter() + 1;
					originTransactionId = correctionTransactionStatus.getOriginTransactionId();
					retryTransactionId = correctionTransactionStatus.getTransactionId();
				}

				// The counter and the identity fields are set from the loaded setup rather than
				// taken from the message. This must happen before prepareRequest so that they
				// become part of the prepared request.
				receiptObject.setCounter("" + counter);
				receiptObject.setException(EKasaXML.formatBoolean(chduConfiguration.getConfiguration().getException48()));
				receiptObject.setDic(identity.getDic());
				receiptObject.setIcDph(identity.getIcdph());
				receiptObject.setIco(identity.getIco());
				receiptObject.setCashRegisterCode(identity.getOrganizationUnit().getCashRegisterCode());

				// The prepared request supplies the OKP. The QR code is computed from it before
				// sending, so a QR code exists even when the server never answers.
				final PreparedRequest request = receiptObject.prepareRequest(configuration);

				qrCode = EKasaReturn.generQRCode(
					request.getOkp(),
					identity.getOrganizationUnit().getCashRegisterCode(),
					receiptObject.getCreateDate(),
					receiptObject.getReceiptNumber(),
					receiptObject.getAmount()
				);
				// The record holds everything resendToServer later reads back: type, date, receipt
				// number, prepared request text, QR code, paragon copy, summary text, retry and
				// origin ids, message uuid and counter.
				sfsData = new SfsDataRequest(
					requestType,
					createDate,
					receiptNumber,
					request.getRequest(),
					qrCode,
					paragonCopy,
					unsendReport,
					retryTransactionId,
					originTransactionId,
					message.getUUID(),
					counter
				);
				// The request is written to the CHDU under transactionId before the network call,
				// so it is already stored if the send fails or throws.
				final ChduTransaction chduTransaction = new ChduTransaction(ChduTransaction.TRANSACTION_TYPE.SFS_REQUEST, transactionId, sfsData.serialize());
				ppekk.getCHDU(uuid).setChduTransaction(chduTransaction);

				// väčšinu výnimiek zachytávame, čo je možné, obsluhujeme
				try {
					ResponseObject responseObject = requestObject.sendData(configuration);
					String errorMessage = null;
					int status = 0;

					// Only a status of "success", compared without regard to case, uses a QR code
					// built from the UID. Every other answer falls back to the OKP-based code.
					if (responseObject.getStatus().equalsIgnoreCase("success")) {
						qrCode = EKasaReturn.generQRCode(responseObject.getUID());
					} else {
						if (responseObject.getErrorCode() != null) {
							// A nonnumeric error code makes parseInt throw inside this try. The
							// general catch below then handles it, giving status -999999 with the
							// parse error's message.
							status = Integer.parseInt(responseObject.getErrorCode());
							errorMessage = responseObject.getErrorReason();
						} else {
							// A failed answer without any error code gets status -999997 and the
							// localized unknown-state text.
							status = -999997;
							errorMessage = Localization.getString("error.response.unknown_response_state");
						}

						qrCode = EKasaReturn.generQRCode(
							request.getOkp(),
							identity.getOrganizationUnit().getCashRegisterCode(),
							receiptObject.getCreateDate(),
							receiptObject.getReceiptNumber(),
							receiptObject.getAmount()
						);
					}

					// A status of 0 here means the server accepted the request; the OKP, PKP,
					// request and response texts come from the server's response object.
					rVal = new EKasaReturn(
						status,
						responseObject.getOkp(),
						responseObject.getPkp(),
						responseObject.getUID(),
						qrCode,
						responseObject.getRequest(),
						responseObject.getResponse(),
						errorMessage,
						originTransactionId,
						receiptObject.getReceiptNumber(),
						receiptObject.getCreateDate()
					);
				} catch(ConnectException e) {
					// A refused connection and the four network catches after it all give the same
					// result: status -999999, OKP, PKP and request text from the prepared request,
					// a null UID and response, and the localized timeout text.
					logger.debug("EKasaServer.sendToServer()", e);
					qrCode = EKasaReturn.generQRCode(
						request.getOkp(),
						identity.getOrganizationUnit().getCashRegisterCode(),
						receiptObject.getCreateDate(),
						receiptObject.getReceiptNumber(),
						receiptObject.getAmount()
					);
					rVal = new EKasaReturn(
						-999999,
						request.getOkp(),
						request.getPkp(),
						null,
						qrCode,
						request.getRequest(),
						null,
						Localization.getString("error.response.timeout"),
						originTransactionId,
						receiptObject.getReceiptNumber(),
						receiptObject.getCreateDate()
					);
				} catch(SocketTimeoutException e) {
					logger.debug("EKasaServer.sendToServer()", e);
					qrCode = EKasaReturn.generQRCode(
						request.getOkp(),
						identity.getOrganizationUnit().getCashRegisterCode(),
						receiptObject.getCreateDate(),
						receiptObject.getReceiptNumber(),
						receiptObject.getAmount()
					);
					rVal = new EKasaReturn(
						-999999,
						request.getOkp(),
						request.getPkp(),
						null,
						qrCode,
						request.getRequest(),
						null,
						Localization.getString("error.response.timeout"),
						originTransactionId,
						receiptObject.getReceiptNumber(),
						receiptObject.getCreateDate()
					);
				} catch(UnknownHostException e) {
					logger.debug("EKasaServer.sendToServer()", e);
					qrCode = EKasaReturn.generQRCode(
						request.getOkp(),
						identity.getOrganizationUnit().getCashRegisterCode(),
						receiptObject.getCreateDate(),
						receiptObject.getReceiptNumber(),
						receiptObject.getAmount()
					);
					rVal = new EKasaReturn(
						-999999,
						request.getOkp(),
						request.getPkp(),
						null,
						qrCode,
						request.getRequest(),
						null,
						Localization.getString("error.response.timeout"),
						originTransactionId,
						receiptObject.getReceiptNumber(),
						receiptObject.getCreateDate()
					);
				} catch(NoRouteToHostException e) {
					logger.debug("EKasaServer.sendToServer()", e);
					qrCode = EKasaReturn.generQRCode(
						request.getOkp(),
						identity.getOrganizationUnit().getCashRegisterCode(),
						receiptObject.getCreateDate(),
						receiptObject.getReceiptNumber(),
						receiptObject.getAmount()
					);
					rVal = new EKasaReturn(
						-999999,
						request.getOkp(),
						request.getPkp(),
						null,
						qrCode,
						request.getRequest(),
						null,
						Localization.getString("error.response.timeout"),
						originTransactionId,
						receiptObject.getReceiptNumber(),
						receiptObject.getCreateDate()
					);
				} catch(SSLHandshakeException e) {
					logger.debug("EKasaServer.sendToServer()", e);
					qrCode = EKasaReturn.generQRCode(
						request.getOkp(),
						identity.getOrganizationUnit().getCashRegisterCode(),
						receiptObject.getCreateDate(),
						receiptObject.getReceiptNumber(),
						receiptObject.getAmount()
					);
					rVal = new EKasaReturn(
						-999999,
						request.getOkp(),
						request.getPkp(),
						null,
						qrCode,
						request.getRequest(),
						null,
						Localization.getString("error.response.timeout"),
						originTransactionId,
						receiptObject.getReceiptNumber(),
						receiptObject.getCreateDate()
					);
				} catch(Exception e) {
					// Any other failure also gets status -999999, but carries the exception's own
					// message and is additionally reported to the configured error listener.
					logger.debug("EKasaServer.sendToServer()", e);
					qrCode = EKasaReturn.generQRCode(
						request.getOkp(),
						identity.getOrganizationUnit().getCashRegisterCode(),
						receiptObject.getCreateDate(),
						receiptObject.getReceiptNumber(),
						receiptObject.getAmount()
					);
					rVal = new EKasaReturn(
						-999999,
						request.getOkp(),
						request.getPkp(),
						null,
						qrCode,
						request.getRequest(),
						null,
						e.getMessage(),
						originTransactionId,
						receiptObject.getReceiptNumber(),
						receiptObject.getCreateDate()
					);

					// oznámenie chyby
					try {
						// A failure inside the listener is logged and swallowed, so it cannot
						// replace the EKasaReturn already built.
						ErrorListenerInterface eli = sk.renbelix.ekasask.Configuration.getErrorListener();
						if (eli != null)
							eli.errorException(e);
					} catch (Exception ex) {
						logger.fatal("", ex);
					}
				}

			} else if (requestObject instanceof Location) {
				// A location request has no receipt number and no QR code; both are stored as null
				// and "" respectively.
				requestType = SfsDataRequest.RequestType.LOCATION;
				Location locationObject = (Location) requestObject;
				createDate = EKasaXML.parseDate(locationObject.getCreateDate());
				counter = 1;
				receiptNumber = null;

				// A correction of a location changes only the counter and the chain ids; the
				// receipt number stays null.
				if (correctionTransactionStatus != null) {
					counter = correctionTransactionStatus.getCounter() + 1;
					originTransactionId = correctionTransactionStatus.getOriginTransactionId();
					retryTransactionId = correctionTransactionStatus.getTransactionId();
				}

				// Only the counter, DIC and cash register code are applied to a location, and they
				// must be set before prepareRequest.
				locationObject.setCounter("" + counter);
				locationObject.setDic(identity.getDic());
				locationObject.setCashRegisterCode(identity.getOrganizationUnit().getCashRegisterCode());
				final PreparedRequest request = requestObject.prepareRequest(configuration);
				sfsData = new SfsDataRequest(
					requestType,
					createDate,
					receiptNumber,
					request.getRequest(),
					"",
					paragonCopy,
					unsendReport,
					retryTransactionId,
					originTransactionId,
					message.getUUID(),
					counter
				);
				// As with receipts, the prepared location request is stored in the CHDU before the
				// send is attempted.
				ppekk.getCHDU(uuid).setChduTransaction(new ChduTransaction(ChduTransaction.TRANSACTION_TYPE.SFS_REQUEST, transactionId, sfsData.serialize()));
				qrCode = "";

				// väčšinu výnimiek zachytávame, čo je možné, obsluhujeme
				try {
					ResponseObject responseObject = requestObject.sendData(configuration);
					String errorMessage = null;
					int status = 0;

					// The status handling matches the receipt branch, but no QR code is generated,
					// whatever the outcome.
					if (!responseObject.getStatus().equalsIgnoreCase("success")) {
						if (responseObject.getErrorCode() != null) {
							status = Integer.parseInt(responseObject.getErrorCode());
							errorMessage = responseObject.getErrorReason();
						} else {
							status = -999997;
							errorMessage = Localization.getString("error.response.unknown_response_state");
						}
					}

					// The return carries an empty receipt number, and the create date comes from
					// the location object.
					rVal = new EKasaReturn(
						status,
						responseObject.getOkp(),
						responseObject.getPkp(),
						responseObject.getUID(),
						qrCode,
						responseObject.getRequest(),
						responseObject.getResponse(),
						errorMessage,
						originTransactionId,
						"",
						locationObject.getCreateDate()
					);
				} catch(ConnectException e) {
					// The network catches that follow give the same -999999 result as in the
					// receipt branch, with an empty QR code.
					logger.debug("EKasaServer.sendToServer()", e);
					rVal = new EKasaReturn(
						-999999,
						request.getOkp(),
						request.getPkp(),
						null,
						"",
						request.getRequest(),
						null,
						Localization.getString("error.response.timeout"),
						originTransactionId,
						"",
						locationObject.getCreateDate()
					);
				} catch(SocketTimeoutException e) {
					logger.debug("EKasaServer.sendToServer()", e);
					rVal = new EKasaReturn(
						-999999,
						request.getOkp(),
						request.getPkp(),
						null,
						"",
						request.getRequest(),
						null,
						Localization.getString("error.response.timeout"),
						originTransactionId,
						"",
						locationObject.getCreateDate()
					);
				} catch(UnknownHostException e) {
					logger.debug("EKasaServer.sendToServer()", e);
					rVal = new EKasaReturn(
						-999999,
						request.getOkp(),
						request.getPkp(),
						null,
						"",
						request.getRequest(),
						null,
						Localization.getString("error.response.timeout"),
						originTransactionId,
						"",
						locationObject.getCreateDate()
					);
				} catch(NoRouteToHostException e) {
					logger.debug("EKasaServer.sendToServer()", e);
					rVal = new EKasaReturn(
						-999999,
						request.getOkp(),
						request.getPkp(),
						null,
						"",
						request.getRequest(),
						null,
						Localization.getString("error.response.timeout"),
						originTransactionId,
						"",
						locationObject.getCreateDate()
					);
				} catch(SSLHandshakeException e) {
					logger.debug("EKasaServer.sendToServer()", e);
					rVal = new EKasaReturn(
						-999999,
						request.getOkp(),
						request.getPkp(),
						null,
						"",
						request.getRequest(),
						null,
						Localization.getString("error.response.timeout"),
						originTransactionId,
						"",
						locationObject.getCreateDate()
					);
				} catch(Exception e) {
					// Unlike the network catches, this one passes the exception's message through
					// and notifies the error listener.
					logger.debug("EKasaServer.sendToServer()", e);
					rVal = new EKasaReturn(
						-999999,
						request.getOkp(),
						request.getPkp(),
						null,
						"",
						request.getRequest(),
						null,
						e.getMessage(),
						originTransactionId,
						"",
						locationObject.getCreateDate()
					);

					// oznámenie chyby
					try {
						// Listener errors are logged only, leaving the location result intact.
						ErrorListenerInterface eli = sk.renbelix.ekasask.Configuration.getErrorListener();
						if (eli != null)
							eli.errorException(e);
					} catch (Exception ex) {
						logger.fatal("", ex);
					}
				}
			} else throw new EKasaException(5);

			// A first send writes one row whose origin id is its own transactionId, which starts a
			// chain. A correction writes two rows: the earlier status, now pointing to this
			// transaction, and the new row. For example, correcting T1 with T2 sets T1's next id
			// to T2 and gives T2 origin T1 and retry T1.
			TransactionStatus[] transactionStatuses;
			if (correctionTransactionStatus == null) {
				transactionStatuses = new TransactionStatus[] {
					new TransactionStatus(
						chduSn,
						requestType,
						rVal.getRequest(),
						message.getUUID(),
						transactionId,
						rVal.getStatus(),
						transactionId,
						null,
						null,
						qrCode,
						sfsData.getParagonCopyPrint(),
						unsendReport,
						createDate,
						receiptNumber,
						counter
					)
				};
			} else {
				// Linking the earlier row to the new transaction id is what lets the chain be
				// followed forward from the first attempt.
				correctionTransactionStatus.setNextTransactionId(transactionId);
				transactionStatuses = new TransactionStatus[] {
					correctionTransactionStatus,
					new TransactionStatus(
						chduSn,
						requestType,
						rVal.getRequest(),
						message.getUUID(),
						transactionId,
						rVal.getStatus(),
						originTransactionId,
						retryTransactionId,
						null,
						qrCode,
						sfsData.getParagonCopyPrint(),
						unsendReport,
						createDate,
						receiptNumber,
						counter
					)
				};
			}

			// Both rows go to the database in a single call, and only after the send outcome is
			// known.
			ppekk.getDb(uuid).setTransactionStatus(transactionStatuses);

			return rVal;
		} catch(EKasaException e) {
			logger.debug("EKasaServer.sendToServer()", e);
			throw e;
		} catch(Exception e) {
			logger.debug("EKasaServer.sendToServer()", e);
			throw new EKasaException(19, e);
		}
	}

	/**
	 * Rebuilds a stored request from its SfsDataRequest and sends it again under a new
	 * transactionId, chaining it to transactionStatus the same way a correction does. The setup
	 * checks and codes match sendToServer, except that a missing setup object here also gives code
	 * 10.
	 */
	public EKasaReturn resendToServer(
		UUID uuid,
		String transactionId,
		SfsDataRequest originRequest,
		TransactionStatus transactionStatus
	) throws EKasaException {
		PPEKKSetup setup = null;
		if (!uuid.equals(this.uuid)) throw new EKasaException(6);

		/*
		 * je konfigurácia načítaná z datového modulu?
		 */
		setup = ppekk.getChduConfiguration(uuid);
		if (setup == null) throw new EKasaException(10);
		if (setup.getConfiguration() == null) throw new EKasaException(10);

		/*
		 * autentifikačné údaje sú načítané z datového modulu?
		 */
		PPEKKAuthentication auth = setup.getAuthentication();
		if (auth == null) throw new EKasaException(22);
		AuthenticationData authentication = auth.getAuthentication();
		if (authentication == null) throw new EKasaException(22);

		String password = auth.getAuthenticationPassword();
		if (password == null) throw new EKasaException(29);

		/*
		 * údaje o prevádzkovej jednotke sú načítané z datového modulu?
		 */
		PPEKKIdentity ident = setup.getIdentity();
		if (ident == null) throw new EKasaException(28);
		IdentityData identity = ident.getIdentity();
		if (identity == null) throw new EKasaException(28);

		/*
		 * načítame konfiguráciu EKasaSask a pripravíme si autentifikačné údaje
		 */
		if (configuration == null || !authentication.equals(this.authentication) || !password.equals(this.password)) {
			try {
				ByteArrayInputStream stream = new ByteArrayInputStream(authentication.getKeystoreData());
				KeyStore keystore = KeyStore.getInstance(authentication.getKeyStoreType());
				keystore.load(stream, password.toCharArray());
				configuration = new Configuration(keystore,
												  authentication.getCertificateAlias(),
												  password,
												  ppekk.getSwId(),
												  sk.renbelix.ekasask.Configuration.getSfsUrl(),
												  sk.renbelix.ekasask.Configuration.getSfsPort());
				// Uses the resend timeout with the same floor of 2000. The timeout is applied only
				// when the configuration is rebuilt, so a reused configuration keeps the timeout
				// of whichever call built it.
				final int timeout = sk.renbelix.ekasask.Configuration.getResendTimeout() < 2000 ? 2000 : sk.renbelix.ekasask.Configuration.getResendTimeout();
				configuration.setTimeout(timeout);
				configuration.setDebug(false);
	
				/*
				 * uložíme dáta o aktuálnom certifikáte
				 */
				this.authentication = authentication;
				this.password = password;
				
			} catch (Exception e) {
				logger.debug("EKasaServer.resendToServer()", e);
				throw new EKasaException(19, e);
			}
		}

		try {
			EKasaReturn rVal = null;
			// The origin id is carried forward unchanged, so every retry in a chain points back to
			// the same first transaction.
			String originTransactionId = transactionStatus.getOriginTransactionId();

			int counter;
			PreparedRequest request;

			if (originRequest.getRequestType() == SfsDataRequest.RequestType.RECEIPT) {
				// The stored retry counter is raised by one, so a record saved with counter 1 is
				// sent again with counter 2.
				counter = originRequest.getRetryCounter() + 1;
				// The receipt is parsed back from the stored request text. The counter, exception
				// flag and identity fields are then applied again from the current setup before a
				// new request is prepared.
				Receipt receiptObject = Receipt.getInstance(originRequest.getRequest());
				receiptObject.setCounter(counter + "");
				receiptObject.setException(EKasaXML.formatBoolean(setup.getConfiguration().getException48()));
				receiptObject.setDic(identity.getDic());
				receiptObject.setIcDph(identity.getIcdph());
				receiptObject.setIco(identity.getIco());
				receiptObject.setCashRegisterCode(identity.getOrganizationUnit().getCashRegisterCode());

				Date createDate = EKasaXML.parseDate(receiptObject.getCreateDate());
				String receiptNumber = receiptObject.getReceiptNumber();

				request = receiptObject.prepareRequest(configuration);

				String qrCode = EKasaReturn.generQRCode(
					request.getOkp(),
					identity.getOrganizationUnit().getCashRegisterCode(),
					receiptObject.getCreateDate(),
					receiptObject.getReceiptNumber(),
					receiptObject.getAmount()
				);

				// The paragon copy, summary text and message uuid are copied from the stored
				// record; the retry id becomes the transaction id of the status being retried.
				SfsDataRequest sfsData = new SfsDataRequest(
					SfsDataRequest.RequestType.RECEIPT,
					createDate,
					receiptNumber,
					request.getRequest(),
					qrCode,
					originRequest.getParagonCopyPrint(),
					originRequest.getUnsendReport(),
					transactionStatus.getTransactionId(),
					originTransactionId,
					originRequest.getMessageUuid(),
					counter
				);
				// The rebuilt request is stored in the CHDU under the new transactionId before
				// sending, just as on the first send.
				ppekk.getCHDU(uuid).setChduTransaction(new ChduTransaction(ChduTransaction.TRANSACTION_TYPE.SFS_REQUEST, transactionId, sfsData.serialize()));

				try {
					ResponseObject responseObject = receiptObject.sendData(configuration);
					String errorMessage = null;
					int status = 0;

					// The outcome handling is the same as in sendToServer: a QR code from the UID
					// on success, otherwise an OKP-based code with the parsed error code or
					// -999997.
					if (responseObject.getStatus().equalsIgnoreCase("success")) {
						qrCode = EKasaReturn.generQRCode(responseObject.getUID());
					} else {
						if (responseObject.getErrorCode() != null) {
							status = Integer.parseInt(responseObject.getErrorCode());
							errorMessage = responseObject.getErrorReason();
						} else {
							status = -999997;
							errorMessage = Localization.getString("error.response.unknown_response_state");
						}

						qrCode = EKasaReturn.generQRCode(
							request.getOkp(),
							identity.getOrganizationUnit().getCashRegisterCode(),
							receiptObject.getCreateDate(),
							receiptObject.getReceiptNumber(),
							receiptObject.getAmount()
						);
					}

					rVal = new EKasaReturn(
						status,
						responseObject.getOkp(),
						responseObject.getPkp(),
						responseObject.getUID(),
						qrCode,
						responseObject.getRequest(),
						responseObject.getResponse(),
						errorMessage,
						originTransactionId,
						receiptObject.getReceiptNumber(),
						receiptObject.getCreateDate()
					);
				} catch(ConnectException e) {
					// These network catches give status -999999 with the localized timeout text
					// and values from the prepared request, as in the first send.
					logger.debug("EKasaServer.resendToServer()", e);
					qrCode = EKasaReturn.generQRCode(
						request.getOkp(),
						identity.getOrganizationUnit().getCashRegisterCode(),
						receiptObject.getCreateDate(),
						receiptObject.getReceiptNumber(),
						receiptObject.getAmount()
					);
					rVal = new EKasaReturn(
						-999999,
						request.getOkp(),
						request.getPkp(),
						null,
						qrCode,
						request.getRequest(),
						null,
						Localization.getString("error.response.timeout"),
						originTransactionId,
						receiptObject.getReceiptNumber(),
						receiptObject.getCreateDate()
					);
				} catch(UnknownHostException e) {
					logger.debug("EKasaServer.resendToServer()", e);
					qrCode = EKasaReturn.generQRCode(
						request.getOkp(),
						identity.getOrganizationUnit().getCashRegisterCode(),
						receiptObject.getCreateDate(),
						receiptObject.getReceiptNumber(),
						receiptObject.getAmount()
					);
					rVal = new EKasaReturn(
						-999999,
						request.getOkp(),
						request.getPkp(),
						null,
						qrCode,
						request.getRequest(),
						null,
						Localization.getString("error.response.timeout"),
						originTransactionId,
						receiptObject.getReceiptNumber(),
						receiptObject.getCreateDate()
					);
				} catch(NoRouteToHostException e) {
					logger.debug("EKasaServer.resendToServer()", e);
					qrCode = EKasaReturn.generQRCode(
						request.getOkp(),
						identity.getOrganizationUnit().getCashRegisterCode(),
						receiptObject.getCreateDate(),
						receiptObject.getReceiptNumber(),
						receiptObject.getAmount()
					);
					rVal = new EKasaReturn(
						-999999,
						request.getOkp(),
						request.getPkp(),
						null,
						qrCode,
						request.getRequest(),
						null,
						Localization.getString("error.response.timeout"),
						originTransactionId,
						receiptObject.getReceiptNumber(),
						receiptObject.getCreateDate()
					);
				} catch(SSLHandshakeException e) {
					logger.debug("EKasaServer.sendToServer()", e);
					qrCode = EKasaReturn.generQRCode(
						request.getOkp(),
						identity.getOrganizationUnit().getCashRegisterCode(),
						receiptObject.getCreateDate(),
						receiptObject.getReceiptNumber(),
						receiptObject.getAmount()
					);
					rVal = new EKasaReturn(
						-999999,
						request.getOkp(),
						request.getPkp(),
						null,
						qrCode,
						request.getRequest(),
						null,
						Localization.getString("error.response.timeout"),
						originTransactionId,
						receiptObject.getReceiptNumber(),
						receiptObject.getCreateDate()
					);
				} catch(SocketTimeoutException e) {
					logger.debug("EKasaServer.resendToServer()", e);
					qrCode = EKasaReturn.generQRCode(
						request.getOkp(),
						identity.getOrganizationUnit().getCashRegisterCode(),
						receiptObject.getCreateDate(),
						receiptObject.getReceiptNumber(),
						receiptObject.getAmount()
					);
					rVal = new EKasaReturn(
						-999999,
						request.getOkp(),
						request.getPkp(),
						null,
						qrCode,
						request.getRequest(),
						null,
						Localization.getString("error.response.timeout"),
						originTransactionId,
						receiptObject.getReceiptNumber(),
						receiptObject.getCreateDate()
					);
				} catch(Exception e) {
					// An unexpected failure keeps the exception's message and is reported to the
					// error listener.
					logger.debug("EKasaServer.resendToServer()", e);
					qrCode = EKasaReturn.generQRCode(
						request.getOkp(),
						identity.getOrganizationUnit().getCashRegisterCode(),
						receiptObject.getCreateDate(),
						receiptObject.getReceiptNumber(),
						receiptObject.getAmount()
					);
					rVal = new EKasaReturn(
						-999999,
						request.getOkp(),
						request.getPkp(),
						null,
						qrCode,
						request.getRequest(),
						null,
						e.getMessage(),
						originTransactionId,
						receiptObject.getReceiptNumber(),
						receiptObject.getCreateDate()
					);

					// oznámenie chyby
					try {
						// A failing listener is logged only, so the resend still returns its
						// result.
						ErrorListenerInterface eli = sk.renbelix.ekasask.Configuration.getErrorListener();
						if (eli != null)
							eli.errorException(e);
					} catch (Exception ex) {
						logger.fatal("", ex);
					}
				}
			} else if (originRequest.getRequestType() == SfsDataRequest.RequestType.LOCATION) {
				// A stored location is rebuilt the same way, with only the counter, DIC and cash
				// register code applied again.
				counter = originRequest.getRetryCounter() + 1;
				Location locationObject = Location.getInstance(originRequest.getRequest());
				locationObject.setCounter(counter + "");
				locationObject.setDic(identity.getDic());
				locationObject.setCashRegisterCode(identity.getOrganizationUnit().getCashRegisterCode());

				Date createDate = EKasaXML.parseDate(locationObject.getCreateDate());

				request = locationObject.prepareRequest(configuration);

				// Locations carry no QR code, so the stored record and every result use an empty
				// string.
				String qrCode = "";
				SfsDataRequest sfsData = new SfsDataRequest(
					SfsDataRequest.RequestType.LOCATION,
					createDate,
					null,
					request.getRequest(),
					qrCode,
					originRequest.getParagonCopyPrint(),
					originRequest.getUnsendReport(),
					transactionStatus.getTransactionId(),
					originTransactionId,
					originRequest.getMessageUuid(),
					counter
				);
				ppekk.getCHDU(uuid).setChduTransaction(new ChduTransaction(ChduTransaction.TRANSACTION_TYPE.SFS_REQUEST, transactionId, sfsData.serialize()));

				try {
					ResponseObject responseObject = locationObject.sendData(configuration);
					String errorMessage = null;
					int status = 0;

					// A failed answer gets its numeric error code, or -999997 when the server gave
					// none.
					if (!responseObject.getStatus().equalsIgnoreCase("success")) {
						if (responseObject.getErrorCode() != null) {
							status = Integer.parseInt(responseObject.getErrorCode());
							errorMessage = responseObject.getErrorReason();
						} else {
							status = -999997;
							errorMessage = Localization.getString("error.response.unknown_response_state");
						}
					}

					rVal = new EKasaReturn(
						status,
						responseObject.getOkp(),
						responseObject.getPkp(),
						responseObject.getUID(),
						"",
						responseObject.getRequest(),
						responseObject.getResponse(),
						errorMessage,
						originTransactionId,
						"",
						locationObject.getCreateDate()
					);
				} catch(ConnectException e) {
					// The network catches match the receipt branch except for the empty QR code.
					logger.debug("EKasaServer.resendToServer()", e);
					rVal = new EKasaReturn(
						-999999,
						request.getOkp(),
						request.getPkp(),
						null,
						"",
						request.getRequest(),
						null,
						Localization.getString("error.response.timeout"),
						originTransactionId,
						"",
						locationObject.getCreateDate()
					);
				} catch(NoRouteToHostException e) {
					logger.debug("EKasaServer.resendToServer()", e);
					rVal = new EKasaReturn(
						-999999,
						request.getOkp(),
						request.getPkp(),
						null,
						"",
						request.getRequest(),
						null,
						Localization.getString("error.response.timeout"),
						originTransactionId,
						"",
						locationObject.getCreateDate()
					);
				} catch(SSLHandshakeException e) {
					logger.debug("EKasaServer.resendToServer()", e);
					rVal = new EKasaReturn(
						-999999,
						request.getOkp(),
						request.getPkp(),
						null,
						"",
						request.getRequest(),
						null,
						Localization.getString("error.response.timeout"),
						originTransactionId,
						"",
						locationObject.getCreateDate()
					);
				} catch(UnknownHostException e) {
					logger.debug("EKasaServer.resendToServer()", e);
					rVal = new EKasaReturn(
						-999999,
						request.getOkp(),
						request.getPkp(),
						null,
						"",
						request.getRequest(),
						null,
						Localization.getString("error.response.timeout"),
						originTransactionId,
						"",
						locationObject.getCreateDate()
					);
				} catch(SocketTimeoutException e) {
					logger.debug("EKasaServer.resendToServer()", e);
					rVal = new EKasaReturn(
						-999999,
						request.getOkp(),
						request.getPkp(),
						null,
						"",
						request.getRequest(),
						null,
						Localization.getString("error.response.timeout"),
						originTransactionId,
						"",
						locationObject.getCreateDate()
					);
				} catch(Exception e) {
					// Only this catch passes the exception's message through and notifies the
					// error listener.
					logger.debug("EKasaServer.resendToServer()", e);
					rVal = new EKasaReturn(
						-999999,
						request.getOkp(),
						request.getPkp(),
						null,
						"",
						request.getRequest(),
						null,
						e.getMessage(),
						originTransactionId,
						"",
						locationObject.getCreateDate()
					);

					// oznámenie chyby
					try {
						// A listener error is logged only, so the location result stays intact.
						ErrorListenerInterface eli = sk.renbelix.ekasask.Configuration.getErrorListener();
						if (eli != null)
							eli.errorException(e);
					} catch (Exception ex) {
						logger.fatal("", ex);
					}
				}
			} else throw new EKasaException(5);

			// The retried status points forward to the new transaction, extending the chain.
			transactionStatus.setNextTransactionId(transactionId);
			// The new row takes the request text from the prepared request and leaves the QR code,
			// paragon copy and summary null. Its creation date and receipt number come from the
			// earlier status, and its retry id is the earlier status's transaction id.
			TransactionStatus[] transactionStatuses = new TransactionStatus[] {
				transactionStatus,
				new TransactionStatus(
					transactionStatus.getChduSn(),
					originRequest.getRequestType(),
					request.getRequest(),
					originRequest.getMessageUuid(),
					transactionId,
					rVal.getStatus(),
					transactionStatus.getOriginTransactionId(),
					transactionStatus.getTransactionId(),
					null,
					null,
					null,
					null,
					transactionStatus.getCreationDate(),
					transactionStatus.getReceiptNumber(),
					counter
				)
			};

			// Both rows are written together after the send outcome is known; any failure here is
			// wrapped as code 19.
			ppekk.getDb(uuid).setTransactionStatus(transactionStatuses);
			return rVal;
		} catch(Exception e) {
			logger.debug("EKasaServer.resendToServer()", e);
			throw new EKasaException(19, e);
		}
	}

	/**
	 * Builds the plain-text summary stored with a request. For a location, a null part becomes
	 * empty: axisX 48.1, axisY 17.1, street Main, building 5, registration 12, postal code 81101,
	 * municipality Town and no other text give "48.1;17.1;Main 5/12,81101 Town;".
	 */
	private String getUnsendDataMessage(
		PPEKKSetup configuration,
		RequestObject requestObject,
		EKasaServerMessageInterface command
	) throws EKasaException {
		StringBuilder sb = new StringBuilder();

		if (requestObject instanceof Location) {
			final Location obj = (Location) requestObject;
			sb.append(obj.getAxisX() == null ? "" : obj.getAxisX());
			sb.append(";");
			sb.append(obj.getAxisY() == null ? "" : obj.getAxisY());
			sb.append(";");
			sb.append(obj.getStreetName() == null ? "" : obj.getStreetName());

			// The registration number is appended only after a non-empty building number; with no
			// building number it is left out even if present.
			if (obj.getBuildingNumber() != null && !obj.getBuildingNumber().equals("")) {
				sb.append(" ");
				sb.append(obj.getBuildingNumber());

				if (obj.getPropertyRegistrationNumber() != null && !obj.getPropertyRegistrationNumber().equals("")) {
					sb.append("/");
					sb.append(obj.getPropertyRegistrationNumber());
				}
			}

			sb.append(",");
			sb.append(obj.getPostalCode() == null ? "" : obj.getPostalCode());
			sb.append(" ");
			sb.append(obj.getMunicipality() == null ? "" : obj.getMunicipality());
			sb.append(";");
			sb.append(obj.getOther() == null ? "" : obj.getOther());

		} else if (requestObject instanceof Receipt) {
			Receipt obj = (Receipt) requestObject;

			// Each known receipt type code adds one heading line, and the "UF" type adds the
			// invoice number on the next line. Any other type adds no heading.
			if (obj.getReceiptType().equals("ND")) {
				sb.append("NEPLATNÝ DOKLAD");
				sb.append("\n");
			} else if (obj.getReceiptType().equals("VK")) {
				sb.append("VKLAD");
				sb.append("\n");
			} else if (obj.getReceiptType().equals("VY")) {
				sb.append("VÝBER");
				sb.append("\n");
			} else if (obj.getReceiptType().equals(sk.renbelix.ekasask.command.Receipt.RECEIPT_TYPE)) {
				sb.append("POKLADNIČNÝ DOKLAD");
				sb.append("\n");
			} else if (obj.getReceiptType().equals("UF")) {
				sb.append("ÚHRADA FAKTÚRY");
				sb.append("\n");
				sb.append(obj.getInvoiceNumber());
				sb.append("\n");
			}

			sb.append(obj.getReceiptNumber());
			sb.append("\n");

			// The create date is reformatted with date and time separated by a semicolon; if
			// parsing fails, the raw text is appended instead, or nothing when it is null.
			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy;HH:mm:ss");
			try {
				sb.append(sdf.format(EKasaXML.parseDate(obj.getCreateDate())));
			} catch (Exception e) {
				logger.debug("EKasaServer.getUnsendDataMessage", e);
				sb.append(obj.getCreateDate() == null ? "" : obj.getCreateDate());
			}

			sb.append("\n");

			// The customer id gets its own line only when it is present and not empty.
			if (obj.getCustomerId() != null && !obj.getCustomerId().equals("")) {
				sb.append(obj.getCustomerId());
				sb.append("\n");
			}

			// Each item becomes one line of six semicolon-separated fields, with an empty last
			// field when there is no reference receipt id; a null item list adds no lines.
			if (obj.getItem() != null) {
				for (Receipt.Item item: obj.getItem()) {
					sb.append(item.getItemType());
					sb.append(";");
					sb.append(item.getName());
					sb.append(";");
					sb.append(item.getQuantity());
					sb.append(";");
					sb.append(item.getVatRate());
					sb.append(";");
					sb.append(item.getPrice());
					sb.append(";");
					sb.append(item.getReferenceReceiptId() == null ? "" : item.getReferenceReceiptId());
					sb.append("\n");
				}
			}

			// For type "VY" a leading minus sign is dropped, so "-20.00" is written as "20.00".
			// The length check keeps an empty amount from failing on charAt.
			if (obj.getReceiptType().equals("VY")) {
				if (obj.getAmount().length() > 0 && obj.getAmount().charAt(0) == '-') {
					sb.append(obj.getAmount().substring(1));
				} else {
					sb.append(obj.getAmount());
				}
			} else {
				sb.append(obj.getAmount());
			}

			sb.append("\n");

			// The VAT table text depends on the command type: Receipt and InvalidReceipt append it
			// only when it is not null, CorrectHelper appends it as given, and any other command
			// adds nothing.
			if (command instanceof sk.renbelix.ekasask.command.Receipt) {
				final String vatTable = ((sk.renbelix.ekasask.command.Receipt) command)
					.getVatTable(configuration)
					.getVatTableText();

				if (vatTable != null) {
					sb.append(
						((sk.renbelix.ekasask.command.Receipt) command)
							.getVatTable(configuration)
							.getVatTableText()
					);
				}
			} else if (command instanceof InvalidReceipt) {
				final String vatTable = ((InvalidReceipt) command)
					.getVatTable(configuration)
					.getVatTableText();

				if (vatTable != null) {
					sb.append(vatTable);
				}
			} else if (command instanceof CorrectHelper) {
				sb.append(((CorrectHelper) command).getVatTableText());
			}

			// When a paragon number exists, a final "issue date;paragon number" part is added,
			// with the same fallback to the raw issue date if parsing fails.
			if (obj.getParagonNumber() != null && !obj.getParagonNumber().equals("")) {
				try {
					sb.append(sdf.format(EKasaXML.parseDate(obj.getIssueDate())));
				} catch (Exception e) {
					logger.debug("EKasaServer.getUnsendDataMessage", e);
					sb.append(obj.getIssueDate() == null ? "" : obj.getIssueDate());
				}

				sb.append(";");
				sb.append(obj.getParagonNumber());
			}
		}

		// Only Location and Receipt objects add text, so any other request type gives an empty
		// string.
		return sb.toString();
	}
}
