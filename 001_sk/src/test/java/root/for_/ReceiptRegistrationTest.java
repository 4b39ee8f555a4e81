/*
 * Tests that a receipt and a location registration reach a local eKasa server over TLS, signed
 * with a certificate this class generates, and that the answer is parsed into status, HTTP code,
 * receipt id and error fields. The server, the saved default SSLContext and the SignatureConfig
 * are static and built once in start, and every test uses the same three. stop puts the previous
 * default SSLContext back before closing the server. The second receipt test reads the server's
 * request log, so that log is part of what the tests check.
 */
package root.for_;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import root.do_.SignatureConfig;
import root.if_.LocationRegistration;
import sk.renbelix.ekasask.command.Location;
import stubs.ekasa.EkasaServerStub;

/**
 * Registering a receipt with the eKasa server: the core builds, signs (PKP, OKP, WS-Security) and
 * sends the request and parses the answer; the eKasa stand-in checks it and gives the UID.
 */
public class ReceiptRegistrationTest {

	/**
	 * Must equal the DIC inside the certificate's CN; the refusal test sends another DIC to get
	 * error -101 back.
	 */
	private static final String DIC = "1234567890";
	/**
	 * Used both in the certificate's CN and as the cash register code of every request.
	 */
	private static final String DKP = "88812345678900001";
	/**
	 * Alias and password are used to store the key entry and again by SignatureConfig to read it
	 * back, so each must match in both places.
	 */
	private static final String ALIAS = "pokladnica";
	private static final String PASSWORD = "test1234";

	/**
	 * A class rule, so the folder lives as long as the server that writes its files, including the
	 * request log, into it.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static EkasaServerStub server;
	private static SSLContext previousDefault;
	private static SignatureConfig config;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 is passed here, and the port actually used is read back through getPort when the
		// config is built.
		server = new EkasaServerStub(0, tmp.newFolder("ekasa"));
		// setDefault changes the context for the whole JVM, so the old one is saved here for stop
		// to restore.
		previousDefault = SSLContext.getDefault();
		SSLContext.setDefault(server.clientSslContext());
		KeyStore identity = KeyStore.getInstance("PKCS12");
		identity.load(new ByteArrayInputStream(signingIdentity()), PASSWORD.toCharArray());
		// The server port is passed as a string beside the host and service path.
		config = new SignatureConfig(identity, ALIAS, PASSWORD, "ABCDEF0123456789ABCDEF0123456789ABCDEF01",
				"127.0.0.1/mdu/soap/services/v2", String.valueOf(server.getPort()));
	}

	@AfterClass
	public static void stop() throws Exception {
		// The default is restored before the server closes, so other tests in the same JVM do not
		// keep this server's client context.
		SSLContext.setDefault(previousDefault);
		server.close();
	}

	/** The cash register's certificate CN=VATSK-DIC POKLADNICA DKP in a PKCS#12 with the legacy algorithms (see README). */
	private static byte[] signingIdentity() throws Exception {
		// A fresh 2048-bit RSA key is made on every run, so no key material is stored with the
		// tests.
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		KeyPair pair = gen.generateKeyPair();
		// Subject and issuer are the same name, which makes the certificate self-signed.
		X500Name name = new X500Name("CN=VATSK-" + DIC + " POKLADNICA " + DKP);
		long now = System.currentTimeMillis();
		// The serial is the current time in milliseconds; 86400000 ms is one day, so the
		// certificate is valid from a day ago until 365 days ahead.
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
				BigInteger.valueOf(now), new Date(now - 86400000L), new Date(now + 86400000L * 365), name, pair.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
		// setProperty returns the previous value, or null if there was none, and the finally block
		// uses it to undo the change.
		String legacy = System.setProperty("keystore.pkcs12.legacy", "");
		try {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			// Loading with a null stream creates an empty keystore that can take the key entry.
			ks.load(null, null);
			ks.setKeyEntry(ALIAS, pair.getPrivate(), PASSWORD.toCharArray(), new Certificate[] { cert });
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ks.store(out, PASSWORD.toCharArray());
			return out.toByteArray();
		} finally {
			// A null previous value means the property was unset, so it is cleared rather than set
			// back.
			if (legacy == null)
				System.clearProperty("keystore.pkcs12.legacy");
			else
				System.setProperty("keystore.pkcs12.legacy", legacy);
		}
	}

	/**
	 * Builds a receipt of one item whose price, 12.50 with quantity 1.0000, equals the receipt
	 * amount. The dic parameter lets the refusal test send a DIC that the certificate does not
	 * carry, and sendingCount marks a resend.
	 */
	private static EkasaReceipt receipt(String dic, int sendingCount) {
		EkasaReceipt r = new EkasaReceipt();
		r.amount = "12.50";
		r.issueDate = "2026-12-14T05:00:00+01:00";
		r.createDate = "2026-12-14T05:00:00+01:00";
		r.receiptNumber = "7";
		r.dic = dic;
		r.cashRegisterCode = DKP;
		r.paragon = "false";
		r.receiptType = "PD";
		r.sendingCount = String.valueOf(sendingCount);
		r.exception = "false";
		r.items = new ArrayList<>();
		// Item is an inner class, so it is created through the receipt it belongs to.
		EkasaReceipt.Item item = r.new Item();
		item.itemType = "K";
		item.name = "Chlieb";
		item.price = "12.50";
		item.quantity = "1.0000";
		item.vatRate = "20.00";
		r.items.add(item);
		return r;
	}

	@Test
	public void receiptIsRegisteredAndKeepsItsUidWhenSentAgain() throws Exception {
		EkasaReceipt.Info first = (EkasaReceipt.Info) receipt(DIC, 1).sign(config);
		assertEquals("success", first.status);
		assertEquals(Integer.valueOf(200), first.httpCode);
		// The id must be "O-" followed by 32 uppercase hex digits; the id itself is the failure
		// message.
		assertTrue(first.id, first.id.matches("O-[0-9A-F]{32}"));
		assertTrue(first.response.startsWith("<?xml version=\"1.0\" encoding=\"utf-8\" ?>"));

		// Same receipt content sent again with SendingCount 2; the server must answer with the id
		// it gave the first time.
		EkasaReceipt.Info again = (EkasaReceipt.Info) receipt(DIC, 2).sign(config);
		assertEquals("success", again.status);
		assertEquals(first.id, again.id);

		List<String> registered = new ArrayList<>();
		// Log lines are tab-separated, with the request type and then the id. Exactly two must
		// match this id, and the second must carry SendingCount=2.
		for (String line : Files.readAllLines(server.getRequestLog().toPath(), StandardCharsets.UTF_8))
			if (line.contains("\tRECEIPT\t" + first.id + "\t"))
				registered.add(line);
		assertEquals(2, registered.size());
		assertTrue(registered.get(1), registered.get(1).contains("SendingCount=2"));
	}

	@Test
	public void refusedReceiptGivesTheServersCodeAndReason() throws Exception {
		// 1111111111 differs from the DIC in the certificate, so the server refuses the receipt.
		EkasaReceipt.Info refused = (EkasaReceipt.Info) receipt("1111111111", 1).sign(config);
		assertEquals("fail", refused.status);
		assertEquals(Integer.valueOf(500), refused.httpCode);
		assertEquals("-101", refused.errorCode);
		assertEquals("DIC v sprave sa nezhoduje s DIC v certifikate", refused.errorResponse);
		assertNull(refused.id);
	}

	@Test
	public void locationBuiltByTheCommandIsRegistered() throws Exception {
		Date created = new Date();
		Location command = Location.getInstance();
		command.setCreateDate(created);
		command.setAddress("Hlavna", "12", "345", "Bratislava", "81101");
		LocationRegistration location = (LocationRegistration) command.toMessage(null);
		// what EKasaServer.sendToServer adds before it signs and sends
		location.sendingCount = "1";
		location.dic = DIC;
		location.cashRegisterCode = DKP;
		// Sent through the same sign path as a receipt, but the answer comes back as a
		// LocationRegistration.Reply.
		LocationRegistration.Reply reply = (LocationRegistration.Reply) location.sign(config);
		assertEquals("success", reply.status);
		assertEquals(Integer.valueOf(200), reply.getHttpCode());
		String sent = reply.getRequest();
		// The sent request must carry the create date exactly as ReceiptXml.formatDateTime writes
		// it.
		assertTrue(sent, sent.contains("CreateDate=\"" + ReceiptXml.formatDateTime(created) + "\""));
		// The setAddress arguments map to StreetName, BuildingNumber, PropertyRegistrationNumber,
		// Municipality and PostalCode in that order, while the request writes the attributes
		// alphabetically.
		assertTrue(sent, sent.contains("<v2:PhysicalAddress BuildingNumber=\"12\" Municipality=\"Bratislava\" "
				+ "PostalCode=\"81101\" PropertyRegistrationNumber=\"345\" StreetName=\"Hlavna\"/>"));
	}
}
