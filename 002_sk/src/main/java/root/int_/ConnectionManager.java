/*
 * Builds a Connection from static settings. Each setter stores a value in a class-wide field and
 * createConnection reads them all, so the setters must be called first and apply to every
 * connection built afterwards. createConnection stacks a physical driver chosen by Platform from
 * the connection string, a transport layer, a session layer and a root.goto_.if_ wrapper, then
 * hands the result to DefaultConnection. When the secondary string yields a driver, an identical
 * stack is built for it and DefaultConnection receives both.
 */
package root.int_;

import root.class_.new_;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.platform.Platform;

public class ConnectionManager {
    private static final String DRIVER_TYPE = "RS232";
    private static final Logger LOG = LoggerManager.getLogger(ConnectionManager.class.getName());
    /**
     * Only checked to be non-negative in createConnection.
     */
    private static int timeout = 10000;
    /**
     * Passed to every DefaultConnection created, and must be non-negative.
     */
    private static int packetSize = 1024;
    /**
     * Both identifications start empty, so createConnection throws code 7 until setIdentification
     * supplies non-empty names.
     */
    private static String ourIdentification = "";
    private static String theirIdentification = "";
    private static boolean keepAlive = true;
    private static new_.do_ transportListener;
    /**
     * If this is still null when createConnection runs, a no-op listener is created and stored
     * here, so later connections share it.
     */
    private static root.class_.if_.if__2 rttListener;
    private static root.class_.if_.for_ sessionListener;
    /**
     * May stay null; it is passed to the session builders as is.
     */
    private static root.catch_.do_ keyLoader;

    public static void setTimeout(int newTimeout) {
        timeout = newTimeout;
    }

    public static void setPacketSize(int newPacketSize) {
        packetSize = newPacketSize;
    }

    public static void setIdentification(String ourIdentificationName, String theirIdentificationName) {
        ourIdentification = ourIdentificationName;
        theirIdentification = theirIdentificationName;
    }

    public static void setKeepAlive(boolean newKeepAlive) {
        keepAlive = newKeepAlive;
    }

    public static void setTransportListener(new_.do_ listener) {
        transportListener = listener;
    }

    public static void setRttListener(root.class_.if_.if__2 listener) {
        rttListener = listener;
    }

    public static void setSessionListener(root.class_.if_.for_ listener) {
        sessionListener = listener;
    }

    public static void setKeyLoader(root.catch_.do_ loader) {
        keyLoader = loader;
    }

    public static Connection createConnection(String connectionString, String secondaryConnectionString) throws root.byte_.if_ {
        // Any failed check, such as an empty identification or a negative timeout, ends in the
        // else branch with code 7.
        if (ourIdentification.length() != 0 && theirIdentification.length() != 0 && timeout >= 0 && packetSize >= 0) {
            String[] split = connectionString.split(":");
            // String.split drops trailing empty strings, so the array is empty only for a string
            // made of colons alone, such as ":". An empty string gives one empty element and
            // passes this check.
            if (split.length == 0) {
                LOG.error("Missing configuration for CHDU connection");
                throw new root.byte_.if_(5);
            }
            // Platform receives the whole connection string, not the split parts. A null result
            // means no driver matched and gives code 5.
            root.class_.do_ primaryDriver = Platform.CreatePhysicalDriverInstance(connectionString);
            if (primaryDriver == null) {
                LOG.error("Unsupported Driver");
                throw new root.byte_.if_(5);
            }
            new_ transportLayer;
            // The transport layer always gets a listener; the no-op one is used when none was set.
            if (transportListener == null) {
                transportLayer = new new_(primaryDriver, new NoOpTransportListener((byte) 0));
            } else {
                transportLayer = new new_(primaryDriver, transportListener);
            }

            if (rttListener == null) {
                rttListener = new root.class_.if_.if__2() {
                    @Override
                    public final void do__4(long rtt) {
                    }
                };
            }

            root.class_.if_.do_ sessionLayerBuilder = new root.class_.if_.do_(ourIdentification, theirIdentification, transportLayer, keyLoader);
            // The session builder takes its optional settings through fields, which must be set
            // before do__8 builds the layer.
            sessionLayerBuilder.if__3 = sessionListener;
            sessionLayerBuilder.for__3 = rttListener;
            sessionLayerBuilder.do__4 = keepAlive;
            root.class_.if_ sessionLayer = sessionLayerBuilder.do__8();
            root.goto_.if_ socket = new root.goto_.if_(sessionLayer);
            // A null or empty secondary string, or a null secondary driver, leaves only the
            // primary stack.
            if (secondaryConnectionString != null && secondaryConnectionString.length() > 0) {
                try {
                    root.class_.do_ secondaryDriver = Platform.CreatePhysicalDriverInstance(secondaryConnectionString);
                    if (secondaryDriver != null) {
                        new_ secondaryTransportLayer;
                        if (transportListener == null) {
                            secondaryTransportLayer = new new_(secondaryDriver, new NoOpTransportListener((byte) 0));
                        } else {
                            secondaryTransportLayer = new new_(secondaryDriver, transportListener);
                        }

                        if (secondaryDriver != null) {
                            root.class_.if_.do_ secondarySessionLayerBuilder = new root.class_.if_.do_(ourIdentification, theirIdentification, secondaryTransportLayer, keyLoader);
                            secondarySessionLayerBuilder.if__3 = sessionListener;
                            secondarySessionLayerBuilder.for__3 = rttListener;
                            secondarySessionLayerBuilder.do__4 = keepAlive;
                            root.class_.if_ secondarySessionLayer = secondarySessionLayerBuilder.do__8();
                            root.goto_.if_ secondarySocket = new root.goto_.if_(secondarySessionLayer);
                            return new DefaultConnection(packetSize, socket, secondarySocket);
                        }
                    }
                } catch (Exception e) {
                    // Fall back to the primary connection only
                }
            }

            return new DefaultConnection(packetSize, socket);
        } else {
            LOG.error("Wrong configuration for CHDU connection");
            throw new root.byte_.if_(7);
        }
    }

    /**
     * Transport listener that ignores all four callbacks. Its package-visible constructor takes a
     * byte it never reads and delegates to the private one.
     */
    static final class NoOpTransportListener implements new_.do_ {
        private NoOpTransportListener() {
        }

        @Override
        public final void do__4() {
        }

        @Override
        public final void if__3() {
        }

        @Override
        public final void for__3() {
        }

        @Override
        public final void int__2() {
        }

        NoOpTransportListener(byte unused) {
            this();
        }
    }

}
