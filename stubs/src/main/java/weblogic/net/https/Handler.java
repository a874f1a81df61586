/* Stand-in for WebLogic's https classes, which the components meet inside WebLogic: called members only. */
package weblogic.net.https;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import weblogic.net.http.HttpsURLConnection;

/** https URLs open WebLogic's HttpsURLConnection; found through -Djava.protocol.handler.pkgs=weblogic.net. */
public class Handler extends URLStreamHandler {

	protected URLConnection openConnection(URL url) {
		return new HttpsURLConnection(url);
	}

	protected int getDefaultPort() {
		return 443;
	}
}
