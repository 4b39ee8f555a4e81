/*
 * Static helpers for a desktop runtime. They build the serial or TCP driver named by a connection
 * string, list serial port names, and open TLS client sockets that check the server's host name.
 * They also read RSA keys from PEM text with Bouncy Castle, decode Base64, register the Bouncy
 * Castle JCA provider, and install an ESC/POS printer renderer. The class holds no state of its
 * own, so no method has to be called before another.
 */
package sk.renbelix.platform.desktop;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyPair;
import java.security.Security;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMDecryptorProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMException;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.util.encoders.Base64;

import root.byte_.ErrorCodeException;
import root.throw_.EscPosRenderer;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.Configuration;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.printer.PrinterRenderer;
import sk.renbelix.ekasask.printer.RendererWorker;

public class DesktopPlatform {
	static {
		LoggerManager.getLogger(DesktopPlatform.class.getName());
	}
	private static Logger logger;

	/**
	 * Initialize
	 */
	public static void Init(int flags , Object... data) {


	}

	/**
	 * Builds the renderer through its factory and hands it to RendererWorker, which other printing
	 * code then reads.
	 */
	public static void CreateAndSetPrinterRendererInstance() throws EKasaException {
		EscPosRenderer.Factory rendererFactory;
		PrinterRenderer renderer = (rendererFactory = new EscPosRenderer.Factory()).createInstance();
		RendererWorker.setPrinterRenderer(renderer);
	}

	public static root.catch_.PhysicalDriver CreatePhysicalDriverInstance(String name) throws ErrorCodeException {
		String [] variables;
		root.catch_.PhysicalDriver returner;
		{
			// split drops trailing empty strings, so the length is zero only when name is made of
			// colons alone.
			if(name.split(":").length == 0)
				throw new ErrorCodeException(5);
	
			variables = name.split(":");
			// Expected form is type:port:setting; variables[2] is passed to Rs232Port.BaudRate.fromString before use.
			if(variables[0].toLowerCase().contains("rs232")) {
				returner = new root.while_.Rs232Port( variables[1], root.while_.Rs232Port.BaudRate.fromString(variables[2]), Configuration.getChduCommunicationTimeout() , Configuration.getRS232WaitForData() );
			}else if(variables[0].toLowerCase().contains("tcp")) {
				// address and port are separated by '|'
				String [] ip_address = variables[1].split("\\|");
				returner = new root.double_.SocketPhysicalDriver(ip_address[0], Integer.parseInt(ip_address[1]), Configuration.getChduCommunicationTimeout() );
			}else throw new ErrorCodeException(5);
		}

		return returner;
	}

	public static File GetDataDirectory() {
		return new File("");
	}

	/**
	 * 
	 * @param name connection type
	 */
	public static String [] getAvailableConnectionPorts(String name) {
		{
			// Only serial connections have ports to enumerate, so any other type gets an empty
			// array rather than null.
			if(name.toLowerCase().contains("rs232")) {
				return root.while_.Rs232Port.getPortNames();
			}else return new String[0];
		}
	}

	public static SSLSocket CreateSSLSocket(String address, int port, int timeout) throws IOException {
		SSLSocketFactory factory;
		{
			// Name resolution happens here, so the connect timeout below does not bound it.
			InetAddress dest = InetAddress.getByName(address);
	
			SSLSocket sslSock;
	
			{
				factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
				// The socket is created unconnected so that its SSL parameters can be set before
				// connect starts the session.
				sslSock = (SSLSocket) factory.createSocket();
				SSLParameters params = sslSock.getSSLParameters();
				// With the "HTTPS" algorithm, the JSSE trust check also requires the server
				// certificate to match the host, not just a trusted chain.
				params.setEndpointIdentificationAlgorithm("HTTPS");
				sslSock.setSSLParameters(params);
			}
	
			// The same timeout, in milliseconds, bounds both connect and each later read; zero
			// means wait without limit.
			sslSock.setSoTimeout(timeout);
			sslSock.connect(new InetSocketAddress(dest, port), timeout);
	
			return sslSock;
		}
	}
	
	/**
	 * Wraps an already connected socket in TLS using the default factory. When sload is true,
	 * closing the TLS socket also closes the underlying socket.
	 */
	public static SSLSocket CreateSSLSocket(Socket socket, String dest_address, int dest_port, boolean sload) throws IOException  {
		SSLSocketFactory factory;
	
		SSLSocket sslSock;
		{
			factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
			// dest_address is the host name that the HTTPS endpoint check compares with the server
			// certificate.
			sslSock = (SSLSocket) factory.createSocket(socket, dest_address, dest_port, sload);
			SSLParameters params = sslSock.getSSLParameters();
			params.setEndpointIdentificationAlgorithm("HTTPS");
			sslSock.setSSLParameters(params);
		}
		return sslSock;
	}

	public static RSAPublicKey ParsePublicKey(String def) throws IOException {
		{
            Reader r = new BufferedReader(new StringReader(def));
            PEMParser pr = new PEMParser(r);
            try
            {
                // Expects a PEM "PUBLIC KEY" block. The cast below throws ClassCastException if
                // the key is not RSA.
                SubjectPublicKeyInfo ki = SubjectPublicKeyInfo
                        .getInstance(pr.readObject());

                JcaPEMKeyConverter crypto;
                return (RSAPublicKey) (crypto = new JcaPEMKeyConverter()).getPublicKey(ki);
            }
            catch(PEMException e)
            {
            	throw e;
            }
            finally
            {
                // Closing the parser also closes the string readers under it.
                pr.close();
            }
		}
	}
	
	public static RSAPrivateKey ParsePrivateKey(String def, String pass) throws IOException{
        JcaPEMKeyConverter converter;
		PEMDecryptorProvider decProv;
		Reader r;

		converter = new JcaPEMKeyConverter();
		// The password is only used for an encrypted key, but toCharArray runs every time, so pass
		// must not be null.
		decProv = new JcePEMDecryptorProviderBuilder().build(pass.toCharArray());
		r = new BufferedReader(new StringReader(def));

         PEMParser pr = new PEMParser(r);
         try
         {
             // Only the first PEM object is read. Any object other than an OpenSSL key pair, plain
             // or encrypted, ends in the IOException below.
             Object o = pr.readObject();

             if (o instanceof PEMKeyPair || o instanceof PEMEncryptedKeyPair)
             {
                 KeyPair kp = o instanceof PEMEncryptedKeyPair
                         ? converter.getKeyPair(((PEMEncryptedKeyPair)o).decryptKeyPair(decProv) )
                         : converter.getKeyPair((PEMKeyPair)o);

                 return (RSAPrivateKey)kp.getPrivate();
             }
             else throw new IOException("Didn't find OpenSSL key");
         }
         finally
         {
             pr.close();
         }
	}

	public static byte[] Base64Decode(String qr_code) {
		return Base64.decode(qr_code);
	}

	public static void AddCryptoProvider() {
		// addProvider appends at the lowest priority. If a provider with the same name is already
		// installed, it returns -1 and changes nothing, so repeated calls are harmless.
		Security.addProvider(new BouncyCastleProvider());		
	}
}
