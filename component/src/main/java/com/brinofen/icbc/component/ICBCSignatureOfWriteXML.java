/*
 * Builds a B2C payment request as one fixed-layout XML string from the step's arguments, signs its
 * GBK bytes with a private key read from a file, and stores both the Base64 signature and the
 * Base64 plaintext in the current message's ETF body. Data flows one way: arguments are read and
 * logged, each value is escaped into the XML, CR and LF are stripped, the bytes are signed and
 * encoded, and only then are two fields written to the body. execute returns 0 on success and -1
 * when reading the key or signing throws one of the caught exceptions. main runs the same
 * sign-and-encode steps on a fixed sample and also prints a Base64 certificate.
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
import java.security.NoSuchProviderException;
import java.security.SignatureException;

import org.apache.commons.lang.StringUtils;

/**
 * Has no fields, so each execute call depends only on its args and ctx.
 */
public class ICBCSignatureOfWriteXML {
	/**
	 * Arguments read through HiArgUtils.getStringNotNull are the required ones; those read with
	 * args.get are optional and may be null, which escapeXmlText later turns into an empty
	 * element. The two output field names are also optional arguments.
	 */
	public int execute(HiATLParam args, HiMessageContext ctx)
			throws HiException {

		// The result is written into this message's ETF body, not returned; callers read it from
		// the fields named by plainEncFld and dstFld.
		HiMessage msg = ctx.getCurrentMsg();
		Logger log = HiLog.getLogger("ICBC.trc");
		// 报文体根节点,签名结果写回其中
		HiETF root = msg.getETFBody();
		// sign stays null unless signing succeeds.
		String xml = null, sign = null;
		// 私钥密码
		String password = HiArgUtils.getStringNotNull(args, "password");
		// 密钥文件
		String keyFile = HiArgUtils.getStringNotNull(args, "keyFile");
		// 业务报文标签段------------------------------------------
		// 接口名称
		String interfaceName = HiArgUtils.getStringNotNull(args,
				"interfaceName");
		// 接口版本号
		String interfaceVersion = HiArgUtils.getStringNotNull(args,
				"interfaceVersion");
		// 订单信息标签段------------------------------------------
		// 订单日期
		String orderDate = HiArgUtils.getStringNotNull(args, "orderDate");
		// 商户订单号
		String orderid = HiArgUtils.getStringNotNull(args, "orderid");
		// 订单总金额
		String amount = HiArgUtils.getStringNotNull(args, "amount");
		// 分期付款期数
		String installmentTimes = HiArgUtils.getStringNotNull(args,
				"installmentTimes");
		// 商户账号
		String merAcct = HiArgUtils.getStringNotNull(args, "merAcct");

		// 商品编号
		String goodsID = args.get("goodsID");
		// 商品名称
		String goodsName = HiArgUtils.getStringNotNull(args, "goodsName");
		// 商品数量
		String goodsNum = args.get("goodsNum");
		// 邮费
		String carriageAmt = HiArgUtils.getStringNotNull(args, "carriageAmt");

		// 自定义要素标签段----------------------------------------
		// 联名校验标志
		String verifyJoinFlag = HiArgUtils.getStringNotNull(args,
				"verifyJoinFlag");
		// 显示语言种类
		String language = HiArgUtils.getStringNotNull(args, "Language");

		// 商户信息签段--------------------------------------------
		// 币种
		String curType = HiArgUtils.getStringNotNull(args, "curType");
		// 商户编号
		String merID = HiArgUtils.getStringNotNull(args, "merID");
		// 信用卡类型
		String creditType = HiArgUtils.getStringNotNull(args, "creditType");
		// 通知方式标志
		String notifyType = HiArgUtils.getStringNotNull(args, "notifyType");
		// 交易结果返回方式
		String resultType = HiArgUtils.getStringNotNull(args, "resultType");
		// 商户备注
		String merReference = args.get("merReference");
		// 商户客户端IP地址
		String merCustomIp = args.get("merCustomIp");
		// 商品种类标志
		String goodsType = HiArgUtils.getStringNotNull(args, "goodsType");

		// 商户客户号
		String merCustomID = args.get("merCustomID");
		// 客户电话
		String merCustomPhone = args.get("merCustomPhone");
		// 送货地址
		String goodsAddress = args.get("goodsAddress");
		// 商户订单说明
		String merOrderRemark = args.get("merOrderRemark");

		// 商户提示
		String merHint = args.get("merHint");

		// 商户备注1
		String remark1 = args.get("remark1");
		// 商户备注2
		String remark2 = args.get("remark2");
		// 商户接收支付结果的URL
		String merURL = HiArgUtils.getStringNotNull(args, "merURL");
		// 商户变量
		String merVAR = args.get("merVAR");
		// Only a mask is logged, so the key password never reaches the trace log, while every
		// other argument is logged verbatim.
		log.info("password:******");
		log.info("keyFile:" + keyFile);
		log.info("interfaceName:" + interfaceName);
		log.info("interfaceVersion:" + interfaceVersion);
		log.info("orderDate:" + orderDate);
		log.info("orderid:" + orderid);
		log.info("amount:" + amount);
		log.info("installmentTimes:" + installmentTimes);
		log.info("merAcct:" + merAcct);
		log.info("goodsID:" + goodsID);
		log.info("goodsName:" + goodsName);
		log.info("goodsNum:" + goodsNum);
		log.info("carriageAmt:" + carriageAmt);

		log.info("verifyJoinFlag:" + verifyJoinFlag);
		log.info("Language:" + language);

		log.info("curType:" + curType);
		log.info("merID:" + merID);
		log.info("creditType:" + creditType);
		log.info("notifyType:" + notifyType);
		log.info("resultType:" + resultType);
		log.info("merReference:" + merReference);
		log.info("merCustomIp:" + merCustomIp);
		log.info("goodsType:" + goodsType);

		log.info("merCustomID:" + merCustomID);
		log.info("merCustomPhone:" + merCustomPhone);
		log.info("goodsAddress:" + goodsAddress);
		log.info("merOrderRemark:" + merOrderRemark);

		log.info("merHint:" + merHint);

		log.info("remark1:" + remark1);
		log.info("remark2:" + remark2);
		log.info("merURL:" + merURL);
		log.info("merVAR:" + merVAR);

		// isBlank treats null, "" and whitespace-only values alike, so dstFld=" " also falls back
		// to SgnVal.
		String dstFld = args.get("dstFld");

		if (StringUtils.isBlank(dstFld)) {
			dstFld = "SgnVal";
		}

		// Same defaulting rule as dstFld, giving EncPlain for the encoded plaintext field.
		String plainEncFld = args.get("plainEncFld");
		if (StringUtils.isBlank(plainEncFld)) {
			plainEncFld = "EncPlain";
		}

		// Element order and nesting are fixed here. These exact characters are what gets signed
		// and encoded, so any change to order, whitespace or escaping changes the signature. An
		// optional argument that is absent leaves its element empty.
		xml = "<?xml version='1.0' encoding='GBK' standalone='no'?>" + "<B2CReq>"
				+ "<interfaceName>" + escapeXmlText(interfaceName) + "</interfaceName>"
				+ "<interfaceVersion>" + escapeXmlText(interfaceVersion)
				+ "</interfaceVersion>" + "<orderInfo>"
				+ "<orderDate>" + escapeXmlText(orderDate) + "</orderDate>"
				+ "<curType>" + escapeXmlText(curType) + "</curType>"
				+ "<merID>" + escapeXmlText(merID) + "</merID>" + "<subOrderInfoList>"
				+ "<subOrderInfo>" + "<orderid>" + escapeXmlText(orderid) + "</orderid>"
				+ "<amount>" + escapeXmlText(amount) + "</amount>"
				+ "<installmentTimes>" + escapeXmlText(installmentTimes)
				+ "</installmentTimes>" + "<merAcct>" + escapeXmlText(merAcct)
				+ "</merAcct>" + "<goodsID>" + escapeXmlText(goodsID) + "</goodsID>"
				+ "<goodsName>" + escapeXmlText(goodsName) + "</goodsName>"
				+ "<goodsNum>" + escapeXmlText(goodsNum) + "</goodsNum>"
				+ "<carriageAmt>" + escapeXmlText(carriageAmt) + "</carriageAmt>"
				+ "</subOrderInfo>" + "</subOrderInfoList>" + "</orderInfo>"
				+ "<custom>" + "<verifyJoinFlag>" + escapeXmlText(verifyJoinFlag)
				+ "</verifyJoinFlag>" + "<Language>" + escapeXmlText(language)
				+ "</Language>" + "</custom>" + "<message>"
				+ "<creditType>" + escapeXmlText(creditType) + "</creditType>"
				+ "<notifyType>" + escapeXmlText(notifyType) + "</notifyType>"
				+ "<resultType>" + escapeXmlText(resultType) + "</resultType>"
				+ "<merReference>" + escapeXmlText(merReference) + "</merReference>"
				+ "<merCustomIp>" + escapeXmlText(merCustomIp) + "</merCustomIp>"
				+ "<goodsType>" + escapeXmlText(goodsType) + "</goodsType>"
				+ "<merCustomID>" + escapeXmlText(merCustomID) + "</merCustomID>"
				+ "<merCustomPhone>" + escapeXmlText(merCustomPhone)
				+ "</merCustomPhone>" + "<goodsAddress>" + escapeXmlText(goodsAddress)
				+ "</goodsAddress>" + "<merOrderRemark>" + escapeXmlText(merOrderRemark)
				+ "</merOrderRemark>" + "<merHint>" + escapeXmlText(merHint) + "</merHint>"
				+ "<remark1>" + escapeXmlText(remark1) + "</remark1>"
				+ "<remark2>" + escapeXmlText(remark2) + "</remark2>"
				+ "<merURL>" + escapeXmlText(merURL) + "</merURL>"
				+ "<merVAR>" + escapeXmlText(merVAR) + "</merVAR>"
				+ "</message>" + "</B2CReq>";
		
		//测试专用
		String xmls = "<?xml version='1.0' encoding='GBK' standalone='no'?><B2CReq><interfaceName>ICBC_PERBANK_B2C</interfaceName><interfaceVersion>1.0.0.11</interfaceVersion><orderInfo><orderDate>20100921194015</orderDate><curType>001</curType><merID>MERCHANT_ID</merID><subOrderInfoList><subOrderInfo><orderid>20100921151415</orderid><amount>100000</amount><installmentTimes>1</installmentTimes><merAcct>1901007009200076130</merAcct><goodsID>001</goodsID><goodsName>\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd</goodsName><goodsNum>1</goodsNum><carriageAmt>100000</carriageAmt></subOrderInfo></subOrderInfoList></orderInfo><custom><verifyJoinFlag>0</verifyJoinFlag><Language>ZH_CN</Language></custom><message><creditType>2</creditType><notifyType>HS</notifyType><resultType>1</resultType><merReference></merReference><merCustomIp></merCustomIp><goodsType>1</goodsType><merCustomID>123456</merCustomID><merCustomPhone>13000000000</merCustomPhone><goodsAddress>\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd</goodsAddress><merOrderRemark>\ufffd\ufffd\ufffd\ufffd\u0569\ufffd\u04ff\ufffd\u05e8\ufffd\ufffd</merOrderRemark><merHint>Test</merHint><remark1></remark1><remark2></remark2><merURL>http://203.0.113.10:80/ips/OICBC203200.dow</merURL><merVAR></merVAR></message></B2CReq>";
		// This is the XML before CR and LF are removed, so it can differ from what is actually
		// signed when an argument contains line breaks.
		log.info("xml:" + xml);

		try {
			FileInputStream keyStream = new FileInputStream(keyFile);

			// The key file's bytes, with the array sized by available(), are passed as-is to
			// ReturnValue.sign together with the password.
			byte[] bkey = new byte[keyStream.available()];
			keyStream.read(bkey);
			keyStream.close();

			// escapeXmlText leaves CR and LF untouched, so this is where they disappear: a
			// goodsAddress of "Room 1\nBlock 2" is signed and encoded as "Room 1Block 2". Both
			// outputs are built from the stripped text, so they stay consistent with each other.
			xml = StringUtils.replace(xml, "\r", "");
			xml = StringUtils.replace(xml, "\n", "");

			if (log.isInfoEnabled())
				log.info("ICBC\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd:" + xml);
			// The bytes are in GBK, the encoding the XML declares, whatever the JVM's default
			// encoding. The plaintext encoded below reuses this same array.
			byte[] byteSrc = xml.getBytes("GBK");
			// The password is passed as a char array, the form the signing call takes alongside
			// the key bytes.
			char[] keyPass = password.toCharArray();
			// 签名原文，签名结果，base64编码
			byte[] signBytes = ReturnValue
					.sign(byteSrc, byteSrc.length, bkey, keyPass);

			// The raw signature bytes are Base64-encoded so they can be stored as text in the body
			// field.
			byte[] encSign = ReturnValue.base64enc(signBytes);

			// The plaintext is encoded from the same byteSrc array that was signed, so decoding it
			// yields exactly the signed bytes for a verifier.
			byte[] encPlain = ReturnValue.base64enc(byteSrc);

			sign = new String(encSign);

			// Only the encoded plaintext has CR and LF removed here; the encoded signature is
			// stored as returned by base64enc.
			String strEncPlain = new String(encPlain);
			// 将回车去掉
			strEncPlain = StringUtils.replace(strEncPlain, "\r", "");
			strEncPlain = StringUtils.replace(strEncPlain, "\n", "");

			log.info("\ufffd\ufffd\ufffd\u0123\ufffd" + strEncPlain);
			log.info("\ufffd\ufffd\ufffd\u0123\ufffd" + sign);

			// Both body fields are set only after signing and encoding have succeeded, so a failed
			// run leaves them untouched.
			root.setChildValue(plainEncFld, strEncPlain);
			root.setChildValue(dstFld, sign);

			// 0 signals success to the caller.
			return 0;

		} catch (FileNotFoundException e) {
			// Each caught exception is logged with its cause and mapped to -1, so a missing key
			// file, a read error, a bad key or a signing failure all look the same to the caller
			// apart from the log.
			log.error(keyFile + " FileNotFound", e);
			return -1;
		} catch (IOException e) {
			log.error("IOException", e);
			return -1;
		} catch (InvalidKeyException e) {
			log.error("InvalidKey", e);
			return -1;
		} catch (NoSuchProviderException e) {
			log.error("NoSuchProvider", e);
			return -1;
		} catch (NoSuchAlgorithmException e) {
			log.error("NoSuchAlgorithm", e);
			return -1;
		} catch (SignatureException e) {
			log.error("\u01e9\ufffd\ufffd\u02a7\ufffd\ufffd", e);
			return -1;
		}
	}

	/**
	 * Escapes element text only. The ampersand must be replaced first, or the ampersands of the
	 * entities added afterwards would be escaped again. Example: "a<b&c" becomes "a&lt;b&amp;c".
	 * Quotes are left as they are, which is enough for element content but not for attribute
	 * values. A null value returns an empty string.
	 */
	private static String escapeXmlText(String value) {
		// Apache Commons StringUtils.replace returns its input unchanged when nothing matches, so
		// plain values pass through as they are.
		String text = StringUtils.replace(StringUtils.defaultString(value), "&", "&amp;");
		text = StringUtils.replace(text, "<", "&lt;");
		return StringUtils.replace(text, ">", "&gt;");
	}

	/**
	 * Standalone run: signs a fixed sample document with a key from a fixed path, prints the
	 * Base64 plaintext and signature, then prints a certificate file as single-line Base64. Any
	 * exception is only printed.
	 */
	public static void main(String[] args) {
		String sampleXml = "<?xml version='1.0' encoding='GBK' standalone='no'?><B2CReq><interfaceName>ICBC_PERBANK_B2C</interfaceName><interfaceVersion>1.0.0.11</interfaceVersion><orderInfo><orderDate>20100906100948</orderDate><curType>001</curType><merID>MERCHANT_ID</merID><subOrderInfo><orderid>201009061026480036061700000048</orderid><amount>0000000001</amount><installmentTimes>1</installmentTimes><merAcct>1901007009200076130</merAcct></subOrderInfo></orderInfo><custom><verifyJoinFlag>0</verifyJoinFlag><JoinFlag></JoinFlag><UserNum></UserNum></custom><bank><TranSerialNo></TranSerialNo><TranBatchNo>200707251050149</TranBatchNo><notifyDate>20100906101048</notifyDate><tranStat>1</tranStat><comment>\ufffd\ufffd\ufffd\u05f3\u0279\ufffd\ufffd\ufffd</comment></bank></B2CReq>";
		// Line breaks are stripped before signing, the same rule execute applies, so the sample is
		// signed in the same form.
		sampleXml = StringUtils.replace(sampleXml, "\r", "");
		sampleXml = StringUtils.replace(sampleXml, "\n", ""); // 用于去回车符号后对原文进行签名的样例

		try {
			String password = "KEY_PASSWORD"; //密码
			FileInputStream keyStream = new FileInputStream("D://ICBC/ydfqzcs.key");

			byte[] bkey = new byte[keyStream.available()];
			keyStream.read(bkey);
			keyStream.close();

			// The sample is signed as GBK bytes, matching its XML declaration and execute.
			byte[] byteSrc = sampleXml.getBytes("GBK");
			char[] keyPass = password.toCharArray();
			//签名原文，签名结果，base64编码
			byte[] signBytes = ReturnValue.sign(byteSrc, byteSrc.length, bkey,
					keyPass);

			byte[] encSign = ReturnValue.base64enc(signBytes);

			byte[] encPlain = ReturnValue.base64enc(byteSrc);

			// Both results are made into strings only for printing; nothing is stored.
			String sign = new String(encSign);
			String strEncPlain = new String(encPlain);

			System.out.println("*************************\ufffd\ufffd\ufffd\ufffd**********************************");
			System.out.println(strEncPlain);
			System.out.println("*************************\ufffd\ufffd\ufffd\ufffd**********************************");
			System.out.println(sign);
			System.out.println("************************\u05a4\ufffd\ufffd***********************************");

			// The certificate is read the same way as the key, with the buffer sized by
			// available().
			FileInputStream certStream = new FileInputStream("D://ICBC/ydfqzcs.crt");//签名公钥
			byte[] bcert = new byte[certStream.available()];
			certStream.read(bcert);
			certStream.close();

			byte[] encCert = ReturnValue.base64enc(bcert);

			String strEncCert = new String(encCert);
			// CR and LF are removed so the Base64 certificate prints as one line.
			strEncCert = StringUtils.replace(strEncCert, "\r", "");
			strEncCert = StringUtils.replace(strEncCert, "\n", "");

			System.out.println(strEncCert);
		} catch (Exception w) {
			// Every failure, checked or not, ends here and is only printed.
			w.printStackTrace();
		}

	}

}
