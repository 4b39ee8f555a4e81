/*
 * Wraps the JDK HttpServer: the public constructor binds the address, createContext attaches
 * handlers to paths, and start and stop run the server.
 */
package sk.renbelix.restapi.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import sk.renbelix.restapi.server.handler.AbstractRestApiHandler;

public class RestApiServer  {
	private ExecutorService httpThreadPool;
    protected HttpServer server;
    
    /**
     * Leaves the server and the thread pool null for subclasses.
     */
    protected RestApiServer() {

    }
    
    public RestApiServer(InetSocketAddress inetSocketAddress, int backlog) throws IOException {
		server = HttpServer.create(inetSocketAddress, backlog);
		// One worker thread, so requests are handled one at a time.
		httpThreadPool = Executors.newFixedThreadPool(1);
		server.setExecutor(httpThreadPool);
    }
    
    public void createContext(String path, AbstractRestApiHandler handler) {
		server.createContext(path, handler);
    }
    
    public void removeContext(String path) {
    	server.removeContext(path);
    }
    
    public void start() {
		server.start();
    }
    
    public void stop() {
    	httpThreadPool.shutdownNow();
		// The pool is shut down first; stop then waits at most one second for exchanges to finish.
		server.stop(1);    	
    }
}
