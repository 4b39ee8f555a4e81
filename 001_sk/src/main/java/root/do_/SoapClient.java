/*
 * Posts a SOAP XML string over TLS, either directly or through an HTTP CONNECT proxy tunnel, and
 * reads the whole raw HTTP reply as one string. The reply is then scanned by plain string
 * splitting, not an XML parser, to fill the receipt or location result object given to the
 * constructor. The same result object is changed and returned on every call. Fields are only
 * assigned when their marker is found, so values from an earlier call stay when a later reply
 * lacks them. Non-200 replies are also passed to the configured error listener.
 */
package root.do_;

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

import root.for_.EkasaReceipt.Info;
import root.if_.LocationRegistration.Reply;
import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.Configuration;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.platform.Platform;

public class SoapClient
{

	private static final Logger LOG = LoggerManager.getLogger(SoapClient.class.getName());

	private String host;
	private String port;
	private String path;
	private int timeout;

	/**
	 * Both result holders are owned by the caller. Each send call writes into one of them and
	 * returns it.
	 */
	private Info receiptResponse;
	private Reply locationResponse;

	/**
	 * Only the scheme prefix is removed and the rest is split on slashes. For example, srv/ws/reg
	 * gives host srv and path /ws/reg. With no slash after the host, path stays empty. A port
	 * written inside the url would stay part of host, since the port comes only from the separate
	 * argument.
	 */
	public SoapClient(String url, String port, int timeout, Info receiptResponse, Reply locationResponse)
	{
		url = url.replace("http://", "");
		url = url.replace("https://", "");
		String[] urlParts = url.split("/");
		host = urlParts[0];
		path = "";
		for (int i = 1; i < urlParts.length; i++)
			path = path + "/" + urlParts[i];

		this.port = port;
		this.timeout = timeout;
		this.receiptResponse = receiptResponse;
		this.locationResponse = locationResponse;

	}

	/**
	 * Uses the proxy tunnel whenever a proxy host is configured, and otherwise opens a direct TLS
	 * socket. The request is HTTP/1.0, so the server closes the connection after replying and the
	 * read loop ends at end of stream.
	 */
	private String send(String xmldata) throws IOException
	{

		if (Configuration.getProxyHost() != null)
		{

			return sendThroughTunnel(xmldata, Configuration.getProxyHost(), Configuration.getProxyPort());

		}

		SSLSocket socket;
		try
		{
			socket = Platform.createSLLSocket(host, Integer.parseInt(port), timeout);
		}
		catch (Exception e)
		{
			throw new IOException(e);
		}

		try
		{
		BufferedWriter outWriter;

		outWriter = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));

		outWriter.write("POST " + path + " HTTP/1.0\r\n");
		outWriter.write("Host: " + host + "\r\n");

		// Content-Length must count UTF-8 bytes, not characters, because any multi-byte character
		// would otherwise cut the body short.
		byte[] b_xmldata = xmldata.getBytes("UTF-8");
		outWriter.write("Content-Length: " + b_xmldata.length + "\r\n");

		outWriter.write("Content-Type: application/soap+xml; charset=\"utf-8\"\r\n");

		outWriter.write("\r\n");
		outWriter.write(xmldata);
		outWriter.flush();

		BufferedReader inReader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));

		StringBuilder sb = new StringBuilder();
		String line;
		// Lines are joined without separators, so headers and body run together in the returned
		// string. Later parsing relies only on markers inside it.
		while ((line = inReader.readLine()) != null)
		{
			// Every line whose trimmed text starts with Date:, body lines included, updates the
			// stored server time. The last such line wins.
			if (line.trim().startsWith("Date:"))
				PPEKK.setLastSfsServerTime(line.substring(5).trim());
			sb.append(line);
		}

		return sb.toString();
		}
		finally
		{
			socket.close();
		}
	}

	/**
	 * Sends the same HTTP/1.0 request as send, but first opens a plain socket to the proxy and
	 * issues CONNECT. Only then does it layer TLS over that socket for the target host and port.
	 * Closing the tunnel in finally also closes the connection under the TLS layer.
	 */
	private String sendThroughTunnel(final String xmldata, String proxyHost, int proxyPort) throws IOException
	{

		LOG.debug("Sending with tunneling [" + proxyHost + ":" + proxyPort + "]");
		Socket tunnel = new Socket(proxyHost, proxyPort);
		try
		{
		establishTunnel(tunnel, host, Integer.parseInt(port));

		SSLSocket socket;
		try
		{
			socket = Platform.createSLLSocket(tunnel, host, Integer.parseInt(port), true);
		}
		catch (Exception e)
		{
			throw new IOException(e);
		}

		// Logs the negotiated cipher suite, session and peer host once the TLS handshake finishes.
		socket.addHandshakeCompletedListener(new HandshakeCompletedListener()
		{
			public final void handshakeCompleted(HandshakeCompletedEvent event)
			{

				LOG.debug("Handshake finished!" + "\n\t CipherSuite:" + event.getCipherSuite() + "\n\t SessionId "
						+ event.getSession() + "\n\t PeerHost " + event.getSession().getPeerHost());
			}
		});

		BufferedWriter outWriter;

		outWriter = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));

		outWriter.write("POST " + path + " HTTP/1.0\r\n");
		outWriter.write("Host: " + host + "\r\n");

		byte[] b_xmldata = xmldata.getBytes("UTF-8");
		outWriter.write("Content-Length: " + b_xmldata.length + "\r\n");
		outWriter.write("Content-Type: application/soap+xml; charset=\"utf-8\"\r\n");

		outWriter.write("\r\n");
		outWriter.write(xmldata);
		outWriter.flush();

		BufferedReader inReader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));

		StringBuilder sb = new StringBuilder();
		String line;
		while ((line = inReader.readLine()) != null)
		{
			if (line.trim().startsWith("Date:"))
				PPEKK.setLastSfsServerTime(line.substring(5).trim());
			sb.append(line);
		}

		return sb.toString();
		}
		finally
		{
			tunnel.close();
		}

	}

	/**
	 * For a reply containing HTTP/1.1 200 OK, splitting on HTTP/1.1 gives a second part starting
	 * with " 200 OK". Splitting that on spaces yields an empty first element, so index 1 is "200",
	 * which becomes httpCode.
	 */
	public final Info sendReceipt(String xmldata) throws IOException
	{
		String response = send(xmldata);

		// The stored response is the text after the first XML declaration, up to any second
		// declaration, with that declaration put back in front.
		if (response != null && response.length() > 0
				&& response.contains("<?xml version=\"1.0\" encoding=\"utf-8\" ?>"))
		{
			this.receiptResponse.response = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>" + response.split(
					"<\\?xml version=\"1.0\" encoding=\"utf-8\" \\?>")[1];
		}

		if (response != null && response.length() > 0 && response.contains(":ReceiptData Id="))
		{

			// Takes the value inside the quotes after the first ReceiptData Id attribute.
			String receiptId = response.split(":ReceiptData Id=\"")[1].split("\"")[0];

			this.receiptResponse.id = receiptId;
		}

		if (response.length() > 0 && response.contains("EkasaErrorCode=\""))
		{
			String errorCode = response.split("EkasaErrorCode=\"")[1].split("\"")[0];
			this.receiptResponse.errorCode = errorCode;
		}

		if (response.length() > 0 && response.contains("<env:Reason><env:Text xml:lang=\"sk-SK\">"))
		{
			String reason = response.split("<env:Reason><env:Text xml:lang=\"sk-SK\">")[1].split("</env:Text>")[0];
			this.receiptResponse.errorResponse = reason;
		}

		if (response != null && response.length() > 0)
		{

			String[] statusParts;
			if (response.contains("HTTP/1.1") && (statusParts = response.split("HTTP/1.1")).length > 1)
			{
				String as_string = statusParts[1];
				String[] split = as_string.split(" ");
				try
				{
					Integer код = Integer.valueOf(split[1]);
					this.receiptResponse.httpCode = код;
				}
				catch (Exception e)
				{
					LOG.fatal("Parse http code error", e);
				}
			}

			// Success requires this exact status text. A 200 reply in HTTP/1.0 form, or one with
			// another reason phrase, is treated as failure and reported to the error listener.
			if (response.contains("HTTP/1.1 200 OK"))
			{
				this.receiptResponse.status = "success";
			}
			else
			{
				notifyErrorListener(response);
				this.receiptResponse.status = "fail";
			}
		}
		else
		{
			this.receiptResponse.status = "fail";
		}

		return this.receiptResponse;
	}

	/**
	 * Parses the same markers as sendReceipt, except ReceiptData Id. The response text is
	 * extracted last, after the status has been set.
	 */
	public final Reply sendLocation(String xmldata) throws IOException
	{
		String response = send(xmldata);

		if (response.length() > 0 && response.contains("EkasaErrorCode=\""))
		{
			String errorCode = response.split("EkasaErrorCode=\"")[1].split("\"")[0];
			this.locationResponse.errorCode = errorCode;
		}

		if (response.length() > 0 && response.contains("<env:Reason><env:Text xml:lang=\"sk-SK\">"))
		{
			String reason = response.split("<env:Reason><env:Text xml:lang=\"sk-SK\">")[1].split("</env:Text>")[0];
			this.locationResponse.errorResponse = reason;
		}

		if (response != null && response.length() > 0)
		{

			String[] statusParts;
			if (response.contains("HTTP/1.1") && (statusParts = response.split("HTTP/1.1")).length > 1)
			{
				String as_string = statusParts[1];
				String[] split = as_string.split(" ");
				try
				{
					Integer код = Integer.valueOf(split[1]);
					this.locationResponse.httpCode = код;
				}
				catch (Exception e)
				{
					LOG.fatal("Parse http code error", e);
				}
			}

			if (response.contains("HTTP/1.1 200 OK"))
			{
				this.locationResponse.status = "success";
			}
			else
			{
				notifyErrorListener(response);
				this.locationResponse.status = "fail";
			}

		}
		else
		{
			this.locationResponse.status = "fail";
		}

		if (response != null && response.length() > 0
				&& response.contains("<?xml version=\"1.0\" encoding=\"utf-8\" ?>"))
		{
			this.locationResponse.response = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>" + response.split(
					"<\\?xml version=\"1.0\" encoding=\"utf-8\" \\?>")[1];
		}

		return this.locationResponse;
	}

	// Opens an HTTP CONNECT tunnel through the proxy and checks its status line
	private static void establishTunnel(Socket tunnel, String host, int port) throws IOException
	{
		OutputStream out = tunnel.getOutputStream();
		// The User-Agent is the http.agent property followed by the Java version, or the Java
		// version alone when that property is unset.
		String javaVersion = "Java/" + System.getProperty("java.version");

		String userAgent = (System.getProperty("http.agent") == null) ? javaVersion
				: (System.getProperty("http.agent") + " " + javaVersion);

		String msg = "CONNECT " + host + ":" + port + " HTTP/1.0" + "\nUser-Agent: " + userAgent + "\r\n\r\n";

		byte b[];
		try
		{
			// If the ASCII7 charset name is not supported, the request falls back to the platform
			// default encoding.
			b = msg.getBytes("ASCII7");
		}
		catch (UnsupportedEncodingException ignored)
		{
			b = msg.getBytes();
		}
		out.write(b);
		out.flush();
		byte reply[] = new byte[200];
		int replyLen = 0;
		int newlinesSeen = 0;
		boolean headerDone = false;
		InputStream in = tunnel.getInputStream();

		// Reads byte by byte until two line feeds arrive with only carriage returns between them,
		// the blank line that ends the proxy's headers. Reading no further leaves the stream
		// positioned for the TLS handshake.
		while (newlinesSeen < 2)
		{
			int i = in.read();
			if (i < 0)
			{
				throw new IOException("Unexpected EOF from proxy");
			}
			if (i == '\n')
			{
				headerDone = true;
				++newlinesSeen;
			}
			else if (i != '\r')
			{
				newlinesSeen = 0;
				// Only the first line, the status line, is kept, and only up to 200 bytes of it.
				// Later header bytes are read and discarded.
				if (!headerDone && replyLen < reply.length)
				{
					reply[replyLen++] = (byte) i;
				}
			}
		}

		String replyStr;
		try
		{
			replyStr = new String(reply, 0, replyLen, "ASCII7");
		}
		catch (UnsupportedEncodingException ignored)
		{
			replyStr = new String(reply, 0, replyLen);
		}

		// Any status other than 200 under HTTP/1.0 or HTTP/1.1 aborts, with the proxy address and
		// its status line in the message.
		if (!(replyStr.startsWith("HTTP/1.0 200") || replyStr.startsWith("HTTP/1.1 200")))
		{
			throw new IOException("Unable to tunnel through " + tunnel.getInetAddress().getHostAddress() + ":"
					+ tunnel.getPort() + ".  Proxy returns \"" + replyStr + "\"");
		}
	}

	/**
	 * Any exception from the listener is logged and swallowed, so the caller still sets the fail
	 * status afterwards.
	 */
	private static void notifyErrorListener(String responseData)
	{
		try
		{
			if (Configuration.getErrorListener() == null)
				return;

			Configuration.getErrorListener().httpErrorListener(responseData);

		}
		catch (Exception e)
		{
			LOG.fatal("Error call ErrorListener.httpErrorListener", e);
		}
	}

}
