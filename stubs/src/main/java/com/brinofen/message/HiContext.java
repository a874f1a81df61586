/* Stand-in for the integration platform that loads these components: called members only. */
package com.brinofen.message;

import java.util.HashMap;
import java.util.Map;

/** The server's context; "SVR.log" holds the server's Logger. */
public class HiContext {

	private static final HiContext CURRENT = new HiContext();

	private final Map<String, Object> properties = new HashMap<String, Object>();

	public static HiContext getCurrentContext() {
		return CURRENT;
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}

	public void setProperty(String name, Object value) {
		properties.put(name, value);
	}
}
