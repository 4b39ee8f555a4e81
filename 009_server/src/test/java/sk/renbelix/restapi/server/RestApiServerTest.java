/*
 * Starts a real server on a loopback port before each test and registers three routes that share
 * one authenticator. The routes are driven over HTTP with the JDK client. The tests check the
 * token flow end to end, the refusal of bad credentials and malformed bearer headers, how handler
 * exceptions become status codes, and the preflight answer. Each test that needs a token first
 * fetches one from /api/authenticate.
 */
package sk.renbelix.restapi.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import sk.renbelix.restapi.server.handler.AbstractRestApiHandler;
import sk.renbelix.restapi.server.handler.RestApiAuthenticate;
import sk.renbelix.restapi.server.handler.RestApiPegasScript;
import sk.renbelix.restapi.server.json.PegasScriptRequest;

/**
 * The REST routes as the daemon sets them up: /api/authenticate hands out bearer tokens for the
 * configured user, the other routes need "Authorization: Bearer <token>".
 */
public class RestApiServerTest {

	private RestApiServer server;
	private String base;
	private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();

	@Before
	public void start() throws Exception {
		// Port 0 lets the system pick a free port; the real port is read back after start to build
		// base.
		server = new RestApiServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// All three routes get this same authenticator, and only admin with password 1111 passes
		// it.
		Authenticator authenticator = new Authenticator() {
			@Override
			public boolean validate(String userName, String password) {
				return "admin".equals(userName) && "1111".equals(password);
			}
		};
		server.createContext("/api/authenticate", new RestApiAuthenticate(authenticator));
		// Echoes the device and script so the test can see how the request JSON was mapped: the
		// JSON field "device" arrives through getDeviceId.
		server.createContext("/api/pegas-script", new RestApiPegasScript(authenticator) {
			@Override
			protected String processPegasScript(PegasScriptRequest request) {
				return "device " + request.getDeviceId() + ": " + request.getPegasScript();
			}
		});
		server.createContext("/api/task-state", new AbstractRestApiHandler(authenticator) {
			@Override
			protected ResponseObjectInterface restApiProcess(HttpExchange t, String jsonRequest, BearerData bearer) throws RestApiException {
				// An empty body throws with code 0 and no JSON, which the test expects to become
				// 500 with a generic message. Any other body gives 400 with the text "Invalid task
				// id".
				throw new RestApiException(jsonRequest.isEmpty() ? 0 : 400, jsonRequest.isEmpty() ? null : "Invalid task id");
			}
		});
		server.start();
		// Reads back the port actually bound, since 0 was requested.
		base = "http://127.0.0.1:" + server.server.getAddress().getPort();
	}

	@After
	public void stop() {
		// Stopping after each test lets the next one start fresh on a new port.
		server.stop();
	}

	@Test
	public void tokenFromAuthenticateOpensTheScriptRoute() throws Exception {
		HttpResponse<String> auth = post("/api/authenticate", null, "{\"userName\":\"admin\",\"password\":\"1111\"}");
		assertEquals(200, auth.statusCode());
		JsonObject json = JsonParser.parseString(auth.body()).getAsJsonObject();
		String token = json.get("token").getAsString();
		// The token must be 32 lower-case hex digits, and the expiry must be a UTC timestamp with
		// milliseconds.
		assertTrue(token, token.matches("[0-9a-f]{32}"));
		assertTrue(auth.body(), json.get("expires").getAsString().matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z"));

		HttpResponse<String> script = post("/api/pegas-script", "Bearer " + token, "{\"version\":\"1\",\"pegasScript\":\"F11\",\"device\":2}");
		assertEquals(200, script.statusCode());
		JsonObject answer = JsonParser.parseString(script.body()).getAsJsonObject();
		assertEquals("device 2: F11", answer.get("scriptResponse").getAsString());
		// The version sent in the request comes back in the answer.
		assertEquals("1", answer.get("version").getAsString());
	}

	@Test
	public void wrongCredentialsAndMissingOrUnknownBearerAreRefused() throws Exception {
		// Password 1112 differs by one digit from the configured 1111.
		assertEquals(401, post("/api/authenticate", null, "{\"userName\":\"admin\",\"password\":\"1112\"}").statusCode());
		String token = JsonParser.parseString(post("/api/authenticate", null, "{\"userName\":\"admin\",\"password\":\"1111\"}").body())
				.getAsJsonObject().get("token").getAsString();

		// A missing header, an unknown token, the lower-case scheme "bearer" and the Basic scheme
		// are each refused, so the scheme match is case-sensitive.
		for (String authorization : new String[] { null, "Bearer 0123", "bearer " + token, "Basic " + token }) {
			HttpResponse<String> response = post("/api/pegas-script", authorization, "{\"pegasScript\":\"F11\"}");
			assertEquals(String.valueOf(authorization), 401, response.statusCode());
			assertEquals("401 Unauthorized", JsonParser.parseString(response.body()).getAsJsonObject().get("message").getAsString());
		}
	}

	@Test
	public void handlerErrorsAndPreflightGetTheirCodes() throws Exception {
		String token = JsonParser.parseString(post("/api/authenticate", null, "{\"userName\":\"admin\",\"password\":\"1111\"}").body())
				.getAsJsonObject().get("token").getAsString();

		HttpResponse<String> badTask = post("/api/task-state", "Bearer " + token, "x");
		assertEquals(400, badTask.statusCode());
		// The handler's text is sent as the raw body, not wrapped in a message object.
		assertEquals("Invalid task id", badTask.body());
		HttpResponse<String> noCode = post("/api/task-state", "Bearer " + token, "");
		assertEquals(500, noCode.statusCode());
		assertEquals("Internal Server Error", JsonParser.parseString(noCode.body()).getAsJsonObject().get("message").getAsString());

		// An OPTIONS preflight carries no token, yet it gets 200 and a wildcard allow-origin
		// header.
		HttpResponse<String> preflight = client.send(HttpRequest.newBuilder(URI.create(base + "/api/pegas-script"))
				.method("OPTIONS", HttpRequest.BodyPublishers.noBody()).timeout(Duration.ofSeconds(10)).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, preflight.statusCode());
		assertEquals("*", preflight.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
	}

	/**
	 * A null authorization leaves the header out entirely, which is how the missing-header case is
	 * tested.
	 */
	private HttpResponse<String> post(String path, String authorization, String body) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path)).timeout(Duration.ofSeconds(10))
				.POST(HttpRequest.BodyPublishers.ofString(body));
		if (authorization != null) {
			request.header("Authorization", authorization);
		}
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}
}
