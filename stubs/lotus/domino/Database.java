/*
 * Stand-in for the Domino server's lotus.domino.Database, which can't be had here:
 * its ACL grants the user the comma-separated roles of the setting domino.roles,
 * e.g. [MongoDBRead],[MongoDBWrite]; none by default.
 */
package lotus.domino;

import java.util.Vector;

public class Database {

	/**
	 * The name is ignored here; Domino returns the roles of that name in the ACL.
	 */
	public Vector<String> queryAccessRoles(String name) throws NotesException {
		Vector<String> roles = new Vector<String>();
		for (String role : System.getProperty("domino.roles", "").split(",")) {
			if (role.trim().length()>0) {
				roles.add(role.trim());
			}
		}
		return roles;
	}
}
