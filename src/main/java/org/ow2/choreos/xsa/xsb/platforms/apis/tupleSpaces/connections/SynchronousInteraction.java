package org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.connections;

import org.dom4j.QName;

/** What a synchronous primitive writes: the tuple's text and its type. */
public class SynchronousInteraction {

	private final String input;
	private final QName inputType;

	public SynchronousInteraction(String input, QName inputType) {
		this.input = input;
		this.inputType = inputType;
	}

	public String getInput() {
		return input;
	}

	public QName getInputType() {
		return inputType;
	}
}
