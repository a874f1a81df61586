/*
 * Checks that ICBCGenerateXML builds an XML tree from dotted key paths, filling each path's leaf
 * from the body field at the same position in flds, and stores the GBK document in dstFld. Paths
 * with a common prefix share elements, and an absent field (F3) gives an empty element.
 */
package com.brinofen.icbc.component;

import static com.brinofen.icbc.component.TestSupport.args;
import static com.brinofen.icbc.component.TestSupport.context;
import static org.junit.Assert.assertEquals;

import com.brinofen.message.HiETF;

import org.junit.Test;

public class ICBCGenerateXMLTest {

	@Test
	public void keysSharingAParentShareOneElement() throws Exception {
		HiETF body = new HiETF("ROOT");
		body.setChildValue("F1", "one");
		body.setChildValue("F2", "二們");

		assertEquals(0, new ICBCGenerateXML().execute(
				args("keys=ROOT.A.B|ROOT.A.C|ROOT.D", "flds=F1|F2|F3", "dstFld=OUT"), context(body)));
		assertEquals("<?xml version=\"1.0\" encoding=\"GBK\"?><ROOT><A><B>one</B><C>二們</C></A><D></D></ROOT>",
				body.getChildValue("OUT"));
	}
}
