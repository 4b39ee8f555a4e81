package sk.renbelix.ekasask.client.packet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Spolocny zaklad balikov medzi klientom a serverom.
 * 
 * Parametre balika su dvojice nazov = hodnota (text). Na linke su zapisane za sebou ako
 * dlzka nazvu [4 B, LE], nazov, dlzka hodnoty [4 B, LE], hodnota (UTF-8), rovnako ako
 * v DataSerialize. Hodnota null sa zapise s dlzkou 0 a precita sa ako prazdny retazec.
 */
public abstract class AbstractPacket {

	/** Kodovanie textov v baliku */
	protected static final Charset CHARSET = StandardCharsets.UTF_8;

	/** ID PP EKK, ktoremu je balik urceny */
	protected long ppekkId;

	/** Triedy, ktore nesu serializovane data balikov (mapy cislo -> text alebo bajty); ostatne sa odmietnu */
	private static final ObjectInputFilter OBJECT_FILTER = ObjectInputFilter.Config.createFilter(
			"java.util.HashMap;java.util.Map$Entry;java.lang.Integer;java.lang.Number;java.lang.String;!*");

	/** Parametre balika */
	protected Map<String, String> data = new LinkedHashMap<String, String>();

	protected AbstractPacket(long ppekkId) {
		this.ppekkId = ppekkId;
	}

	public long getPpekkId() {
		return ppekkId;
	}

	/**
	 * Identifikator prikazu, MSB + LSB
	 */
	public abstract byte[] getCommand();

	/**
	 * Zapise parametre balika do binarneho tvaru
	 */
	public byte[] serializeParam() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		for (Map.Entry<String, String> e : data.entrySet()) {
			byte[] key = e.getKey().getBytes(CHARSET);
			byte[] value = e.getValue() == null ? new byte[0] : e.getValue().getBytes(CHARSET);
			baos.write(intLE(key.length), 0, 4);
			baos.write(key, 0, key.length);
			baos.write(intLE(value.length), 0, 4);
			baos.write(value, 0, value.length);
		}
		return baos.toByteArray();
	}

	/**
	 * Nacita parametre balika z binarneho tvaru. Precitane hodnoty prepisu predvolene, ostatne
	 * zostanu. Neuplny zaznam na konci sa ignoruje.
	 */
	public void deserializeParam(byte[] param) {
		if (param == null) {
			return;
		}
		int pos = 0;
		while (pos + 4 <= param.length) {
			int l = readIntLE(param, pos);
			pos += 4;
			if (l < 0 || pos + l + 4 > param.length) {
				break;
			}
			String key = new String(param, pos, l, CHARSET);
			pos += l;
			l = readIntLE(param, pos);
			pos += 4;
			if (l < 0 || pos + l > param.length) {
				break;
			}
			data.put(key, new String(param, pos, l, CHARSET));
			pos += l;
		}
	}

	/**
	 * Java serializacia objektu (napr. mapy s datami z CHDU) do pola bajtov
	 */
	public static byte[] serializeObject(Object object) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(baos);
		oos.writeObject(object);
		oos.close();
		return baos.toByteArray();
	}

	/**
	 * Opak k serializeObject, prijme len triedy z OBJECT_FILTER
	 */
	public static Object deserializeObject(byte[] data) throws IOException, ClassNotFoundException {
		ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));
		ois.setObjectInputFilter(OBJECT_FILTER);
		try {
			return ois.readObject();
		} finally {
			ois.close();
		}
	}

	private static byte[] intLE(int value) {
		return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
	}

	private static int readIntLE(byte[] b, int pos) {
		return ByteBuffer.wrap(b, pos, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
	}
}
