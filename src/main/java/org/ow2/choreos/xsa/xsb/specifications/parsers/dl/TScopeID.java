package org.ow2.choreos.xsa.xsb.specifications.parsers.dl;

/** The id of a scope. */
public class TScopeID extends TID {

	public TScopeID(String id) {
		super(id);
	}
}
