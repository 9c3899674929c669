/*
 * Maps each of a GA scope's three levels to its own description id type, turns lists of W3C
 * elements into dom4j tuple arrays and strings back into elements of a given QName, and wraps
 * coupling, handle, data and lease into message objects. The class has no fields, so its methods
 * keep no state between calls, and each builder returns a new object per call.
 */
package org.ow2.choreos.xsa.xsb.gaPrimitives;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.QName;
import org.dom4j.dom.DOMElement;
import org.w3c.dom.Element;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TScopeID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TSubscopeID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TSystemID;
import org.ow2.choreos.xsa.xsb.specifications.parsers.ga.TCoupling;
import org.ow2.choreos.xsa.xsb.specifications.parsers.ga.TScope;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TGAMessage;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TGetSyncResponse;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TPost;
import org.ow2.choreos.xsa.xsb.specifications.parsers.gaMessage.TSetupGetResponse;

/** Resolves GA addresses to description ids, converts GA data and tuples, and builds GA messages. */
public class GAMessageFactory {

	public TSystemID getSystemId(TScope scope) {
		// A null level gives a null id rather than an id around null, so callers must check the
		// result; the scope itself must not be null.
		return scope.getMainscope() == null ? null : new TSystemID(scope.getMainscope());
	}

	public TScopeID getScopeId(TScope scope) {
		return scope.getSubscope() == null ? null : new TScopeID(scope.getSubscope());
	}

	public TSubscopeID getSubscopeId(TScope scope) {
		return scope.getSubsubscope() == null ? null : new TSubscopeID(scope.getSubsubscope());
	}

	/** The tuples of GA data: an element that is a DOMElement already is kept as it is. */
	public DOMElement[] toTuples(List<Element> data) {
		// The array has the list's size and order, so an empty list gives an empty array.
		DOMElement[] tuples = new DOMElement[data.size()];
		for (int i = 0; i < tuples.length; i++) {
			Element element = data.get(i);
			// A DOMElement is stored as the same reference, so later changes to it show in the
			// tuple.
			if (element instanceof DOMElement)
				tuples[i] = (DOMElement) element;
			else {
				// Other elements are rebuilt from tag name and whole text content only, so
				// attributes and child elements are not carried into the tuple.
				tuples[i] = new DOMElement(QName.get(element.getTagName()));
				tuples[i].setText(element.getTextContent());
			}
		}
		return tuples;
	}

	/** A tuple as a W3C element named by its type. */
	public Element toW3C(String tuple, QName type) {
		DOMElement element = new DOMElement(type);
		element.setText(tuple);
		return element;
	}

	public List<Element> toW3C(List<String> tuples, QName type) {
		// One element per string, in list order, through the single-tuple overload; an empty list
		// gives an empty list.
		List<Element> elements = new ArrayList<Element>();
		for (String tuple : tuples)
			elements.add(toW3C(tuple, type));
		return elements;
	}

	public TSetupGetResponse createSetupGetResponse(String handle) {
		return new TSetupGetResponse(handle);
	}

	public TGetSyncResponse createGetSyncResponse(TCoupling coupling, String handle, List<Element> data) {
		return new TGetSyncResponse(coupling, handle, data);
	}

	public TGAMessage createPost(TCoupling coupling, TScope scope, List<Element> data, int lease) {
		// The post is wrapped in a new message, whose data is the very list passed in.
		return new TGAMessage(new TPost(coupling, scope, data, lease));
	}
}
