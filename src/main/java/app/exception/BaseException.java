/*
 * Checked base exception; its message is "BaseException " followed by the given text.
 */
package app.exception;

public class BaseException extends Exception {
    private static final long serialVersionUID = 1L;

    public BaseException(String message) {
        super(BaseException.class.getSimpleName() + " " + message);
    }

}
