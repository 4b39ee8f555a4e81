/*
 * Android side of Platform. init stores the application context in a static field, and
 * getDataDirectory, USB port listing and the serial driver all read it, so init must run before
 * them. createPhysicalDriverInstance picks a driver from the prefix of a colon-separated
 * connection string. Both createSLLSocket variants open a TLS socket, complete the handshake and
 * check the host name before returning it, using a wrapped TLS context on API level 19 and below
 * and the default factory above that.
 */
package sk.renbelix.platform.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import root.byte_.if_;
import root.short_.do_;

import sk.renbelix.ekasask.Configuration;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.printer.PrinterRenderer;
import sk.renbelix.ekasask.printer.try_;

public class AndroidPlatform {
    @SuppressLint("StaticFieldLeak")
    private static Context appContext;

    public static void init(Object... objects) {
        if (objects == null || objects.length == 0) return;
        // Keeps the application context rather than the given one, so the static field does not
        // hold a shorter-lived component. A null or empty argument list leaves the field as it
        // was.
        appContext = ((Context) objects[0]).getApplicationContext();
    }

    public static void createPrinterRendererInstance() throws EKasaException {
        PrinterRenderer renderer = new do_.for_().do__4();
        try_.do__5(renderer);
    }

    public static root.class_.do_ createPhysicalDriverInstance(String connectionString) throws if_ {
        // Splitting on ":" gives an empty array only when the string holds nothing but colons.
        // Prefixes are matched with contains on the lower-cased text, in the order rs232, bt, tcp,
        // and anything else reaches the final else.
        String[] splitted = connectionString.split(":");
        if (splitted.length == 0)
            throw new if_(5);
        if (splitted[0].toLowerCase().contains("rs232")) {
            // format: rs232:vid|pid:descriptor
            int vid;
            int pid;
            // For example, "rs232:1027|24577:desc" gives vid 1027 and pid 24577, parsed as
            // decimal. A missing or non-numeric id falls back to the defaults for both.
            String[] splittedVidPid = splitted[1].split("\\|");
            try {
                int parsedVid = Integer.parseInt(splittedVidPid[0]);
                int parsedPid = Integer.parseInt(splittedVidPid[1]);
                vid = parsedVid;
                pid = parsedPid;
            } catch (Exception e) {
                // fall back to the default USB ids
                vid = 0x0403;
                pid = 0x6001;
            }
            return new root.super_.do_(appContext, vid, pid, root.super_.do_.do__2.do__4(splitted[2]),
                    Configuration.getChduCommunicationTimeout(), 4096);
        } else if (splitted[0].toLowerCase().contains("bt")) {
            return new root.float_.do_(splitted[1],
                    Configuration.getChduCommunicationTimeout());
        } else if (splitted[0].toLowerCase().contains("tcp")) {
            String[] splittedIpPort = splitted[1].split("\\|");
            return new root.import_.do_(splittedIpPort[0],
                    Integer.parseInt(splittedIpPort[1]),
                    Configuration.getChduCommunicationTimeout());
        } else {
            throw new if_(5);
        }
    }

    public static File getDataDirectory() {
        return appContext.getFilesDir();
    }

    public static String[] getAvailableConnectionPorts(String type) {
        if (type.toLowerCase().contains("rs232")) {
            return root.super_.do_.do__6(appContext);
        }
        if (type.toLowerCase().contains("bt")) {
            return root.float_.do_.byte__2();
        }
        // tcp and any other type have no port list, so an empty array is returned.
        return new String[0];

    }

    public static SSLSocket createSLLSocket(String address, int port, int timeout) throws UnknownHostException, IOException, NoSuchAlgorithmException, KeyManagementException {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            SSLContext context = SSLContext.getInstance("TLS");
            // Null arguments make the context use the default key managers, trust managers and
            // random source.
            context.init(null, null, null);
            root.throw_.do_ socketFactory = new root.throw_.do_(context.getSocketFactory());
            // The socket is created unconnected so that connect can take the timeout; the same
            // value also becomes the read timeout.
            SSLSocket sock = (SSLSocket) socketFactory.createSocket();
            sock.setSoTimeout(timeout);
            sock.connect(new InetSocketAddress(address, port), timeout);
            verifyHostname(sock, address);
            return sock;
        } else {
            SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
            SSLSocket sock = (SSLSocket) factory.createSocket();
            sock.setSoTimeout(timeout);
            sock.connect(new InetSocketAddress(address, port), timeout);
            verifyHostname(sock, address);
            return sock;
        }
    }

    private static void verifyHostname(SSLSocket sock, String host) throws IOException {
        // SSLSocket does not check host names itself, so the handshake is forced first to get a
        // session with the peer certificate, and then the platform default verifier checks it. On
        // a mismatch the socket is closed before the exception is thrown.
        sock.startHandshake();
        if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, sock.getSession())) {
            sock.close();
            throw new SSLPeerUnverifiedException("Hostname " + host + " not verified");
        }
    }

    public static SSLSocket createSLLSocket(Socket tunnel, String url, int port) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, null, null);
            root.throw_.do_ socketFactory = new root.throw_.do_(context.getSocketFactory());
            // autoClose is true, so closing the returned socket also closes the tunnel; no timeout
            // is set on this path.
            SSLSocket sock = (SSLSocket) socketFactory.createSocket(tunnel,
                    url, port, true);
            verifyHostname(sock, url);
            return sock;
        } else {
            SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
            SSLSocket sock = (SSLSocket) factory.createSocket(tunnel, url, port, true);
            verifyHostname(sock, url);
            return sock;
        }
    }
}
