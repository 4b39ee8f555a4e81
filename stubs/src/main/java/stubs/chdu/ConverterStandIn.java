// Stand-in for the settings port of the TCP-to-RS232 converter that carries the CHDU link. It
// listens on loopback TCP and speaks the converter's text commands, one CRLF-terminated line each:
// "Name:value" sets IPAddress, IPPort, MACAddress or IPBaudrate and answers "OK"; "Name?" answers
// "Name:value"; "WriteConfig" keeps the settings and answers "OK". Settings live in memory.
package stubs.chdu;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ConverterStandIn {
    private final Map<String, String> settings = new LinkedHashMap<>();
    private final ServerSocket server;

    public ConverterStandIn(int port) throws IOException {
        settings.put("IPAddress", "127.0.0.1");
        settings.put("IPPort", "5555");
        settings.put("MACAddress", "02:00:00:00:00:01");
        settings.put("IPBaudrate", "921600");
        settings.put("IPVersion", "1.0");
        server = new ServerSocket();
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    }

    /** Serves connections on a daemon thread; returns the bound port. */
    public int start() {
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket s = server.accept()) {
                    serve(s);
                } catch (IOException e) {
                    // connection ended; wait for the next one
                }
            }
        }, "converter-stand-in");
        t.setDaemon(true);
        t.start();
        return server.getLocalPort();
    }

    private void serve(Socket s) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
        OutputStream out = s.getOutputStream();
        String line;
        while ((line = in.readLine()) != null) {
            out.write((answer(line.trim()) + "\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
        }
    }

    private synchronized String answer(String line) {
        if (line.equals("WriteConfig")) {
            System.out.println("Converter settings written: " + settings);
            return "OK";
        }
        if (line.endsWith("?") && settings.containsKey(line.substring(0, line.length() - 1))) {
            String name = line.substring(0, line.length() - 1);
            return name + ":" + settings.get(name);
        }
        int colon = line.indexOf(':');
        if (colon > 0 && settings.containsKey(line.substring(0, colon)) && !line.startsWith("IPVersion")) {
            settings.put(line.substring(0, colon), line.substring(colon + 1));
            return "OK";
        }
        return "ERROR";
    }

    public static void main(String[] args) throws Exception {
        int port = -1;
        for (String a : args) {
            if (a.startsWith("-port:")) {
                port = Integer.parseInt(a.substring(6));
            }
        }
        if (port < 0) {
            System.err.println("usage: ConverterStandIn -port:N");
            System.exit(2);
        }
        int bound = new ConverterStandIn(port).start();
        System.out.println("Converter stand-in (settings port) listening on 127.0.0.1:" + bound);
        Thread.currentThread().join();
    }
}
