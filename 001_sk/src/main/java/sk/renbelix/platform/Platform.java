/*
 * Routes each platform service to the Android or the desktop implementation, so callers use one
 * set of static methods. Every method reads the java.specification.vendor system property at call
 * time. It picks the Android class when the upper-cased value contains ANDROID, and the desktop
 * class otherwise. No state is kept here; Init must come first on Android, because there
 * GetDataDirectory and the RS232 driver read the Context that init stores.
 */
package sk.renbelix.platform;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import javax.net.ssl.SSLSocket;

import root.byte_.ErrorCodeException;
import root.catch_.PhysicalDriver;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.platform.android.AndroidPlatform;
import sk.renbelix.platform.desktop.DesktopPlatform;

public class Platform {
	private static Logger logger;

	static {
		LoggerManager.getLogger(Platform.class.getName());
	}

	/**
	 * Passes the arguments through unchanged. The Android side casts the first one to a Context,
	 * and the desktop side also receives a leading 0.
	 */
	public static void Init(Object... objects) {
		if (System.getProperty("java.specification.vendor").toUpperCase().contains("ANDROID")) {
			AndroidPlatform.init(objects);
		} else {
			DesktopPlatform.Init(0, objects);
		}
	}

	public static void CreateAndSetPrinterRendererInstance() throws EKasaException {
		if (System.getProperty("java.specification.vendor").toUpperCase().contains("ANDROID")) {
			AndroidPlatform.createPrinterRendererInstance();
		} else {
			DesktopPlatform.CreateAndSetPrinterRendererInstance();
		}
	}

	/**
	 * Exceptions from the chosen implementation pass through unchanged; on Android an unrecognised
	 * connection type ends in ErrorCodeException(5).
	 */
	public static PhysicalDriver CreatePhysicalDriverInstance(String connectionString) throws ErrorCodeException {
		if (System.getProperty("java.specification.vendor").toUpperCase().contains("ANDROID")) {
			return AndroidPlatform.createPhysicalDriverInstance(connectionString);
		} else {
			return DesktopPlatform.CreatePhysicalDriverInstance(connectionString);
		}
	}

	public static File GetDataDirectory() {
		if (System.getProperty("java.specification.vendor").toUpperCase().contains("ANDROID")) {
			return AndroidPlatform.getDataDirectory();
		} else {
			return DesktopPlatform.GetDataDirectory();
		}
	}

	/**
	 * On Android, types other than rs232 or bt give an empty array, not null.
	 */
	public static String[] getAvailableConnectionPorts(String type) {
		if (System.getProperty("java.specification.vendor").toUpperCase().contains("ANDROID")) {
			return AndroidPlatform.getAvailableConnectionPorts(type);
		} else {
			return DesktopPlatform.getAvailableConnectionPorts(type);
		}
	}

	/**
	 * Both implementations get the same timeout. On Android it bounds both connect and reads, and
	 * the handshake and hostname check finish before the socket is returned.
	 */
	public static SSLSocket createSLLSocket(String address, int port, int timeout)
			throws IOException, KeyManagementException, NoSuchAlgorithmException {
		if (System.getProperty("java.specification.vendor").toUpperCase().contains("ANDROID")) {
			return AndroidPlatform.createSSLSocket(address, port, timeout);
		} else {
			return DesktopPlatform.CreateSSLSocket(address, port, timeout);
		}
	}

	/**
	 * The Android variant takes no autoclose parameter and always wraps the tunnel with autoClose
	 * true, so the flag takes effect only on the desktop path.
	 */
	public static SSLSocket createSLLSocket(Socket tunnel, String url, int port, boolean autoclose)
			throws KeyManagementException, NoSuchAlgorithmException, IOException {
		if (System.getProperty("java.specification.vendor").toUpperCase().contains("ANDROID")) {
			return AndroidPlatform.createSSLSocket(tunnel, url, port);
		} else {
			return DesktopPlatform.CreateSSLSocket(tunnel, url, port, autoclose);
		}
	}

	public static RSAPublicKey parsePublicKey(String pem) throws IOException {
		if (System.getProperty("java.specification.vendor").toUpperCase().contains("ANDROID")) {
			return AndroidPlatform.parsePublicKey(pem);
		} else {
			return DesktopPlatform.ParsePublicKey(pem);
		}
	}

	/**
	 * On Android the password is converted to a char array before the PEM is read, so a null
	 * password throws there even for an unencrypted key.
	 */
	public static RSAPrivateKey parsePrivateKey(String pem, String password) throws IOException {
		if (System.getProperty("java.specification.vendor").toUpperCase().contains("ANDROID")) {
			return AndroidPlatform.parsePrivateKey(pem, password);
		} else {
			return DesktopPlatform.ParsePrivateKey(pem, password);
		}
	}

	/**
	 * On Android the Spongy Castle Base64 decoder does the work.
	 */
	public static byte[] Base64Decode(String data) {
		if (System.getProperty("java.specification.vendor").toUpperCase().contains("ANDROID")) {
			return AndroidPlatform.base64Decode(data);
		} else {
			return DesktopPlatform.Base64Decode(data);
		}
	}

	/**
	 * Security.addProvider ignores a provider whose name is already installed, so repeated calls
	 * on Android register it only once.
	 */
	public static void AddCryptoProvider() {
		if (System.getProperty("java.specification.vendor").toUpperCase().contains("ANDROID")) {
			AndroidPlatform.addCryptoProvider();
		} else {
			DesktopPlatform.AddCryptoProvider();
		}
	}
}
