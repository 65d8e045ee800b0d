/*
 * Exception whose message is "BaseException MessageException " followed by the given text, via the
 * parent.
 */
package app.exception;

public class MessageException extends BaseException {
    private static final long serialVersionUID = 1L;

    public MessageException(String message) {
        super(MessageException.class.getSimpleName() + " " + message);
    }

}
