/* Stand-in for the integration platform that loads these components: called members only. */
package com.brinofen.message;

import java.util.HashMap;
import java.util.Map;

/** The current message and the declared configuration, such as ("CONFIGDECLARE", "BatFormat"). */
public class HiMessageContext {

	private final Map<String, Object> properties = new HashMap<String, Object>();

	private HiMessage currentMsg;

	public HiMessageContext(HiMessage msg) {
		this.currentMsg = msg;
	}

	public HiMessage getCurrentMsg() {
		return currentMsg;
	}

	public void setCurrentMsg(HiMessage msg) {
		this.currentMsg = msg;
	}

	public Object getProperty(String type, String name) {
		return properties.get(type + "." + name);
	}

	public void setProperty(String type, String name, Object value) {
		properties.put(type + "." + name, value);
	}
}
