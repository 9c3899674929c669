/*
 * Copy policy: reads a tuple matching the scope and template, waiting up to timeout, and answers
 * it as a one-element list, or an empty list for null.
 */
package org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives;

import java.util.List;

import org.w3c.dom.Element;
import tuplespace.TupleSpace;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TPolicy;

/** Copies the oldest tuple. */
public class Read extends TSSynchronousGetPrimitive {

	public Read() {
		super(TPolicy.COPY);
	}

	@Override
	protected List<Element> get(TupleSpace space) throws InterruptedException {
		return one(space.read(scopeName(), templateName(), timeout));
	}
}
