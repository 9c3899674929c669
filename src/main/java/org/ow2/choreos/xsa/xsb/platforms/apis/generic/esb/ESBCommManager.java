package org.ow2.choreos.xsa.xsb.platforms.apis.generic.esb;

import esb.Bus;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TGAMessage;

/** The platform's side of the bus. */
public class ESBCommManager {

	/** Hands the message to the bus, for the GA mainscope of the system that sends it. */
	public void sendIn(TGAMessage message, String mainscope, String systemId) {
		Bus.send(message, mainscope, systemId);
	}
}
