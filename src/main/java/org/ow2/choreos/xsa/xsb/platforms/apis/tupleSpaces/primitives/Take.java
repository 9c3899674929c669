/*
 * Remove policy: takes a tuple matching the scope and template, waiting up to timeout, and answers
 * a one-element list, or an empty list for null.
 */
package org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives;

import java.util.List;

import org.w3c.dom.Element;
import tuplespace.TupleSpace;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TPolicy;

/** Removes the oldest tuple. */
public class Take extends TSSynchronousGetPrimitive {

	public Take() {
		super(TPolicy.REMOVE);
	}

	@Override
	protected List<Element> get(TupleSpace space) throws InterruptedException {
		return one(space.take(scopeName(), templateName(), timeout));
	}
}
