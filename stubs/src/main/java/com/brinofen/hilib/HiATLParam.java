/* Stand-in for the integration platform that loads these components: called members only. */
package com.brinofen.hilib;

import java.util.HashMap;

/** The component's arguments: get(name) gives the value or null. */
public class HiATLParam extends HashMap<String, String> {

	private static final long serialVersionUID = 1L;
}
