package org.ow2.choreos.xsa.xsb.specifications.parsers.ga;

/** A GA address. A tuple-space system is mainscope = system id, subscope = scope id, subsubscope = template id. */
public class TScope {

	private final String mainscope, subscope, subsubscope;

	public TScope(String mainscope, String subscope, String subsubscope) {
		this.mainscope = mainscope;
		this.subscope = subscope;
		this.subsubscope = subsubscope;
	}

	public String getMainscope() {
		return mainscope;
	}

	public String getSubscope() {
		return subscope;
	}

	public String getSubsubscope() {
		return subsubscope;
	}
}
