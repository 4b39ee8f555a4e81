/*
 * STAND-IN for the tax authority's eKasa server (online registration of receipts and cash-register
 * locations: signed SOAP 1.2 over HTTPS), which cannot be reached from here. Not part of the product.
 *
 * Listens with TLS on 127.0.0.1:<port>, path /mdu/soap/services/v2, and answers what the core's
 * root.do_.EkasaSender / SoapClient send: an HTTP/1.0 POST with a signed RegisterReceiptRequest or
 * RegisterLocationRequest (no SOAPAction; dispatched on the body element). A request that passes
 * EkasaRequestChecker gets "HTTP/1.1 200 OK" and, for a receipt, an ekasa:ReceiptData Id="<UID>"
 * (derived from the OKP, so a resent receipt gets the same UID); any other gets an HTTP 500 SOAP
 * fault with EkasaErrorCode and env:Reason. The connection is closed after every answer.
 *
 * Its TLS key is made on the first start and kept in <dir>/ekasa-server.jks; the certificate alone
 * is written to <dir>/ekasa-truststore.jks (JKS, password "changeit") for the JVM of the core
 * (-Djavax.net.ssl.trustStore=...). Every request is logged to <dir>/ekasa-requests.log.
 *
 * Start: java -cp ... stubs.ekasa.EkasaServerStub -port <n> -dir <directory>
 */
package stubs.ekasa;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class EkasaServerStub implements Closeable {

	public static final String PATH = "/mdu/soap/services/v2";
	public static final String STORE_PASSWORD = "changeit";
	public static final String SERVER_KEYSTORE = "ekasa-server.jks";
	public static final String TRUSTSTORE = "ekasa-truststore.jks";
	public static final String REQUEST_LOG = "ekasa-requests.log";

	private static final String PROLOG = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n";
	private static final int MAX_HEADER = 64 * 1024;
	private static final int MAX_BODY = 16 * 1024 * 1024;

	private final File dir;
	private final KeyStore identity;
	private final ServerSocket server;
	private final EkasaRequestChecker checker = new EkasaRequestChecker();
	private final Thread acceptor;
	private volatile boolean running = true;

	public EkasaServerStub(int port, File dir) throws Exception {
		this.dir = dir;
		dir.mkdirs();
		identity = loadOrCreateIdentity(new File(dir, SERVER_KEYSTORE));
		writeTrustStore(new File(dir, TRUSTSTORE));
		checker.warmUp(identity, "server", STORE_PASSWORD);

		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(identity, STORE_PASSWORD.toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		// The socket is bound to the loopback address only, so only processes on the same machine
		// can connect, whereas the real eKasa service is reached over the network.
		server = tls.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());

		acceptor = new Thread(this::acceptLoop, "ekasa-stand-in-" + server.getLocalPort());
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** The trust store (JKS, password {@link #STORE_PASSWORD}) holding this stand-in's certificate. */
	public File getTrustStore() {
		return new File(dir, TRUSTSTORE);
	}

	public File getRequestLog() {
		return new File(dir, REQUEST_LOG);
	}

	/** A client TLS context that trusts this stand-in, for SSLContext.setDefault in a test JVM. */
	public SSLContext clientSslContext() throws Exception {
		KeyStore trust = KeyStore.getInstance("JKS");
		trust.load(null, null);
		trust.setCertificateEntry("ekasa-stand-in", identity.getCertificate("server"));
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trust);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, tmf.getTrustManagers(), null);
		return ctx;
	}

	@Override
	public void close() throws IOException {
		running = false;
		server.close();
		try {
			acceptor.join(5000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private void acceptLoop() {
		while (running) {
			try {
				Socket s = server.accept();
				Thread t = new Thread(() -> serve(s), "ekasa-stand-in-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (running)
					System.err.println("eKasa stand-in: accept failed: " + e);
			}
		}
	}

	private void serve(Socket s) {
		try (Socket socket = s) {
			socket.setSoTimeout(10000);
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			String head = readHead(in);
			if (head == null)
				return;
			String[] lines = head.split("\r\n");
			String[] requestLine = lines[0].split(" ");
			if (requestLine.length != 3 || !requestLine[2].startsWith("HTTP/")) {
				writePlain(out, "400 Bad Request", "bad request line");
				return;
			}
			if (!PATH.equals(requestLine[1])) {
				writePlain(out, "404 Not Found", "no service at " + requestLine[1]);
				return;
			}
			if (!"POST".equals(requestLine[0])) {
				writePlain(out, "405 Method Not Allowed", "POST only");
				return;
			}
			int length = -1;
			for (int i = 1; i < lines.length; i++) {
				int colon = lines[i].indexOf(':');
				if (colon > 0 && lines[i].substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
					try {
						length = Integer.parseInt(lines[i].substring(colon + 1).trim());
					} catch (NumberFormatException e) {
						length = -1;
					}
				}
			}
			if (length < 0 || length > MAX_BODY) {
				writeSoap(out, "500 Internal Server Error", fault(EkasaFault.INPUT_VALUES, "Chyba alebo chybna dlzka spravy (Content-Length)"));
				return;
			}
			byte[] body = in.readNBytes(length);
			if (body.length != length) {
				writeSoap(out, "500 Internal Server Error", fault(EkasaFault.INPUT_VALUES, "Sprava je neuplna"));
				return;
			}
			answer(body, out);
		} catch (SocketException e) {
			// client went away
		} catch (IOException e) {
			System.err.println("eKasa stand-in: " + e);
		}
	}

	private void answer(byte[] body, OutputStream out) throws IOException {
		EkasaRequestChecker.Checked checked;
		try {
			checked = checker.check(body);
		} catch (EkasaFault f) {
			log("ERROR\t" + f.getCode() + "\t" + f.getMessage());
			writeSoap(out, "500 Internal Server Error", fault(f.getCode(), f.getMessage()));
			return;
		}
		String processDate = ZonedDateTime.now(ZoneId.of("Europe/Bratislava")).withNano(0).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
		StringBuilder xml = new StringBuilder(PROLOG);
		xml.append("<soap:Envelope xmlns:soap=\"").append(EkasaRequestChecker.SOAP12_NS).append("\"><soap:Body>");
		if ("RegisterReceiptRequest".equals(checked.request)) {
			String uid = uidFor(checked.okp);
			xml.append("<ekasa:RegisterReceiptResponse xmlns:ekasa=\"").append(EkasaRequestChecker.EKASA_NS).append("\">");
			xml.append("<ekasa:Header ProcessDate=\"").append(processDate).append("\" Uuid=\"").append(escape(checked.uuid)).append("\"/>");
			xml.append("<ekasa:ReceiptData Id=\"").append(uid).append("\"/>");
			xml.append("</ekasa:RegisterReceiptResponse>");
			log("RECEIPT\t" + uid + "\t" + checked.okp + "\tSendingCount=" + checked.sendingCount + "\t" + checked.cashRegisterCode);
		} else {
			xml.append("<ekasa:RegisterLocationResponse xmlns:ekasa=\"").append(EkasaRequestChecker.EKASA_NS).append("\">");
			xml.append("<ekasa:Header ProcessDate=\"").append(processDate).append("\" Uuid=\"").append(escape(checked.uuid)).append("\"/>");
			xml.append("</ekasa:RegisterLocationResponse>");
			log("LOCATION\t" + checked.uuid + "\tSendingCount=" + checked.sendingCount + "\t" + checked.cashRegisterCode);
		}
		xml.append("</soap:Body></soap:Envelope>");
		writeSoap(out, "200 OK", xml.toString());
	}

	/** The receipt's UID, "O-" and 32 hex digits, the same for every sending of the same receipt (same OKP). */
	static String uidFor(String okp) {
		try {
			byte[] h = MessageDigest.getInstance("SHA-256").digest(("eKasa UID " + okp).getBytes(StandardCharsets.UTF_8));
			StringBuilder uid = new StringBuilder("O-");
			for (int i = 0; i < 16; i++)
				uid.append(String.format("%02X", h[i] & 0xff));
			return uid.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String fault(int code, String reason) {
		return PROLOG + "<env:Envelope xmlns:env=\"" + EkasaRequestChecker.SOAP12_NS + "\"><env:Body><env:Fault>"
				+ "<env:Code><env:Value>env:Sender</env:Value></env:Code>"
				+ "<env:Reason><env:Text xml:lang=\"sk-SK\">" + escape(reason) + "</env:Text></env:Reason>"
				+ "<env:Detail><ekasa:EkasaError xmlns:ekasa=\"" + EkasaRequestChecker.EKASA_NS + "\" EkasaErrorCode=\"" + code + "\"/></env:Detail>"
				+ "</env:Fault></env:Body></env:Envelope>";
	}

	private static void writeSoap(OutputStream out, String status, String xml) throws IOException {
		write(out, status, "application/soap+xml; charset=utf-8", xml);
	}

	private static void writePlain(OutputStream out, String status, String text) throws IOException {
		write(out, status, "text/plain; charset=utf-8", text + "\n");
	}

	private static void write(OutputStream out, String status, String contentType, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		SimpleDateFormat rfc1123 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		rfc1123.setTimeZone(TimeZone.getTimeZone("GMT"));
		String head = "HTTP/1.1 " + status + "\r\n"
				+ "Date: " + rfc1123.format(new Date()) + "\r\n"
				+ "Content-Type: " + contentType + "\r\n"
				+ "Content-Length: " + body.length + "\r\n"
				+ "Connection: close\r\n\r\n";
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		all.write(head.getBytes(StandardCharsets.ISO_8859_1));
		all.write(body);
		out.write(all.toByteArray());
		out.flush();
	}

	/** The request line and headers, up to the empty line; null when the client sent nothing. */
	private static String readHead(InputStream in) throws IOException {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		int last4 = 0;
		while (head.size() < MAX_HEADER) {
			int b = in.read();
			if (b < 0)
				return head.size() == 0 ? null : head.toString(StandardCharsets.ISO_8859_1);
			head.write(b);
			last4 = (last4 << 8) | b;
			// \r\n\r\n ends the header block
			if (last4 == 0x0D0A0D0A)
				return head.toString(StandardCharsets.ISO_8859_1).trim();
		}
		throw new IOException("request header too long");
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private synchronized void log(String line) {
		String stamp = ZonedDateTime.now().withNano(0).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
		System.out.println("eKasa stand-in: " + line);
		try (Writer w = new FileWriter(getRequestLog(), StandardCharsets.UTF_8, true)) {
			w.write(stamp + "\t" + line + "\n");
		} catch (IOException e) {
			System.err.println("eKasa stand-in: cannot write " + getRequestLog() + ": " + e);
		}
	}

	// JKS keeps its keys without PBE ciphers, so it loads whatever providers WSS4J has inserted
	private static KeyStore loadOrCreateIdentity(File file) throws Exception {
		KeyStore ks = KeyStore.getInstance("JKS");
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				ks.load(in, STORE_PASSWORD.toCharArray());
			}
			return ks;
		}
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		KeyPair pair = gen.generateKeyPair();
		X500Name name = new X500Name("CN=localhost, O=eKasa stand-in");
		long now = System.currentTimeMillis();
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 86400000L),
				new Date(now + 10L * 365 * 86400000L), name, pair.getPublic());
		builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
				new GeneralName(GeneralName.iPAddress, "127.0.0.1"), new GeneralName(GeneralName.dNSName, "localhost") }));
		X509Certificate cert = new JcaX509CertificateConverter()
				.getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
		ks.load(null, null);
		ks.setKeyEntry("server", pair.getPrivate(), STORE_PASSWORD.toCharArray(), new Certificate[] { cert });
		try (OutputStream out = new FileOutputStream(file)) {
			ks.store(out, STORE_PASSWORD.toCharArray());
		}
		return ks;
	}

	private void writeTrustStore(File file) throws Exception {
		KeyStore trust = KeyStore.getInstance("JKS");
		trust.load(null, null);
		trust.setCertificateEntry("ekasa-stand-in", identity.getCertificate("server"));
		try (OutputStream out = new FileOutputStream(file)) {
			trust.store(out, STORE_PASSWORD.toCharArray());
		}
	}

	public static void main(String[] args) throws Exception {
		// xmlsec logs through commons-logging; without a log4j set-up it only prints warnings
		System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.NoOpLog");
		Integer port = null;
		File dir = null;
		for (int i = 0; i + 1 < args.length; i += 2) {
			if ("-port".equals(args[i]))
				port = Integer.valueOf(args[i + 1]);
			else if ("-dir".equals(args[i]))
				dir = new File(args[i + 1]);
		}
		if (port == null || dir == null) {
			System.err.println("usage: stubs.ekasa.EkasaServerStub -port <port> -dir <directory>");
			System.exit(2);
		}
		EkasaServerStub stub = new EkasaServerStub(port, dir);
		System.out.println("eKasa stand-in: https://127.0.0.1:" + stub.getPort() + PATH + ", trust store "
				+ stub.getTrustStore().getAbsolutePath() + " (JKS, password " + STORE_PASSWORD + "), log " + stub.getRequestLog().getAbsolutePath());
		stub.acceptor.join();
	}
}
