/* Stand-in for WebLogic's SSL classes, which the components meet inside WebLogic: called members only. */
package weblogic.security.SSL;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

/** Sockets of an SSLContext; each handshakes, then the host name goes to the HostnameVerifier. */
public class SSLSocketFactory extends javax.net.ssl.SSLSocketFactory {

	private final javax.net.ssl.SSLSocketFactory factory;

	private final HostnameVerifier hostnameVerifier;

	SSLSocketFactory(javax.net.ssl.SSLSocketFactory factory, HostnameVerifier hostnameVerifier) {
		this.factory = factory;
		this.hostnameVerifier = hostnameVerifier;
	}

	private Socket verified(Socket socket, String host) throws IOException {
		SSLSocket ssl = (SSLSocket) socket;
		ssl.startHandshake();
		if (!hostnameVerifier.verify(host, ssl.getSession())) {
			ssl.close();
			throw new SSLPeerUnverifiedException("host name " + host + " refused");
		}
		return ssl;
	}

	public Socket createSocket(String host, int port) throws IOException {
		return verified(factory.createSocket(host, port), host);
	}

	public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
			throws IOException {
		return verified(factory.createSocket(host, port, localHost, localPort), host);
	}

	public Socket createSocket(InetAddress host, int port) throws IOException {
		return verified(factory.createSocket(host, port), host.getHostName());
	}

	public Socket createSocket(InetAddress address, int port, InetAddress localAddress,
			int localPort) throws IOException {
		return verified(factory.createSocket(address, port, localAddress, localPort),
				address.getHostName());
	}

	public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
			throws IOException {
		return verified(factory.createSocket(socket, host, port, autoClose), host);
	}

	public String[] getDefaultCipherSuites() {
		return factory.getDefaultCipherSuites();
	}

	public String[] getSupportedCipherSuites() {
		return factory.getSupportedCipherSuites();
	}
}
