/*
 * Argument-free exception; its message reads "BaseException EmptyException" via the parent
 * constructor.
 */
package app.exception;

public class EmptyException extends BaseException {
    private static final long serialVersionUID = 1L;

    public EmptyException() {
        super(EmptyException.class.getSimpleName());
    }

}
