// Stand-in for the Kingdee platform's KDBizException: a business error shown to the user.
package kd.bos.exception;

public class KDBizException extends RuntimeException {

    private static final long serialVersionUID = 1L;
    private ErrorCode errorCode;

    public KDBizException(String message) {
        super(message);
    }

    public KDBizException(ErrorCode code, Object... args) {
        super(args == null || args.length == 0 ? code.getMessage() : String.format(code.getMessage(), args));
        this.errorCode = code;
    }

    public KDBizException(Throwable cause, ErrorCode code, Object... args) {
        this(code, args);
        initCause(cause);
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
