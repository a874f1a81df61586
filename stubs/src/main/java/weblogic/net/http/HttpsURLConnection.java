/* Stand-in for WebLogic's https classes, which the components meet inside WebLogic: called members only. */
package weblogic.net.http;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import weblogic.security.SSL.SSLSocketFactory;

/**
 * An https connection over the sockets of a WebLogic SSLSocketFactory: the request body is kept
 * until the response is asked for, then sent as one HTTP/1.1 request.
 */
public class HttpsURLConnection extends HttpURLConnection {

	private SSLSocketFactory factory;

	private Socket socket;

	private final ByteArrayOutputStream requestBody = new ByteArrayOutputStream();

	private InputStream responseBody;

	public HttpsURLConnection(URL url) {
		super(url);
	}

	public void setSSLSocketFactory(SSLSocketFactory factory) {
		this.factory = factory;
	}

	public void connect() throws IOException {
		if (!connected) {
			socket = factory.createSocket(url.getHost(), port());
			connected = true;
		}
	}

	private int port() {
		return url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
	}

	public OutputStream getOutputStream() {
		return requestBody;
	}

	public int getResponseCode() throws IOException {
		exchange();
		return responseCode;
	}

	public InputStream getInputStream() throws IOException {
		exchange();
		return responseBody;
	}

	private void exchange() throws IOException {
		if (responseBody != null) {
			return;
		}
		connect();
		byte[] body = requestBody.toByteArray();
		String path = url.getFile().isEmpty() ? "/" : url.getFile();
		OutputStream out = socket.getOutputStream();
		out.write((method + " " + path + " HTTP/1.1\r\nHost: " + url.getHost() + ":" + port()
				+ "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n")
				.getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
		out.flush();

		InputStream in = new BufferedInputStream(socket.getInputStream());
		responseCode = Integer.parseInt(readLine(in).split(" ")[1]);
		int length = -1;
		for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
			if (line.toLowerCase().startsWith("content-length:")) {
				length = Integer.parseInt(line.substring("content-length:".length()).trim());
			}
		}
		// without a length the body runs to the end of the connection
		responseBody = length < 0 ? in : new ByteArrayInputStream(in.readNBytes(length));
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
			if (b != '\r') {
				line.write(b);
			}
		}
		return line.toString(StandardCharsets.ISO_8859_1);
	}

	public void disconnect() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			// nothing more to release
		}
	}

	public boolean usingProxy() {
		return false;
	}
}
