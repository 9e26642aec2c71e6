/*
 * Runtime exception whose message, when given, is built by CheckedException.getMessage from a
 * template and its arguments, optionally wrapping a cause.
 */
package lanlator.util;

public class UncheckedException extends RuntimeException {
	public UncheckedException() {}
	public UncheckedException(String msg, Object... msgArgs) { super(CheckedException.getMessage(msg, msgArgs)); }
	public UncheckedException(Throwable cause, String msg, Object... msgArgs) { super(CheckedException.getMessage(msg, msgArgs), cause); }
	public UncheckedException(Throwable cause) { super(cause); }
}
