/*
 * Checks the two handlers that pack and unpack the rd elements of a raw XML body, and the sample
 * in HiZipAndBase.main. TranStrOfZip replaces the run of rd elements with one zip element of
 * Base64 text, and TranZipOfStr must give back the original bytes. A body with neither element
 * passes both handlers unchanged, and a zip that cannot be unpacked raises HiException and leaves
 * the body as it was.
 */
package com.brinofen.icbc.handler.trflqasfq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brinofen.exception.HiException;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.message.HiContext;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.util.HiByteBuffer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class ZipHandlersTest {

	@BeforeClass
	public static void serverLog() {
		// The server log is registered once, before any test and before the handler classes are
		// first used.
		HiContext.getCurrentContext().setProperty("SVR.log", HiLog.getLogger("SVR.log"));
	}

	private static HiMessageContext raw(String body) {
		// The body is encoded with the platform default charset, and so is the byte comparison in
		// the first test, so the round trip of the Chinese text holds whatever that charset is.
		return new HiMessageContext(new HiMessage(new HiByteBuffer(body.getBytes())));
	}

	private static String body(HiMessageContext ctx) {
		return new String(((HiByteBuffer) ctx.getCurrentMsg().getBody()).getBytes());
	}

	@Test
	public void zipsTheRdRunAndRestoresItByteForByte() throws Exception {
		String original = "<CMS><in><n>2</n><rd><a>张三</a></rd><rd><a>2</a></rd></in></CMS>";
		HiMessageContext ctx = raw(original);

		new TranStrOfZip().process(ctx);
		String zipped = body(ctx);
		// The two rd elements must become one zip element in their place, holding only Base64
		// characters and line breaks. The zipped text is the failure message.
		assertTrue(zipped, zipped.matches("<CMS><in><n>2</n><zip>[A-Za-z0-9+/=\r\n]+</zip></in></CMS>"));

		new TranZipOfStr().process(ctx);
		assertArrayEquals(original.getBytes(), ((HiByteBuffer) ctx.getCurrentMsg().getBody()).getBytes());
	}

	@Test
	public void bodyWithoutRdOrZipIsLeftAsItWas() throws Exception {
		HiMessageContext ctx = raw("<CMS><in/></CMS>");
		new TranStrOfZip().process(ctx);
		new TranZipOfStr().process(ctx);
		assertEquals("<CMS><in/></CMS>", body(ctx));
	}

	@Test
	public void aCorruptZipFailsAndLeavesTheBodyAsItWas() throws Exception {
		HiMessageContext ctx = raw("<CMS><in><zip>bm90IGd6aXA=</zip></in></CMS>");
		try {
			new TranZipOfStr().process(ctx);
			// This sits outside the catch: fail throws AssertionError, not HiException, so a
			// handler that returns normally fails the test.
			fail("a corrupt zip was let through");
		} catch (HiException e) {
			assertEquals("<CMS><in><zip>bm90IGd6aXA=</zip></in></CMS>", body(ctx));
		}
	}

	@Test
	public void mainZipsAndUnzipsItsSample() throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Captures main's output as autoflushed UTF-8, and the finally restores the real stdout
		// even if main throws.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			HiZipAndBase.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		String[] lines = out.toString("UTF-8").split("\n");
		// The third line holds the rd run after a five-character prefix, the next-to-last line
		// holds the unzipped text after a three-character prefix, and the last line holds the
		// restored document.
		String rdRun = lines[2].substring("1231:".length());
		String unzipped = lines[lines.length - 2].substring("111".length());
		assertEquals(rdRun, unzipped);
		String restored = lines[lines.length - 1];
		assertTrue(restored.contains(rdRun));
		assertFalse(restored.contains("<zip>"));
	}
}
