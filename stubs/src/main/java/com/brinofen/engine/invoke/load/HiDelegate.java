/* Stand-in for the integration platform that loads these components: called members only. */
package com.brinofen.engine.invoke.load;

import java.util.HashMap;
import java.util.Map;

/** A declared configuration: its children by name. */
public class HiDelegate {

	private final Map<String, Object> childs = new HashMap<String, Object>();

	public Map<String, Object> getChildsMap() {
		return childs;
	}
}
