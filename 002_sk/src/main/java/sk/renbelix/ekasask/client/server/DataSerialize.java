package sk.renbelix.ekasask.client.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * Encodes a string-keyed map of byte arrays. Each entry is a 4-byte little-endian key length, the
 * key in charset, a 4-byte little-endian value length, then the value. Example in an
 * ASCII-compatible charset: key "A" with value "BC" gives 01 00 00 00 41 02 00 00 00 42 43, 11
 * bytes.
 */
public class DataSerialize {
	/** Kódovanie typu znakov, ktoré sa používa na kódovanie uložených dát */
	private Charset charset;
	
	/** Uložené dáta typu key = byte[] */
	private Map<String, byte[]> data = new HashMap<String, byte[]>();

	/**
	 * Nastaví reťazcovú hodnotu dát podľa kľúča
	 * @param key kľúč v mape
	 * @param data dáta na uloženie
	 */
	public void setValue(String key, String data) {
		this.data.put(key, (data == null) ? null : data.getBytes(charset));
	}

	/**
	 * Nastaví bajtovú hodnotu dát podľa kľúča
	 * @param key kľúč v mape
	 * @param data dáta na uloženie
	 */
	public void setValue(String key, byte[] data) {
		this.data.put(key, data);
	}

	/**
	 * Vytvorí serializátor dát
	 * @param charset Kódovanie typu znakov, ktoré sa používa na kódovanie uložených dát
	 * @throws UnsupportedEncodingException
	 */
	public DataSerialize(String charset) throws UnsupportedEncodingException {
		this.charset = Charset.forName(charset);
	}

	/**
	 * Vráti bajtové pole s uloženymi dátami
	 * @return byte[] dáta vo formáte key = byte[]
	 * @throws IOException
	 */
	public byte[] getContent() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ByteBuffer bBuff = ByteBuffer.allocate(4);
		bBuff.order(ByteOrder.LITTLE_ENDIAN);
		
		// HashMap iteration order is unspecified, so entry order in the output is not fixed and
		// readers must go by key.
		for(String key : data.keySet()) {
			byte[] d = key.getBytes(charset);
			int l = d.length; // Dĺžka key
			
			// Ulož dĺžku
			bBuff.clear();
			// The shared buffer is cleared before each putInt. Without that, the second putInt
			// would overflow the 4-byte buffer.
			baos.write(bBuff.putInt(l).array());
			
			// Ulož key
			baos.write(d);
			d = data.get(key);

			// A null value is written with length 0 and reads back as an empty array, not null.
			l = d == null ? 0 : d.length; // Dĺžka data

			// Ulož dĺžku
			bBuff.clear();
			baos.write(bBuff.putInt(l).array());
			
			if(d != null) {
				// Ulož data
				baos.write(d);
			}
		}
		
		return baos.toByteArray();
	}

	/**
	 * Načíta zo vstupného bajtového poľa uložené dáta
	 * @param data uložené dáta vo formáte key = byte[]
	 */
	public void setContent(byte[] data) {
		// Earlier entries are dropped, and a repeated key keeps its last value. Truncated input or
		// a negative length ends in a runtime exception from wrap, new String or arraycopy.
		this.data.clear();
		int pos = 0;
		int dataLength = data.length;
		ByteBuffer bBuff;
		
		for(int l; pos < dataLength; pos += l) {
			// Dĺžka key
			bBuff = ByteBuffer.wrap(data, pos, 4);
			bBuff.order(ByteOrder.LITTLE_ENDIAN);
			l = bBuff.getInt(); pos += 4;

			// Načítaj key
			String key = new String(data, pos, l, charset); pos += l;
			
			// Dĺžka data
			bBuff = ByteBuffer.wrap(data, pos, 4);
			bBuff.order(ByteOrder.LITTLE_ENDIAN);
			l = bBuff.getInt(); pos += 4;

			// Načítaj data
			byte[] value = new byte[l];
			System.arraycopy(data, pos, value, 0, l);
			
			this.data.put(key, value);
		}
	}
	
	/** Vráti reťazcovú hodnotu z nakešovaných dát */
	public String getString(String key) {
		byte[] value = data.get(key);
		if(value != null) {
			return new String(value, charset);
		}
		return null;
	}
	
	/** Vráti bajtové pole hodnotu z nakešovaných dát */
	public byte[] getBytes(String key) {
		return data.get(key);
	}
}
