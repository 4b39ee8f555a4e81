/*
 * toString writes the object with Java serialization and encodes the bytes as Base64 text, and
 * fromString reverses both steps into a new object.
 */
package sk.renbelix.ekasask.fm.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Stores a serializable object as text (Java serialization, Base64) and reads it back.
 */
public final class SerializationUtility {

	private SerializationUtility() {
	}

	public static String toString(Serializable object) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Closing the stream inside the try flushes its buffered bytes into baos before
		// toByteArray reads them.
		try (ObjectOutputStream oos = new ObjectOutputStream(baos)) {
			oos.writeObject(object);
		}
		return java.util.Base64.getEncoder().encodeToString(baos.toByteArray());
	}

	public static Object fromString(String text) throws IOException, ClassNotFoundException {
		// Text that is not valid Base64 throws IllegalArgumentException here, not IOException.
		byte[] data = java.util.Base64.getDecoder().decode(text);
		try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data))) {
			// The result is a plain Object that the caller must cast. ClassNotFoundException is
			// thrown when the stored class is not on the classpath.
			return ois.readObject();
		}
	}
}
