/*
 * Exception whose message reads "BaseException ServerException " and then the given text, via the
 * parent constructor.
 */
package app.exception;

public class ServerException extends BaseException {
    private static final long serialVersionUID = 1L;

    public ServerException(String message) {
        super(ServerException.class.getSimpleName() + " " + message);
    }

}
