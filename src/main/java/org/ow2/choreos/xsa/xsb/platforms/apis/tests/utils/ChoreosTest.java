package org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.ChoreosException;

/** What the tests of a platform build on. */
public abstract class ChoreosTest {

	public static Logger logger;
	/** Held, so the level set on it stays. */
	private static Logger logged;

	/** One line per log record. */
	public static void configureChoreosTest() {
		System.setProperty("java.util.logging.SimpleFormatter.format", "%1$tT %4$s %3$s: %5$s%6$s%n");
	}

	/** The test's logger; the logged class's package logs everything. */
	public static void buildLogger(Class<?> test, Class<?> loggedClass) {
		logger = Logger.getLogger(test.getName());
		logged = Logger.getLogger(loggedClass.getPackage().getName());
		logged.setLevel(Level.ALL);
	}

	public static PlatformMocker buildPlatformMocker(boolean synchronous, boolean asynchronous, boolean connections)
			throws ChoreosException {
		return new PlatformMocker(synchronous, asynchronous, connections);
	}

	public static UnitMocker buildUnitMocker(String systemId) {
		return new UnitMocker(systemId);
	}

	public static PrimitiveFactoryMocker buildPrimitiveFactoryMocker() {
		return new PrimitiveFactoryMocker(null);
	}

	public static <D> InterpreterMocker<D> buildInterpreterMocker(boolean withFactoryMocker) {
		return new InterpreterMocker<D>(null, withFactoryMocker ? new PrimitiveFactoryMocker(null) : null);
	}
}
