/* Stand-in for WebLogic's SSL classes, which the components meet inside WebLogic: called members only. */
package weblogic.security.SSL;

import java.security.cert.X509Certificate;

/** Told what the validation of the server's chain found; answers whether to accept it. */
public interface TrustManager {

	int ERR_NONE = 0;

	int ERR_CERT_CHAIN_INCOMPLETE = 1;

	int ERR_CERT_CHAIN_INVALID = 2;

	int ERR_CERT_CHAIN_UNTRUSTED = 3;

	int ERR_CERT_EXPIRED = 4;

	int ERR_SIGNATURE_INVALID = 5;

	boolean certificateCallback(X509Certificate[] chain, int validateErr);
}
