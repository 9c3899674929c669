/*
 * Coupling level that the GA messages carry; two values, VERY_WEAK and WEAK.
 */
package org.ow2.choreos.xsa.xsb.specifications.parsers.ga;

public enum TCoupling {
	VERY_WEAK, WEAK
}
