/*
 * Keeps the given text as a separate detail, with null stored as empty, while the message holds
 * only the class prefix.
 */
package app.exception;

public class DetailException extends BaseException {
    private static final long serialVersionUID = 1L;
    private final String detail;

    public DetailException(String message) {
        super(DetailException.class.getSimpleName());
        this.detail = message == null ? "" : message;
    }

    public String getDetail() {
        return detail;
    }
}
