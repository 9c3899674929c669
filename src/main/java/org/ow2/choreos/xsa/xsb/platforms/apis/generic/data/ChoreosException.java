/*
 * Checked base exception of the platform, carrying a message and, optionally, the cause of the
 * failure.
 */
package org.ow2.choreos.xsa.xsb.platforms.apis.generic.data;

/** A failure of the platform. */
public class ChoreosException extends Exception {

	private static final long serialVersionUID = 1L;

	public ChoreosException(String message) {
		super(message);
	}

	public ChoreosException(String message, Throwable cause) {
		super(message, cause);
	}
}
