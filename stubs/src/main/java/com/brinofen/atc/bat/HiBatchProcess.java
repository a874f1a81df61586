/* Stand-in for the integration platform that loads these components: called members only. */
package com.brinofen.atc.bat;

import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiXmlETF;
import com.brinofen.pubinterface.IHandler;

import org.dom4j.Element;

/**
 * A declared batch format in its plain form: the body fields its data node writes, as elements,
 * under the root of the current message's "PlainText" head item.
 */
public class HiBatchProcess {

	private final String[] fields;

	public HiBatchProcess(String... fields) {
		this.fields = fields;
	}

	public IHandler getDataNode() {
		return ctx -> {
			HiMessage msg = ctx.getCurrentMsg();
			HiETF body = msg.getETFBody();
			Element root = ((HiXmlETF) msg.getHeadItem("PlainText")).getNode();
			for (String field : fields) {
				String value = body.getChildValue(field);
				root.addElement(field).setText(value == null ? "" : value);
			}
		};
	}
}
