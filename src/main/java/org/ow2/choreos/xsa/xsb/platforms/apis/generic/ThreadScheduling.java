package org.ow2.choreos.xsa.xsb.platforms.apis.generic;

/**
 * How the platform runs primitives on their worker: SINGLE releases them to the factory after;
 * CREATE keeps them under their handle; END releases them and the ones kept under the handle.
 */
public enum ThreadScheduling {
	SINGLE, CREATE, END
}
