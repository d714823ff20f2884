package com.garnora.mongo.test.utils.mongo;

import com.mongodb.Mongo;
import com.mongodb.MongoClient;

import java.net.UnknownHostException;

/**
 * The one connection to MongoDB shared by all requests, to the server named by the
 * settings mongo.host and mongo.port
 */
public class MongoConnection {

	private static Mongo m;
	
	/**
	 * Synchronized so concurrent first calls create one client; host and port are read only then.
	 */
	public static synchronized Mongo getOrCreateConnection() throws UnknownHostException {
		if (m==null) {
			m = new MongoClient(System.getProperty("mongo.host", "localhost"), Integer.getInteger("mongo.port", 27017));
		}
		return m;
	}
}
