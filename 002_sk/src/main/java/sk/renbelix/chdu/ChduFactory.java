/*
 * Builds Chdu instances from process-wide static settings: the setters store timeout, packet size,
 * identification names, keep-alive flag, listeners and key loader, and each later createInstance
 * call reads them. createInstance checks the settings, turns each connection string into a
 * physical driver, and wraps that driver in a transport layer, then a session layer, then a
 * socket. It hands one or two of those sockets to ProtocolChdu. The identification names must be
 * set before the first call, because both start as empty strings and are rejected.
 */
package sk.renbelix.chdu;

import sk.renbelix.chdu.exception.ChduException;
import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.cryptoprotocol.Socket;
import sk.renbelix.cryptoprotocol.keys.KeyLoader;
import sk.renbelix.cryptoprotocol.layers.PhysicalDriver;
import sk.renbelix.cryptoprotocol.layers.SessionLayer;
import sk.renbelix.cryptoprotocol.layers.TransportLayer;
import sk.renbelix.platform.Platform;

/**
 * Utility class for easier creation of CHDU protocol instances
 * 
 */
public class ChduFactory {

	private static final String RS232 = "RS232";
	private static final Logger logger = LoggerManager.getLogger(ChduFactory.class.getName());
	/**
	 * Defaults to 10000 and must not be negative when createInstance runs.
	 */
	private static int timeout = 10_000;
	/**
	 * Copied by value into each ProtocolChdu created; it must not be negative when createInstance
	 * runs.
	 */
	private static int packetSize = 1024;
	/**
	 * Both names start empty, and createInstance throws ChduException(7) while either one is still
	 * empty.
	 */
	private static String ourIdentificationName = "";
	private static String theirIdentificationName = "";
	private static boolean keepalive = true;
	private static TransportLayer.Listener transportLayerListener;
	/**
	 * If this is still null when createInstance runs, a no-op listener is stored here and reused
	 * by every later instance.
	 */
	private static SessionLayer.OnRttStatusChangedListener rttListener;
	/**
	 * Passed to every session layer builder as the connection status listener, even when no
	 * listener was ever set.
	 */
	private static SessionLayer.SessionLayerListener sessionLayerListener;
	private static KeyLoader keyLoader;

	/**
	 * Sets timeout value
	 * 
	 * @param timeout Session timeout
	 */
	public static void setTimeout(int timeout) {
		ChduFactory.timeout = timeout;
	}

	/***
	 * Sets packet size
	 * 
	 * @param packetSize Packet size
	 */
	public static void setPacketSize(int packetSize) {
		ChduFactory.packetSize = packetSize;
	}

	/**
	 * Sets our and their identification names
	 * 
	 * @param ourIdentificationName Our identification name
	 * @param theirIdentificationName Their identification name
	 */
	public static void setIdentification(String ourIdentificationName, String theirIdentificationName) {
		ChduFactory.ourIdentificationName = ourIdentificationName;
		ChduFactory.theirIdentificationName = theirIdentificationName;
	}

	/**
	 * Sets keep alive
	 * 
	 * @param keepalive True, keep alive enabled, otherwise false
	 */
	public static void enableKeepAlive(boolean keepalive) {
		ChduFactory.keepalive = keepalive;
	}

	/**
	 * Sets transport layer listener
	 * 
	 * @param listener Transport layer listener
	 */
	public static void setTransportLayerListener(TransportLayer.Listener listener) {
		ChduFactory.transportLayerListener = listener;
	}

	/**
	 * Sets round trip delay listener
	 * 
	 * @param listener Round trip delay listener
	 */
	public static void setRttListener(SessionLayer.OnRttStatusChangedListener listener) {
		ChduFactory.rttListener = listener;
	}

	/**
	 * Sets session layer listener
	 * 
	 * @param listener Session layer listener
	 */
	public static void setSessionLayerListener(SessionLayer.SessionLayerListener listener) {
		ChduFactory.sessionLayerListener = listener;
	}

	/**
	 * Sets key loader
	 * 
	 * @param keyloader Key loader
	 */
	public static void setKeyloader(KeyLoader keyloader) {
		ChduFactory.keyLoader = keyloader;
	}

	/**
	 * Creates CHDU instance
	 * 
	 * @param connectionString Primary connection string
	 * @param secondaryConnectionString Secondary alternate connection string
	 * @return Created Chdu instance
	 * @throws ChduException Exception
	 */
	public static Chdu createInstance(String connectionString, String secondaryConnectionString) throws ChduException {
		// Rejects the configuration before any driver is made; for example, a packet size of -1 or
		// an unset "their" name fails here with code 7.
		if (ourIdentificationName.length() == 0 || theirIdentificationName.length() == 0 || timeout < 0 || packetSize < 0) {
			logger.error("Wrong configuration for CHDU connection");
			throw new ChduException(7);
		}

		// String.split drops trailing empty tokens, so only strings made entirely of colons, such
		// as ":", give zero tokens, while an empty string gives one token and passes. The tokens
		// serve only this check, and a null string throws NullPointerException here.
		String[] tokens = connectionString.split(":");
		if (tokens.length == 0) {
			logger.error("Missing configuration for CHDU connection");
			throw new ChduException(5);
		}

		// The platform picks the driver from the whole connection string; null means no driver
		// matches it.
		PhysicalDriver primaryPhysicalDriver = Platform.CreatePhysicalDriverInstance(connectionString);
		if (primaryPhysicalDriver == null) {
			logger.error("Unsupported Driver");
			throw new ChduException(5);
		}

		TransportLayer transportLayer;

		// Without a configured listener, each transport layer gets its own no-op listener.
		if (transportLayerListener == null) {
			transportLayer = new TransportLayer(primaryPhysicalDriver, new DefaultTransportLayerListener());
		} else {
			transportLayer = new TransportLayer(primaryPhysicalDriver, transportLayerListener);
		}

		if (rttListener == null) {
			// Assigns the static field, so this no-op listener persists across later
			// createInstance calls.
			rttListener = new SessionLayer.OnRttStatusChangedListener() {
				@Override
				public void OnChange(long rtt) {
				}
			};
		}

		// The primary and secondary session layers are built with the same names, key loader,
		// status listener, RTT listener and keep-alive flag.
		SessionLayer.Builder sessionLayerBuilder = new SessionLayer.Builder(ourIdentificationName, theirIdentificationName, transportLayer, keyLoader);
		sessionLayerBuilder.setConnectionStatusListener(sessionLayerListener).setRttListener(rttListener).setKeepAliveEnabled(keepalive);
		SessionLayer sessionLayer = sessionLayerBuilder.build();
		Socket socket = new Socket(sessionLayer);

		// A null or empty secondary string yields a single-socket instance.
		if ((secondaryConnectionString != null) && (secondaryConnectionString.length() > 0)) {
			// Any exception while building the secondary path is swallowed, and the code falls
			// through to a primary-only instance. The same fallback happens when the platform
			// returns no driver for the secondary string.
			try {
				PhysicalDriver secondaryPhysicalDriver = Platform.CreatePhysicalDriverInstance(secondaryConnectionString);

				if (secondaryPhysicalDriver != null) {
					TransportLayer secondaryTransportLayer;
					if (transportLayerListener == null) {
						secondaryTransportLayer = new TransportLayer(secondaryPhysicalDriver, new DefaultTransportLayerListener());
					} else {
						secondaryTransportLayer = new TransportLayer(secondaryPhysicalDriver, transportLayerListener);
					}

					if (secondaryPhysicalDriver != null) {
						SessionLayer.Builder secondarySessionLayerBuilder = new SessionLayer.Builder(ourIdentificationName, theirIdentificationName, secondaryTransportLayer, keyLoader);
						secondarySessionLayerBuilder.setConnectionStatusListener(sessionLayerListener).setRttListener(rttListener).setKeepAliveEnabled(keepalive);
						SessionLayer secondarySessionLayer = secondarySessionLayerBuilder.build();

						Socket secondarySocket = new Socket(secondarySessionLayer);
						// The primary socket is passed first; ProtocolChdu.connect tries it before
						// falling back to the secondary.
						return new ProtocolChdu(packetSize, socket, secondarySocket);
					}
				}
			} catch (Exception e) {
			}
		}

		return new ProtocolChdu(packetSize, socket);
	}

	/**
	 * Ignores all transport events; used whenever no transport listener was set.
	 */
	private static class DefaultTransportLayerListener implements TransportLayer.Listener {

		@Override
		public void onPacketTransmitted(int length, boolean error) {
		}

		@Override
		public void onPacketReceived(int length, boolean error) {
		}

		@Override
		public void onPacketHeaderError() {
		}

		@Override
		public void onPacketCrcError() {
		}

	}

}
