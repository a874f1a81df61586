package com.brinofen.icbc.component;

import static com.brinofen.icbc.component.TestSupport.args;
import static com.brinofen.icbc.component.TestSupport.context;
import static com.brinofen.icbc.component.TestSupport.crt;
import static com.brinofen.icbc.component.TestSupport.key;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brinofen.hilib.HiATLParam;
import com.brinofen.message.HiETF;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Base64;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ICBCHttpTransactionPostTest {

	private static final String XML = "<?xml version=\"1.0\" encoding=\"GB2312\"?><CMS><eb><in><rd><PayAmt>1</PayAmt></rd></in></eb></CMS>";

	private static HttpsServer bank;

	private static String url;

	private final HiETF body = new HiETF("ROOT");

	@BeforeClass
	public static void startBank() throws Exception {
		// Passing null gives the server no client-certificate trust store; startBank also points
		// the JVM's trust store at one that trusts only the bank.
		bank = TestSupport.startBank(null);
		url = "https://127.0.0.1:" + bank.getAddress().getPort() + "/servlet/EBConsignPayServlet";
	}

	@AfterClass
	public static void stopBank() {
		bank.stop(0);
	}

	private HiATLParam post(String isSign, String certName) throws Exception {
		return args("icbcHttp=" + url, "icbcCertFile=unused", "crpCertFile=" + crt(certName),
				"crpKeyFile=" + key("merchant"), "crpKeyPass=" + TestSupport.PASS, "Version=0.0.0.1",
				"ID=u1.y.1901", "PackageID=P1", "GroupCIS=190190000681546", "BankCode=102",
				"TransCode=PERDIS", "isSign=" + isSign, "reqData=" + XML, "resData=RES");
	}

	private String reply() {
		// The MIME decoder skips line breaks, so a reply encoded with them still decodes.
		return new String(Base64.getMimeDecoder().decode(body.getChildValue("RES")));
	}

	@Test
	public void signedPostGetsTheRequestsXmlBack() throws Exception {
		assertEquals(0, new ICBCHttpTransaction().execute(post("1", "merchant"), context(body)));
		assertEquals(XML, reply());
	}

	@Test
	public void unsignedPostGetsTheRequestsXmlBack() throws Exception {
		assertEquals(0, new ICBCHttpTransaction().execute(post("0", "merchant"), context(body)));
		assertEquals(XML, reply());
	}

	@Test
	public void aCertificateThatDoesNotMatchTheKeyIsRefused() throws Exception {
		assertEquals(3, new ICBCHttpTransaction().execute(post("1", "other"), context(body)));
		assertTrue(reply(), reply().contains("signature does not hold"));
	}

	@Test
	public void aMissingArgumentReturns1() throws Exception {
		HiATLParam args = post("1", "merchant");
		args.remove("PackageID");
		assertEquals(1, new ICBCHttpTransaction().execute(args, context(body)));
	}

	@Test
	public void theDriverPostsItsOwnValues() throws Exception {
		File dir = new File("D:/C_Disk/test");
		dir.mkdirs();
		Files.copy(TestSupport.trustStore("jvm-trust.jks", "bank").toPath(),
				new File(dir, "icbcjssecacerts").toPath(), StandardCopyOption.REPLACE_EXISTING);
		Files.copy(crt("merchant").toPath(), new File(dir, "ydcs0903.cer").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		// The driver's key file is encrypted under its own password rather than PASS.
		TestSupport.writeKey("merchant", "<crp-key-password>", new File(dir, "ydcs0903.key"));
		System.setProperty("icbcHttp", url);

		assertEquals(0, new ICBCHttpTransactionTest().execute());
	}
}
