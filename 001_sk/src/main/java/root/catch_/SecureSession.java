/*
 * Runs a client session over a framed transport. connect opens the link and asks the CHDU for its
 * serial. createSecuredChannel then sends fresh random key material under RSA and builds an AES
 * cipher and an HMAC key from that same material, after which send and receive move data as
 * encrypted chunks followed by a MAC packet. Nearly every operation holds one ReentrantLock
 * through lock and unlock, and these also flip keepAliveActive so the periodic keep-alive check
 * stays idle while a call runs. The connected and secured flags gate data transfer,
 * lastActivityMillis is stamped on each packet and decides when keep-alive packets go out, and
 * instances come from the Builder.
 */
package root.catch_;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.Configuration;

public class SecureSession {

    public final Logger log = LoggerManager.getLogger(SecureSession.class.getName());

    /**
     * Fixed at construction; when false, startKeepAlive does nothing and stopKeepAlive only clears
     * keepAliveActive.
     */
    public final boolean keepAliveEnabled;

    /**
     * Paired with secured: send, receive and sendAndRead do no work unless both are true, failing
     * with code 20 or returning -1.
     */
    public boolean connected;
    public boolean secured;

    /**
     * Passed to PacketBuilder.createSecureSessionRequest together with the RSA-encrypted key
     * packet.
     */
    public String ppekkName;
    /**
     * Filled by pingChdu from the Initialize reply; until then it is null and is logged as
     * Unknown.
     */
    public String chduSn;
    /**
     * The name in the secure-session reply must start with this prefix, otherwise
     * createSecuredChannel fails with code 6.
     */
    public final String expectedChduName;
    /**
     * Taken from the secure-session reply; getServerName returns an empty string while it is null.
     */
    public String serverName;

    /**
     * Supplies the RSA keys read in initialize, the label hashed in createSecuredChannel and the
     * identifier sent by exchangePubKeys.
     */
    public root.break_.KeyProvider keyLoader;

    /**
     * Largest payload of one EncryptedData packet in send; receiveInto accepts whatever sizes
     * arrive.
     */
    private static final int CHUNK_SIZE = 1024;

    public FrameProtocol transport;

    /**
     * generateRandomKeyMaterial and createSecuredChannel both switch on this mode to size and
     * split the key material, so the two must stay in step.
     */
    public root.goto_.Volume.Mode symmetricCipher;
    public root.goto_.Volume.MacAlgorithm hashAlgorithm;
    /**
     * Starts as PlainCrypto and is replaced by an AesCipher only when createSecuredChannel reaches
     * the Aes128Cbc branch.
     */
    public root.long_.Crypto symmetric;
    /**
     * Cut from the tail of the key material in createSecuredChannel; sign re-initialises mac with
     * it on every call.
     */
    public SecretKeySpec hmacKey;
    public Mac mac;

    /**
     * Cleared by lock and set by unlock, so it is true only between locked calls; checkKeepAlive
     * returns at once while it is false, and stopKeepAlive clears it as well.
     */
    public AtomicBoolean keepAliveActive;

    /**
     * Reentrant, so a locked method may call another locked method, as keepAliveIfNeeded does
     * through ping.
     */
    private Lock lock;

    /**
     * Wall-clock milliseconds of the last packet sent or received; both keep-alive checks compare
     * against it.
     */
    public AtomicLong lastActivityMillis;

    /**
     * Encrypts the outgoing key packet in createSecuredChannel, while clientPrivateKey decrypts
     * the reply.
     */
    public RSAPublicKey serverPublicKey;
    public RSAPrivateKey clientPrivateKey;

    /**
     * Set when the secure-session reply carries the wrong command; close then skips its close
     * request and only releases and purges the transport.
     */
    public boolean silentClose;

    /**
     * Round-trip times from checkKeepAlive; addRtt keeps at most four.
     */
    List<Long> rttSamples;
    public StatusListener statusListener;
    RttListener rttListener;
    /**
     * Single-thread scheduler created by startKeepAlive and shut down by stopKeepAlive, which sets
     * it back to null.
     */
    public ScheduledExecutorService keepAliveExecutor;

    public final root.catch_.PhysicalDriver getTransportHandler() {
        FrameProtocol transport;
        return (transport = this.transport).driver;
    }

    public final void setTransportHandler(root.catch_.PhysicalDriver handler) {
        FrameProtocol transport = this.transport;
        transport.driver = handler;
    }

    /**
     * Called only from Builder.build. It defaults to Aes128Cbc and SHA256, with a PlainCrypto
     * placeholder until a secure channel exists. No keys are loaded here, so initialize must run
     * before createSecuredChannel.
     */
    private SecureSession(String ppekkName, String expectedChduName, FrameProtocol transportLayer,  boolean keepAliveEnabled, root.break_.KeyProvider keyLoader, StatusListener listener, RttListener rttListener) {
        this.log.info("Session layer created");
        this.ppekkName = ppekkName;
        this.expectedChduName = expectedChduName;
        this.keyLoader = keyLoader;
        this.keepAliveActive = new AtomicBoolean();
        this.transport = transportLayer;

        this.symmetricCipher = root.goto_.Volume.Mode.Aes128Cbc;
        this.hashAlgorithm = root.goto_.Volume.MacAlgorithm.SHA256;
        this.symmetric = new root.long_.PlainCrypto();

        this.silentClose = false;
        this.keepAliveEnabled = keepAliveEnabled;
        this.secured = false;
        this.statusListener = listener;
        this.lock = new ReentrantLock();
        this.lastActivityMillis = new AtomicLong();
        this.rttListener = rttListener;
        this.rttSamples = new ArrayList<>();
    }

    /**
     * Never returns null, so callers can log or compare the name before any secure channel exists.
     */
    public final String getServerName() {
        if (this.serverName != null) {
            return this.serverName;
        }
        return "";
    }

    public final root.long_.Crypto getSymmetric() {
        return this.symmetric;
    }

    /**
     * Reads the flag under the lock, so it waits for any running session call to finish.
     */
    public final boolean isSecured() {
        try {
            this.lock();
            return this.secured;
        } finally {
            this.unlock();
        }
    }

    /**
     * Starts the transport, then pings only in passive keep-alive mode and only once the
     * configured idle time has passed since lastActivityMillis. Example: with last activity at
     * 10000 ms and a configured time of 5000 ms, a call at 14999 ms returns and one at 15000 ms
     * pings. Any exception, including one from ping, clears secured and becomes code 1.
     */
    public final void keepAliveIfNeeded() throws root.void_.CodedException {
        try {
            this.transport.start();
            if (!Configuration.getChduPassiveKeepAliveMode()) {
                return;
            }
            if (System.currentTimeMillis() < this.lastActivityMillis.get() + Configuration.getChduPassiveKeepAliveTime()) {
                this.log.info("Keepalive not needed");
                return;
            }
            this.log.info("Sending keepalive");
            // When a flag is down, ping returns -1 without sending, and that result is not checked
            // here.
            this.ping();
            return;
        } catch (Exception e) {
            this.secured = false;
            throw new root.void_.CodedException(1);
        }
    }

    /**
     * checkKeepAlive calls this after every keep-alive attempt; any failure becomes code 1.
     */
    public final void flushTransport() throws root.void_.CodedException {
        try {
            this.transport.disconnect();
            return;
        } catch (Exception e) {
            throw new root.void_.CodedException(1);
        }
    }

    /**
     * Loads both RSA keys that createSecuredChannel needs and initialises the transport. Only
     * KeyProviderException is turned into code 12; anything thrown by transport.init passes
     * through unwrapped.
     */
    public final void initialize() throws root.void_.CodedException {
        try {
            this.lock();
            this.log.info("Initialization started");
            this.serverPublicKey = this.keyLoader.getServerPublicKey();
            this.clientPrivateKey = this.keyLoader.getPrivateKey();

            this.transport.init();

            this.secured = false;
            this.log.info("Initialization finished");
        } catch (root.break_.KeyProviderException e) {
            this.log.error("Initialization error", e);
            e.printStackTrace();
            throw new root.void_.CodedException(12, e);
        } finally {
            this.unlock();
        }
    }

    /**
     * Opens the transport under the lock, then releases the lock before pingChdu, which takes it
     * again. Both flags are raised before connecting because sendAndRead inside pingChdu sends
     * nothing unless connected and secured are true. A failed connect lowers them and throws code
     * 1, or rethrows the original CodedException.
     */
    public final void connect() throws root.void_.CodedException {
        try {
            this.lock();

            try {
                this.secured = true;
                this.connected = true;

                this.log.info("Connecting");
                this.transport.connect();
                this.log.info("Connected");
            } catch (root.void_.FrameException e) {
                this.secured = false;
                this.connected = false;
                this.log.error("Connection error: " + e);

                throw new root.void_.CodedException(1);
            }
        } catch (root.void_.CodedException e) {
            this.secured = false;
            this.connected = false;
           throw e;
        } catch (Exception e) {
            this.secured = false;
            this.connected = false;
            throw new root.void_.CodedException(1, e);
        } finally {
            this.unlock();
        }

        this.log.info("Pinging CHDU");
        this.secured = true;
        this.connected = true;
        // Any failure here surfaces as code 1, with the flags already lowered by sendAndRead if
        // the exchange itself failed.
        this.pingChdu();
        this.log.info("CHDU pinged SN: " + (this.chduSn != null ? this.chduSn : "Unknown"));

        // Short pause after the handshake ping; an interruption ends it early without an error.
        try {
            Thread.sleep(200L);
            return;
        } catch (InterruptedException e) {
            return;
        }
    }

    /**
     * Performs the key exchange. It hashes the key provider label with SHA-256, appends fresh
     * random key material, encrypts that spec with the server RSA key and sends it, then checks
     * the decrypted reply before building the AES cipher and the HMAC from the same material. It
     * needs connect first (else code 20) and initialize for the keys. On success it starts the
     * keep-alive scheduler; on failure it lowers both flags and maps unexpected exceptions to code
     * 99.
     */
    public final void createSecuredChannel() throws root.void_.CodedException {
        this.log.info("Creating secured channel");

        try {
            this.lock();

            if (!this.connected) {
                throw new root.void_.CodedException(20);
            }

            // Raised before any exchange; each failure below lowers it again through the outer
            // catch blocks.
            this.secured = true;

            String serverPublicKeyPem;
            try {
                serverPublicKeyPem = this.keyLoader.getLabel();
                this.log.debug("Server key loaded");
            } catch (root.break_.KeyProviderException e) {
                throw new root.void_.CodedException(12, e);
            }

            byte[] hash;
            try {
                MessageDigest instance;
                // getBytes uses the platform default charset, so for a non-ASCII label the hash
                // depends on that charset.
                hash = (instance = MessageDigest.getInstance("SHA-256")).digest(serverPublicKeyPem.getBytes());
                this.log.debug("SHA256: " + root.long_.HexUtil.toHex(hash));
            } catch (NoSuchAlgorithmException e) {
                this.log.error("Cannot create SHA256 instance", e);
                throw new RuntimeException("Cannot create SHA256 instance!!!");
            }

            // Its length is the symmetric key size plus the MAC key size; see
            // generateRandomKeyMaterial.
            byte[] material = this.generateRandomKeyMaterial();

            // Layout: cipher id as 2 bytes low first, MAC id as 2 bytes low first, the 32-byte
            // hash, then the key material.
            byte[] securedChannelSpecCommand = this.buildSecuredSpec(material, hash);

            byte[] packet;
            try {
                // Mode 1 is Cipher.ENCRYPT_MODE. PKCS#1 v1.5 padding limits the plaintext to the
                // modulus length minus 11 bytes, so a 2048-bit key takes at most 245 bytes of
                // spec.
                Cipher cipher;
                (cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")).init(1, this.serverPublicKey);

                packet = cipher.doFinal(securedChannelSpecCommand);
            } catch (Exception e) {
                this.log.error("RSA encryption error", e);
                throw new root.void_.CodedException(2, e);
            }

            byte[] command;
            try {
                // A send failure at this step maps to code 3.
                command = root.void_.PacketBuilder.createSecureSessionRequest(this.ppekkName, packet);
                this.sendPacket(command);
            } catch (root.void_.FrameException e) {
                this.log.error("Transmitting shared secret error" + e);
                throw new root.void_.CodedException(3, e);
            }

            try {
                root.void_.Packet response = this.receiveCommand();
                root.void_.Packet command2 = response;

                // Any other command sets silentClose, so close will not attempt the normal close
                // exchange; the error is code 13.
                if (response.command != root.void_.Packet.Command.CreateSecureSessionResp) {
                    this.silentClose = true;
                    throw new root.void_.CodedException(13);
                }

                root.void_.PacketPrinter.Response securedSessionStatus;
                try {
                    // Mode 2 is Cipher.DECRYPT_MODE, using the client private key; any failure
                    // while decrypting or parsing maps to code 4.
                    Cipher cipher2;
                    (cipher2 = Cipher.getInstance("RSA/ECB/PKCS1Padding")).init(2, this.clientPrivateKey);

                    securedSessionStatus = root.void_.PacketPrinter.decryptResponse(command2, cipher2);
                } catch (Exception e) {
                    this.log.error("RSA encryption error", e);
                    throw new root.void_.CodedException(4, e);
                }

                // Only status value 6 is accepted; any other value is code 5, and the status type
                // is logged.
                if (securedSessionStatus.value != 6) {
                    this.log.error("Error creating secured connection: " + securedSessionStatus.type.name());
                    throw new root.void_.CodedException(5);
                }

                // Stored before the prefix check, so even a rejected server name stays readable
                // through getServerName.
                this.serverName = securedSessionStatus.name;
                if (!securedSessionStatus.name.startsWith(this.expectedChduName)) {
                    this.log.error("Unsupported Server Exception: Cannot communicate with: " + securedSessionStatus.name);
                    throw new root.void_.CodedException(6);
                }

                // The decrypted payload must hold a 32-byte block, which is read but not compared,
                // followed by an exact copy of the key material that was sent. A short read or a
                // mismatch is code 7. MessageDigest.isEqual checks every byte instead of stopping
                // at the first difference.
                ByteArrayInputStream inputStream = new ByteArrayInputStream(securedSessionStatus.payload.toByteArray());
                byte[] dst = new byte[32];
                int n;
                if ((n = inputStream.read(dst)) != dst.length) {
                    this.log.error("Error parsing response");
                    throw new root.void_.CodedException(7);
                }
                int n2;
                byte[] echoed = new byte[material.length];
                if ((n2 = inputStream.read(echoed)) != material.length
                        || !MessageDigest.isEqual(echoed, material)) {
                    this.log.error("Error parsing response");
                    throw new root.void_.CodedException(7);
                }
            } catch (root.void_.FrameException e) {
                this.log.error("Error creating secured connection", e);
                throw new root.void_.CodedException(8, e);
            } catch (root.void_.PacketException e) {
                this.log.error("Command parsing error", e);
                throw new root.void_.CodedException(7, e);
            } catch (IOException e) {
                IOException e2 = e;
                e.printStackTrace();
                throw new root.void_.CodedException(15, e2);
            }

            // Splits the material again, in the order it was generated: symmetric key bytes first,
            // then MAC key bytes from wherever the cipher split stopped.
            ByteArrayInputStream inputStream = new ByteArrayInputStream(material);

            // For any other mode nothing is read, symmetric is left as it was, and the MAC key
            // starts at byte 0.
            switch (this.symmetricCipher) {
                case Aes128Cbc: {
                    // 16 bytes for Aes128Cbc, matching n = 16 in generateRandomKeyMaterial.
                    final byte[] array = new byte[16];
                    int n3;
                    if ((n3 = inputStream.read(array, 0, array.length)) != array.length) {
                        throw new root.void_.CodedException(4);
                    }

                    byte[] iv =  new byte[16];

                    this.symmetric = new root.try_.AesCipher(array, iv);
                    break;
                }
            }

            root.goto_.Volume.MacAlgorithm hashAlgorithm;
            // The MAC key length comes from keySize of the chosen MacAlgorithm, the same term
            // generateRandomKeyMaterial adds.
            final byte[] array2 = new byte[(hashAlgorithm = this.hashAlgorithm).keySize];
            int n4;
            if ((n4 = inputStream.read(array2, 0, array2.length)) != array2.length) {
                throw new root.void_.CodedException(4);
            }

            root.goto_.Volume.MacAlgorithm hashAlgorithm2;
            // The algorithm's name field serves both as the SecretKeySpec algorithm and as the
            // Mac.getInstance argument.
            this.hmacKey = new SecretKeySpec(array2, (hashAlgorithm2 = this.hashAlgorithm).name);

            this.mac = null;
            // An unknown algorithm maps to code 9 and a rejected key to code 10.
            try {
                root.goto_.Volume.MacAlgorithm hashAlgorithm3;
                this.mac = Mac.getInstance((hashAlgorithm3 = this.hashAlgorithm).name);
                this.mac.init(this.hmacKey);
            } catch (NoSuchAlgorithmException e) {
                this.log.error("Error HMAC initialization", e);
                throw new root.void_.CodedException(9, e);
            } catch (InvalidKeyException e2) {
                this.log.error("Error HMAC key initialization", e2);
                throw new root.void_.CodedException(10, e2);
            }

            try {
                // A cipher initialisation failure is also reported as code 9.
                this.symmetric.initialize();
            } catch (root.long_.CryptoException e) {
                this.log.error("Error symmetric cipher initialization", e);
                throw new root.void_.CodedException(9, e);
            }

            // Runs only after every step above succeeded; it replaces any scheduler that is
            // already running.
            this.startKeepAlive();
        } catch (root.void_.CodedException ex) {
            this.secured = false;
            this.connected = false;
            throw ex;
        } catch (Exception ex2) {
            this.secured = false;
            this.connected = false;
            throw new root.void_.CodedException(99, ex2);
        } finally {
            this.unlock();
        }
    }

    /**
     * Sends the key provider identifier in an ExchangePubKeysReq packet. If the reply decodes to
     * KeyInfo, it reloads serverPublicKey from the key provider, not from the reply. The connected
     * check happens before the lock (code 20). Failures clear secured only and leave connected as
     * it was.
     */
    private void exchangePubKeys() throws root.void_.CodedException {
        if (!this.connected) {
            throw new root.void_.CodedException(20);
        }

        try {
            this.lock();

            String s;
            final byte[] bytes = (s = this.keyLoader.getIdentifier()).getBytes();

            // Body: four zero bytes, the identifier in the platform default charset, then one
            // terminating zero. Example: identifier "ab" gives 00 00 00 00 61 62 00 after the
            // header.
            ByteArrayOutputStream stream;
            (stream = root.void_.PacketBuilder.createHeader(root.void_.Packet.Command.ExchangePubKeysReq, true, (short) 0, (byte) 0)).write(0);
            stream.write(0);
            stream.write(0);
            stream.write(0);
            stream.write(bytes, 0, bytes.length);
            stream.write(0);

            byte[] packet = stream.toByteArray();
            try {
                this.sendPacket(packet);
            } catch (root.void_.FrameException e) {
                this.log.error("Sending packet error. Caused by Transport layer");
                throw new root.void_.CodedException(8, e);
            }

            try {
                // keeps the key storage catch below accepted by the compiler
                if (false) {
                    throw (root.break_.SessionException) null;
                }
                final root.void_.Packet response;
                Object result;
                // Any other decoded reply type is accepted silently and leaves the stored key
                // unchanged.
                if ((result = root.void_.PacketPrinter.decodeCommand(response = this.receiveCommand())) instanceof root.void_.PacketPrinter.KeyInfo) {
                    this.serverPublicKey = this.keyLoader.getServerPublicKey();
                }
            } catch (root.void_.FrameException e) {
                this.log.error("Receiving packet error. Caused by Transport layer");
                throw new root.void_.CodedException(8, e);
            } catch (root.void_.PacketException e) {
                this.log.error("Command creating exception");
                throw new root.void_.CodedException(11, e);
            } catch (root.break_.KeyProviderException e3) {
                this.log.error("Error parsing server public key");
               throw new root.void_.CodedException(12, e3);
            } catch (root.break_.SessionException e2) {
                this.log.error("Error storing server public key");
                throw new root.void_.CodedException(12, e2);
            }
        } catch (root.void_.CodedException ex) {
            this.secured = false;
            throw ex;
        } catch (Exception ex2) {
            this.secured = false;
            this.log.error("Unknown error: " + ex2.getMessage());
            throw new root.void_.CodedException(99, ex2);
        } finally {
            this.unlock();
        }
    }

    /**
     * Offers the given modes in list order as an ExchangeCiphersReq, and adopts the mode id the
     * server picks when the reply decodes to CipherSelection. To change the handshake it must run
     * before createSecuredChannel, which sizes the key material from symmetricCipher. Failures
     * lower both flags.
     */
    private void exchangeCiphers(List<root.goto_.Volume.Mode> ciphers) throws root.void_.CodedException {
        if (!this.connected) {
            throw new root.void_.CodedException(20);
        }

        try {
            this.lock();
            List<root.goto_.Volume.Mode> list = ciphers;

            ByteArrayOutputStream stream = root.void_.PacketBuilder.createHeader(root.void_.Packet.Command.ExchangeCiphersReq, true, (short) 0, (byte) 0);

            for (root.goto_.Volume.Mode cipher : list) {
                // Each id goes out as two bytes, low byte first: id 258 (0x0102) is written as
                // 0x02 then 0x01. An empty list sends just the header.
                final short n = (short) cipher.id;
                stream.write(n & 0xFF);
                stream.write((n >> 8) & 0xFF);
            }

            byte[] packet = stream.toByteArray();
            try {
                this.sendPacket(packet);
            } catch (root.void_.FrameException e) {
                root.void_.FrameException cause = e;
                e.printStackTrace();
                throw new root.void_.CodedException(8, cause);
            }

            try {
                final root.void_.Packet response;
                Object result;
                if ((result = root.void_.PacketPrinter.decodeCommand(response = this.receiveCommand())) instanceof root.void_.PacketPrinter.CipherSelection) {
                    final root.void_.PacketPrinter.CipherSelection selectedCipher = (root.void_.PacketPrinter.CipherSelection) result;
                    this.symmetricCipher = root.goto_.Volume.Mode.byId(selectedCipher.cipher);
                }
            } catch (root.void_.FrameException e) {
                this.log.error("Transport layer exception");
                throw new root.void_.CodedException(8, e);
            } catch (root.void_.PacketException ex) {
                this.log.error("Command creating exception");
                throw new root.void_.CodedException(11);
            }
        } catch (root.void_.CodedException ex2) {
            this.secured = false;
            this.connected = false;
            throw ex2;
        } catch (Exception ex3) {
            this.secured = false;
            this.connected = false;
            throw new root.void_.CodedException(99);
        } finally {
            this.unlock();
        }
    }

    /**
     * Signs the plaintext, encrypts it whole, sends the ciphertext in packets of at most
     * CHUNK_SIZE bytes with increasing ids and the last flag on the final one, then sends the
     * signature with the next id. The flags are checked before the lock is taken. Any failure
     * clears secured, and the finally block then reports onError and onDisconnected.
     */
    public final void send(byte[] data) throws root.void_.CodedException {
        if (!this.secured || !this.connected) {
            throw new root.void_.CodedException(20);
        }

        try {
            this.lock();
            this.statusListener.onSendStart();
            // The MAC covers the plaintext, which receiveInto checks after decrypting. If HMAC
            // fails, sign returns an empty array and that array is sent as the signature.
            byte[] sign = this.sign(data);

            byte[] encrypted;
            int sent;
            try {
                encrypted = this.symmetric.encrypt(data);
                sent = 0;
            } catch (root.long_.CryptoException e) {
                throw new root.void_.CodedException(14, e);
            }

            try {
                InputStream is = new ByteArrayInputStream(encrypted);
                short id = 0;

                do {
                    // Example: 2500 ciphertext bytes go out as 1024 bytes (id 0), 1024 bytes (id
                    // 1) and 452 bytes (id 2, last), and the signature uses id 3. With an empty
                    // ciphertext the first read returns -1, so only the signature packet is sent,
                    // with id 0.
                    byte[] payload = new byte[(is.available() >= CHUNK_SIZE) ? CHUNK_SIZE : is.available()];
                    int read;
                    if ((read = is.read(payload, 0, payload.length)) == -1) {
                        break;
                    }
                    // The last flag is true when nothing is left in the stream after this chunk.
                    byte[] packet = root.void_.PacketBuilder.encryptedData(payload, is.available() == 0, id, (byte) 0);
                    id++;
                    try {
                        this.sendPacket(packet);
                        sent += read;
                    } catch (root.void_.FrameException e2) {
                        throw new root.void_.CodedException(8, e2);
                    } finally {
                        // Stamped in finally, so even a failed send counts as activity for
                        // keep-alive timing.
                        this.lastActivityMillis.set(System.currentTimeMillis());
                    }
                } while (is.available() > 0);

                this.log.debug("Sent: " + sent);
                byte[] signPacket = root.void_.PacketBuilder.dataSignature(sign, id, (byte) 0);

                this.sendPacket(signPacket);
                this.statusListener.onSendEnd();
            } catch (IOException e3) {
                IOException e4 = e3;
                e3.printStackTrace();
                throw new root.void_.CodedException(15, e4);
            } catch (root.void_.FrameException e2) {
                throw new root.void_.CodedException(8, e2);
            }
        } catch (root.void_.CodedException ex) {
            this.secured = false;
            throw ex;
        } catch (Exception ex2) {
            this.secured = false;
            throw new root.void_.CodedException(99);
        } finally {
            // Both catch blocks above clear secured before rethrowing, so every failure reaches
            // these callbacks.
            if (!this.secured) {
                this.statusListener.onError();
                this.statusListener.onDisconnected();
            }
            this.unlock();
        }
    }

    /**
     * Buffers one full message in memory. If either flag is down it clears both and throws code 20
     * without touching the transport.
     */
    public final byte[] receiveAll() throws root.void_.CodedException {
        if (this.connected && this.secured) {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            this.receiveInto(os);
            return os.toByteArray();
        }
        this.secured = false;
        this.connected = false;
        throw new root.void_.CodedException(20);
    }

    /**
     * Applies the same flag check as receiveAll but streams the plaintext into the caller's
     * output.
     */
    public final void receive(OutputStream output) throws root.void_.CodedException {
        if (!this.connected || !this.secured) {
            this.secured = false;
            this.connected = false;
            throw new root.void_.CodedException(20);
        }

        this.receiveInto(output);
    }

    /**
     * Reads EncryptedData packets until one carries the last flag and joins their payloads. Unless
     * hashAlgorithm is No, it then reads a DataSignature packet, decrypts the whole buffer at once
     * and compares a fresh HMAC of the plaintext with the received signature. It is public and has
     * no flag check, so a direct caller bypasses the test that receive and receiveAll perform.
     * ForceCloseConnection gives code 16, any other command code 13, a decrypt failure code 17 and
     * a MAC mismatch code 18.
     */
    public void receiveInto(OutputStream output) throws root.void_.CodedException {
        int tot = 0;

        root.void_.Packet command = null;
        ByteArrayOutputStream received = new ByteArrayOutputStream();

        try {
            this.lock();

            this.statusListener.onReceiveStart();

            boolean isLast;
            do {
                try {
                    command = this.receiveCommand();

                    if (command.command == root.void_.Packet.Command.ForceCloseConnection) {
                        throw new root.void_.CodedException(16);
                    }

                    if (command.command != root.void_.Packet.Command.EncryptedData) {
                        throw new root.void_.CodedException(13);
                    }

                    isLast = command.last;

                    // tot counts payload bytes only for the debug log below.
                    tot += command.payload.toByteArray().length;

                    byte[] content = command.payload.toByteArray();
                    int start = 0;
                    received.write(content, start, command.payload.toByteArray().length);
                }
                catch(root.void_.FrameException e) {
                    this.log.error("TransportLayerException: " + e);
                    throw new root.void_.CodedException(8, e);
                }
                catch(root.void_.PacketException e) {
                    this.log.error("CommandException: " + e);
                    throw new root.void_.CodedException(7, e);
                }
            }
            while (!isLast);

            this.log.debug("Read: " + tot);

            byte[] signature = new byte[0];
            if (hashAlgorithm != root.goto_.Volume.MacAlgorithm.No) {
                signature = this.receiveDataSignature();
            }

            byte[] decrypted;
            try {
                decrypted = this.symmetric.decrypt(received.toByteArray());
                // The plaintext is written to output before the MAC check below, so when code 18
                // is thrown the caller's stream already holds it.
                output.write(decrypted, 0, decrypted.length);
            } catch (root.long_.CryptoException e) {
                throw new root.void_.CodedException(17, e);
            } catch (IOException e) {
                throw new root.void_.CodedException(15, e);
            }

            if (hashAlgorithm != root.goto_.Volume.MacAlgorithm.No) {
                byte[] hash = this.sign(decrypted);
                if (!Arrays.equals(hash, signature)) {
                    throw new root.void_.CodedException(18);
                }
            }

            this.statusListener.onReceiveEnd();
        } catch (root.void_.CodedException e) {
            this.secured = false;
            throw e;
        } finally {
            // Failure paths cleared secured, so listeners receive onClose and onDisconnected; a
            // successful receive sends neither.
            if (!this.secured) {
                this.statusListener.onClose();
                this.statusListener.onDisconnected();
            }
            this.unlock();
        }
    }

    /**
     * Reads the packet that follows the data packets. It must be DataSignature (else code 13) and
     * decode to a byte array (else code 7). decodeCommand runs twice on the same packet, once to
     * test the type and once to return the value.
     */
    private byte[] receiveDataSignature() throws root.void_.CodedException {
        try {
            try {
                root.void_.Packet command = this.receiveCommand();
                if (command.command != root.void_.Packet.Command.DataSignature) {
                    throw new root.void_.CodedException(13);
                }

                Object result;
                if (!((result = root.void_.PacketPrinter.decodeCommand(command)) instanceof byte[])) {
                    throw new root.void_.CodedException(7);
                }

                return (byte[]) root.void_.PacketPrinter.decodeCommand(command);
            } catch (root.void_.FrameException e) {
                throw new root.void_.CodedException(8, e);
            } catch (root.void_.PacketException ex) {
                throw new root.void_.CodedException(7, ex);
            }
        } catch (root.void_.CodedException ex2) {
            this.secured = false;
            throw ex2;
        } catch (Exception ex3) {
            this.secured = false;
            throw new root.void_.CodedException(99, ex3);
        }
    }

    /**
     * Unless silentClose is set, sends a close request and reads one reply, then releases and
     * purges the transport; errors in that exchange are ignored. If the session was not both
     * connected and secured, it only releases the transport. In every case it lowers both flags,
     * calls onDisconnected, unlocks and stops the keep-alive scheduler.
     */
    public final void close() {
        try {
            this.lock();

            if (!this.connected || !this.secured) {
                this.secured = false;
                this.connected = false;
                this.transport.release();
                this.statusListener.onDisconnected();
                return;
            }

            byte[] cmd;
            root.void_.Packet response;

            cmd = root.void_.PacketBuilder.closeConnectionRequest();

            try {
                if (!this.silentClose) {
                    this.log.info("Closing in normal mode");
                    this.sendPacket(cmd);
                    byte[] msg;
                    response = root.void_.PacketPrinter.parsePacket(msg = this.transport.receive());
                }
                else {
                    this.log.info("Closing silently");
                }

                // Reached only when the exchange threw nothing; purge below runs in every case.
                this.transport.release();

            } catch (root.void_.FrameException | root.void_.PacketException ex) {
                // errors while closing are ignored
            }
            finally {
                this.secured = false;
                this.connected = false;
                this.transport.purge();
                this.statusListener.onDisconnected();
            }
        }
        finally {
            this.unlock();
            // Runs after unlock and undoes its flag change by clearing keepAliveActive again.
            this.stopKeepAlive();
        }
    }

    /**
     * Returns the round-trip time in milliseconds of a keep-alive request, or -1 when sendAndRead
     * finds a flag down; the reply bytes are read but not inspected.
     */
    public final long ping() throws root.void_.CodedException {
        try {
            this.lock();

            byte[] request = root.void_.PacketBuilder.keepAlive();
            ByteArrayOutputStream os = new ByteArrayOutputStream();

            return this.sendAndRead(request, os);
        }
        finally {
            this.unlock();
        }
    }

    /**
     * Sends an initialize request and expects an Initialize reply whose payload decodes to the
     * serial string stored in chduSn. Every failure is rewrapped as code 1, including a
     * CodedException from sendAndRead.
     */
    public void pingChdu() throws root.void_.CodedException {
        try {
            this.lock();

            byte[] request = root.void_.PacketBuilder.initialize();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            this.sendAndRead(request, baos);

            final root.void_.Packet response;
            root.void_.Packet msg;
            root.void_.Packet command2 = msg = (response = root.void_.PacketPrinter.parsePacket(baos.toByteArray()));

            if (response.command != root.void_.Packet.Command.Initialize) {
                throw new root.void_.CodedException(13);
            }

            if (msg.payload.toByteArray() == null) {
                throw new root.void_.CodedException(7);
            }

            this.chduSn = (String) root.void_.PacketPrinter.decodeCommand(msg);
        } catch (Exception e) {
           throw new root.void_.CodedException(1, e);
        } finally {
            this.unlock();
        }
    }

    /**
     * Sends one packet, copies one raw reply into outputStream and returns the elapsed
     * milliseconds. Example: sent at 1000 ms with the reply at 1045 ms returns 45. Any failure
     * lowers both flags, fires onDisconnected and throws code 19. Callers hold the lock.
     */
    private long sendAndRead(byte[] command, ByteArrayOutputStream outputStream) throws root.void_.CodedException {
        if (!this.connected || !this.secured) {
            this.secured = false;
            this.connected = false;
            return -1L;
        }

        final long currentTimeMillis = System.currentTimeMillis();
        try {
            this.sendPacket(command);
            final byte[] msg = this.transport.receive();
            outputStream.write(msg);
            return System.currentTimeMillis() - currentTimeMillis;
        } catch (Exception ex) {
            this.secured = false;
            this.connected = false;
            this.statusListener.onDisconnected();
			throw new root.void_.CodedException(19, ex);
        }
    }

    /**
     * Blocks until the lock is free, then hides the session from checkKeepAlive by clearing
     * keepAliveActive.
     */
    public void lock() {
        try {
            this.lock.lock();
            this.keepAliveActive.set(false);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * unlock throws IllegalMonitorStateException when this thread does not hold the lock; the
     * exception is printed and keepAliveActive is left unchanged.
     */
    public void unlock() {
        try {
            this.lock.unlock();
            this.keepAliveActive.set(true);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every outgoing packet passes through here so that lastActivityMillis reflects each send; it
     * is stamped only after transport.send returns normally.
     */
    public void sendPacket(byte[] packet) throws root.void_.FrameException {
        this.transport.send(packet);
        this.lastActivityMillis.set(System.currentTimeMillis());
    }

    /**
     * Parses one transport frame into a Packet and stamps lastActivityMillis only after parsing
     * succeeds.
     */
    public root.void_.Packet receiveCommand() throws root.void_.FrameException, root.void_.PacketException, root.void_.CodedException {
        byte[] msg;
        root.void_.Packet command = root.void_.PacketPrinter.parsePacket(msg = this.transport.receive());

        this.lastActivityMillis.set(System.currentTimeMillis());

        return command;
    }

    /**
     * Replaces any previous scheduler and stamps activity, so the first run does not meet the
     * 3-second threshold in checkKeepAlive. The task is scheduled to run at once and then 3
     * seconds after each run finishes.
     */
    private void startKeepAlive() {
        if (!this.keepAliveEnabled) {
            return;
        }

        if (this.keepAliveExecutor != null) {
            this.keepAliveExecutor.shutdown();
        }
        this.keepAliveExecutor = Executors.newScheduledThreadPool(1);
        this.log.info("Keepalive sheduler starting");

        this.keepAliveActive.set(true);
        this.lastActivityMillis.set(System.currentTimeMillis());

        // Under scheduleWithFixedDelay, a run that throws suppresses all later runs of that task.
        this.keepAliveExecutor.scheduleWithFixedDelay(new IfClosure(this), 0L, 3L, TimeUnit.SECONDS);
    }

    /**
     * Clears keepAliveActive even when keep-alive is disabled; shutdown lets a run already in
     * progress finish.
     */
    private void stopKeepAlive() {
        this.keepAliveActive.set(false);
        if (!this.keepAliveEnabled) {
            return;
        }
        this.log.debug("Keepalive sheduler shutdown");
        if (this.keepAliveExecutor != null) {
            this.keepAliveExecutor.shutdown();
            this.keepAliveExecutor = null;
        }
    }

    /**
     * Returns at once while a locked call is running. Otherwise it takes the lock, runs
     * keepAliveIfNeeded, and sends its own KeepAlive request once 3000 ms have passed since
     * lastActivityMillis. Example: with last activity at 20000 ms, a run at 22500 ms returns and
     * one at 23000 ms sends. A wrong reply or any I/O error is code 19; a valid reply adds its
     * round trip to rttSamples. The finally block disconnects the transport through flushTransport
     * and still unlocks if that throws.
     */
    private void checkKeepAlive() throws root.void_.CodedException {
        if (!this.keepAliveActive.get()) {
            return;
        }

        this.lock();

        try {
            this.keepAliveIfNeeded();

            if (System.currentTimeMillis() < this.lastActivityMillis.get() + 3000L) {
                this.log.info("Keepalive not needed");
                return;
            }

            this.log.info("Sending keepalive");
            try {
                byte[] command = root.void_.PacketBuilder.keepAlive();
                long tsStart = System.currentTimeMillis();

                this.sendPacket(command);
                root.void_.Packet c = this.receiveCommand();
                long tsEnd = System.currentTimeMillis();
                if (c.command != root.void_.Packet.Command.KeepAlive) {
                    throw new root.void_.CodedException(19);
                }

                addRtt(tsEnd - tsStart);
            }
            catch (Exception e) {
                this.log.error("Keepalive scheduler exception: " + e);
                throw new root.void_.CodedException(19);
            }
        } finally {
            try {
                this.flushTransport();
            } finally {
                this.unlock();
            }
        }
    }

    /**
     * Keeps a window of the four newest samples and reports their integer mean. Example: the
     * window 10, 20, 30, 40 plus a new 50 drops 10 and reports (20+30+40+50)/4 = 35, while 10, 20,
     * 25 reports 55/3 = 18.
     */
    private void addRtt(long rtt) {
        rttSamples.add(rtt);
        if (rttSamples.size() > 4) {
            rttSamples.remove(0);
        }

        if (!rttSamples.isEmpty()) {
            long sum = 0L;
            for (Long entry : rttSamples) {
                sum += entry;
            }

            long averageRtt = sum / rttSamples.size();
            rttListener.onRtt(averageRtt);

        }
    }

    /**
     * Re-initialising with the same key resets the Mac before each use. If mac is still null
     * because no secure channel exists, or HMAC fails, the exception is printed and an empty array
     * is returned instead of throwing.
     */
    public byte[] sign(byte[] data) {
        try {
            this.mac.init(this.hmacKey);
            return this.mac.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
            return new byte[0];
        }
    }

    /**
     * Draws fresh bytes from SecureRandom on every call: 16 for Aes128Cbc, 0 for other modes, plus
     * keySize of the MAC algorithm. createSecuredChannel relies on this order, with the cipher key
     * first and the MAC key second.
     */
    private byte[] generateRandomKeyMaterial() {
        final Random random = new SecureRandom();
        int n = 0;
        switch (this.symmetricCipher) {
            case Aes128Cbc: {
                n = 16;
                break;
            }
            default: {
                n = 0;
                break;
            }
        }

        root.goto_.Volume.MacAlgorithm hashAlgorithm;
        final byte[] bytes = new byte[n + (hashAlgorithm = this.hashAlgorithm).keySize];
        random.nextBytes(bytes);

        return bytes;
    }

    /**
     * Packs the mode id and the MAC id as 16-bit little-endian values, then the checksum and the
     * keys. Example: mode id 0x0102 and MAC id 0x0003 make the output start with 02 01 03 00.
     */
    private byte[] buildSecuredSpec(byte[] keys, byte[] checksum) {
        ByteArrayOutputStream os;
        root.goto_.Volume.Mode cipher;
        (os = new ByteArrayOutputStream()).write((cipher = this.symmetricCipher).id & 0xFF);

        root.goto_.Volume.Mode cipher2;
        os.write(((cipher2 = this.symmetricCipher).id >> 8) & 0xFF);

        root.goto_.Volume.MacAlgorithm hashAlgorithm;
        os.write(((hashAlgorithm = this.hashAlgorithm)).id & 0xFF);

        root.goto_.Volume.MacAlgorithm hashAlgorithm2;
        os.write(((hashAlgorithm2 = this.hashAlgorithm).id >> 8) & 0xFF);
        os.write(checksum, 0, checksum.length);
        os.write(keys, 0, keys.length);

        return os.toByteArray();
    }

    // Used by the keep-alive task.
    static void runKeepAliveCheck(SecureSession session) throws root.void_.CodedException {
        session.checkKeepAlive();
    }

    /**
     * Lowers secured on the given session without taking the lock, so later send and receive calls
     * fail with code 20 and close skips the close request.
     */
    static void clearSecured(SecureSession session, boolean value) {
        session.secured = false;
    }

    /**
     * Collects the constructor arguments for SecureSession. Keep-alive defaults to on, and both
     * listeners default to the builder itself, whose callbacks do nothing, so a session built
     * without explicit listeners still has non-null ones.
     */
    public static class Builder implements StatusListener, RttListener {
        public String ppekkName;
        public  String expectedChduName;
        public  FrameProtocol transportLayer;
        public boolean keepAliveEnabled;
        public root.break_.KeyProvider keyLoader;
        public StatusListener statusListener;
        public RttListener rttListener;
        
        /**
         * Initializate Builder
         * @param ppekkName PPEKK name
         * @param expectedChduName expected name of CHDU
         * @param transportLayer transport layer
         * 
         */
        public Builder(String ppekkName, String expectedChduName, FrameProtocol transportLayer, root.break_.KeyProvider keyLoader) {
            this.ppekkName = ppekkName;
            this.expectedChduName = expectedChduName;
            this.keyLoader = keyLoader;
            this.transportLayer = transportLayer;
            this.keepAliveEnabled = true;
            this.statusListener = this;
            this.rttListener = this;
        }

        /**
         * Each setter returns this, so calls can be chained before build.
         */
        public final Builder keepAlive(boolean enabled) {
            this.keepAliveEnabled = enabled;
            return this;
        }

        public final Builder rttListener(RttListener rttListener) {
            this.rttListener = rttListener;
            return this;
        }

        public final Builder statusListener(StatusListener connectionStatusChangedListener) {
            this.statusListener = connectionStatusChangedListener;
            return this;
        }

        /**
         * Each call creates a new session from the current field values, so one builder can
         * produce several sessions.
         */
        public final SecureSession build() {
            return new SecureSession(this.ppekkName, this.expectedChduName, this.transportLayer, this.keepAliveEnabled, this.keyLoader, this.statusListener, this.rttListener);
        }

        /**
         * Callbacks that do nothing, used when no listener is supplied.
         */
        @Override
        public void onDisconnected() {
        }

        @Override
        public void onConnecting() {
        }

        @Override
        public void onSendStart() {
        }

        @Override
        public void onKeepAlive() {
        }

        @Override
        public void onSendEnd() {
        }

        @Override
        public void onReceiveStart() {
        }

        @Override
        public void onConnected() {
        }

        @Override
        public void onError() {
        }

        @Override
        public void onReceiveEnd() {
        }

        @Override
        public void onClose() {
        }

        @Override
        public void onRtt(long rtt) {
        }
    }

    /**
     * Receives the mean of the latest round-trip samples after each successful keep-alive check.
     */
    public interface RttListener {
        void onRtt(long rtt);
    }

    /**
     * Callbacks fired by the session: onSendStart and onSendEnd bracket send, onReceiveStart and
     * onReceiveEnd bracket receiveInto, onError follows a failed send, onClose a failed receive,
     * and onDisconnected follows failures and close.
     */
    public interface StatusListener {
        void onConnecting();

        void onDisconnected();

        void onSendStart();

        void onKeepAlive();

        void onSendEnd();

        void onError();

        void onReceiveStart();

        void onConnected();

        void onReceiveEnd();

        void onClose();
    }
}
