/* Stand-in for the integration platform that loads these components: called members only. */
package com.brinofen.atc.common;

import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;

public class HiArgUtils {

	/** The argument's value; a missing or empty one throws HiException naming it. */
	public static String getStringNotNull(HiATLParam args, String name) throws HiException {
		String value = args.get(name);
		if (value == null || value.length() == 0) {
			throw new HiException("220026", name);
		}
		return value;
	}
}
