/*
 * Checks that both response retrievers return the server's body, and that the HttpClient-based
 * retriever closes its connection once it has read the answer.
 */
package com.ralnoro.svcs.security.authentication.validation.jasig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.util.concurrent.CompletableFuture;

import org.apereo.cas.client.ssl.HttpsURLConnectionFactory;
import org.junit.jupiter.api.Test;

import standin.CasServer;

public class ResponseRetrieverTest {

	@Test
	public void bothRetrieversReadTheServersAnswer() throws Exception {
		CasServer casServer = new CasServer();
		try {
			// ST-0 was never issued, so the server answers with an error text that both retrievers
			// must return unchanged.
			URL url = URI.create(casServer.getUrl() + "/proxyValidate?ticket=ST-0&service=x").toURL();
			ResponseRetriever[] retrievers = { new HttpClientResponseRetriever(),
					new CommonUtilsRetriever(new HttpsURLConnectionFactory(), "UTF-8") };
			for (ResponseRetriever retriever : retrievers) {
				assertTrue(retriever.getResponseFromServer(url).contains("Ticket 'ST-0' not recognized"));
			}
		} finally {
			casServer.stop();
		}
	}

	/**
	 * The server keeps the connection open after its answer, until the client closes it.
	 */
	@Test
	public void httpClientRetrieverClosesItsConnection() throws Exception {
		// Port 0 picks a free port, and the server accepts only on loopback with a backlog of one.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			CompletableFuture<Integer> afterAnswer = CompletableFuture.supplyAsync(() -> {
				try (Socket socket = server.accept()) {
					// The read timeout makes the server thread fail after 10 seconds instead of
					// blocking forever if the client never closes.
					socket.setSoTimeout(10000);
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "US-ASCII"));
					while (!in.readLine().isEmpty()) {
						// the request's head
					}
					// The answer has Content-Length 2 and no Connection: close, so only the client
					// can end the connection.
					socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes("US-ASCII"));
					// read returns -1 only once the client has closed its side, which the final
					// assertion expects.
					return in.read();
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			});
			URL url = URI.create("http://127.0.0.1:" + server.getLocalPort() + "/cas/proxyValidate").toURL();

			assertEquals("ok", new HttpClientResponseRetriever().getResponseFromServer(url));
			assertEquals(-1, afterAnswer.get());
		}
	}
}
