/*
 * Response packet that carries four optional maps from integer keys to byte arrays. Each map is
 * stored in the inherited string parameter map as Base64 text of the object that AbstractPacket
 * serializes. Setters turn a map into that text and getters turn it back. An empty string stands
 * for "no map" in both directions, so setting null reads back as null. Instances come from
 * getInstance, either blank or filled from received bytes through deserializeParam.
 */
package sk.renbelix.ekasask.client.packet;

import com.sun.org.apache.xerces.internal.impl.dv.util.Base64;

import java.io.IOException;
import java.util.Map;

public class LoadPacketFromChduResponse extends AbstractPacketResponse {
	/**
	 * Two-byte command code that getCommand returns to identify this packet type.
	 */
	public static final byte[] COMMAND = {0x01, 0x10};
	public static final String PARAMETER_REQUEST = "Request";
	public static final String PARAMETER_RESPONSE = "Response";
	public static final String PARAMETER_STATUS = "Status";
	public static final String PARAMETER_LPT = "Lpt";
	
	/**
	 * Seeds all four parameters with an empty string, which every getter reads as no map, so a
	 * fresh response yields null from each getter.
	 */
	protected LoadPacketFromChduResponse(long ppekkId) {
		super(ppekkId);
		data.put(PARAMETER_REQUEST, "");
		data.put(PARAMETER_RESPONSE, "");
		data.put(PARAMETER_STATUS, "");
		data.put(PARAMETER_LPT, "");
	}

	public static LoadPacketFromChduResponse getInstance(long ppekkId) {
		return new LoadPacketFromChduResponse(ppekkId);
	}
	
	public static LoadPacketFromChduResponse getInstance(long ppekkId, byte[] data) {
		LoadPacketFromChduResponse r = new LoadPacketFromChduResponse(ppekkId);
		r.deserializeParam(data);
		return r; 
	}
	
	/**
	 * A null map stores an empty string rather than null. Any other map is serialized and then
	 * Base64-encoded. If serialization throws IOException, the put never runs and the earlier
	 * value stays.
	 */
	public void setRequest(Map<Integer, byte[]> data) throws IOException {
		if(data == null) this.data.put(PARAMETER_REQUEST, "");
		else this.data.put(PARAMETER_REQUEST, Base64.encode(AbstractPacket.serializeObject(data)));
	}
	
	public void setResponse(Map<Integer, byte[]> data) throws IOException {
		if(data == null) this.data.put(PARAMETER_RESPONSE, "");
		else this.data.put(PARAMETER_RESPONSE, Base64.encode(AbstractPacket.serializeObject(data)));
	}
	
	public void setStatus(Map<Integer, byte[]> data) throws IOException {
		if(data == null) this.data.put(PARAMETER_STATUS, "");
		else this.data.put(PARAMETER_STATUS, Base64.encode(AbstractPacket.serializeObject(data)));
	}
	
	public void setLpt(Map<Integer, byte[]> data) throws IOException {
		if(data == null) this.data.put(PARAMETER_LPT, "");
		else this.data.put(PARAMETER_LPT, Base64.encode(AbstractPacket.serializeObject(data)));
	}
	
	@SuppressWarnings("unchecked")
	public Map<Integer, byte[]> getRequest() throws ClassNotFoundException, IOException {
		// Null and empty both give null. Any other value is Base64-decoded and deserialized, and
		// the unchecked cast assumes the stored object was a Map<Integer, byte[]>.
		if(data.get(PARAMETER_REQUEST) == null || data.get(PARAMETER_REQUEST).equals("")) return null;
		else return (Map<Integer, byte[]>) AbstractPacket.deserializeObject(Base64.decode(data.get(PARAMETER_REQUEST)));
	}
	
	@SuppressWarnings("unchecked")
	public Map<Integer, byte[]> getResponse() throws ClassNotFoundException, IOException {
		if(data.get(PARAMETER_RESPONSE) == null || data.get(PARAMETER_RESPONSE).equals("")) return null;
		else return (Map<Integer, byte[]>) AbstractPacket.deserializeObject(Base64.decode(data.get(PARAMETER_RESPONSE)));
	}
	
	@SuppressWarnings("unchecked")
	public Map<Integer, byte[]> getStatus() throws ClassNotFoundException, IOException {
		if(data.get(PARAMETER_STATUS) == null || data.get(PARAMETER_STATUS).equals("")) return null;
		else return (Map<Integer, byte[]>) AbstractPacket.deserializeObject(Base64.decode(data.get(PARAMETER_STATUS)));
	}
	
	@SuppressWarnings("unchecked")
	public Map<Integer, byte[]> getLpt() throws ClassNotFoundException, IOException {
		if(data.get(PARAMETER_LPT) == null || data.get(PARAMETER_LPT).equals("")) return null;
		else return (Map<Integer, byte[]>) AbstractPacket.deserializeObject(Base64.decode(data.get(PARAMETER_LPT)));
	}
	
	@Override
	public byte[] getCommand() {
		return COMMAND;
	}
}
