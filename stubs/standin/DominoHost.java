/*
 * Stand-in for the Domino server's part of the start, which can't be had here: starts the
 * MongoDB replacement (NearMemoryBackend) on the settings mongo.host / mongo.port (default
 * localhost:27017) and a Jetty server running the webapp of src/main/webapp (its web.xml)
 * with the compiled classes on http.port (default 8080), until stopped.
 */
package standin;

import de.bwaldvogel.mongo.MongoServer;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

public class DominoHost {

	public static Server start() throws Exception {
		// Not returned, so stopping the returned Jetty server leaves it bound.
		new MongoServer(new NearMemoryBackend()).bind(System.getProperty("mongo.host", "localhost"), Integer.getInteger("mongo.port", 27017));
		Server server = new Server(Integer.getInteger("http.port", 8080));
		server.setHandler(new WebAppContext("src/main/webapp", "/"));
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		start().join();
	}
}
