/*
 * Checks a signed notification against a certificate file and, when the check passes, copies four
 * fields from its text into the message body. execute takes the plain text, signature and
 * certificate path from the arguments. It base64-decodes the signature, and also the plain text
 * unless type selects plain mode. It then reads the certificate bytes and calls
 * ReturnValue.verifySign. On a result of 0 it decodes the plain bytes as GBK, cuts out the text of
 * tranStat, comment, orderid and amount, and stores them in the ETF body. main runs the same steps
 * on fixed sample data and prints the results.
 */
package com.brinofen.icbc.component;

import cn.com.infosec.icbc.ReturnValue;

import com.brinofen.atc.common.HiArgUtils;
import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;

import org.apache.commons.lang.StringUtils;

public class ICBCVerifySignatureOfReadXML {

	/**
	 * Type value for plain text that is verified exactly as passed, with no base64 decoding.
	 */
	private static final String SIGN_NORMAL = "0";
	/**
	 * Type value, and the default, for base64-encoded plain text that is decoded before
	 * verification.
	 */
	private static final String SIGN_XML = "1";

	/**
	 * Returns 0 only when the signature verifies and the four fields have been stored; a failed
	 * check or any exception caught inside the try block yields -1.
	 */
	public int execute(HiATLParam args, HiMessageContext ctx)
		throws HiException {
		//获取消息
		HiMessage msg = ctx.getCurrentMsg();
		//获取日志
		Logger log = HiLog.getLogger("ICBC.trc");
		//获取ETF
		HiETF root = msg.getETFBody();

		//明文
		String srcVal = HiArgUtils.getStringNotNull(args, "plainVal");
		//签名数据
		String signVal = HiArgUtils.getStringNotNull(args, "signVal");
		//证书
		String crtFile = HiArgUtils.getStringNotNull(args, "certFile");
		//类型0:普通       1:xml；
		String type = args.get("type");

		log.info("before type:" + type);

		// A null or empty type becomes "1"; afterwards any value other than "1" falls into the
		// no-decoding branch, not just "0".
		if (StringUtils.isEmpty(type)) {
			type = SIGN_XML;
		}

		// In type "0" these default-charset bytes are exactly what gets verified, so the signer
		// must have produced the same bytes.
		byte[] plainBytes = srcVal.getBytes();
		byte[] signBytes = signVal.getBytes();

		if (log.isInfoEnabled()) {
			log.info("after type:" + type);
			log.info("plainVal:" + new String(plainBytes));
			log.info("signVal:" + signVal);

		}
		byte[] plainDec = null;
		if (StringUtils.equals(type, SIGN_XML)) {
			plainDec = ReturnValue.base64dec(plainBytes);
		} else {
			plainDec = plainBytes;
		}
		// The signature is base64-decoded in both modes; only the plain text depends on type.
		byte[] signDec = ReturnValue.base64dec(signBytes);
		log.info("返回明文：" + new String(plainDec));
		log.info("返回密文：" + plainDec);
		try {
			// The whole certificate file is read into bcert, sized by available(), and passed to
			// verifySign as raw bytes.
			FileInputStream certStream = new FileInputStream(crtFile);
			byte[] bcert = new byte[certStream.available()];
			certStream.read(bcert);
			certStream.close();
			if (signBytes != null) {
				// verifySign receives the decoded plain bytes with their length, the certificate
				// bytes and the decoded signature; only a result of 0 is treated as a pass.
				int verifyResult =
					ReturnValue.verifySign(
						plainDec,
						plainDec.length,
						bcert,
						signDec);
				if (verifyResult == 0) {
					// The signed notification is GBK, as it declares, so it is decoded as GBK.
					String plainDecStr = new String(plainDec, "GBK");
					// Each field is the text between the end of the first opening tag and the
					// first closing tag. For example, "<amount>100</amount>" gives start = index +
					// 8 and yields "100". A missing tag makes indexOf return -1, substring then
					// throws, and the generic catch returns -1.
					String tranStat =
						plainDecStr.substring(
							plainDecStr.indexOf("<tranStat>")
								+ "<tranStat>".length(),
							plainDecStr.indexOf("</tranStat>"));
					String comment =
						plainDecStr.substring(
							plainDecStr.indexOf("<comment>")
								+ "<comment>".length(),
							plainDecStr.indexOf("</comment>"));
					String orderid =
						plainDecStr.substring(
							plainDecStr.indexOf("<orderid>")
								+ "<orderid>".length(),
							plainDecStr.indexOf("</orderid>"));
					String amount =
						plainDecStr.substring(
							plainDecStr.indexOf("<amount>")
								+ "<amount>".length(),
							plainDecStr.indexOf("</amount>"));
					
					log.info("tranStat:" + tranStat);
					log.info("comment:" + comment);
					log.info("orderid:" + orderid);
					log.info("amount:" + amount);
					
					// The values are stored under the same names they had in the notification, for
					// later steps that read the ETF body.
					root.setChildValue("tranStat", tranStat);
					root.setChildValue("comment", comment);
					root.setChildValue("orderid", orderid);
					root.setChildValue("amount", amount);
									
					return 0;
				} else {
					// A failed verification returns -1 without writing a log line or touching the
					// ETF body.
					return -1;
				}
			} else {
				return -1;
			}
		} catch (FileNotFoundException e) {
			log.error("公钥文件未找到", e);
		} catch (IOException e) {
			log.error("读取文件出错", e);
		} catch (InvalidKeyException e) {
			log.error("无效的密码", e);
		} catch (NoSuchAlgorithmException e) {
			log.error("", e);
		} catch (SignatureException e) {
			log.error("验签异常", e);
		} catch (Exception e) {
			log.error("异常信息", e);
		}
		// Reached only after one of the catch blocks above has logged the exception.
		return -1;
	}

	/**
	 * Standalone run of the verify-and-extract path using fixed base64 sample text, a signature
	 * and a certificate file, printing instead of storing.
	 */
	public static void main(String[] args)
		throws
			IOException,
			InvalidKeyException,
			NoSuchAlgorithmException,
			SignatureException {
		// Base64编码的明文

		String plain =
			"PD94bWwgIHZlcnNpb249IjEuMCIgZW5jb2Rpbmc9IkdCSyIgc3RhbmRhbG9uZT0ibm8iID8+PEIyQ1Jlcz48aW50ZXJmYWNlTmFtZT5JQ0JDX1BFUkJBTktfQjJDPC9pbnRlcmZhY2VOYW1lPjxpbnRlcmZhY2VWZXJzaW9uPjEuMC4wLjExPC9pbnRlcmZhY2VWZXJzaW9uPjxvcmRlckluZm8+PG9yZGVyRGF0ZT4yMDEwMDkyMjE0MTUyMjwvb3JkZXJEYXRlPjxjdXJUeXBlPjAwMTwvY3VyVHlwZT48bWVySUQ+MTkwMUVDMjMzNzU2OTM8L21lcklEPjxzdWJPcmRlckluZm9MaXN0PjxzdWJPcmRlckluZm8+PG9yZGVyaWQ+MjAxMDA5MDcxNDE3MDMwMDM2MDYyMTAwMDAwNjA5PC9vcmRlcmlkPjxhbW91bnQ+MDAwMDAwMDAwMTwvYW1vdW50PjxpbnN0YWxsbWVudFRpbWVzPjE8L2luc3RhbGxtZW50VGltZXM+PG1lckFjY3Q+MTkwMTAwNzAwOTIwMDA3NjEzMDwvbWVyQWNjdD48dHJhblNlcmlhbE5vPkhGRzAwMDAwMTEwMjg4NTE4NzwvdHJhblNlcmlhbE5vPjwvc3ViT3JkZXJJbmZvPjwvc3ViT3JkZXJJbmZvTGlzdD48L29yZGVySW5mbz48Y3VzdG9tPjx2ZXJpZnlKb2luRmxhZz4wPC92ZXJpZnlKb2luRmxhZz48Sm9pbkZsYWc+PC9Kb2luRmxhZz48VXNlck51bT48L1VzZXJOdW0+PC9jdXN0b20+PGJhbms+PFRyYW5CYXRjaE5vPjwvVHJhbkJhdGNoTm8+PG5vdGlmeURhdGU+MjAxMDA5MjIxNDE5MjI8L25vdGlmeURhdGU+PHRyYW5TdGF0PjE8L3RyYW5TdGF0Pjxjb21tZW50Pr270tezybmmo6E8L2NvbW1lbnQ+PC9iYW5rPjwvQjJDUmVzPg==";
		String pans =
			"PD94bWwgIHZlcnNpb249IjEuMCIgZW5jb2Rpbmc9IkdCSyIgc3RhbmRhbG9uZT0ibm8iID8+PEIyQ1Jlcz48aW50ZXJmYWNlTmFtZT5JQ0JDX1BFUkJBTktfQjJDPC9pbnRlcmZhY2VOYW1lPjxpbnRlcmZhY2VWZXJzaW9uPjEuMC4wLjExPC9pbnRlcmZhY2VWZXJzaW9uPjxvcmRlckluZm8+PG9yZGVyRGF0ZT4yMDEwMDkyMjE0MzUyMjwvb3JkZXJEYXRlPjxjdXJUeXBlPjAwMTwvY3VyVHlwZT48bWVySUQ+MTkwMUVDMjMzNzU2OTM8L21lcklEPjxzdWJPcmRlckluZm9MaXN0PjxzdWJPcmRlckluZm8+PG9yZGVyaWQ+MjAxMDA5MDcxNDI3MzQwMDM2MDgwMTAwMDAwMDMyPC9vcmRlcmlkPjxhbW91bnQ+MDAwMDAwMDAwMTwvYW1vdW50PjxpbnN0YWxsbWVudFRpbWVzPjE8L2luc3RhbGxtZW50VGltZXM+PG1lckFjY3Q+MTkwMTAwNzAwOTIwMDA3NjEzMDwvbWVyQWNjdD48dHJhblNlcmlhbE5vPkhGRzAwMDAwMTEwMjg4NTE4ODwvdHJhblNlcmlhbE5vPjwvc3ViT3JkZXJJbmZvPjwvc3ViT3JkZXJJbmZvTGlzdD48L29yZGVySW5mbz48Y3VzdG9tPjx2ZXJpZnlKb2luRmxhZz4wPC92ZXJpZnlKb2luRmxhZz48Sm9pbkZsYWc+PC9Kb2luRmxhZz48VXNlck51bT48L1VzZXJOdW0+PC9jdXN0b20+PGJhbms+PFRyYW5CYXRjaE5vPjwvVHJhbkJhdGNoTm8+PG5vdGlmeURhdGU+MjAxMDA5MjIxNDI5MjI8L25vdGlmeURhdGU+PHRyYW5TdGF0PjE8L3RyYW5TdGF0Pjxjb21tZW50Pr270tezybmmo6E8L2NvbW1lbnQ+PC9iYW5rPjwvQjJDUmVzPg==";

		// 签名后的数据
		String signVal =
			"sfA7PUJ90TeI6ox3WAMSRb0+/QSW7k+Kc/Qx3ZLOltB7SCak9wY89eCduRCnmkECbWsrtabBekj6ZVO9ClZX8nkMymY5i3izRmPXRnI51XoQZ0rDxAqZ6DDA0Lxtip19vJMctmASF406++G9ItyQgX4pzpiwCtixHeGsI52GYW4=";

		byte[] plainBytes = plain.getBytes();
		byte[] signBytes = signVal.getBytes();

		System.out.println("plainVal:" + plainBytes);
		System.out.println("signVal:" + signVal);
		
		

		// The plain text is always decoded here, matching type "1" in execute.
		byte[] plainDec = ReturnValue.base64dec(plainBytes);
		byte[] signDec = ReturnValue.base64dec(signBytes);
		System.out.println("返回明文：" + new String(plainDec));
		System.out.println("返回密文：" + signDec);

		FileInputStream certStream = new FileInputStream("D://ICBC/ebb2cpublic.crt");

		byte[] bcert = new byte[certStream.available()];
		certStream.read(bcert);
		certStream.close();

		if (signBytes != null) {
			int verifyResult =
				ReturnValue.verifySign(
					plainDec,
					plainDec.length,
					bcert,
					signDec);

			// Uses the same first-occurrence substring extraction as execute, with the same GBK
			// decoding.
			if (verifyResult == 0) {
				String plainDecStr = new String(plainDec, "GBK");
				String tranStat =
					plainDecStr.substring(
						plainDecStr.indexOf("<tranStat>")
							+ "<tranStat>".length(),
						plainDecStr.indexOf("</tranStat>"));
				String comment =
					plainDecStr.substring(
						plainDecStr.indexOf("<comment>")
							+ "<comment>".length(),
						plainDecStr.indexOf("</comment>"));
				String orderid =
					plainDecStr.substring(
						plainDecStr.indexOf("<orderid>") + "<orderid>".length(),
						plainDecStr.indexOf("</orderid>"));
				String amount =
					plainDecStr.substring(
						plainDecStr.indexOf("<amount>") + "<amount>".length(),
						plainDecStr.indexOf("</amount>"));
				System.out.println("tranStat:" + tranStat);
				System.out.println("comment:" + comment);
				System.out.println("orderid:" + orderid);
				System.out.println("amount:" + amount);
			}
		}

	}

}
