/*
 * Holds a template's semantics in a list that starts empty and is returned live, so callers fill
 * it.
 */
package org.ow2.choreos.xsa.xsb.specifications.parsers.tsdl;

import java.util.ArrayList;
import java.util.List;

public class TTemplate {

	private final List<TTemplateSemantic> semantic = new ArrayList<TTemplateSemantic>();

	public List<TTemplateSemantic> getSemantic() {
		return semantic;
	}
}
