/*
 * Stand-in for the bank's servers: a small HTTPS server on 127.0.0.1.
 *
 *   PORT KEYSTORE STOREPASS [TRUSTSTORE TRUSTPASS]   (JKS; port 0 takes a free one)
 *
 * /servlet/EBConsignPayServlet takes the batch form (GB2312) with its reqData in GB2312, checks a
 * signed reqData with the posted Cert, and answers reqData= (its own signature over the request's
 * XML) or errorCode=. /servlet/HttpsConnectServlet asks for a client certificate that TRUSTSTORE
 * trusts, reads the posted key=value&key=value body (GBK) and answers, URL-encoded in GBK, an XML
 * document with one element per pair.
 */
package stubs;

import cn.com.infosec.icbc.ReturnValue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManagerFactory;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class BankServer {

	private static final String SIGN_ICBCCMP = "ICBCCMP";

	private static final String[] QUERY_FIELDS = { "userID", "PackageID", "SendTime" };

	private static final String[] FORM_FIELDS = { "Version", "TransCode", "BankCode", "GroupCIS",
			"ID", "PackageID", "reqData" };

	public static void main(String[] args) throws Exception {
		HttpsServer server = start(Integer.parseInt(args[0]), args[1], args[2],
				args.length > 3 ? args[3] : null, args.length > 4 ? args[4] : null);
		System.out.println("bank stand-in on https://127.0.0.1:" + server.getAddress().getPort());
	}

	public static HttpsServer start(int port, String keystore, String storePass,
			String truststore, String trustPass) throws Exception {
		KeyStore keys = load(keystore, storePass);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, storePass.toCharArray());
		TrustManagerFactory tmf = null;
		if (truststore != null) {
			tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(load(truststore, trustPass));
		}
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), tmf == null ? null : tmf.getTrustManagers(), null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl) {
			public void configure(HttpsParameters params) {
				SSLParameters parameters = ssl.getDefaultSSLParameters();
				parameters.setWantClientAuth(truststore != null);
				params.setSSLParameters(parameters);
			}
		});
		PrivateKey key = (PrivateKey) keys.getKey(keys.aliases().nextElement(), storePass.toCharArray());
		server.createContext("/servlet/EBConsignPayServlet", exchange -> consignPay(exchange, key));
		server.createContext("/servlet/HttpsConnectServlet", BankServer::httpsConnect);
		server.start();
		return server;
	}

	private static KeyStore load(String file, String password) throws Exception {
		KeyStore store = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(file)) {
			store.load(in, password.toCharArray());
		}
		return store;
	}

	private static void consignPay(HttpExchange exchange, PrivateKey key) throws IOException {
		String reply;
		try {
			Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
			Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), "GB2312"));
			for (String name : QUERY_FIELDS) {
				require(query, name);
			}
			for (String name : FORM_FIELDS) {
				require(form, name);
			}
			// signed: Base64 of a 10-digit length, the XML, ICBCCMP and the Base64 signature;
			// unsigned: Base64 of the XML alone
			String text = new String(Base64.getMimeDecoder().decode(form.get("reqData")), "GB2312");
			int mark = text.indexOf(SIGN_ICBCCMP);
			String xml = mark < 0 ? text : text.substring(10, mark);
			if (mark >= 0) {
				byte[] data = xml.getBytes("GB2312");
				byte[] cert = Base64.getMimeDecoder().decode(require(form, "Cert"));
				byte[] sign = Base64.getMimeDecoder().decode(text.substring(mark + SIGN_ICBCCMP.length()));
				if (ReturnValue.verifySign(data, data.length, cert, sign) != 0) {
					throw new IllegalArgumentException("signature does not hold");
				}
			}
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initSign(key);
			signature.update(xml.getBytes());
			String signed = String.format("%010d", xml.length()) + xml + SIGN_ICBCCMP
					+ Base64.getEncoder().encodeToString(signature.sign());
			reply = "reqData=" + Base64.getEncoder().encodeToString(signed.getBytes());
		} catch (Exception e) {
			reply = "errorCode=" + Base64.getEncoder().encodeToString(e.toString().getBytes());
		}
		send(exchange, 200, reply);
	}

	private static void httpsConnect(HttpExchange exchange) throws IOException {
		try {
			((HttpsExchange) exchange).getSSLSession().getPeerCertificates();
		} catch (SSLPeerUnverifiedException e) {
			send(exchange, 403, "client certificate required");
			return;
		}
		Document doc = DocumentHelper.createDocument();
		doc.setXMLEncoding("GBK");
		Element root = doc.addElement("CMS");
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), "GBK").split("&")) {
			String[] keyValue = pair.split("=", 2);
			root.addElement(keyValue[0]).setText(keyValue.length > 1 ? keyValue[1] : "");
		}
		send(exchange, 200, URLEncoder.encode(doc.asXML(), "GBK"));
	}

	private static Map<String, String> parse(String encoded) throws IOException {
		Map<String, String> fields = new HashMap<String, String>();
		for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
			String[] keyValue = pair.split("=", 2);
			fields.put(URLDecoder.decode(keyValue[0], "GB2312"),
					keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "GB2312") : "");
		}
		return fields;
	}

	private static String require(Map<String, String> fields, String name) {
		String value = fields.get(name);
		if (value == null || value.isEmpty()) {
			throw new IllegalArgumentException("no " + name);
		}
		return value;
	}

	private static void send(HttpExchange exchange, int code, String text) throws IOException {
		byte[] bytes = text.getBytes("GB2312");
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=GB2312");
		exchange.sendResponseHeaders(code, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
