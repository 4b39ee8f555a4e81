/*
 * Sends a SOAP XML string over TLS by writing a raw HTTP/1.0 POST on a socket, reads the whole
 * reply into one string, and scrapes fields out of it into a response object. The request goes
 * straight to the host, or through an HTTP CONNECT tunnel when a proxy host is configured
 * globally. Host and path are split out of the URL once in the constructor and reused by every
 * send. The receipt and location response objects passed in are filled in place and returned.
 * Replies without an HTTP 200 status line are handed to the globally registered error listener.
 */
package com.briritro.ekasa;

import com.briritro.ekasa.location.Location;
import com.briritro.ekasa.receipt.Receipt;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.Socket;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLSocket;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.platform.Platform;

public class DataSender
{
	private static final Logger logger = LoggerManager.getLogger (DataSender.class.getName ());

	private String 		 URL;
	private String 		 PORT;
	private String 		 PATH;
	private int			 timeout;
	private Receipt.ReceiptResponse      receiptResponse;
	private Location.LocationResponse      locationResponse;

	public DataSender (String url, String port, int timeout, Receipt.ReceiptResponse receiptResponse, Location.LocationResponse locationResponse)
	{
		// Only the exact lowercase scheme prefixes are removed.
		String[] split 	= url.replace ("http://", "").replace ("https://", "").split ("/");
		URL 			= split[0];
		PATH 			= "";
		for (int i = 1; i < split.length; i++)
			PATH 		+= "/" + split[i];
		PORT 			= port;
		this.timeout  	= timeout;
		this.receiptResponse = receiptResponse;
		this.locationResponse = locationResponse;
	}

	private String socketSend (String xmldata) throws IOException
	{
		// The proxy settings come from the global configuration class, not from the Configuration
		// in this package.
		if (sk.renbelix.ekasask.Configuration.getProxyHost () != null)
			return socketSendProxy (xmldata, sk.renbelix.ekasask.Configuration.getProxyHost (), sk.renbelix.ekasask.Configuration.getProxyPort ());

		SSLSocket sock;
		try
		{
			// Any failure creating the socket is wrapped in IOException, so callers handle a
			// single exception type.
			sock = Platform.createSLLSocket (URL, Integer.parseInt (PORT), timeout);
		}
		catch (Exception e)
		{
			throw new IOException (e);
		}
		try
		{
		BufferedWriter wr = new BufferedWriter (new OutputStreamWriter (sock.getOutputStream (), "UTF-8"));

		// With HTTP/1.0 the server closes the connection after responding, which is what lets the
		// read loop below end at end of stream.
		wr.write ("POST " + PATH + " HTTP/1.0\r\n");
		wr.write ("Host: " + URL + "\r\n");
		byte[] b = xmldata.getBytes ("UTF-8");
		// The length is counted in UTF-8 bytes, not characters: "č" is one char but two bytes.
		wr.write ("Content-Length: " + b.length + "\r\n");
		wr.write ("Content-Type: application/soap+xml; charset=\"utf-8\"\r\n");
		wr.write ("\r\n");
		wr.write (xmldata);
		wr.flush ();
		BufferedReader rd = new BufferedReader (new InputStreamReader (sock.getInputStream (), "UTF-8"));
		StringBuilder stringBuilder = new StringBuilder ();
		String line = null;
		// readLine drops the line terminators, so the status line, headers and body end up joined
		// into one string; callers search it by substring.
		while ((line = rd.readLine ()) != null)
		{
			stringBuilder.append (line);
		}
		String retval = stringBuilder.toString ();

		return retval;
		}
		finally
		{
			// The socket is closed in finally whether the exchange succeeds or throws.
			sock.close ();
		}
	}

	/**
	 * Opens a plain socket to the proxy, asks it with CONNECT to reach the target, then layers TLS
	 * over that tunnel and sends the same POST as socketSend.
	 */
	private String socketSendProxy (String xmldata, String tunnelHost, int tunnelPort) throws IOException
	{
		logger.debug ("Sending with tunneling [" + tunnelHost + ":" + tunnelPort + "]");
		Socket tunnel = new Socket (tunnelHost, tunnelPort);
		try
		{
		// The tunnel must be accepted before TLS starts; a non-200 proxy reply throws here and the
		// tunnel is closed by the outer finally.
		doTunnelHandshake (tunnel, URL, Integer.parseInt (PORT));

		SSLSocket sock;
		try
		{
			sock = Platform.createSLLSocket (tunnel, URL, Integer.parseInt (PORT), true);
		}
		catch (Exception e)
		{
			throw new IOException (e);
		}
		try
		{
		// The listener only logs the negotiated cipher suite, session and peer host.
		sock.addHandshakeCompletedListener (new HandshakeCompletedListener ()
		{
			@Override
			public void handshakeCompleted(HandshakeCompletedEvent event) {
				logger.debug ("Handshake finished!" + "\n\t " + "CipherSuite:" + event.getCipherSuite () + "\n" + "\t SessionId " + event.getSession () + "\n" + "\t PeerHost " + event.getSession ().getPeerHost ());
			}
		});

		BufferedWriter wr = new BufferedWriter (new OutputStreamWriter (sock.getOutputStream (), "UTF-8"));

		wr.write ("POST " + PATH + " HTTP/1.0\r\n");
		wr.write ("Host: " + URL + "\r\n");
		byte[] b = xmldata.getBytes ("UTF-8");
		wr.write ("Content-Length: " + b.length + "\r\n");
		wr.write ("Content-Type: application/soap+xml; charset=\"utf-8\"\r\n");
		wr.write ("\r\n");
		wr.write (xmldata);
		wr.flush ();
		BufferedReader rd = new BufferedReader (new InputStreamReader (sock.getInputStream (), "UTF-8"));
		StringBuilder stringBuilder = new StringBuilder ();
		String line = null;
		while ((line = rd.readLine ()) != null)
		{
			stringBuilder.append (line);
		}
		String retval = stringBuilder.toString ();

		return retval;
		}
		finally
		{
			sock.close ();
		}
		}
		finally
		{
			// The tunnel is closed after the inner TLS socket, and also on every exception path.
			tunnel.close ();
		}
	}

	/**
	 * Each field is copied only when its marker appears in the reply, so on reuse a field missing
	 * from the new reply keeps the value from an earlier one.
	 */
	public Receipt.ReceiptResponse sendReceiptData (String xmldata) throws IOException
	{
		String retval = socketSend (xmldata);
		// The split pattern escapes "?" because split takes a regex; [1] keeps the text after the
		// first XML declaration, and the declaration is put back in front of it.
		if (retval != null && retval.length () > 0 && retval.contains ("<?xml version=\"1.0\" encoding=\"utf-8\" ?>"))
			receiptResponse.setResponse ("<?xml version=\"1.0\" encoding=\"utf-8\" ?>" + retval.split ("<\\?xml version=\"1.0\" encoding=\"utf-8\" \\?>")[1]);
		// Example: a reply containing `:ReceiptData Id="A1"` gives UID "A1", the text up to the
		// next quote.
		if (retval != null && retval.length () > 0 && retval.contains (":ReceiptData Id="))
			receiptResponse.setUID (retval.split (":ReceiptData Id=\"")[1].split ("\"")[0]);
		// Example: `EkasaErrorCode="X1"` sets the error code to "X1".
		if (retval.length () > 0 && retval.contains ("EkasaErrorCode=\""))
			receiptResponse.setErrorCode (retval.split("EkasaErrorCode=\"")[1].split("\"")[0]);
		// Takes the fault reason text between the sk-SK env:Text start tag and the first closing
		// env:Text tag.
		if (retval.length () > 0 && retval.contains ("<env:Reason><env:Text xml:lang=\"sk-SK\">"))
			receiptResponse.setErrorResponse (retval.split ("<env:Reason><env:Text xml:lang=\"sk-SK\">")[1].split ("</env:Text>")[0]);
		if (retval != null && retval.length () > 0) {
			// Success needs the literal "HTTP/1.1 200 OK" somewhere in the reply; any other reply
			// is reported to the error listener before the status is set to fail.
			if (retval.contains ("HTTP/1.1 200 OK"))
				receiptResponse.setStatus ("success");
			else {
				httpErrorEvent (retval);
				receiptResponse.setStatus ("fail");
			}
		} else {
			receiptResponse.setStatus ("fail");
		}
		return receiptResponse;
	}
	
	/**
	 * Same parsing as sendReceiptData without the UID, and the XML response is stored after the
	 * status rather than before it.
	 */
	public Location.LocationResponse sendLocationData(String xmldata) throws IOException
	{
		String retval = socketSend (xmldata);
		if (retval.length () > 0 && retval.contains ("EkasaErrorCode=\""))
			locationResponse.setErrorCode (retval.split("EkasaErrorCode=\"")[1].split("\"")[0]);
		if (retval.length () > 0 && retval.contains ("<env:Reason><env:Text xml:lang=\"sk-SK\">"))
			locationResponse.setErrorResponse (retval.split ("<env:Reason><env:Text xml:lang=\"sk-SK\">")[1].split ("</env:Text>")[0]);
		if (retval != null && retval.length () > 0) {
			if (retval.contains ("HTTP/1.1 200 OK"))
				locationResponse.setStatus ("success");
			else {
				httpErrorEvent (retval);
				locationResponse.setStatus ("fail");
			}
		} else {
			locationResponse.setStatus ("fail");
		}
		
		if (retval != null && retval.length () > 0 && retval.contains ("<?xml version=\"1.0\" encoding=\"utf-8\" ?>"))
			locationResponse.setResponse ( "<?xml version=\"1.0\" encoding=\"utf-8\" ?>" + retval.split ("<\\?xml version=\"1.0\" encoding=\"utf-8\" \\?>")[1]);
		
		return locationResponse;
	}

	/**
	 * Sends a CONNECT request with a User-Agent built from http.agent and the Java version, then
	 * reads the proxy reply up to the blank line that ends its headers.
	 */
	private void doTunnelHandshake (Socket tunnel, String host, int port) throws IOException
	{
		OutputStream out = tunnel.getOutputStream ();
		String javaVersion = "Java/" + System.getProperty ("java.version");
		String userAgent = System.getProperty ("http.agent") == null ? javaVersion : System.getProperty ("http.agent") + " " + javaVersion;
		String msg = "CONNECT " + host + ":" + port + " HTTP/1.0\n"
		+ "User-Agent: "
		+ userAgent
		+ "\r\n\r\n";
		byte b[];
		try {
			/*
			 * We really do want ASCII7 -- the http protocol doesn't change
			 * with locale.
			 */
			b = msg.getBytes ("ASCII7");
		} catch (UnsupportedEncodingException ignored) {
			/*
			 * Fall back to the platform default encoding.
			 */
			b = msg.getBytes ();
		}
		// The write is flushed so the proxy sees the whole request before this method blocks
		// reading the reply.
		out.write (b);
		out.flush ();

		/*
		 * We need to store the reply so we can create a detailed
		 * error message to the user.
		 */
		byte         reply[] = new byte [200];
		int          replyLen = 0;
		int          newlinesSeen = 0;
		boolean      headerDone = false;     /* Done on first newline */

		InputStream in = tunnel.getInputStream ();
		boolean error = false;

		// '\r' bytes are skipped, each '\n' counts, and any other byte resets the count, so
		// "\r\n\r\n" ends the loop with two newlines seen.
		while (newlinesSeen < 2) {
			int i = in.read ();
			// The proxy closing the connection before the blank line is treated as an error.
			if (i < 0) {
				throw new IOException ("Unexpected EOF from proxy");
			}
			if (new Integer (i).intValue () == '\n') {
				// Only bytes before the first newline, the status line, are kept, and at most the
				// 200 that fit in reply.
				headerDone = true;
				++newlinesSeen;
			} else if (new Integer (i).intValue () != '\r') {
				newlinesSeen = 0;
				if (!headerDone && replyLen < reply.length) {
					reply[replyLen++] = (byte) i;
				}
			}
		}

		String replyStr;
		try {
			replyStr = new String (reply, 0, replyLen, "ASCII7");
		} catch (UnsupportedEncodingException ignored) {
			replyStr = new String (reply, 0, replyLen);
		}

		/* Was it "HTTP/1.0 200 OK" ? */
		if (replyStr.startsWith ("HTTP/1.0 200") || replyStr.startsWith ("HTTP/1.1 200")) {
			// An HTTP/1.0 or HTTP/1.1 200 status line means the tunnel is open.
			return;
		} else {
			// The message carries the proxy address and its status line for diagnosis.
			throw new IOException ("Unable to tunnel through "
			+ tunnel.getInetAddress ().getHostAddress () + ":" + tunnel.getPort ()
			+ ".  Proxy returns \"" + replyStr + "\"");
		}
	}

	/**
	 * Exceptions from the listener are logged and swallowed, so the caller still goes on to set
	 * the fail status.
	 */
	private void httpErrorEvent(String response) {
		try {
			if (sk.renbelix.ekasask.Configuration.getErrorListener () != null)
				sk.renbelix.ekasask.Configuration.getErrorListener ().httpErrorListener (response);
		} catch (Exception e) {
			logger.fatal ("Error call ErrorListener.httpErrorListener", e);
		}
	}
}
