package org.ow2.choreos.xsa.xsb.platforms.apis.generic.synchronization;

/** The states of a primitive: handed out, running, then done or failed. */
public enum Status {
	INIT, RUNNING, DONE, FAILED
}
