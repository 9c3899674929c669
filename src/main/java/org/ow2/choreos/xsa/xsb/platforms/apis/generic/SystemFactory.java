package org.ow2.choreos.xsa.xsb.platforms.apis.generic;

import org.ow2.choreos.xsa.xsb.gaPrimitives.GAMessageFactory;

/** Builds a platform; every part of it reads the GA message factory here at each use. */
public abstract class SystemFactory {

	public static GAMessageFactory gaMessageFactory = new GAMessageFactory();
}
