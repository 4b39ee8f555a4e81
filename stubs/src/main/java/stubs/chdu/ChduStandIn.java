// Stand-in for the CHDU device (protected data store with the receipt printer behind it). It speaks
// the device's protocol as the library's own code expects it, on loopback TCP (connection string
// TCP:127.0.0.1|<port>): COBS units with 'B' 'W' frames and CRC-16 plus status bytes, the session
// layer (0x60 initialize, 0x07/0x08 secure session, 0x80/0x81 AES-128-CBC messages with an
// HMAC-SHA256, 0x50 keep-alive, 0x09 close), and inside the messages the device commands (poll,
// write/read transaction, write/read others, escape sequence, data chunks, copies and counts).
// Records go to a persistent store in a data directory; print data and printer escapes go on to the
// printer stand-in (PrinterStandIn) over TCP.
package stubs.chdu;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

public final class ChduStandIn {
    /**
     * The client public key as the library holds it in plain PEM (003_import KeyProvider,
     * PUBLIC_KEY_2). The device encrypts the session key material with it.
     */
    static final String LIBRARY_CLIENT_PUBLIC_KEY = "-----BEGIN PUBLIC KEY-----\n"
            + "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAwlvik8PHCNParRVeikis\n"
            + "dcl8vojWGfyWC9Ag2o1hkUmKvNTJzqY9mFKBTKSw2nRsi008QkFSLYk9xvUOzAI0\n"
            + "59U8UP2kNkhGgHBmsglU4fCDs1OkxLz/02BH7HfWZ4UxzPA0GXBRufpEzqUq+llO\n"
            + "80BWli/WCOHgdcNaoADSKQpbojfJ1zsg6xBg06kPJ7XBMzuhpDKAbTTc4dCt5Dv0\n"
            + "QZ5MhTmfNQOzBa/3BG14omZmplagJZOu2qiQB69789KIdv4hoTZqTl41Sjy1Sa35\n"
            + "bYpMamOZQEj+q+w7Ab95ntNk2/hyHtZNDGHzPnrmeNLhzjywxdKnhyFew4t9WRnk\n"
            + "GQIDAQAB\n"
            + "-----END PUBLIC KEY-----\n";

    // session layer commands
    private static final int CREATE_SESSION_REQ = 0x07;
    private static final int CREATE_SESSION_RESP = 0x08;
    private static final int CLOSE_REQ = 0x09;
    private static final int CLOSE_RESP = 0x0A;
    private static final int FORCE_CLOSE = 0x40;
    private static final int KEEP_ALIVE = 0x50;
    private static final int INITIALIZE = 0x60;
    private static final int ENCRYPTED_DATA = 0x80;
    private static final int DATA_SIGNATURE = 0x81;

    private static final int CHUNK_SIZE = 1024;
    private static final int AES_128_CBC = 0x0101;
    private static final int HMAC_SHA256 = 0x0502;
    private static final int SESSION_OK = 6;
    private static final int SESSION_WRONG_SHA = 8;
    private static final int SESSION_WRONG_CIPHER = 9;
    private static final int SESSION_WRONG_HMAC = 10;
    private static final int SESSION_DECRYPT_ERROR = 2;

    // application replies
    private static final byte ACK = 0x06;
    private static final byte ETX = 0x03;
    private static final byte ETB = 0x17;
    private static final byte NAK = 0x15;
    private static final byte DATA = 0x3A;
    private static final int NO_RECORD = 0x23;
    private static final int CANNOT_WRITE = 0x22;
    private static final int PARSE_ERROR = 0x26;

    /** Largest data part of one 3A frame the stand-in sends. */
    private static final int DATA_FRAME_SIZE = 4096;
    /** How long a printer answer is waited for; well under the client's frame timeout. */
    private static final int PRINTER_TIMEOUT_MS = 1000;
    private static final long STORAGE_SIZE = 64L * 1024 * 1024;
    private static final long SECTOR_SIZE = 512;

    private final int requestedPort;
    private final RecordStore store;
    private final String serial;
    private final String name;
    private final String version;
    private final PublicKey clientPublicKey;
    private final PrivateKey chduPrivateKey;
    private final byte[] chduPublicPem;
    private final PrinterLink printer;
    private final SecureRandom random = new SecureRandom();
    private final AtomicInteger linkCounter = new AtomicInteger();
    private final List<Socket> links = new ArrayList<>();
    private ServerSocket server;
    private volatile boolean running;

    /**
     * @param port           port on 127.0.0.1, 0 for any free one
     * @param dataDir        directory of the record store
     * @param serial         serial number reported by initialize and SyncAndInfo (8 characters)
     * @param name           device name in SyncAndInfo
     * @param version        device version in SyncAndInfo, three dot parts
     * @param clientPublicPem client public key PEM the session keys are encrypted with
     * @param chduPrivatePem optional device private key PEM; with it the client's block is read and
     *                       the client's key material used, without it the device makes its own
     * @param chduPublicPem  optional device public key PEM text the client hashes; with it (and the
     *                       private key) the hash in the client's block is checked
     * @param printerHost    printer stand-in host, null when no printer is attached
     * @param printerPort    printer stand-in port
     */
    public ChduStandIn(int port, File dataDir, String serial, String name, String version,
                       String clientPublicPem, String chduPrivatePem, String chduPublicPem,
                       String printerHost, int printerPort) throws IOException, GeneralSecurityException {
        if (serial.length() != 8) {
            throw new IllegalArgumentException("The serial number must have 8 characters: " + serial);
        }
        if (version.split("\\.").length != 3) {
            throw new IllegalArgumentException("The version must have three dot parts: " + version);
        }
        this.requestedPort = port;
        this.store = new RecordStore(dataDir);
        this.serial = serial;
        this.name = name;
        this.version = version;
        this.clientPublicKey = parsePublicKey(clientPublicPem);
        this.chduPrivateKey = chduPrivatePem == null ? null : parsePrivateKey(chduPrivatePem);
        this.chduPublicPem = chduPublicPem == null ? null : chduPublicPem.getBytes(StandardCharsets.ISO_8859_1);
        this.printer = printerHost == null ? null : new PrinterLink(printerHost, printerPort);
    }

    /** Binds and starts accepting links one after another; returns the port it listens on. */
    public synchronized int start() throws IOException {
        server = new ServerSocket();
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort));
        running = true;
        Thread acceptor = new Thread(this::acceptLoop, "chdu-stand-in");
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
        synchronized (links) {
            for (Socket s : links) {
                try {
                    s.close();
                } catch (IOException ignored) {
                }
            }
            links.clear();
        }
        if (printer != null) {
            printer.close();
        }
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket s = server.accept();
                synchronized (links) {
                    links.add(s);
                }
                Link link = new Link(s, linkCounter.incrementAndGet());
                Thread t = new Thread(link, "chdu-stand-in-link-" + link.number);
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (running) {
                    log(0, "accept failed: " + e);
                }
            }
        }
    }

    private static void log(int link, String text) {
        System.out.println("[chdu-stand-in #" + link + "] " + text);
    }

    // ---------------------------------------------------------------- keys

    static PublicKey parsePublicKey(String pem) throws GeneralSecurityException {
        String body = pem.replace("-----BEGIN PUBLIC KEY-----", "").replace("-----END PUBLIC KEY-----", "");
        byte[] der = Base64.getMimeDecoder().decode(body.trim());
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
    }

    static PrivateKey parsePrivateKey(String pem) throws IOException {
        try (PEMParser parser = new PEMParser(new StringReader(pem))) {
            Object o = parser.readObject();
            JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
            if (o instanceof PEMKeyPair) {
                return converter.getKeyPair((PEMKeyPair) o).getPrivate();
            }
            if (o instanceof PrivateKeyInfo) {
                return converter.getPrivateKey((PrivateKeyInfo) o);
            }
            throw new IOException("No unencrypted RSA private key in the PEM text");
        }
    }

    // ---------------------------------------------------------------- SyncAndInfo

    /** name;ver.sub.release;SN;lastTxId;lastPrintedTxId;storageSize;sectorSize;sectorCount;sizeC;sizeD;sizeE;freeC;freeD;freeE */
    byte[] syncAndInfo() {
        long sizeC = STORAGE_SIZE / 2;
        long sizeD = STORAGE_SIZE / 4;
        long sizeE = STORAGE_SIZE / 4;
        long freeC = Math.max(0, sizeC - store.getTransactionBytes());
        long freeD = Math.max(0, sizeD - store.getOthersBytes());
        long freeE = sizeE;
        String last = store.getLastTransactionId();
        String lastPrinted = store.getLastPrintedTransactionId();
        String text = name + ";" + version + ";" + serial + ";"
                + (last.isEmpty() ? "00000000000000" : last) + ";"
                + (lastPrinted.isEmpty() ? "00000000000000" : lastPrinted) + ";"
                + STORAGE_SIZE + ";" + SECTOR_SIZE + ";" + (STORAGE_SIZE / SECTOR_SIZE) + ";"
                + sizeC + ";" + sizeD + ";" + sizeE + ";" + freeC + ";" + freeD + ";" + freeE;
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    // ---------------------------------------------------------------- printer

    /** The device's printer port: a TCP link to the printer stand-in, opened when needed. */
    private static final class PrinterLink {
        private final String host;
        private final int port;
        private Socket socket;

        PrinterLink(String host, int port) {
            this.host = host;
            this.port = port;
        }

        private void open() throws IOException {
            if (socket == null) {
                Socket s = new Socket();
                s.connect(new InetSocketAddress(host, port), PRINTER_TIMEOUT_MS);
                s.setTcpNoDelay(true);
                s.setSoTimeout(PRINTER_TIMEOUT_MS);
                socket = s;
            }
        }

        synchronized void close() {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
                socket = null;
            }
        }

        private void write(byte[] data) throws IOException {
            try {
                open();
                socket.getOutputStream().write(data);
                socket.getOutputStream().flush();
            } catch (IOException first) {
                // one new try on a fresh link
                close();
                open();
                socket.getOutputStream().write(data);
                socket.getOutputStream().flush();
            }
        }

        /** Reads up to count bytes, stopping at the timeout. */
        private byte[] readAnswer(int count) throws IOException {
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            InputStream in = socket.getInputStream();
            long deadline = System.currentTimeMillis() + PRINTER_TIMEOUT_MS;
            while (answer.size() < count && System.currentTimeMillis() < deadline) {
                try {
                    int b = in.read();
                    if (b < 0) {
                        close();
                        break;
                    }
                    answer.write(b);
                } catch (SocketTimeoutException e) {
                    break;
                }
            }
            return answer.toByteArray();
        }

        /** Sends print data; answers the printer gives to status queries inside it are drained. */
        synchronized void print(byte[] data) throws IOException {
            write(data);
            int queries = 0;
            for (int i = 0; i + 2 < data.length; i++) {
                if (data[i] == 0x10 && data[i + 1] == 0x04 && data[i + 2] >= 1 && data[i + 2] <= 4) {
                    queries++;
                    i += 2;
                }
            }
            if (queries > 0) {
                readAnswer(queries);
            }
        }

        /** Sends an escape sequence and returns the printer's answer of at most count bytes. */
        synchronized byte[] exchange(byte[] esc, int count) throws IOException {
            open();
            InputStream in = socket.getInputStream();
            while (in.available() > 0) {
                in.read();
            }
            write(esc);
            return count > 0 ? readAnswer(count) : new byte[0];
        }
    }

    // ---------------------------------------------------------------- one client link

    private static final class Packet {
        int cmd;
        boolean last;
        byte[] data;
    }

    /** A write command (1B, 1C, 1D) waiting for its data chunks. */
    private static final class PendingWrite {
        int code;
        int type;
        String id;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
    }

    private final class Link implements Runnable {
        final int number;
        private final Socket socket;
        private ChduWire wire;
        private SecretKeySpec aesKey;
        private SecretKeySpec hmacKey;
        private PendingWrite pendingWrite;
        private int pendingEscapeCount = -1;
        private final Deque<byte[]> readFrames = new ArrayDeque<>();
        private boolean reading;

        Link(Socket socket, int number) {
            this.socket = socket;
            this.number = number;
        }

        @Override
        public void run() {
            log(number, "link opened from " + socket.getRemoteSocketAddress());
            try {
                socket.setTcpNoDelay(true);
                wire = new ChduWire(socket.getInputStream(), socket.getOutputStream());
                serve();
            } catch (EOFException e) {
                log(number, "link closed by the client");
            } catch (IOException | GeneralSecurityException e) {
                log(number, "link dropped: " + e);
            } finally {
                if (pendingWrite != null) {
                    log(number, "unfinished write of 0x" + Integer.toHexString(pendingWrite.code) + " dropped");
                }
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
                synchronized (links) {
                    links.remove(socket);
                }
            }
        }

        private Packet readPacket() throws IOException {
            byte[] frame = wire.readFrame();
            if (frame.length < 6) {
                throw new IOException("Session header too short: " + frame.length + " bytes");
            }
            Packet p = new Packet();
            p.cmd = frame[0] & 0xFF;
            p.last = frame[1] != 0;
            p.data = Arrays.copyOfRange(frame, 6, frame.length);
            return p;
        }

        private void sendPacket(int cmd, boolean last, int id, byte[] data) throws IOException {
            byte[] frame = new byte[6 + data.length];
            frame[0] = (byte) cmd;
            frame[1] = (byte) (last ? 1 : 0);
            frame[2] = (byte) (id & 0xFF);
            frame[3] = (byte) ((id >> 8) & 0xFF);
            frame[4] = 1; // protocol version
            frame[5] = 0; // status
            System.arraycopy(data, 0, frame, 6, data.length);
            wire.writeFrame(frame);
        }

        private void serve() throws IOException, GeneralSecurityException {
            while (true) {
                Packet p = readPacket();
                switch (p.cmd) {
                    case INITIALIZE: {
                        log(number, "initialize, serial " + serial);
                        byte[] sn = (serial + "\0").getBytes(StandardCharsets.US_ASCII);
                        sendPacket(INITIALIZE, true, 0, sn);
                        break;
                    }
                    case CREATE_SESSION_REQ:
                        createSession(p);
                        break;
                    case KEEP_ALIVE:
                        sendPacket(KEEP_ALIVE, true, 0, new byte[0]);
                        break;
                    case CLOSE_REQ:
                        log(number, "close");
                        sendPacket(CLOSE_RESP, true, 0, new byte[0]);
                        return;
                    case ENCRYPTED_DATA: {
                        byte[] message = aesKey == null ? null : readMessage(p);
                        if (message == null) {
                            log(number, aesKey == null ? "data before the secure session" : "message signature mismatch");
                            sendPacket(FORCE_CLOSE, true, 0, new byte[0]);
                            return;
                        }
                        onMessage(message);
                        break;
                    }
                    default:
                        log(number, "unsupported session command 0x" + Integer.toHexString(p.cmd));
                        sendPacket(FORCE_CLOSE, true, 0, new byte[0]);
                        return;
                }
            }
        }

        // ------------------------------------------------------------ secure session

        private void createSession(Packet p) throws IOException, GeneralSecurityException {
            int zero = indexOf(p.data, 0, 0);
            if (zero < 0) {
                throw new IOException("Create session request without client name");
            }
            String clientName = new String(p.data, 0, zero, StandardCharsets.ISO_8859_1);
            byte[] block = Arrays.copyOfRange(p.data, zero + 1, p.data.length);

            int status = SESSION_OK;
            byte[] material = null;
            if (chduPrivateKey != null) {
                try {
                    Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    rsa.init(Cipher.DECRYPT_MODE, chduPrivateKey);
                    byte[] spec = rsa.doFinal(block);
                    int sym = (spec[0] & 0xFF) | (spec[1] & 0xFF) << 8;
                    int hmac = (spec[2] & 0xFF) | (spec[3] & 0xFF) << 8;
                    if (sym != AES_128_CBC) {
                        status = SESSION_WRONG_CIPHER;
                    } else if (hmac != HMAC_SHA256) {
                        status = SESSION_WRONG_HMAC;
                    } else if (chduPublicPem != null && !Arrays.equals(Arrays.copyOfRange(spec, 4, 36),
                            MessageDigest.getInstance("SHA-256").digest(chduPublicPem))) {
                        status = SESSION_WRONG_SHA;
                    } else {
                        material = Arrays.copyOfRange(spec, 36, 36 + 48);
                    }
                } catch (GeneralSecurityException | ArrayIndexOutOfBoundsException e) {
                    status = SESSION_DECRYPT_ERROR;
                }
            } else {
                material = new byte[48];
                random.nextBytes(material);
            }

            ByteArrayOutputStream plain = new ByteArrayOutputStream();
            plain.write(status == SESSION_OK ? SESSION_OK : NAK);
            plain.write(status == SESSION_OK ? 0 : status);
            plain.write(AES_128_CBC & 0xFF);
            plain.write(AES_128_CBC >> 8);
            plain.write(HMAC_SHA256 & 0xFF);
            plain.write(HMAC_SHA256 >> 8);
            if (material != null) {
                plain.write(MessageDigest.getInstance("SHA-256").digest(material));
                plain.write(material);
            }
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, clientPublicKey);
            byte[] encrypted = rsa.doFinal(plain.toByteArray());

            // The client accepts a name that starts with its expected one; the version digit is echoed.
            int space = clientName.lastIndexOf(' ');
            String serverName = "CHDUA1" + (space >= 0 ? clientName.substring(space) : "");
            ByteArrayOutputStream resp = new ByteArrayOutputStream();
            resp.write(serverName.getBytes(StandardCharsets.ISO_8859_1));
            resp.write(0);
            resp.write(encrypted);
            sendPacket(CREATE_SESSION_RESP, true, 0, resp.toByteArray());

            if (status == SESSION_OK) {
                aesKey = new SecretKeySpec(Arrays.copyOfRange(material, 0, 16), "AES");
                hmacKey = new SecretKeySpec(Arrays.copyOfRange(material, 16, 48), "HmacSHA256");
                log(number, "secure session with '" + clientName + "' as '" + serverName + "'");
            } else {
                aesKey = null;
                hmacKey = null;
                log(number, "secure session with '" + clientName + "' refused, code " + status);
            }
        }

        private byte[] readMessage(Packet first) throws IOException, GeneralSecurityException {
            ByteArrayOutputStream cipherText = new ByteArrayOutputStream();
            Packet p = first;
            while (true) {
                if (p.cmd != ENCRYPTED_DATA) {
                    throw new IOException("Encrypted data expected, got 0x" + Integer.toHexString(p.cmd));
                }
                cipherText.write(p.data);
                if (p.last) {
                    break;
                }
                p = readPacket();
            }
            Packet sig = readPacket();
            if (sig.cmd != DATA_SIGNATURE) {
                throw new IOException("Data signature expected, got 0x" + Integer.toHexString(sig.cmd));
            }
            byte[] plain;
            try {
                plain = aes(Cipher.DECRYPT_MODE, cipherText.toByteArray());
            } catch (GeneralSecurityException e) {
                return null;
            }
            return MessageDigest.isEqual(hmac(plain), sig.data) ? plain : null;
        }

        private byte[] aes(int mode, byte[] data) throws GeneralSecurityException {
            // every message starts again from the zero IV
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(mode, aesKey, new IvParameterSpec(new byte[16]));
            return c.doFinal(data);
        }

        private byte[] hmac(byte[] data) throws GeneralSecurityException {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(hmacKey);
            return mac.doFinal(data);
        }

        private void sendMessage(byte[] plain) throws IOException, GeneralSecurityException {
            byte[] enc = aes(Cipher.ENCRYPT_MODE, plain);
            int id = 0;
            for (int off = 0; off < enc.length; off += CHUNK_SIZE) {
                int len = Math.min(CHUNK_SIZE, enc.length - off);
                sendPacket(ENCRYPTED_DATA, off + len == enc.length, id++, Arrays.copyOfRange(enc, off, off + len));
            }
            sendPacket(DATA_SIGNATURE, true, id, hmac(plain));
        }

        // ------------------------------------------------------------ device commands

        private void reply(byte... bytes) throws IOException, GeneralSecurityException {
            sendMessage(bytes);
        }

        private void nak(int sub) throws IOException, GeneralSecurityException {
            reply(NAK, (byte) sub);
        }

        /** Queues content as 3A data frames (the last one ends in 03) and sends the first. */
        private void startRead(byte[] content) throws IOException, GeneralSecurityException {
            readFrames.clear();
            int off = 0;
            do {
                int len = Math.min(DATA_FRAME_SIZE, content.length - off);
                boolean last = off + len == content.length;
                ByteArrayOutputStream f = new ByteArrayOutputStream(len + 5);
                f.write(DATA);
                f.write(len & 0xFF);
                f.write((len >> 8) & 0xFF);
                f.write(content, off, len);
                f.write(0);
                f.write(last ? ETX : ETB);
                readFrames.add(f.toByteArray());
                off += len;
            } while (off < content.length);
            reading = true;
            sendMessage(readFrames.poll());
        }

        private void onMessage(byte[] msg) throws IOException, GeneralSecurityException {
            if (msg.length == 0) {
                nak(PARSE_ERROR);
                return;
            }
            if (reading) {
                // the client answers every data frame: 06 for more, 03 after the last, 15 on error
                if (msg[0] == ACK && !readFrames.isEmpty()) {
                    sendMessage(readFrames.poll());
                    return;
                }
                reading = false;
                readFrames.clear();
                if (msg[0] == ACK || msg[0] == ETX || msg[0] == NAK) {
                    return;
                }
            }
            if (msg[0] == DATA) {
                onDataChunk(msg);
                return;
            }
            if (pendingWrite != null) {
                // a write whose stream was empty gets no chunk at all
                commit(pendingWrite);
                pendingWrite = null;
            }
            pendingEscapeCount = -1;
            onCommand(msg);
        }

        private void onDataChunk(byte[] msg) throws IOException, GeneralSecurityException {
            int len = msg.length >= 3 ? (msg[1] & 0xFF) | (msg[2] & 0xFF) << 8 : -1;
            if (len < 0 || msg.length < len + 5) {
                nak(PARSE_ERROR);
                return;
            }
            boolean last = msg[len + 4] == ETX;
            if (pendingEscapeCount >= 0) {
                int count = pendingEscapeCount;
                pendingEscapeCount = -1;
                byte[] esc = Arrays.copyOfRange(msg, 3, 3 + len);
                byte[] answer = new byte[0];
                if (printer != null) {
                    try {
                        answer = printer.exchange(esc, count);
                    } catch (IOException e) {
                        log(number, "printer not reachable: " + e);
                    }
                }
                log(number, "escape " + hex(esc) + " -> " + hex(answer));
                startRead(answer);
                return;
            }
            if (pendingWrite == null) {
                nak(PARSE_ERROR);
                return;
            }
            pendingWrite.data.write(msg, 3, len);
            if (last) {
                PendingWrite w = pendingWrite;
                pendingWrite = null;
                if (!commit(w)) {
                    nak(CANNOT_WRITE);
                    return;
                }
            }
            reply(ACK);
        }

        private boolean commit(PendingWrite w) {
            byte[] data = w.data.toByteArray();
            try {
                switch (w.code) {
                    case 0x1B:
                        store.writeTransaction(w.type, w.id, data);
                        log(number, "stored transaction " + (char) w.type + " " + w.id + ", " + data.length + " bytes");
                        if (w.type == RecordStore.LPT) {
                            toPrinter(data);
                        }
                        break;
                    case 0x1D:
                        store.writeContinuousPiece(w.id, w.type == '1', data);
                        log(number, "stored print piece " + w.id + (w.type == '1' ? " (last)" : "") + ", " + data.length + " bytes");
                        toPrinter(data);
                        break;
                    default:
                        store.writeOthers(w.type, data);
                        log(number, "stored record 0x" + Integer.toHexString(w.type) + ", " + data.length + " bytes");
                        break;
                }
                return true;
            } catch (IOException e) {
                log(number, "store write failed: " + e);
                return false;
            }
        }

        private void toPrinter(byte[] data) {
            if (printer == null || data.length == 0) {
                return;
            }
            try {
                printer.print(data);
            } catch (IOException e) {
                log(number, "printer not reachable: " + e);
            }
        }

        private void onCommand(byte[] msg) throws IOException, GeneralSecurityException {
            int code = msg[0] & 0xFF;
            int type = msg.length > 1 ? msg[1] & 0xFF : -1;
            // after code and type comes a zero, then zero-terminated text fields
            String[] f = fields(msg, 3);
            switch (code) {
                case 0x3B: // poll: 0x30 state, 0x31 cancel process
                    if (type == 0x31) {
                        pendingWrite = null;
                        pendingEscapeCount = -1;
                    }
                    log(number, type == 0x31 ? "poll cancel" : "poll state");
                    reply(ACK);
                    return;
                case 0x1B: // write transaction: type, date, time, id
                case 0x1D: // continuous print piece: '0' more / '1' last, date, time, id
                    if (type < 0 || f.length < 3 || f[2].isEmpty()) {
                        nak(PARSE_ERROR);
                        return;
                    }
                    pendingWrite = new PendingWrite();
                    pendingWrite.code = code;
                    pendingWrite.type = type;
                    pendingWrite.id = f[2];
                    reply(ACK);
                    return;
                case 0x1C: // write others: type, date, time
                    if (type < 0) {
                        nak(PARSE_ERROR);
                        return;
                    }
                    pendingWrite = new PendingWrite();
                    pendingWrite.code = code;
                    pendingWrite.type = type;
                    reply(ACK);
                    return;
                case 0x2B: { // read transaction: type, [date, time,] id
                    if (type < 0 || f.length < 3) {
                        nak(PARSE_ERROR);
                        return;
                    }
                    if (!f[0].isEmpty()) {
                        // dated form: the id of the closest stored record, empty when none
                        String closest = store.closestTransactionId(type, f[2]);
                        log(number, "closest " + (char) type + " to " + f[2] + ": " + closest);
                        startRead(closest == null ? new byte[0] : closest.getBytes(StandardCharsets.US_ASCII));
                        return;
                    }
                    byte[] data = store.readTransaction(type, f[2]);
                    log(number, "read transaction " + (char) type + " " + f[2] + (data == null ? ": none" : ": " + data.length + " bytes"));
                    sendRecord(data);
                    return;
                }
                case 0x2E: // number of copies of a transaction: type, -, -, id
                    if (type < 0 || f.length < 3) {
                        nak(PARSE_ERROR);
                        return;
                    }
                    startRead(Integer.toString(store.transactionCopies(type, f[2])).getBytes(StandardCharsets.US_ASCII));
                    return;
                case 0x2F: // one copy of a transaction: type, -, -, id, copy number
                    if (type < 0 || f.length < 4) {
                        nak(PARSE_ERROR);
                        return;
                    }
                    sendRecord(store.readTransactionCopy(type, f[2], copyNumber(f[3])));
                    return;
                case 0x2C: { // read others (plain or dated)
                    byte[] data = type == RecordStore.SYNC_AND_INFO ? syncAndInfo() : store.readOthers(type);
                    log(number, "read record 0x" + Integer.toHexString(type) + (data == null ? ": none" : ": " + data.length + " bytes"));
                    sendRecord(data);
                    return;
                }
                case 0x5A: // number of copies of an others record
                    startRead(Integer.toString(type == RecordStore.SYNC_AND_INFO ? 1 : store.othersCopies(type))
                            .getBytes(StandardCharsets.US_ASCII));
                    return;
                case 0x5B: { // one copy of an others record: type, -, -, copy number
                    if (f.length < 3) {
                        nak(PARSE_ERROR);
                        return;
                    }
                    int n = copyNumber(f[2]);
                    sendRecord(type == RecordStore.SYNC_AND_INFO ? (n == 0 ? syncAndInfo() : null)
                            : store.readOthersCopy(type, n));
                    return;
                }
                case 0x4B: { // escape sequence: 'U', id, expected answer bytes; then one data chunk
                    String[] e = fields(msg, 3);
                    int count;
                    try {
                        count = e.length < 2 ? 0 : Integer.parseInt(e[1].trim());
                    } catch (NumberFormatException ex) {
                        nak(PARSE_ERROR);
                        return;
                    }
                    pendingEscapeCount = Math.max(0, count);
                    reply(ACK);
                    return;
                }
                default:
                    log(number, "unsupported command 0x" + Integer.toHexString(code));
                    nak(PARSE_ERROR);
            }
        }

        private void sendRecord(byte[] data) throws IOException, GeneralSecurityException {
            if (data == null) {
                nak(NO_RECORD);
            } else {
                startRead(data);
            }
        }
    }

    private static int copyNumber(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static int indexOf(byte[] data, int from, int value) {
        for (int i = from; i < data.length; i++) {
            if ((data[i] & 0xFF) == value) {
                return i;
            }
        }
        return -1;
    }

    /** Zero-terminated text fields from the given offset (a last field without its zero counts too). */
    private static String[] fields(byte[] msg, int from) {
        List<String> out = new ArrayList<>();
        int start = from;
        for (int i = from; i < msg.length; i++) {
            if (msg[i] == 0) {
                out.add(new String(msg, start, i - start, StandardCharsets.ISO_8859_1));
                start = i + 1;
            }
        }
        if (start < msg.length) {
            out.add(new String(msg, start, msg.length - start, StandardCharsets.ISO_8859_1));
        }
        return out.toArray(new String[0]);
    }

    private static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length && i < 32; i++) {
            sb.append(String.format("%02X", data[i] & 0xFF));
        }
        return data.length > 32 ? sb + "..." : sb.toString();
    }

    // ---------------------------------------------------------------- program

    private static String readText(String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.ISO_8859_1);
    }

    private static void usage() {
        System.err.println("usage: ChduStandIn -port:<port> -data:<directory> [-printer:<port>|<host>:<port>]"
                + " [-serial:<8 chars>] [-name:<name>] [-version:<a.b.c>]"
                + " [-clientkey:<client public PEM>] [-chdukey:<device private PEM>] [-chdupub:<device public PEM>]");
        System.exit(2);
    }

    public static void main(String[] args) throws Exception {
        int port = -1;
        File data = null;
        String printerHost = null;
        int printerPort = 0;
        String serial = "12345678";
        String name = "CHDUSTUB";
        String version = "1.0.0";
        String clientKey = LIBRARY_CLIENT_PUBLIC_KEY;
        String chduKey = null;
        String chduPub = null;
        for (String a : args) {
            int colon = a.indexOf(':');
            if (!a.startsWith("-") || colon < 0) {
                usage();
            }
            String key = a.substring(1, colon);
            String value = a.substring(colon + 1);
            switch (key) {
                case "port": port = Integer.parseInt(value); break;
                case "data": data = new File(value); break;
                case "printer": {
                    int c = value.lastIndexOf(':');
                    printerHost = c < 0 ? "127.0.0.1" : value.substring(0, c);
                    printerPort = Integer.parseInt(value.substring(c + 1));
                    break;
                }
                case "serial": serial = value; break;
                case "name": name = value; break;
                case "version": version = value; break;
                case "clientkey": clientKey = readText(value); break;
                case "chdukey": chduKey = readText(value); break;
                case "chdupub": chduPub = readText(value); break;
                default: usage();
            }
        }
        if (port < 0 || data == null) {
            usage();
        }
        ChduStandIn chdu = new ChduStandIn(port, data, serial, name, version, clientKey, chduKey, chduPub,
                printerHost, printerPort);
        int bound = chdu.start();
        System.out.println("CHDU stand-in listening on 127.0.0.1:" + bound + " (connection string TCP:127.0.0.1|"
                + bound + "), serial " + serial + ", data in " + data.getPath()
                + (printerHost != null ? ", printer at " + printerHost + ":" + printerPort : ", no printer"));
        Thread.currentThread().join();
    }
}
