/*
 * Builds a signed, Base64-encoded form request from fixed settings, posts it over HTTPS and turns
 * the reply into a numeric status. execute drives the flow. getParamsDataMap gathers the static
 * settings into one map, getPostDataPair and getICBCHttp read that map to build the form fields
 * and the query URL, and getICBCResPlainData sends the POST and splits the reply by its prefix.
 * Signing in getSignFormatedData and the response parsing share one payload layout: a 10-digit
 * length, the XML, the SIGN_ICBCCMP marker and a Base64 signature. The last two static methods
 * look up a batch format node by name in the message context and run it against an XML document.
 */
package com.brinofen.icbc.component;

import cn.com.infosec.icbc.ReturnValue;

import com.brinofen.atc.bat.HiBatchProcess;
import com.brinofen.bank.util.AuthSSLProtocolSocketFactory;

import com.brinofen.engine.invoke.load.HiDelegate;
import com.brinofen.exception.HiAppException;
import com.brinofen.exception.HiException;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.message.HiXmlETF;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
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

/**
 * All state is static, and each execute call rebuilds the map, URL and form fields from these
 * fields.
 */
public class ICBCHttpTransactionTest {
	/**
	 * Marker placed between the XML and the Base64 signature in a signed payload; the response
	 * parser cuts the decoded text at its first occurrence.
	 */
	private static String SIGN_ICBCCMP = "ICBCCMP";
	
	/**
	 * isSign is compared against this after trimming, so only "1", with optional surrounding
	 * whitespace, turns signing on; any other value or null sends the XML unsigned.
	 */
	private static String SIGN_YES        = "1";
	
	/**
	 * Used for every byte conversion of the request XML, matching the encoding the XML header
	 * declares, so the signed bytes and the posted bytes agree.
	 */
	private static Charset CHARSET_GB2312 = Charset.forName("GB2312");
	
	
	
	/**
	 * Keys of the settings map that configure the client side and are not sent as form fields.
	 */
	private static String PARAM_ICBCHTTP  = "icbcHttp";
	
	private static String PARAM_ISSIGN     = "isSign";
	
	private static String PARAM_CRPKEYFILE = "crpKeyFile";
	
	private static String PARAM_CRPKEYPASS = "crpKeyPass";
	
	private static String PARAM_CRPCERTFILE = "crpCertFile";
	
	private static String PARAM_ICBCCERTFILE = "icbcCertFile";
	
	
	
	
	/**
	 * Query parameter names that getICBCHttp appends to the endpoint URL.
	 */
	private static String GET_USERID    = "userID";
	
	private static String GET_PACKAGEID = "PackageID";
	
	private static String GET_SENDTIME  = "SendTime";
	
	
	
	/**
	 * Form field names that also serve as keys into the settings map, so the value stored under a
	 * key is the one posted under the same name.
	 */
	private static String POST_VERSION   = "Version";
	
	private static String POST_TRANSCODE = "TransCode";
	
	private static String POST_BANKCODE  = "BankCode";
	
	private static String POST_GROUPCIS  = "GroupCIS";
	
	private static String POST_ID        = "ID";
	
	private static String POST_PACKAGEID = "PackageID";
	
	private static String POST_CERT      = "Cert";
	
	private static String POST_REQDATA   = "reqData";
	
	
	
	/**
	 * Key under which the response format name is stored in the settings map.
	 */
	private static String PARAM_RESDATA  = "resData";
	
	/**
	 * Prefixes that select how the response body is read; a body with neither prefix yields no
	 * status.
	 */
	private static String RETURNHEAD_REQDATA = "reqData=";
	
	private static String RETURNHEAD_ERRORCODE = "errorCode=";
	
	
	
	/**
	 * Statuses returned by execute: 0 for a reqData reply, 1 when a request piece can't be built,
	 * 2 for an HttpException, 3 for an errorCode reply, and 4 for any other transport failure or
	 * an unrecognised reply.
	 */
	private static int RETURNCODE_SUCCESS_0  = 0;
	
	private static int RETURNCODE_FAILURE_1  = 1;

	private static int RETURNCODE_FAILURE_2  = 2;

	private static int RETURNCODE_FAILURE_3  = 3;

	private static int RETURNCODE_FAILURE_4  = 4;
	
	
	
	/**
	 * The icbcHttp system property overrides the endpoint; the default applies only when the
	 * property is unset.
	 */
	private static String icbcHttp         = System.getProperty("icbcHttp", "https://203.0.113.10:8446/servlet/EBConsignPayServlet");
	/**
	 * Fixed settings loaded into the map by getParamsDataMap: the key file and password feed the
	 * signature, crpCertFile is posted as the Cert field, and icbcCertFile backs the TLS socket
	 * factory.
	 */
	private static String icbcCertFile     = "D:/C_Disk/test/icbcjssecacerts";
	private static String crpCertFile      = "D:/C_Disk/test/ydcs0903.cer";
	private static String crpKeyFile       = "D:/C_Disk/test/ydcs0903.key";
	private static String crpKeyPass       = "<crp-key-password>";
	private static String version          = "0.0.0.1";
	private static String id               = "ydcs0903.y.1901";
	private static String packageID        = "20101018880000000283";
	private static String groupCIS         = "190190000681546";
	private static String bankCode         = "102";
	private static String transCode        = "PERDIS";
	private static String isSign = "1";
	/**
	 * Sent as is apart from the &lt;/&gt; unescaping in getPostDataPair; its GB2312 declaration
	 * matches CHARSET_GB2312.
	 */
	private static String reqDataEtf="<?xml version=\"1.0\" encoding=\"GB2312\"?>" +
	"<CMS>" +
	  "<eb>" +
	    "<pub><TransCode>PERDIS</TransCode><CIS>190190000681546</CIS><BankCode>102</BankCode><ID>ydcs0903.y.1901</ID><TranDate>20101125</TranDate><TranTime>133821000000</TranTime><fSeqno>20101018880000000283</fSeqno></pub>"+
	    "<in>" +
	      "<OnlBatF>1</OnlBatF><SettleMode>0</SettleMode><RecAccNo>1901007009200076130</RecAccNo><RecAccNameCN>\ufffd\u0439\ufffd\ufffd\u01b6\ufffd\u0368\ufffd\u017c\ufffd\ufffd\u017a\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u07b9\ufffd\u02fe\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd</RecAccNameCN><RecAccNameEN/><TotalNum>1</TotalNum><TotalAmt>1</TotalAmt><SignTime>20101018133821000</SignTime><ReqReserved1/><ReqReserved2/>" +
	      "<rd><iSeqno>1</iSeqno><PayAccNo>9558801901104812506</PayAccNo><PayAccNameCN/><PayAccNameEN/><PayBranch>\ufffd\u0439\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u0433\ufffd\u0273\ufffd\ufffd\ufffd\ufffd</PayBranch><Portno>10000000445220101014203229</Portno><ContractNo>BDP300044706</ContractNo><CurrType>001</CurrType><PayAmt>1</PayAmt><UseCode/><UseCN>\ufffd\u05bb\ufffd\u05a7\ufffd\ufffd\ufffd\u02fb\ufffd\ufffd\ufffd\u05b5</UseCN><EnSummary/><PostScript/><Summary/><Ref>20101018880000000283</Ref><Oref/><ERPSqn/><BusCode/><ERPcheckno/><CrvouhType/><CrvouhName/><CrvouhNo/><ReqReserved3/><ReqReserved4/></rd>" +
	      "</in>" +
	    "</eb>" +
	  "</CMS>";
	private static String resDataEtf="ICBC_PERDIS_RES";
	
	public static void main(String[] args) {
		// Prints the final status code to standard error, while progress messages go to standard
		// output.
		System.err.println(new ICBCHttpTransactionTest().execute());
	}
	
	/**
	 * Runs the whole exchange and returns a status instead of throwing; any exception that escapes
	 * the steps, including a non-numeric status string, yields 99999.
	 */
	public int execute() {
		try {
			Map<String, String> paramsMap = getParamsDataMap();
			if(paramsMap == null) {
				System.out.println("GET_paramsMap_IS_NULL!!!");
				return RETURNCODE_FAILURE_1;
			}
			// Signing happens here, before the URL is built, so a signing failure ends the run
			// with status 1 before any timestamp is taken or anything is sent.
			NameValuePair[]     postPair  = getPostDataPair(paramsMap);
			if(postPair == null) {
				System.out.println("GET_postPair_IS_NULL!!!");
				return RETURNCODE_FAILURE_1;
			}
			String icbcHttp = getICBCHttp(paramsMap);
			if (icbcHttp == null) {
				System.out.println("GET_icbcHttp_IS_NULL!!!");
				return RETURNCODE_FAILURE_1;
			}
			String[] icbcRet = getICBCResPlainData(paramsMap, postPair, icbcHttp);
			// getICBCResPlainData returns an array with a null status on a non-200 reply or an
			// unknown prefix, which maps to 4 here.
			if(icbcRet == null || icbcRet[1] == null) {
				System.out.println("GET_icbcRet_IS_NULL!!!");
				return RETURNCODE_FAILURE_4;
			}
			// Line breaks are removed from the plain reply, which is then re-encoded with the MIME
			// encoder; that encoder again breaks its output into 76-character lines.
			String temp = icbcRet[0].replaceAll("\r", "").replaceAll("\n", "");
			System.out.println(temp);
			String tempBase64 = getCryptStrFromBASE64(temp.getBytes());
			System.err.println(tempBase64);
			// The second slot holds "0" after a reqData reply, "3" after errorCode, and "2" or "4"
			// after an exception.
			return Integer.parseInt(icbcRet[1]);
		} catch(Exception ex) {
			ex.printStackTrace();
			return 99999;
		}
	}
	
	
	/**
	 * Builds the POST target from the map's endpoint plus userID, PackageID and SendTime;
	 * getPostDataPair also sends the same id and packageID as form fields.
	 */
	private String getICBCHttp(Map<String, String> paramsMap) {
		StringBuffer icbcHttpBuf = null;
		try {
			String icbcHttp            = paramsMap.get(PARAM_ICBCHTTP);//网银地址

			String id         = paramsMap.get(POST_ID);//企业标识
			String packageID  = paramsMap.get(POST_PACKAGEID);//证书包序列号
			// The 17-digit millisecond timestamp gets three trailing zeros, giving a 20-digit
			// SendTime taken when the URL is built rather than when the POST is sent.
			String sendTimeStr=getCurrFormatedDate("yyyyMMddHHmmssSSS")+"000";
			icbcHttpBuf = new StringBuffer(icbcHttp);
			icbcHttpBuf.append("?"+GET_USERID + "=" + id);
			icbcHttpBuf.append("&"+GET_PACKAGEID + "=" + packageID);
			icbcHttpBuf.append("&"+GET_SENDTIME  +"=" + sendTimeStr);
			System.out.println("ICBCHttpTransaction_req_address===" + icbcHttpBuf.toString());
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return icbcHttpBuf.toString();
	}
	
	/**
	 * The later steps read only from this map, so changing a setting means changing the static
	 * field that is copied in here.
	 */
	private Map<String, String>  getParamsDataMap() {
		try {
			Map<String, String> paramsMap = new HashMap<String, String>();
			paramsMap.put(PARAM_ICBCHTTP, icbcHttp);
			paramsMap.put(PARAM_ICBCCERTFILE, icbcCertFile);
			paramsMap.put(PARAM_CRPCERTFILE, crpCertFile);
			paramsMap.put(PARAM_CRPKEYFILE, crpKeyFile);
			paramsMap.put(PARAM_CRPKEYPASS, crpKeyPass);
			paramsMap.put(POST_VERSION,     version);
			paramsMap.put(POST_ID,  id);
			paramsMap.put(POST_PACKAGEID,  packageID);
			paramsMap.put(POST_GROUPCIS, groupCIS);
			paramsMap.put(POST_BANKCODE, bankCode);
			paramsMap.put(POST_TRANSCODE, transCode);
			paramsMap.put(PARAM_ISSIGN, isSign);
			paramsMap.put(POST_REQDATA, reqDataEtf);
			paramsMap.put(PARAM_RESDATA, resDataEtf);
			return paramsMap;
		}catch(Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
	
	
	/**
	 * Builds the eight form fields in a fixed order and returns null when signing fails or any
	 * exception occurs; execute reports that null as status 1.
	 */
	private NameValuePair[] getPostDataPair(Map<String, String> paramsDataMap) {
		NameValuePair[] postDataNvp = null;
		try {
			String crpCertFile   = paramsDataMap.get(PARAM_CRPCERTFILE);
			String crpKeyFile    = paramsDataMap.get(PARAM_CRPKEYFILE);
			String crpKeyPass    = paramsDataMap.get(PARAM_CRPKEYPASS);
			
			String version  = paramsDataMap.get(POST_VERSION);
			String id       = paramsDataMap.get(POST_ID);
			String packageID= paramsDataMap.get(POST_PACKAGEID);
			String groupCIS = paramsDataMap.get(POST_GROUPCIS);
			String bankCode = paramsDataMap.get(POST_BANKCODE);
			
			String transCode= paramsDataMap.get(POST_TRANSCODE);
			String isSign   = paramsDataMap.get(PARAM_ISSIGN);
			String reqData  = paramsDataMap.get(POST_REQDATA);
			
			// The whole local certificate file is Base64-encoded as the Cert field; if
			// getCRPCertData yields null, the field value is null too.
			String cert = getCryptStrFromBASE64(getCRPCertData(crpCertFile));
			
			// Unescaping runs before signing, so the signature and the length prefix cover the
			// literal angle brackets.
			reqData = StringUtils.replace(reqData,"&lt;","<");
			reqData = StringUtils.replace(reqData,"&gt;",">");

			String base64formatedData = getSignFormatedData(isSign, reqData, crpKeyFile, crpKeyPass);
			if (base64formatedData == null) {
				return null;
			}
			
			System.out.println("REQUEST_DATA_SRC:" + reqData);
			System.out.println("REQUEST_DATA_BASE64FORMATEDDATA:" + base64formatedData);
		
			NameValuePair versionNvp   = new NameValuePair(POST_VERSION, version);
			NameValuePair transCodeNvp = new NameValuePair(POST_TRANSCODE, transCode);
			NameValuePair bankCodeNvp  = new NameValuePair(POST_BANKCODE, bankCode);
			NameValuePair groupCISNvp  = new NameValuePair(POST_GROUPCIS,groupCIS);
			NameValuePair idNvp        = new NameValuePair(POST_ID, id);		
			NameValuePair packageIDNvp = new NameValuePair(POST_PACKAGEID,  packageID);
			
			NameValuePair certNvp      = new NameValuePair(POST_CERT, cert);
			NameValuePair reqDataNvp   = new NameValuePair(POST_REQDATA, base64formatedData);
			postDataNvp = new NameValuePair[] {versionNvp, transCodeNvp, bankCodeNvp,
											   groupCISNvp, idNvp, packageIDNvp,
											   certNvp, reqDataNvp};
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return postDataNvp;
	}
	
	
	private String[] getICBCResPlainData(Map<String, String> paramsMap, NameValuePair[] postPair, String httpICBC) {
		PostMethod postMethod = null;
		String[] icbcRet = new String[2];
		System.out.println("getICBCResPlainData start......");
		try {
			String icbcCertFile = paramsMap.get(PARAM_ICBCCERTFILE);
			System.out.println("icbcCertFile is : " + icbcCertFile);
			// Default port only for https URLs that give none; a URL with its own port uses that
			// port.
			int receivePort = 443;

			// The same store file is passed as both the key store URL and the trust store URL,
			// with null passwords.
			Protocol authhttps = new Protocol("https", new AuthSSLProtocolSocketFactory(new URL("file:"+icbcCertFile), null, new URL("file:"+icbcCertFile), null), receivePort);	
			// registerProtocol replaces the https handler in a static registry, so later https
			// requests made through this library in the same JVM look up this factory, not just
			// this POST.
			Protocol.registerProtocol("https", authhttps);
			HttpClientParams params = new HttpClientParams();
			// Form parameters are encoded in GB2312, and the read timeout set below is 120000 ms,
			// two minutes.
			params.setContentCharset("GB2312");
			HttpClient httpClient   = new HttpClient();
			params.setSoTimeout(120000);
			httpClient.setParams(params);
			postMethod = new PostMethod(httpICBC);
			System.out.println("httpICBC is : " + httpICBC);
			postMethod.setRequestBody(postPair);
			httpClient.executeMethod(postMethod);
			System.out.println("httpClient.executeMethod end......");
			int statusCode = postMethod.getStatusCode();
			System.out.println("STATUS_BACK_FROM_BANK:" + statusCode);
			// A non-200 status returns the array with both slots null.
			if(statusCode != 200) {
				return icbcRet;
			}			
			String resCryptData = postMethod.getResponseBodyAsString();
			System.out.println("\u05b8\ufffd\uef36\ufffd\ufffd\u04e6\ufffd\ufffd[BASE64\ufffd\ufffd\ufffd\ufffd]:"+resCryptData);
			System.out.println("RESPONSE_DATA_BASE64:" + resCryptData);
			String plainResData = null;
			// The body's prefix decides the branch: reqData= carries the Base64 reply and
			// errorCode= the Base64 error text; any other body, or null, leaves both slots null.
			if (resCryptData != null && resCryptData.startsWith(RETURNHEAD_REQDATA)) {
				// Only the Base64 payload after the prefix is decoded.
				plainResData = getPlainStrFromBASE64(resCryptData.substring(RETURNHEAD_REQDATA.length()));
				// drop the 10-digit length prefix and the signature that follows ICBCCMP
				if (plainResData !=null && plainResData.indexOf(SIGN_ICBCCMP) > -1 ) {
					// Example: the decoded text "0000000005helloICBCCMP..." yields "hello",
					// because characters 0 to 9 are the length and everything from the marker on
					// is dropped. Without the marker, the text is kept whole, prefix included.
					plainResData = plainResData.substring(10,plainResData.indexOf(SIGN_ICBCCMP));
				}
				System.out.println("\u05b8\ufffd\uef36\ufffd\ufffd\u04e6\ufffd\ufffd[BASE64\ufffd\ufffd\ufffd\ufffd]:"+plainResData);
				System.out.println("RESPONSE_DATA_NOT_BASE:" + plainResData);
				icbcRet[0] = plainResData;
				icbcRet[1] = String.valueOf(RETURNCODE_SUCCESS_0);
				return icbcRet;
			} else if (resCryptData != null && resCryptData.startsWith(RETURNHEAD_ERRORCODE)) {
				// The decoded error text is returned with status 3.
				plainResData = getPlainStrFromBASE64(resCryptData.substring(RETURNHEAD_ERRORCODE.length()));
				System.out.println("\u05b8\ufffd\uef36\ufffd\ufffd\u04e6\ufffd\ufffd[BASE64\ufffd\ufffd\ufffd\ufffd]:"+plainResData);
				System.out.println("FAILURE_REP_DATA_NOT_BASE:" + plainResData);
				icbcRet[0] = plainResData;
				icbcRet[1] = String.valueOf(RETURNCODE_FAILURE_3);
				return icbcRet;
			} else {
				return icbcRet;
			}
		} catch(HttpException ex) {
			ex.printStackTrace();
			icbcRet[0] = "";
			icbcRet[1] = String.valueOf(RETURNCODE_FAILURE_2);
			return icbcRet;
		} catch(Exception ex) {
			ex.printStackTrace();
			icbcRet[0] = "";
			icbcRet[1] = String.valueOf(RETURNCODE_FAILURE_4);
			return icbcRet;
		} finally {
			// Runs whatever the outcome, so the connection is handed back to the client's
			// connection manager.
			if(postMethod != null) {
				postMethod.releaseConnection();
			}
		}
	}
	
	
	/**
	 * Same exchange as getICBCResPlainData, but the store path and endpoint are fixed in the code
	 * and no map is used. It returns the same slot layout and status codes and also logs a message
	 * before each failure stack trace.
	 */
	private static String[] test(NameValuePair[] postPair) {
		PostMethod postMethod = null;
		String[] icbcRet = new String[2];
		System.out.println("getICBCResPlainData start......");
		try {
			String icbcCertFile = "C:/test/icbcjssecacerts";
			System.out.println("icbcCertFile is : " + icbcCertFile);
			int receivePort = 443;
			String httpICBC             = "https://mybank3.dccnet.com.cn/servlet/EBConsignPayServlet";

			Protocol authhttps = new Protocol("https", new AuthSSLProtocolSocketFactory(new URL("file:"+icbcCertFile), null, new URL("file:"+icbcCertFile), null), receivePort);	
			Protocol.registerProtocol("https", authhttps);
			HttpClientParams params = new HttpClientParams();
			params.setContentCharset("GB2312");
			HttpClient httpClient   = new HttpClient();
			params.setSoTimeout(120000);
			httpClient.setParams(params);
			postMethod = new PostMethod(httpICBC);
			System.out.println("httpICBC is : " + httpICBC);
			postMethod.setRequestBody(postPair);
			httpClient.executeMethod(postMethod);
			System.out.println("httpClient.executeMethod end......");
			int statusCode = postMethod.getStatusCode();
			System.out.println("STATUS_BACK_FROM_BANK:" + statusCode);
			if(statusCode != 200) {
				return icbcRet;
			}			
			String resCryptData = postMethod.getResponseBodyAsString();
			System.out.println("\u05b8\ufffd\uef36\ufffd\ufffd\u04e6\ufffd\ufffd[BASE64\ufffd\ufffd\ufffd\ufffd]:"+resCryptData);
			System.out.println("RESPONSE_DATA_BASE64:" + resCryptData);
			String plainResData = null;
			if (resCryptData != null && resCryptData.startsWith(RETURNHEAD_REQDATA)) {
				plainResData = getPlainStrFromBASE64(resCryptData.substring(RETURNHEAD_REQDATA.length()));
				if (plainResData !=null && plainResData.indexOf(SIGN_ICBCCMP) > -1 ) {
					plainResData = plainResData.substring(10,plainResData.indexOf(SIGN_ICBCCMP));
				}
				System.out.println("\u05b8\ufffd\uef36\ufffd\ufffd\u04e6\ufffd\ufffd[BASE64\ufffd\ufffd\ufffd\ufffd]:"+plainResData);
				System.out.println("RESPONSE_DATA_NOT_BASE:" + plainResData);
				icbcRet[0] = plainResData;
				icbcRet[1] = String.valueOf(RETURNCODE_SUCCESS_0);
				return icbcRet;
			} else if (resCryptData != null && resCryptData.startsWith(RETURNHEAD_ERRORCODE)) {
				plainResData = getPlainStrFromBASE64(resCryptData.substring(RETURNHEAD_ERRORCODE.length()));
				System.out.println("\u05b8\ufffd\uef36\ufffd\ufffd\u04e6\ufffd\ufffd[BASE64\ufffd\ufffd\ufffd\ufffd]:"+plainResData);
				System.out.println("FAILURE_REP_DATA_NOT_BASE:" + plainResData);
				icbcRet[0] = plainResData;
				icbcRet[1] = String.valueOf(RETURNCODE_FAILURE_3);
				return icbcRet;
			} else {
				return icbcRet;
			}
		} catch(HttpException ex) {
			System.out.println("ICBCHttpTransaction\ufffd\ufffd\ufffd\ufffdl\ufffd\u04f3\ufffd\u02b1/\u02a7\ufffd\ufffd:");
			ex.printStackTrace();
			icbcRet[0] = "";
			icbcRet[1] = String.valueOf(RETURNCODE_FAILURE_2);
			return icbcRet;
		} catch(Exception ex) {
			System.out.println("ICBCHttpTransaction\ufffd\ufffd\ufffd\u043d\ufffd\ufffd\ufffd\ufffd\ucce3/\u03b4\u05aa:");
			ex.printStackTrace();
			icbcRet[0] = "";
			icbcRet[1] = String.valueOf(RETURNCODE_FAILURE_4);
			return icbcRet;
		} finally {
			if(postMethod != null) {
				postMethod.releaseConnection();
			}
		}
	}
	
	/**
	 * Reads a whole file into an array sized by available(); it serves both the certificate posted
	 * as Cert and the private key handed to the signer. On an exception the stack trace is
	 * printed, and null is returned if the array was not yet allocated.
	 */
	private static byte[] getCRPCertData(String keyCertFile) {
		System.out.println("getCRPCertData start....");
		byte[] certificate = null;
		try {
			FileInputStream fii = new FileInputStream(new File(keyCertFile));
			certificate = new byte[fii.available()];
			fii.read(certificate);
			fii.close();
			System.out.println("getCRPCertData end....");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return certificate;
	}

	/**
	 * Returns the Base64 form of the payload, signed or unsigned depending on isSign, or null when
	 * signing throws.
	 */
	private static String getSignFormatedData(String isSign,            String reqData, 
														 String keyFile, String   keyPass) {
		String base64formatedData = null;
		System.out.println("getSignFormatedData start......");
		if (isSign != null && isSign.trim().equals(SIGN_YES)) {
			try {
				byte[] signKey = getCRPCertData(keyFile);
				// keyPass must be non-null here; a null password throws and leads to the null
				// return.
				char[] signPwd = keyPass.toCharArray();
				System.out.println("\u05b8\ufffd\uef36\ufffd\ufffd\ufffd\ufffd\ufffd[\u01e9\ufffd\ufffdKEY]:" + signKey);
				// The signature covers the bytes of reqData in GB2312, the encoding it declares, and
				// the same bytes are measured for the length argument.
				byte[] signData        = ReturnValue.sign(reqData.getBytes(CHARSET_GB2312), reqData.getBytes(CHARSET_GB2312).length, signKey, signPwd);
				System.out.println("\u05b8\ufffd\uef36\ufffd\ufffd\ufffd\ufffd\ufffd[\u01e9\ufffd\ufffd\ufffd\ufffd\ufffd]:" + signData);
				// The signature is MIME Base64, so a long signature carries CRLF breaks inside the
				// payload before the outer encoding.
				String signBase64Data = getCryptStrFromBASE64(signData);
				// left-pad the data length to 10 digits
				String length = String.valueOf(reqData.length());
				// An int's decimal form has at most 10 digits, so this branch always pads. For
				// example, length 1234 takes substring(0, 6) of the zeros and gives the prefix
				// "0000001234". The count comes from String.length(), so it counts chars.
				if (length.length() <= 10) {
					length = ("0000000000".substring(0,10-length.length())) + length;
				}
				System.out.println("\u05b8\ufffd\uef36\ufffd\ufffd\ufffd\ufffd\ufffd[\u01e9\ufffd\ufffd\ufffd\u02bd]" + length + reqData + SIGN_ICBCCMP + signBase64Data);
				// Layout before encoding: "0000001234", then the 1234-char XML, then "ICBCCMP",
				// then the signature. The whole string is turned into GB2312 bytes and then MIME
				// Base64.
				base64formatedData = getCryptStrFromBASE64((length + reqData +   SIGN_ICBCCMP + signBase64Data).getBytes(CHARSET_GB2312));
			} catch(Exception ex) {
				// On a signing failure the method returns null, and no request is posted.
				ex.printStackTrace();
				System.out.println("\u05b8\ufffd\uef36\ufffd\ufffd\ufffd\ufffd\u01e9\ufffd\ufffd\u02a7\ufffd\ufffd[getSignFormatedData]:"+ex.getMessage());
			}
		} else {
			// An unsigned request carries only the Base64 of the XML, without the length prefix or
			// the marker.
			base64formatedData  = getCryptStrFromBASE64(reqData.getBytes(CHARSET_GB2312));
		}
		System.out.println("getSignFormatedData end......");
		System.out.println("base64formatedData="+base64formatedData);
		return base64formatedData;
	}
	
	/**
	 * A null or blank pattern falls back to yyyyMMdd; each call makes a new SimpleDateFormat,
	 * which uses the default time zone and locale.
	 */
	private static String getCurrFormatedDate(String format) {
		if (format == null || format.trim().equals("")) {
			format = "yyyyMMdd";
		}
		SimpleDateFormat sendTimeFormat = new SimpleDateFormat(format);
		Date      sendTimeDate    = new Date();
		String    sendTimeStr     = sendTimeFormat.format(sendTimeDate);
		return sendTimeStr;
	}

    /**   
     * 根据BASE64字符串得到原始数据.
     * @param	base64Crypt String    需要BASE64解密的字符串.
     * @return String    得到的明码字符串.
     */   
    private static String getPlainStrFromBASE64(String base64Crypt){   
        if(base64Crypt   ==   null){   
                return   null;   
        }   
        // The MIME decoder skips line breaks and other characters outside the Base64 alphabet, so
        // wrapped input still decodes. The bytes become a String through the platform default
        // charset, not GB2312.
        Base64.Decoder decoder   =   Base64.getMimeDecoder();   
        try{   
                byte[]   b   =   decoder.decode(base64Crypt);   
                return   new   String(b);   
        }   catch(Exception   e){   
                e.printStackTrace();   
                return   null;   
        }   
   }   
   
   /**   
    * 根据BASE64字符串得到原始数据.
    * @param	base64Crypt String    需要BASE64解密的字符串.
    * @return byte[]    得到的原始字节.
    */   
   private static byte[] getPlainByteFromBASE64(String base64Crypt){   
       if(base64Crypt   ==   null){   
               return   null;   
       }   
       // Decodes with the same lenient MIME decoder as getPlainStrFromBASE64 but returns the raw
       // bytes, so no charset conversion takes place; null input or invalid Base64 gives null.
       Base64.Decoder decoder   =   Base64.getMimeDecoder();   
       try{   
               return   decoder.decode(base64Crypt);   
       }   catch(Exception   e){   
               e.printStackTrace();   
               return   null;   
       }   
  }   
 
    
    /**   
     * 根据原始内容得到BASE64加密字符串.
     * @param	plainByte byte[]    需要BASE64加密的原始字节.
     * @return String    经过BASE64加密的字符串.
     */   
    private static String getCryptStrFromBASE64(byte[] plainByte){   
        if(plainByte   ==   null){   
                return   null;   
        }   
        // MIME encoding inserts CRLF after every 76 output characters, so results longer than that
        // span several lines.
        Base64.Encoder encoder   =   Base64.getMimeEncoder();   
        try{   
            return   encoder.encodeToString(plainByte);   
        }   catch(Exception   e){   
                e.printStackTrace();   
                return   null;   
        }   
    }
    
    /**
     * Runs a named batch format against an XML document as if that document were the current
     * message.
     */
    private static void doImportXmlData(HiMessageContext ctx,Document xmlDoc,String formatName)
    throws HiException {
        
        HiMessage msg = ctx.getCurrentMsg();
        
        // A null document returns before the context is changed.
        if (xmlDoc == null) {
            return;
        }
        
        HiMessage newMsg = new HiMessage(msg);
        // The document's root is wrapped in a HiXmlETF and set as the PlainText head item of a new
        // message built from the current one.
        newMsg.setHeadItem("PlainText", new HiXmlETF(xmlDoc.getRootElement()));
        
        ctx.setCurrentMsg(newMsg);
        
        HiBatchProcess batchProcess = findFormatNode(formatName, ctx);
        
        batchProcess.getDataNode().process(ctx);
        
        // The original message is put back only when lookup and processing return normally; if
        // either throws, newMsg stays current.
        ctx.setCurrentMsg(msg);
    }
    
    /**
     * Looks up formatName among the children of the BatFormat declaration held in the context's
     * CONFIGDECLARE property.
     */
    private static HiBatchProcess findFormatNode(String formatName, HiMessageContext ctx)
    throws HiException {
        if (StringUtils.isEmpty(formatName)) {
            // For a null or empty name, the current body gets an FRSP_CD value before the
            // application exception is thrown.
            ctx.getCurrentMsg().getETFBody().setChildValue("FRSP_CD", "341796");
            throw new HiAppException(-1, "220033", "");
        }
        HiDelegate rootObj = (HiDelegate) ctx.getProperty("CONFIGDECLARE", "BatFormat");
        if (null == rootObj) {
            // A missing declaration and an unknown name raise the same HiException code, with
            // formatName as its argument.
            throw new HiException("220204", formatName);
        }
        HiBatchProcess pro = (HiBatchProcess) rootObj.getChildsMap().get(formatName);
        if (pro == null) {
            throw new HiException("220204", formatName);
        }
        return pro;
    }
}
