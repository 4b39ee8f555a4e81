/*
 * Manages one link to a CHDU device. connect() opens the link through
 * root.int_.ChduConnectionFactory, and for rs232 strings it retries the other configured port
 * speeds. attach() stores the link. initialize() reads the device's sync-and-info record to seed
 * the transaction counter and the type, version, release and serial number fields, then starts the
 * auto-reconnect scheduler. Many paths share the state field: attach() is the only place that sets
 * Connected, while the session listener, the reconnect task and many failure paths set
 * Disconnected, and Disconnected is what lets the scheduled ReconnectTask try again. The remaining
 * methods write or read typed transactions and auxiliary records, turn device results and
 * ErrorCodeException into EKasaException codes, and combine SFS status, request and response
 * records into transaction status objects and retry chains.
 */
package sk.renbelix.ekasask.chdu;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import sk.renbelix.chdu.parameter.Transaction;
import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.Configuration;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.enumeration.DISPLAY_NUMBER;

/**
 * Trieda, ktora spravuje komunikaciu s chdu
 * 
 * Connection state: Created, Connected, Disconnected
 */
public final class ChduConnection {

	private static final Logger LOG = LoggerManager.getLogger(ChduConnection.class.getName());

	/**
	 * Key passed to ppekk.getConfiguration() whenever the primary and alternative connection
	 * strings are needed, both in connect() and in the reconnect task.
	 */
	private UUID uuid;

	/**
	 * May be null. Every callback below checks it first. It receives connect, disconnect,
	 * transmit/receive and transaction-id events.
	 */
	private sk.renbelix.ekasask.chdu.ChduCallback listener;

	// Info premenne
	public String type = null, version = null;
	/**
	 * Filled by initialize() from the sync-and-info record, like type, version and serialNumber.
	 * It is null until a connection has been initialized.
	 */
	private String release = null;
	/**
	 * Stays null until initialize() succeeds. getTransactionInfo() and getTransactionStatus()
	 * return null while it is unset, without touching the device.
	 */
	public String serialNumber = null;

	/**
	 * Set by readConfiguration(), readUserIdentification() and readSfsKeys() when the device
	 * reports the record as absent. Each of those methods resets it to false at its start.
	 */
	private boolean notFound;

	/**
	 * Created after construction. Only attach() moves it to Connected. The session listener, the
	 * reconnect task, disconnect() and many error paths move it to Disconnected.
	 */
	private ConnectionState state;

	/**
	 * One statistics object is shared by CounterListener and RttListener, so frame counts and the
	 * last round-trip time end up in the same place that getCounters() returns.
	 */
	private TransferStatistics counters;
	private CounterListener counterListener;
	private RttListener rttListener;

	private PPEKK ppekk;

	private AutoConnector autoConnector;

	/**
	 * Running transaction counter. initialize() seeds it from the device, nextTransactionId()
	 * increments it, and it is passed to every transaction write and escape call. Its listener
	 * forwards id changes to the callback.
	 */
	private Transaction.ID currentTransactionId;
	/**
	 * Null until attach() succeeds and reset to null by disconnect(). Most public methods
	 * dereference it directly, so they require that connect() or the reconnect task has attached a
	 * link first.
	 */
	private root.int_.ChduConnection chdu;

	/**
	 * Timestamp in milliseconds, set each time AutoConnector.start() schedules the reconnect task.
	 */
	private AtomicLong lastConnectAttempt;

	/**
	 * Set by tryCancel() after a successful CancelProcess poll. The LPT wait loop in
	 * sendTransaction() reads it to stop waiting. sendTransaction() clears it at entry.
	 */
	private boolean cancelled = false;

	/**
	 * Only create() calls this. The factory setters are static calls, so the keep-alive, packet
	 * size, timeout, key provider and listeners apply to any link the factory creates afterwards,
	 * not only to this instance's.
	 */
	private ChduConnection(PPEKK ppekk, UUID uuid, final sk.renbelix.ekasask.chdu.ChduCallback chduListener)
			throws root.byte_.ErrorCodeException {
		this.ppekk = ppekk;
		this.uuid = uuid;
		this.listener = chduListener;
		// The counter starts at (0, 0). initialize() later overwrites it with the device's own
		// last transaction id.
		this.currentTransactionId = new Transaction.ID(0, 0, new TransactionIdListener());
		root.int_.ChduConnectionFactory.setKeepAlive(Configuration.isChduKeepaliveEnabled());
		root.int_.ChduConnectionFactory.setIdentificationNames("eKasaSK1 1", "CHDUA1 1");
		root.int_.ChduConnectionFactory.setPacketSize(Configuration.getChduPacketSize());
		root.int_.ChduConnectionFactory.setTimeout(Configuration.getChduCommunicationTimeout());
		root.int_.ChduConnectionFactory.setKeyloader(new root.import_.KeyProvider());
		root.int_.ChduConnectionFactory.setSessionListener(new ConnectionListener());
		this.counters = new TransferStatistics();
		this.counterListener = new CounterListener(counters);
		// Registering the counting listeners before any link is created means the first connect is
		// already counted.
		root.int_.ChduConnectionFactory.setPacketListener(counterListener);
		this.rttListener = new RttListener(counters);
		root.int_.ChduConnectionFactory.setRttListener(rttListener);

		// The reconnect task never runs in Created, because it only acts on Disconnected. A fresh
		// object therefore reconnects only after an explicit connect() has succeeded and the link
		// later drops.
		state = ConnectionState.Created;
		lastConnectAttempt = new AtomicLong();
		autoConnector = new AutoConnector();
	}

	/**
	 * Any failure in the constructor, including a factory ErrorCodeException, is wrapped as
	 * ERROR_INITIALIZE_CHDU, so callers see only EKasaException.
	 */
	public static ChduConnection create(PPEKK ppekk, UUID uuid, final sk.renbelix.ekasask.chdu.ChduCallback chduListener)
			throws EKasaException {
		try {
			return new ChduConnection(ppekk, uuid, chduListener);
		} catch (Exception e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_INITIALIZE_CHDU, e);
		}
	}

	/**
	 * Runs ReconnectTask on a single-threaded scheduler. Only one scheduler is alive at a time,
	 * because start() shuts down the previous one and connect() and disconnect() call stop().
	 */
	final class AutoConnector {

		/**
		 * True while a reconnect attempt is creating or attaching a link. connect() spins on it so
		 * a manual connection does not run alongside an automatic one.
		 */
		AtomicBoolean connecting = new AtomicBoolean();
		private ScheduledExecutorService scheduler;
		/**
		 * Attempts left in the current scheduler run. start() reloads it from configuration. A
		 * negative configured value keeps moving away from zero when decremented, so the count
		 * alone does not stop attempts.
		 */
		int remainingReconnects;

		/**
		 * Called at the end of a successful initialize(). It reschedules the task with a fresh
		 * attempt budget each time the device has been fully brought up.
		 */
		void start() {
			try {
				final String conStr = ppekk.getConfiguration(uuid).getConfiguration().chduConnectionString;

				// The scheduler is started only when auto connection is enabled and a non-empty
				// primary connection string is configured. In every other case start() returns
				// without touching the existing scheduler.
				if (Configuration.isChduCommunicationAutoConnectionEnabled() && conStr != null && !conStr.isEmpty())
					{
				} else
					return;
			} catch (EKasaException e) {
				// A configuration lookup failure is treated like disabled auto connection: nothing
				// is scheduled and nothing is reported.
				return;
			}

			// The previous scheduler is shut down before a new one is created, so repeated
			// initialize() calls never leave two reconnect loops running.
			if (scheduler != null) {
				scheduler.shutdown();
				scheduler = null;
			}

			remainingReconnects = Configuration.getChduAutoReconnectionCount();
			scheduler = Executors.newScheduledThreadPool(1);
			LOG.info("Autoconnection sheduler starting");
			connecting.set(false);
			lastConnectAttempt.set(System.currentTimeMillis());
			// The zero initial delay runs the first check at once. Right after initialize() the
			// state is Connected, so that first run returns immediately. Later runs are spaced by
			// the configured repeat time, measured from the end of the previous run.
			scheduler.scheduleWithFixedDelay(new ReconnectTask(this), 0,
					Configuration.getCchduAutoConnectionRepeatTime(), TimeUnit.MILLISECONDS);

		}

		/**
		 * shutdown() stops future periodic runs. An attempt already in progress finishes, and
		 * connect() waits for it through the connecting flag.
		 */
		void stop() {
			LOG.debug("Keepalive sheduler shutdown");
			if (scheduler != null) {
				scheduler.shutdown();
				scheduler = null;
			}
		}

		/**
		 * One reconnect attempt. It acts only while the connection is Disconnected and attempts
		 * remain, and it spends one attempt before trying.
		 */
		final class ReconnectTask implements Runnable {

			private AutoConnector autoConnector;

			ReconnectTask(final AutoConnector autoConnector) {
				this.autoConnector = autoConnector;

			}

			@Override
			public final void run() {
				try {
					final AutoConnector connector = autoConnector;

					// Connected and Created both skip the attempt. This task only restores a link
					// that was lost.
					if (state != ConnectionState.Disconnected) {
						return;
					}

					// With a budget of 3, runs decrement it to 2, 1 and 0, and every later run
					// returns here until start() reloads the count.
					if (connector.remainingReconnects == 0) {
						return;
					}

					// The attempt is counted before the connection is tried, so a failing attempt
					// still uses up budget.
					connector.remainingReconnects = connector.remainingReconnects - 1;
					final String conStr = ppekk.getConfiguration(uuid).getConfiguration().chduConnectionString;
					// The first alternative connection string is used as the secondary when
					// present. Otherwise an empty string is passed to the factory.
					final String subStr = ppekk.getConfiguration(uuid).getConfiguration().alternativeConnectionStrings != null
							&& ppekk.getConfiguration(uuid).getConfiguration().alternativeConnectionStrings.length > 0 ? ppekk
							.getConfiguration(uuid).getConfiguration().alternativeConnectionStrings[0] : "";

					// Set only after the early returns. The finally block clears it in every case,
					// including exceptions.
					connector.connecting.set(true);
					LOG.info(
							new StringBuilder("Autoconnection started, remaining: ").append(
									Integer.valueOf(connector.remainingReconnects)).toString());
					final root.int_.ChduConnection newChdu = root.int_.ChduConnectionFactory.createConnection(conStr, subStr);
					// attach() returns false if another path connected in the meantime. Then
					// initialize() is skipped and the freshly created link is not used.
					if (attach(newChdu)) {
						initialize();
					}
					LOG.info("Autoconnection success");
				} catch (Exception e) {
					// Any failure, including one from initialize(), leaves the state Disconnected,
					// so the next scheduled run tries again while budget remains.
					state = ConnectionState.Disconnected;
					LOG.error(new StringBuilder("Autoconnection sheduler exception: ").append(String.valueOf(e))
							.toString());
				} finally {
					autoConnector.connecting.set(false);
				}
			}
		}

	}

	/**
	 * Counts frame-level events from the frame protocol into the shared statistics object.
	 * Counters only ever increase until reset().
	 */
	final class CounterListener implements root.catch_.FrameProtocol.Listener {

		TransferStatistics counters;

		CounterListener(TransferStatistics info) {
			this.counters = info;
		}

		/**
		 * connect() calls this before opening a new link, so the statistics describe the current
		 * communication session only.
		 */
		public final void reset() {
			counters.reset();
		}

		public final void onCrcError() {
			counters.crcErrors.getAndIncrement();
		}

		public final void onWrongHeader() {
			counters.headerErrors.getAndIncrement();
		}

		public final void onFrameReceived() {
			counters.packetReceived.getAndIncrement();
		}

		public final void onFrameSent() {
			counters.packetReceived.getAndIncrement();
		}
	}

	/**
	 * Receives round-trip times from the secure session.
	 */
	final class RttListener implements root.catch_.SecureSession.RttListener {

		private TransferStatistics counters;

		RttListener(final TransferStatistics info) {
			this.counters = info;
		}

		/**
		 * Overwrites the previous value, so the statistics hold only the most recent round-trip
		 * time, not a sum or an average.
		 */
		public final void onRtt(long rtt) {
			counters.rtt.set(rtt);
		}
	}

	/**
	 * Bridges id changes of currentTransactionId to the callback. Only the new
	 * directory/transaction sequence pair is passed on.
	 */
	final class TransactionIdListener implements Transaction.IDListener {

		private ChduConnection connection;

		TransactionIdListener() {
			this.connection = ChduConnection.this;
		}

		@Override
		public final void onChduTransactionIdChanged(final Object source, final int oldDirSeq, final int newDirSeq,
				final int oldTransSeq, final int newTransSeq, final String transactionId) {
			if (connection.listener != null) {
				sk.renbelix.ekasask.chdu.ChduCallback chduListener = connection.listener;
				Transaction.ID currentId = new Transaction.ID(oldDirSeq, oldTransSeq);
				Transaction.ID newId = new Transaction.ID(newDirSeq, newTransSeq);

				// The callback receives only the new id, rebuilt from the new directory and
				// transaction sequence numbers.
				chduListener.onTransactionId(newId);
			}
		}
	}

	/**
	 * Maps secure-session status events onto the state field and the callback. Connecting,
	 * connected and keep-alive events are ignored.
	 */
	final class ConnectionListener implements root.catch_.SecureSession.StatusListener {

		private ChduConnection connection;

		ConnectionListener() {
			this.connection = ChduConnection.this;
		}

		@Override
		public final void onConnecting() {
		}

		@Override
		public final void onDisconnected() {
			// Setting Disconnected here is what makes the scheduled ReconnectTask start trying on
			// its next run.
			connection.state = ConnectionState.Disconnected;
			if (connection.listener != null) {
				connection.listener.onDisconnect();
			}
		}

		@Override
		public final void onSendStart() {
			if (connection.listener != null) {
				connection.listener.onTransmitStart();
			}
		}

		@Override
		public final void onKeepAlive() {
		}

		@Override
		public final void onSendEnd() {
			if (connection.listener != null) {
				connection.listener.onTransmitEnd();
			}
		}

		@Override
		public final void onError() {
			// Errors reach the callback as onTransmitEnd. The callback gets no separate error
			// event.
			if (connection.listener != null) {
				connection.listener.onTransmitEnd();
			}
		}

		@Override
		public final void onReceiveStart() {
			if (connection.listener != null) {
				connection.listener.onReceiveStart();
			}
		}

		@Override
		public final void onConnected() {
		}

		@Override
		public final void onReceiveEnd() {
			if (connection.listener != null) {
				connection.listener.onReceiveEnd();
			}
		}

		@Override
		public final void onClose() {
			// Close reaches the callback as onReceiveEnd, the same event a normal end of receive
			// produces.
			if (connection.listener != null) {
				connection.listener.onReceiveEnd();
			}
		}
	}

	/**
	 * Connect to chdu over os resources
	 * 
	 * @return void
	 * @throws EKasaException
	 */
	public final void connect(String customConnectionString, String customSecondaryConnectionString)
			throws EKasaException {
		try {
			// Busy-waits in 10 ms steps while an automatic attempt is in progress, so this call
			// does not open a second link at the same time.
			while (autoConnector.connecting.get()) {
				sleep(10);
			}

			// Returns without error if the state says Connected or an attached link reports itself
			// connected. A live link is never replaced.
			if (state == ConnectionState.Connected || chdu != null && chdu.isConnected()) {
				return;
			}

			if (state != ConnectionState.Connected) {

				// Stops auto reconnection for the duration of the manual attempt. It is restarted
				// only by a successful initialize().
				autoConnector.stop();
				sk.renbelix.ekasask.PPEKKConfiguration cfg = ppekk.getConfiguration(uuid).getConfiguration();
				String conStr = cfg.chduConnectionString;
				String secondConStr = ppekk.getConfiguration(uuid).getConfiguration().alternativeConnectionStrings != null
						&& ppekk.getConfiguration(uuid).getConfiguration().alternativeConnectionStrings.length > 0 ? ppekk
						.getConfiguration(uuid).getConfiguration().alternativeConnectionStrings[0] : "";

				// A non-null custom string overrides the configured one. An empty custom primary
				// string is still taken and then rejected just below.
				if (customConnectionString != null)
					conStr = customConnectionString;
				if (customSecondaryConnectionString != null)
					secondConStr = customSecondaryConnectionString;

				// The EKasaException thrown here is caught by the outer handler and wrapped again
				// under the same connection error code.
				if (null == conStr || conStr.isEmpty()) {
					state = ConnectionState.Disconnected;
					throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CONNECTION_CHDU);
				}

				// Clears the frame and error counters before the new link is opened.
				counterListener.reset(); // reset counters on communication
											// restart

				boolean isEstablished = false;
				root.byte_.ErrorCodeException chduException = null;

				// The first attempt uses the strings exactly as given. On failure the exception is
				// kept, because it is rethrown if no speed variant succeeds.
				try {
					root.int_.ChduConnection newChdu = root.int_.ChduConnectionFactory.createConnection(conStr, secondConStr);
					attach(newChdu);
					isEstablished = true;

				} catch (root.byte_.ErrorCodeException ex) {
					isEstablished = false;
					chduException = ex;
				}
				// on a serial port retry with the other configured speeds
				if (!isEstablished && conStr.toLowerCase().contains("rs232")) {
					// The rs232 fallback requires at least three colon-separated fields, with the
					// speed in the third. For example, with "rs232:X:9600" and configured speeds
					// {9600, 19200}, 9600 is skipped as the original speed and "rs232:X:19200" is
					// tried.
					String[] split = conStr.split(":");
					String originalSpeed = split[2];

					for (final int speed : Configuration.comPortSpeeds) {
						split[2] = Integer.toString(speed);

						if (!originalSpeed.equalsIgnoreCase(split[2])) {
							// Rebuilds the string by appending each field plus ":" and then
							// dropping the final colon. For example, fields rs232, X and 19200
							// become "rs232:X:19200:" and then "rs232:X:19200".
							StringBuilder newConnectionString = new StringBuilder();
							for (String s : split) {
								newConnectionString.append(s).append(":");
							}
							newConnectionString = new StringBuilder(newConnectionString.substring(0,
									newConnectionString.length() - 1));
							try {
								root.int_.ChduConnection newChdu = root.int_.ChduConnectionFactory.createConnection(newConnectionString.toString(),
										secondConStr);

								if (attach(newChdu)) {
									isEstablished = true;
								}
								// The loop stops after the first speed whose link creation does
								// not throw. Speeds whose creation throws only replace the
								// remembered exception and the loop continues.
								break;

							} catch (root.byte_.ErrorCodeException ex) {
								chduException = ex;
							}

						}
					}

				}

				// Initialization runs only after a link is attached, because it polls the device
				// state and reads the sync-and-info record over that link.
				if (isEstablished) {
					try {
						initialize();
					} catch (EKasaException e) {
						// Closes the link opened above so a later connect() does not return early.
						chdu.abort();
						throw e;
					}
					return;
				} else {
					// Rethrows the failure from the last attempt that was tried. The catch below
					// wraps it as a connection error.
					throw chduException;
				}
			}

		} catch (EKasaException e) {
			// Any connection or initialization failure leaves the object Disconnected, and the
			// caller always receives ERROR_CONNECTION_CHDU with the cause attached.
			state = ConnectionState.Disconnected;
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CONNECTION_CHDU, e);
		} catch (root.byte_.ErrorCodeException e) {
			state = ConnectionState.Disconnected;
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CONNECTION_CHDU, e);
		}
	}

	/**
	 * Sends Keep Alive flow
	 * 
	 * @return void
	 */
	public final void sendKeepAlive() {
		// Calls switchDriver() on the attached link and ignores every exception. With no link
		// attached it does nothing.
		if (chdu != null) {
			try {
				chdu.switchDriver();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Start scheduler with KeepAlive automatic send
	 * 
	 * @return void
	 */
	public final void startKeepAlive() {
		// Calls release() on the attached link if there is one. Nothing is scheduled here.
		if (chdu != null) {
			chdu.release();
		}
	}

	/**
	 * Disconnect chdu instance
	 * 
	 * @return void
	 */
	public final void disconnect() {
		// The state is set before the link is aborted. A disconnect event fired during abort()
		// then sees Disconnected, and the reconnect task, already stopped just below, cannot act
		// on it.
		state = ConnectionState.Disconnected;

		if (null != autoConnector) {
			autoConnector.stop();
		}

		if (chdu != null) {
			chdu.abort();
			chdu = null;
		}
	}

	/**
	 * Indicates whenever is chdu connected
	 * 
	 * @return boolean
	 */
	public final boolean isConnected() {
		// Reports only the state field, not the live link. The data methods check
		// chdu.isConnected() directly and set Disconnected themselves when the link is down.
		if (state == ConnectionState.Connected)
			return true;
		return false;
	}

	/**
	 * Read next transaction id from chdu
	 * 
	 * @return next transaction id
	 * @throws EKasaException
	 */
	public final synchronized String nextTransactionId() throws EKasaException {
		// Like most methods below, this dereferences chdu directly, so it needs a link attached by
		// connect(). A link that is down marks the object Disconnected and fails with
		// ERROR_CHDU_DISCONNECTED.
		if (!chdu.isConnected()) {
			state = ConnectionState.Disconnected;
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_DISCONNECTED);
		}

		// Increment and format happen under the object lock, so two concurrent callers never
		// receive the same id. The id listener reports the change to the callback.
		currentTransactionId.increment();

		return currentTransactionId.format();
	}

	/**
	 * Get current transaction identification, without inrementing last number
	 * 
	 * @return current transaction id
	 * @throws EKasaException
	 */
	public final synchronized String getTransactionId() throws EKasaException {
		// Returns the same value the last nextTransactionId() produced, or the id seeded by
		// initialize() if none has been issued yet.
		if (!chdu.isConnected()) {
			state = ConnectionState.Disconnected;
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_DISCONNECTED);
		}

		return currentTransactionId.format();
	}

	/**
	 * Return closest transaction id, initial identifier is in parameterId
	 * 
	 * @param type
	 *            --> type of transaction
	 * @param parameterId
	 *            --> initial identifier
	 * @return null if no data found, transaction.id if data found
	 * @throws EKasaException
	 */
	public final synchronized Transaction.ID readClosestTransactionId(CHDUTransaction.TransactionType type, Transaction.ID parameterId)
			throws EKasaException {
		if (!chdu.isConnected()) {
			state = ConnectionState.Disconnected;
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_DISCONNECTED);
		}

		try {
			ByteArrayOutputStream ous = new ByteArrayOutputStream();

			root.char_.ReadResult readResult;

			// All four transaction types call the same device method and differ only in the type
			// name passed. Any other enum value returns null without contacting the device.
			switch (type) {
			case SFS_REQUEST: {
				readResult = chdu.writeEscapeSequenceAt(new Transaction.Type("SFS_REQUEST"), new Date(), parameterId, ous);
				break;
			}
			case SFS_RESPONSE: {
				readResult = chdu.writeEscapeSequenceAt(new Transaction.Type("SFS_RESPONSE"), new Date(), parameterId, ous);
				break;
			}
			case SFS_STATUS: {
				readResult = chdu.writeEscapeSequenceAt(new Transaction.Type("SFS_STATUS"), new Date(), parameterId, ous);
				break;
			}
			case LPT: {
				readResult = chdu.writeEscapeSequenceAt(new Transaction.Type("LPT"), new Date(), parameterId, ous);
				break;
			}
			default: {
				return null;
			}
			}

			// On success the bytes written to the stream are the found identifier. An empty result
			// means the device has no matching transaction.
			if (readResult.isSuccess()) {
				// data found, create and return itm
				String parameterIdentifier = "";
				// Decodes with the platform default charset, unlike the record readers below,
				// which use UTF-8.
				parameterIdentifier = new String(ous.toByteArray());
				if (parameterIdentifier.equals("")) {
					// no data found
					return null;
				} else {
					return new Transaction.ID(parameterIdentifier);
				}
			} else {
				// error
				if (readResult.errorCode == 21) {
					// Only error code 21 together with sub-code RequestedTransactionDoesNotExists
					// is treated as "not found" and returns null. Every other failure becomes
					// ERROR_CHDU_ERROR_DATA.
					if (readResult.errorSubCode == root.try_.AesCipher.ErrorCode.RequestedTransactionDoesNotExists) {
						// no data found
						return null;
					}
				}
				throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_ERROR_DATA);
			}

		} catch (root.byte_.ErrorCodeException e) {
			// A transport-level failure also marks the object Disconnected. Other exceptions,
			// including the EKasaException thrown just above, are rewrapped by the next catch
			// without changing the state.
			state = ConnectionState.Disconnected;
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_ERROR_DATA, e);
		} catch (Exception e1) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_ERROR_DATA, e1);
		}
	}

	/**
	 * Indicates whenever is chdu ready for processes
	 * 
	 * @return boolean
	 * @throws EKasaException
	 */

	public final boolean isDeviceReady() throws EKasaException {
		if (!chdu.isConnected()) {
			state = ConnectionState.Disconnected;
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_COMMUNICATION);
		}

		try {
			// Polls the State command. A failed result means "busy" (false), while any exception
			// is treated as a lost link and ends in ERROR_CHDU_COMMUNICATION.
			root.char_.WriteResult stateResult = chdu.poll(sk.renbelix.chdu.parameter.ChduResponse.Command.State, new Date());

			if (!stateResult.isSuccess())
				return false;

			return true;

		} catch (root.byte_.ErrorCodeException e) {
			state = ConnectionState.Disconnected;
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_COMMUNICATION);
		} catch (Exception e) {
			state = ConnectionState.Disconnected;
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_COMMUNICATION);
		}
	}

	/**
	 * Cancels the running process when the chdu is busy
	 * 
	 * @return true if the process was cancelled
	 * @throws EKasaException
	 */
	public final boolean tryCancel() throws EKasaException {
		if (!chdu.isConnected()) {
			state = ConnectionState.Disconnected;
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_DISCONNECTED);
		}

		// If the device is already ready there is nothing to cancel, and the method returns false
		// without sending anything.
		if (isDeviceReady()) {
			return false;
		}

		try {

			// Sends CancelProcess. Only a successful result sets the cancelled flag that the LPT
			// wait loop in sendTransaction() checks.
			root.char_.WriteResult cancelResult = chdu.poll(sk.renbelix.chdu.parameter.ChduResponse.Command.CancelProcess,
					new Date());

			if (!cancelResult.isSuccess())
				return false;

			// tryCancel() is not synchronized, so it can run while a synchronized
			// sendTransaction() call sits in its LPT wait loop. That loop sees this flag and
			// returns.
			cancelled = true;
			return true;

		} catch (Exception e) {
			// Here any exception, including one from the poll, is swallowed: the object is marked
			// Disconnected and false is returned instead of throwing.
			state = ConnectionState.Disconnected;
			return false;
		}
	}

	/**
	 * Write data to display
	 * 
	 * @param num
	 *            display number
	 * @param data
	 *            data to write on display
	 * @throws EKasaException
	 */
	public final void writeDisplay(DISPLAY_NUMBER num, final List<DisplayData> data) throws EKasaException {
		if (!chdu.isConnected()) {
			state = ConnectionState.Disconnected;
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_DISCONNECTED);
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The display items are concatenated in list order into one payload. An empty list sends
		// an empty payload.
		for (final DisplayData displayData : data) {
			byte[] bytes = displayData.toByteArray();
			baos.write(bytes, 0, bytes.length);
		}

		sk.renbelix.chdu.parameter.ChduParameters.MessageType option;

		// INTERNAL maps to Display1 and EXTERNAL to Display2. Any other value fails with
		// ERROR_INTERNAL before anything is sent.
		switch (num) {
		case INTERNAL:
			option = sk.renbelix.chdu.parameter.ChduParameters.MessageType.Display1;
			break;
		case EXTERNAL:
			option = sk.renbelix.chdu.parameter.ChduParameters.MessageType.Display2;
			break;
		default:
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_INTERNAL);
		}

		try {
			chdu.writeOthers(option, new Date(), new ByteArrayInputStream(baos.toByteArray()));
		} catch (root.byte_.ErrorCodeException e) {
			state = ConnectionState.Disconnected;
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_COMMUNICATION);
		}
	}

	/**
	 * Execute User command
	 * 
	 * @param esc
	 * @param expRetCode
	 * @return response of the device
	 * @throws EKasaException
	 */
	public final byte[] sendEscape(final byte[] esc, final int expRetCode) throws EKasaException {
		if (!chdu.isConnected()) {
			state = ConnectionState.Disconnected;
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_DISCONNECTED);
		}

		try {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			// Sends the caller's bytes as a "U" escape sequence tagged with the current
			// transaction id and returns whatever the device wrote back. The id is not
			// incremented.
			chdu.writeEscapeSequence(new sk.renbelix.chdu.parameter.ChduContext.EscSequence("U"), currentTransactionId,
					expRetCode, new ByteArrayInputStream(esc), output);
			return output.toByteArray();
		} catch (root.byte_.ErrorCodeException e) {
			state = ConnectionState.Disconnected;
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_COMMUNICATION);
		}
	}

	/**
	 * Send transaction to opened communication channel
	 * 
	 * @param transaction
	 *            transaction to send
	 * @throws EKasaException
	 */
	public final synchronized void sendTransaction(final sk.renbelix.ekasask.chdu.CHDUTransaction transaction)
			throws EKasaException {
		if (!chdu.isConnected()) {
			state = ConnectionState.Disconnected;
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_DISCONNECTED);
		}

		// Clears any earlier cancellation so that only a tryCancel() made during this send can end
		// the LPT wait early.
		cancelled = false;

		// The three SFS types write once and require a successful WriteResult. LPT ignores the
		// write result and instead waits for the device to become ready. Any other type is
		// silently ignored.
		switch (transaction.type) {
		case SFS_REQUEST: {
			try {
				root.char_.WriteResult sendResult = chdu.writeTransaction(new Transaction.Type(
						"SFS_REQUEST"), new Date(), currentTransactionId, new ByteArrayInputStream(
						transaction.data));

				if (!sendResult.isSuccess()) {
					throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_COMMUNICATION);
				}
			} catch (root.byte_.ErrorCodeException e1) {
				state = ConnectionState.Disconnected;
				throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_COMMUNICATION);
			}
			break;
		}
		case SFS_RESPONSE: {
			try {
				root.char_.WriteResult sendResult = chdu.writeTransaction(new Transaction.Type(
						"SFS_RESPONSE"), new Date(), currentTransactionId, new ByteArrayInputStream(
						transaction.data));

				if (!sendResult.isSuccess()) {
					throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_COMMUNICATION);
				}
			} catch (root.byte_.ErrorCodeException e1) {
				state = ConnectionState.Disconnected;
				throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_COMMUNICATION);
			}
			break;
		}
		case SFS_STATUS: {
			try {
				root.char_.WriteResult sendResult = chdu.writeTransaction(new Transaction.Type(
						"SFS_STATUS"), new Date(), currentTransactionId, new ByteArrayInputStream(
						transaction.data));

				if (!sendResult.isSuccess()) {
					throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_COMMUNICATION);
				}
			} catch (root.byte_.ErrorCodeException e1) {
				state = ConnectionState.Disconnected;
				throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_COMMUNICATION);
			}
			break;
		}
		case LPT: {
			try {
				ByteArrayInputStream inputStream = new ByteArrayInputStream(
						transaction.data);
				// A LastPacketMessage goes through the continuous write, which carries its
				// last-packet flag. Any other LPT transaction is written whole.
				if (transaction instanceof LastPacketMessage) {
					final LastPacketMessage transactionCP = (LastPacketMessage) transaction;
					chdu.writeTransactionContinuous(transactionCP.isLastPacket(), new Date(),
							currentTransactionId, inputStream);
				} else {
					chdu.writeTransaction(new Transaction.Type("LPT"), new Date(), currentTransactionId,
							inputStream);
				}
				// wait until the device finishes printing or the process is cancelled
				while (!isDeviceReady()) {
					// A cancellation through tryCancel() ends the wait and returns normally, not
					// with an exception. An exception from isDeviceReady() propagates unchanged,
					// because this try catches only ErrorCodeException.
					if (cancelled) {
						return;
					}
					sleep(100);
				}
			} catch (root.byte_.ErrorCodeException e1) {
				// Only ErrorCodeException is mapped here. The EKasaException thrown for a failed
				// SFS write reaches the caller as is.
				state = ConnectionState.Disconnected;
				throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_COMMUNICATION);
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Read transaction from chdu by transaction id
	 * 
	 * @param type
	 *            type of data to read
	 * @param id
	 *            transactio id to read
	 * @return null if data not found, transaction class
	 * @throws EKasaException
	 */
	public final CHDUTransaction readTransaction(CHDUTransaction.TransactionType type, String id) throws EKasaException {
		if (!chdu.isConnected()) {
			state = ConnectionState.Disconnected;
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_DISCONNECTED);
		}

		try {
			ByteArrayOutputStream ous = new ByteArrayOutputStream();

			root.char_.ReadResult readResult;

			// Selects the stored transaction type by name. The id string is parsed into a
			// Transaction.ID. Unknown types return null.
			switch (type) {
			case SFS_REQUEST: {
				readResult = chdu.readTransaction(new Transaction.Type("SFS_REQUEST"), new Transaction.ID(
						id), ous);
				break;
			}
			case SFS_RESPONSE: {
				readResult = chdu.readTransaction(new Transaction.Type("SFS_RESPONSE"), new Transaction.ID(
						id), ous);
				break;
			}
			case SFS_STATUS: {
				readResult = chdu.readTransaction(new Transaction.Type("SFS_STATUS"), new Transaction.ID(
						id), ous);
				break;
			}
			case LPT: {
				readResult = chdu.readTransaction(new Transaction.Type("LPT"), new Transaction.ID(
						id), ous);
				break;
			}
			default: {
				return null;
			}
			}

			// On success the raw bytes are wrapped with the requested type and id, unparsed.
			// Callers such as readRequest() and getTransactionInfo() parse them.
			if (readResult.isSuccess()) {
				// data found, create and return itm
				return new CHDUTransaction(type, id, ous.toByteArray());
			} else {
				// error
				if (readResult.errorCode == 21) {
					// A transaction that does not exist yields null, so callers can tell "absent"
					// from failure. Every other device error throws.
					if (readResult.errorSubCode == root.try_.AesCipher.ErrorCode.RequestedTransactionDoesNotExists) {
						// no data found
						return null;
					}
				}
				// This exception is caught by the generic handler below and rewrapped with the
				// same ERROR_CHDU_ERROR_DATA code, without changing the state.
				throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_ERROR_DATA);
			}

		} catch (root.byte_.ErrorCodeException e) {
			state = ConnectionState.Disconnected;
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_ERROR_DATA, e);
		} catch (Exception e1) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_ERROR_DATA, e1);
		}
	}

	/**
	 * Read transaction copy from chdu by transaction id
	 * 
	 * @param type
	 *            type of data to read
	 * @param id
	 *            transactio id to read
	 * @return null if data not found, transaction class
	 * @throws EKasaException
	 */
	public final CHDUTransaction readTransactionCopy(CHDUTransaction.TransactionType type, String id, String copy)
			throws EKasaException {
		if (!chdu.isConnected()) {
			state = ConnectionState.Disconnected;
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_DISCONNECTED);
		}

		try {
			ByteArrayOutputStream ous = new ByteArrayOutputStream();

			root.char_.ReadResult readResult;

			// Same dispatch as readTransaction(), but the copy argument is passed through to the
			// device to select which stored copy to read.
			switch (type) {
			case SFS_REQUEST: {
				readResult = chdu.readTransactionCopy(new Transaction.Type("SFS_REQUEST"), new Transaction.ID(
						id), copy, ous);
				break;
			}
			case SFS_RESPONSE: {
				readResult = chdu.readTransactionCopy(new Transaction.Type("SFS_RESPONSE"), new Transaction.ID(
						id), copy, ous);
				break;
			}
			case SFS_STATUS: {
				readResult = chdu.readTransactionCopy(new Transaction.Type("SFS_STATUS"), new Transaction.ID(
						id), copy, ous);
				break;
			}
			case LPT: {
				readResult = chdu.readTransactionCopy(new Transaction.Type("LPT"), new Transaction.ID(
						id), copy, ous);
				break;
			}
			default: {
				return null;
			}
			}

			if (readResult.isSuccess()) {
				// data found, create and return itm
				return new CHDUTransaction(type, id, ous.toByteArray());
			} else {
				// error
				if (readResult.errorCode == 21) {
					if (readResult.errorSubCode == root.try_.AesCipher.ErrorCode.RequestedTransactionDoesNotExists) {
						// no data found
						return null;
					}
				}
				throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_ERROR_DATA);
			}

		} catch (root.byte_.ErrorCodeException e) {
			state = ConnectionState.Disconnected;
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_ERROR_DATA, e);
		} catch (Exception e1) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_ERROR_DATA, e1);
		}
	}

	/**
	 * Read transaction from chdu by transaction id
	 * 
	 * @param type
	 *            type of data to read
	 * @param id
	 *            transactio id to read
	 * @return null if data not found, string with found data
	 * @throws EKasaException
	 */
	public final String readTransactionString(CHDUTransaction.TransactionType type, String id) throws EKasaException {
		if (!chdu.isConnected()) {
			state = ConnectionState.Disconnected;
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_DISCONNECTED);
		}

		try {
			ByteArrayOutputStream ous = new ByteArrayOutputStream();

			root.char_.ReadResult readResult;

			// Reads through readCopiesCount() for the given type and id and returns the written
			// bytes decoded as UTF-8, with the same null and error rules as readTransaction().
			switch (type) {
			case SFS_REQUEST: {
				readResult = chdu.readCopiesCount(new Transaction.Type("SFS_REQUEST"), new Transaction.ID(
						id), ous);
				break;
			}
			case SFS_RESPONSE: {
				readResult = chdu.readCopiesCount(new Transaction.Type("SFS_RESPONSE"), new Transaction.ID(
						id), ous);
				break;
			}
			case SFS_STATUS: {
				readResult = chdu.readCopiesCount(new Transaction.Type("SFS_STATUS"), new Transaction.ID(
						id), ous);
				break;
			}
			case LPT: {
				readResult = chdu.readCopiesCount(new Transaction.Type("LPT"), new Transaction.ID(
						id), ous);
				break;
			}
			default: {
				return null;
			}
			}

			if (readResult.isSuccess()) {
				// data found, return itm
				return new String(ous.toByteArray(), "UTF8");
			} else {
				// error
				if (readResult.errorCode == 21) {
					if (readResult.errorSubCode == root.try_.AesCipher.ErrorCode.RequestedTransactionDoesNotExists) {
						// no data found
						return null;
					}
				}
				throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_ERROR_DATA);
			}

		} catch (root.byte_.ErrorCodeException e) {
			state = ConnectionState.Disconnected;
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_ERROR_DATA, e);
		} catch (Exception e1) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_ERROR_DATA, e1);
		}
	}

	/**
	 * Read SFS_REQUEST from chdu by transaction id
	 * 
	 * @param id
	 *            transaction id to read
	 * @return SFS_REQUEST object
	 * @throws EKasaException
	 */
	private ReceiptRequest readRequest(String id) throws EKasaException {
		if (!chdu.isConnected()) {
			state = ConnectionState.Disconnected;
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_DISCONNECTED);
		}

		try {
			// A missing request makes readTransaction() return null. The resulting
			// NullPointerException on transaction.data is caught below and reported as
			// ERROR_INTERNAL, while device errors keep their own codes.
			CHDUTransaction transaction = readTransaction(CHDUTransaction.TransactionType.SFS_REQUEST, id);
			return new ReceiptRequest(transaction.data);
		} catch (EKasaException e) {
			throw e;
		} catch (Exception e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_INTERNAL, e);
		}
	}

	/**
	 * Read SFS_RESPONSE from chdu by transaction id
	 * 
	 * @param id
	 *            transaction id to read
	 * @return SFS_RESPONSE object
	 * @throws EKasaException
	 */
	private sk.renbelix.chdu.parameter.ChduResponse readResponse(String id) throws EKasaException {
		// There is no connection check here. readTransaction() performs it, so a down link still
		// fails with ERROR_CHDU_DISCONNECTED.
		try {
			CHDUTransaction transaction = readTransaction(CHDUTransaction.TransactionType.SFS_RESPONSE, id);

			sk.renbelix.chdu.parameter.ChduResponse response = new sk.renbelix.chdu.parameter.ChduResponse(
					transaction.data);
			return response;
		} catch (EKasaException e) {
			throw e;
		} catch (Exception e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_INTERNAL, e);
		}
	}

	public final synchronized void setIndices(final String indexString) throws EKasaException {
		if (!chdu.isConnected()) {
			state = ConnectionState.Disconnected;
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_DISCONNECTED);
		}

		try {
			InputStream is = null;

			is = new ByteArrayInputStream(indexString.getBytes("UTF8"));

			// Index text is sent as UTF-8 bytes. Transport errors mark the object Disconnected
			// with ERROR_CHDU_ERROR_DATA, and any other failure, such as encoding, becomes
			// ERROR_CFG.
			chdu.writeOthers(sk.renbelix.chdu.parameter.ChduParameters.MessageType.Indices, new Date(),
					is);
			is.close();
		} catch (root.byte_.ErrorCodeException e) {
			state = ConnectionState.Disconnected;
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_ERROR_DATA, e);
		} catch (Exception e2) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CFG, e2);
		}
	}

	public final String readIndices() throws EKasaException {
		if (!chdu.isConnected()) {
			state = ConnectionState.Disconnected;
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_DISCONNECTED);
		}

		try {
			root.char_.ReadResult readResult = null;

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Reads the Indices record by the current date. A missing record returns null, and the
			// other read failures follow the same code mapping as setIndices().
			readResult = chdu.readOthersByDate(sk.renbelix.chdu.parameter.ChduParameters.DataType.Indices, new Date(),
					baos);

			if (readResult.isSuccess()) {
				return new String(baos.toByteArray(), "UTF8");

			} else {
				if (readResult.errorCode == 21) {
					if (readResult.errorSubCode == root.try_.AesCipher.ErrorCode.RequestedTransactionDoesNotExists) {
						return null;
					}
				}
				throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_ERROR_DATA);
			}
		} catch (root.byte_.ErrorCodeException e) {
			state = ConnectionState.Disconnected;
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_ERROR_DATA, e);
		} catch (Exception e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CFG, e);
		}
	}

	public final String readIndicesByCopy(String copyText) throws EKasaException {
		if (!chdu.isConnected()) {
			state = ConnectionState.Disconnected;
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_DISCONNECTED);
		}

		try {
			root.char_.ReadResult readResult = null;

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Same as readIndices(), but it selects the stored copy named by copyText instead of
			// the current date.
			readResult = chdu.readOthersCopy(sk.renbelix.chdu.parameter.ChduParameters.DataType.Indices,
					copyText, baos);

			if (readResult.isSuccess()) {
				return new String(baos.toByteArray(), "UTF8");

			} else {
				if (readResult.errorCode == 21) {
					if (readResult.errorSubCode == root.try_.AesCipher.ErrorCode.RequestedTransactionDoesNotExists) {
						return null;
					}
				}
				throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_ERROR_DATA);
			}
		} catch (root.byte_.ErrorCodeException e) {
			state = ConnectionState.Disconnected;
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_ERROR_DATA, e);
		} catch (Exception e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CFG, e);
		}
	}

	public final String readIndicesLatest() throws EKasaException {
		if (!chdu.isConnected()) {
			state = ConnectionState.Disconnected;
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_DISCONNECTED);
		}

		try {
			root.char_.ReadResult readResult = null;

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Uses the copies-count read for the Indices record without a date or copy argument,
			// and decodes the result as UTF-8.
			readResult = chdu.readOthersCopiesCount(sk.renbelix.chdu.parameter.ChduParameters.DataType.Indices, baos);

			if (readResult.isSuccess()) {
				return new String(baos.toByteArray(), "UTF8");

			} else {
				if (readResult.errorCode == 21) {
					if (readResult.errorSubCode == root.try_.AesCipher.ErrorCode.RequestedTransactionDoesNotExists) {
						return null;
					}
				}
				throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_ERROR_DATA);
			}
		} catch (root.byte_.ErrorCodeException e) {
			state = ConnectionState.Disconnected;
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_ERROR_DATA, e);
		} catch (Exception e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CFG, e);
		}
	}

	public final synchronized void writeExpirationData(final byte[] data) throws EKasaException {
		if (!chdu.isConnected()) {
			state = ConnectionState.Disconnected;
			// The expiration-data methods use numeric EKasaException codes instead of named
			// constants. They otherwise follow the same pattern: link down, transport error with
			// Disconnected, other error.
			throw new EKasaException(41L);
		}
		try {
			InputStream is = null;

			is = new ByteArrayInputStream(data);

			chdu.writeOthers(sk.renbelix.chdu.parameter.ChduParameters.MessageType.ChduExpirationData, new Date(), is);
			is.close();
		} catch (root.byte_.ErrorCodeException e) {
			state = ConnectionState.Disconnected;
			throw new EKasaException(9L, e);
		} catch (Exception e2) {
			throw new EKasaException(21L, e2);
		}
	}

	public final byte[] readExpirationData() throws EKasaException {
		if (!chdu.isConnected()) {
			state = ConnectionState.Disconnected;
			throw new EKasaException(41L);
		}

		try {
			root.char_.ReadResult readResult = null;

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Returns the raw record bytes, unlike the index readers, which decode text. A missing
			// record gives null.
			readResult = chdu.readOthersByDate(sk.renbelix.chdu.parameter.ChduParameters.DataType.ChduExpirationData, new Date(), baos);

			if (readResult.isSuccess()) {
				return baos.toByteArray();

			} else {
				if (readResult.errorCode == 21) {
					if (readResult.errorSubCode == root.try_.AesCipher.ErrorCode.RequestedTransactionDoesNotExists) {
						return null;
					}
				}
				throw new EKasaException(9L);
			}
		} catch (root.byte_.ErrorCodeException e) {
			state = ConnectionState.Disconnected;
			throw new EKasaException(9L, e);
		} catch (Exception e) {
			throw new EKasaException(21L, e);
		}
	}

	public final byte[] readExpirationDataByCopy(String copyText) throws EKasaException {
		if (!chdu.isConnected()) {
			state = ConnectionState.Disconnected;
			throw new EKasaException(41L);
		}

		try {
			root.char_.ReadResult readResult = null;

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			readResult = chdu.readOthersCopy(sk.renbelix.chdu.parameter.ChduParameters.DataType.ChduExpirationData, copyText, baos);

			if (readResult.isSuccess()) {
				return baos.toByteArray();

			} else {
				if (readResult.errorCode == 21) {
					if (readResult.errorSubCode == root.try_.AesCipher.ErrorCode.RequestedTransactionDoesNotExists) {
						return null;
					}
				}
				throw new EKasaException(9L);
			}
		} catch (root.byte_.ErrorCodeException e) {
			state = ConnectionState.Disconnected;
			throw new EKasaException(9L, e);
		} catch (Exception e) {
			throw new EKasaException(21L, e);
		}
	}

	public final String readExpirationDataLatest() throws EKasaException {
		if (!chdu.isConnected()) {
			state = ConnectionState.Disconnected;
			throw new EKasaException(41L);
		}

		try {
			root.char_.ReadResult readResult = null;

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			readResult = chdu.readOthersCopiesCount(sk.renbelix.chdu.parameter.ChduParameters.DataType.ChduExpirationData, baos);

			if (readResult.isSuccess()) {
				// Unlike the by-date and by-copy readers, this variant returns the record as UTF-8
				// text rather than bytes.
				return new String(baos.toByteArray(), "UTF8");

			} else {
				if (readResult.errorCode == 21) {
					if (readResult.errorSubCode == root.try_.AesCipher.ErrorCode.RequestedTransactionDoesNotExists) {
						return null;
					}
				}
				throw new EKasaException(9L);
			}
		} catch (root.byte_.ErrorCodeException e) {
			state = ConnectionState.Disconnected;
			throw new EKasaException(9L, e);
		} catch (Exception e) {
			throw new EKasaException(21L, e);
		}
	}

	public final String readUserIdentificationByCopy(String copyText) throws EKasaException {
		if (!chdu.isConnected()) {
			state = ConnectionState.Disconnected;
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_DISCONNECTED);
		}

		try {
			root.char_.ReadResult readResult = null;

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Reads one copy of the user identification record as UTF-8 text. Absence gives null,
			// and errors map as in the index readers.
			readResult = chdu.readOthersCopy(sk.renbelix.chdu.parameter.ChduParameters.DataType.UserIdentificationData, copyText,
					baos);

			if (readResult.isSuccess()) {
				return new String(baos.toByteArray(), "UTF8");

			} else {
				if (readResult.errorCode == 21) {
					if (readResult.errorSubCode == root.try_.AesCipher.ErrorCode.RequestedTransactionDoesNotExists) {
						return null;
					}
				}
				throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_ERROR_DATA);
			}
		} catch (root.byte_.ErrorCodeException e) {
			state = ConnectionState.Disconnected;
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_ERROR_DATA, e);
		} catch (Exception e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CFG, e);
		}
	}

	public final String readUserIdentificationLatest() throws EKasaException {
		if (!chdu.isConnected()) {
			state = ConnectionState.Disconnected;
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_DISCONNECTED);
		}

		try {
			root.char_.ReadResult readResult = null;

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Uses the copies-count read for the user identification record and returns it as
			// UTF-8 text.
			readResult = chdu.readOthersCopiesCount(sk.renbelix.chdu.parameter.ChduParameters.DataType.UserIdentificationData, baos);

			if (readResult.isSuccess()) {
				return new String(baos.toByteArray(), "UTF8");

			} else {
				if (readResult.errorCode == 21) {
					if (readResult.errorSubCode == root.try_.AesCipher.ErrorCode.RequestedTransactionDoesNotExists) {
						return null;
					}
				}
				throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_ERROR_DATA);
			}
		} catch (root.byte_.ErrorCodeException e) {
			state = ConnectionState.Disconnected;
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_ERROR_DATA, e);
		} catch (Exception e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CFG, e);
		}
	}

	public final String readSfsKeysByCopy(String copyText) throws EKasaException {
		if (!chdu.isConnected()) {
			state = ConnectionState.Disconnected;
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_DISCONNECTED);
		}

		try {
			root.char_.ReadResult readResult = null;

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Reads one copy of the SFS key record as UTF-8 text. Absence gives null.
			readResult = chdu.readOthersCopy(sk.renbelix.chdu.parameter.ChduParameters.DataType.SFS_Keys, copyText, baos);

			if (readResult.isSuccess()) {
				return new String(baos.toByteArray(), "UTF8");

			} else {
				if (readResult.errorCode == 21) {
					if (readResult.errorSubCode == root.try_.AesCipher.ErrorCode.RequestedTransactionDoesNotExists) {
						return null;
					}
				}
				throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_ERROR_DATA);
			}
		} catch (root.byte_.ErrorCodeException e) {
			state = ConnectionState.Disconnected;
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_ERROR_DATA, e);
		} catch (Exception e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CFG, e);
		}
	}

	public final String readSfsKeysLatest() throws EKasaException {
		if (!chdu.isConnected()) {
			state = ConnectionState.Disconnected;
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_DISCONNECTED);
		}

		try {
			root.char_.ReadResult readResult = null;

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			readResult = chdu.readOthersCopiesCount(sk.renbelix.chdu.parameter.ChduParameters.DataType.SFS_Keys, baos);

			if (readResult.isSuccess()) {
				return new String(baos.toByteArray(), "UTF8");

			} else {
				if (readResult.errorCode == 21) {
					if (readResult.errorSubCode == root.try_.AesCipher.ErrorCode.RequestedTransactionDoesNotExists) {
						return null;
					}
				}
				throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_ERROR_DATA);
			}
		} catch (root.byte_.ErrorCodeException e) {
			state = ConnectionState.Disconnected;
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_ERROR_DATA, e);
		} catch (Exception e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CFG, e);
		}
	}

	public final String readConfigurationByCopy(String copyText) throws EKasaException {
		if (!chdu.isConnected()) {
			state = ConnectionState.Disconnected;
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_DISCONNECTED);
		}

		try {
			root.char_.ReadResult readResult = null;

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Reads one copy of the configuration record as UTF-8 text. Absence gives null.
			readResult = chdu.readOthersCopy(sk.renbelix.chdu.parameter.ChduParameters.DataType.Configuration, copyText, baos);

			if (readResult.isSuccess()) {
				return new String(baos.toByteArray(), "UTF8");

			} else {
				if (readResult.errorCode == 21) {
					if (readResult.errorSubCode == root.try_.AesCipher.ErrorCode.RequestedTransactionDoesNotExists) {
						return null;
					}
				}
				throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_ERROR_DATA);
			}
		} catch (root.byte_.ErrorCodeException e) {
			state = ConnectionState.Disconnected;
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_ERROR_DATA, e);
		} catch (Exception e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CFG, e);
		}
	}

	public final String readConfigurationLatest() throws EKasaException {
		if (!chdu.isConnected()) {
			state = ConnectionState.Disconnected;
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_DISCONNECTED);
		}

		try {
			root.char_.ReadResult readResult = null;

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			readResult = chdu.readOthersCopiesCount(sk.renbelix.chdu.parameter.ChduParameters.DataType.Configuration, baos);

			if (readResult.isSuccess()) {
				return new String(baos.toByteArray(), "UTF8");

			} else {
				if (readResult.errorCode == 21) {
					if (readResult.errorSubCode == root.try_.AesCipher.ErrorCode.RequestedTransactionDoesNotExists) {
						return null;
					}
				}
				throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_ERROR_DATA);
			}
		} catch (root.byte_.ErrorCodeException e) {
			state = ConnectionState.Disconnected;
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_ERROR_DATA, e);
		} catch (Exception e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CFG, e);
		}
	}

	/**
	 * Writes configuration, then keys, then identity. The first failure stops the sequence, so
	 * later records keep their previous device values.
	 */
	private void writeSettings(sk.renbelix.ekasask.PPEKKConfiguration configuration,
			sk.renbelix.ekasask.PPEKKAuthentication auth,
			sk.renbelix.ekasask.PPEKKIdentity ident) throws EKasaException {
		writeConfiguration(configuration);
		writeSfsKeys(auth);
		writeUserIdentification(ident);

	}

	public final void upgrade(final InputStream upgradeInputStream)
			throws EKasaException {
		if (!chdu.isConnected()) {
			state = ConnectionState.Disconnected;
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_DISCONNECTED);
		}

		// The upgrade archive is fully extracted before anything is sent. An IOException during
		// extraction becomes ERROR_UPGRADE_CHDU and nothing reaches the device.
		ZipExtractor installer =
				new ZipExtractor(upgradeInputStream);

		try {
			installer.extract();
		} catch (IOException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_UPGRADE_CHDU);
		}
		final InputStream signInputStream = installer.getSignature();
		final InputStream firmwareInputStream = installer.getBinary();

		try {
			// Signature and firmware go to the device in one Upgrade write. A failed result is
			// ERROR_UPGRADE_CHDU, while a transport error marks the object Disconnected.
			root.char_.WriteResult sendResult = chdu.writeOthers(sk.renbelix.chdu.parameter.ChduParameters.MessageType.Upgrade,
					new Date(), signInputStream, firmwareInputStream);

			if (!sendResult.isSuccess()) {
				throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_UPGRADE_CHDU);
			}

		} catch (root.byte_.ErrorCodeException e1) {
			state = ConnectionState.Disconnected;
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_COMMUNICATION);
		}
	}

	public final void writeConfiguration(
			final sk.renbelix.ekasask.PPEKKConfiguration configuration) throws EKasaException {
		if (!chdu.isConnected()) {
			state = ConnectionState.Disconnected;
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_DISCONNECTED);
		}

		try {
			// The configuration is serialized to INI text and sent as UTF-8 bytes.
			String configFile = configuration.toIniFile().serialize();

			InputStream is = null;
			is = new ByteArrayInputStream(configFile.getBytes("UTF8"));

			chdu.writeOthers(sk.renbelix.chdu.parameter.ChduParameters.MessageType.Configuration, new Date(), is);
			is.close();

			// wait up to 30 seconds for the device to process the configuration
			long tsStart = System.currentTimeMillis();
			while (true) {
				if (isDeviceReady())
					break;
				sleep(100);
				// Waits up to 30 s in 100 ms steps for the device to finish. Starting at tsStart =
				// 1000, the first check after 31000 ms sends CancelProcess and throws
				// ERROR_CHDU_OPERATION_TIMEOUT.
				if (tsStart + 30000 < System.currentTimeMillis()) {
					chdu.poll(sk.renbelix.chdu.parameter.ChduResponse.Command.CancelProcess, new Date());
					throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_OPERATION_TIMEOUT);
				}
			}

		} catch (root.byte_.ErrorCodeException e) {
			state = ConnectionState.Disconnected;
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_ERROR_DATA, e);
		} catch (EKasaException e) {
			throw e;
		} catch (Exception e2) {
			state = ConnectionState.Disconnected;
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CFG, e2);
		}
	}

	public final sk.renbelix.ekasask.PPEKKConfiguration readConfiguration()
			throws EKasaException {
		try {
			// There is no connection check here, so it relies on an attached link. The notFound
			// flag tells callers whether the returned configuration came from the device or is
			// empty.
			notFound = false;

			root.char_.ReadResult readResult = null;

			ByteArrayOutputStream ous = new ByteArrayOutputStream();

			// Reads the stored configuration with readOthers(), without a date or copy selector.
			readResult = chdu.readOthers(sk.renbelix.chdu.parameter.ChduParameters.DataType.Configuration, ous);
			sk.renbelix.ekasask.utils.IniFile cfgIniFile = new sk.renbelix.ekasask.utils.IniFile();

			if (readResult.isSuccess()) {
				// naparsuj data do ini suboru
				cfgIniFile.parse(new String(ous.toByteArray(), "UTF8"));
				sk.renbelix.ekasask.PPEKKConfiguration cfg =

				sk.renbelix.ekasask.PPEKKConfiguration.fromIniFile(cfgIniFile);
				// return configuration
				return cfg;
			} else {
				// error
				if (readResult.errorCode == 21) {
					if (readResult.errorSubCode == root.try_.AesCipher.ErrorCode.RequestedTransactionDoesNotExists) {
						// data not found
						notFound = true;
						// An absent configuration is not an error. It returns a configuration
						// built from an empty IniFile and sets notFound.
						return sk.renbelix.ekasask.PPEKKConfiguration.fromIniFile(cfgIniFile); // return
																					// empty
																					// configuration
					}
				}
				throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_ERROR_DATA);
			}

		} catch (root.byte_.ErrorCodeException e) {
			state = ConnectionState.Disconnected;
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_ERROR_DATA, e);
		} catch (EKasaException e) {
			throw e;
		} catch (Exception e1) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_ERROR_DATA, e1);
		}
	}

	public final sk.renbelix.ekasask.PPEKKIdentity readUserIdentification()
			throws EKasaException {
		try {
			notFound = false;

			root.char_.ReadResult readResult = null;
			ByteArrayOutputStream ous = new ByteArrayOutputStream();

			// A fresh ByteRecords in UTF-8 is filled only on success. Otherwise it stays empty and
			// is never used.
			sk.renbelix.ekasask.utils.ByteRecords identIniFile = new sk.renbelix.ekasask.utils.ByteRecords(
					"UTF-8");

			ous.reset();
			readResult = chdu.readOthers(sk.renbelix.chdu.parameter.ChduParameters.DataType.UserIdentificationData, ous);
			if (readResult.isSuccess()) {
				identIniFile.fromBytes(ous.toByteArray());
			} else {
				// data not found
				if (readResult.errorCode == 21) {
					if (readResult.errorSubCode == root.try_.AesCipher.ErrorCode.RequestedTransactionDoesNotExists) {
						notFound = true;
					} else {
						throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_ERROR_DATA);
					}
				} else {
					throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_ERROR_DATA);
				}
			}

			// An absent record gives null while the state is not Connected, but an error while it
			// is Connected. Present data is parsed in both cases.
			if (notFound && !this.isConnected()) {
				// not connected and chip not found
				return null;
			} else if (notFound && this.isConnected()) {
				// connected and not found
				throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_ERROR_DATA);
			}

			return sk.renbelix.ekasask.PPEKKIdentity.fromRecords(identIniFile);
		} catch (root.byte_.ErrorCodeException e) {
			state = ConnectionState.Disconnected;
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_ERROR_DATA, e);
		} catch (EKasaException e) {
			throw e;
		} catch (Exception e1) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_ERROR_DATA, e1);
		}
	}

	public final sk.renbelix.ekasask.PPEKKAuthentication readSfsKeys() throws EKasaException {
		try {
			notFound = false;
			root.char_.ReadResult readResult = null;
			ByteArrayOutputStream ous = new ByteArrayOutputStream();

			sk.renbelix.ekasask.utils.ByteRecords authIniFile = new sk.renbelix.ekasask.utils.ByteRecords(
					"UTF-8");

			ous.reset();
			readResult = chdu.readOthers(sk.renbelix.chdu.parameter.ChduParameters.DataType.SFS_Keys, ous);
			if (readResult.isSuccess()) {
				authIniFile.fromBytes(ous.toByteArray());
			} else {
				if (readResult.errorCode == 21) {
					if (readResult.errorSubCode == root.try_.AesCipher.ErrorCode.RequestedTransactionDoesNotExists) {
						notFound = true;
					} else {
						throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_ERROR_DATA);
					}
				} else {
					throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_ERROR_DATA);
				}
			}

			if (notFound && !this.isConnected()) {
				return null;
			} else if (notFound && this.isConnected()) {
				throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_ERROR_DATA);
			}
			// return parsed keys
			return sk.renbelix.ekasask.PPEKKAuthentication.fromRecords(authIniFile);

		} catch (root.byte_.ErrorCodeException e) {
			// Unlike the other readers, a transport error here is reported as ERROR_CFG rather
			// than ERROR_CHDU_ERROR_DATA.
			state = ConnectionState.Disconnected;
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CFG, e);
		} catch (EKasaException e) {
			throw e;
		} catch (Exception e1) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_ERROR_DATA, e1);
		}
	}

	public final void writeSfsKeys(final sk.renbelix.ekasask.PPEKKAuthentication configuration)
			throws EKasaException {
		// A down link fails here without changing the state field, unlike most other methods.
		if (!chdu.isConnected()) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_DISCONNECTED);
		}

		try {
			// The authentication data is converted to byte records and written as the SFS_Keys
			// message. Any failure is reported as ERROR_CFG, and transport errors also mark
			// Disconnected.
			sk.renbelix.ekasask.utils.ByteRecords iniFile = configuration.toRecords();
			InputStream is = new ByteArrayInputStream(iniFile.toBytes());
			chdu.writeOthers(sk.renbelix.chdu.parameter.ChduParameters.MessageType.SFS_Keys, new Date(), is);
			is.close();
		} catch (root.byte_.ErrorCodeException e) {
			state = ConnectionState.Disconnected;
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CFG, e);
		} catch (Exception e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CFG, e);
		}
	}

	public final void writeUserIdentification(final sk.renbelix.ekasask.PPEKKIdentity configuration)
			throws EKasaException {
		if (!chdu.isConnected()) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_DISCONNECTED);
		}

		try {
			// The identity is converted to byte records and written as the UserIdentificationData
			// message, with the same error mapping as writeSfsKeys().
			sk.renbelix.ekasask.utils.ByteRecords iniFile = configuration.toRecords();
			InputStream is = new ByteArrayInputStream(iniFile.toBytes());
			chdu.writeOthers(sk.renbelix.chdu.parameter.ChduParameters.MessageType.UserIdentificationData, new Date(), is);
			is.close();
		} catch (root.byte_.ErrorCodeException e) {
			state = ConnectionState.Disconnected;
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CFG, e);
		} catch (Exception e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CFG, e);
		}
	}

	/**
	 * Return chdu type
	 * 
	 * @return chdu type
	 */
	public final String getType() {
		return type;
	}

	/**
	 * Return chdu version
	 * 
	 * @return chdu version
	 */
	public final String getVersion() {
		return version;
	}

	/**
	 * Return chdu release
	 * 
	 * @return chdu release
	 */
	public final String getRelease() {
		return release;
	}

	/**
	 * Return chdu serial number
	 * 
	 * @return chdu serial number
	 */
	public final String getSerialNumber() {
		return serialNumber;
	}

	public final StorageInfo getStorage(final StorageInfo.StorageType type) throws EKasaException {
		if (!chdu.isConnected()) {
			state = ConnectionState.Disconnected;
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_DISCONNECTED);
		}

		try {
			sk.renbelix.chdu.parameter.SyncAndInfo syncAndInfo = readSyncAndInfo();
			sk.renbelix.chdu.parameter.SyncAndInfo.Drive data = null;
			long nominalSize;
			long availableSize;
			// DATA_STORAGE reads driveC, KEY_STORAGE reads driveD and INTERNAL_STORAGE reads
			// driveE from a freshly read sync-and-info record.
			switch (type) {
			case DATA_STORAGE: {
				data = syncAndInfo.driveC;
				break;
			}
			case KEY_STORAGE: {
				data = syncAndInfo.driveD;
				break;
			}
			case INTERNAL_STORAGE: {
				data = syncAndInfo.driveE;
				break;
			}
			default:
				break;
			}

			nominalSize = data.size;
			availableSize = data.free;

			return new StorageInfo(type, nominalSize, availableSize);

		} catch (root.byte_.ErrorCodeException e) {
			state = ConnectionState.Disconnected;
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_ERROR_DATA);
		} catch (EKasaException e1) {
			throw e1;
		}
	}

	public final root.goto_.Volume getStorageStatus() throws EKasaException {
		if (!chdu.isConnected())
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_DISCONNECTED);

		try {
			sk.renbelix.chdu.parameter.SyncAndInfo syncAndInfo = readSyncAndInfo();
			final StorageInfo dataStorage =
					new StorageInfo(StorageInfo.StorageType.DATA_STORAGE, syncAndInfo.driveC.size, syncAndInfo.driveC.free);
			final StorageInfo keyStorage =
					new StorageInfo(StorageInfo.StorageType.KEY_STORAGE, syncAndInfo.driveD.size, syncAndInfo.driveD.free);
			final StorageInfo internalStorage =
					new StorageInfo(StorageInfo.StorageType.INTERNAL_STORAGE, syncAndInfo.driveE.size, syncAndInfo.driveE.free);

			// Builds all three drive summaries plus the overall storage size and sector geometry
			// from one sync-and-info read, so the values are mutually consistent.
			final root.goto_.Volume status =
					new root.goto_.Volume(syncAndInfo.storageSize, syncAndInfo.sectorCount,
							syncAndInfo.sectorSize, dataStorage, keyStorage, internalStorage);
			return status;

		} catch (root.byte_.ErrorCodeException e) {
			state = ConnectionState.Disconnected;
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_ERROR_DATA);
		} catch (EKasaException e1) {
			throw e1;
		}
	}

	private sk.renbelix.chdu.parameter.SyncAndInfo readSyncAndInfo() throws root.byte_.ErrorCodeException, EKasaException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Reads the current sync-and-info record. A failed read or unparsable bytes both become
		// ERROR_CHDU_ERROR_DATA.
		root.char_.ReadResult readResult = chdu.readOthersByDate(sk.renbelix.chdu.parameter.ChduParameters.DataType.SyncAndInfoData,
				new Date(), baos);
		if (readResult.isSuccess()) {
			// ked su data v systeme sparsuj
			sk.renbelix.chdu.parameter.SyncAndInfo syncAndInfo;
			try {
				syncAndInfo =
						sk.renbelix.chdu.parameter.SyncAndInfo.parse(baos.toByteArray());
				return syncAndInfo;
			} catch (root.void_.PacketException e) {
				throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_ERROR_DATA);
			}
		} else {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_ERROR_DATA);
		}
	}

	public final TransferStatistics getCounters() {
		return counters;
	}

	/////////////////////////////////// POMOCNE METODY /////////////////////////

	public static boolean isSerialNumberInvalid(String serialNumber) {
		// Only the length is checked: "12345678" is valid and "1234567" is invalid. The argument
		// must not be null.
		if (8 != serialNumber.length()) {
			return true;
		}
		return false;
	}

	public final root.const_.PendingTransaction getTransactionInfo(final String transactionId)
			throws EKasaException {
		sk.renbelix.ekasask.chdu.CHDUTransaction responseChduTransaction;
		try {
			// Without a serial number from initialize() no lookup is attempted and null is
			// returned.
			if (null == this.serialNumber) {
				LOG.info("CHDU.getTransactionInfo - NO CHDU SN");
				return null;
			}

			// A stored SFS status record takes precedence. When one exists, the result is built
			// from it alone and the request and response are not read.
			final sk.renbelix.ekasask.chdu.CHDUTransaction statusChduTransaction =
					this.readTransaction(CHDUTransaction.TransactionType.SFS_STATUS, transactionId);
			if (null != statusChduTransaction) {
				final StatusResponse sfsStatus = new StatusResponse(statusChduTransaction.data);
				final root.const_.PendingTransaction transaction =
						new root.const_.PendingTransaction(true, transactionId, sfsStatus.status, sfsStatus.retryTransactionId,
								sfsStatus.type, sfsStatus.pcd, null);
				return transaction;
			}
			final sk.renbelix.ekasask.chdu.CHDUTransaction requestChduTransaction =
					this.readTransaction(CHDUTransaction.TransactionType.SFS_REQUEST, transactionId);
			if (null != requestChduTransaction) {
				// The response is read before the request is parsed, and a missing response is a
				// normal outcome here.
				responseChduTransaction = this.readTransaction(CHDUTransaction.TransactionType.SFS_RESPONSE, transactionId);
				final ReceiptRequest sfsRequest = new ReceiptRequest(requestChduTransaction.data);
				if (null == responseChduTransaction) {
					// request without response yet
					final int status = root.const_.TransactionDatabase.STATUS_NOT_SENT;
					// The reported code is the request's origin transaction id when it has one,
					// otherwise the looked-up id.
					final String code = (null != sfsRequest.originTransactionId) ? sfsRequest.originTransactionId : transactionId;
					final root.const_.ReceiptData transactionStatus =
							new root.const_.ReceiptData(this.serialNumber, sfsRequest.requestType,
									sfsRequest.request, sfsRequest.uuid,
									transactionId, status, code, sfsRequest.retryTransactionId, null,
									sfsRequest.qrCode, sfsRequest.paragonCopy, sfsRequest.unsendReport,
									sfsRequest.createDate, sfsRequest.receiptNumber, sfsRequest.retryCounter);
					final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");
					// Builds a key of the request date as yyyyMM plus a slash and receiptNumber, e.g. a
					// March 2024 date with 17 gives "202403/17".
					final String tpcd =
							new StringBuilder(String.valueOf(sdf.format(sfsRequest.createDate))).append(
									"/").append(sfsRequest.receiptNumber).toString();
					final root.const_.PendingTransaction transaction =
							new root.const_.PendingTransaction(
									false,
									transactionId, status,
									sfsRequest.retryTransactionId, sfsRequest.requestType.code, tpcd, transactionStatus);
					return transaction;
				}
				// With a response present, both the status and the message come from the response,
				// where the no-response branch uses STATUS_NOT_SENT and the request's own QR code.
				final sk.renbelix.chdu.parameter.ChduResponse sfsResponse = new sk.renbelix.chdu.parameter.ChduResponse(
						responseChduTransaction.data);
				final int status = sfsResponse.getStatus();
				final String code = (null != sfsRequest.originTransactionId) ? sfsRequest.originTransactionId : transactionId;
				final String message = sfsResponse.getQrCode();
				final root.const_.ReceiptData transactionStatus =
						new root.const_.ReceiptData(this.serialNumber, sfsRequest.requestType,
								sfsRequest.request, sfsRequest.uuid,
								transactionId, status, code, sfsRequest.retryTransactionId, null,
								message, sfsRequest.paragonCopy, sfsRequest.unsendReport,
								sfsRequest.createDate, sfsRequest.receiptNumber, sfsRequest.retryCounter);
				// A new SimpleDateFormat is created per call. That class keeps mutable state, so a
				// shared instance could not be used from several threads without locking.
				final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");
				final String tpcd =
						new StringBuilder(String.valueOf(sdf.format(sfsRequest.createDate))).append(
								"/").append(sfsRequest.receiptNumber).toString();
				final root.const_.PendingTransaction transaction =
						new root.const_.PendingTransaction(
								false,
								transactionId, sfsResponse.getStatus(), sfsRequest.retryTransactionId,
								sfsRequest.requestType.code, tpcd, transactionStatus);
				return transaction;
			}
			return null;
		} catch (EKasaException e) {
			throw e;
		} catch (Exception e2) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_ERROR_DATA, e2);
		}
	}

	public final root.const_.ReceiptData getTransactionStatus(final String transactionId)
			throws EKasaException {
		sk.renbelix.ekasask.chdu.CHDUTransaction responseChduTransaction;
		try {
			// Builds the same ReceiptData as getTransactionInfo() but never consults the SFS
			// status record. It returns null when no serial number is known or no request is
			// stored.
			if (null == this.serialNumber) {
				LOG.info("CHDU.getTransactionStatus - NO CHDU SN");
				return null;
			}

			final sk.renbelix.ekasask.chdu.CHDUTransaction requestChduTransaction =
					this.readTransaction(CHDUTransaction.TransactionType.SFS_REQUEST, transactionId);
			if (null != requestChduTransaction) {
				responseChduTransaction = this.readTransaction(CHDUTransaction.TransactionType.SFS_RESPONSE, transactionId);
				final ReceiptRequest sfsRequest = new ReceiptRequest(requestChduTransaction.data);
				if (null == responseChduTransaction) {
					// request without response yet
					final int status = root.const_.TransactionDatabase.STATUS_NOT_SENT;
					final String code = (null != sfsRequest.originTransactionId) ? sfsRequest.originTransactionId : transactionId;
					return (new root.const_.ReceiptData(this.serialNumber, sfsRequest.requestType,
							sfsRequest.request, sfsRequest.uuid, transactionId,
							status, code, sfsRequest.retryTransactionId, null, sfsRequest.qrCode,
							sfsRequest.paragonCopy, sfsRequest.unsendReport, sfsRequest.createDate, sfsRequest.receiptNumber,
							sfsRequest.retryCounter));
				}
				final sk.renbelix.chdu.parameter.ChduResponse sfsResponse = new sk.renbelix.chdu.parameter.ChduResponse(
						responseChduTransaction.data);
				final int status = sfsResponse.getStatus();
				final String code = (null != sfsRequest.originTransactionId) ? sfsRequest.originTransactionId : transactionId;
				final String message = sfsResponse.getQrCode();
				return (new root.const_.ReceiptData(this.serialNumber, sfsRequest.requestType,
						sfsRequest.request, sfsRequest.uuid, transactionId, status,
						code, sfsRequest.retryTransactionId, null, message, sfsRequest.paragonCopy, sfsRequest.unsendReport,
						sfsRequest.createDate, sfsRequest.receiptNumber, sfsRequest.retryCounter));
			}
			return null;
		} catch (EKasaException e) {
			throw e;
		} catch (Exception e2) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_ERROR_DATA, e2);
		}
	}

	private root.const_.StatusChain getTransactionChain(final String transactionId)
			throws EKasaException {
		// Starts from the requested transaction. Its own status must exist, or the chain is null.
		root.const_.ReceiptData transactionStatus = this.getTransactionStatus(transactionId);
		if (null == transactionStatus) {
			return null;
		}
		root.const_.StatusChain chain =
				new root.const_.StatusChain(transactionStatus);
		// Follows retryTransactionId links to parents, so the result is the oldest ancestor; a cycle in the
		// links would loop forever.
		while (null != transactionStatus.retryTransactionId) {
			final root.const_.ReceiptData parentTransactionStatus =
					this.getTransactionStatus(transactionStatus.retryTransactionId);
			if (null == parentTransactionStatus) {
				throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_ERROR_DATA);
			}
			final root.const_.StatusChain parent =
					new root.const_.StatusChain(parentTransactionStatus);
			// Links each parent forward to its child id, so the returned oldest record can be
			// walked forward to the requested one.
			parentTransactionStatus.nextTransactionId = transactionStatus.transactionId;
			chain.setPrev(parent);
			parent.setNext(chain);
			chain = parent;
			transactionStatus = parentTransactionStatus;
		}
		return chain;
	}

	/**
	 * Created is only the initial value. attach() sets Connected, and everything else sets
	 * Disconnected.
	 */
	enum ConnectionState {

		Created, Connected, Disconnected
	}

	enum InitPhase {

		Initialized, Started, Running, FinishedOK, FinishedErr
	}

	/**
	 * Synchronized so that connect() and the reconnect thread cannot both install a link. It
	 * returns false without opening newChdu if a link is already marked Connected.
	 */
	private synchronized boolean attach(root.int_.ChduConnection newChdu)
			throws root.byte_.ErrorCodeException {
		if (state == ConnectionState.Connected) {
			return false;
		}

		// open() runs before assignment, so a failed open throws and leaves the previous chdu and
		// state untouched.
		newChdu.open();
		chdu = newChdu;
		state = ConnectionState.Connected;
		return true;
	}

	/**
	 * An interrupt ends the pause early and is only printed. The caller's polling loop then
	 * continues as if the full time had passed.
	 */
	private static void sleep(final int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Performs the same seeding of counter and identity fields as initialize(), but without the
	 * device-state poll, the field checks, the scheduler start or the callback.
	 */
	private void loadSyncAndInfo() throws root.byte_.ErrorCodeException, EKasaException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		root.char_.ReadResult readResult =
				chdu.readOthersByDate(sk.renbelix.chdu.parameter.ChduParameters.DataType.SyncAndInfoData,
						new Date(), baos);

		if (readResult.isSuccess()) {
			// ked su data v systeme sparsuj
			sk.renbelix.chdu.parameter.SyncAndInfo syncAndInfo;
			try {
				syncAndInfo =
						sk.renbelix.chdu.parameter.SyncAndInfo.parse(baos.toByteArray());
			} catch (root.void_.PacketException e) {
				throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_ERROR_DATA);
			}

			// nastav transactionId prevzate z CHDU
			Transaction.ID lastTransId =
					new Transaction.ID(syncAndInfo.lastTransactionId);
			Transaction.ID lastPrintTransId =
					new Transaction.ID(syncAndInfo.lastPrintedTransactionId);
			// The counter is set to the larger of the last transaction id and the last printed
			// transaction id, so the next issued id follows whichever the device saw last.
			if (lastTransId.compareTo(lastPrintTransId) < 0) {
				currentTransactionId.setId(lastPrintTransId);
			} else {
				currentTransactionId.setId(lastTransId);
			}

			type = syncAndInfo.name;
			version = new StringBuilder(String.valueOf(syncAndInfo.version)).append(
					".").append(syncAndInfo.subversion).toString();
			release = syncAndInfo.release;
			serialNumber = syncAndInfo.serialNumber;
		} else {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_ERROR_DATA);
		}
	}

	/**
	 * Called after attach(), from connect() or the reconnect task. On success it starts auto
	 * reconnection and then fires onConnect, so the callback only sees links that passed every
	 * check below.
	 */
	public final void initialize() throws EKasaException {
		LOG.info(new StringBuilder("Initializing CHDU: ").append(Thread.currentThread().getId()).toString());
		try {
			// A failed State poll is followed by CancelProcess, so work left over on the device
			// does not block this session. Any exception here aborts initialization.
			root.char_.WriteResult stateResult = chdu.poll(sk.renbelix.chdu.parameter.ChduResponse.Command.State, new Date());
			if (!stateResult.isSuccess()) {
				chdu.poll(sk.renbelix.chdu.parameter.ChduResponse.Command.CancelProcess, new Date());
			}
		} catch (Exception e) {
			LOG.error(new StringBuilder(String.valueOf(e.getMessage())).append(": ")
					.append(Thread.currentThread().getId()).toString());
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_ERROR_DATA);
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		root.char_.ReadResult readResult;
		try {
			// The sync-and-info record is read with the current date. A transport error here ends
			// in ERROR_CHDU_ERROR_DATA.
			readResult =
					chdu.readOthersByDate(sk.renbelix.chdu.parameter.ChduParameters.DataType.SyncAndInfoData,
							new Date(), baos);
		} catch (root.byte_.ErrorCodeException e) {
			LOG.error("Error cloading sync and info");
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_ERROR_DATA);
		}

		if (readResult.isSuccess()) {
			// ked su data v systeme sparsuj
			sk.renbelix.chdu.parameter.SyncAndInfo syncAndInfo;
			try {
				syncAndInfo =
						sk.renbelix.chdu.parameter.SyncAndInfo.parse(baos.toByteArray());
			} catch (root.void_.PacketException e) {
				LOG.error("Error creating syncAndInfo class instance");
				throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_ERROR_DATA);
			}

			// nastav transactionId prevzate z CHDU
			Transaction.ID lastTransId = new Transaction.ID(
					syncAndInfo.lastTransactionId);
			Transaction.ID lastPrintTransId =
					new Transaction.ID(syncAndInfo.lastPrintedTransactionId);
			// If the device reports last transaction A and last printed B with A < B, the counter
			// becomes B, and the next nextTransactionId() increments past B.
			if (lastTransId.compareTo(lastPrintTransId) < 0) {
				currentTransactionId.setId(lastPrintTransId);
			} else {
				currentTransactionId.setId(lastTransId);
			}

			type = syncAndInfo.name;
			version = new StringBuilder(String.valueOf(syncAndInfo.version)).append(
					".").append(syncAndInfo.subversion).toString();
			release = syncAndInfo.release;
			serialNumber = syncAndInfo.serialNumber;

			// All four identity fields must be non-empty. The first empty one is logged and fails
			// initialization, and the scheduler and onConnect are then skipped.
			if (type == null || type.isEmpty()) {
				LOG.error("Error loading chduType info");
				throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_ERROR_DATA);
			} else if (version == null || version.isEmpty()) {
				LOG.error("Error loading chduVersion info");
				throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_ERROR_DATA);
			} else if (release == null || release.isEmpty()) {
				LOG.error("Error loading chduRelease info");
				throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_ERROR_DATA);
			} else if (serialNumber == null || serialNumber.isEmpty()) {
				LOG.error("Error loading chduSN info");
				throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_ERROR_DATA);
			} else {
				// Reaching this point means the link is verified, so the reconnect scheduler is
				// restarted with a fresh attempt budget before listeners are told about the
				// connection.
				autoConnector.start();

				if (listener != null) {
					listener.onConnect();
				}
			}
		} else {
			LOG.error("Error loading CHDU syncAndInfo data");
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_ERROR_DATA);
		}

	}
}
