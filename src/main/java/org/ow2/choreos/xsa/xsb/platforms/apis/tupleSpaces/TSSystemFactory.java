/*
 * Builds a tuple-space platform. A primitive factory is told to create Register and Unregister
 * objects for subscriptions and is bound to the platform. The platform is then joined to an
 * interpreter over that factory, an ESB communication manager and a ConnectionManager.
 */
package org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces;

import org.ow2.choreos.xsa.xsb.platforms.apis.generic.SystemFactory;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.esb.ESBCommManager;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.exceptions.ChoreosInternalException;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.connections.ConnectionManager;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives.Register;
import org.ow2.choreos.xsa.xsb.platforms.apis.tupleSpaces.primitives.Unregister;

/** The start: builds a tuple-space platform and joins its parts. */
public class TSSystemFactory extends SystemFactory {

	public TSPlatform createPlatform() throws ChoreosInternalException {
		TSPlatform platform = new TSPlatform();
		TSPrimitiveFactory factory = new TSPrimitiveFactory();
		// The tuple space notifies, so this factory builds registers and unregisters.
		factory.registerClass = Register.class;
		factory.unregisterClass = Unregister.class;
		factory.platform = platform;
		platform.join(new TSPrimitiveInterpreter(platform, factory), new ESBCommManager(), new ConnectionManager());
		// Runs once the register classes and the platform are set. A factory left without those
		// classes refuses to create registers, as TestTSRules checks.
		factory.init();
		return platform;
	}
}
