package org.ow2.choreos.xsa.xsb.specifications.parsers.dl;

/** The id of a system. */
public class TSystemID extends TID {

	public TSystemID(String id) {
		super(id);
	}
}
