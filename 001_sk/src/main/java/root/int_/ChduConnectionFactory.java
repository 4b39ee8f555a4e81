/*
 * Builds ChduConnectionImpl instances from static settings that the setters store for every later
 * call. createConnection checks the names, timeout and packet size, then creates a physical driver
 * through Platform. It wraps that driver in a FrameProtocol, then in a SecureSession built with
 * the stored listeners and key provider, and hands the resulting SecureSessionClientImpl to the
 * connection. The setters must run before createConnection, because it reads the static fields
 * only at that moment.
 */
package root.int_;

import root.catch_.FrameProtocol;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.platform.Platform;

public class ChduConnectionFactory {
    private static final String TYPE_NAME = "RS232";
    private static final Logger LOGGER = LoggerManager.getLogger(ChduConnectionFactory.class.getName());

    /**
     * Default 10000; createConnection rejects a negative value with error code 7.
     */
    private static int timeout = 10000;
    /**
     * Handed to every ChduConnectionImpl and from there to its DataTransfer; a negative value is
     * rejected with error code 7.
     */
    private static int packetSize = 1024;
    /**
     * Both names stay empty until setIdentificationNames is called, and createConnection refuses
     * to build a connection while either has zero length.
     */
    private static String ourIdentificationName = "";
    private static String theirIdentificationName = "";
    private static boolean keepAlive = true;

    /**
     * A null frame or RTT listener is replaced by a no-op in createConnection; the status listener
     * and key provider go to the builder as they are, even when null.
     */
    private static FrameProtocol.Listener packetListener;
    private static root.catch_.SecureSession.RttListener rttListener;
    private static root.catch_.SecureSession.StatusListener sessionListener;
    private static root.break_.KeyProvider keyloader;

    public static void setTimeout(int timeout) {
        ChduConnectionFactory.timeout = timeout;
    }

    public static void setPacketSize(int packetSize) {
        ChduConnectionFactory.packetSize = packetSize;
    }

    public static void setIdentificationNames(String ourIdentificationName, String theirIdentificationName) {
        ChduConnectionFactory.ourIdentificationName = ourIdentificationName;
        ChduConnectionFactory.theirIdentificationName = theirIdentificationName;
    }

    public static void setKeepAlive(boolean keepalive) {
        ChduConnectionFactory.keepAlive = keepalive;
    }

    public static void setPacketListener(FrameProtocol.Listener listener) {
        packetListener = listener;
    }

    public static void setRttListener(root.catch_.SecureSession.RttListener listener) {
        rttListener = listener;
    }

    public static void setSessionListener(root.catch_.SecureSession.StatusListener listener) {
        sessionListener = listener;
    }

    public static void setKeyloader(root.break_.KeyProvider keyloader) {
        ChduConnectionFactory.keyloader = keyloader;
    }

    public static ChduConnection createConnection(String connectionString, String secondaryConnectionString) throws root.byte_.ErrorCodeException {
        // Example: names "A" and "B" with timeout 10000 and packetSize 1024 pass; an empty name or
        // packetSize -1 logs an error and throws code 7.
        if (ourIdentificationName.length() == 0 || theirIdentificationName.length() == 0 || timeout < 0 || packetSize < 0) {
            LOGGER.error("Wrong configuration for CHDU connection");
            throw new root.byte_.ErrorCodeException(7);
        }


        // String.split drops trailing empty strings, so a string made only of colons, such as ":",
        // yields zero elements and is rejected with code 5.
        String[] elements = connectionString.split(":");
        if (elements.length == 0) {
            LOGGER.error("Missing configuration for CHDU connection");
            throw new root.byte_.ErrorCodeException(5);
        }

        root.catch_.PhysicalDriver primaryDriver = Platform.CreatePhysicalDriverInstance(connectionString);

        FrameProtocol packetLayer;
        if (packetListener == null) {
            packetLayer = new FrameProtocol(primaryDriver, new NoOpListener());
        } else {
            packetLayer = new FrameProtocol(primaryDriver, packetListener);
        }

        // The default is written back into the static field, so later connections reuse this same
        // no-op listener.
        if (rttListener == null) {
            rttListener = new root.catch_.SecureSession.RttListener() {
                @Override
                public final void onRtt(long time) {
                }
            };
        }

        root.catch_.SecureSession.Builder sessionLayerBuilder = new root.catch_.SecureSession.Builder(ourIdentificationName, theirIdentificationName, packetLayer, keyloader);
        sessionLayerBuilder.statusListener = sessionListener;
        sessionLayerBuilder.rttListener = rttListener;
        sessionLayerBuilder.keepAliveEnabled = keepAlive;
        root.catch_.SecureSession sessionLayer = sessionLayerBuilder.build();

        root.else_.SecureSessionClientImpl socket = new root.else_.SecureSessionClientImpl(sessionLayer);

        // A null or empty secondary string yields a connection with no fallback driver; otherwise
        // the secondary gets its own PhysicalDriver from Platform.
        if (secondaryConnectionString != null && secondaryConnectionString.length() > 0) {
            root.catch_.PhysicalDriver secondaryDriver = Platform.CreatePhysicalDriverInstance(secondaryConnectionString);
            return new ChduConnectionImpl(packetSize, socket, primaryDriver, secondaryDriver);
        }
        return new ChduConnectionImpl(packetSize, socket);
    }

    /**
     * Ignores every frame event; stands in when no packet listener was configured, so
     * FrameProtocol gets a non-null listener.
     */
    private final static class NoOpListener implements FrameProtocol.Listener {
        @Override
        public final void onFrameSent() {
        }

        @Override
        public final void onFrameReceived() {
        }

        @Override
        public final void onCrcError() {
        }

        @Override
        public final void onWrongHeader() {
        }
    }

}
