// Stand-in for the receipt printer that sits behind the CHDU device. It listens on loopback TCP,
// appends every byte it is sent to a capture file, and answers each
// DLE EOT n status query (10 04 n) with one status byte; 0x12 means all fine for every n.
package stubs.chdu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public final class PrinterStandIn {
    /** DLE EOT n answer with no error bit set (bits 1 and 4 are always on). */
    public static final int STATUS_ALL_FINE = 0x12;

    private final int requestedPort;
    private final File capture;
    private final int status;
    private ServerSocket server;
    private volatile boolean running;

    /**
     * @param port    port on 127.0.0.1, 0 for any free one
     * @param capture file every received byte is appended to, or null to keep none
     * @param status  the byte answered to every 10 04 n query
     */
    public PrinterStandIn(int port, File capture, int status) {
        this.requestedPort = port;
        this.capture = capture;
        this.status = status;
    }

    /** Binds and starts accepting; returns the port it listens on. */
    public synchronized int start() throws IOException {
        server = new ServerSocket();
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort));
        running = true;
        Thread acceptor = new Thread(this::acceptLoop, "printer-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
        return server.getLocalPort();
    }

    public synchronized void stop() {
        running = false;
        try {
            if (server != null) {
                server.close();
            }
        } catch (IOException ignored) {
        }
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> serve(s), "printer-stand-in-link");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (running) {
                    System.err.println("Printer stand-in: accept failed: " + e);
                }
            }
        }
    }

    private void serve(Socket s) {
        try (Socket socket = s;
             FileOutputStream file = capture == null ? null : new FileOutputStream(capture, true)) {
            socket.setTcpNoDelay(true);
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            byte[] buf = new byte[4096];
            // last two bytes of the stream, to spot a 10 04 n split across reads
            int prev2 = -1;
            int prev1 = -1;
            int n;
            while ((n = in.read(buf)) > 0) {
                if (file != null) {
                    file.write(buf, 0, n);
                    file.flush();
                }
                for (int i = 0; i < n; i++) {
                    int b = buf[i] & 0xFF;
                    if (prev2 == 0x10 && prev1 == 0x04 && b >= 1 && b <= 4) {
                        // Every n from 1 to 4 gets the same fixed byte here. A printer that
                        // implements DLE EOT answers each n with its own status (printer, offline,
                        // error and paper sensor), so the bits it sets differ from query to query.
                        out.write(status);
                        out.flush();
                        b = -1;
                        prev1 = -1;
                    }
                    prev2 = prev1;
                    prev1 = b;
                }
            }
        } catch (IOException e) {
            if (running) {
                System.err.println("Printer stand-in: link closed: " + e);
            }
        }
    }

    private static void usage() {
        System.err.println("usage: PrinterStandIn -port:<port> [-capture:<file>] [-status:<byte, e.g. 0x12>]");
        System.exit(2);
    }

    public static void main(String[] args) throws Exception {
        int port = -1;
        File capture = null;
        int status = STATUS_ALL_FINE;
        for (String a : args) {
            if (a.startsWith("-port:")) {
                port = Integer.parseInt(a.substring(6));
            } else if (a.startsWith("-capture:")) {
                capture = new File(a.substring(9));
            } else if (a.startsWith("-status:")) {
                status = Integer.decode(a.substring(8)) & 0xFF;
            } else {
                usage();
            }
        }
        if (port < 0) {
            usage();
        }
        PrinterStandIn printer = new PrinterStandIn(port, capture, status);
        int bound = printer.start();
        System.out.println("Printer stand-in listening on 127.0.0.1:" + bound
                + (capture != null ? ", capture file " + capture.getPath() : ""));
        Thread.currentThread().join();
    }
}
