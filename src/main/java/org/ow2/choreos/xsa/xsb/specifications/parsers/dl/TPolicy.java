package org.ow2.choreos.xsa.xsb.specifications.parsers.dl;

/** How a get treats the tuples it finds: copy or remove one, or all of them. */
public enum TPolicy {
	COPY, COPY_ALL, REMOVE, REMOVE_ALL
}
