package sk.renbelix.ekasask.client.packet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

import sk.renbelix.ekasask.client.server.DataSerialize;

/**
 * Encoding of the client packets' parameters (the data part of a frame) and the rules the
 * responses read back from it.
 */
public class PacketEncodingTest {

	/** The data part is keyLen[4 LE] key valLen[4 LE] value, UTF-8, as DataSerialize reads it. */
	@Test
	public void parametersAreWrittenInTheDataSerializeLayout() throws Exception {
		GetChduStateResponse r = GetChduStateResponse.getInstance(3);
		r.setTransactionId("Žilina-č.7");
		byte[] bytes = r.serializeParam();

		DataSerialize ds = new DataSerialize("UTF-8");
		ds.setContent(bytes);
		assertEquals("Žilina-č.7", ds.getString(GetChduStateResponse.PARAMETER_TRANSACTION_ID));
		assertEquals("0", ds.getString("ErrorCode"));
		// null is written with length 0
		assertEquals("", ds.getString("ErrorCodeEKasa"));

		// first entry byte for byte: "ErrorCode" = "0"
		byte[] first = Arrays.copyOf(bytes, 4 + 9 + 4 + 1);
		assertArrayEquals(new byte[] { 9, 0, 0, 0, 'E', 'r', 'r', 'o', 'r', 'C', 'o', 'd', 'e', 1, 0, 0, 0, '0' }, first);
	}

	/** What the server sets arrives at the client unchanged, every field under its own key. */
	@Test
	public void responseRoundTripKeepsEveryField() throws Exception {
		GetChduStateResponse sent = GetChduStateResponse.getInstance(1);
		sent.setConnected(true);
		sent.setReceived(true);
		sent.setProxy(false);
		sent.setTransactionId("20241231");
		sent.setAlertAuth("OK");
		sent.setAlertChduSpace("NEAR_END");
		sent.setAlertChduExpiration("EXPIRED");

		GetChduStateResponse got = GetChduStateResponse.getInstance(1, sent.serializeParam());
		assertTrue(got.isConnected());
		assertTrue(got.isReceived());
		assertFalse(got.isTransmitted());
		assertFalse(got.isProxy());
		assertEquals("20241231", got.getTransactionId());
		assertEquals("OK", got.getAlertAuth());
		assertEquals("NEAR_END", got.getAlertChduSpace());
		assertEquals("EXPIRED", got.getAlertChduExpiration());
		assertEquals(0L, got.getErrorCode());

		Calendar c = Calendar.getInstance();
		c.set(2027, Calendar.MARCH, 5, 14, 30, 0);
		c.set(Calendar.MILLISECOND, 0);
		GetCertificateValidResponse cert = GetCertificateValidResponse.getInstance(1);
		cert.setCertificateValid(c.getTime());
		assertEquals(c.getTime(), GetCertificateValidResponse.getInstance(1, cert.serializeParam()).getCertificateValid());
		assertNull(GetCertificateValidResponse.getInstance(1, GetCertificateValidResponse.getInstance(1).serializeParam()).getCertificateValid());
	}

	/** Error codes: an eKasa error carries its own code; a missing code is never read as success. */
	@Test
	public void errorCodes() throws Exception {
		CfgQuorionBridgeResponse r = CfgQuorionBridgeResponse.getInstance(2);
		r.setErrorCode(3L);
		r.setErrorCodeEkasa(-1111111L);
		CfgQuorionBridgeResponse got = CfgQuorionBridgeResponse.getInstance(2, r.serializeParam());
		assertEquals(3L, got.getErrorCode());
		assertEquals(-1111111L, got.getErrorCodeEkasa());

		// ok response: the unset eKasa code (sent as empty) reads 0
		assertEquals(0L, CfgQuorionBridgeResponse.getInstance(2, CfgQuorionBridgeResponse.getInstance(2).serializeParam()).getErrorCodeEkasa());

		// a response whose data has no ErrorCode (SetProxyResponse presets none)
		GetSwIdResponse noCode = GetSwIdResponse.getInstance(2, new byte[0]);
		noCode.data.remove("ErrorCode");
		assertEquals(1L, noCode.getErrorCode());
	}

	/** A cut-off frame keeps the complete entries and ignores the broken tail. */
	@Test
	public void truncatedDataKeepsCompleteEntries() throws Exception {
		GetChduStateResponse sent = GetChduStateResponse.getInstance(1);
		sent.setErrorCode(2L);
		sent.setConnected(true);
		byte[] all = sent.serializeParam();
		// ErrorCode is the first entry; cut in the middle of the second one
		byte[] cut = Arrays.copyOf(all, 4 + 9 + 4 + 1 + 6);
		GetChduStateResponse got = GetChduStateResponse.getInstance(1, cut);
		assertEquals(2L, got.getErrorCode());
		assertFalse(got.isConnected());
	}

	/** CHDU packet maps travel as Java-serialised, Base64-encoded values. */
	@Test
	public void chduPacketMapsRoundTrip() throws Exception {
		Map<Integer, byte[]> request = new LinkedHashMap<Integer, byte[]>();
		request.put(0, new byte[] { 1, 2, 3, (byte) 0xFF });
		request.put(7, new byte[0]);
		LoadPacketFromChduResponse sent = LoadPacketFromChduResponse.getInstance(1);
		sent.setRequest(request);
		sent.setLpt(null);

		LoadPacketFromChduResponse got = LoadPacketFromChduResponse.getInstance(1, sent.serializeParam());
		Map<Integer, byte[]> back = got.getRequest();
		assertEquals(2, back.size());
		assertArrayEquals(new byte[] { 1, 2, 3, (byte) 0xFF }, back.get(0));
		assertArrayEquals(new byte[0], back.get(7));
		assertNull(got.getLpt());
		assertNull(got.getResponse());
	}
}
