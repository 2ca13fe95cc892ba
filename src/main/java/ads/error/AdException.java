/*
 * Abstract checked exception that carries a message and, optionally, the exception that caused it.
 */
package ads.error;

public abstract class AdException extends Exception {
    public AdException(String message) {
        // Without a cause argument, the cause is passed as null.
        super(message, null);
    }
    public AdException(String message, Exception cause) {
        super(message, cause);
    }
}
