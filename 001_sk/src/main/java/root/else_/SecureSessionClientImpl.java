/*
 * Runs a secured session on top of a shared SecureSession object. initialize loads the RSA keys
 * and initializes the transport. connect, which needs initialize first, opens the transport, pings
 * the device, then performs an RSA handshake that hands the server a random secret. That secret
 * yields the symmetric IV and HMAC key, and the keepalive task may then be started. sendData
 * signs, encrypts and chunks a payload. The receive methods delegate to the session once its
 * connected and secured flags are both set. Internal CodedException failures close the session and
 * are rethrown as ReadException with a code per method.
 */
package root.else_;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import root.catch_.IfClosure;
import root.long_.HexUtil;
import root.void_.ReadException;
import root.void_.FrameException;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;

public class SecureSessionClientImpl implements SecureSessionClient {
	private final Logger logger = LoggerManager.getLogger(SecureSessionClientImpl.class.getName());
	private root.catch_.SecureSession session;
	/**
	 * Set by initialize and checked by every data method, which throws ReadException code 1 while
	 * it is false.
	 */
	private boolean initialized;

	public SecureSessionClientImpl(final root.catch_.SecureSession sessionLayer) {
		session = sessionLayer;
		initialized = false;
	}

	@Override
	public final void restart() throws ReadException {
		try {
			// Any failure is reported as code 8 without the original cause.
			session.keepAliveIfNeeded();
		} catch (Exception e) {
			throw new ReadException(8);
		}
	}

	@Override
	public final void stop() throws ReadException {
		try {
			session.flushTransport();
		} catch (Exception e) {
			throw new ReadException(8);
		}
	}

	@Override
	public final void initialize() throws ReadException {
		try {
			// The flag is set before the keys load, so it stays true even when the rest of
			// initialize fails.
			initialized = true;

			try {
				session.lock();
				session.log.info("Initialization started");
				// RSA key for encrypting the handshake
				session.serverPublicKey = session.keyLoader.getServerPublicKey();

				// RSA key for decrypting the handshake response
				session.clientPrivateKey = session.keyLoader.getPrivateKey();

				session.transport.init();
				// The session starts out unsecured. Only connect sets secured.
				session.secured = false;
				session.log.info("Initialization finished");
			} catch (root.break_.KeyProviderException ex) {
				session.log.error("Initialization error", ex);
				ex.printStackTrace();

				throw new root.void_.CodedException(12, ex);
			} finally {
				// unlock runs on every exit from the block. It pairs with the lock call at the
				// start, as the connect and send blocks do.
				session.unlock();
			}
		} catch (root.void_.CodedException ex) {
			// Key loading failures arrive here as code 12. The session is closed and the caller
			// sees ReadException code 8.
			session.close();

			throw new ReadException(8);
		}
	}

	@Override
	public final void connect() throws ReadException {
		if (!initialized) {
			throw new ReadException(1);
		} else {
			try {
				try {
					session.lock();

					try {
						session.secured = true;
						session.connected = true;
						session.log.info("Connecting");
						// The transport connect runs under the session lock. Any failure clears
						// both flags and becomes code 1.
						session.transport.connect();
						session.log.info("Connected");
					} catch (FrameException ex) {
						session.secured = false;
						session.connected = false;
						session.log
								.error("Connection error: " + ex);
						throw new root.void_.CodedException(1);
					}
				} catch (root.void_.CodedException ex) {
					session.secured = false;
					session.connected = false;
					throw ex;
				} catch (Exception ex) {
					session.secured = false;
					session.connected = false;
					throw new root.void_.CodedException(1, ex);
				} finally {
					session.unlock();
				}

				session.log.info("Pinging CHDU");
				// pingChdu runs after the lock is released, with both flags set again.
				session.secured = true;
				session.connected = true;
				session.pingChdu();
				session.log.info("CHDU pinged SN: "
						+ (session.chduSn != null ? session.chduSn : "Unknown"));

				try {
					// An interrupt during the 200 ms pause is ignored and the handshake goes on.
					Thread.sleep(200L);
				} catch (InterruptedException ignored) {
				}

				session.log.info("Creating secured channel");

				try {
					session.lock();
					// A failed ping or any other step that cleared connected stops the handshake
					// with code 20.
					if (!session.connected) {
						throw new root.void_.CodedException(20);
					} else {
						session.secured = true;

						String serverKey;
						try {
							serverKey = session.keyLoader.getLabel();
							session.log.debug("Server key loaded");
						} catch (root.break_.KeyProviderException ex) {
							throw new root.void_.CodedException(12, ex);
						}

						MessageDigest digest;
						byte[] serverKeyHash;
						try {
							digest = MessageDigest.getInstance("SHA-256");
							// getBytes uses the platform default charset. The 32-byte SHA-256
							// digest of the label goes into the handshake block.
							serverKeyHash = digest.digest(serverKey.getBytes());
							session.log.debug("SHA256: "
									+ HexUtil.toHex(serverKeyHash));
						} catch (NoSuchAlgorithmException ex) {
							session.log.error("Cannot create SHA256 instance", ex);
							throw new RuntimeException("Cannot create SHA256 instance!!!");
						}

						SecureRandom random = new SecureRandom();
						byte[] nonce;
						int nonceLength;
						switch (session.symmetricCipher) {
							case Aes128Cbc:
								// Only Aes128Cbc needs a 16-byte IV in the secret. Every other
								// cipher gets none.
								nonceLength = 16;
								break;
							default:
								nonceLength = 0;
								break;
						}

						root.goto_.Volume.MacAlgorithm settings;
						// Secret block size is the IV length plus the key length: 16 + keySize for
						// Aes128Cbc, otherwise just the key length. For example, a 32-byte
						// key gives 48 bytes for Aes128Cbc.
						nonce = new byte[nonceLength + (settings = session.hashAlgorithm).keySize];
						random.nextBytes(nonce);
						ByteArrayOutputStream stream;
						root.goto_.Volume.Mode cipherInfo;
						(stream = new ByteArrayOutputStream()).write((cipherInfo = session.symmetricCipher).id & 255);
						stream.write((cipherInfo = session.symmetricCipher).id >> 8 & 255);
						stream.write((settings = session.hashAlgorithm).id & 255);
						stream.write((settings = session.hashAlgorithm).id >> 8 & 255);
						stream.write(serverKeyHash, 0, serverKeyHash.length);
						stream.write(nonce, 0, nonce.length);
						byte[] plainBlock = stream.toByteArray();
						byte[] encrypted;
						Cipher cipher;
						try {
							(cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")).init(
									1, session.serverPublicKey);
							encrypted = cipher.doFinal(plainBlock);
						} catch (Exception ex) {
							session.log.error("RSA encryption error", ex);
							throw new root.void_.CodedException(2, ex);
						}

						try {
							String serverId;
							ByteArrayOutputStream iv = root.void_.PacketBuilder.createHeader(
									root.void_.Packet.Command.CreateSecureSessionReq, true, (short) 0, (byte) 0);
							serverId = session.ppekkName;
							iv.write(serverId.getBytes(), 0, serverId.length());
							iv.write(0);
							iv.write(encrypted, 0, encrypted.length);
							session.sendPacket(iv.toByteArray());
						} catch (FrameException ex) {
							session.log.error("Transmitting shared secret error" + ex);
							throw new root.void_.CodedException(3, ex);
						}

						try {
							root.void_.Packet response;
							root.void_.Packet responseCopy = response = session.receiveCommand();
							root.void_.Packet responseRef = response;
							// Any other reply command marks the close as silent and fails with
							// code 13.
							if (responseRef.command != root.void_.Packet.Command.CreateSecureSessionResp) {
								session.silentClose = true;
								throw new root.void_.CodedException(13);
							}

							root.void_.PacketPrinter.Response decrypted;
							try {
								(cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")).init(2, session.clientPrivateKey);
								decrypted = root.void_.PacketPrinter.decryptResponse(
										responseCopy, cipher);
							} catch (Exception ex) {
								session.log.error("RSA encryption error", ex);
								throw new root.void_.CodedException(4, ex);
							}

							// A status value other than 6 is a refusal from the server. It is
							// logged by type name and fails with code 5.
							if (decrypted.value != 6) {
								session.log
										.error("Error creating secured connection: "
												+ decrypted.type.name());
								throw new root.void_.CodedException(5);
							}

							// The name is stored before the prefix check, so getServerName returns
							// it even when the check fails.
							session.serverName = decrypted.name;
							if (!decrypted.name.startsWith(session.expectedChduName)) {
								session.log
										.error("Unsupported Server Exception: Cannot communicate with: "
												+ decrypted.name);
								throw new root.void_.CodedException(6);
							}

							ByteArrayInputStream responseStream = new ByteArrayInputStream(
									decrypted.payload.toByteArray());
							int headerRead;
							// The response must echo 32 header bytes and then the exact secret.
							// The echoed bytes are read into a separate buffer and compared with
							// the local secret.
							if ((headerRead = responseStream.read(new byte[32])) != 32) {
								session.log.error("Error parsing response");
								throw new root.void_.CodedException(7);
							}

							int nonceRead;
							byte[] echoed = new byte[nonce.length];
							// MessageDigest.isEqual compares all bytes whatever their contents,
							// and a short read fails the same way as a mismatch.
							if ((nonceRead = responseStream.read(echoed)) != nonce.length
									|| !MessageDigest.isEqual(echoed, nonce)) {
								session.log.error("Error parsing response");
								throw new root.void_.CodedException(7);
							}
						} catch (FrameException ex) {
							session.log.error("Error creating secured connection", ex);
							throw new root.void_.CodedException(8, ex);
						} catch (root.void_.PacketException ex) {
							session.log.error("Command parsing error", ex);
							throw new root.void_.CodedException(7, ex);
						} catch (IOException e) {
							e.printStackTrace();
							throw new root.void_.CodedException(15, e);
						}

						ByteArrayInputStream secretStream = new ByteArrayInputStream(
								nonce);
						// The same secret is split back out here: first the 16-byte IV (Aes128Cbc
						// only), then the key bytes.
						switch (session.symmetricCipher) {
							case Aes128Cbc: {
								byte[] iv = new byte[16];
								byte[] ivCopy;
								int ivRead;
								// The first 16 secret bytes become the IV. The second argument is
								// a fresh zero-filled 16-byte array.
								if ((ivRead = secretStream.read(iv, 0, 16)) != 16) {
									throw new root.void_.CodedException(4);
								}

								ivCopy = new byte[16];
								session.symmetric = new root.try_.AesCipher(iv, ivCopy);
								break;
							}
							default:
								break;
						}

						// The remaining hashAlgorithm.keySize bytes become the HMAC key. With a
						// 32-byte key for Aes128Cbc these are bytes 16 to 47 of the secret.
						byte[] secret = new byte[(settings = session.hashAlgorithm).keySize];
						int keyRead;
						if ((keyRead = secretStream.read(secret, 0, secret.length)) != secret.length) {
							throw new root.void_.CodedException(4);
						}

						session.hmacKey = new SecretKeySpec(
								secret,
								(settings = session.hashAlgorithm).name);
						// mac is cleared first, so a failed getInstance or init never leaves the
						// previous MAC in place. No algorithm is code 9, a bad key is code 10.
						session.mac = null;

						try {
							session.mac = Mac.getInstance(
									(settings = session.hashAlgorithm).name);
							session.mac.init(session.hmacKey);
						} catch (NoSuchAlgorithmException ex) {
							session.log.error("Error HMAC initialization", ex);
							throw new root.void_.CodedException(9, ex);
						} catch (InvalidKeyException ex) {
							session.log.error("Error HMAC key initialization", ex);
							throw new root.void_.CodedException(10, ex);
						}

						try {
							// This initializes the cipher held in session.symmetric, which this
							// block assigns only for Aes128Cbc.
							session.symmetric.initialize();
						} catch (root.long_.CryptoException ex) {
							session.log.error("Error symmetric cipher initialization", ex);
							throw new root.void_.CodedException(9, ex);
						}

						if (session.keepAliveEnabled) {
							if (session.keepAliveExecutor != null) {
								// Any earlier scheduler is shut down first, so at most one
								// keepalive task from this method runs per session.
								session.keepAliveExecutor.shutdown();
							}

							session.keepAliveExecutor = Executors.newScheduledThreadPool(1);
							session.log.info("Keepalive sheduler starting");
							session.keepAliveActive.set(true);
							session.lastActivityMillis.set(System.currentTimeMillis());
							// IfClosure runs at once and then 3 seconds after each run ends, since
							// the delay is fixed rather than the rate. lastActivityMillis was set
							// just before, so the first run sees the session as fresh.
							session.keepAliveExecutor.scheduleWithFixedDelay(
									new IfClosure(session), 0L, 3L,
									TimeUnit.SECONDS);
						}
					}
				} catch (root.void_.CodedException ex) {
					// On any failure both state flags are cleared so later calls see the session
					// as disconnected. The outer handler then also calls close.
					session.secured = false;
					session.connected = false;
					throw ex;
				} catch (Exception ex) {
					session.secured = false;
					session.connected = false;
					// Unexpected exceptions get code 99 with their cause.
					throw new root.void_.CodedException(99, ex);
				} finally {
					session.unlock();
				}

				logger.info("Selected cipher: " + session.symmetric.toString());
			} catch (root.void_.CodedException ex) {
				// Every handshake failure reaches the caller as ReadException code 3 after the
				// session is closed.
				session.close();
				throw new ReadException(3, ex);
			}
		}
	}

	@Override
	public final boolean isConnected() {
		// This reports only the session's secured state, not the initialized flag.
		return session.isSecured();
	}

	@Override
	@Deprecated
	public final void unsupported() {
		throw new RuntimeException("Unimplemented !!!");
	}

	@Override
	public final long receiveLong() throws ReadException {
		if (!initialized) {
			throw new ReadException(1);
		} else {
			try {
				// The value is whatever session.ping returns. A failure closes the session and
				// becomes code 7.
				return session.ping();
			} catch (root.void_.CodedException ex) {
				session.close();
				throw new ReadException(7, ex);
			}
		}
	}

	@Override
	public final byte[] receiveData() throws ReadException {
		if (!initialized) {
			throw new ReadException(1);
		} else {
			try {
				// If either flag is false, both are cleared so the session reads as fully
				// disconnected. The resulting code 20 then closes it and surfaces as code 6.
				if (!session.connected || !session.secured) {
					session.secured = false;
					session.connected = false;
					throw new root.void_.CodedException(20);
				} else {
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					session.receiveInto(stream);
					return stream.toByteArray();
				}
			} catch (root.void_.CodedException ex) {
				session.close();
				logger.error("Error reading data from socket: " + ex.getMessage());
				throw new ReadException(6, ex);
			}
		}
	}

	@Override
	public final void receiveInto(OutputStream outputStream) throws ReadException {
		if (!initialized) {
			throw new ReadException(1);
		} else {
			try {
				root.catch_.SecureSession state;
				OutputStream stream;
				if (!(state = session).connected || !state.secured) {
					state.secured = false;
					state.connected = false;
					throw new root.void_.CodedException(20);
				} else {
					stream = outputStream;
					// The decoded data is written straight into the caller's stream. The caller
					// owns that stream and it is not closed here.
					state.receiveInto(stream);
				}
			} catch (root.void_.CodedException ex) {
				session.close();
				logger.error("Error reading data from socket: " + ex.getMessage());
				throw new ReadException(6, ex);
			}
		}
	}

	@Override
	public final void sendData(byte[] data) throws ReadException {
		if (!initialized) {
			throw new ReadException(1);
		} else {
			try {
				root.catch_.SecureSession state;
				byte[] payload;
				// Unlike the receive methods, this check leaves the flags as they are, and it
				// throws before the lock is taken, so no listener callbacks run.
				if (!(state = session).secured || !state.connected) {
					throw new root.void_.CodedException(20);
				} else {
					payload = data;

					try {
						state.lock();
						state.statusListener.onSendStart();
						// The signature is computed over the plain payload, before encryption.
						byte[] signature = state.sign(payload);
						byte[] encryptedPayload;
						int sent;
						try {
							encryptedPayload = state.symmetric.encrypt(payload);
							sent = 0;
						} catch (root.long_.CryptoException ex) {
							throw new root.void_.CodedException(14, ex);
						}

						try {
							InputStream input = new ByteArrayInputStream(
									encryptedPayload);
							short sequence = 0;

							do {
								// Chunks hold at most 1024 bytes. For example 2500 encrypted bytes
								// go out as 1024 with sequence 0, 1024 with sequence 1, and 452
								// with sequence 2 and the last flag set.
								byte[] chunk = new byte[input.available() >= 1024 ? 1024 : input.available()];
								int count;
								if ((count = input.read(chunk, 0, chunk.length)) == -1) {
									break;
								}

								boolean lastChunk = input.available() == 0;
								ByteArrayOutputStream frameStream;
								(frameStream = root.void_.PacketBuilder.createHeader(root.void_.Packet.Command.EncryptedData, lastChunk, sequence, (byte) 0)).write(chunk, 0, chunk.length);
								byte[] chunkFrame = frameStream.toByteArray();
								++sequence;

								try {
									state.sendPacket(chunkFrame);
									sent += count;
								} catch (FrameException ex) {
									throw new root.void_.CodedException(8, ex);
								} finally {
									// The activity time is updated after every chunk attempt,
									// failed ones too, which moves the reference time the
									// keepalive task can read.
									state.lastActivityMillis.set(System.currentTimeMillis());
								}
							} while (input.available() > 0);

							state.log.debug("Sent: " + sent);
							ByteArrayOutputStream frameStream;
							(frameStream = root.void_.PacketBuilder.createHeader(root.void_.Packet.Command.DataSignature, true, sequence, (byte) 0)).write(signature, 0, signature.length);
							state.sendPacket(frameStream.toByteArray());
							state.statusListener.onSendEnd();
						} catch (IOException e) {
							e.printStackTrace();
							throw new root.void_.CodedException(15, e);
						} catch (FrameException ex) {
							throw new root.void_.CodedException(8, ex);
						}
					} catch (root.void_.CodedException ex) {
						// Only secured is cleared here. connected stays as it was until
						// session.close runs in the outer handler.
						state.secured = false;
						throw ex;
					} catch (Exception ex) {
						state.secured = false;
						throw new root.void_.CodedException(99);
					} finally {
						// On failure secured is false, so the listener cleanup calls run here. On
						// success they are skipped, because onSendEnd was called instead.
						if (!state.secured) {
							state.statusListener.onError();
							state.statusListener.onDisconnected();
						}

						state.unlock();
					}
				}
			} catch (root.void_.CodedException ex) {
				// Every send failure closes the session and reaches the caller as ReadException
				// code 5.
				session.close();
				throw new ReadException(5, ex);
			}
		}
	}

	@Override
	public final void closeSocket() {
		try {
			// Exceptions from close or from the pause are logged and swallowed, so this method
			// never throws.
			session.close();
			// Pauses briefly after close before returning.
			Thread.sleep(100L);
		} catch (Exception ex) {
			logger.error("Error closing socket: " + ex.getMessage());
		}
	}

	@Override
	public final String getServerName() {
		// Returns an empty string until a handshake has set the name.
		return session.serverName != null ? session.serverName : "";
	}

	@Override
	public final root.catch_.PhysicalDriver getDriver() {
		return session.transport.driver;
	}

	@Override
	public final void setDriver(final root.catch_.PhysicalDriver driver) {
		// This replaces the driver the transport uses from then on. It does not touch a connection
		// already open on the old driver.
		session.transport.driver = driver;
	}
}
