package org.ow2.choreos.xsa.xsb.platforms.apis.tests.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.QName;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.data.Exchange;
import org.ow2.choreos.xsa.xsb.platforms.apis.generic.esb.ChoreosServiceUnit;

/** An invocation of a system: its target, its data, its exchange and its callback. */
public class InvocationMocker {

	private final ScopeMocker target;
	private final QName dataType = new QName("tuple");
	private DataMocker input = new DataMocker(dataType), output = new DataMocker(dataType);
	private String exchangeId, callbackId;
	private final Map<String, ScopeMocker> notificationTargets = new LinkedHashMap<String, ScopeMocker>();
	private final Map<String, Integer> leases = new LinkedHashMap<String, Integer>();

	public InvocationMocker(ScopeMocker target) {
		this.target = target;
	}

	public void setInput(String... tuples) {
		input = new DataMocker(dataType, tuples);
	}

	public void setOutput(String... tuples) {
		output = new DataMocker(dataType, tuples);
	}

	public void mockCallback(String callbackId) {
		this.callbackId = callbackId;
	}

	public void addOneWayNotification(ScopeMocker target, String name, int lease) {
		notificationTargets.put(name, target);
		leases.put(name, lease);
	}

	/** Declares the callback and its notification targets on the unit. */
	public void declareCallback(ChoreosServiceUnit<?> unit) {
		for (String name : notificationTargets.keySet())
			unit.addNotificationTarget(callbackId, name, notificationTargets.get(name).getScope(), leases.get(name));
	}

	/** A notification of the output tuple at that index, for the handle. */
	public Exchange<String> createIncomingExchange(String handle, int index) {
		return new Exchange<String>(exchangeId, handle, output.getTuples().get(index));
	}

	public List<Object> getCallbackTargets() {
		return new ArrayList<Object>(notificationTargets.values());
	}

	public ScopeMocker getTarget() {
		return target;
	}

	/** The type of the tuples of the targeted template. */
	public QName getDataType() {
		return dataType;
	}

	public DataMocker getInputdata() {
		return input;
	}

	public DataMocker getOutputData() {
		return output;
	}

	public void setExchangeId(String exchangeId) {
		this.exchangeId = exchangeId;
	}

	public String getCallbackId() {
		return callbackId;
	}
}
