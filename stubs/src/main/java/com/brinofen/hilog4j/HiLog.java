/* Stand-in for the integration platform that loads these components: called members only. */
package com.brinofen.hilog4j;

import com.brinofen.message.HiMessage;

public class HiLog {

	public static Logger getLogger(String name) {
		return new Logger(name);
	}

	public static Logger getLogger(HiMessage msg) {
		return new Logger("message");
	}
}
