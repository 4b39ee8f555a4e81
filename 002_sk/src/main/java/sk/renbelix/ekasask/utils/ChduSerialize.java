/*
 * Keeps a map from string keys to byte values and converts it to and from a flat binary form. Each
 * entry is written as a 4-byte little-endian key length, the key bytes in the chosen charset, a
 * 4-byte little-endian value length, and then the value bytes. String values are encoded with the
 * same charset when set and decoded with it when read, so writer and reader must agree on that
 * charset. setContent replaces the whole map with the entries it parses.
 */
package sk.renbelix.ekasask.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

public class ChduSerialize {
	private Charset charset;
	private Map<String, byte[]> data = new HashMap<String, byte[]> ();

	public void setValue (String key, String data) {
		this.data.put(key, data.getBytes(charset));
	}
	
	/**
	 * The array is stored as given, so later changes made by the caller show up in getContent and
	 * getBytes.
	 */
	public void setValue (String key, byte[] data) {
		this.data.put(key, data);
	}
	
	public ChduSerialize (String charset) throws UnsupportedEncodingException {
		this.charset = Charset.forName(charset);
	}

	/**
	 * Serialize Hashmap data to bytearray
	 */
	public byte [] getContent () throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ByteBuffer bBuff = ByteBuffer.allocate(4);
		bBuff.order (ByteOrder.LITTLE_ENDIAN);
		// Entries are written in HashMap iteration order, not sorted by key. For key ab with a
		// 3-byte value, the entry is 02 00 00 00, the two key bytes, 03 00 00 00, and the three
		// value bytes.
		for (String key : data.keySet()) {
			byte [] keyBytes = key.getBytes (charset);
			int keyLength = keyBytes.length;
			// clear resets the shared 4-byte buffer so each putInt writes at index 0. Without it,
			// the second putInt would overflow the buffer.
			bBuff.clear();
			baos.write(bBuff.putInt(keyLength).array());		// 4-byte little-endian key length
			baos.write(keyBytes);								// key
			byte [] valueBytes = data.get(key);
			int valueLength = valueBytes.length;
			bBuff.clear();
			baos.write(bBuff.putInt(valueLength).array());		// 4 byte little-endian value length
			baos.write(valueBytes);
		}
		return baos.toByteArray();
	}

	/**
	 * Deserialize data hashmap from byte array
	 */
	public void setContent (byte [] data) {
		// Read lengths are used as they are. If the array is truncated or a length is too large,
		// wrap, new String or arraycopy throws an index exception, leaving the map cleared and
		// possibly partly filled. A repeated key keeps its last value.
		this.data.clear();
		ByteBuffer bBuff;
		int l;
		int dataLength = data.length;
		for (int pos = 0; pos < dataLength; ) {
			bBuff = ByteBuffer.wrap(data, pos, 4);		// nacitaj 4 byty length
			bBuff.order(ByteOrder.LITTLE_ENDIAN);
			l = bBuff.getInt();
			pos += 4;
			String key = new String (data, pos, l, charset);
			pos += l;
			bBuff = ByteBuffer.wrap(data, pos, 4);		// nacitaj 4 byty length
			bBuff.order(ByteOrder.LITTLE_ENDIAN);
			l = bBuff.getInt();
			pos += 4;
			byte [] value = new byte [l];
			System.arraycopy(data, pos, value, 0, l);
			this.data.put (key, value);
			pos += l;
		}
	}

	/**
	 * A missing key gives null here, and getBytes then gives null too. getBytes returns the stored
	 * array itself.
	 */
	public String getString (String key) {
		if (data.containsKey(key)) {
			return new String (data.get(key), charset);
		}
		return null;
	}
	
	public byte [] getBytes (String key) {
		return data.get(key);
	}
}
