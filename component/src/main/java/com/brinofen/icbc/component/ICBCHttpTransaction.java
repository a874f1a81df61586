/*
 * Sends a request to a bank endpoint over HTTPS and writes the reply, Base64-encoded, into the
 * current message body. execute first copies the call arguments into a map. From that map it
 * builds the POST form fields (signing the request body when isSign is "1") and the address with
 * user, package and send-time query parameters. It then posts and parses a reply body that starts
 * with "reqData=" or "errorCode=". The result codes are 0 for success, 1 when parameters, form
 * fields or the address can't be built, 2 for an HTTP protocol exception, 3 for a bank error reply
 * and 4 when no usable reply comes back. doImportXmlData and findFormatNode run an XML document
 * through a configured batch format node, and execute does not call them.
 */
package com.brinofen.icbc.component;

import cn.com.infosec.icbc.ReturnValue;

import com.brinofen.atc.bat.HiBatchProcess;
import com.brinofen.atc.common.HiArgUtils;
import com.brinofen.bank.util.MyProtocolSocketFactory;
import com.brinofen.engine.invoke.load.HiDelegate;
import com.brinofen.exception.HiAppException;
import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.message.HiXmlETF;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;

import java.util.Base64;

public class ICBCHttpTransaction {

	
	
	/**
	 * Marker between the text and its Base64 signature in the signed layout; response parsing cuts
	 * the plain text at the first occurrence of this marker.
	 */
	private static String SIGN_ICBCCMP = "ICBCCMP";
	
	/**
	 * Signing happens only when the trimmed isSign argument equals this value; any other value,
	 * including null, sends the request unsigned.
	 */
	private static String SIGN_YES = "1";
	
	/**
	 * Request text is turned into bytes with this charset both for signing and for Base64
	 * encoding, so signer and bank see the same bytes.
	 */
	private static Charset CHARSET_GB2312 = Charset.forName("GB2312");
	
	
	/**
	 * Argument names read in getParamsDataMap; the same strings are reused as keys of the
	 * parameter map.
	 */
	private static String PARAM_ICBCHTTP = "icbcHttp";
	
	private static String PARAM_ISSIGN = "isSign";
	
	private static String PARAM_CRPKEYFILE = "crpKeyFile";
	
	private static String PARAM_CRPKEYPASS = "crpKeyPass";
	
	private static String PARAM_CRPCERTFILE = "crpCertFile";
	
	private static String PARAM_ICBCCERTFILE = "icbcCertFile";
	
	/**
	 * Query parameter names appended to the bank address.
	 */
	private static String GET_USERID = "userID";
	
	private static String GET_PACKAGEID = "PackageID";
	
	private static String GET_SENDTIME = "SendTime";
	
	/**
	 * Form field names of the POST body; they are also the argument names and map keys for the
	 * matching values.
	 */
	private static String POST_VERSION = "Version";
	
	private static String POST_TRANSCODE = "TransCode";
	
	private static String POST_BANKCODE = "BankCode";
	
	private static String POST_GROUPCIS = "GroupCIS";
	
	private static String POST_ID = "ID";
	
	private static String POST_PACKAGEID = "PackageID";
	
	private static String POST_CERT = "Cert";
	
	private static String POST_REQDATA = "reqData";
	
	/**
	 * Argument naming the message-body node that receives the Base64 reply text.
	 */
	private static String PARAM_RESDATA = "resData";

	/**
	 * The reply body's prefix decides the branch: this one means a normal reply, and the errorCode
	 * prefix means a bank-reported error.
	 */
	private static String RETURNHEAD_REQDATA = "reqData=";
	
	private static String RETURNHEAD_ERRORCODE = "errorCode=";
	
	/**
	 * Values returned by execute to the caller; see the overview for which path yields which.
	 */
	private static int RETURNCODE_SUCCESS_0 = 0;
	
	private static int RETURNCODE_FAILURE_1 = 1;
	
	private static int RETURNCODE_FAILURE_2 = 2;
	
	private static int RETURNCODE_FAILURE_3 = 3;
	
	private static int RETURNCODE_FAILURE_4 = 4;

	/**
	 * Fallback for strTrustPwd when the TRUST_PWD argument is blank.
	 */
	private static String TRUST_PWD = "<trust-password>";
	
	/**
	 * Instance state rewritten by every execute call, so it reflects the latest call on this
	 * object.
	 */
	private String strTrustPwd =""; 
	
	
	
	private static Logger log = HiLog.getLogger("KT_ICBC.trc");

	
	
	public int execute(HiATLParam args, HiMessageContext ctx)
			throws HiException {
		HiMessage msg = ctx.getCurrentMsg();
		HiETF etf = msg.getETFBody();
		try {
			// A null map means some argument could not be read; the request is abandoned with code
			// 1 before any network work.
			Map<String,String> paramsMap = getParamsDataMap(args,ctx);
			if(paramsMap == null){
				log.info("GET_paramsMap_IS_NULL!!!");
				return RETURNCODE_FAILURE_1;
			}
			strTrustPwd = args.get("TRUST_PWD");
			if (StringUtils.isBlank(strTrustPwd))
				strTrustPwd = TRUST_PWD;
			// Null here means the certificate encoding, signing or field assembly threw.
			NameValuePair[] postPair = getPostDataPair(paramsMap,args,ctx);
			if (postPair == null ) {
				log.info("GET_postPair_IS_NULL!!!");
				return RETURNCODE_FAILURE_1;
			}
			String icbcHttp = getICBCHttp(paramsMap,args,ctx);
			if (icbcHttp == null ) {
				log.info("GET_icbcHttp_IS_NULL!!!");
				return RETURNCODE_FAILURE_1;
			}
			// The address is built after the form fields, so SendTime reflects the moment just
			// before posting.
			String[] icbcRet =  getICBCResPlainData(paramsMap,postPair,icbcHttp,args,ctx);
			
			// icbcRet[1] stays null when the HTTP status isn't 200 or the body has neither known
			// prefix; both cases are reported as code 4.
			if(icbcRet == null|| icbcRet[1] == null){
				log.info("GET_icbcRet_IS_NULL!!!");
				return RETURNCODE_FAILURE_4;
			}
				
			String resDataEtf = paramsMap.get(PARAM_RESDATA);
			// The text slot is null after a protocol or general failure, or when Base64 decoding
			// fails; it becomes "" so the node is still written.
			if(StringUtils.isBlank(icbcRet[0]))
				icbcRet[0] = "";
			// Any earlier value of the response node is removed before the new one is written.
			etf.removeChildNode(resDataEtf);
			// CR and LF are stripped from the plain text before it is encoded again. The MIME
			// encoder then inserts its own CRLF every 76 characters, so the stored value still
			// holds line breaks.
			String temp = icbcRet[0].replaceAll("\r", "");
			temp = temp.replaceAll("\n", "");
			String tempBase64 = getCryptStrFromBASE64(temp.getBytes());
			etf.setChildValue(resDataEtf, tempBase64);
			// By this point the code is 0 for a normal reply, 3 for an error reply, or 2 or 4
			// after an exception with a null text slot.
			return Integer.parseInt(icbcRet[1]);
		} catch (Exception ex) {
			// Every failure inside the try is rethrown as HiException carrying only the original
			// message text.
			log.error("ICBCHttpTransaction_execute_Failure:", ex);
			throw new HiException("", ex.getMessage());
		}
	}
	
    /**
     * @discription 批量代扣工商银行的通信地址
     * @param paramsMap
     * @param args
     * @param ctx
     * @return
     */
	private String getICBCHttp(Map<String,String> paramsMap,HiATLParam args, HiMessageContext ctx){
		
		StringBuffer icbcHttpBuf = null;
		
		try {
			String icbcHttp = paramsMap.get(PARAM_ICBCHTTP);
			String id = paramsMap.get(POST_ID);
			String packageID = paramsMap.get(POST_PACKAGEID);
			// 批量代扣时间
			String sendTimeStr = getCurrFormatedDate("yyyyMMddHHmmssSSS") + "000";
			
			// 设置post地址
			icbcHttpBuf = new StringBuffer(icbcHttp);
			// Values are appended as they are, giving for example
			// base?userID=<ID>&PackageID=<PackageID>&SendTime=<20 digits>.
			icbcHttpBuf.append("?" + GET_USERID + "=" + id);
			icbcHttpBuf.append("&" + GET_PACKAGEID + "=" + packageID);
			icbcHttpBuf.append("&" + GET_SENDTIME + "=" + sendTimeStr);
			
			if (log.isInfoEnabled()) {
				log.info("ICBCHttpTransaction_req_address===" + icbcHttpBuf.toString());
			}
		} catch (Exception ex) {
			log.error("ICBCHttpTransaction_req_address", ex);
			
		}
		return icbcHttpBuf.toString();
	}
	

	/**
     * @discription 获取请求参数
     * @param args
     * @param ctx
     * @return
     */
	private Map<String,String> getParamsDataMap(HiATLParam args, HiMessageContext ctx) {
		try {
			
			// If any single read throws, the whole map is discarded and null is returned, which
			// execute reports as code 1.
			String icbcHttp = HiArgUtils.getStringNotNull(args, PARAM_ICBCHTTP);
			String icbcCertFile = HiArgUtils.getStringNotNull(args,PARAM_ICBCCERTFILE);
			String crpCertFile = HiArgUtils.getStringNotNull(args,PARAM_CRPCERTFILE);
			String crpKeyFile = HiArgUtils.getStringNotNull(args,PARAM_CRPKEYFILE);
			String crpKeyPass = HiArgUtils.getStringNotNull(args,PARAM_CRPKEYPASS);
			String version = HiArgUtils.getStringNotNull(args,POST_VERSION);
			String id = HiArgUtils.getStringNotNull(args,POST_ID);
			String packageID = HiArgUtils.getStringNotNull(args, POST_PACKAGEID);
			String groupCIS = HiArgUtils.getStringNotNull(args, POST_GROUPCIS);
			String bankCode = HiArgUtils.getStringNotNull(args, POST_BANKCODE);
			String transCode = HiArgUtils.getStringNotNull(args, POST_TRANSCODE);
			String isSign = HiArgUtils.getStringNotNull(args, PARAM_ISSIGN);
			String reqDataEtf = HiArgUtils.getStringNotNull(args, POST_REQDATA);
			String resDataEtf = HiArgUtils.getStringNotNull(args, PARAM_RESDATA);
			
			// The key password is masked in the log, while every other parameter is logged in
			// full.
			if(log.isInfoEnabled()){
				log.info("INPUT_PARAM_IS: icbcHttp =" + icbcHttp + " icbcCertFile = " + icbcCertFile +
						" crpCertFile = " + crpCertFile + " crpKeyFile = " + crpKeyFile +
						" crpKeyPass = ******" + " version = " + version +
						" id = " + id + " packageID = " + packageID +
						" groupCIS = " + groupCIS + " bankCode = " + bankCode +
						" transCode = " + transCode + " isSign = " + isSign +
						" reqDataEtf = " + reqDataEtf + " resDataEtf = " + resDataEtf);
			}
			// Keys are the argument names themselves, so later lookups through the same constants
			// find these values.
			HashMap<String,String> paramsMap = new HashMap<String,String>();
			paramsMap.put(PARAM_ICBCHTTP, icbcHttp);
			paramsMap.put(PARAM_ICBCCERTFILE, icbcCertFile);
			paramsMap.put(PARAM_CRPCERTFILE, crpCertFile);
			paramsMap.put(PARAM_CRPKEYFILE, crpKeyFile);
			paramsMap.put(PARAM_CRPKEYPASS, crpKeyPass);
			paramsMap.put(POST_VERSION, version);
			paramsMap.put(POST_ID, id);
			paramsMap.put(POST_PACKAGEID, packageID);
			paramsMap.put(POST_GROUPCIS, groupCIS);
			paramsMap.put(POST_BANKCODE, bankCode);
			paramsMap.put(POST_TRANSCODE, transCode);
			paramsMap.put(PARAM_ISSIGN, isSign);
			paramsMap.put(POST_REQDATA, reqDataEtf);
			paramsMap.put(PARAM_RESDATA, resDataEtf);
			return paramsMap;
		} catch (Exception ex) {
			ex.printStackTrace();
			if (log.isErrorEnabled()) {
				log.error("ICBCHttpTransaction_getparam_error:", ex);
			}
			return null;
		}
	}

	
	  /**
     * @discription 组装POST到工商银行的参数
     * @param paramsDataMap
     * @param args
     * @param ctx
     * @return
     */
	private NameValuePair[] getPostDataPair(Map<String,String> paramsDataMap, HiATLParam args,HiMessageContext ctx) {
		
		// Stays null if anything below throws, which execute treats as code 1.
		NameValuePair[] postDataNvp = null;
		
		try {
			String crpCertFile = paramsDataMap.get(PARAM_CRPCERTFILE);
			String crpKeyFile = paramsDataMap.get(PARAM_CRPKEYFILE);
			String crpKeyPass = paramsDataMap.get(PARAM_CRPKEYPASS);
			String version = paramsDataMap.get(POST_VERSION);
			String id = paramsDataMap.get(POST_ID);
			String packageID = paramsDataMap.get(POST_PACKAGEID);
			String groupCIS = paramsDataMap.get(POST_GROUPCIS);
			String bankCode = paramsDataMap.get(POST_BANKCODE);
			String transCode = paramsDataMap.get(POST_TRANSCODE);
			String isSign = paramsDataMap.get(PARAM_ISSIGN);
			String reqData = paramsDataMap.get(POST_REQDATA);
			// The certificate file bytes are sent Base64-encoded in the Cert field; the value is
			// null when the file can't be read.
			String cert = getCryptStrFromBASE64(getCRPCertData(log,crpCertFile)); //需要BASE64编码
			
			// The request XML may arrive entity-escaped, so &lt; and &gt; are turned back into
			// brackets before signing, so the bank receives and verifies real XML.
			reqData = StringUtils.replace(reqData, "&lt;", "<");
			reqData = StringUtils.replace(reqData, "&gt;", ">");
			
			String base64formatedData = getSignFormatedData(log, isSign, reqData,
					crpKeyFile, crpKeyPass); //长度串+REQDATA+签名的BASE64编码串
			// Null comes back only when signing threw, and then no request is posted.
			if (base64formatedData == null) {
				return null;
			}
			if (log.isInfoEnabled()) {
				log.info("REQUEST_DATA_SRC:" + reqData);
				log.info("REQUEST_DATA_BASE64FORMATEDDATA:" + base64formatedData);
			}
			
			// The fields are posted in this order as a form-encoded body, with reqData last
			// carrying the Base64 request.
			NameValuePair versionNvp = new NameValuePair(POST_VERSION,version);
			NameValuePair transCodeNvp = new NameValuePair(POST_TRANSCODE,transCode);
			NameValuePair bankCodeNvp = new NameValuePair(POST_BANKCODE,bankCode);
			NameValuePair groupCISNvp = new NameValuePair(POST_GROUPCIS,groupCIS);
			NameValuePair idNvp = new NameValuePair(POST_ID, id);
			NameValuePair packageIDNvp = new NameValuePair(POST_PACKAGEID, packageID);
			NameValuePair certNvp = new NameValuePair(POST_CERT,cert);
			NameValuePair reqDataNvp = new NameValuePair(POST_REQDATA, base64formatedData);
			
			postDataNvp = new NameValuePair[]{versionNvp,transCodeNvp,bankCodeNvp,groupCISNvp,idNvp,packageIDNvp,certNvp,reqDataNvp};
		} catch (Exception ex) {
			log.error("POST_PARAMETER_GROUP_ERROR:",ex);
		}
		return postDataNvp;
	}

   /**
    * @discription 向工商银行发送请求并解析返回报文
    * @param paramsMap
    * @param postPair
    * @param httpICBC
    * @param args
    * @param ctx
    * @return
    */
	private String[] getICBCResPlainData(Map<String,String> paramsMap, NameValuePair[] postPair ,String  httpICBC,HiATLParam args, HiMessageContext ctx) {
		
		String plainResData = null;
		PostMethod postMethod = null;
		// Slot 0 holds the decoded reply text and slot 1 holds the result code as a string; both
		// stay null on a non-200 status or an unrecognised body.
		String[] icbcRet = new String[2];
		
		log.info("getICBCResPlainData start......");
		try {
			String icbcCertFile = paramsMap.get(PARAM_ICBCCERTFILE);
			log.info("icbcCertFile is : " + icbcCertFile);
			
			// A custom socket factory is registered for the https scheme on port 443 on every
			// call. The registration is process-wide, so it also affects other HttpClient users in
			// the same JVM.
			int receivePort = 443; 
			
			// 以自定义SocketFactory注册https协议
			Protocol authhttps = new Protocol("https", new MyProtocolSocketFactory(), receivePort);
			Protocol.registerProtocol("https", authhttps);
			
			HttpClientParams params = new HttpClientParams();
			// GB2312 becomes the content charset used for the request body.
			params.setContentCharset("GB2312");
			HttpClient httpClient = new HttpClient();// 创建httpClient对象

		
			//		 设置response timeout 
			params.setSoTimeout(120000);
			httpClient.setParams(params);

			
			postMethod = new PostMethod(httpICBC);
			log.info("httpICBC is : " + httpICBC);
			postMethod.setRequestBody(postPair);
			httpClient.executeMethod(postMethod);
			log.info("httpClient.executeMethod end......");
			//处理返回信息
			int statusCode = postMethod.getStatusCode();
			if (log.isInfoEnabled()) {
				log.info("STATUS_BACK_FROM_BANK:" + statusCode);
			}
			// Any status other than 200 returns the empty result, which execute maps to code 4.
			if (statusCode != 200) {
				return icbcRet;
			}
			// 处理返回报文
			String resCryptData = postMethod.getResponseBodyAsString();
			if (log.isInfoEnabled()){
				log.info("\u05b8\ufffd\uef36\ufffd\ufffd\u04e6\ufffd\ufffd[BASE64\ufffd\ufffd\ufffd\ufffd]:" + resCryptData);
		
				log.info("RESPONSE_DATA_BASE64:" + resCryptData);
			}
	
			if (resCryptData != null
					&& resCryptData.startsWith(RETURNHEAD_REQDATA)) {
				// Only the Base64 payload after the prefix is decoded.
				plainResData = getPlainStrFromBASE64(resCryptData
						.substring(RETURNHEAD_REQDATA.length()));
				//加签的原文信息不为空的话，且有带有签名标识符，则取第10位至签名标识符前
				if (plainResData != null
						&& plainResData.indexOf(SIGN_ICBCCMP) > -1) {
					// The slice skips the 10-character length prefix and drops the marker and
					// signature, so "0000000005HELLOICBCCMPsig" yields "HELLO". Unsigned text
					// without the marker is kept whole.
					plainResData = plainResData.substring(10, plainResData
							.indexOf(SIGN_ICBCCMP));
				}
				if (log.isInfoEnabled()){
					log.info("\u05b8\ufffd\uef36\ufffd\ufffd\u04e6\ufffd\ufffd[BASE64\ufffd\ufffd\ufffd\ufffd]:" + plainResData);
			
					log.info("RESPONSE_DATA_NOT_BASE:" + plainResData);
				}
				icbcRet[0] = plainResData;
				icbcRet[1] = String.valueOf(RETURNCODE_SUCCESS_0);
				return icbcRet;
			} else if (resCryptData != null
					&& resCryptData.startsWith(RETURNHEAD_ERRORCODE)) {
				//处理错误信息
				plainResData = getPlainStrFromBASE64(resCryptData
						.substring(RETURNHEAD_ERRORCODE.length()));
				if (log.isInfoEnabled()){
					log.info("\u05b8\ufffd\uef36\ufffd\ufffd\u04e6\ufffd\ufffd[BASE64\ufffd\ufffd\ufffd\ufffd]:" + plainResData);
			
					log.info("FAILURE_REP_DATA_NOT_BASE:" + plainResData);
				}
				icbcRet[0] = plainResData;
				icbcRet[1] = String.valueOf(RETURNCODE_FAILURE_3);
				return icbcRet;
			} else 
				return icbcRet;

		} catch (HttpException ex) {
			if (log.isErrorEnabled()){
				log.error("ICBCHttpTransaction\ufffd\ufffd\ufffd\ufffdl\ufffd\u04f3\ufffd\u02b1/\u02a7\ufffd\ufffd:", ex);
			}
			icbcRet[0] = null;
			icbcRet[1] = String.valueOf(RETURNCODE_FAILURE_2);
			return icbcRet;
		} catch (Exception ex) {
			if (log.isErrorEnabled()){
				log.error("ICBCHttpTransaction\ufffd\ufffd\ufffd\u043d\ufffd\ufffd\ufffd\ufffd\ucce3/\u03b4\u05aa:", ex);
			}
			icbcRet[0] = null;
			icbcRet[1] = String.valueOf(RETURNCODE_FAILURE_4);
			return icbcRet;
		} finally {
			if (postMethod != null) {
				postMethod.releaseConnection();
			}
		}
	}
    
	//读取证书文件（字节）
	private static byte[] getCRPCertData(Logger log,String keyCertFile) {
		log.info("getCRPCertData start....");
		// Shared by the certificate and key-file reads; it returns null when the file can't be
		// opened or read.
		byte[] certificate = null;
		try {
			FileInputStream fii = new FileInputStream(new File(keyCertFile));
			certificate = new byte[fii.available()];
			fii.read(certificate);
			fii.close();
			log.info("getCRPCertData end....");
		} catch (Exception ex) {
			ex.printStackTrace();
			log.error("\ufffd\ufffd\u0221\u05a4\ufffd\ufffd\ufffd\ufffd\ufffd\u02a7\ufffd\ufffd[getCRPCertData]:"
							+ keyCertFile+ ex.getMessage(),ex);
		}
		return certificate;
	}

	//生成带签名的数据
	private static String getSignFormatedData(Logger log, String isSign,
			String reqData, String keyFile, String keyPass) {
		String base64formatedData = null;
		log.info("getSignFormatedData start......");
		// Only an exact "1" after trimming selects the signed layout.
		if (isSign != null && isSign.trim().equals(SIGN_YES)) {
				try {
					byte[] signKey = getCRPCertData(log,keyFile);
					// The key file bytes and password go to the signing library together with the
					// request's GB2312 bytes and their count.
					char[] signPwd = keyPass.toCharArray();
					if (log.isInfoEnabled()){
						log.info("\u05b8\ufffd\uef36\ufffd\ufffd\ufffd\ufffd\ufffd[\u01e9\ufffd\ufffdKEY]:" + signKey);
					}
					byte[] signData = ReturnValue.sign(reqData.getBytes(CHARSET_GB2312),reqData.getBytes(CHARSET_GB2312).length, signKey, signPwd);
					if (log.isInfoEnabled()){
						log.info("\u05b8\ufffd\uef36\ufffd\ufffd\ufffd\ufffd\ufffd[\u01e9\ufffd\ufffd\ufffd\ufffd\ufffd]:" + signData);
					}
					String signBase64Data = getCryptStrFromBASE64(signData);
					// The prefix counts chars of reqData, while the signature covers its GB2312
					// bytes, so for multibyte text the prefix is not a byte count.
					String length = String.valueOf(reqData.length());
					// The length is left-padded with zeros to 10 characters, so a 123-character
					// request gives "0000000123".
					if (length.length() <= 10) {
						length = "0000000000".substring(0, 10 - length
								.length())
								+ length;
					}
					if (log.isInfoEnabled()){
						log.info("\u05b8\ufffd\uef36\ufffd\ufffd\ufffd\ufffd\ufffd[\u01e9\ufffd\ufffd\ufffd\u02bd]"+length + reqData+ SIGN_ICBCCMP +signBase64Data);
					}
					// The signed form is Base64 of length prefix + request + "ICBCCMP" + Base64
					// signature, the same layout that the response parsing strips. If signing
					// throws, this stays null and no request goes out.
					base64formatedData = getCryptStrFromBASE64((length
							+ reqData + SIGN_ICBCCMP + signBase64Data)
							.getBytes(CHARSET_GB2312));
				} catch (Exception ex) {
					ex.printStackTrace();
					log.error("\u05b8\ufffd\uef36\ufffd\ufffd\ufffd\ufffd\u01e9\ufffd\ufffd\u02a7\ufffd\ufffd[getSignFormatedData]:"+ ex.getMessage());
				}
			} else {
				// Unsigned requests are only the Base64 of the GB2312 request bytes, with no
				// length prefix and no marker.
				base64formatedData = getCryptStrFromBASE64(reqData.getBytes(CHARSET_GB2312));
			}
		log.info("getSignFormatedData end......");
		log.info("base64formatedData="+base64formatedData);
		return base64formatedData;
	}
	
	//按指定格式取当前时间，格式为空时用yyyyMMdd
    private static String getCurrFormatedDate(String format){
    	
    	// A null or blank format falls back to yyyyMMdd; the time uses the JVM default time zone.
    	if(format == null || format.trim().equals(""))
    		format = "yyyyMMdd";
        SimpleDateFormat sendTimeFormat =new SimpleDateFormat(format);
        Date sendTimeDate = new Date();
        String sendTimeStr = sendTimeFormat.format(sendTimeDate);
        
        return sendTimeStr;
    }

	//BASE64编码--->还原
	private static String getPlainStrFromBASE64(String base64Crypt) {
		if (base64Crypt == null) {
			return null;
		}
		// The MIME decoder ignores line separators and any characters outside the Base64 alphabet,
		// so wrapped replies decode.
		Base64.Decoder decoder = Base64.getMimeDecoder();
		try {
			byte b[] = decoder.decode(base64Crypt);
			// The bytes become a String with the platform default charset, not GB2312.
			return new String(b);
		} catch (Exception e) {
			e.printStackTrace();
			// Malformed input yields null rather than an exception; callers pass that null on as
			// the reply text.
			return null;
		}
	}
	
	//BASE64解码
	private static byte[] getPlainByteFromBASE64(String base64Crypt) {
		if (base64Crypt == null) {
			return null;
		}
		// Decoding is the same as in getPlainStrFromBASE64, but the raw bytes are returned.
		Base64.Decoder decoder = Base64.getMimeDecoder();
		try {
			byte b[] = decoder.decode(base64Crypt);
			return b;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	private static String getCryptStrFromBASE64(byte[] plainByte) {
		if (plainByte == null) {
			return null;
		}
		// The MIME encoder wraps output into 76-character lines joined by CRLF, with no separator
		// after the last line.
		Base64.Encoder encoder = Base64.getMimeEncoder();

		try {

			return encoder.encodeToString(plainByte);
		} catch (Exception e) {

			e.printStackTrace();
			return null;
		}
	}

	/*
	 * 
	 * 处理xml格式的返回数据
	 */
	private static void doImportXmlData(HiMessageContext ctx, Document xmlDoc,
			String formatName) throws HiException {
		HiMessage msg = ctx.getCurrentMsg();
		if (log.isDebugEnabled())
			log.debug("importXml start");
		// A null document returns before the current message is touched.
		if (xmlDoc == null)
			return;
		// A copy of the message carrying the XML as the PlainText head item becomes current while
		// the format's data node runs. Afterwards the original message is restored.
		HiMessage newMsg = new HiMessage(msg);
		newMsg.setHeadItem("PlainText", new HiXmlETF(xmlDoc.getRootElement()));
		ctx.setCurrentMsg(newMsg);
		HiBatchProcess batchProcess = findFormatNode(formatName, ctx);
		batchProcess.getDataNode().process(ctx);
		ctx.setCurrentMsg(msg);
		if (log.isDebugEnabled())
			log.debug("importXml end");
	}

	private static HiBatchProcess findFormatNode(String formatName,
			HiMessageContext ctx) throws HiException {
		// An empty format name writes FRSP_CD into the message body before throwing, so the caller
		// sees both the field and the exception.
		if (StringUtils.isEmpty(formatName)) {
			ctx
					.getCurrentMsg()
					.getETFBody()
					.setChildValue("FRSP_CD",
							"341796");
			throw new HiAppException(-1, "220033", "");
		}
		// Formats are children of the BatFormat configuration declaration. A missing declaration
		// or a missing named child both throw 220204 with the format name.
		HiDelegate rootObj = (HiDelegate) ctx.getProperty("CONFIGDECLARE",
				"BatFormat");
		if (rootObj == null) {
			throw new HiException("220204", formatName);
		}
		HiBatchProcess pro = (HiBatchProcess) rootObj.getChildsMap().get(
				formatName);
		if (pro == null) {
			throw new HiException("220204", formatName);
		}
		return pro;
	}


}
