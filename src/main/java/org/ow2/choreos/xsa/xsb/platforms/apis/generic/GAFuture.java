package org.ow2.choreos.xsa.xsb.platforms.apis.generic;

import org.ow2.choreos.xsa.xsb.platforms.apis.generic.synchronization.Synchronizer;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.synchronization.ValuedSynchronizer;

/** What the interpretation of a GA message gives back while its primitives run. */
public class GAFuture<T> {

	private final Synchronizer endInterpret;
	private final ValuedSynchronizer<T> responseSync;
	private final Thread ownerThread;

	/** @param responseSync null where the message has no response */
	public GAFuture(Synchronizer endInterpret, ValuedSynchronizer<T> responseSync, Thread ownerThread) {
		this.endInterpret = endInterpret;
		this.responseSync = responseSync;
		this.ownerThread = ownerThread;
	}

	/** Released once the message's primitives have run. */
	public Synchronizer getEndInterpret() {
		return endInterpret;
	}

	public ValuedSynchronizer<T> getResponseSync() {
		return responseSync;
	}

	/** The thread that runs the primitives. */
	public Thread getOwnerThread() {
		return ownerThread;
	}
}
