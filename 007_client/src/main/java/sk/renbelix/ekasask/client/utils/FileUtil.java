package sk.renbelix.ekasask.client.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Praca so subormi
 */
public class FileUtil {

	/**
	 * Nacita cely obsah suboru
	 */
	public static byte[] getBytesFromFile(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}
}
