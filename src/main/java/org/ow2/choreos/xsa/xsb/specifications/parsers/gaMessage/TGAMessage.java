package org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage;

/** The envelope of a GA message on the bus. */
public class TGAMessage {

	private final TPost post;

	public TGAMessage(TPost post) {
		this.post = post;
	}

	public TPost getPost() {
		return post;
	}
}
