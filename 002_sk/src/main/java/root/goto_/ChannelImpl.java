/*
 * Puts the Channel lifecycle on top of the session object held in sessionLayer. start loads the
 * two RSA keys into it. connect opens the link, pings the device and then negotiates a secured
 * session by exchanging a random nonce under RSA; the returned bytes supply the HMAC key and, in
 * one cipher mode, an IV. writeData then signs, encrypts and sends each message in chunks.
 * connect, getSessionId, both readData variants and writeData throw code 1 unless start has been
 * called, and reads and writes also need both session flags int__2 and for__3 to be true.
 */
package root.goto_;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import root.break_.for_;
import root.break_.int_;
import root.class_.IfClosure;
import root.this_.new_;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;

public class ChannelImpl implements Channel {
	private final Logger log = LoggerManager.getLogger(ChannelImpl.class.getName());
	private root.class_.if_ sessionLayer;
	/**
	 * Set at the very beginning of start, so it becomes true even when initialization then fails;
	 * it only records that start was called.
	 */
	private boolean started;
	
	public ChannelImpl(root.class_.if_ sessionLayer) {
		this.sessionLayer = sessionLayer;
		this.started = false;
	}
	
	@SuppressWarnings("unused")
	@Override
	public final void start() throws for_ {
		try {
			started = true;
			root.class_.if_ _this = sessionLayer;
			try {
				// goto__2 here and long__2 in the finally bracket every block that works on the
				// session; keep them paired when adding steps, since the finally runs on every
				// exit path.
				_this.goto__2();
				_this.do__4.info("Initialization started");
				// const_ and final_ become the RSA encryption and decryption keys used by connect.
				_this.const_ = _this.char__2.do__4();
				_this.final_ = _this.char__2.new__2();
				_this.else__2.do__4();
				// Cleared after initialization so reads and writes stay refused until connect sets
				// it again.
				_this.int__2 = false;
				_this.do__4.info("Initialization finished");
			} catch (root.catch_.for_ e) {
				_this.do__4.error("Initialization error", e);
				e.printStackTrace();
				throw new root.break_.if_(12, e);
			} finally {
				_this.long__2();
			}
		} catch (root.break_.if_ ex) {
			// Every start failure calls case__2() on the session before throwing for_(8), the same
			// cleanup pattern used by the other methods with their own codes.
			sessionLayer.case__2();
			throw new for_(8);
		}
	}

	@SuppressWarnings("unused")
	@Override
	public final void connect() throws for_ {
		if (!started) {
			throw new for_(1);
		}
		
		try {
			// INIT CONNECTION
			root.class_.if_ _this = sessionLayer;
			try {
				_this.goto__2();
				try {
					// Both flags are raised before connecting and cleared on each failure path, so
					// a failed connect leaves reads and writes refused.
					_this.int__2 = true;
					_this.for__3 = true;
					_this.do__4.info("Connecting");
					_this.else__2.for__3();
					_this.do__4.info("Connected");
				} catch (int_ e) {
					_this.int__2 = false;
					_this.for__3 = false;
					_this.do__4.error("Connection error: " + e);
					throw new root.break_.if_(1);
				}
			} catch (root.break_.if_ ex) {
				_this.int__2 = false;
				_this.for__3 = false;
				throw ex;
			} catch (Exception ex) {
				_this.int__2 = false;
				_this.for__3 = false;
				throw new root.break_.if_(1, ex);
			} finally {
				_this.long__2();
			}
			
			// GET CHDU SERIAL
			_this = sessionLayer;
			_this.do__4.info("Pinging CHDU");
			_this.int__2 = true;
			_this.for__3 = true;
			// The ping stores the device serial in try__2; the log prints Unknown while it is
			// null.
			_this.else__2();
			_this.do__4.info("CHDU pinged SN: " + (_this.try__2 != null?_this.try__2 :"Unknown"));
			
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
			}
			
			_this = sessionLayer;
			_this.do__4.info("Creating secured channel");
			try {
				_this.goto__2();
				// Secured setup aborts with code 20 if an earlier step has cleared for__3.
				if (!_this.for__3) 
					throw new root.break_.if_(20);

				_this.int__2 = true;
				String serialNumber = null;
				try {
					// The string returned here is hashed with SHA-256 into the 32 bytes sent to
					// the server, and the response must carry 32 bytes back in the same position.
					serialNumber = _this.char__2.if__3();
					_this.do__4.debug("Server key loaded");
				} catch (root.catch_.for_ e) {
					throw new root.break_.if_(12, e);
				}
				
				byte[] serialNumberSha256 = null;
				try {
					MessageDigest md = MessageDigest.getInstance("SHA-256");
					serialNumberSha256 = md.digest(serialNumber.getBytes());
					_this.do__4.debug("SHA256: " + new_.do__4(serialNumberSha256));
				} catch (NoSuchAlgorithmException e) {
					_this.do__4.error("Cannot create SHA256 instance", e);
					throw new RuntimeException("Cannot create SHA256 instance!!!");
				}
				
				// nonce holds an optional 16-byte IV followed by the MAC key
				Random random = new SecureRandom();
				int ivLength;
				// Only case 2 of the mode table reserves a 16-byte IV ahead of the MAC key; with a
				// MAC key length of 32 the nonce is 48 bytes in that mode and 32 otherwise.
				switch (root.class_.if_.void_()[_this.goto__2.ordinal()]) {
				case 2:
					ivLength = 16;
					break;
				default:
					ivLength = 0;
					break;
				}
				byte[] nonce = new byte[ivLength + _this.long__2.int__2];
				random.nextBytes(nonce);
				
				// two 16-bit little-endian ids, then the key hash and the nonce
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// Little-endian order: a value of 0x0102 is written as 0x02 then 0x01; with the
				// 48-byte nonce above the plain block is 4 + 32 + 48 = 84 bytes.
				baos.write(_this.goto__2.int__2 & 0xff);
				baos.write(_this.goto__2.int__2 >> 8 & 0xff);
				baos.write(_this.long__2.for__3 & 0xff);
				baos.write(_this.long__2.for__3 >> 8 & 0xff);
				baos.write(serialNumberSha256, 0, serialNumberSha256.length);
				baos.write(nonce, 0, nonce.length);
				byte[] plain = baos.toByteArray();
				
				byte[] encryptedNonce;
				try {
					Cipher rsaCipher;
					// With PKCS#1 v1.5 padding the plain block must be at most the key modulus
					// length minus 11 bytes, or doFinal fails and setup ends with code 2.
					rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
					rsaCipher.init(Cipher.ENCRYPT_MODE, _this.const_);
					encryptedNonce = rsaCipher.doFinal(plain);
				} catch (Exception e) {
					_this.do__4.error("RSA encryption error", e);
					throw new root.break_.if_(2, e);
				}
				
				try {
					String sessionName = _this.new__2;
					ByteArrayOutputStream request = root.void_.for_.do__4(
							root.void_.do_.do__2.CreateSecureSessionReq,
							true,
							(short)0,
							(byte)0);
					// The request body is the session name bytes, a zero byte as terminator, then
					// the RSA ciphertext.
					request.write(sessionName.getBytes(), 0, sessionName.length());
					request.write(0);
					request.write(encryptedNonce, 0, encryptedNonce.length);
					_this.if__5(request.toByteArray());
				} catch (int_ e) {
					_this.do__4.error("Transmitting shared secret error" 
							+ e);
					throw new root.break_.if_(3, e);
				}
				
				// FINISH CONNECTION
				root.void_.do_ command = null;
				root.void_.do_ response = null;
				try {
					// Any response type other than CreateSecureSessionResp sets float_ and ends
					// setup with code 13.
					response = _this.this_();
					command = response.do__4 ==
							root.void_.do_.do__2.CreateSecureSessionResp ? response :null;
							
					if (command == null) {
						_this.float_ = true;
						throw new root.break_.if_(13);
					}
					
					root.void_.int_.do_ data = null;
					try {
						Cipher rsaCipher;
						rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
						rsaCipher.init(Cipher.DECRYPT_MODE, _this.final_);
						data = root.void_.int_.do__7(command, rsaCipher);
					} catch (Exception e) {
						_this.do__4.error("RSA encryption error", e);
						throw new root.break_.if_(4, e);
					}
					
					// Setup continues only when this value equals 6; any other value is logged by
					// name and raises code 5.
					if (data.do__4 != 6) {
						_this.do__4.error("Error creating secured connection: " + data.if__3.name());
						throw new root.break_.if_(5);
					}
					
					// The server string is stored before the prefix check, so getLastError returns
					// it even when the check rejects the server.
					_this.case__2 = data.for__3;
					if (!data.for__3.startsWith(_this.byte__2)) {
						_this.do__4.error("Unsupported Server Exception: " +
							"Cannot communicate with: " + data.for__3);
						throw new root.break_.if_(6);
					}
					
					ByteArrayInputStream bais = new ByteArrayInputStream(data.int__2.
							toByteArray());
					byte[] decryptedSerialNumber = new byte[32];
					// The decrypted payload must hold the 32-byte hash first and then exactly
					// nonce.length bytes; those bytes overwrite the client nonce, so the keys
					// below come from the server's reply, not from the bytes that were sent.
					if (bais.read(decryptedSerialNumber) != 32) {
						_this.do__4.error("Error parsing response");
						throw new root.break_.if_(7);
					}
					
					if (bais.read(nonce) != nonce.length) {
						_this.do__4.error("Error parsing response");
						throw new root.break_.if_(7);
					}
				} catch (int_ e) {
					_this.do__4.error("Error creating secured connection", e);
					throw new root.break_.if_(8, e);
				} catch (root.void_.if_ e) {
					_this.do__4.error("Command parsing error", e);
					throw new root.break_.if_(7, e);
				} catch (IOException ex) {
					ex.printStackTrace();
					throw new root.break_.if_(15, ex);
				}
				
				// The buffer is read in the same layout in which it was built: the optional
				// 16-byte IV, then the MAC key.
				ByteArrayInputStream bais = new ByteArrayInputStream(nonce);
				switch (root.class_.if_.void_()[_this.goto__2.ordinal()]) {
				case 2:
					byte[] iv = new byte[16];
					if (bais.read(iv, 0, iv.length) != iv.length)
						throw new root.break_.if_(4);
					byte[] seed = new byte[16];
					_this.this_ = new root.try_.do_(iv, seed);
					break;
				default:
					break;
				}
				
				byte[] keyValue = new byte[_this.long__2.int__2];
				int read = bais.read(keyValue, 0, keyValue.length);
				// A short read of the key bytes ends setup with code 4.
				if (read == -1 || read != keyValue.length)
					throw new root.break_.if_(4);
				
				// long__2.new__2 names the algorithm for both the key spec and the Mac instance.
				_this.void_ = new SecretKeySpec(keyValue,
						_this.long__2.new__2);
				
				_this.break_ = null;
				try {
					_this.break_ = Mac.getInstance(_this.long__2.
							new__2);
					_this.break_.init(_this.void_);
				} catch (NoSuchAlgorithmException e) {
					_this.do__4.error("Error HMAC initialization", e);
					throw new root.break_.if_(9, e);
				} catch (InvalidKeyException e) {
					_this.do__4.error("Error HMAC key initialization", e);
					throw new root.break_.if_(10, e);
				}
				
				try {
					_this.this_.do__4();
				} catch (root.this_.for_ e) {
					_this.do__4.error("Error symmetric cipher initialization", e);
					throw new root.break_.if_(9, e);
				}
				
				// Any earlier scheduler is shut down first, so a reconnect keeps only one;
				// IfClosure runs with no initial delay and then every 3 seconds, and class_ starts
				// at the current time.
				if (_this.if__3) {
					if (_this.super_ != null)
						_this.super_.shutdown();
					_this.super_ = Executors.
							newScheduledThreadPool(1);
					_this.do__4.info("Keepalive sheduler starting");
					_this.catch_.set(true);
					_this.class_.set(System.currentTimeMillis());
					_this.super_.scheduleWithFixedDelay(new IfClosure(_this), 0, 3, TimeUnit.SECONDS);
				}
					
			} catch (root.break_.if_ ex) {
				_this.int__2 = false;
				_this.for__3 = false;
				throw ex;
			} catch (Exception ex) {
				_this.int__2 = false;
				_this.for__3 = false;
				throw new root.break_.if_(99, ex);
			} finally {
				_this.long__2();
			}
		} catch (root.break_.if_ ex) {
			sessionLayer.case__2();
			throw new for_(3, ex);
		}
		
		// Reached only after success, because every failure path above throws.
		log.info("Selected cipher: " + sessionLayer.this_.toString());
	}

	@SuppressWarnings("unused")
	@Override
	public final boolean isConnected() {
		return sessionLayer.for__3();
	}

	@Deprecated
	@Override
	public final void flush() {
		// Always throws an unchecked RuntimeException, not the declared checked type.
		throw new RuntimeException("Unimplemented !!!");
	}
	
	@Override
	public final long getSessionId() throws for_ {
		if (!started) {
			throw new for_(1);
		}
		try {
			// Any failure calls case__2() and is rethrown with code 7.
			return sessionLayer.char__2();
		} catch (root.break_.if_ e) {
			sessionLayer.case__2();
			throw new for_(7, e);
		}
	}

	@SuppressWarnings("unused")
	@Override
	public final byte[] readData() throws for_ {
		if (!started) {
			throw new for_(1);
		}
		
		try {
			root.class_.if_ _this = sessionLayer;
			// If either flag is false, both are cleared and code 20 is raised.
			if (!_this.for__3 || !_this.int__2) {
				_this.int__2 = false;
				_this.for__3 = false;
				throw new root.break_.if_(20);
			}
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// The data is collected in memory and returned as an array; the other overload
				// streams it straight to the caller's stream.
				_this.if__4(baos);
				return baos.toByteArray();
		} catch (root.break_.if_ e) {
			sessionLayer.case__2();
			log.error("Error reading data from socket: " + e.getMessage());
			throw new for_(6, e);
		}
	}

	@SuppressWarnings("unused")
	@Override
	public final void readData(OutputStream outputStream) throws for_ {
		if (!started) {
			throw new for_(1);
		}

		try {
			root.class_.if_ _this = sessionLayer;
			if (!_this.for__3 ||
					!_this.int__2) {
				_this.int__2 = false;
				_this.for__3 = false;
				throw new root.break_.if_(20);
			}
			_this.if__4(outputStream);
		} catch (root.break_.if_ e) {
			sessionLayer.case__2();
			log.error("Error reading data from socket: " + e.getMessage());
			throw new for_(6, e);
		}
	}

	@SuppressWarnings("unused")
	@Override
	public final void writeData(byte[] message) throws for_ {
		if (!started) {
			throw new for_(1);
		}
		
		try {
			root.class_.if_ _this = sessionLayer;
			if (!_this.int__2 ||
					!_this.for__3)
				throw new root.break_.if_(20);
			
			try {
					_this.goto__2();
					// short_.int__2() opens a full send, which ends with short_.try__2() on
					// success or with short_.else__2() and if__3() in the finally after a failure.
					_this.short_.int__2();
					// The signature is taken over the plaintext before encryption and is sent
					// after all data packets.
					byte[] signature = _this.for__4(message);
					byte[] encryptedData;
					try {
						encryptedData = _this.this_.for__3(message);
					} catch (root.this_.for_ e) {
						throw new root.break_.if_(14, e);
					}
					
					InputStream bais = 
							new ByteArrayInputStream(encryptedData);
					short seq = 0;
					// DO ENCRYPTED DATA
					int count = 0;
					try {
						// sent in chunks of at most 1024 bytes
						do {
							// Chunks are at most 1024 bytes: 2500 bytes of ciphertext go out as
							// 1024, 1024 and 452 with sequence numbers 0, 1 and 2, and the
							// signature follows as sequence 3.
							byte[] data = new byte[bais.available() >= 1024 ? 1024 :
								bais.available()];
							int read;
							if ((read = bais.read(data, 0,
									data.length)) == -1)
								break;
							else {
								// The last flag is true only on the chunk that drains the stream.
								boolean last = bais.available() == 0 ? true :
									false;
								ByteArrayOutputStream packet = root.void_.for_.do__4(
										root.void_.do_.do__2.EncryptedData,
										last,
										seq++,
										(byte)0);
								packet.write(data, 0, data.length);
								try { 
									_this.if__5(packet.toByteArray());
									count += read;
								} catch (int_ e) {
									throw new root.break_.if_(8, e);
								} finally {
									// The activity timestamp is refreshed after each chunk
									// attempt, whether or not it succeeded.
									_this.class_.set(System.currentTimeMillis());
								}
							}
						} while (bais.available() > 0);
						
						_this.do__4.debug("Sent: " + String.valueOf(count));
						
						try {
							ByteArrayOutputStream packet = root.void_.for_.do__4(
									root.void_.do_.do__2.DataSignature,
									true,
									seq++,
									(byte)0);
							packet.write(signature, 0, signature.length);
							_this.if__5(packet.toByteArray());
						} catch (int_ e) {
							throw new root.break_.if_(8, e);
						}
						_this.short_.try__2();
					} catch (IOException e) {
						e.printStackTrace();
						throw new root.break_.if_(15, e);
					}
			} catch (root.break_.if_ ex) {
				// Write failures clear only int__2; the next readData call then clears for__3 as
				// well.
				_this.int__2 = false;
				throw ex;
			} catch (Exception ex) {
				_this.int__2 = false;
				throw new root.break_.if_(99);
			} finally {
				// The short_ cleanup runs only after a failure, since success leaves int__2 true.
				if (!_this.int__2) {
					_this.short_.else__2();
					_this.short_.if__3();
				}
				_this.long__2();
			}
		} catch (root.break_.if_ idsc) {
			sessionLayer.case__2();
			throw new for_(5, idsc);
		}
	}

	@Override
	public final void close() {
		try {
			// Errors while closing are logged and never thrown; the 100 ms pause follows the
			// session cleanup.
			sessionLayer.case__2();
			Thread.sleep(100);
		} catch (Exception e) {
			log.error("Error closing socket: " + e.getMessage());
		}
	}

	@Override
	public final String getLastError() {
		// Returns the server string stored during the last connect, or an empty string if none has
		// been stored.
		return sessionLayer.case__2 != null ? sessionLayer.case__2 
				:"";
	}
}
