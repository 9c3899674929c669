package org.ow2.choreos.xsa.xsb.specifications.parsers.dl;

/** The id of a template. */
public class TSubscopeID extends TID {

	public TSubscopeID(String id) {
		super(id);
	}
}
