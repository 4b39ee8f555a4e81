/*
 * STAND-IN for the licence and technical-data web service that the daemon calls through
 * sk.renbelix.ekasask.restapi.client.RestApi, which cannot be reached from here. Not part of the
 * product.
 *
 * Plain HTTP on 127.0.0.1:<port>. Every call is a POST of a PegasWebHeader JSON whose "data" is the
 * request entity; the answer is a PegasWebStatus JSON. Any path prefix is accepted, so the daemon's
 * restApiUrl and restApiLocalUrl may both point here (e.g. http://127.0.0.1:<port>/web and
 * http://127.0.0.1:<port>/local):
 *  - POST .../license (data: {swType, sn}): ALWAYS REFUSED - status ERROR, no licence. No licence
 *    or key is ever made here. The request is logged to <dir>/license-requests.log.
 *  - POST .../technical-data (data: TechnicalData): accepted (status OK); the received JSON is
 *    appended as one line to <dir>/technical-data.jsonl so a test can read it.
 *
 * Start: java -cp ... stubs.license.LicenseServiceStub -port <n> -dir <directory>
 */
package stubs.license;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class LicenseServiceStub implements AutoCloseable {

	public static final String LICENSE_LOG = "license-requests.log";
	public static final String TECHNICAL_DATA = "technical-data.jsonl";

	private final File dir;
	private final HttpServer server;

	public LicenseServiceStub(int port, File dir) throws IOException {
		this.dir = dir;
		dir.mkdirs();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public File getLicenseLog() {
		return new File(dir, LICENSE_LOG);
	}

	public File getTechnicalDataFile() {
		return new File(dir, TECHNICAL_DATA);
	}

	@Override
	public void close() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			boolean license = path.endsWith("/license");
			boolean technical = path.endsWith("/technical-data");
			if (!license && !technical) {
				reply(exchange, 404, "ERROR", "no service at " + path);
				return;
			}
			if (!"POST".equals(exchange.getRequestMethod())) {
				reply(exchange, 405, "ERROR", "POST only");
				return;
			}
			String body;
			try (InputStream in = exchange.getRequestBody()) {
				body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			JsonObject data;
			try {
				JsonElement request = JsonParser.parseString(body);
				JsonElement d = request.isJsonObject() ? request.getAsJsonObject().get("data") : null;
				data = d != null && d.isJsonObject() ? d.getAsJsonObject() : null;
			} catch (JsonSyntaxException e) {
				data = null;
			}
			if (data == null) {
				reply(exchange, 400, "ERROR", "request is not a JSON object with a data object");
				return;
			}
			if (license) {
				if (!isText(data, "swType") || !isText(data, "sn")) {
					reply(exchange, 400, "ERROR", "swType and sn are required");
					return;
				}
				append(LICENSE_LOG, stamp() + "\t" + path + "\t" + data.get("swType").getAsString() + "\t" + data.get("sn").getAsString()
						+ "\tREFUSED");
				System.out.println("licence stand-in: refused licence for " + data.get("sn") + " (" + path + ")");
				reply(exchange, 200, "ERROR", "No licence is issued for this device");
			} else {
				append(TECHNICAL_DATA, body.replace("\r", "").replace("\n", " "));
				System.out.println("licence stand-in: technical data kept (" + path + ")");
				reply(exchange, 200, "OK", "");
			}
		} finally {
			exchange.close();
		}
	}

	private static boolean isText(JsonObject o, String name) {
		return o.has(name) && o.get(name).isJsonPrimitive();
	}

	/** A PegasWebStatus answer: {"status":{"code":...,"error":...}}. */
	private static void reply(HttpExchange exchange, int httpCode, String code, String error) throws IOException {
		JsonObject status = new JsonObject();
		status.addProperty("code", code);
		status.addProperty("error", error);
		JsonObject answer = new JsonObject();
		answer.add("status", status);
		byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(httpCode, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private synchronized void append(String file, String line) throws IOException {
		try (Writer w = new FileWriter(new File(dir, file), StandardCharsets.UTF_8, true)) {
			w.write(line + "\n");
		}
	}

	private static String stamp() {
		return ZonedDateTime.now().withNano(0).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
	}

	public static void main(String[] args) throws Exception {
		Integer port = null;
		File dir = null;
		for (int i = 0; i + 1 < args.length; i += 2) {
			if ("-port".equals(args[i]))
				port = Integer.valueOf(args[i + 1]);
			else if ("-dir".equals(args[i]))
				dir = new File(args[i + 1]);
		}
		if (port == null || dir == null) {
			System.err.println("usage: stubs.license.LicenseServiceStub -port <port> -dir <directory>");
			System.exit(2);
		}
		LicenseServiceStub stub = new LicenseServiceStub(port, dir);
		System.out.println("licence stand-in: http://127.0.0.1:" + stub.getPort() + "/ (paths .../license, .../technical-data), files in "
				+ dir.getAbsolutePath());
		Thread.currentThread().join();
	}
}
