/*
 * Base handler for every endpoint. handle adds CORS headers and answers OPTIONS with an empty 200.
 * Otherwise it reads the body, expires old tokens and calls processRequest, turning any exception
 * into a JSON error response. processRequest checks the bearer token when isNeedAuthenticate is
 * true, then passes the body and BearerData to the subclass's restApiProcess.
 */
package sk.renbelix.restapi.server.handler;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.logging.Logger;

import sk.renbelix.restapi.server.Authenticator;
import sk.renbelix.restapi.server.BearerData;
import sk.renbelix.restapi.server.JsonSerialization;
import sk.renbelix.restapi.server.ResponseObject;
import sk.renbelix.restapi.server.ResponseObjectInterface;
import sk.renbelix.restapi.server.RestApiException;
import sk.renbelix.restapi.server.json.ErrorResponse;

public abstract class AbstractRestApiHandler implements HttpHandler {
	private static final Logger logger = Logger.getLogger(AbstractRestApiHandler.class.getName());

	protected JsonSerialization jsonSerialization;
	protected Authenticator authenticator;
	
	public AbstractRestApiHandler(Authenticator authenticator) {
		this.jsonSerialization = new JsonSerialization();
		this.authenticator = authenticator;
	}

	@Override
    public void handle(HttpExchange t) throws IOException {
		// Permissive CORS headers go on every response, including errors and OPTIONS preflight.
		t.getResponseHeaders().add("Access-Control-Allow-Origin", "*");
		t.getResponseHeaders().add("Access-Control-Allow-Headers", "*");
		
		ResponseObjectInterface responseObject = null;
		if (t.getRequestMethod().equals("OPTIONS")) {
			responseObject = new ResponseObject(HttpURLConnection.HTTP_OK, "");
		} else {		
			// The body is decoded as UTF-8 and read one char at a time until end of stream; an
			// IOException here leaves handle before any response is written.
			InputStreamReader isr = new InputStreamReader(t.getRequestBody(), "utf-8");
	        BufferedReader br = new BufferedReader(isr);
	       
	        StringBuilder buf=new StringBuilder(512);
	        int value;
	        while ((value = br.read()) != -1) {
	            buf.append((char)value);
	        }

	        br.close();
	        isr.close();
	        // requests of handlers without authentication carry credentials, keep them out of the log
	        if (isNeedAuthenticate()) {
	    		logger.info("HTTP REQUEST: " + buf);
	        }

	        try {
	        	// Runs on every request, so expired tokens are gone before processRequest looks
	        	// one up.
	        	authenticator.clearTokens();
	        	
	        	if (t == null) {
	        		logger.info("t == null");
	        	} else if (t.getRequestURI() == null) {
	        		logger.info("t.getRequestURI() == null");
	        	} else {
		        	logger.info("API: " + t.getRequestURI());
	        	}
	        	
	        	String jsonRequest = buf.toString();
	        	
	        	responseObject = processRequest(t, jsonRequest);
	        } catch (RestApiException e) {
	        	logger.warning(e.getMessage());
	        	
	    		StringWriter sw = new StringWriter();
	    		PrintWriter pw = new PrintWriter(sw);
	    		e.printStackTrace(pw);
	        	logger.warning(sw.toString());	        	
	        	
	        	ErrorResponse response = new ErrorResponse();			
	        	
	        	String message = "";
	        	// A RestApiException carrying its own JSON body is sent unchanged; otherwise a
	        	// generic Internal Server Error message is used.
	        	if (e.getJsonResponse() != null && !e.getJsonResponse().isEmpty()) {
	        		message = e.getJsonResponse();
	        	} else {
	        		response.setMessage("Internal Server Error");
	        		message = jsonSerialization.toJson(response);
	        	}
	        	
	        	// A status of zero or less falls back to 500.
	        	responseObject = new ResponseObject(e.getHttpCode() > 0 ? e.getHttpCode() : HttpURLConnection.HTTP_INTERNAL_ERROR, message);
	        } catch (Exception e) { 
	        	logger.warning(e.getMessage());
	        	
	        	ErrorResponse response = new ErrorResponse();			
	        	// Any other exception gives 500 with an ErrorResponse whose message is left unset.
	        	responseObject = new ResponseObject(HttpURLConnection.HTTP_INTERNAL_ERROR, jsonSerialization.toJson(response));
	        }
		}
		
    	// Every path that reaches here has set responseObject, so exactly one response is written.
    	responseObject.createResponse(t);
	}
	
	public ResponseObjectInterface processRequest(HttpExchange t, String jsonRequest) throws RestApiException {
		if (isNeedAuthenticate()) {
			BearerData bearerData = null;
			Headers headers = t.getRequestHeaders();
			// Headers normalises keys to a capitalised first letter, so a client's "authorization"
			// still matches "Authorization"; only the first value is used.
			for (String key : headers.keySet()) {
				if (!key.equals("Authorization")) continue;
				
				List<String> params = headers.get(key);
				if (params.size() <= 0) continue;
				
				String param = params.get(0);
				// Only the "Bearer " scheme with one space counts: "Bearer abc123" looks up
				// "abc123".
				if (param.startsWith("Bearer ")) {
					bearerData = authenticator.getBearerData(param.substring("Bearer ".length()));
					break;
				}
			}
			
			// A missing header, another scheme or an unknown token all give 401, and handle passes
			// this JSON through unchanged.
			if (bearerData == null) {
	        	ErrorResponse response = new ErrorResponse();			
	        	response.setMessage("401 Unauthorized");
	        	throw new RestApiException(HttpURLConnection.HTTP_UNAUTHORIZED, jsonSerialization.toJson(response));
			}
			return restApiProcess(t, jsonRequest, bearerData);
		} 
		
    	// Handlers without authentication get a null bearer.
    	return restApiProcess(t, jsonRequest, null);
	}
	
	/**
	 * Subclasses return false for endpoints that need no token.
	 */
	protected boolean isNeedAuthenticate() {
		return true;
	}
	
	/**
	 * Does the endpoint's work; bearer is the caller's BearerData, or null when no token is
	 * required.
	 */
	protected abstract ResponseObjectInterface restApiProcess(HttpExchange t, String jsonRequest, BearerData bearer) throws RestApiException;
}
