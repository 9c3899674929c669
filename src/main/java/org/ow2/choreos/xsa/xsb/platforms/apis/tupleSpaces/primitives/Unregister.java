/*
 * Ends the subscription under its handle through the platform's AsynchronousConnectionManager,
 * which throws UnknownIdException for a handle not registered. setPlatform must run first, and no
 * response is awaited.
 */
package org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives;

import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.ChoreosException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.primitives.MiddlewarePrimitive;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.TSPlatform;

/** Ends the subscription of its handle. */
public class Unregister extends MiddlewarePrimitive {

	private TSPlatform platform;

	public Unregister() {
		super(null);
	}

	public void setPlatform(TSPlatform platform) {
		this.platform = platform;
	}

	@Override
	protected void perform() throws ChoreosException {
		platform.getAsynchronousConnectionManager().unregister(handle);
	}
}
