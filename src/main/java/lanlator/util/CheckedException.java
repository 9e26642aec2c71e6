package lanlator.util;

/**
 * Defines a checked exception.
 */
public class CheckedException extends Exception {
    /**
     * Without arguments the message is used as is, so a '%' in it needs no escaping. With
     * arguments it is a String.format pattern, and a bad pattern throws IllegalFormatException
     * from the constructor.
     */
    static String getMessage(String msg, Object... msgArgs) {
        return msgArgs.length == 0 ? msg : String.format(msg, msgArgs);
    }

    /**
     * Constructor.
     */
    public CheckedException() {
    }

    /**
     * Constructor.
     * @param msg String message.
     * @param msgArgs Optional arguments of the messagge. It uses {@link String#format(String, Object...)}.
     */
    public CheckedException(String msg, Object... msgArgs) {
        super(getMessage(msg, msgArgs));
    }

    /**
     * Constructor.
     * @param cause Cause of this exception.
     * @param msg String message.
     * @param msgArgs Optional arguments of the messagge. It uses {@link String#format(String, Object...)}.
     */
    public CheckedException(Throwable cause, String msg, Object... msgArgs) {
        super(getMessage(msg, msgArgs), cause);
    }

    /**
     * Constructor.
     * @param cause Cause of this exception.
     */
    public CheckedException(Throwable cause) {
        super(cause);
    }
}
