/*
 * Argument-free exception whose message becomes "BaseException DefaultException" through the
 * parent constructor.
 */
package app.exception;

public class DefaultException extends BaseException {
    private static final long serialVersionUID = 1L;

    public DefaultException() {
        super(DefaultException.class.getSimpleName());
    }

}
