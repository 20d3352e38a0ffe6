// Stand-in for a CAS server, the sign-in service, which is not rebuilt here: a plain HTTP server on
// loopback that speaks the part of the CAS 2.0 protocol the library's validator uses
// (proxyValidate and proxy). A login at CAS is issueTicket.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Answers CAS 2.0 proxyValidate and proxy requests over plain HTTP on a loopback port and keeps
 * issued tickets in memory, with issueTicket standing for a user's login. Unlike a CAS server, its
 * ticket ids are sequential numbers, and no ticket ever expires, though each service or proxy
 * ticket still passes validation once only.
 */
public class CasServer {

	/** A ticket's user, the service it is good for, and the callback URL of the proxy that asked for it. */
	private record Ticket(String user, String service, String proxy) {
	}

	private final HttpServer server;

	private final AtomicLong counter = new AtomicLong();

	private final Map<String, Ticket> tickets = new ConcurrentHashMap<String, Ticket>();

	private final Map<String, Ticket> proxyGrantingTickets = new ConcurrentHashMap<String, Ticket>();

	public CasServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/cas/proxyValidate", exchange -> answer(exchange, proxyValidate(parameters(exchange))));
		server.createContext("/cas/proxy", exchange -> answer(exchange, proxy(parameters(exchange))));
		server.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/cas";
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * What a login at CAS gives: a new service ticket for the user and the service URL.
	 */
	public String issueTicket(String user, String service) {
		return newTicket("ST-", new Ticket(user, service, null));
	}

	private String newTicket(String prefix, Ticket ticket) {
		String id = prefix + counter.incrementAndGet();
		tickets.put(id, ticket);
		return id;
	}

	private String proxyValidate(Map<String, String> parameters) {
		String id = parameters.get("ticket");
		Ticket ticket = (null == id) ? null : tickets.get(id);
		if (null == ticket || !ticket.service().equals(parameters.get("service")) || !tickets.remove(id, ticket)) {
			return "<cas:authenticationFailure code=\"INVALID_TICKET\">Ticket '" + id
					+ "' not recognized</cas:authenticationFailure>";
		}
		StringBuilder success = new StringBuilder("<cas:authenticationSuccess><cas:user>" + ticket.user() + "</cas:user>");
		String pgtUrl = parameters.get("pgtUrl");
		if (null != pgtUrl) {
			long number = counter.incrementAndGet();
			String pgt = "PGT-" + number;
			String iou = "PGTIOU-" + number;
			// Unlike CAS, which requires an HTTPS callback URL, any URL is called here, and a 200
			// answer is enough to grant the ticket.
			if (callBack(pgtUrl, iou, pgt)) {
				proxyGrantingTickets.put(pgt, new Ticket(ticket.user(), null, pgtUrl));
				success.append("<cas:proxyGrantingTicket>" + iou + "</cas:proxyGrantingTicket>");
			}
		}
		if (null != ticket.proxy()) {
			success.append("<cas:proxies><cas:proxy>" + ticket.proxy() + "</cas:proxy></cas:proxies>");
		}
		return success.append("</cas:authenticationSuccess>").toString();
	}

	private static boolean callBack(String pgtUrl, String iou, String pgt) {
		try {
			HttpURLConnection connection = (HttpURLConnection) URI.create(pgtUrl + (pgtUrl.contains("?") ? "&" : "?")
					+ "pgtIou=" + iou + "&pgtId=" + pgt).toURL().openConnection();
			try {
				return connection.getResponseCode() == 200;
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			return false;
		}
	}

	private String proxy(Map<String, String> parameters) {
		String pgt = parameters.get("pgt");
		Ticket grantingTicket = (null == pgt) ? null : proxyGrantingTickets.get(pgt);
		if (null == grantingTicket || null == parameters.get("targetService")) {
			return "<cas:proxyFailure code=\"INVALID_TICKET\">Ticket '" + pgt + "' not recognized</cas:proxyFailure>";
		}
		String proxyTicket = newTicket("PT-", new Ticket(grantingTicket.user(), parameters.get("targetService"),
				grantingTicket.proxy()));
		return "<cas:proxySuccess><cas:proxyTicket>" + proxyTicket + "</cas:proxyTicket></cas:proxySuccess>";
	}

	private static Map<String, String> parameters(HttpExchange exchange) {
		Map<String, String> parameters = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		if (null != query) {
			for (String pair : query.split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0) {
					parameters.put(pair.substring(0, equals),
							URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return parameters;
	}

	private static void answer(HttpExchange exchange, String response) throws IOException {
		byte[] body = ("<cas:serviceResponse xmlns:cas=\"http://www.yale.edu/tp/cas\">" + response
				+ "</cas:serviceResponse>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml;charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
