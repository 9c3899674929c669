/*
 * A checked platform exception carrying only a message, thrown for faults inside the platform such
 * as a failed wait or instantiation.
 */
package org.ow2.choreos.xsa.xsb.platforms.apis.generic.exceptions;

import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.ChoreosException;

/** A fault inside the platform. */
public class ChoreosInternalException extends ChoreosException {

	private static final long serialVersionUID = 1L;

	public ChoreosInternalException(String message) {
		super(message);
	}
}
