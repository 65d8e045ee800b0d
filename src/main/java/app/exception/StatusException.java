/*
 * Exception whose message is "BaseException StatusException " followed by the given text, built by
 * the parent.
 */
package app.exception;

public class StatusException extends BaseException {
    private static final long serialVersionUID = 1L;

    public StatusException(String message) {
        super(StatusException.class.getSimpleName() + " " + message);
    }

}
