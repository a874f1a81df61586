/*
 * Checks the signing components with keys and certificates made by TestSupport, using
 * ICBCVerifySignature to judge what the others sign. ICBCSignatureOfWriteXML and
 * ICBCWapSignatureOfWriteXML must write Base64 GBK order XML, with special characters escaped and
 * empty elements for absent fields, plus a signature that verifies. ICBCSignOrder must sign the
 * concatenated order fields and copy the certificate, or return -1 and write nothing when the key
 * password is wrong. ICBCVerifySignatureOfReadXML must copy a notification's fields into the body
 * only when its signature holds.
 */
package com.brinofen.icbc.component;

import static com.brinofen.icbc.component.TestSupport.args;
import static com.brinofen.icbc.component.TestSupport.context;
import static com.brinofen.icbc.component.TestSupport.crt;
import static com.brinofen.icbc.component.TestSupport.key;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.com.infosec.icbc.ReturnValue;

import com.brinofen.exception.HiException;
import com.brinofen.message.HiETF;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Test;

public class SigningComponentsTest {

	/** The encoding the signed XML declares. */
	private static final Charset GBK = Charset.forName("GBK");

	private final HiETF body = new HiETF("ROOT");

	/**
	 * Each verification runs on a fresh body, so it cannot disturb the fields the test asserts on.
	 */
	private int verify(String plainVal, String signVal, String type) throws Exception {
		return new ICBCVerifySignature().execute(args("plainVal=" + plainVal, "signVal=" + signVal,
				"certFile=" + crt("merchant"), "type=" + type), context(new HiETF("ROOT")));
	}

	private static String base64(String text) {
		// Encoding with GBK, the encoding of the signed bytes, means a tampered text differs from
		// the signed one only where it was changed.
		return Base64.getEncoder().encodeToString(text.getBytes(GBK));
	}

	@Test
	public void signatureOfWriteXMLIsVerifiedByICBCVerifySignature() throws Exception {
		int ret = new ICBCSignatureOfWriteXML().execute(args("password=" + TestSupport.PASS,
				"keyFile=" + key("merchant"), "interfaceName=ICBC_PERBANK_B2C", "interfaceVersion=1.0.0.11",
				"orderDate=20261212120000", "orderid=A&1", "amount=100", "installmentTimes=1",
				"merAcct=1901007009200076130", "goodsName=书", "carriageAmt=0", "verifyJoinFlag=0",
				"Language=ZH_CN", "curType=001", "merID=M1", "creditType=2", "notifyType=HS",
				"resultType=1", "goodsType=1", "merURL=http://127.0.0.1/notify"), context(body));

		assertEquals(0, ret);
		String plain = new String(Base64.getDecoder().decode(body.getChildValue("EncPlain")), GBK);
		// The & in orderid must come out escaped as &amp;.
		assertTrue(plain, plain.contains("<orderid>A&amp;1</orderid><amount>100</amount>"));
		assertTrue(plain, plain.contains("<goodsName>书</goodsName>"));
		assertTrue(plain, plain.contains("<goodsID></goodsID>") && plain.contains("<merVAR></merVAR>"));
		assertEquals(0, verify(body.getChildValue("EncPlain"), body.getChildValue("SgnVal"), ""));
		// Changing only the amount from 100 to 900 must make the same signature fail, giving -1.
		assertEquals(-1, verify(base64(plain.replace(">100<", ">900<")), body.getChildValue("SgnVal"), ""));
	}

	@Test
	public void wapSignatureOfWriteXMLWritesTheNamedFields() throws Exception {
		int ret = new ICBCWapSignatureOfWriteXML().execute(args("password=" + TestSupport.PASS,
				"keyFile=" + key("merchant"), "interfaceName=ICBC_WAPB_B2C", "interfaceVersion=1.0.0.6",
				"orderDate=20261212120000", "orderid=W1", "amount=5", "curType=001", "merID=M1",
				"merAcct=1901007009200076130", "Language=ZH_CN", "merURL=http://127.0.0.1/notify",
				"goodsName=书", "dstFld=SIGN", "plainEncFld=PLAIN"), context(body));

		assertEquals(0, ret);
		String plain = new String(Base64.getDecoder().decode(body.getChildValue("PLAIN")), GBK);
		assertTrue(plain, plain.contains("<orderid>W1</orderid><amount>5</amount>"));
		assertTrue(plain, plain.contains("<goodsName>书</goodsName>"));
		assertTrue(plain, plain.contains("<goodsID></goodsID>") && plain.contains("<merVAR></merVAR>"));
		assertEquals(0, verify(body.getChildValue("PLAIN"), body.getChildValue("SIGN"), "1"));
	}

	private int signOrder(String password) throws Exception {
		return new ICBCSignOrder().execute(args("MerId=M1", "MerURL=http://127.0.0.1/n",
				"InterfaceType=1", "OrderId=O1", "Amount=10", "CurType=001", "HsmsgType=0",
				"VerifyJoin=0", "Password=" + password, "KeyFile=" + key("merchant"),
				"CertFile=" + crt("merchant"), "DstFld=SIGN", "DstCertFld=CERT"), context(body));
	}

	@Test
	public void signOrderSignsTheJoinedFields() throws Exception {
		assertEquals(0, signOrder(TestSupport.PASS));
		assertEquals(0, verify("M1http://127.0.0.1/n1O11000100", body.getChildValue("SIGN"), "0"));
		// CERT must hold the Base64 of the certificate file's bytes as stored, which here is PEM
		// text.
		assertEquals(Base64.getEncoder().encodeToString(Files.readAllBytes(crt("merchant").toPath())),
				body.getChildValue("CERT"));
	}

	@Test
	public void signOrderWithAWrongPasswordWritesNothing() throws Exception {
		assertEquals(-1, signOrder("wrong"));
		assertNull(body.getChildValue("SIGN"));
		assertNull(body.getChildValue("CERT"));
	}

	@Test(expected = HiException.class)
	public void aMissingRequiredArgumentThrows() throws Exception {
		// signVal and type are absent, and a missing required argument is expected to throw
		// HiException.
		new ICBCVerifySignature().execute(args("plainVal=x", "certFile=y"), context(body));
	}

	private int readNotification(String signer) throws Exception {
		byte[] notification = ("<?xml version='1.0' encoding='GBK' standalone='no'?><B2CRes><orderInfo>"
				+ "<subOrderInfo><orderid>O1</orderid><amount>10</amount></subOrderInfo></orderInfo>"
				+ "<bank><tranStat>1</tranStat><comment>交易成功</comment></bank></B2CRes>").getBytes(GBK);
		// The notification is signed directly with the library, so the signer's key decides
		// whether verification against the merchant certificate holds.
		byte[] sign = ReturnValue.sign(notification, notification.length,
				Files.readAllBytes(key(signer).toPath()), TestSupport.PASS.toCharArray());
		return new ICBCVerifySignatureOfReadXML().execute(args(
				"plainVal=" + Base64.getEncoder().encodeToString(notification),
				"signVal=" + Base64.getEncoder().encodeToString(sign), "certFile=" + crt("merchant")),
				context(body));
	}

	@Test
	public void readXMLCopiesTheNotificationsFields() throws Exception {
		assertEquals(0, readNotification("merchant"));
		assertEquals("1", body.getChildValue("tranStat"));
		assertEquals("交易成功", body.getChildValue("comment"));
		assertEquals("O1", body.getChildValue("orderid"));
		assertEquals("10", body.getChildValue("amount"));
	}

	@Test
	public void readXMLSignedWithAnotherKeyCopiesNothing() throws Exception {
		// The notification is signed with other's key but checked against merchant's certificate,
		// so the signature fails and no field may be copied.
		assertEquals(-1, readNotification("other"));
		assertNull(body.getChildValue("tranStat"));
		assertNull(body.getChildValue("orderid"));
	}
}
