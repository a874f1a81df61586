/*
 * Tests ICBCHttpsConnect against two HTTPS servers started once per class: the bank, whose
 * certificate the JVM's trust store trusts, and a rogue one that it does not trust. Both servers
 * take client certificates trusted by client-trust.jks. connect posts pipe-separated keys and
 * values with the given client key store; on success it returns 0 and adds the reply's tree to the
 * body. Unequal key and value counts must throw, while a missing store file, an untrusted server
 * or a host the certificate doesn't cover must return -1 and add nothing. One test reads
 * /proc/self/fd to check that the store files are closed once getWeblogicHttpsConnection returns.
 */
package com.brinofen.icbc.component;

import static com.brinofen.icbc.component.TestSupport.args;
import static com.brinofen.icbc.component.TestSupport.context;
import static com.brinofen.icbc.component.TestSupport.jks;
import static com.brinofen.icbc.component.TestSupport.trustStore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.brinofen.exception.HiException;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.message.HiETF;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.BankServer;

public class ICBCHttpsConnectTest {

	private static HttpsServer bank;

	/** A server whose certificate the JVM's trust store does not trust. */
	private static HttpsServer rogue;

	private final HiETF body = new HiETF("ROOT");

	/** The URL's host; the servers' certificates are for 127.0.0.1. */
	private String host = "127.0.0.1";

	@BeforeClass
	public static void startServers() throws Exception {
		File clientTrust = trustStore("client-trust.jks", "client");
		bank = TestSupport.startBank(clientTrust);
		rogue = BankServer.start(0, jks("rogue").getPath(), TestSupport.PASS, clientTrust.getPath(),
				TestSupport.PASS);
	}

	@AfterClass
	public static void stopServers() {
		bank.stop(0);
		rogue.stop(0);
	}

	private int connect(HttpsServer server, String keys, String values, String storeFile) throws Exception {
		return new ICBCHttpsConnect().execute(args(
				"url=https://" + host + ":" + server.getAddress().getPort() + "/servlet/HttpsConnectServlet",
				"keys=" + keys, "values=" + values, "trustFile=" + trustStore("jvm-trust.jks", "bank"),
				"trustPasswd=" + TestSupport.PASS, "storeFile=" + storeFile,
				"storePasswd=" + TestSupport.PASS), context(body));
	}

	/** The files this process holds open, from /proc/self/fd. */
	private static List<String> openFiles() throws IOException {
		List<String> files = new ArrayList<String>();
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				// Each entry of /proc/self/fd is a symbolic link to the path of an open file.
				files.add(Files.readSymbolicLink(Paths.get(fd.getPath())).toString());
			} catch (IOException e) {
				// closed since it was listed
			}
		}
		return files;
	}

	@Test
	public void postsThePairsAndPutsTheReplyTreeInTheBody() throws Exception {
		assertEquals(0, connect(bank, "a|b", "1|中文", jks("client").getPath()));
		// The body starts empty, so the reply's tree is its first child.
		HiETF reply = body.getChildNodes().get(0);
		assertEquals("CMS", reply.getName());
		assertEquals(2, reply.getChildNodes().size());
		assertEquals("1", reply.getChildValue("a"));
		assertEquals("中文", reply.getChildValue("b"));
	}

	@Test
	public void theStoreFilesAreClosedOnceTheConnectionIsMade() throws Exception {
		File store = jks("client");
		File trust = trustStore("jvm-trust.jks", "bank");
		new ICBCHttpsConnect().getWeblogicHttpsConnection("https://127.0.0.1:1/", trust.getPath(),
				TestSupport.PASS, store.getPath(), TestSupport.PASS, HiLog.getLogger("KT_ICBC.trc"));
		List<String> open = openFiles();
		// Canonical paths are compared because the links resolve to absolute paths with symbolic
		// links resolved.
		assertFalse(open.contains(store.getCanonicalPath()));
		assertFalse(open.contains(trust.getCanonicalPath()));
	}

	@Test(expected = HiException.class)
	public void keysAndValuesOfUnequalCountThrow() throws Exception {
		connect(bank, "a|b", "1", jks("client").getPath());
	}

	@Test
	public void aStoreFileThatDoesNotExistReturnsMinus1() throws Exception {
		assertEquals(-1, connect(bank, "a", "1", "no-such.jks"));
	}

	@Test
	public void anUntrustedServerReturnsMinus1() throws Exception {
		assertEquals(-1, connect(rogue, "a", "1", jks("client").getPath()));
		assertEquals(0, body.getChildNodes().size());
	}

	@Test
	public void aTrustedServerCertifiedForAnotherHostReturnsMinus1() throws Exception {
		// host is an instance field and JUnit makes a new instance for each test, so this change
		// lasts only for this test.
		host = "localhost";
		assertEquals(-1, connect(bank, "a", "1", jks("client").getPath()));
		assertEquals(0, body.getChildNodes().size());
	}
}
