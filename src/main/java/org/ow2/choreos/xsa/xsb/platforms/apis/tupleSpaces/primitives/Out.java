/*
 * Writes the tuple element's text to its scope and template in the tuple space held for the
 * current exchange, passing the lease as given. It has no response synchronizer, so nothing waits
 * on an answer.
 */
package org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives;

import org.dom4j.dom.DOMElement;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.exceptions.ChoreosInternalException;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.connections.SynchronousInteraction;

/** Writes a tuple, kept for its lease (ms, -1: forever). */
public class Out extends TSSynchronousPrimitive {

	private DOMElement tuple;
	private int lease;

	public Out() {
		super(null);
	}

	public void setTuple(DOMElement tuple, int lease) {
		this.tuple = tuple;
		this.lease = lease;
	}

	public DOMElement getTuple() {
		return tuple;
	}

	public int getLease() {
		return lease;
	}

	@Override
	protected void perform() throws ChoreosInternalException {
		performOut(new SynchronousInteraction(tuple.getText(), tuple.getQName()));
	}

	private void performOut(SynchronousInteraction interaction) throws ChoreosInternalException {
		try {
			open().out(scopeName(), templateName(), interaction.getInput(), lease);
		} finally {
			// Releases the held space even when out throws, so the exchange's key does not linger.
			close();
		}
	}
}
