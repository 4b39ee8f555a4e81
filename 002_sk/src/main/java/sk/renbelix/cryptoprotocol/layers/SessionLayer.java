/*
 * Provides a session layer over a TransportLayer: it loads RSA keys, opens the link, pings the
 * peer with an Initialize command, and builds a secured channel. For the channel it RSA-encrypts
 * freshly generated key material and splits that material into an AES key and an HMAC key. After
 * that it sends and receives framed, encrypted, HMAC-signed data and runs a keepalive scheduler
 * that reports round-trip times. Every operation that touches the transport holds
 * communicationLock, and the connected and transportLayerConnected flags decide what may run.
 * Callers are expected to go init, connect, optional key or cipher exchange, createSecuredChannel,
 * send/read, then close.
 */
package sk.renbelix.cryptoprotocol.layers;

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
import sk.renbelix.cryptoprotocol.algorithm.SupportedAlgorithms;
import sk.renbelix.cryptoprotocol.ciphers.Aes128Cbc;
import sk.renbelix.cryptoprotocol.ciphers.SymmetricCipher;
import sk.renbelix.cryptoprotocol.ciphers.SymmetricCipherException;
import sk.renbelix.cryptoprotocol.ciphers.Unencrypted;
import root.this_.HexUtils;
import sk.renbelix.cryptoprotocol.command.Command;
import sk.renbelix.cryptoprotocol.command.CommandException;
import sk.renbelix.cryptoprotocol.command.CommandFactory;
import sk.renbelix.cryptoprotocol.command.CommandParser;
import sk.renbelix.cryptoprotocol.exception.SessionException;
import sk.renbelix.cryptoprotocol.exception.TransportLayerException;
import sk.renbelix.cryptoprotocol.keys.KeyLoader;
import sk.renbelix.cryptoprotocol.keys.KeyParseException;
import sk.renbelix.cryptoprotocol.keys.KeyStoreException;

/**
 * Instances come only from Builder because the constructor is private; one instance owns one
 * transport link and its keys.
 */
public class SessionLayer {

    private final Logger logger = LoggerManager.getLogger(SessionLayer.class.getName());

    /**
     * Fixed at build time; when false, startScheduler does nothing and stopScheduler only clears
     * enableKeepAlive.
     */
    private final boolean keepAliveEnabled;
    /**
     * Tracks whether the transport link is usable; createSecuredChannel and both exchange requests
     * need it, and send and read need it together with connected.
     */
    private boolean transportLayerConnected;
    /**
     * Session usability flag; send and read failures clear only this flag, while connect and
     * secure-channel failures clear both flags.
     */
    private boolean connected;
    private String ppekkName;
    private String chduSerialNumber;
    /**
     * Prefix that the name returned in CreateSecureSessionResp must start with, or
     * createSecuredChannel fails with UNSUPPORTED_SERVER_ERROR.
     */
    private final String expectedChduName;
    private String receivedChduName;
    private KeyLoader keyLoader;

    /**
     * Largest EncryptedData payload send puts in one frame; for example 2500 encrypted bytes go
     * out as frames of 1024, 1024 and 452 bytes.
     */
    private static final int MaxPacketSize = 1024;


    private TransportLayer transportLayer;
    /**
     * Cipher used for the secured channel; it decides how many random bytes createRandom makes and
     * how createSecuredChannel splits them, and requestSymmetricCipherExchange may replace the
     * Aes128Cbc default.
     */
    private SupportedAlgorithms.SymmetricCipher encryptionCipher;
    /**
     * Assigned only in the constructor, so the HMAC.No branches in _read are not taken with the
     * shown code.
     */
    private SupportedAlgorithms.HMAC hmac;
    /**
     * Starts as Unencrypted, so data passes through unchanged until createSecuredChannel installs
     * the negotiated cipher.
     */
    private SymmetricCipher symmetricCipher;
    private SecretKeySpec signingKey;
    /**
     * Both signingKey and mac are set by createSecuredChannel and used by getSignature for
     * outgoing and incoming data.
     */
    private Mac mac;

    /**
     * False while any operation holds the lock and true after unlock; keepAlive returns at once
     * while it is false, so pings never interleave with other traffic.
     */
    private AtomicBoolean enableKeepAlive;
    private Lock communicationLock;
    /**
     * Wall-clock milliseconds of the last transmit or receive; keepAlive compares it with the
     * current time to decide whether a ping is needed.
     */
    private AtomicLong communicationTimestamp;
    private RSAPublicKey serverPublicKey;
    private RSAPrivateKey privateKey;
    /**
     * Set when the secure-session reply has the wrong type; close then skips its close-command
     * exchange.
     */
    private boolean closeSilently;
    /**
     * Holds at most the four most recent keepalive round-trip times in milliseconds, oldest first.
     */
    private List<Long> rttList;

    private SessionLayerListener listener;

    private OnRttStatusChangedListener rttListener;

    /**
     * Single-thread scheduler for the keepalive task; startScheduler replaces it and stopScheduler
     * shuts it down and clears it.
     */
    private ScheduledExecutorService ses;

    /**
     * Only stores settings and sets the defaults; no keys are loaded and no I/O happens until init
     * and connect.
     */
    private SessionLayer(
            String ppekkName,
            String expectedChduName,
            TransportLayer transportLayer,
            boolean keepAliveEnabled,
            KeyLoader keyLoader,
            SessionLayerListener listener,
            OnRttStatusChangedListener rttListener
    ) {
        logger.info("Session layer created");
        this.ppekkName = ppekkName;
        this.expectedChduName = expectedChduName;
        this.keyLoader = keyLoader;
        this.enableKeepAlive = new AtomicBoolean();
        this.transportLayer = transportLayer;
        this.encryptionCipher = SupportedAlgorithms.SymmetricCipher.Aes128Cbc;
        this.hmac = SupportedAlgorithms.HMAC.SHA256;
        this.symmetricCipher = new Unencrypted();
        this.closeSilently = false;
        this.keepAliveEnabled = keepAliveEnabled;
        this.connected = false;
        this.listener = listener;

        this.communicationLock = new ReentrantLock();
        this.communicationTimestamp = new AtomicLong();

        this.rttListener = rttListener;
        this.rttList = new ArrayList<>();
    }

    /**
     * Returns the name the peer reported during createSecuredChannel, not the ppekkName field, and
     * an empty string before any reply.
     */
    public String getPpekkName() {
        return receivedChduName != null ? receivedChduName : "";
    }

    public SymmetricCipher getSymmetricCipher() {
        return symmetricCipher;
    }

    /**
     * Reading under the lock makes the caller wait for any operation in progress, so the value
     * reflects its outcome.
     */
    public boolean isConnected() {
        try {
            lock();
            return connected;
        } finally {
            unlock();
        }
    }

    /**
     * Loads serverPublicKey and privateKey, which createSecuredChannel needs later, and then
     * initialises the transport; it also resets connected so a fresh connect is required.
     */
    public void init() throws SessionException {
        try {
            lock();

            logger.info("Initialization started");

            this.serverPublicKey = keyLoader.loadServerPublicKey();
            this.privateKey = keyLoader.loadSelfPrivateKey();

            this.transportLayer.init();
            this.connected = false;

            logger.info("Initialization finished");
        } catch (KeyParseException e) {
            // Only KeyParseException is mapped to ERROR_PARSING_KEY here; other exceptions pass
            // through unchanged after unlock.
            logger.error("Initialization error", e);

            e.printStackTrace();
            throw new SessionException(SessionException.ERROR_PARSING_KEY, e);
        } finally {
            unlock();
        }
    }

    /**
     * Opens the transport under the lock, then outside it sends the Initialize ping to read the
     * peer's serial number; any failure leaves both flags false.
     */
    public void connect() throws SessionException {

        try {
            lock();

            try {
                // Flags are raised before connecting and lowered by every catch below, so a failed
                // connect never leaves them set.
                connected = true;
                transportLayerConnected = true;

                logger.info("Connecting");

                this.transportLayer.connect();

                logger.info("Connected");
            } catch (TransportLayerException ex) {
                connected = false;
                transportLayerConnected = false;

                logger.error("Connection error: " + ex);

                throw new SessionException(SessionException.CONNECTING_ERROR);
            }
        } catch (SessionException ex) {
            connected = false;
            transportLayerConnected = false;

            throw ex;
        } catch (Exception ex) {
            connected = false;
            transportLayerConnected = false;

            throw new SessionException(SessionException.CONNECTING_ERROR, ex);
        } finally {
            unlock();
        }

        logger.info("Pinging CHDU");

        // requestInitialize goes through transmitSimpleCommand, which sends nothing and returns -1
        // unless both flags are true, so they are raised again here.
        connected = true;
        transportLayerConnected = true;

        this.requestInitialize();

        logger.info("CHDU pinged SN: " + (chduSerialNumber != null ? chduSerialNumber : "Unknown"));

        // Pauses 200 ms after the ping before returning; an interrupt ends the pause early and
        // connect still returns normally.
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            return;
        }
    }

    /**
     * Builds the secured channel in these steps: hash the server key, send RSA-encrypted random
     * key material, check that the reply echoes it, then derive the AES and HMAC keys and start
     * keepalive; any failure clears both flags.
     */
    public void createSecuredChannel() throws SessionException {
        logger.info("Creating secured channel");

        try {
            lock();

            // Requires a successful connect; the keys from init are also needed, since
            // serverPublicKey and privateKey are used below.
            if (!transportLayerConnected) {
                throw new SessionException(SessionException.NOT_CONNECTED);
            }
            connected = true;

            String serverPublicKeyPem;
            try {
                serverPublicKeyPem = keyLoader.loadServerPublicKeyPem();
                logger.debug("Server key loaded");
            } catch (KeyParseException e) {
                throw new SessionException(SessionException.ERROR_PARSING_KEY, e);
            }
            byte[] hash;
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                // Hashes the PEM text as bytes in the platform charset; the 32-byte SHA-256 result
                // is what the peer echoes first in its reply.
                hash = digest.digest(serverPublicKeyPem.getBytes());
                logger.debug("SHA256: " + HexUtils.toHex(hash));
            } catch (NoSuchAlgorithmException e) {
                logger.error("Cannot create SHA256 instance", e);
                throw new RuntimeException("Cannot create SHA256 instance!!!");
            }


            // The random bytes are the key material itself; for example, with Aes128Cbc and a
            // 32-byte HMAC key they would be 48 bytes and the spec 4 + 32 + 48 = 84 bytes.
            byte[] random = this.createRandom();
            byte[] securedChannelSpecCommand = this.createSecuredChannelSpecCommand(random, hash);

            byte[] encodedKeyBytes;
            try {
                // With PKCS#1 v1.5 padding the spec must be at most the key's modulus length minus
                // 11 bytes, otherwise doFinal throws and CREATING_SHARED_SECRET_ERROR is raised.
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.ENCRYPT_MODE, serverPublicKey);
                encodedKeyBytes = cipher.doFinal(securedChannelSpecCommand);
            } catch (Exception e) {
                logger.error("RSA encryption error", e);

                throw new SessionException(SessionException.CREATING_SHARED_SECRET_ERROR, e);
            }

            try {
                byte[] packet = CommandFactory.CreateCreateSecureSessionRequest(ppekkName, encodedKeyBytes);
                this.transmit(packet);
            } catch (TransportLayerException e) {
                logger.error("Transmitting shared secret error" + e);

                throw new SessionException(SessionException.TRANSMITTING_SHARED_SECRET_ERROR, e);
            }

            try {
                Command command = this.receive();
                // A reply of any other type marks the session so close will not attempt the normal
                // close exchange.
                if (command.getCommand() != Command.CommandType.CreateSecureSessionResp) {
                    closeSilently = true;
                    throw new SessionException(SessionException.UNEXPECTED_COMMAND);
                }

                CommandParser.CreateSecuredSessionStatus securedSessionStatus;
                try {
                    // The response parameters are decrypted with this side's private key inside
                    // CommandParser.
                    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    cipher.init(Cipher.DECRYPT_MODE, privateKey);
                    securedSessionStatus = CommandParser.ParseCreateSecureSessionRespParameters(command, cipher);
                } catch (Exception e) {
                    logger.error("RSA encryption error", e);

                    throw new SessionException(SessionException.ERROR_PARSING_SHARED_SECRET, e);
                }

                // Only status code 6 is accepted; a null status or any other code fails with
                // ERROR_CREATING_SECURED_SESSION.
                if (securedSessionStatus == null || securedSessionStatus.code != 6) {
                    if (securedSessionStatus != null) {
                        logger.error("Error creating secured connection: " + securedSessionStatus.subCode.name());
                    } else {
                        logger.error("Error parsing status");
                    }

                    throw new SessionException(SessionException.ERROR_CREATING_SECURED_SESSION);
                }

                // Stored before the prefix check, so getPpekkName reports the name even when the
                // check rejects it.
                receivedChduName = securedSessionStatus.name;

                if (!securedSessionStatus.name.startsWith(expectedChduName)) {
                    logger.error("Unsupported Server Exception: Cannot communicate with: " + securedSessionStatus.name);
                    throw new SessionException(SessionException.UNSUPPORTED_SERVER_ERROR);
                }

                // The shared data must hold 32 bytes followed by an exact echo of random; the
                // first 32 bytes are consumed so the echo is read from the right offset.
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(securedSessionStatus.sharedRandomData.toByteArray());
                byte[] receivedSHA = new byte[32];
                int read;
                read = byteArrayInputStream.read(receivedSHA);
                if (read != receivedSHA.length) {
                    logger.error("Error parsing response");
                    throw new SessionException(SessionException.ERROR_PARSING_RESPONSE);
                }

                byte[] echoed = new byte[random.length];
                read = byteArrayInputStream.read(echoed);
                // A short stream makes read return fewer bytes or -1, and either case fails here
                // just as a differing echo does.
                if (read != random.length || !MessageDigest.isEqual(echoed, random)) {
                    logger.error("Error parsing response");
                    throw new SessionException(SessionException.ERROR_PARSING_RESPONSE);
                }

            } catch (TransportLayerException e) {
                logger.error("Error creating secured connection", e);

                throw new SessionException(SessionException.TRANSPORT_LAYER_ERROR, e);
            } catch (CommandException e) {
                logger.error("Command parsing error", e);

                throw new SessionException(SessionException.ERROR_PARSING_RESPONSE, e);
            } catch (IOException e) {
                e.printStackTrace();
                throw new SessionException(SessionException.IO_ERROR, e);
            }

            // Key material is read in order from the same stream: the first 16 bytes become the
            // AES key, and the next hmac.getKeySize() bytes become the HMAC key.
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(random);
            // For a cipher other than Aes128Cbc nothing is read here, which matches createRandom
            // making no cipher bytes for it, so the HMAC key then starts at offset 0.
            switch (encryptionCipher) {
                case Aes128Cbc: {
                    byte[] key = new byte[16];
                    int read = byteArrayInputStream.read(key, 0, 16);
                    if (read != 16) {
                        throw new SessionException(SessionException.ERROR_PARSING_SHARED_SECRET);
                    }

                    byte[] iv = new byte[16];
                    symmetricCipher = new Aes128Cbc(key, iv);
                }
                break;
            }

            byte[] key = new byte[hmac.getKeySize()];
            int read = byteArrayInputStream.read(key, 0, key.length);
            if (read != key.length) {
                throw new SessionException(SessionException.ERROR_PARSING_SHARED_SECRET);
            }

            signingKey = new SecretKeySpec(key, hmac.getStringRepresentation());
            mac = null;
            try {
                mac = Mac.getInstance(hmac.getStringRepresentation());
                mac.init(signingKey);
            } catch (NoSuchAlgorithmException e) {
                logger.error("Error HMAC initialization", e);

                throw new SessionException(SessionException.ERROR_CRYPTOGRAPHY_INITIALIZATION, e);
            } catch (InvalidKeyException e) {
                logger.error("Error HMAC key initialization", e);

                throw new SessionException(SessionException.ERROR_CRYPTOGRAPHY_KEY_INITIALIZATION, e);
            }
            // The cipher is initialised only after both keys are derived; until this succeeds,
            // send and read still use the previous cipher object.
            try {
                symmetricCipher.init();
            } catch (SymmetricCipherException e) {
                logger.error("Error symmetric cipher initialization", e);

                throw new SessionException(SessionException.ERROR_CRYPTOGRAPHY_INITIALIZATION, e);
            }

            // Notification and scheduler start happen while the lock is still held, so the first
            // keepalive run waits until this method unlocks.
            this.listener.OnConnected();
            this.startScheduler();
        } catch (SessionException ex) {
            connected = false;
            transportLayerConnected = false;

            throw ex;
        } catch (Exception ex) {
            connected = false;
            transportLayerConnected = false;

            throw new SessionException(SessionException.UNKNOWN_ERROR, ex);
        } finally {
            unlock();
        }
    }

    /**
     * Sends this side's public key PEM and, if the reply parses to a PublicKeyParameter, stores
     * the server key and reloads serverPublicKey; any other reply is ignored without error.
     */
    public void requestPublicKeysExchange() throws SessionException {
        // This check runs before the lock is taken; failures below clear connected but leave
        // transportLayerConnected as it was.
        if (!transportLayerConnected) {
            throw new SessionException(SessionException.NOT_CONNECTED);
        }

        try {
            lock();

            byte[] packet = CommandFactory.CreatePublicKeyExchangeRequest(keyLoader.loadSelfPublicKeyPem());
            try {
                this.transmit(packet);
            } catch (TransportLayerException e) {
                logger.error("Sending packet error. Caused by Transport layer");

                throw new SessionException(SessionException.TRANSPORT_LAYER_ERROR, e);
            }

            try {
                Command command = this.receive();
                Object o = CommandParser.ParseCommandParameters(command);

                if (o instanceof CommandParser.PublicKeyParameter) {
                    CommandParser.PublicKeyParameter publicKeyParameter = (CommandParser.PublicKeyParameter) o;
                    keyLoader.storeServerPublicKey(publicKeyParameter.pemPublicKey);
                    serverPublicKey = keyLoader.loadServerPublicKey();
                }
            } catch (TransportLayerException e) {
                logger.error("Receiving packet error. Caused by Transport layer");

                throw new SessionException(SessionException.TRANSPORT_LAYER_ERROR, e);
            } catch (CommandException e) {
                logger.error("Command creating exception");

                throw new SessionException(SessionException.CREATING_COMMAND_ERROR, e);
            } catch (KeyParseException e) {
                logger.error("Error parsing server public key");

                throw new SessionException(SessionException.ERROR_PARSING_KEY, e);
            } catch (KeyStoreException e) {
                logger.error("Error storing server public key");

                throw new SessionException(SessionException.ERROR_PARSING_KEY, e);
            }
        } catch (SessionException ex) {
            connected = false;
            throw ex;
        } catch (Exception ex) {
            connected = false;

            logger.error("Unknown error: " + ex.getMessage());

            throw new SessionException(SessionException.UNKNOWN_ERROR, ex);
        } finally {
            unlock();
        }
    }


    /**
     * Sends the supported cipher list; a SelectedCipher reply replaces encryptionCipher by id,
     * which only affects a later createSecuredChannel, and other replies are ignored.
     */
    public void requestSymmetricCipherExchange(List<SupportedAlgorithms.SymmetricCipher> symmetricCiphers) throws SessionException {
        if (!transportLayerConnected) {
            throw new SessionException(SessionException.NOT_CONNECTED);
        }

        try {
            lock();

            byte[] packet = CommandFactory.CreateSupportedCiphers(symmetricCiphers);

            try {
                this.transmit(packet);
            } catch (TransportLayerException e) {
                e.printStackTrace();
                throw new SessionException(SessionException.TRANSPORT_LAYER_ERROR, e);
            }

            try {
                Command command = this.receive();

                Object o = CommandParser.ParseCommandParameters(command);
                if (o instanceof CommandParser.SelectedCipher) {
                    CommandParser.SelectedCipher selectedCipher = (CommandParser.SelectedCipher) o;

                    this.encryptionCipher = SupportedAlgorithms.SymmetricCipher.getById(selectedCipher.selectedCipher);
                }

            } catch (TransportLayerException e) {
                logger.error("Transport layer exception");
                throw new SessionException(SessionException.TRANSPORT_LAYER_ERROR, e);
            } catch (CommandException e) {
                logger.error("Command creating exception");
                throw new SessionException(SessionException.CREATING_COMMAND_ERROR);
            }

        } catch (SessionException ex) {
            connected = false;
            transportLayerConnected = false;

            throw ex;
        } catch (Exception ex) {
            connected = false;
            transportLayerConnected = false;

            // The cause is not attached here, so only the error code reaches the caller.
            throw new SessionException(SessionException.UNKNOWN_ERROR);
        } finally {
            unlock();
        }
    }

    /**
     * Signs the plaintext, encrypts it, sends the ciphertext in numbered EncryptedData frames and
     * finishes with a DataFin frame that carries the signature.
     */
    public void send(byte[] data) throws SessionException {
        if (!(connected && transportLayerConnected)) {
            throw new SessionException(SessionException.NOT_CONNECTED);
        }

        try {
            lock();

            listener.OnCommandTransmitionStarted();

            // The signature covers the plaintext, matching _read, which verifies it against the
            // decrypted data.
            byte[] sign = this.getSignature(data);

            byte[] encrypted;
            try {
                encrypted = symmetricCipher.encrypt(data);
            } catch (SymmetricCipherException e) {
                throw new SessionException(SessionException.ERROR_CRYPTOGRAPHY_ERROR, e);
            }

            int sent = 0;
            int toSend = encrypted.length;

            try {
                InputStream is = new ByteArrayInputStream(encrypted);

                short id = 0;
                // For 2500 bytes, frames get ids 0, 1 and 2 with the last flag on id 2, and
                // DataFin uses id 3; for empty ciphertext the first read returns -1, so only
                // DataFin with id 0 is sent.
                do {
                    byte[] payload = new byte[is.available() >= MaxPacketSize ? MaxPacketSize : is.available()];

                    int read = is.read(payload, 0, payload.length);
                    if (read == -1) {
                        break;
                    }

                    // The last flag is computed after reading, so it is true on the frame that
                    // empties the stream.
                    byte[] packet = CommandFactory.CreateEncryptedDataPacket(payload, is.available() == 0, id, (byte) 0);

                    id++;
                    try {
                        this.transmit(packet);
                        sent += read;

                        listener.OnCommandFrameTransmitted(read);

                    } catch (TransportLayerException e) {
                        throw new SessionException(SessionException.TRANSPORT_LAYER_ERROR, e);
                    }

                    finally {
                        // Updated even when transmit fails, so keepAlive counts attempted traffic
                        // as recent.
                        communicationTimestamp.set(System.currentTimeMillis());
                    }

                } while (is.available() > 0);

                logger.debug("Sent: " + sent);

                byte[] packet = CommandFactory.CreateDataFinPacket(sign, id, (byte) 0);
                this.transmit(packet);

                listener.OnCommandTransmitted(sent);

            } catch (IOException e) {
                e.printStackTrace();
                throw new SessionException(SessionException.IO_ERROR, e);
            } catch (TransportLayerException e) {
                throw new SessionException(SessionException.TRANSPORT_LAYER_ERROR, e);
            }
        } catch (SessionException e) {
            connected = false;

            throw e;
        } catch (Exception ex) {
            connected = false;

            throw new SessionException(SessionException.UNKNOWN_ERROR);
        } finally {

            // Any failure inside the try clears connected, so the listener gets both error and
            // disconnect callbacks; a failed precondition check throws before the try and sends no
            // callbacks.
            if (!connected) {
                listener.OnCommandTransmitionError();
                listener.OnDisconnected();
            }

            unlock();
        }
    }

    /**
     * A failed precondition here clears both flags; otherwise the whole decrypted message is
     * collected in memory and returned.
     */
    public byte[] read() throws SessionException {
        if (!(transportLayerConnected && connected)) {
            connected = false;
            transportLayerConnected = false;

            throw new SessionException(SessionException.NOT_CONNECTED);
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        this._read(baos);
        return baos.toByteArray();
    }

    public void read(OutputStream output) throws SessionException {
        if (!(transportLayerConnected && connected)) {
            connected = false;
            transportLayerConnected = false;

            throw new SessionException(SessionException.NOT_CONNECTED);
        }

        _read(output);
    }

    /**
     * Collects EncryptedData frames until one is marked last, then reads the signature frame,
     * decrypts the concatenated ciphertext, writes it to output and checks the HMAC over the
     * plaintext.
     */
    private void _read(OutputStream output) throws SessionException {
        int read = 0;
        ByteArrayOutputStream receivedBytes = new ByteArrayOutputStream();
        try {
            lock();

            listener.OnCommandReceiveStarted();

            boolean isLast;
            do {
                try {
                    Command command = this.receive();

                    // A ForceCloseConnection frame ends reception with SESSION_FORCED_CLOSED; any
                    // other non-data frame gives UNEXPECTED_COMMAND.
                    if (command.getCommand() == Command.CommandType.ForceCloseConnection) {
                        throw new SessionException(SessionException.SESSION_FORCED_CLOSED);
                    } else if (command.getCommand() != Command.CommandType.EncryptedData) {
                        throw new SessionException(SessionException.UNEXPECTED_COMMAND);
                    }

                    isLast = command.isLast();
                    // This counter counts ciphertext bytes, whereas OnCommandReceived reports the
                    // decrypted length.
                    read += command.getData().length;
                    receivedBytes.write(command.getData(), 0, command.getData().length);

                } catch (TransportLayerException e) {
                    logger.error("TransportLayerException: " + e);
                    throw new SessionException(SessionException.TRANSPORT_LAYER_ERROR, e);
                } catch (CommandException e) {
                    logger.error("CommandException: " + e);
                    throw new SessionException(SessionException.ERROR_PARSING_RESPONSE, e);
                }
            } while (!isLast);

            logger.debug("Read: " + read);

            byte[] receivedSignature = new byte[0];
            if (hmac != SupportedAlgorithms.HMAC.No) {
                receivedSignature = this.receiveSignature();
            }

            byte[] decrypted;
            try {
                decrypted = symmetricCipher.decrypt(receivedBytes.toByteArray());
                output.write(decrypted, 0, decrypted.length);
            } catch (SymmetricCipherException e) {
                throw new SessionException(SessionException.DECRYPTING_ERROR, e);
            } catch (IOException e) {
                throw new SessionException(SessionException.IO_ERROR, e);
            }

            if (hmac != SupportedAlgorithms.HMAC.No) {
                byte[] decryptedSignature = this.getSignature(decrypted);
                if (!Arrays.equals(decryptedSignature, receivedSignature)) {
                    throw new SessionException(SessionException.SIGNATURE_DOES_NOT_MATCH);
                }
            }

            listener.OnCommandReceived(decrypted.length);
        } catch (SessionException e) {
            connected = false;
            throw e;
        } finally {

            // Every SessionException clears connected, so error and disconnect callbacks fire
            // before the lock is released.
            if (!connected) {
                listener.onCommandReceivingError();
                listener.OnDisconnected();
            }

            unlock();
        }

    }

    /**
     * Expects exactly one DataSignature frame whose parameter is a byte array; any other frame or
     * parameter type fails and clears connected.
     */
    private byte[] receiveSignature() throws SessionException {
        try {
            try {
                Command command = this.receive();

                if (command.getCommand() != Command.CommandType.DataSignature) {
                    throw new SessionException(SessionException.UNEXPECTED_COMMAND);
                }

                Object parameter = CommandParser.ParseCommandParameters(command);
                if (!(parameter instanceof byte[])) {
                    throw new SessionException(SessionException.ERROR_PARSING_RESPONSE);
                }
                return (byte[]) CommandParser.ParseCommandParameters(command);
            } catch (TransportLayerException e) {
                throw new SessionException(SessionException.TRANSPORT_LAYER_ERROR, e);
            } catch (CommandException e) {
                throw new SessionException(SessionException.ERROR_PARSING_RESPONSE, e);
            }
        } catch (SessionException e) {
            connected = false;
            throw e;
        } catch (Exception e) {
            connected = false;
            throw new SessionException(SessionException.UNKNOWN_ERROR, e);
        }
    }

    /**
     * Without a full session it only deinitialises the transport; otherwise it sends the close
     * command unless closeSilently is set, waits for one reply, then deinitialises and closes the
     * transport.
     */
    public void close() {
        try {
            lock();

            if (!transportLayerConnected || !connected) {
                connected = false;
                transportLayerConnected = false;

                transportLayer.deinit();
                this.listener.OnDisconnected();
                return;
            }

            byte[] packet = CommandFactory.CreateCloseSocketCommand();

            try {
                if (!closeSilently) {
                    logger.info("Closing in normal mode");

                    this.transmit(packet);

                    byte[] received = transportLayer.receive();
                    // The reply is parsed but its content is not used.
                    CommandParser.ParseCommand(received);

                } else {
                    logger.info("Closing silently");
                }

                transportLayer.deinit();
            } catch (TransportLayerException | CommandException e) {

            } finally {
                connected = false;
                transportLayerConnected = false;
                transportLayer.close();
                this.listener.OnDisconnected();
            }

        } finally {
            unlock();

            // Runs after unlock, and stopScheduler clears enableKeepAlive again after unlock has
            // set it.
            stopScheduler();
        }
    }

    /**
     * Returns the round-trip time in milliseconds, or -1 without sending when not connected; the
     * reply bytes are discarded.
     */
    public long requestKeepAlive() throws SessionException {
        try {
            lock();
            byte[] packet = CommandFactory.CreateKeepAliveCommand();
            return this.transmitSimpleCommand(packet, new ByteArrayOutputStream());
        } finally {
            unlock();
        }
    }

    /**
     * Sends Initialize and requires an Initialize reply with data, whose parameter is taken as the
     * serial number string; every failure, including SessionException, becomes CONNECTING_ERROR.
     */
    private void requestInitialize() throws SessionException {
        try {
            lock();

            byte[] packet = CommandFactory.CreateInitializeCommand();
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            this.transmitSimpleCommand(packet, byteArrayOutputStream);

            Command command = CommandParser.ParseCommand(byteArrayOutputStream.toByteArray());
            if (command.getCommand() != Command.CommandType.Initialize) {
                throw new SessionException(SessionException.UNEXPECTED_COMMAND);
            }

            if (command.getData() == null) {
                throw new SessionException(SessionException.ERROR_PARSING_RESPONSE);
            }

            this.chduSerialNumber = (String) CommandParser.ParseCommandParameters(command);

        } catch (Exception e) {
            throw new SessionException(SessionException.CONNECTING_ERROR, e);
        } finally {
            unlock();
        }
    }

    /**
     * Sends a command and copies one raw reply into outputStream, returning the elapsed
     * milliseconds; for example, sent at 1000 and answered at 1042 gives 42.
     */
    private long transmitSimpleCommand(byte[] command, ByteArrayOutputStream outputStream) throws SessionException {
        if (transportLayerConnected && connected) {
            long st = System.currentTimeMillis();
            try {
                transmit(command);

                // Reads from the transport directly rather than through receive, so the reply does
                // not update communicationTimestamp.
                byte[] data = transportLayer.receive();
                outputStream.write(data);

                return (System.currentTimeMillis() - st);
            } catch (Exception e) {
                // Any failure drops both flags and notifies OnDisconnected before KEEPALIVE_ERROR
                // is thrown, including when the command was Initialize.
                connected = false;
                transportLayerConnected = false;

                this.listener.OnDisconnected();
                throw new SessionException(SessionException.KEEPALIVE_ERROR, e);
            }
        } else {
            connected = false;
            transportLayerConnected = false;
            return -1;
        }
    }

    /**
     * Every call must be paired with unlock in a finally block; ReentrantLock counts holds, so the
     * same thread may nest calls.
     */
    private void lock() {
        try {
            this.communicationLock.lock();
            this.enableKeepAlive.set(false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * If the current thread does not hold the lock, ReentrantLock throws
     * IllegalMonitorStateException, which is caught and printed here.
     */
    private void unlock() {
        try {
            this.communicationLock.unlock();
            this.enableKeepAlive.set(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Each successful send records the time so keepAlive can skip pings during active traffic.
     */
    private void transmit(byte[] packet) throws TransportLayerException {
        transportLayer.transmit(packet);
        communicationTimestamp.set(System.currentTimeMillis());
    }

    private Command receive() throws TransportLayerException, CommandException, SessionException {
        byte[] data = transportLayer.receive();
        Command command = CommandParser.ParseCommand(data);
        communicationTimestamp.set(System.currentTimeMillis());
        return command;
    }

    /**
     * Schedules keepAlive every 3 seconds after each run finishes, starting at once; the task
     * shuts the scheduler down when disconnected and closes the session on any exception.
     */
    private void startScheduler() {
        if (!keepAliveEnabled) {
            return;
        }

        if (ses != null) {
            // A scheduler from an earlier secured channel is shut down so only one keepalive task
            // runs.
            ses.shutdown();
        }

        ses = Executors.newScheduledThreadPool(1);

        logger.info("Keepalive sheduler starting");
        this.enableKeepAlive.set(true);
        // Setting the timestamp now makes the first run see recent traffic and skip the ping.
        this.communicationTimestamp.set(System.currentTimeMillis());

        ses.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                try {
                    if (connected && transportLayerConnected) {
                        keepAlive();
                    } else {
                        ses.shutdown();
                    }
                } catch (Exception e) {
                    close();
                    connected = false;
                    enableKeepAlive.set(false);

                    logger.error("Keepalive sheduler exception: " + e);

                    ses.shutdown();
                    listener.OnDisconnected();
                }
            }
        }, 0, 3, TimeUnit.SECONDS);

    }

    /**
     * Clears enableKeepAlive even when keepalive is disabled, so a queued task cannot ping after
     * close.
     */
    private void stopScheduler() {
        this.enableKeepAlive.set(false);

        if (!this.keepAliveEnabled) {
            return;
        }

        logger.debug("Keepalive sheduler shutdown");
        if (ses != null) {
            ses.shutdown();
            ses = null;
        }
    }

    /**
     * Sends KeepAlive and requires a KeepAlive reply; the time from transmit to reply updates the
     * RTT average, and any failure becomes KEEPALIVE_ERROR for the scheduler task.
     */
    private void keepAlive() throws SessionException {
        if (!enableKeepAlive.get()) return;

        this.lock();
        try {
            // Skip the ping if there was any traffic within the last 3 seconds
            if (System.currentTimeMillis() < this.communicationTimestamp.get() + 3000) {
                logger.info("Keepalive not needed");
                return;
            } else {
                logger.info("Sending keepalive");
            }
            try {
                byte[] packet = CommandFactory.CreateKeepAliveCommand();
                long tsStart = System.currentTimeMillis();
                this.transmit(packet);

                Command c = this.receive();
                long tsEnd = System.currentTimeMillis();

                if (c.getCommand() != Command.CommandType.KeepAlive) {
                    throw new SessionException(SessionException.KEEPALIVE_ERROR);
                } else {
                    this.updateRtt(tsEnd - tsStart);
                }
            } catch (Exception e) {
                logger.error("Keepalive scheduler exception: " + e);
                throw new SessionException(SessionException.KEEPALIVE_ERROR);
            }
        } finally {
            this.unlock();
        }
    }

    /**
     * Keeps a window of the last four samples and reports their integer mean; for example, 40, 50,
     * 60, 70 followed by 80 drops 40 and reports (50+60+70+80)/4 = 65.
     */
    private void updateRtt(long rtt) {
        rttList.add(rtt);
        if (rttList.size() > 4) {
            rttList.remove(0);
        }

        if (rttList.isEmpty()) {
            return;
        }

        long sum = 0;
        for (long v : rttList) {
            sum += v;
        }

        sum /= rttList.size();

        this.rttListener.OnChange(sum);
    }


    /**
     * Re-initialising with signingKey resets the Mac before each use; any exception, including mac
     * still being null before createSecuredChannel, yields an empty array.
     */
    private byte[] getSignature(byte[] data) {
        try {
            mac.init(signingKey);
            return mac.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
            return new byte[0];
        }
    }

    /**
     * Generates the cipher key bytes plus the HMAC key bytes in one SecureRandom array; the cipher
     * part is 16 bytes for Aes128Cbc and 0 for any other cipher.
     */
    private byte[] createRandom() {
        Random random = new SecureRandom();

        int randomKeySize;
        switch (encryptionCipher) {
            case Aes128Cbc:
                randomKeySize = 16;
                break;
            default:
                randomKeySize = 0;
        }

        int randomHmacKeySize = hmac.getKeySize();

        byte[] bytes = new byte[randomKeySize + randomHmacKeySize];
        random.nextBytes(bytes);

        return bytes;
    }

    // Cipher id and HMAC id as little-endian shorts, followed by the key hash and the random key material
    private byte[] createSecuredChannelSpecCommand(byte[] randomBytes, byte[] hash) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        // Each id goes low byte first, so an id of 0x0102 is written as 0x02 then 0x01.
        bos.write(encryptionCipher.getId() & 0xFF);
        bos.write((encryptionCipher.getId() >> 8) & 0xFF);
        bos.write(hmac.getId() & 0xFF);
        bos.write((hmac.getId() >> 8) & 0xFF);

        // The total length is 4 + hash length + randomBytes length, which must fit the RSA limit
        // in createSecuredChannel.
        bos.write(hash, 0, hash.length);
        bos.write(randomBytes, 0, randomBytes.length);

        return bos.toByteArray();
    }

    /**
     * Collects the constructor arguments; keepalive defaults to enabled, and both listeners
     * default to closure objects built from this builder until the setters replace them.
     */
    public static class Builder {

        private String ppekkName;
        private String expectedChduName;
        private TransportLayer transportLayer;
        private boolean keepAliveEnabled;
        private SessionLayerListener connectionStatusChangedListener;
        private KeyLoader keyLoader;
        private OnRttStatusChangedListener rttListener;

        public Builder(String ppekkName, String expectedChduName, TransportLayer transportLayer, KeyLoader keyLoader) {
            this.ppekkName = ppekkName;
            this.expectedChduName = expectedChduName;
            this.keyLoader = keyLoader;
            this.transportLayer = transportLayer;
            this.keepAliveEnabled = true;

            this.connectionStatusChangedListener = new SessionLayerBuilderClosure(this);

            this.rttListener = new SessionLayerBuilderClosure2(this);

        }

        public Builder setKeepAliveEnabled(boolean enabled) {
            this.keepAliveEnabled = enabled;
            return this;
        }

        public Builder setRttListener(OnRttStatusChangedListener rttListener) {
            this.rttListener = rttListener;
            return this;
        }

        public Builder setConnectionStatusListener(SessionLayerListener connectionStatusChangedListener) {
            this.connectionStatusChangedListener = connectionStatusChangedListener;
            return this;
        }

        /**
         * Each call creates a new SessionLayer that shares this builder's transport layer and key
         * loader objects.
         */
        public SessionLayer build() {
            return new SessionLayer(ppekkName, expectedChduName, transportLayer, keepAliveEnabled, keyLoader, this.connectionStatusChangedListener, this.rttListener);
        }
    }

    /**
     * Receives the mean of up to four recent keepalive round-trip times in milliseconds, called
     * from the scheduler thread.
     */
    public interface OnRttStatusChangedListener {
        void OnChange(long rtt);
    }

    /**
     * Callbacks come from the calling thread while it holds the session lock, except those from
     * the keepalive task, which run on the scheduler thread.
     */
    public interface SessionLayerListener {
        void OnConnected();

        void OnDisconnected();

        void OnCommandTransmitionStarted();

        void OnCommandFrameTransmitted(int frameSize);

        void OnCommandTransmitted(long sentBytes);

        void OnCommandTransmitionError();

        void OnCommandReceiveStarted();

        void OnCommandFrameReceived(int frameSize);

        void OnCommandReceived(long receivedBytes);

        void onCommandReceivingError();
    }

}
