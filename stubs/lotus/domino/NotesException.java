/*
 * Stand-in for the Domino server's lotus.domino.NotesException, which can't be had here.
 */
package lotus.domino;

public class NotesException extends Exception {

}
