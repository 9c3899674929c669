/*
 * Immutable answer to a synchronous get that pairs the session handle and coupling with the DOM
 * elements found.
 */
package org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage;

import java.util.List;

import org.w3c.dom.Element;
import org.ow2.choreos.xsa.xsb.specifications.parsers.ga.TCoupling;

/** The data a synchronous get found. */
public class TGetSyncResponse {

	private final TCoupling coupling;
	private final String handle;
	/**
	 * The same list reference that was passed in is stored and returned, so changes made by the
	 * caller show through.
	 */
	private final List<Element> data;

	public TGetSyncResponse(TCoupling coupling, String handle, List<Element> data) {
		this.coupling = coupling;
		this.handle = handle;
		this.data = data;
	}

	public TCoupling getCoupling() {
		return coupling;
	}

	public String getHandle() {
		return handle;
	}

	public List<Element> getData() {
		return data;
	}
}
