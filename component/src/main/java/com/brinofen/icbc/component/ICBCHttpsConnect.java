/*
 * Posts form-style parameters over two-way TLS and copies an XML reply into the message body.
 * execute reads the URL, the pipe-separated keys and values, and the trust store and key store
 * paths and passwords from the call parameters. It joins the pairs into a GBK request body and
 * gets a connection from getWeblogicHttpsConnection, which loads the local identity from the key
 * store and installs HiWeblogicTrustManager and a logging hostname verifier. On HTTP 200 the body
 * is read, URL-decoded and parsed, and setRspVal2ETF copies the element tree into the current
 * message's ETF body.
 */
package com.brinofen.icbc.component;

import com.brinofen.atc.common.HiArgUtils;
import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.lang.StringUtils;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import weblogic.net.http.HttpsURLConnection;

public class ICBCHttpsConnect {
	
	private static final String POST_METHOD = "POST";
	
	private static final String CHARSET_GBK = "GBK";
	
	private static final String KEYSTORE_JKS = "JKS";
	
	/**
	 * Writes to a named trace file and is shared by every call on this instance; execute also
	 * passes it into the connection helper.
	 */
	private final Logger log = HiLog.getLogger("KT_ICBC.trc");
	
	@SuppressWarnings("unchecked")
	public int execute(HiATLParam gParam, HiMessageContext ctx) throws HiException {

		HiMessage currentMsg = ctx.getCurrentMsg();
		
		HiETF root = currentMsg.getETFBody();
		
		String url = HiArgUtils.getStringNotNull(gParam, "url");
		
		String keys = HiArgUtils.getStringNotNull(gParam, "keys");
		
		String values = HiArgUtils.getStringNotNull(gParam, "values");
		
		String trustFile = HiArgUtils.getStringNotNull(gParam,"trustFile");
		
		String trustPasswd = HiArgUtils.getStringNotNull(gParam, "trustPasswd");
		
		String storeFile = HiArgUtils.getStringNotNull(gParam, "storeFile");
		
		String storePasswd = HiArgUtils.getStringNotNull(gParam, "storePasswd");
		
		// commons-lang split treats each character of the separator string as a delimiter, so a
		// backslash splits here as well as a pipe; runs of delimiters collapse, so empty fields
		// are dropped rather than kept as empty entries.
		String[] keyArray = StringUtils.split(keys, "\\|");
		
		String[] valueArray = StringUtils.split(values, "\\|");
		
		// split returns null only for null input; this case returns -1 instead of throwing.
		if (null == keyArray || null == valueArray) {
			
			if (log.isInfoEnabled()) {
				
				log.info("keys or values is null");
				
			}
			
			return -1;
		}
		
		// Keys and values are paired by position, so the counts must agree; keys "a|b" with values
		// "1" throw here.
		if (keyArray.length != valueArray.length) {
			
			log.info("the length of keys ne the length of values");
			
			throw new HiException("the length of keys ne the length of values");
		}
		
		// Joins key=value pairs with '&' and does not URL-encode either side: keys "a|b" and
		// values "1|2" give "a=1&b=2" once the trailing '&' is removed below.
		StringBuffer paramBuf = new StringBuffer();
		
		for (int i = 0; i < keyArray.length; i++) {
			
			paramBuf.append(keyArray[i]).append("=");
			
			paramBuf.append(valueArray[i]);
			
			paramBuf.append("&");
		}
		
		// With zero pairs the buffer is empty and holds no '&', so this check keeps deleteCharAt
		// from being called with -1.
		if (!StringUtils.isEmpty(paramBuf.toString())) {
			
			paramBuf.deleteCharAt(StringUtils.lastIndexOf(paramBuf.toString(), "&"));
		}
		
		if (log.isInfoEnabled()) {
			
			log.info("param:" + paramBuf.toString());
			
		}
		
		// A null connection means the key store file was missing, the setup threw, or the URL did
		// not yield a WebLogic HTTPS connection; the helper has already logged the cause.
		HttpsURLConnection conn = getWeblogicHttpsConnection(url, trustFile, trustPasswd, storeFile, storePasswd, log);
		
		if (null == conn) {
			
			log.error("HttpsURLConnection conn is null!");
			
			return -1;
		}
		
		try {
			
			conn.setRequestMethod(POST_METHOD);
			
			conn.setDoInput(true);
			
			conn.setDoOutput(true);
			
			// Limits only the time to establish the connection, to 10 000 ms.
			conn.setConnectTimeout(10000);
			
			OutputStream out = conn.getOutputStream();
			
			// The body is sent as GBK bytes, the same charset used to decode the reply below.
			out.write(paramBuf.toString().getBytes(CHARSET_GBK));
			
			out.flush();
			
			out.close();
			
			// getResponseCode completes the request and reads the status line, so the body must be
			// written and closed before this call.
			int code = conn.getResponseCode();
			
      log.info("conn.getResponseCode() = " + code);
			
			if (200 == code) {
				
				InputStream in = conn.getInputStream();
				
				StringBuffer buffer = new StringBuffer();
				
				byte[] buf = new byte[1024];
				
				// Reads 1024-byte chunks until end of stream, decodes each chunk as GBK and
				// appends it, and logs the text gathered so far after every chunk.
				for (;;) {
					
					int amt = 0;
					
					try {
						
						amt = in.read(buf); 
						
						if (amt == -1) {

							break;
						}
						
						buffer.append(new String(buf, 0, amt, CHARSET_GBK));
						
						log.info("buf:" + buffer);
						
					} catch (IOException e) {
						
						// A read failure mid-stream returns -1 at once; the finally block still
						// disconnects.
						return -1;
					}
				}
				
				// The reply is URL-decoded with GBK before parsing, so a '+' in the raw text
				// becomes a space and %XX sequences become characters.
				String resp = URLDecoder.decode(buffer.toString(), CHARSET_GBK);
				
				if (log.isInfoEnabled()) {
					
					log.info("ICBC REVIEVE : " + resp);
				}
				
				Document doc = DocumentHelper.parseText(resp);
				
				// The reply's root element and its subtree are added under the ETF body root.
				setRspVal2ETF(doc.getRootElement(), root);
				
				return 0;
				
			} else {
				
				log.error("code : " + code);
				
				return -1;
			}
			
		} catch (ProtocolException e) {
			
			log.error("ProtocolException", e);
			
			return -1;
			
		} catch (IOException e) {
			
			log.error("IOException", e);
			
			return -1;
			
		} catch (DocumentException e) {
			
			log.error("DocumentException", e);
			
			return -1;
			
		} finally {
			
			// The null check before the try already returned, so conn is set here; disconnect runs
			// on every path, including the early returns inside the read loop.
			if (null != conn) {
				
				conn.disconnect();
			}
		}
	}
	
	/**
	 * Alternative JSSE setup on the IBM provider: key managers come from storeFile and a
	 * HiX509TrustManager from trustFile, and any exception is logged and yields null.
	 */
	@SuppressWarnings("unused")
	private javax.net.ssl.HttpsURLConnection getHttpsConnection(String url,
			String trustFile, String trustPasswd, String storeFile,
			String storePasswd, Logger log) {
		
		javax.net.ssl.HttpsURLConnection httpsConn = null;
		
		try {
			
			HiX509TrustManager manager = new HiX509TrustManager(trustFile, trustPasswd);
			
			TrustManager[] tm = { manager };
			
			// "IbmX509" and "IBMJSSE2" are provider-specific names, so getInstance throws unless
			// that provider is installed.
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("IbmX509");
			
			KeyStore ks = KeyStore.getInstance(KEYSTORE_JKS);
			
			try (FileInputStream in = new FileInputStream(storeFile)) {
				ks.load(in, storePasswd.toCharArray());
			}
			
			// The same password unlocks the store and the private keys inside it.
			kmf.init(ks, storePasswd.toCharArray());

			SSLContext sslContext = SSLContext.getInstance("SSL", "IBMJSSE2");
			
			sslContext.init(kmf.getKeyManagers(), tm, new SecureRandom());
			
			SSLSocketFactory ssf = sslContext.getSocketFactory();
			
			URL myURL = new URL(url);	

			HostnameVerifier hv = new HostnameVerifier(){
				   // Prints both host names to standard output and leaves the decision to Apache's
				   // DefaultHostnameVerifier.
				   public boolean verify(String urlHostName, SSLSession session) {
				    System.out.println("Warning: URL Host: "+urlHostName+" vs. "+session.getPeerHost());
				    return new DefaultHostnameVerifier().verify(urlHostName, session);
				   }
				  };
		    // The default verifier is static, so this replaces it for every later javax
		    // HttpsURLConnection in the JVM, not only this one.
		    javax.net.ssl.HttpsURLConnection.setDefaultHostnameVerifier(hv);
			httpsConn = (javax.net.ssl.HttpsURLConnection)myURL.openConnection();
			httpsConn.setSSLSocketFactory(ssf);
			return httpsConn;

		} catch (Exception e) {
			
			log.error("", e);
			
			return null;
			
		}
	}
	
	/**
	 * Builds a WebLogic SSL context with the client identity from storeFile and trust decisions
	 * from HiWeblogicTrustManager, then opens the URL using that context's socket factory; on
	 * every failure it returns null.
	 */
	public HttpsURLConnection getWeblogicHttpsConnection(String url, String trustFile, 
			String trustPasswd, String storeFile, String storePasswd, Logger log){
		weblogic.security.SSL.SSLContext sslContext = weblogic.security.SSL.SSLContext.getInstance("https");
	
		// Checked first so that a wrong path is logged as a plain message rather than as a
		// FileNotFoundException.
		File keyStoreFile = new File(storeFile);
		if (!keyStoreFile.exists()) {
			log.error("KeyStoreFile is not exist");
			return null;
		}
	
		try {
			
			KeyStore ks = KeyStore.getInstance(KEYSTORE_JKS);
			try (FileInputStream in = new FileInputStream(storeFile)) {
				// storePasswd is not used to load the store; it is used only below, to recover the
				// private key.
				ks.load(in, null);
			}
		
			// Walks every alias and keeps the last one enumerated, so with several entries the
			// chosen identity depends on enumeration order; with none, alias stays "" and getKey
			// returns null.
			Enumeration aliases = ks.aliases();
			String alias = "";
			while (aliases.hasMoreElements()) {
				alias = (String) aliases.nextElement();
			}
			// getKey returns null for an alias that holds only a certificate, so the identity
			// loaded then has no key.
			PrivateKey key = (PrivateKey) ks.getKey(alias , storePasswd.toCharArray());
			Certificate[] certChain = ks.getCertificateChain(alias);
			sslContext.loadLocalIdentity(certChain, key);
			
			
				 // Same logging verifier as the JSSE path, but set only on this context rather
				 // than JVM-wide.
				 weblogic.security.SSL.HostnameVerifier hv = new weblogic.security.SSL.HostnameVerifier(){
			       public boolean verify(String urlHostName, SSLSession session) {
			        System.out.println("Warning: URL Host: "+urlHostName+" vs. "+session.getPeerHost());
			        return new DefaultHostnameVerifier().verify(urlHostName, session);
			       }
			      };
			      sslContext.setHostnameVerifier(hv);   

				// The constructor throws if the trust store cannot be read or yields no X509 trust
				// manager; the generic catch below handles that and the method returns null.
				weblogic.security.SSL.TrustManager tManager = new HiWeblogicTrustManager(trustFile, trustPasswd);
				
			sslContext.setTrustManager(tManager);
			if ( log.isInfoEnabled() ) {
				log.info(" Creating new SSLSocketFactory with SSLContext");
			}
			weblogic.security.SSL.SSLSocketFactory sslSF  = sslContext.getSocketFactory();
			URL httpurl = new URL(url);

			HttpURLConnection conn = (HttpURLConnection) httpurl.openConnection();
			// A connection of any other type returns null, because the WebLogic socket factory can
			// only be set on its own HTTPS connection type.
			if (!(conn instanceof HttpsURLConnection)) {
				return null;
			}
			HttpsURLConnection httpsConn = (HttpsURLConnection)httpurl.openConnection();
			httpsConn.setSSLSocketFactory(sslSF);
			return httpsConn;
		} catch (KeyStoreException e) {
			log.error("KeyStoreException", e);
			return null;
		} catch (NoSuchAlgorithmException e) {
			log.error("NoSuchAlgorithmException", e);
			return null;
		} catch (CertificateException e) {
			log.error("CertificateException", e);
			return null;
		} catch (FileNotFoundException e) {
			log.error("FileNotFoundException", e);
			return null;
		} catch (IOException e) {
			log.error("IOException", e);
			return null;
		} catch (UnrecoverableKeyException e) {
			log.error("UnrecoverableKeyException", e);
			return null;
		} catch (Exception e) {
			// Exceptions not caught above, such as a failing trust manager constructor, go to
			// standard error instead of the trace log and fall through to return null.
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Adds a node named after element under root, then handles each child: a child with no
	 * sub-elements becomes a leaf holding its text, and any other child recurses with the new node
	 * as parent. For <r><a>1</a><b><c>2</c></b></r> this yields r/a=1 and r/b/c=2.
	 */
	private void setRspVal2ETF(Element element, HiETF root) {
		
		if (element != null) {
			
			String nodeName = element.getName();
			
			HiETF node = root.addNode(nodeName);
			
			Iterator<?> it = element.elementIterator();
			
			while (it.hasNext()) {
				
				Element el = (Element)it.next();

				List<?> list = el.elements();
				
				if (list == null || list.size() <= 0) {
					
					HiETF t = node.addNode(el.getName());
					
					t.setValue(el.getText());
					
				} else {
					
					setRspVal2ETF(el, node);

				}
			}
		}
	}
	
	/**
	 * Wraps the first X509TrustManager built from the trust store at keypath and forwards all
	 * three checks to it.
	 */
	class HiX509TrustManager implements X509TrustManager {
		
	    X509TrustManager sunJSSEX509TrustManager;

	    public HiX509TrustManager(String keypath, String passwd) throws Exception {
	    	
	    	KeyStore ks = KeyStore.getInstance(KEYSTORE_JKS);
	    	
	        try (FileInputStream in = new FileInputStream(keypath)) {
	            ks.load(in, passwd.toCharArray());
	        }
	        
	        // The factory is initialised from the loaded store, so the certificates in that store
	        // decide what is trusted.
	        TrustManagerFactory tmf = TrustManagerFactory.getInstance("IbmX509", "IBMJSSE2");
	        
	    	tmf.init(ks);
	    	
	        TrustManager tms[] = tmf.getTrustManagers();
	        
	        for (int i = 0; i < tms.length; i++) {
	        	
	            if (tms[i] instanceof X509TrustManager) {
	            	
	                sunJSSEX509TrustManager = (X509TrustManager) tms[i];
	                
	                return;
	            }
	        }
	        
	        // Reached only when the factory returned no X509 trust manager, which would leave the
	        // delegate unset.
	        throw new Exception("Couldn't initialize");
	    }

		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
	    
	    	sunJSSEX509TrustManager.checkClientTrusted(chain, authType);
	    }
	    
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
	    
	    	sunJSSEX509TrustManager.checkServerTrusted(chain, authType);
	    }
	    
	    public X509Certificate[] getAcceptedIssuers() {
	    	
	        return sunJSSEX509TrustManager.getAcceptedIssuers();
	    }
	}

	
	/**
	 * Trust callback for the WebLogic SSL context; its constructor loads the trust store at
	 * keypath and keeps the first X509 trust manager, throwing if there is none.
	 */
	class HiWeblogicTrustManager implements weblogic.security.SSL.TrustManager {
		
	    X509TrustManager sunJSSEX509TrustManager;

	    public HiWeblogicTrustManager(String keypath, String passwd) throws Exception {
	    	
	    	KeyStore ks = KeyStore.getInstance(KEYSTORE_JKS);
	    	
	        try (FileInputStream in = new FileInputStream(keypath)) {
	            ks.load(in, passwd.toCharArray());
	        }
	        
	        TrustManagerFactory tmf = TrustManagerFactory.getInstance("IbmX509", "IBMJSSE2");
	        
	    	tmf.init(ks);
	    	
	        TrustManager tms[] = tmf.getTrustManagers();
	        
	        for (int i = 0; i < tms.length; i++) {
	        	
	            if (tms[i] instanceof X509TrustManager) {
	            	
	                sunJSSEX509TrustManager = (X509TrustManager) tms[i];
	                
	                return;
	            }
	        }
	        
	        throw new Exception("Couldn't initialize");
	    }

	    /**
	     * authType carries WebLogic's validation result code rather than an algorithm name; each
	     * recognised code is printed, then every certificate in the chain is listed on standard
	     * output.
	     */
	    public boolean certificateCallback(X509Certificate[] chain, int authType) {
	    	
	    	System.out.println("================");
	    	System.out.println("authType:"+authType);
	    	if (authType == weblogic.security.SSL.TrustManager.ERR_CERT_CHAIN_INCOMPLETE)
	    	System.out.println("ERR_CERT_CHAIN_INCOMPLETE");
	    	if (authType == weblogic.security.SSL.TrustManager.ERR_CERT_CHAIN_INVALID)
	    	System.out.println("ERR_CERT_CHAIN_INVALID");
	    	if (authType == weblogic.security.SSL.TrustManager.ERR_CERT_CHAIN_UNTRUSTED)
	    	System.out.println("ERR_CERT_CHAIN_UNTRUSTED");
	    	if (authType == weblogic.security.SSL.TrustManager.ERR_CERT_EXPIRED)
	    	System.out.println("ERR_CERT_EXPIRED");
	    	if (authType == weblogic.security.SSL.TrustManager.ERR_NONE)
	    	System.out.println("ERR_NONE");
	    	if (authType == weblogic.security.SSL.TrustManager.ERR_SIGNATURE_INVALID)
	    	System.out.println("ERR_SIGNATURE_INVALID");
	    	
	    	for (int c = 0; c < chain.length; c++) { // Display checked certificates
		      X509Certificate cert = chain[c];
		      System.out.println(" Client certificate " + (c + 1) + ":");
		      System.out.println("  Subject DN: " + cert.getSubjectDN());
		      System.out.println("  Signature Algorithm: " + cert.getSigAlgName());
		      System.out.println("  Valid from: " + cert.getNotBefore() );
		      System.out.println("  Valid until: " + cert.getNotAfter());
		      System.out.println("  Issuer: " + cert.getIssuerDN());
		    }
	    	
	    	// accept the chain only when validation reported no error
	    	return authType == weblogic.security.SSL.TrustManager.ERR_NONE;
	    }
	  
	}
}
