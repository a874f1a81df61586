/*
 * Stand-in for the bank utility socket factory: https whose client keys come from a keystore and
 * whose trust comes from a truststore (JKS; a null password loads a store without its integrity
 * check).
 */
package com.brinofen.bank.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

public class AuthSSLProtocolSocketFactory implements SecureProtocolSocketFactory {

	private final SSLSocketFactory factory;

	public AuthSSLProtocolSocketFactory(URL keystoreUrl, String keystorePassword,
			URL truststoreUrl, String truststorePassword) {
		try {
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(load(keystoreUrl, keystorePassword), toChars(keystorePassword));
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(load(truststoreUrl, truststorePassword));
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
			factory = context.getSocketFactory();
		} catch (GeneralSecurityException | IOException e) {
			throw new IllegalStateException("SSL context can't be made: " + e.getMessage(), e);
		}
	}

	private static KeyStore load(URL url, String password) throws GeneralSecurityException, IOException {
		KeyStore store = KeyStore.getInstance("JKS");
		try (InputStream in = url.openStream()) {
			store.load(in, toChars(password));
		}
		return store;
	}

	private static char[] toChars(String password) {
		return password == null ? null : password.toCharArray();
	}

	public Socket createSocket(String host, int port) throws IOException {
		return factory.createSocket(host, port);
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort)
			throws IOException {
		return factory.createSocket(host, port, localAddress, localPort);
	}

	/**
	 * This stub ignores params and so ignores the connect time limit that commons-httpclient's
	 * SecureProtocolSocketFactory contract sets for this overload; the socket connects as the
	 * four-argument overload does.
	 */
	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
			HttpConnectionParams params) throws IOException {
		return createSocket(host, port, localAddress, localPort);
	}

	public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
			throws IOException {
		return factory.createSocket(socket, host, port, autoClose);
	}
}
