/* Stand-in for the integration platform that loads these components: called members only. */
package com.brinofen.message;

import java.util.HashMap;
import java.util.Map;

/** Head items and a body: an HiETF tree, or a raw HiByteBuffer. */
public class HiMessage {

	private final Map<String, Object> head = new HashMap<String, Object>();

	private Object body;

	public HiMessage(Object body) {
		this.body = body;
	}

	/** Shares the body and copies the head items. */
	public HiMessage(HiMessage msg) {
		this.body = msg.body;
		this.head.putAll(msg.head);
	}

	public HiETF getETFBody() {
		return (HiETF) body;
	}

	public Object getBody() {
		return body;
	}

	public void setBody(Object body) {
		this.body = body;
	}

	public Object getHeadItem(String name) {
		return head.get(name);
	}

	public void setHeadItem(String name, Object value) {
		head.put(name, value);
	}
}
