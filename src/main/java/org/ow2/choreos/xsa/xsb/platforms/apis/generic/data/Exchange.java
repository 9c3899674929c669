package org.ow2.choreos.xsa.xsb.platforms.apis.generic.data;

/** A message from the middleware, on an exchange and for a handle. */
public class Exchange<T> {

	private final String exchangeId, handle;
	private final T content;

	public Exchange(String exchangeId, String handle, T content) {
		this.exchangeId = exchangeId;
		this.handle = handle;
		this.content = content;
	}

	public String getExchangeId() {
		return exchangeId;
	}

	public String getHandle() {
		return handle;
	}

	public T getContent() {
		return content;
	}
}
