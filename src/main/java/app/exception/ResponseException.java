/*
 * Exception whose message is "BaseException ResponseException " followed by the given text, built
 * by the parent.
 */
package app.exception;

public class ResponseException extends BaseException {
    private static final long serialVersionUID = 1L;

    public ResponseException(String message) {
        super(ResponseException.class.getSimpleName() + " " + message);
    }

}
