/* Stand-in for the integration platform that loads these components: called members only. */
package com.brinofen.pubinterface;

import com.brinofen.exception.HiException;
import com.brinofen.message.HiMessageContext;

public interface IHandler {

	void process(HiMessageContext ctx) throws HiException;
}
