/*
 * Object stored with each token; clearTokens calls close, whose body here is empty.
 */
package sk.renbelix.restapi.server;

public class Connection {
	public void close() {
		
	}
}
