/* Stand-in for the integration platform that loads these components: called members only. */
package com.brinofen.message;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/** An XML tree: a dom4j element. */
public class HiXmlETF {

	private final Element node;

	/** A new document with one root element. */
	public HiXmlETF() {
		this(DocumentHelper.createDocument().addElement("ROOT"));
	}

	public HiXmlETF(Element node) {
		this.node = node;
	}

	public Element getNode() {
		return node;
	}
}
