/*
 * Authenticated endpoint that parses a PegasScriptRequest and passes it to the subclass's
 * processPegasScript. It replies 200 with the script result, the request's version and the time
 * taken.
 */
package sk.renbelix.restapi.server.handler;

import com.sun.net.httpserver.HttpExchange;

import java.net.HttpURLConnection;

import org.apache.log4j.Logger;

import sk.renbelix.restapi.server.Authenticator;
import sk.renbelix.restapi.server.BearerData;
import sk.renbelix.restapi.server.ResponseObject;
import sk.renbelix.restapi.server.ResponseObjectInterface;
import sk.renbelix.restapi.server.RestApiException;
import sk.renbelix.restapi.server.json.PegasScriptRequest;
import sk.renbelix.restapi.server.json.PegasScriptResponse;

public abstract class RestApiPegasScript extends AbstractRestApiHandler {
	private static final Logger logger = Logger.getLogger(RestApiPegasScript.class);

	public RestApiPegasScript(Authenticator authenticator) {
		super(authenticator);
	}

	@Override
	protected ResponseObjectInterface restApiProcess(HttpExchange t, String jsonRequest, BearerData bearer) throws RestApiException {
		// Called only after the base class has found a valid bearer token, because
		// isNeedAuthenticate stays true.
		PegasScriptRequest request = jsonSerialization.fromJson(jsonRequest, PegasScriptRequest.class);
		long startTime = System.currentTimeMillis();
		String pegasResponse = processPegasScript(request);
		PegasScriptResponse response = new PegasScriptResponse();
		response.setVersion(request.getVersion());
		// Duration is the wall-clock milliseconds spent in processPegasScript, so a 250 ms script
		// reports 250.
		response.setDuration(System.currentTimeMillis() - startTime);
		response.setScriptResponse(pegasResponse);
		return new ResponseObject(HttpURLConnection.HTTP_OK, jsonSerialization.toJson(response));
	}
	
	/**
	 * Subclasses run the script and return its output as the string placed in scriptResponse.
	 */
	protected abstract String processPegasScript(PegasScriptRequest request);
}
