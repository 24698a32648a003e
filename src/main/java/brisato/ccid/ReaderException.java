/*
 * Checked exception that carries only a message, passed to Exception.
 */
package brisato.ccid;

public class ReaderException extends Exception {
    public ReaderException(String message) {
        super(message);
    }
}
