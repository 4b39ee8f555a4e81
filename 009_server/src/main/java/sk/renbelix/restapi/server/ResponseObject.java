/*
 * Sends a status code and a JSON string as a UTF-8 response; handlers build it, and
 * AbstractRestApiHandler.handle calls createResponse once per exchange.
 */
package sk.renbelix.restapi.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class ResponseObject implements ResponseObjectInterface {
	private static final Logger logger = Logger.getLogger(ResponseObject.class);

	private int httpCode;
	private String response;

	public ResponseObject(int httpCode, String response) {
		this.httpCode = httpCode;
		this.response = response;
	}

	public int getHttpCode() {
		return httpCode;
	}

	public void setHttpCode(int httpCode) {
		this.httpCode = httpCode;
	}

	public String getResponse() {
		return response;
	}

	public void setResponse(String response) {
		this.response = response;
	}

	@Override
	public void createResponse(HttpExchange t) throws IOException {
    	logger.info("HTTP RESPONSE CODE: " + getHttpCode());
    	logger.info("HTTP RESPONSE: " + getResponse());
        OutputStream os = t.getResponseBody();
        
        // The response must be non-null; Content-Length is the UTF-8 byte count, not the character
        // count, so "č" counts as 2.
        byte[] byteResponse = getResponse().getBytes("utf-8");
        t.getResponseHeaders().add("Content-Type","application/json; charset=utf-8");
        // Headers go out before the body, and closing the stream completes the exchange.
        t.sendResponseHeaders(getHttpCode(), byteResponse.length);
        os.write(byteResponse);
        os.close();
	}
}
