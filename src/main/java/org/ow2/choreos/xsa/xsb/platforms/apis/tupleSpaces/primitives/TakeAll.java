/*
 * Remove-all policy: takes all tuples matching the scope and template, waiting up to timeout, and
 * converts them together to W3C elements of the data type.
 */
package org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives;

import java.util.List;

import org.w3c.dom.Element;
import tuplespace.TupleSpace;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.SystemFactory;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TPolicy;

/** Removes every tuple. */
public class TakeAll extends TSSynchronousGetPrimitive {

	public TakeAll() {
		super(TPolicy.REMOVE_ALL);
	}

	@Override
	protected List<Element> get(TupleSpace space) throws InterruptedException {
		return SystemFactory.gaMessageFactory.toW3C(space.takeAll(scopeName(), templateName(), timeout), dataType);
	}
}
