/*
 * One method that writes a complete HTTP response into the given exchange.
 */
package sk.renbelix.restapi.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

public interface ResponseObjectInterface {
	void createResponse(HttpExchange t) throws IOException;
}
