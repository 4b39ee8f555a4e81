/*
 * Supplies desktop-specific services: it registers the printer renderer in
 * PrinterRendererRegistry, builds a serial or TCP PhysicalDriver from a colon-separated connection
 * string, lists serial ports, and opens TLS sockets that verify the server host name. All methods
 * are static, and drivers read their timeouts from Configuration when they are created. The driver
 * factory and the port listing test the connection type with the same case-insensitive substring
 * match.
 */
package sk.renbelix.platform.desktop;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import root.byte_.PhysicalDriverException;
import root.while_.PrinterRendererFactory;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.Configuration;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.printer.PrinterRendererRegistry;
import root.class_.PhysicalDriver;
import root.double_.SerialPhysicalDriver;
import root.import_.TcpPhysicalDriver;

public class DesktopPlatform {
    private static Logger logger;

    static {
        LoggerManager.getLogger(DesktopPlatform.class.getName());
    }

    public static void Init(int level, Object... params) {
        //NOOP
    }

    /**
     * Builds a renderer through the factory and stores it in the shared registry, replacing
     * whatever renderer was registered before.
     */
    public static void CreateAndSetPrinterRendererInstance() throws EKasaException {
        PrinterRendererFactory.Impl rendererFactoryImpl = new PrinterRendererFactory.Impl();
        PrinterRendererRegistry.setRenderer(rendererFactoryImpl.createRenderer());
    }

    public static PhysicalDriver CreatePhysicalDriverInstance(String param) throws PhysicalDriverException {
        String[] splitted = param.split(":");

        // Only a string made of colons alone splits into zero parts; an empty string yields one
        // empty part and reaches the final throw.
        if (splitted.length == 0) {
            throw new PhysicalDriverException(5);
        }

        if (splitted[0].toLowerCase().contains("rs232")) {
            return new SerialPhysicalDriver(
                    splitted[1],
                    SerialPhysicalDriver.Option.parse(splitted[2]),
                    Configuration.getChduCommunicationTimeout(),
                    Configuration.getRS232WaitForData()
            );
        } else if (splitted[0].toLowerCase().contains("tcp")) {
            // The pipe is escaped because split takes a regular expression.
            String[] splittedIpPort = splitted[1].split("\\|");

            return new TcpPhysicalDriver(
                    splittedIpPort[0],
                    Integer.parseInt(splittedIpPort[1]),
                    Configuration.getChduCommunicationTimeout()
            );
        }
        throw new PhysicalDriverException(5);
    }

    public static File GetDataDirectory() {
        return new File("");
    }

    public static String[] getAvailableConnectionPorts(String type) {
        // Any other type, tcp included, gets an empty array.
        if (type.toLowerCase().contains("rs232")) {
            return SerialPhysicalDriver.listPorts();
        } else {
            return new String[0];
        }
    }

    public static SSLSocket CreateSSLSocket(String host, int port, int timeout) throws IOException {
        InetAddress ipAddress = InetAddress.getByName(host);
        SSLSocketFactory sf = (SSLSocketFactory) SSLSocketFactory.getDefault();
        SSLSocket socket = (SSLSocket) sf.createSocket();
        SSLParameters params = socket.getSSLParameters();
        // Makes the handshake check the server certificate against the host name.
        params.setEndpointIdentificationAlgorithm("HTTPS");
        socket.setSSLParameters(params);
        // The same timeout bounds both connecting and each later read.
        socket.setSoTimeout(timeout);
        socket.connect(new InetSocketAddress(ipAddress, port), timeout);
        return socket;
    }

    /**
     * Layers TLS over an already connected socket; the given host and port are used for the
     * certificate host name check, and autoclose decides whether closing the TLS socket also
     * closes tunnelSocket.
     */
    public static SSLSocket CreateSSLSocket(Socket tunnelSocket, String client_socket_ip, int client_socket_port, boolean autoclose) throws IOException {
        SSLSocketFactory sf = (SSLSocketFactory) SSLSocketFactory.getDefault();
        SSLSocket socket = (SSLSocket) sf.createSocket(
                tunnelSocket,
                client_socket_ip,
                client_socket_port,
                autoclose
        );
        SSLParameters params = socket.getSSLParameters();
        params.setEndpointIdentificationAlgorithm("HTTPS");
        socket.setSSLParameters(params);
        return socket;
    }
}
