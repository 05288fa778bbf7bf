/*
 * Unchecked exception carrying a message and the cause of a JSON failure.
 */
package cn.cyvodex.syncjvm.exception;

public class JsonRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public JsonRuntimeException(String msg, Throwable e) {
		super(msg, e);
	}

}
