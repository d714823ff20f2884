/*
 * Stand-in for the Domino server's ContextInfo, which can't be had here: the request
 * runs in the database named by the setting domino.database (default mongotest.nsf);
 * set empty, there is none, as outside a Domino database.
 */
package com.ibm.domino.osgi.core.context;

import lotus.domino.Database;
import lotus.domino.Session;

public class ContextInfo {

	public static Session getUserSession() {
		return new Session();
	}

	public static Database getUserDatabase() {
		return System.getProperty("domino.database", "mongotest.nsf").isEmpty() ? null : new Database();
	}
}
