/* Stand-in for WebLogic's SSL classes, which the components meet inside WebLogic: called members only. */
package weblogic.security.SSL;

import javax.net.ssl.SSLSession;

public interface HostnameVerifier {

	boolean verify(String urlHostName, SSLSession session);
}
