/* Stand-in for WebLogic's SSL classes, which the components meet inside WebLogic: called members only. */
package weblogic.security.SSL;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The client's identity, trust callback and host name check. The server's chain is validated
 * against the JVM's trust store (javax.net.ssl.trustStore) and the result handed to the
 * TrustManager, which decides.
 */
public class SSLContext {

	private Certificate[] chain;

	private PrivateKey key;

	private HostnameVerifier hostnameVerifier;

	private TrustManager trustManager;

	public static SSLContext getInstance(String protocol) {
		return new SSLContext();
	}

	public void loadLocalIdentity(Certificate[] chain, PrivateKey key) {
		this.chain = chain;
		this.key = key;
	}

	public void setHostnameVerifier(HostnameVerifier hostnameVerifier) {
		this.hostnameVerifier = hostnameVerifier;
	}

	public void setTrustManager(TrustManager trustManager) {
		this.trustManager = trustManager;
	}

	public SSLSocketFactory getSocketFactory() throws GeneralSecurityException, IOException {
		char[] password = new char[0];
		KeyStore identity = KeyStore.getInstance("JKS");
		identity.load(null, null);
		identity.setKeyEntry("identity", key, password, chain);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(identity, password);

		javax.net.ssl.SSLContext context = javax.net.ssl.SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), new X509TrustManager[] { new CallbackTrustManager() }, null);
		return new SSLSocketFactory(context.getSocketFactory(), hostnameVerifier);
	}

	private class CallbackTrustManager implements X509TrustManager {

		private final X509TrustManager jvmTrust;

		CallbackTrustManager() throws GeneralSecurityException {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			jvmTrust = (X509TrustManager) tmf.getTrustManagers()[0];
		}

		public void checkServerTrusted(X509Certificate[] serverChain, String authType)
				throws CertificateException {
			int code = TrustManager.ERR_NONE;
			try {
				for (X509Certificate cert : serverChain) {
					cert.checkValidity();
				}
				try {
					jvmTrust.checkServerTrusted(serverChain, authType);
				} catch (CertificateException e) {
					code = TrustManager.ERR_CERT_CHAIN_UNTRUSTED;
				}
			} catch (CertificateException e) {
				code = TrustManager.ERR_CERT_EXPIRED;
			}
			if (!trustManager.certificateCallback(serverChain, code)) {
				throw new CertificateException("server chain refused by the trust manager, code " + code);
			}
		}

		public void checkClientTrusted(X509Certificate[] clientChain, String authType)
				throws CertificateException {
			jvmTrust.checkClientTrusted(clientChain, authType);
		}

		public X509Certificate[] getAcceptedIssuers() {
			return jvmTrust.getAcceptedIssuers();
		}
	}
}
