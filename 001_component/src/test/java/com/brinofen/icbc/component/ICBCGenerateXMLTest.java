package com.brinofen.icbc.component;

import static org.junit.Assert.assertEquals;

import com.brinofen.hilib.HiATLParam;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;

import org.junit.Test;

public class ICBCGenerateXMLTest {

	@Test
	public void keysSharingAParentShareOneElement() throws Exception {
		HiETF body = new HiETF("ROOT");
		body.setChildValue("F1", "one");
		body.setChildValue("F2", "二");
		HiATLParam args = new HiATLParam();
		args.put("keys", "ROOT.A.B|ROOT.A.C|ROOT.D");
		args.put("flds", "F1|F2|F3");
		args.put("dstFld", "OUT");

		assertEquals(0, new ICBCGenerateXML().execute(args, new HiMessageContext(new HiMessage(body))));
		assertEquals("<?xml version=\"1.0\" encoding=\"GBK\"?><ROOT><A><B>one</B><C>二</C></A><D></D></ROOT>",
				body.getChildValue("OUT"));
	}
}
