package sk.renbelix.ekasask.client.utils;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Stahovanie suborov aktualizacie zo servera cez HTTP (pri FTP bez kontroly stavoveho kodu)
 */
public class HTTP {

	private static final int TIMEOUT = 30000;

	/**
	 * Nacita textovy subor (UTF-8) zo zadanej adresy
	 */
	public static String loadInfo(URL url) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(url, out);
		// Decoded as UTF-8 whatever charset the server states.
		return new String(out.toByteArray(), "UTF-8");
	}

	/**
	 * Skopiruje subor zo zadanej adresy do lokalneho suboru path
	 */
	public static void copyRemoteFile(URL url, String path) throws IOException {
		// The target file is created or truncated before the download, so a failed download leaves
		// it partial or empty.
		OutputStream out = new FileOutputStream(path);
		try {
			copy(url, out);
		} finally {
			out.close();
		}
	}

	private static void copy(URL url, OutputStream out) throws IOException {
		URLConnection conn = url.openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		// Only HTTP connections have a status code to check. Other protocols, such as FTP, go
		// straight to reading.
		if (conn instanceof HttpURLConnection) {
			int code = ((HttpURLConnection) conn).getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				// Any code other than 200 fails here, so an error page is never returned or saved.
				throw new IOException("HTTP " + code + ": " + url);
			}
		}
		InputStream in = conn.getInputStream();
		try {
			in.transferTo(out);
		} finally {
			in.close();
		}
	}
}
