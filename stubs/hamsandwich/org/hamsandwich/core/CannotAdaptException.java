/* Stand-in for the hamsandwich matcher library (not served by the registry), written from its callers. */
package org.hamsandwich.core;

/** Thrown by an adapter that cannot turn the item into the value to match. */
public class CannotAdaptException extends Exception {

	private static final long serialVersionUID = 1L;

	public CannotAdaptException(String message) {
		super(message);
	}
}
