package com.brinofen.icbc.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.brinofen.atc.bat.HiBatchProcess;
import com.brinofen.engine.invoke.load.HiDelegate;
import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;

import org.junit.Before;
import org.junit.Test;

public class ICBCExportXmlDataTest {

	private final HiETF body = new HiETF("ROOT");

	private final HiMessage msg = new HiMessage(body);

	private final HiMessageContext ctx = new HiMessageContext(msg);

	private final HiATLParam args = new HiATLParam();

	@Before
	public void declareFormat() {
		HiDelegate formats = new HiDelegate();
		formats.getChildsMap().put("PAY", new HiBatchProcess("F1", "F2"));
		ctx.setProperty("CONFIGDECLARE", "BatFormat", formats);
		body.setChildValue("F1", "one");
		// The non-ASCII value checks that text passes unchanged into the GB2312 document.
		body.setChildValue("F2", "二");
		args.put("RootName", "REQ");
	}

	@Test
	public void writesTheFormatsFieldsUnderRootName() throws Exception {
		args.put("FormatName", "PAY");

		assertEquals(0, new ICBCExportXmlData().execute(args, ctx));
		assertEquals("<?xml version=\"1.0\" encoding=\"GB2312\"?>\n<REQ><F1>one</F1><F2>二</F2></REQ>",
				body.getChildValue("ICBC_REQ"));
		// The format's data node writes into whatever message is current, so this checks that
		// execute ends with the original message current again.
		assertSame(msg, ctx.getCurrentMsg());
	}

	@Test(expected = HiException.class)
	public void unknownFormatNameThrows() throws Exception {
		args.put("FormatName", "NOPE");
		new ICBCExportXmlData().execute(args, ctx);
	}
}
