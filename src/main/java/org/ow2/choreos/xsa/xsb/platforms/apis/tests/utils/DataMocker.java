package org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils;

import static org.mockito.Matchers.any;
import static org.mockito.Matchers.anyListOf;
import static org.mockito.Matchers.anyString;
import static org.mockito.Matchers.argThat;
import static org.mockito.Matchers.eq;
import static org.mockito.Matchers.same;
import static org.mockito.Mockito.doCallRealMethod;
import static org.mockito.Mockito.doReturn;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.QName;
import org.dom4j.dom.DOMElement;
import org.hamcrest.collection.IsIn;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.SystemFactory;

/** The data of an invocation: tuples, as DOM elements of one type. */
public class DataMocker {

	private final QName dataType;
	private final List<String> tuples = new ArrayList<String>();
	private final DOMElement[] domData;

	public DataMocker(QName dataType, String... tuples) {
		this.dataType = dataType;
		domData = new DOMElement[tuples.length];
		for (int i = 0; i < tuples.length; i++) {
			this.tuples.add(tuples[i]);
			domData[i] = new DOMElement(dataType);
			domData[i].setText(tuples[i]);
		}
	}

	/**
	 * The message factory converts these tuples of this type, one at a time or all in a list, for
	 * real; it converts nothing else that way.
	 */
	public void mockToW3CDataConversion(boolean list) {
		if (list) {
			doReturn(null).when(SystemFactory.gaMessageFactory).toW3C(anyListOf(String.class), any(QName.class));
			doCallRealMethod().when(SystemFactory.gaMessageFactory).toW3C(eq(tuples), same(dataType));
		} else {
			doReturn(null).when(SystemFactory.gaMessageFactory).toW3C(anyString(), any(QName.class));
			doCallRealMethod().when(SystemFactory.gaMessageFactory).toW3C(argThat(IsIn.isIn(tuples)), same(dataType));
		}
	}

	public DOMElement[] getDomData() {
		return domData;
	}

	public QName getDataType() {
		return dataType;
	}

	public List<String> getTuples() {
		return tuples;
	}
}
