/*
 * The semantic values that a TTemplate can hold in its list.
 */
package org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl;

public enum TTemplateSemantic {
	READ, TAKE
}
