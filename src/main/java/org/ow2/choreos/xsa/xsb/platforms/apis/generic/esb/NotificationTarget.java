package org.ow2.choreos.xsa.xsb.platforms.apis.generic.esb;

import org.ow2.choreos.xsa.xsb.specifications.parsers.ga.TScope;

/** Where a callback posts one-way, and for how long (ms, -1: forever). */
public class NotificationTarget {

	private final TScope scope;
	private final int lease;

	public NotificationTarget(TScope scope, int lease) {
		this.scope = scope;
		this.lease = lease;
	}

	public TScope getScope() {
		return scope;
	}

	public int getLease() {
		return lease;
	}
}
