package org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils;

import org.hamcrest.Matcher;

import esb.Bus;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.synchronization.Synchronizer;

/** The bus, as the platform's interpreter is seen from it. */
public class EsbCommMocker {

	private final InterpreterMocker<?> interpreterMocker;

	public EsbCommMocker(InterpreterMocker<?> interpreterMocker) {
		this.interpreterMocker = interpreterMocker;
	}

	/** Released once a message the matcher accepts reaches that address on the bus. */
	public Synchronizer mockSendIn(final Matcher<?> message, String mainscope, String systemId) {
		final Synchronizer sent = new Synchronizer();
		Bus.listen(mainscope, systemId, new Bus.Listener() {
			@Override
			public void receive(Object received) {
				if (message.matches(received))
					sent.release();
			}
		});
		return sent;
	}

	public InterpreterMocker<?> getInterpreterMocker() {
		return interpreterMocker;
	}
}
