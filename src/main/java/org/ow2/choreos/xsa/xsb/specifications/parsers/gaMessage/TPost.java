/*
 * Immutable one-way post that holds the DOM elements to store, the three-level scope that
 * addresses them, the coupling and the lease; TGAMessage wraps one of these as its envelope.
 */
package org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage;

import java.util.List;

import org.w3c.dom.Element;
import org.ow2.choreos.xsa.xsb.specifications.parsers.ga.TCoupling;
import org.ow2.choreos.xsa.xsb.specifications.parsers.ga.TScope;

/** A one-way message: the data posted on a scope, kept for lease ms (-1: forever). */
public class TPost {

	private final TCoupling coupling;
	private final TScope scope;
	/**
	 * The list passed in is kept as the same reference, not copied.
	 */
	private final List<Element> data;
	private final int lease;

	public TPost(TCoupling coupling, TScope scope, List<Element> data, int lease) {
		this.coupling = coupling;
		this.scope = scope;
		this.data = data;
		this.lease = lease;
	}

	public TCoupling getCoupling() {
		return coupling;
	}

	public TScope getScope() {
		return scope;
	}

	public List<Element> getData() {
		return data;
	}

	public int getLease() {
		return lease;
	}
}
