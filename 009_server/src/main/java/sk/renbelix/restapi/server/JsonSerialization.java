/*
 * Wraps one Gson set up for the server's JSON: dates use a fixed ISO-like pattern, and byte arrays
 * go out as arrays of unsigned numbers rather than Gson's signed values.
 */
package sk.renbelix.restapi.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class JsonSerialization {
	private Gson gson;
	
	public JsonSerialization() {
		gson = new GsonBuilder()
	    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
	    .registerTypeAdapter(byte[].class, new ByteArrayUnsignedTypeAdapter())
	    .create();
	}
	
	public String toJson(Object obj) {
	    return gson.toJson(obj);
	}
	
	public <T> T fromJson(JsonObject json, Class<T> classOfT) {
		return gson.fromJson(json, classOfT);
	}
	
	public <T> T fromJson(String json, Class<T> classOfT) {
		return gson.fromJson(json, classOfT);
	}
	
	/**
	 * Maps byte[] to and from a JSON array of numbers, one element per byte.
	 */
	public class ByteArrayUnsignedTypeAdapter implements
		JsonSerializer<byte[]>, JsonDeserializer<byte[]> {

		@Override
		public byte[] deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
			
			JsonArray array = json.getAsJsonArray();
			int length = array.size();
			byte[] data = new byte[length];
			
			for (int i = 0; i < length; i++) {				
				int value = array.get(i).getAsInt();
				// Narrowing keeps the low 8 bits, so 200 becomes -56 and 256 becomes 0; a
				// non-numeric element makes getAsInt throw.
				data[i] = (byte)value;
			}
			
			return data;
		}

		@Override
		public JsonElement serialize(byte[] src, Type typeOfSrc, JsonSerializationContext context) {
			JsonArray array = new JsonArray();
			
			for (int i = 0; i < src.length; i++) {
				// Masking with 0xFF turns the signed byte -56 back into 200, so output stays
				// within 0 to 255.
				array.add(src[i] & 0xFF);
			}
			
			return array;			
		}
	}
}
