package sk.renbelix.restapi.server;

/**
 * Thrown by REST handlers to end a request with the given HTTP code; the JSON text, when present,
 * is sent as the response body.
 */
public class RestApiException extends Exception {
	private static final long serialVersionUID = 1L;

	private int httpCode;
	private String jsonResponse;

	/**
	 * The JSON text doubles as the exception message and may be null.
	 */
	public RestApiException(int httpCode, String jsonResponse) {
		super(jsonResponse);
		this.httpCode = httpCode;
		this.jsonResponse = jsonResponse;
	}

	public int getHttpCode() {
		return httpCode;
	}

	public String getJsonResponse() {
		return jsonResponse;
	}
}
