/*
 * Stand-in for IBM's JSSE provider (IBMJSSE2), which IBM's JDK registers: its TrustManagerFactory
 * "IbmX509" hands on to the JDK's PKIX one. Registered by ibmjsse2.security beside stubs/pom.xml.
 */
package stubs;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.TrustManagerFactorySpi;

public final class IBMJSSE2Provider extends Provider {

	private static final long serialVersionUID = 1L;

	public IBMJSSE2Provider() {
		super("IBMJSSE2", "1.0", "Stand-in for IBM's JSSE provider");
		put("TrustManagerFactory.IbmX509", IbmX509.class.getName());
	}

	public static final class IbmX509 extends TrustManagerFactorySpi {

		private final TrustManagerFactory pkix;

		public IbmX509() throws NoSuchAlgorithmException {
			pkix = TrustManagerFactory.getInstance("PKIX");
		}

		protected void engineInit(KeyStore ks) throws KeyStoreException {
			pkix.init(ks);
		}

		protected void engineInit(ManagerFactoryParameters spec)
				throws InvalidAlgorithmParameterException {
			pkix.init(spec);
		}

		protected TrustManager[] engineGetTrustManagers() {
			return pkix.getTrustManagers();
		}
	}
}
