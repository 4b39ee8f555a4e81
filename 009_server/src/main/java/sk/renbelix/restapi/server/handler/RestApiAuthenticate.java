/*
 * Login endpoint that needs no bearer token. It reads a JSON user name and password, asks the
 * Authenticator to validate them, and on success returns a new token with its expiry; bad
 * credentials give 401 and other failures 500. It overrides processRequest, so handle reaches the
 * login logic directly and skips the base class's bearer check.
 */
package sk.renbelix.restapi.server.handler;

import com.sun.net.httpserver.HttpExchange;

import java.net.HttpURLConnection;
import java.security.NoSuchAlgorithmException;

import org.apache.log4j.Logger;

import sk.renbelix.restapi.server.Authenticator;
import sk.renbelix.restapi.server.BearerData;
import sk.renbelix.restapi.server.ResponseObject;
import sk.renbelix.restapi.server.ResponseObjectInterface;
import sk.renbelix.restapi.server.RestApiException;
import sk.renbelix.restapi.server.json.AuthenticateRequest;
import sk.renbelix.restapi.server.json.AuthenticateResponse;
import sk.renbelix.restapi.server.json.ErrorResponse;

public class RestApiAuthenticate extends AbstractRestApiHandler {
	private static final Logger logger = Logger.getLogger(RestApiAuthenticate.class);

	public RestApiAuthenticate(Authenticator authenticator) {
		super(authenticator);
	}

	@Override
	public ResponseObjectInterface processRequest(HttpExchange t, String jsonRequest) throws RestApiException {
		// Malformed JSON throws here, outside the try, and handle's generic catch answers 500; an
		// empty body gives a null request, and using it below lands in the catch.
		AuthenticateRequest request = jsonSerialization.fromJson(jsonRequest, AuthenticateRequest.class);
		
		try {	         
			if (authenticator.validate(request.getUserName(), request.getPassword())) {
				
	        	// createToken has already stored the token, so the lookup below finds it with its
	        	// expiry one hour ahead.
	        	String token = authenticator.createToken();
	        	BearerData bearer = authenticator.getBearerData(token);
	        	
				AuthenticateResponse response = new AuthenticateResponse();
				response.setToken(token);
				response.setExpires(bearer.getValitTo());
				
				return new ResponseObject(HttpURLConnection.HTTP_OK, jsonSerialization.toJson(response));
	        } else {
	        	ErrorResponse response = new ErrorResponse();	        		        	
	        	// The error body carries no message, so the client learns only the status.
	        	return new ResponseObject(HttpURLConnection.HTTP_UNAUTHORIZED, jsonSerialization.toJson(response));
	        }
	     } catch (NoSuchAlgorithmException e) {
	    	 logger.error(e);
	    	 
	    	ErrorResponse response = new ErrorResponse();	        
	    	return new ResponseObject(HttpURLConnection.HTTP_INTERNAL_ERROR, jsonSerialization.toJson(response));
	     } catch (Exception e) {
	    	 // Any other failure, including a null request or an exception from validate, is
	    	 // logged and answered with 500.
	    	 logger.error(e);

	    	ErrorResponse response = new ErrorResponse();	        
	    	return new ResponseObject(HttpURLConnection.HTTP_INTERNAL_ERROR, jsonSerialization.toJson(response));
	     }
	}

	@Override
	protected boolean isNeedAuthenticate() {
		// Returning false keeps handle from logging the body, which holds the password.
		return false;
	}

	@Override
	protected ResponseObjectInterface restApiProcess(HttpExchange t, String jsonRequest, BearerData bearer) throws RestApiException {
		try {
			AuthenticateRequest request = jsonSerialization.fromJson(jsonRequest, AuthenticateRequest.class);
			
	        if (authenticator.validate(request.getUserName(), request.getPassword())) {
	        	String token = authenticator.createToken();
	        	BearerData newBearer = authenticator.getBearerData(token);
	        	
				AuthenticateResponse response = new AuthenticateResponse();
				response.setToken(token);
				response.setExpires(newBearer.getValitTo());
				
				return new ResponseObject(HttpURLConnection.HTTP_OK, jsonSerialization.toJson(response));
	        } else {
	        	ErrorResponse response = new ErrorResponse();	        		        	
	        	return new ResponseObject(HttpURLConnection.HTTP_UNAUTHORIZED, jsonSerialization.toJson(response));
	        }
	     } catch (NoSuchAlgorithmException e) {
	    	 logger.error(e);
	    	 
	    	ErrorResponse response = new ErrorResponse();	        
	    	return new ResponseObject(HttpURLConnection.HTTP_INTERNAL_ERROR, jsonSerialization.toJson(response));
	     } catch (Exception e) {
	    	 logger.error(e);

	    	ErrorResponse response = new ErrorResponse();	        
	    	return new ResponseObject(HttpURLConnection.HTTP_INTERNAL_ERROR, jsonSerialization.toJson(response));
	     }
	}
}
