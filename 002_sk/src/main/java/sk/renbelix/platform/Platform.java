/*
 * Static facade that sends each platform-dependent call to AndroidPlatform or DesktopPlatform.
 * Every method reads the java.specification.vendor system property anew and treats the runtime as
 * Android when the upper-cased value contains "ANDROID". Arguments are passed through unchanged.
 * On Android, Init must run first because the Android side keeps the context it is given; on the
 * desktop, Init does nothing.
 */
package sk.renbelix.platform;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLSocket;

import root.byte_.if_;
import root.class_.do_;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.platform.android.AndroidPlatform;
import sk.renbelix.platform.desktop.DesktopPlatform;

public class Platform {
    private static Logger logger = LoggerManager.getLogger(Platform.class.getName());

    /**
     * Only the Android branch exists. The objects are forwarded as given, and AndroidPlatform.init
     * uses the first one as a Context.
     */
    public static void Init(Object... objects) {
        if (System.getProperty("java.specification.vendor").toUpperCase().contains("ANDROID")) {
            AndroidPlatform.init(objects);
        }
    }

    public static void CreateAndSetPrinterRendererInstance() throws EKasaException {
        if (System.getProperty("java.specification.vendor").toUpperCase().contains("ANDROID")) {
            AndroidPlatform.createPrinterRendererInstance();
        } else {
            DesktopPlatform.CreateAndSetPrinterRendererInstance();
        }
    }

    public static do_ CreatePhysicalDriverInstance(String connectionString) throws if_ {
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

    public static String[] getAvailableConnectionPorts(String type) {
        if (System.getProperty("java.specification.vendor").toUpperCase().contains("ANDROID")) {
            return AndroidPlatform.getAvailableConnectionPorts(type);
        } else {
            return DesktopPlatform.getAvailableConnectionPorts(type);
        }
    }

    public static SSLSocket createSLLSocket(String address, int port, int timeout) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        if (System.getProperty("java.specification.vendor").toUpperCase().contains("ANDROID")) {
            return AndroidPlatform.createSLLSocket(address, port, timeout);
        } else {
            return DesktopPlatform.CreateSSLSocket(address, port, timeout);
        }
    }

    /**
     * The Android path does not receive autoclose and always layers the SSL socket with auto-close
     * on, so closing it closes the tunnel too.
     */
    public static SSLSocket createSLLSocket(Socket tunnel, String url, int port, boolean autoclose) throws KeyManagementException, NoSuchAlgorithmException, IOException {
        if (System.getProperty("java.specification.vendor").toUpperCase().contains("ANDROID")) {
            return AndroidPlatform.createSLLSocket(tunnel, url, port);
        } else {
            return DesktopPlatform.CreateSSLSocket(tunnel, url, port, autoclose);
        }
    }
}
