/*
 * Checks a signature against a certificate file: the plaintext, signature and certificate path
 * come from step arguments, and ReturnValue.verifySign decides the result. When type is "1" or
 * empty the plaintext is Base64-decoded first, otherwise its bytes are used as given; the
 * signature is always Base64-decoded. execute returns 0 only when verifySign returns 0, and -1 on
 * any other result or caught exception. test repeats the same steps with fixed values and raw
 * plaintext.
 */
package com.brinofen.icbc.component;

import cn.com.infosec.icbc.ReturnValue;

import com.brinofen.atc.common.HiArgUtils;
import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiMessageContext;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;

import org.apache.commons.lang.StringUtils;

public class ICBCVerifySignature {
	/**
	 * Type value meaning the plaintext argument is Base64 text; also used when type is missing.
	 */
	private static final String SIGN_XML = "1";

	/*
	 * 功能：验签 参数：原文域，签名域，证书文件，原文格式
	 */
	public int execute(HiATLParam args, HiMessageContext ctx)
			throws HiException {
		Logger log = HiLog.getLogger("KT_ICBC.trc");
		// All three of plainVal, signVal and certFile are required; type is the only optional
		// argument.
		String srcVal = HiArgUtils.getStringNotNull(args, "plainVal");
		
		String signVal = HiArgUtils.getStringNotNull(args, "signVal");
		
		String crtFile = HiArgUtils.getStringNotNull(args, "certFile");
		// 原文格式(默认为1，1：原文需base64解码)
		String type = args.get("type");
		log.info("before type:" + type);
		// isEmpty, not isBlank: a type of " " is not defaulted and, being unequal to "1", selects
		// the raw-bytes branch.
		if (StringUtils.isEmpty(type)) {
			type = SIGN_XML;
		}
		// getBytes() uses the platform default charset, so in the raw branch the verified bytes
		// depend on that charset; for Base64 text only ASCII characters are involved.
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
		// The signature argument is always treated as Base64, whatever type says.
		byte[] signDec = ReturnValue.base64dec(signBytes);
		try {
			FileInputStream certStream = new FileInputStream(crtFile);
			byte bcert[] = new byte[certStream.available()];
			certStream.read(bcert);
			certStream.close();

			if (signBytes != null) {
				// Arguments are plaintext, its length, certificate bytes and signature; only a
				// return of 0 counts as success.
				int verFlg = ReturnValue.verifySign(plainDec, plainDec.length,
						bcert, signDec);// 原文，原文长度，证书，签名
				log.info("return_data = " + verFlg);

				if (verFlg == 0) {
					log.info("Verify_Succuss");
					return 0;
				} else {
					log.info("Verify_Failure");
					return -1;
				}
			} else {
				log.info("signBytes is null,Verify_Failure");
				return -1;
			}
		} catch (FileNotFoundException e) {
			// Each handler logs and falls through to the final return -1.
			log.error("CERTFILE IS NOT EXIST!!!", e);
		} catch (IOException e) {
			log.error("CERTFILE READ ERROR!!!", e);
		} catch (InvalidKeyException e) {
			log.error("InvalidKey File!!!", e);
		} catch (NoSuchAlgorithmException e) {
			log.error("NoSuchAlgorithm ERROR!!!", e);
		} catch (SignatureException e) {
			log.error("Signature ERROR!!!", e);
		}
		// Reached only after an exception, since both branches of the verify path return directly.
		return -1;
	}

	/**
	 * The result of test is discarded; its only output is what it prints.
	 */
	public static void main(String[] args) {
		test();
	}

	private static int test() {

		// "0" is not SIGN_XML, so the fixed plaintext below is verified as raw bytes without
		// Base64 decoding.
		String type = "0"; // 原文格式
		if (StringUtils.isEmpty(type)) {
			type = SIGN_XML;
		}

		String srcVal = "selserialNo=BDP300044706&payNo=10000000445220101014203229&selpayType=\ufffd\u01b6\ufffd\ufffd\u05bb\ufffd\u05a7\ufffd\ufffd1&selcorpId=190190000681546&corporname=\ufffd\u0439\ufffd\ufffd\u01b6\ufffd\u0368\ufffd\u017c\ufffd\ufffd\u017a\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u07b9\ufffd\u02fe\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd&selaccountNo=1901007009200076130&regDate=20101202203401&HSURL=http://203.0.113.10/bkg/OBKGPUB1/4410031.dow&merCertID=MERCHANT_CERT_ID&bankName=icbc&Area_code=01901&regCardNo=9558801901104812506&userName=\ufffd\ufffd\ufffd\ufffd\ufffd&receiveTime=20101202203401&sendTime=20101202203644&signState=0&TranErrorCode=0&TranErrorMsg=";
		String signVal = "hJvCgxytFmHVgC7T9ikJYzdZ5S/V2wuZxOFNeax23w1fq8yWV6cHWhvDa0EDMdgzQX78N/1rkURCc8+UjQX6ivTl+e14/OkPFT5AIZLPcCahH1uoH8m/kmBs1/RaaT7Tj0z3JELwPaF0SA2D02vjGDrbeGWRpd+t7lLq2oFpgJc=";
		String crtFile = "C:/test/ebb2cpublic.crt";
		// Raw plaintext bytes come from the platform default charset, as in execute.
		byte[] plainBytes = srcVal.getBytes();
		byte[] signBytes = signVal.getBytes();
		System.out.println("after type:" + type);
		System.out.println("plainVal:" + new String(plainBytes));
		System.out.println("signVal:" + signVal);

		byte[] plainDec = null;
		if (StringUtils.equals(type, SIGN_XML)) {
			plainDec = ReturnValue.base64dec(plainBytes);
		} else {
			plainDec = plainBytes;
		}
		byte[] signDec = ReturnValue.base64dec(signBytes);
		try {
			FileInputStream certStream = new FileInputStream(crtFile);
			byte bcert[] = new byte[certStream.available()];
			certStream.read(bcert);
			certStream.close();

			if (signBytes != null) {
				int verFlg = ReturnValue.verifySign(plainDec, plainDec.length,
						bcert, signDec);// 原文，原文长度，证书，签名
				// Only the raw verifySign code is printed; the 0 or -1 mapping is returned.
				System.out.println("return_data = " + verFlg);

				if (verFlg == 0) {
					return 0;
				} else {
					return -1;
				}
			} else {
				return -1;
			}
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} catch (InvalidKeyException e) {
		} catch (NoSuchAlgorithmException e) {
		} catch (SignatureException e) {
		}
		// Exceptions are caught without any output and end here with -1.
		return -1;
}

}
