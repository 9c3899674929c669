/*
 * Runs the notification step of an asynchronous get. When called with a get primitive, it blocks
 * until the get's response for its handle is released, then re-sends each stored post through the
 * bus manager with that response's data. The stored messages serve as templates: their coupling,
 * scope and lease are kept and only the data is replaced.
 */
package org.ow2.choreos.xsa.xsb.platforms.apis.generic;

import java.util.List;

import org.w3c.dom.Element;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.ChoreosException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.esb.ESBCommManager;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.exceptions.ChoreosInternalException;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.primitives.MiddlewarePrimitive;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TSystemID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TGAMessage;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TGetSyncResponse;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TPost;

/** What an asynchronous get calls: one post per notification target, with the data got. */
public class Callback<T extends MiddlewarePrimitive> {

	/**
	 * Templates of the posts to send; their own data is not used.
	 */
	private final List<TGAMessage> messages;
	private final String gaMainscope;
	private final TSystemID systemId;
	private final ESBCommManager esbCommManager;

	public Callback(List<TGAMessage> messages, String gaMainscope, TSystemID systemId, ESBCommManager esbCommManager) {
		this.messages = messages;
		this.gaMainscope = gaMainscope;
		this.systemId = systemId;
		this.esbCommManager = esbCommManager;
	}

	/** Sends each post, with the data of the get's response, to its target. */
	public void call(T get) throws ChoreosException {
		List<Element> data;
		try {
			// Blocks until the get's response synchronizer holds a value for the get's handle; the
			// cast assumes that value is a synchronous get response.
			data = ((TGetSyncResponse) get.getResponseSynchronizer().waitOn(get.getHandle())).getData();
		} catch (InterruptedException e) {
			// When interrupted, no post is sent.
			throw new ChoreosInternalException("Interrupted while waiting for " + get.getHandle());
		}
		// All posts share the one data list read above; an exception from the bus on one post
		// stops the ones after it.
		for (TGAMessage message : messages) {
			TPost post = message.getPost();
			// Each post goes to its own scope's mainscope, with this callback's system id; the
			// factory is read from SystemFactory at each call, so a replaced or mocked factory
			// takes effect.
			esbCommManager.sendIn(SystemFactory.gaMessageFactory.createPost(post.getCoupling(), post.getScope(), data, post.getLease()),
					post.getScope().getMainscope(), systemId.getId());
		}
	}

	public List<TGAMessage> getMessages() {
		return messages;
	}

	/** The GA mainscope of the unit that made the callback. */
	public String getGaMainscope() {
		return gaMainscope;
	}

	public TSystemID getSystemId() {
		return systemId;
	}
}
