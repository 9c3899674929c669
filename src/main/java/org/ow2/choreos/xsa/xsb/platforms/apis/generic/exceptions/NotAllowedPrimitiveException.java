package org.ow2.choreos.xsa.xsb.platforms.apis.generic.exceptions;

import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.ChoreosException;

/** A primitive that the description does not allow there. */
public class NotAllowedPrimitiveException extends ChoreosException {

	private static final long serialVersionUID = 1L;

	public NotAllowedPrimitiveException(String message) {
		super(message);
	}
}
