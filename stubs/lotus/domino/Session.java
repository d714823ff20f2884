/*
 * Stand-in for the Domino server's lotus.domino.Session, which can't be had here:
 * the effective user name is the setting domino.user (default Anonymous).
 */
package lotus.domino;

public class Session {

	public String getEffectiveUserName() throws NotesException {
		return System.getProperty("domino.user", "Anonymous");
	}
}
