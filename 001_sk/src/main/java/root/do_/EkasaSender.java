/*
 * Sends SOAP XML over HTTPS as a hand-written HTTP/1.0 POST, then fills the response objects given
 * to the constructor from the raw reply. The request goes either directly or through an HTTP
 * CONNECT proxy tunnel. parseReceipt and sendLocation call send, which runs sendDirect on a worker
 * thread under a deadline; sendDirect switches to sendThroughTunnel when a proxy host is
 * configured. Both transports read until the server closes the connection and record the Date
 * header as the last server time. They return the reply lines joined without separators, and the
 * parsers then search that text by plain substring matching.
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
import java.net.SocketTimeoutException;
import java.util.Date;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLSocket;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.Configuration;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.platform.Platform;

public class EkasaSender {
	private static final Logger log = LoggerManager.getLogger(EkasaSender.class.getName());

	private String host;
	private String path;
	private String port;
	private int timeout = 0;
	/**
	 * These two objects are mutated in place and returned on every call. Fields not found in a
	 * later reply keep their values from earlier replies.
	 */
	private root.for_.EkasaReceipt.Info receiptResponse;
	private root.if_.LocationRegistration.Reply locationResponse;
	
	public EkasaSender(String url, String port, int timeout, root.for_.EkasaReceipt.Info receiptResponse, root.if_.LocationRegistration.Reply locationResponse) {
		url = url.replace("http://", "").replace("https://", "");
		String[] splitted = url.split("/");
		this.host = splitted[0];
		this.path = "";
		for(int i=1; i<splitted.length; i++)
			this.path += "/"+splitted[i];
		this.port = port;
		this.timeout = timeout;
		this.receiptResponse = receiptResponse;
		this.locationResponse = locationResponse;
	}

	/**
	 * The worker thread sets result or error before it sets done, and the polling loop in send
	 * reads error and result only after it sees done.
	 */
	public class AsyncState {
		Exception	error;
		boolean		done;
		String		result;

		public AsyncState(){
			this.error = null;
			this.done = false;
			this.result = null;
		}
	}

	// Sends in a worker thread and polls until it finishes or the timeout (ms) runs out; 0 sends synchronously
	private String send(String xmldata, long timeout) throws IOException {
		if(timeout == 0){
			System.out.println("COMMUNICATION: Prepinam do SYNC modu");
			return this.sendDirect(xmldata);
		}
		final AsyncState state = new AsyncState();
		System.out.println("COMMUNICATION: Inicializujem vlakno pre komunikaciu");
		Thread sThread = new Thread(new Runnable(){
			public void run() {
				try {
					System.out.println("COMMUNICATION: Odosielam v asynchronnom vlakne");
					state.result = sendDirect(xmldata);
				}
				catch(Exception e) {
					state.error = e;
				}
				state.done = true;
			}
		});
		System.out.println("COMMUNICATION: Spustam asynchronne vlakno");
		sThread.start();
		long start = System.currentTimeMillis();
		System.out.println("COMMUNICATION: Spustam synchronny sledovac ["+start+"]");
		// The loop polls every 10 ms. If the worker has not finished when the deadline passes, the
		// thread is interrupted and a SocketTimeoutException is thrown instead of any result.
		while(System.currentTimeMillis()-start < timeout) {
			if(state.done) {
				System.out.println("COMMUNICATION: Asynchronne vlakno ukoncene");
				if(state.error != null) {
					System.out.println("COMMUNICATION: Asynchronne vlakno skoncilo s exception");
					state.error.printStackTrace();
					throw (IOException) state.error;
				} 
				System.out.println("COMMUNICATION: Asynchronne vlakno skoncilo v stave "+state.result);
				return state.result;
			}
			System.out.println("COMMUNICATION: Sledovac caka na vyprsanie timeout ["+timeout+"]  time: "+ new Date());
			try { Thread.sleep(10); }
			catch(Exception e) { }
		}
		System.out.println("COMMUNICATION: Cas vyprsal uokncujem timeout ");
		sThread.interrupt();
		throw new SocketTimeoutException("Timeout error");
	}

	private String sendDirect(String xmldata) throws IOException {
		// A configured proxy host takes priority; the direct socket is only opened when no proxy
		// is set.
		if (Configuration.getProxyHost() != null)
			return sendThroughTunnel(xmldata, Configuration.getProxyHost(), Configuration.getProxyPort());

		SSLSocket socket = null;
		try {
			socket = Platform.createSLLSocket(host, Integer.parseInt(port), timeout);
		}
		catch(Exception e){ throw new IOException(e); }
		
		try {
		BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
		wr.write("POST "+path+" HTTP/1.0\r\n"); 
		wr.write("Host: "+host+"\r\n"); 
		byte[] b = xmldata.getBytes("UTF-8");
		// Content-Length counts the UTF-8 bytes, not the characters, so multi-byte characters in
		// the XML are measured correctly.
		wr.write("Content-Length: "+b.length+"\r\n"); 
		wr.write("Content-Type: application/soap+xml; charset=\"utf-8\"\r\n");
		wr.write("\r\n"); 
		wr.write(xmldata);
		wr.flush();
		
		BufferedReader rd = new BufferedReader(new InputStreamReader(socket.getInputStream(),"UTF-8"));
		String line;
		StringBuilder sb = new StringBuilder();
		// The request is HTTP/1.0, so the reply is read to end of stream. Line breaks are dropped,
		// which leaves the headers and body run together in the returned string.
		while ((line = rd.readLine()) != null) {
			if (line.trim().startsWith("Date:")) {
				String serverDate = line.substring(5).trim();
				PPEKK.setLastSfsServerTime(serverDate);
			}
			sb.append(line);
		}
		return sb.toString();
		} finally {
			socket.close();
		}
	}

	private String sendThroughTunnel(String xmldata, String tunnelHost, int tunnelPort) throws IOException {
		log.debug("Sending with tunneling ["+tunnelHost+":"+tunnelPort+"]");
		// A plain socket goes to the proxy first, and TLS is layered over it to the real host only
		// after the CONNECT succeeds.
		Socket socket = new Socket(tunnelHost, tunnelPort);
		try {
		connectTunnel(socket, host, Integer.parseInt(port));
		
		SSLSocket socket2 = null;
		try {
			socket2 = Platform.createSLLSocket(socket, host, Integer.parseInt(port), true);
		}
		catch(Exception e){ throw new IOException(e); }
	
		socket2.addHandshakeCompletedListener(new HandshakeCompletedListener() {
			public void handshakeCompleted(HandshakeCompletedEvent event) {
				log.debug("Handshake finished!\n"+"\t CipherSuite:" + event.getCipherSuite() + "\n"+"\t SessionId " + event.getSession() + "\n"+"\t PeerHost " + event.getSession().getPeerHost());
			}
		});
		
		BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(socket2.getOutputStream(), "UTF-8"));
		wr.write("POST "+path+" HTTP/1.0\r\n"); 
		wr.write("Host: "+host+"\r\n"); 
		byte[] b = xmldata.getBytes("UTF-8");
		wr.write("Content-Length: "+b.length+"\r\n"); 
		wr.write("Content-Type: application/soap+xml; charset=\"utf-8\"\r\n");
		wr.write("\r\n"); 
		wr.write(xmldata);
		wr.flush();
		
		BufferedReader rd = new BufferedReader(new InputStreamReader(socket2.getInputStream(),"UTF-8"));
		String line;
		StringBuilder sb = new StringBuilder();
		while ((line = rd.readLine()) != null) {
			if (line.trim().startsWith("Date:")) {
				String serverDate = line.substring(5).trim();
				PPEKK.setLastSfsServerTime(serverDate);
			}
			sb.append(line);
		}
		return sb.toString();
		} finally {
			socket.close();
		}
	}

	/**
	 * Sends a receipt to the server and parses its response
	 * @param xmldata - XML message sent to the server
	 * @return receipt response filled from the server answer
	 * @throws IOException
	 */
	public root.for_.EkasaReceipt.Info parseReceipt(String xmldata) throws IOException {

		String resp = send(xmldata, timeout);
		if (resp != null && resp.length() > 0 && resp.contains("<?xml version=\"1.0\" encoding=\"utf-8\" ?>"))
			receiptResponse.response = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>" + resp.split("<\\?xml version=\"1.0\" encoding=\"utf-8\" \\?>")[1];
		if (resp != null && resp.length() > 0 && resp.contains(":ReceiptData Id=")) {
			receiptResponse.id = resp.split(":ReceiptData Id=\"")[1].split("\"")[0];
		}
		if (resp.length() > 0 && resp.contains("EkasaErrorCode=\"")) {
			receiptResponse.errorCode = resp.split("EkasaErrorCode=\"")[1].split("\"")[0];
		}
		if (resp.length() > 0 && resp.contains("<env:Reason><env:Text xml:lang=\"sk-SK\">")) {
			receiptResponse.errorResponse = resp.split("<env:Reason><env:Text xml:lang=\"sk-SK\">")[1].split("</env:Text>")[0];
		}
		if (resp != null && resp.length() > 0) {
			String[] parts;
			// The reply begins with a status line such as "HTTP/1.1 200 OK". Splitting the text
			// after "HTTP/1.1" on spaces gives ["", "200", "OK..."], so index 1 holds the numeric
			// code. A parse failure is logged and leaves httpCode unchanged.
			if (resp.contains("HTTP/1.1") && (parts = resp.split("HTTP/1.1")).length > 1) {
				String[] res = parts[1].split(" ");
				try {
					receiptResponse.httpCode = Integer.valueOf(res[1]);
				} catch (Exception e) {
					log.fatal("Parse http code error", e);
				}
			}
			// Success requires the exact "HTTP/1.1 200 OK" text anywhere in the reply. Any other
			// reply is passed to the error listener and marked fail, and an empty reply is marked
			// fail without notifying the listener.
			if (resp.contains("HTTP/1.1 200 OK"))
				receiptResponse.status = "success";
			else {
				notifyErrorListener(resp);
				receiptResponse.status = "fail";
			}
		} else
			receiptResponse.status = "fail";
		return receiptResponse;
	}

	/**
	 * Sends a location to the server and parses its response
	 * @param xmldata - XML message sent to the server
	 * @return location response filled from the server answer
	 * @throws IOException
	 */
	public root.if_.LocationRegistration.Reply sendLocation(String xmldata) throws IOException {

		String resp = send(xmldata, timeout);

		if (resp.length() > 0 && resp.contains("EkasaErrorCode=\"")) {
			locationResponse.errorCode = resp.split("EkasaErrorCode=\"")[1].split("\"")[0];
		}
		if (resp.length() > 0 && resp.contains("<env:Reason><env:Text xml:lang=\"sk-SK\">")) {
			locationResponse.errorResponse = resp.split("<env:Reason><env:Text xml:lang=\"sk-SK\">")[1].split("</env:Text>")[0];
		}
		if (resp != null && resp.length() > 0) {
			String[] parts;
			if (resp.contains("HTTP/1.1") && (parts = resp.split("HTTP/1.1")).length > 1) {
				String[] res = parts[1].split(" ");
				try {
					locationResponse.httpCode = Integer.valueOf(res[1]);
				} catch (Exception e) {
					log.fatal("Parse http code error", e);
				}
			}

			if (resp.contains("HTTP/1.1 200 OK"))
				locationResponse.status = "success";
			else {
				notifyErrorListener(resp);
				locationResponse.status = "fail";
			}
		} else
			locationResponse.status = "fail";

		// Unlike parseReceipt, the XML body is extracted after the status is decided. Either order
		// gives the same result, because the status check reads only the raw reply.
		if (resp != null && resp.length() > 0)
			if (resp.contains("<?xml version=\"1.0\" encoding=\"utf-8\" ?>"))
				locationResponse.response = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>" + resp.split("<\\?xml version=\"1.0\" encoding=\"utf-8\" \\?>")[1];
		
		return locationResponse;
	}

	private static void connectTunnel(Socket tunnel, String host, int port) throws IOException {
		String connectString;
		OutputStream		out = tunnel.getOutputStream();
		{
			String javaVersion = "Java/"+System.getProperty("java.version");
			String userAgent;
			// The User-Agent is the http.agent system property followed by the Java version, or
			// the Java version alone when that property is unset.
			if (System.getProperty("http.agent") == null) {
				userAgent = javaVersion;
			} else {
				userAgent = System.getProperty("http.agent") + " " + javaVersion;
			}
			connectString =
				"CONNECT " + host + ":" + port + " HTTP/1.0\n"
				+ "User-Agent: "
				+ userAgent + "\r\n\r\n";
		}

		byte b[];
		try {
			// If the ASCII7 charset is unavailable, the bytes come from the platform default
			// charset instead.
			b = connectString.getBytes("ASCII7");
		} catch (UnsupportedEncodingException ignored) {
			b = connectString.getBytes();
		}
		out.write(b);
		out.flush();

		// We need to store the reply so we can create a detailed
		// error message to the user.
		byte                    reply[] = new byte[200];
		int                     replyLen = 0;
		int                     newlinesSeen = 0;
		boolean                 headerDone = false;     /* Done on first newline */


		InputStream in = tunnel.getInputStream();
		// Carriage returns are ignored and any other byte resets the count, so the loop stops at
		// the blank line that ends the proxy headers. Only bytes before the first newline, at most
		// 200 of them, are kept as the status line. For example, "HTTP/1.1 200 Connection
		// established\r\n\r\n" keeps "HTTP/1.1 200 Connection established".
		while (newlinesSeen < 2) {
			int i = in.read();
			if (i < 0) {
				throw new IOException("Unexpected EOF from proxy");
			}
			if (i == '\n') {
				headerDone = true;
				++newlinesSeen;
			} else if (i != '\r') {
				newlinesSeen = 0;
				if (!headerDone && replyLen < reply.length) {
					reply[replyLen++] = (byte) i;
				}
			}
		}


		/*
		 * We check for "HTTP/1.0 200" or "HTTP/1.1 200" to accept
		 * a successful response from the proxy.
		 */
		String replyStr;
		try {
			replyStr = new String(reply, 0, replyLen, "ASCII7");
		} catch (UnsupportedEncodingException ignored) {
			replyStr = new String(reply, 0, replyLen);
		}
		if (!replyStr.startsWith("HTTP/1.0 200") && !replyStr.startsWith("HTTP/1.1 200")) {
			throw new IOException("Unable to tunnel through "
					+ tunnel.getInetAddress().getHostAddress()
					+ ":" + tunnel.getPort()
					+ ".  Proxy returns \""
					+ replyStr + "\"");
		}
	}

	/**
	 * Exceptions thrown by the listener are logged and swallowed, so a failing listener cannot
	 * change the status the caller gets back.
	 */
	private static void notifyErrorListener(String response) {
		try {
			if (Configuration.getErrorListener() == null)
				return;
			Configuration.getErrorListener().httpErrorListener(response);
		} catch (Exception e) {
			log.fatal("Error call ErrorListener.httpErrorListener", e);
		}
	}
}
