/*
 * Builds an XML payment request from call arguments, signs it with a private key file, and stores
 * base64 forms of the signature and of the signed bytes in the message body. execute reads the
 * required and optional arguments and picks output field names, with defaults SgnVal and EncPlain.
 * It assembles a B2CReq document in a fixed element order, passing every value through escapeXml.
 * It then strips CR and LF, encodes the text as GBK, and signs it with ReturnValue.sign using the
 * key bytes and the password. Both results are base64-encoded and written to the ETF root only
 * after signing succeeds. main signs a fixed sample and prints the encoded request, the signature
 * and a certificate.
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

public class ICBCWapSignatureOfWriteXML {

	/**
	 * Returns 0 once both fields are written, or -1 after a logged key-file or signing exception;
	 * because the ETF writes are the last steps in the try block, a failure leaves both output
	 * fields unset.
	 */
	public int execute(HiATLParam args, HiMessageContext ctx) throws HiException {
		//获取消息
		HiMessage msg = ctx.getCurrentMsg();
		//获取日志
		Logger log = HiLog.getLogger("ICBC.trc");
		//获取ETF
		HiETF root = msg.getETFBody();

		//私钥密码
		String password = HiArgUtils.getStringNotNull(args, "password");
		//私钥文件
		String keyFile = HiArgUtils.getStringNotNull(args, "keyFile");

		//接口名
		String interfaceName =
			HiArgUtils.getStringNotNull(args, "interfaceName");
		//接口版本号
		String interfaceVersion =
			HiArgUtils.getStringNotNull(args, "interfaceVersion");
		//交易时间
		String orderDate = HiArgUtils.getStringNotNull(args, "orderDate");
		//订单号
		String orderid = HiArgUtils.getStringNotNull(args, "orderid");
		//交易总金额
		String amount = HiArgUtils.getStringNotNull(args, "amount");
		//交易币种
		String curType = HiArgUtils.getStringNotNull(args, "curType");
		//商户代码
		String merID = HiArgUtils.getStringNotNull(args, "merID");
		//商城账号
		String merAcct = HiArgUtils.getStringNotNull(args, "merAcct");
		//语言
		String language = HiArgUtils.getStringNotNull(args, "Language");
		///////////////////////非必填参数/////////////////////////////////////////////////////////////
		//商品编号
		String goodsID = args.get("goodsID");
		//商品名称
		String goodsName = args.get("goodsName");
		//商品数量
		String goodsNum = args.get("goodsNum");
		//订单运费金额
		String carriageAmt = args.get("carriageAmt");
		//提示信息
		String merHint = args.get("merHint");
		//备注1
		String remark1 = args.get("remark1");
		//备注2
		String remark2= args.get("remark2");
		
		//支付结果通知的URL地址
		String merURL= HiArgUtils.getStringNotNull(args, "merURL");
		//商户附加信息
		String merVAR= args.get("merVAR");
		
		// Only the password is masked; every other argument read above is logged verbatim.
		log.info("password:******");
		log.info("keyFile:" + keyFile);
		log.info("interfaceName:" + interfaceName);
		log.info("interfaceVersion:" + interfaceVersion);
		log.info("orderDate:" + orderDate);
		log.info("orderid:" + orderid);
		log.info("amount:" + amount);
		log.info("merAcct:" + merAcct);
		log.info("goodsID:" + goodsID);
		log.info("goodsName:" + goodsName);
		log.info("goodsNum:" + goodsNum);
		log.info("carriageAmt:" + carriageAmt);
		log.info("Language:" + language);
		log.info("curType:" + curType);
		log.info("merID:" + merID);
		log.info("merHint:" + merHint);		
		log.info("remark1:" + remark1);
		log.info("remark2:" + remark2);
		log.info("merURL:" + merURL);
		log.info("merVAR:" + merVAR);
		
				
		/////////////////////检查输出字段 //////////////////////////////////////////
		String dstFld = args.get("dstFld");
		// A null, empty or whitespace-only dstFld falls back to "SgnVal", the field that receives
		// the base64 signature.
		if (StringUtils.isBlank(dstFld)) {
			dstFld = "SgnVal";
		}
		/////////////////////检查输出字段 //////////////////////////////////////////
		String plainEncFld = args.get("plainEncFld");
		// Likewise, plainEncFld falls back to "EncPlain", which receives the base64 of the exact
		// bytes that were signed.
		if (StringUtils.isBlank(plainEncFld)) {
			plainEncFld = "EncPlain";
		}
		////////////////////组装请求报文/////////////////
		
		StringBuffer sb = new StringBuffer();
		
		// The declaration states GBK, and the bytes that get signed are GBK too (xml.getBytes
		// below). The two must match for the receiver to read the same text that was signed.
		sb.append("<?xml version='1.0' encoding='GBK' standalone='no'?>");
		// Element names and their order make up the signed text, so reordering or renaming
		// anything here changes the bytes the signature covers.
		sb.append("<B2CReq>");
		sb.append("<interfaceName>").append(escapeXml(interfaceName)).append("</interfaceName>");
		sb.append("<interfaceVersion>").append(escapeXml(interfaceVersion)).append("</interfaceVersion>");
		sb.append("<orderInfo>");
		sb.append("<orderDate>").append(escapeXml(orderDate)).append("</orderDate>");
		sb.append("<orderid>").append(escapeXml(orderid)).append("</orderid>");
		sb.append("<amount>").append(escapeXml(amount)).append("</amount>");
		sb.append("<curType>").append(escapeXml(curType)).append("</curType>");
		sb.append("<merID>").append(escapeXml(merID)).append("</merID>");		
		sb.append("<merAcct>").append(escapeXml(merAcct)).append("</merAcct>");
		sb.append("</orderInfo>");
		sb.append("<custom>");
		sb.append("<Language>").append(escapeXml(language)).append("</Language>");
		sb.append("</custom>");
		// The message section holds the optional values plus the required merURL; absent optional
		// values produce empty elements such as "<goodsID></goodsID>".
		sb.append("<message>");
		// Optional fields that are absent become empty in escapeXml, so their elements are left
		// empty.
		sb.append("<goodsID>").append(escapeXml(goodsID)).append("</goodsID>");
		sb.append("<goodsName>").append(escapeXml(goodsName)).append("</goodsName>");
		sb.append("<goodsNum>").append(escapeXml(goodsNum)).append("</goodsNum>");
		sb.append("<carriageAmt>").append(escapeXml(carriageAmt)).append("</carriageAmt>");
		sb.append("<merHint>").append(escapeXml(merHint)).append("</merHint>");
		sb.append("<remark1>").append(escapeXml(remark1)).append("</remark1>");
		sb.append("<remark2>").append(escapeXml(remark2)).append("</remark2>");
		sb.append("<merURL>").append(escapeXml(merURL)).append("</merURL>");
		sb.append("<merVAR>").append(escapeXml(merVAR)).append("</merVAR>");
		sb.append("</message>");
		sb.append("</B2CReq>");	
		String xml = sb.toString();
		
		// This log line shows the text before line breaks are stripped, so it can differ from the
		// signed request logged further down.
		log.info("xml:"+xml);
		String sign = "";
		try {
			// The key file is read whole into bkey, sized by available(), and passed unparsed to
			// ReturnValue.sign along with the password.
			FileInputStream keyStream = new FileInputStream(keyFile);
			byte[] bkey = new byte[keyStream.available()];
			keyStream.read(bkey);
			keyStream.close();
			// 去除换行符
			xml = StringUtils.replace(xml, "\r", "");
			xml = StringUtils.replace(xml, "\n", "");
			if (log.isInfoEnabled()) {
				log.info("ICBC请求报文:" + xml);
			}
			// Characters that GBK cannot represent are replaced during getBytes, so the signature
			// covers the replaced bytes rather than the original text.
			byte[] byteSrc = xml.getBytes("GBK");
			char[] keyPass = password.toCharArray();

			// sign receives the GBK bytes, their length, the key bytes and the password as a char
			// array; its raw output is base64-encoded next.
			byte[] signBytes =
				ReturnValue.sign(byteSrc, byteSrc.length, bkey, keyPass);
			byte[] encSign = ReturnValue.base64enc(signBytes);
			// The encoded plain text comes from the same byteSrc that was signed, so a receiver
			// decoding it, as type "1" verification does, gets exactly the signed bytes.
			byte[] encPlain = ReturnValue.base64enc(byteSrc);
			sign = new String(encSign);
			String strEncPlain = new String(encPlain);
			// Any CR or LF in the encoded plain text is removed so it fits in a single field
			// value; the signature string is stored as encoded.
			strEncPlain = StringUtils.replace(strEncPlain, "\r", "");
			strEncPlain = StringUtils.replace(strEncPlain, "\n", "");

			log.info("明文：" + strEncPlain);
			log.info("密文：" + sign);

			// Both fields are written only at this point, after key loading, signing and encoding
			// have all succeeded.
			root.setChildValue(plainEncFld, strEncPlain);
			root.setChildValue(dstFld, sign);
		} catch (FileNotFoundException e) {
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
			log.error("签名失败", e);
			return -1;
		}
		return 0;
	}

	/**
	 * Escapes the five XML special characters so field values cannot break the element structure;
	 * a null value becomes empty. Example: "a<b&c" becomes "a&lt;b&amp;c".
	 */
	private static String escapeXml(String value) {
		if (value == null) {
			return "";
		}
		StringBuffer buf = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// Characters other than the five special ones, including non-ASCII text, are copied
			// unchanged; GBK conversion happens later, at getBytes.
			switch (c) {
				case '&': buf.append("&amp;"); break;
				case '<': buf.append("&lt;"); break;
				case '>': buf.append("&gt;"); break;
				case '"': buf.append("&quot;"); break;
				case '\'': buf.append("&apos;"); break;
				default: buf.append(c);
			}
		}
		return buf.toString();
	}
	
	
	/**
	 * Standalone signing of a fixed sample XML, printing the base64 plain bytes, the base64
	 * signature and a base64 certificate for manual checking.
	 */
	public static void main(String[] args) {

		String sampleXml =
			"<?xml version='1.0' encoding='GBK' standalone='no'?><B2CReq><interfaceName>ICBC_PERBANK_B2C</interfaceName><interfaceVersion>1.0.0.11</interfaceVersion><orderInfo><orderDate>20100906100948</orderDate><curType>001</curType><merID>1901EC23375693</merID><subOrderInfo><orderid>201009061026480036061700000048</orderid><amount>0000000001</amount><installmentTimes>1</installmentTimes><merAcct>1901007009200076130</merAcct></subOrderInfo></orderInfo><custom><verifyJoinFlag>0</verifyJoinFlag><JoinFlag></JoinFlag><UserNum></UserNum></custom><bank><TranSerialNo></TranSerialNo><TranBatchNo>200707251050149</TranBatchNo><notifyDate>20100906101048</notifyDate><tranStat>1</tranStat><comment>交易成功！</comment></bank></B2CReq>";

		// Strips line breaks the same way execute does, so the signed bytes match what a sender
		// would produce.
		sampleXml = StringUtils.replace(sampleXml, "\r", "");
		sampleXml = StringUtils.replace(sampleXml, "\n", "");

		try {
			String password = "KEY_PASSWORD";
			FileInputStream keyStream = new FileInputStream("D://ICBC/ydfqzcs.key");
			byte[] bkey = new byte[keyStream.available()];
			keyStream.read(bkey);
			keyStream.close();

			// 将明文编码成byte[]
			byte[] byteSrc = sampleXml.getBytes("GBK");
			char[] keyPass = password.toCharArray();

			byte[] signBytes =
				ReturnValue.sign(byteSrc, byteSrc.length, bkey, keyPass);
			byte[] encSign = ReturnValue.base64enc(signBytes);
			byte[] encPlain = ReturnValue.base64enc(byteSrc);

			String sign = new String(encSign);
			String strEncPlain = new String(encPlain);
			System.out.println(
				"*************************明文**********************************");
			System.out.println(strEncPlain);
			System.out.println(
				"*************************密文**********************************");
			System.out.println(sign);

			System.out.println(
				"************************证书***********************************");
			// The certificate is only read, base64-encoded and printed; it plays no part in
			// signing.
			FileInputStream certStream =
				new FileInputStream("D://ICBC/ydfqzcs.crt");

			byte[] bcert = new byte[certStream.available()];
			certStream.read(bcert);
			certStream.close();
			byte[] encCert = ReturnValue.base64enc(bcert);
			String strEncCert = new String(encCert);
			strEncCert = StringUtils.replace(strEncCert, "\r", "");
			strEncCert = StringUtils.replace(strEncCert, "\n", "");
			System.out.println(strEncCert);
		} catch (Exception w) {
			w.printStackTrace();
		}
	}

}
