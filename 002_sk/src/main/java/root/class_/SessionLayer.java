/*
 * Runs a client session over the transport held in the transport field. Builder collects the
 * names, transport, key loader, keep-alive switch and listeners, and build passes them to the
 * private constructor. The call order is initialize (loads both RSA keys), connect (opens the
 * transport and fetches a serial number), createSecureChannel (sends random key material encrypted
 * with RSA, checks the echo, sets up AES and HMAC, starts keep-alive), then send and receive, and
 * finally close. The ready and connected flags and all I/O are shared between callers and the
 * keep-alive thread. They are guarded by one ReentrantLock, whose acquireLock and releaseLock also
 * switch keepAliveActive off and on.
 */
package root.class_;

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

/**
 * The constructor is private, so instances come only from Builder.build.
 */
public class SessionLayer {
	
	/**
 	 * Trieda implementuje vlastny builder pre nastavenie jednotlivych parametrov pri vytvarani session
 	 */
	public static class Builder implements ConnectionStatusListener, RttListener {	
	    	
	    private String localName;
		private String serverName;
		private root.catch_.do_ keyLoader;
		private new_ transport;
		/**
		 * Keep-alive is on unless keepAlive(false) is called before build.
		 */
		public boolean keepAliveEnabled;
		/**
		 * Both listeners default to the builder itself, whose callbacks are empty, so the session
		 * can call them without null checks when none is set.
		 */
		public ConnectionStatusListener connectionListener;
		public RttListener rttListener;
		

		/**
		 * Vytvorenie buildera
		 * @param localName lokalne meno klienta
		 * @param serverName meno servera, s ktorym sa pripajame    
		 * @param transport tranportna vrstva - typ pripojenia
		 * @param keyLoader nastavenie pre nacitanie klucov
		 */
		public Builder(String localName, String serverName, new_ transport, root.catch_.do_ keyLoader) {
	        this.localName = localName;
	        this.serverName = serverName;
	        this.keyLoader = keyLoader;
			this.transport = transport;
			this.keepAliveEnabled	= true;
			this.connectionListener	= this;
			this.rttListener		= this;			
	    }
		
		/**
		 * Vytvori Session layer
		 * @return instancia SessionLayer
		 */
	    public final SessionLayer build() {
	        // Passes the current field values; each call makes a new session that holds references
	        // to the same transport and keyLoader objects.
	        return new SessionLayer(
	            this.localName,
	            this.serverName,
	            this.transport,
				this.keepAliveEnabled,
				this.keyLoader,
	            this.connectionListener,
				this.rttListener);
	    }

	    /**
	     * Returns the same builder so settings can be chained before build.
	     */
	    public final Builder keepAlive(final boolean enabled) {
	    	keepAliveEnabled = enabled;
	    	return this;
	    }
	    
		public final Builder rttListener(final RttListener rttListener) {
			this.rttListener = rttListener;
			return this;
		}

		public final Builder connectionListener(ConnectionStatusListener connectionStatusChangedListener) {
			this.connectionListener = connectionStatusChangedListener;
			return this;
		}

		/**
		 * Empty callbacks that serve as the default listener implementation.
		 */
		@Override
		public void onConnecting() {}

		@Override
		public void onConnected() {}

		@Override
		public void onClosing() {}

		@Override
		public void onDisconnected() {}

	    @Override
	    public void onRttMeasured(long rtt) {}

		@Override
		public void onSendStarted() { }

		@Override
		public void onSendFinished() { }

		@Override
		public void onSendFailed() { }

		@Override
		public void onReceiveStarted() { }

		@Override
		public void onReceiveFinished() { }

		@Override
		public void onReceiveFailed() { }
	}
	
	/**
	 * Rozhranie pre notifikacie o zmene stavu spojenia
	 */
	public interface ConnectionStatusListener {
	    void onConnecting();
	    void onConnected();
	    void onClosing();
	    void onDisconnected();
	    /**
	     * The send callbacks fire from send while the lock is held; onSendFailed is always
	     * followed by onDisconnected.
	     */
	    void onSendStarted();
		void onSendFinished();
	    void onSendFailed();
		/**
		 * The receive callbacks fire from receiveData while the lock is held; onReceiveFailed is
		 * always followed by onDisconnected.
		 */
		void onReceiveStarted();
		void onReceiveFinished();
		void onReceiveFailed();
	}
	public interface RttListener {
	    /**
	     * Receives the integer average, in ms, of up to the last four keep-alive round trips.
	     */
	    void onRttMeasured(long ms);
	}
	
	/**
	 * Encrypted payloads are split into packets of at most this many bytes; 2500 bytes of
	 * ciphertext go out as 1024, 1024 and 452.
	 */
	private static final int MAX_CHUNK_SIZE = 1024;
	
	public final Logger log = LoggerManager.getLogger(SessionLayer.class.getName());
	public final boolean keepAliveEnabled;
	/**
	 * Set with connected by connect; most failures clear it, and send and receive refuse with code
	 * 20 unless both flags are true.
	 */
	public boolean ready;
	public boolean connected;
	
	public String localName;
	/**
	 * Filled from the handshake response; getRemoteId returns an empty string while it is null.
	 */
	public String remoteId;
	/**
	 * Set by fetchSerialNumber during connect; stays null if that call fails.
	 */
	public String serialNumber;
	
	/**
	 * The remote id from the handshake must start with this prefix, or createSecureChannel fails
	 * with code 6.
	 */
	public final String expectedChduName;	
	public root.catch_.do_ keyLoader;
	
	public new_ transport;
	
	/**
	 * Starts as Aes128Cbc; exchangeCiphers may replace it with the server's choice. It decides the
	 * key length in generateKeyMaterial and the split of key material.
	 */
	public root.long_.do_.if_ cipherType;
	public root.long_.do_.do__2 hmacType;
	/**
	 * Replaced with a keyed cipher in createSecureChannel when cipherType is Aes128Cbc.
	 */
	public root.this_.if_ symmetricCipher;
	public SecretKeySpec hmacKey;
	/**
	 * One Mac instance reused by computeHmac for both sending and checking.
	 */
	public Mac hmac; 
	
	/**
	 * Both RSA keys are loaded in initialize and used only during the handshake.
	 */
	public RSAPublicKey serverPublicKey;
	public RSAPrivateKey privateKey;
	
	/**
	 * Uzamknutie pre operacie nad session
	 */
	private Lock lock;
	/**
	 * Time in ms of the last packet sent or command read; keep-alive pings only when 3000 ms have
	 * passed since this.
	 */
	public AtomicLong lastActivity;

	/**
	 * False while some caller holds the lock through acquireLock, true after releaseLock;
	 * sendKeepAlive does nothing while it is false.
	 */
	public AtomicBoolean keepAliveActive;
	public ScheduledExecutorService keepAliveExecutor;
	
	/**
	 * Priznak, ci v close() neposielame serveru uzatvaraciu spravu
	 */
	public boolean silentClose;
	
	public ConnectionStatusListener connectionListener;
	/**
	 * Sliding window of at most four RTT values, oldest first.
	 */
	List<Long> rttSamples;
	RttListener rttListener;

	
	/**
	 * Vytvori novu SessionLayer
	 * @param localName lokalne meno klienta
	 * @param serverName nazov servera, s ktorym sa chceme komunikovat
	 * @param transport tranportna vrstva
	 * @param keepAliveEnabled priznak, ci sa ma posielat keepalive
	 * @param keyLoader prostriedok pre nacitanie klucov
	 * @param connectionListener listener zmeny stavu spojenia
	 * @param rttListener listener nameraneho RTT
	 */
	private SessionLayer(String localName, String serverName, new_ transport, 
									boolean keepAliveEnabled,
									root.catch_.do_ keyLoader,
									ConnectionStatusListener connectionListener,
									RttListener rttListener) {
		// symmetricCipher starts as a root.this_.int_ instance and is swapped for a keyed one only
		// by a successful handshake.
		log.info("Session layer created");
		this.localName = localName;
		this.expectedChduName = serverName;
		
		this.keyLoader = keyLoader;
		
		keepAliveActive		= new AtomicBoolean();
		
		this.transport		= transport;		
		this.cipherType		= root.long_.do_.if_.Aes128Cbc;
		this.hmacType		= root.long_.do_.do__2.SHA256;		
		this.symmetricCipher= new root.this_.int_();
		this.silentClose	= false;
		this.keepAliveEnabled	= keepAliveEnabled;
		
		this.ready		= false;
		this.connectionListener = connectionListener;
		
		this.lock = new ReentrantLock();
		// Stays 0 until the first packet or until startKeepAlive stamps the current time.
		this.lastActivity		= new AtomicLong();		
		
		this.rttListener	= rttListener;
		rttSamples = new ArrayList<>();
	}
	
	/**
	 * Vrati ID servera
	 * @return
	 */
	public final String getRemoteId() {
		// Returns an empty string instead of null before a handshake has stored the id.
		return ( (remoteId != null) ? remoteId : "" );
	}

	/**
	 * Vrati interface na symetricku sifru
	 * @return
	 */
	public final root.this_.if_ getSymmetricCipher() {
		return this.symmetricCipher;
	}

	/**
	 * Vrati priznak, ci je session pripravena na komunikaciu
	 * @return
	 */
	public final boolean isReady() {		
		// Reads ready under the lock; taking the lock also pauses keep-alive for the duration.
		try {
			acquireLock();
			return this.ready;
		} finally {
			releaseLock();
		}
	}
	
	/**
	 * Vykona inicializaciu komponentov session layera, pripravi ich do stavu pre pouzitie
	 * @throws root.break_.if_
	 */
	public final void initialize() throws root.break_.if_ {
		
		// Loads the server public key and our private key first, then calls transport.do__4. ready
		// stays false until connect sets it.
		try {
			acquireLock();			
			log.info("Initialization started");

			this.serverPublicKey	= this.keyLoader.do__4();
			this.privateKey			= this.keyLoader.new__2();
						
			transport.do__4();
			this.ready	= false;
			
			log.info("Initialization finished");
		} catch (root.catch_.for_ e) {
			log.error("Initialization error", e);
			e.printStackTrace();
			throw new root.break_.if_(12, e);
		} finally {
			releaseLock();
		}		
	}
	
	/**
	 * Vytvori transportne spojenie a nacita seriove cislo zariadenia
	 */
	public final void connect() throws root.break_.if_ {
		try {
			acquireLock();
			

			//  Vytvorenie transportneho spojenia
			try {
				// Both flags are set before transport.for__3 runs. A transport exception resets
				// them and raises code 1 without a cause.
				ready = true;
				connected = true;
				log.info("Connecting");
				transport.for__3(); 
				log.info("Connected");
			} catch (root.break_.int_ e) {
				ready = false;
				connected = false;
				log.error("Connection error: " + e);
				throw new root.break_.if_(1);				
			}	
		} catch (root.break_.if_ e) {
			ready = false;
			connected = false;			
			throw e;			
		} catch (Exception e) {
			ready = false;
			connected = false;				
			throw new root.break_.if_(1, e);
		} finally {
			releaseLock();
		}
			
		// pingneme, aby sme videli, ze spojenie je skutocne
		log.info("Pinging CHDU");
		// This runs after the lock has been released, because fetchSerialNumber takes the lock
		// itself; any failure there reaches the caller as code 1.
		ready = true;
		connected = true;
		this.fetchSerialNumber();
		log.info("CHDU pinged SN: " + ((serialNumber != null) ? (serialNumber) : "Unknown") );
		try {
			// Waits 200 ms after the serial number request; an interrupt only ends the wait early.
			Thread.sleep(200);
		} catch (InterruptedException e) {
			// ignore
		}					
	}

	
	/**
	 * Vytvori spolahlive spojenie
	 * @throws root.break_.if_
	 */
	public final void createSecureChannel() throws root.break_.if_ {
		
		log.info("Creating secured channel");
		try {
			acquireLock();
			
			// The handshake requires a prior successful connect; otherwise it fails with code 20.
			if (! this.connected) {
				throw new root.break_.if_(20);
			}
                       
			ready = true;
			
			//  Nacitanie verejneho kluca servera
			String sServerPublicKey = "";
			try {	
				// The SHA-256 of this key string goes into the spec. The reply starts with 32
				// bytes in that position, which are read and skipped.
				sServerPublicKey = this.keyLoader.if__3();
				log.debug("Server key loaded");
			} catch (root.catch_.for_ e) {
				throw new root.break_.if_(12, e);
			}

			//  Sha256 z verejneho kluca
			MessageDigest digest;
			try {
				digest = MessageDigest.getInstance("SHA-256");
			} catch (NoSuchAlgorithmException e) {
				log.error("Cannot create SHA256 instance", e);
				throw new RuntimeException("Cannot create SHA256 instance!!!");
			}
		    // getBytes uses the platform default charset, so the digest depends on that charset.
		    byte[] hash = digest.digest(sServerPublicKey.getBytes());
		    log.debug("SHA256: " + root.this_.new_.do__4(hash));
		    
		    // Vygenerujem si material pre kluce		    
		    byte[] spec = generateKeyMaterial();
		    
		    // Vytvorim spravu <CIPHER><HMAC><HASH><keymaterial>
		    byte[] packState = buildSecureSessionSpec(spec, hash);
		    		    
		    // Zasifrujem spec verejnym klucom servera
		    byte[] keyMaterial = null;
			try {
			    // PKCS#1 v1.5 padding limits the plaintext to the modulus size minus 11 bytes, for
			    // example 245 bytes with a 2048-bit key. It uses the key object loaded in
			    // initialize, not the string hashed above.
			    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			    cipher.init(Cipher.ENCRYPT_MODE, this.serverPublicKey);
			    keyMaterial = cipher.doFinal(packState);			    
		    
			} catch (Exception e) {
				log.error("RSA encryption error", e);
				throw new root.break_.if_(2, e);
			}
			
		    // Posleme na server spec. kluc
			try {
				// The ciphertext goes out in a packet built with localName by
				// root.void_.for_.do__6; transport errors become code 3.
				byte[] packet = root.void_.for_.do__6(this.localName, keyMaterial);
				sendPacket(packet);
			} catch (root.break_.int_ e) {
				log.error("Transmitting shared secret error" + e);
				throw new root.break_.if_(3, e);
			}			

			//  Cakame na navratovu hodnotu		
			try {
				root.void_.do_ handshakeResp = readCommand();	
				
				// Any other reply type marks the session for silent close and fails with code 13.
				if (handshakeResp.do__4 != root.void_.do_.do__2.CreateSecureSessionResp) {
					silentClose = true;
					throw new root.break_.if_(13);
				}

				root.void_.int_.do_ status = null;
				try {
					// The reply body is decoded by do__7 using our private key; any failure there
					// becomes code 4.
					Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				    cipher.init(Cipher.DECRYPT_MODE, this.privateKey);
				    status = root.void_.int_.do__7(handshakeResp, cipher);
				} catch (Exception e) {
					log.error("RSA encryption error", e);
					throw new root.break_.if_(4, e);
				}
			
				// stav 6 znamena uspesne vytvorenu session
				if (status.do__4 != 6) {
					log.error("Error creating secured connection: " + status.if__3.name());
					throw new root.break_.if_(5);
				}
			
				// remoteId is stored before the prefix check, so it stays set even when that check
				// fails with code 6.
				this.remoteId = status.for__3;
				
				if (! status.for__3.startsWith(expectedChduName)) {
					log.error("Unsupported Server Exception: Cannot communicate with: " + status.for__3);
					throw new root.break_.if_(6);
				}

				// rozseknem na hash + cipher + hmac
				ByteArrayInputStream bis = new ByteArrayInputStream(status.int__2.toByteArray());
				// preskocim hash (32 B)
				byte[] ptrHashRaw = new byte[32];
				int read = bis.read(ptrHashRaw);
				if (read != ptrHashRaw.length) {
					log.error("Error parsing response");
					throw new root.break_.if_(7);
				}
				// takze este mame cipher + hmac
				byte[] echoed = new byte[spec.length];
				read = bis.read(echoed);				
				if (read != spec.length || !MessageDigest.isEqual(echoed, spec)) {
					log.error("Error parsing response");
					throw new root.break_.if_(7);
				}		
			} catch (root.break_.int_ e) {
				log.error("Error creating secured connection", e);
				throw new root.break_.if_(8, e);
			} catch (root.void_.if_ e) {
				log.error("Command parsing error", e);
				throw new root.break_.if_(7, e);
			} catch (IOException e) {
				e.printStackTrace();
				throw new root.break_.if_(15, e);				
			}
	
			//  Rozdelim material na <CIPHERKEY><HMACKEY>
			ByteArrayInputStream is = new ByteArrayInputStream(spec);
			
			// Only Aes128Cbc consumes 16 key bytes and replaces symmetricCipher. For other types
			// no bytes are taken here and the current cipher object is kept.
			switch (cipherType) {
			case Aes128Cbc:			
				{
					byte[] key = new byte[16];
					int read = is.read(key, 0, key.length);
					if (read != key.length) {						
						throw new root.break_.if_(4);
					}				
			
					byte[] iv = new byte[16];
					symmetricCipher = new root.try_.do_(key, iv);
				}
				break;
			default:
				break;
			}

			// The remaining hmacType.int__2 bytes become the HMAC key; a short read raises code 4.
			byte[] hmacKey = new byte[hmacType.int__2];
			int read = is.read(hmacKey, 0, hmacKey.length);
			if (read != hmacKey.length) {
				
				throw new root.break_.if_(4);
			}
	    
		    // Nastavim klic pre hmac
			this.hmacKey = new SecretKeySpec(hmacKey, hmacType.new__2);


			this.hmac	= null;
			// A Mac for hmacType.new__2 is created and keyed. An unknown algorithm gives code 9
			// and a rejected key gives code 10.
			try {		
				// Initialize HMAC
				hmac = Mac.getInstance(hmacType.new__2);
				hmac.init(this.hmacKey);
			} catch (NoSuchAlgorithmException e) {				
				log.error("Error HMAC initialization", e);
				throw new root.break_.if_(9, e);
			} catch (InvalidKeyException e) {
				log.error("Error HMAC key initialization", e);
				throw new root.break_.if_(10, e);
			}


			// nastavim klice a vytvorim cipher
		    try {
		    	// symmetricCipher.do__4 completes cipher setup; its failure is reported as code 9.
		    	this.symmetricCipher.do__4();
		    		    			    			    
			} catch (root.this_.for_ e) {					
				log.error("Error symmetric cipher initialization", e);
				throw new root.break_.if_(9, e);
			}	
	    
			//  Zacne keepalivovy thread
			startKeepAlive();
			
		} catch (root.break_.if_ ex) {
			// Any handshake failure clears both flags; unexpected exceptions are wrapped with code
			// 99.
			ready = false;
			connected = false;
			throw ex;
		} catch (Exception ex) {
			ready = false;
			connected = false;					
			throw new root.break_.if_(99, ex);
		} finally {
			releaseLock();
		}
	}

	
	/**
	 * Vykona vymenu public klucov s CHDU
	 */
	private void exchangePublicKeys() throws root.break_.if_ {
		
		// connected is checked before the lock is taken; PEM data is then sent after a request
		// header and four zero bytes.
		if (! this.connected) {
			throw new root.break_.if_(20);			
		}

		try {
			acquireLock();
		    //  Posleme nas verejny kluc a cakame na odpoved servera
			
			String pem = keyLoader.int__2();
			byte[] pemData = pem.getBytes();
			
			ByteArrayOutputStream pkt = root.void_.for_.do__4(root.void_.do_.do__2.ExchangePubKeysReq, true, (short) 0, (byte) 0);
			pkt.write(0x00);
			pkt.write(0x00);
			pkt.write(0x00);
			pkt.write(0x00);
			
			pkt.write(pemData, 0, pemData.length);
			// A single zero byte follows the PEM text.
			pkt.write(0x00);
			
	    	byte[] packet = pkt.toByteArray();
			try {
				sendPacket(packet);
			} catch (root.break_.int_ e) {
				log.error("Sending packet error. Caused by Transport layer");
				throw new root.break_.if_(8, e);
			}

			try {
				root.void_.do_ req = readCommand();
				
				// When the reply parses to root.void_.int_.if_, the server key is reloaded through
				// keyLoader.do__4 rather than read from the reply.
				Object cmd = root.void_.int_.do__6(req);
				if (cmd instanceof root.void_.int_.if_) {
					// take him as server public key
					serverPublicKey = keyLoader.do__4();					
				}
				
			} catch (root.break_.int_ e) {
				log.error("Receiving packet error. Caused by Transport layer");
				throw new root.break_.if_(8, e);
			} catch (root.void_.if_ e) {
				log.error("Command creating exception");
				throw new root.break_.if_(11, e);
			} catch (root.catch_.for_ e) {
				log.error("Error parsing server public key");
				throw new root.break_.if_(12, e);
			} catch (root.catch_.int_ e) {
				log.error("Error storing server public key");
				throw new root.break_.if_(12, e);				
			}						
		} catch (root.break_.if_ ex) {
			// Failures here clear only ready, not connected.
			ready = false;		
			throw ex;
		} catch (Exception ex) {	
			ready = false;		
			log.error("Unknown error: " + ex.getMessage());
			throw new root.break_.if_(99, ex);
		} finally {
			releaseLock();
		}
	}
	
	/**
	 * Metoda vyjedna sifry
	 */
	private void exchangeCiphers(List<root.long_.do_.if_> list) throws root.break_.if_ {
		
		if (! this.connected) {
			throw new root.break_.if_(20);			
		}

		try {
			acquireLock();
			
			ByteArrayOutputStream pkt = root.void_.for_.do__4(root.void_.do_.do__2.ExchangeCiphersReq, true, (short) 0, (byte) 0);
			
			for (root.long_.do_.if_ sc : list) {
				// Each offered cipher id is written as a 16-bit little-endian value; id 0x0102
				// becomes bytes 0x02, 0x01.
				short v = (short) sc.int__2;
				pkt.write(v & 0xFF);
				pkt.write((v >> 8) & 0xFF);					
			} 

			byte[] packet = pkt.toByteArray();
			try {
				sendPacket(packet);
			} catch (root.break_.int_ e) {
				e.printStackTrace();
				throw new root.break_.if_(8, e);
			} 
			
			try {
				root.void_.do_ command = readCommand();
				Object cmd = root.void_.int_.do__6(command);
				// Only a reply that parses to root.void_.int_.for_ changes cipherType; any other
				// reply leaves it as it was.
				if (cmd instanceof root.void_.int_.for_) {
					root.void_.int_.for_ selectedCipher = (root.void_.int_.for_) cmd;
					cipherType = root.long_.do_.if_.do__4(selectedCipher.do__4);
				}
				
			} catch (root.break_.int_ e) {
				log.error("Transport layer exception");
				throw new root.break_.if_(8, e);
			} catch (root.void_.if_ e) {
				log.error("Command creating exception");
				throw new root.break_.if_(11);				
			}			
		} catch (root.break_.if_ ex) {
			// Failures clear both flags; unexpected exceptions become code 99 without a cause.
			ready = false;
			connected = false;
			throw ex;
		} catch (Exception e) {
			ready = false;
			connected = false;
			throw new root.break_.if_(99);
		} finally {
			releaseLock();
		}
	}

	
	/**
	 * Odosle data na pripojeny server
	 * @param data buffer dat pre odoslanie
	 */
	public final void send(byte[] data)  throws root.break_.if_ {		
		// Without both flags, code 20 is raised before any listener call.
		if (this.ready && this.connected) {
				try {
					acquireLock();
					connectionListener.onSendStarted();
						
					// Hmac
					byte[] md = computeHmac(data);
					
					byte[] eData = null;
					int written2 = 0;
					try {						
						// encrypt data
						eData = this.symmetricCipher.for__3(data);
					} catch (root.this_.for_ e) {
						throw new root.break_.if_(14, e);
					}
											
					try							
					{
						// seknem do 1kB kusoch
						InputStream in = new ByteArrayInputStream(eData);
						
						short cmdId = 0;
						
						// Each chunk is min(available, 1024) bytes, its last flag is true once
						// nothing remains, and cmdId counts up from 0. 2500 bytes become ids 0, 1
						// and 2, with the last flag on id 2.
						do {		
							// citam data
							int len = (in.available() >= MAX_CHUNK_SIZE) ? MAX_CHUNK_SIZE  : in.available(); 
							byte[] buffer = new byte[len];
							
							int read = in.read(buffer, 0, buffer.length);
							if(read == -1){
								// EOF
								break;
							}
							
							// vytvorim command a data posielam
							byte[] pkt = root.void_.for_.do__9(buffer, (in.available() == 0), cmdId++, (byte) 0);
							
							try {
								sendPacket(pkt);
								written2 += read;
							} catch (root.break_.int_ e1) {							
								throw new root.break_.if_(8, e1);
							} finally {
								// refresh timeout
								lastActivity.set(System.currentTimeMillis());
							}
								
						} while (in.available() > 0);
						
						log.debug("Sent: " + written2);
						// sending hmac
						byte[] pkt = root.void_.for_.do__10(md, cmdId, (byte) 0);
						sendPacket(pkt);

						connectionListener.onSendFinished();		
						
					} catch (IOException e) {
						e.printStackTrace();
						throw new root.break_.if_(15, e);
					} catch (root.break_.int_ e) {
						throw new root.break_.if_(8, e);
					}					
				} catch (root.break_.if_ e) {
					ready = false;
					throw e;				
				} catch (Exception e) {
					ready = false;
					throw new root.break_.if_(99);
				} finally {
					// Any failure leaves ready false, so onSendFailed and onDisconnected fire
					// before the lock is released.
					if (! ready) {
						connectionListener.onSendFailed();
						connectionListener.onDisconnected();
					}

					releaseLock();
				}
			} else {
				throw new root.break_.if_(20);
			}		 	
	}	
	
	/**
	 * Precita data zo spojenia - blokovane volanie
	 * @return data
	 */
	public final byte[] receive() throws root.break_.if_ {
		// Calling this without both flags clears both and raises code 20.
		if (! (connected && ready)) {
			ready = false;
			connected = false;
			throw new root.break_.if_(20);
		}
		
		// Collects everything receiveData writes and returns it as one array.
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		receiveData(stream);
		
		return stream.toByteArray();
	}	

	/**
	 * Precita data zo spojenia - blokovane volanie
	 * @param stream stream, do ktoreho sa zapisuju data zo spojenia
	 */
	public final void receive(OutputStream stream) throws root.break_.if_ {
		// The same guard as receive(); decrypted data is written straight into the caller's
		// stream.
		if (! (connected && ready)) {
			ready = false;
			connected = false;
			throw new root.break_.if_(20);
		}
		
		receiveData(stream);
	}	
	
	/**
	 * Reads EncryptedData commands until one has its new__2 flag set, joining their payloads. It
	 * then reads the signature if used, decrypts the whole buffer once and checks the HMAC.
	 */
	public void receiveData(OutputStream out) throws root.break_.if_ {
		ByteArrayOutputStream baos			= new ByteArrayOutputStream();
		root.void_.do_ command				= null;
		boolean isLast						= false;
		int read							= 0;

		try {
			acquireLock();
			connectionListener.onReceiveStarted();
						
			
			do {
				try {
	 			
					command = readCommand();

					// A ForceCloseConnection command ends the read with code 16; any other
					// non-data command gives code 13.
					if (command.do__4 == root.void_.do_.do__2.ForceCloseConnection) {
						throw new root.break_.if_(16);
					}						
					
					//-- check, ze cakame encrypted data ----------//
					if (command.do__4 != root.void_.do_.do__2.EncryptedData) {
						throw new root.break_.if_(13);
					}
										
					//-- parsuj data ---------------------------//
					isLast = command.new__2;
					// read only counts received ciphertext bytes for the debug log.
					read += command.byte__2.toByteArray().length;

					baos.write(command.byte__2.toByteArray(), 0, command.byte__2.toByteArray().length);

				} catch (root.break_.int_ e) {	
					log.error("TransportLayerException: " + e);
					throw new root.break_.if_(8, e);
				} catch (root.void_.if_ e) {
					log.error("CommandException: " + e);
					throw new root.break_.if_(7, e);
				}
			} 
			while (! isLast);				
			
			log.debug("Read: " + read);
			
			
			//-- citam signature ak sa pouziva  --------------//
			byte[] hmacData = new byte[0];
			// Unless hmacType is No, the very next command must be the DataSignature.
			if (hmacType != root.long_.do_.do__2.No) {
				hmacData = receiveSignature();				
			}			

			//-- decrypt data ---------------------------//
			byte[] out2 = null;
			try {
				// decrypt data
				out2 = symmetricCipher.int__2(baos.toByteArray());
				out.write(out2, 0, out2.length);				
				
			} catch (root.this_.for_ e) {
				throw new root.break_.if_(17, e);
			} catch (IOException e) {
				throw new root.break_.if_(15, e);
			}
			
			//-- check signature if sigining is used  ---------------//
			if (hmacType != root.long_.do_.do__2.No) {
				byte[] md = computeHmac(out2);
				// An empty array from computeHmac never equals a real signature, so a local HMAC
				// error also ends in code 18.
				if (!Arrays.equals(md, hmacData)) {
					throw new root.break_.if_(18);
				}
			}
			
			connectionListener.onReceiveFinished();			

		}
		catch (root.break_.if_ e) {
			// Only exceptions of type root.break_.if_ are caught here; they clear ready so the
			// finally block reports the failure and disconnect.
			ready = false;
			throw e;
		 } finally {

			 if (! ready) {
				 connectionListener.onReceiveFailed();
				 connectionListener.onDisconnected();
			 }
			 
			 releaseLock();			 
			 
		 }
	}

	/**
	 * Nacita datovy signature buffer zo spojenia
	 * @return nacitane data
	 * @throws root.break_.if_
	 */
	private byte[] receiveSignature() throws root.break_.if_ {
		// The signature command must be DataSignature, and its parsed payload must be a byte
		// array; otherwise the codes are 13 and 7.
		try {
			try {			
				root.void_.do_ command2 = readCommand();				
				
				if (command2.do__4 != root.void_.do_.do__2.DataSignature) {
					throw new root.break_.if_(13);				
				} 
				Object cmd = root.void_.int_.do__6(command2);									
				if (cmd instanceof byte[]) {
					return (byte[]) root.void_.int_.do__6(command2);
				} else {	
					throw new root.break_.if_(7);
				}			
			} catch (root.break_.int_ e) {
				throw new root.break_.if_(8, e);
			} catch (root.void_.if_ e) {
				throw new root.break_.if_(7, e);			
			} 
		} catch (root.break_.if_ e) {
			// Failures clear ready; this method runs inside receiveData's lock and takes none
			// itself.
			ready = false;
			throw e;
		} catch (Exception e) {
			ready = false;
			throw new root.break_.if_(99, e);
		}

	}	
	
	/**
	 * Posle ziadost o ukoncenie spojenia a ukonci ho
	 */
	public final void close() {
		// When not both connected and ready, transport.if__3 is called and listeners are told of
		// the disconnect. The outer finally still stops keep-alive.
		try {
			acquireLock();
			
			if(!connected || !ready) {
				
				ready = false;
				connected = false;
				
				transport.if__3();				
				connectionListener.onDisconnected();
				return;
			}
			
			byte[] pkt = root.void_.for_.do__11();
			try {				
				// In normal mode a close packet is sent and one reply is read and parsed, but the
				// parse result is not used.
				if (! silentClose) {
					log.info("Closing in normal mode");
					// send close
					sendPacket(pkt);
					
					// read reply
					byte[] reply = transport.new__2();	
					root.void_.int_.do__5(reply);
				} else {
					log.info("Closing silently");
				}
								
				// close transport layer
				transport.if__3();				
			} catch (root.break_.int_ | root.void_.if_ e) {
				// Transport and command exceptions during close are swallowed, so close never
				// throws them.
				;  // do nothing
			} finally {				
				// Runs whether or not closing succeeded: clears the flags, calls transport.int__2
				// and notifies onDisconnected.
				ready = false;
				connected = false;
				transport.int__2();
				connectionListener.onDisconnected();
			}
		} finally {			
			// releaseLock sets keepAliveActive to true, so stopKeepAlive must run afterwards to
			// clear it again.
			releaseLock();
			stopKeepAlive();
		}
	}
	
	/**
	 * Posle request na ping zariadenia
	 * @return cas v ms, za ktory sa odpoved vratila
	 */
	public final long ping() throws root.break_.if_ {
		// Returns the round trip in ms, or -1 when not connected and ready; the reply bytes are
		// discarded.
		try {
			acquireLock();
			byte[] pkt = root.void_.for_.if__3();
			return 	(sendForResponse(pkt, new ByteArrayOutputStream()));
		} finally {
			releaseLock();
		}
	}	  

	/**
	 * Nacita seriove cislo zariadenia
	 */
	public void fetchSerialNumber() throws root.break_.if_ {
				
		// Any exception here, including one already wrapped with another code, is rewrapped as
		// code 1.
		try {			
			acquireLock();			

			byte[] pkt = root.void_.for_.for__3();
			
			// posielam request na serial number
			ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
			sendForResponse(pkt, baos);
			root.void_.do_ reply = root.void_.int_.do__5(baos.toByteArray());
            // Only an Initialize reply is accepted; its parsed payload is cast to String as the
            // serial number.
            if (reply.do__4 == root.void_.do_.do__2.Initialize) {
            	// process
            	if (reply.byte__2.toByteArray() == null) {
            		throw new root.break_.if_(7);
            	}
            	
            	serialNumber = (String) root.void_.int_.do__6(reply);                	
            } else {
            	throw new root.break_.if_(13);
            }
		} catch (Exception e) {
				throw new root.break_.if_(1, e);
		} finally {
			releaseLock();
		}
	}
	
	/**
	 * Posle paket a precita odpoved, vrati cas, za ktory sa odpoved vratila
	 * @param input paket pre odoslanie
	 * @param output stream, kam sa zapise odpoved
	 * @return cas v ms, za ktory sa odpoved vratila
	 * @throws root.break_.if_
	 */
	private long sendForResponse(byte[] input, ByteArrayOutputStream output) throws root.break_.if_ {
		
		// Callers hold the lock. With either flag false this clears both and returns -1 without
		// sending.
		if (!connected || !ready) {
			ready = false;
			connected = false;
			return -1;
		}
		
		// The time covers the send and the blocking read of the reply.
		long startTime = System.currentTimeMillis();
		
		try {															
			sendPacket(input);
			// The raw reply is read straight from the transport, not through readCommand, so only
			// sendPacket updates lastActivity.
			byte[] data = transport.new__2();
			output.write(data);
			
		} catch (Exception e) {
			// Any failure clears both flags, notifies onDisconnected and raises code 19.
			ready = false;
			connected = false;
			connectionListener.onDisconnected();
			throw new root.break_.if_(19, e);
		}		
		return (System.currentTimeMillis() - startTime);
	}
	
	public void acquireLock() {
		try {
			lock.lock();
			// Cleared after the lock is obtained, so a keep-alive run that checks the flag skips
			// while this caller works.
			keepAliveActive.set(false);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void releaseLock() {
		try {
			lock.unlock();			
			// Set back to true on every release, including nested or failing ones.
			keepAliveActive.set(true);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
						
	// ---------- interne metody
		
	/**
	 * Posle packet cez Transportnu vrstvu. Aktualizuje cas poslednej aktivity
	 */
	public void sendPacket(byte[] packet) throws root.break_.int_ {
		// The timestamp is updated only when transport.do__5 returns normally.
		transport.do__5(packet);
		this.lastActivity.set(System.currentTimeMillis());
	}
	
	/**
	 * Precita command z kanala. Aktualizuje cas poslednej aktivity
	 * @return
	 * @throws root.break_.int_
	 * @throws root.void_.if_
	 * @throws root.break_.if_
	 */
	public root.void_.do_ readCommand()  throws root.break_.int_, root.void_.if_, root.break_.if_ {
		// Parses the byte array from transport.new__2 with root.void_.int_.do__5; the timestamp is
		// set only after a successful parse.
		byte[] packet = transport.new__2();
		
		root.void_.do_ command = root.void_.int_.do__5(packet);
		
		lastActivity.set(System.currentTimeMillis());
		return command;
	}
	
	/**
	 * Spusti thread a keepalive mechanizmus
	 */
	private void startKeepAlive() {
		// Does nothing when keep-alive is disabled; an existing executor is shut down before a new
		// one replaces it.
		if(!keepAliveEnabled) {
			return;
		}
		
		// sheduler
		if (keepAliveExecutor != null) {
			keepAliveExecutor.shutdown();
		}
		
		keepAliveExecutor = Executors.newScheduledThreadPool(1);						
		
		log.info("Keepalive sheduler starting");
		keepAliveActive.set(true);
		lastActivity.set(System.currentTimeMillis());
		// The first run starts at once and later runs start 3 s after the previous one ends. A run
		// started during the handshake blocks on the lock, then finds lastActivity fresh and
		// skips.
		keepAliveExecutor.scheduleWithFixedDelay(new IfClosure(this), 0, 3, TimeUnit.SECONDS);		
	}
	
	/**
	 * Zastavi keepalive thread
	 */
	private void stopKeepAlive() {	
		// The flag is cleared even when keep-alive is disabled. shutdown does not interrupt a run
		// already in progress.
		keepAliveActive.set(false);
		if(!keepAliveEnabled) {
			return;
		}
				
		log.debug("Keepalive sheduler shutdown");	
		if (keepAliveExecutor != null) {
			keepAliveExecutor.shutdown();
			keepAliveExecutor = null;
		}		
	}
	
	/**
	 * Posle keepalive a po prijati odpovede zaznamena RTT hodnotu v ms
	 * @throws root.break_.if_
	 */
	private void sendKeepAlive() throws root.break_.if_ {
		// The flag is checked without the lock. While another caller holds the lock, acquireLock
		// keeps it false.
		if(!keepAliveActive.get()) {
			return;
		}

		acquireLock();
		
		try {
			long now = System.currentTimeMillis();	
			// Pings only when at least 3000 ms have passed; activity at t=0 means a run at 2.5 s
			// skips and a run at 3.5 s sends.
			if (now < (lastActivity.get() + 3000)) {
				log.info("Keepalive not needed");
				return;  
			}
			log.info("Sending keepalive");
			
			long rtt = 0;
			try {			
				long startTs = 0;
				root.void_.do_ response = null;
											
				// refresh timeout
				byte[] pkt = root.void_.for_.if__3();
				// The RTT spans the send of the ping and the read of the reply; that reply must be
				// a KeepAlive command.
				startTs = System.currentTimeMillis();
				sendPacket(pkt);					
				response = readCommand();
				long endTs = System.currentTimeMillis();					
				
				// check response
				if (response.do__4 != root.void_.do_.do__2.KeepAlive) {
					throw new root.break_.if_(19);
				}
												
				rtt = (endTs - startTs);				
				recordRtt(rtt);	
				
			} catch (Exception e) {
				log.error("Keepalive scheduler exception: " + e);
				throw new root.break_.if_(19);
			}
		} finally {
			releaseLock();
		}
	}
	
	/**
	 * Zapise nameranu hodnotu RTT a oznami priemer poslednych meranii
	 * @param rtt hodnota rtt pre odoslany paket v ms
	 */
	private void recordRtt(long rtt) {
		// spravim avg
		this.rttSamples.add(rtt);
		// Keeps the last four samples and reports their integer mean; 10, 20, 30 and 41 give 101 /
		// 4 = 25, and adding 50 drops 10, giving 141 / 4 = 35.
		if(this.rttSamples.size() > 4) {
			this.rttSamples.remove(0);
		}
		
		if (!this.rttSamples.isEmpty()) {
			long sum = 0;
			for(Long sample : this.rttSamples) {
				sum += sample;
			}								
			sum /= this.rttSamples.size(); 

			rttListener.onRttMeasured(sum); 
		}
	}

	/**
	 * Vypocita HMAC pre data
	 * 
	 * @param data
	 *            sprava
	 * @return HMAC, pri chybe prazdne pole
	 */
	public byte[] computeHmac(byte[] data) {

		// init resets the Mac before each digest; any exception, such as a null hmac before the
		// handshake, returns an empty array.
		try {
			hmac.init(hmacKey);
			byte[] cipherText = hmac.doFinal(data);

			return cipherText;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return new byte[0];
	}	

	
	
	private byte[] generateKeyMaterial() {
		// SecureRandom fills the cipher key bytes followed by the HMAC key bytes.
		Random rand = new SecureRandom();		
					
	    int keyLen = 0;
	    switch (cipherType) {
	    case Aes128Cbc:
	        keyLen = 16;
	    	break;
	    default:
	    	keyLen = 0;
	    	break;
	    }

	    keyLen += hmacType.int__2;

	    byte[] dataCipher = new byte[keyLen];
	    rand.nextBytes(dataCipher);
	    	    
		return dataCipher;
	}

	
	private byte[] buildSecureSessionSpec(byte[] key, byte[] pubKeyHash) {
		// format: <CIPHER><HMAC><HASH><KEYBYTES>
	    ByteArrayOutputStream cmd = new ByteArrayOutputStream();	        	        
	    
	    // Both ids are written as 16-bit little-endian values: cipherType.int__2 for the cipher
	    // and hmacType.for__3 for the HMAC.
	    cmd.write((cipherType.int__2) & 0x00FF);
	    cmd.write((cipherType.int__2 >> 8) & 0x00FF);
	    	
	    cmd.write((hmacType.for__3) & 0x00FF);
	    cmd.write((hmacType.for__3 >> 8) & 0x00FF);
	    	    	    
	    // pub key hash
	    cmd.write(pubKeyHash, 0, pubKeyHash.length);
	           
	    // keys
	    cmd.write(key, 0, key.length);
	    
	    return cmd.toByteArray();
	}

	/**
	 * Static hook that runs sendKeepAlive on the given session, so its code 19 failure reaches the
	 * caller.
	 */
	static void access$300(SessionLayer session) throws root.break_.if_ {
		session.sendKeepAlive();
	}

	/**
	 * Clears ready on the given session, so send and receive refuse with code 20 until connect
	 * sets it again.
	 */
	static void access$400(SessionLayer session, boolean value) {
		session.ready = false;
	}

}
