package com.ralnoro.svcs.security.example;

import com.ralnoro.svcs.security.authentication.provider.AuthenticationProvider;
import com.ralnoro.svcs.security.authentication.provider.ServiceResolverAuthenticationDetailsSource;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.security.cas.authentication.CasServiceTicketAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;

import standin.CasServer;

/**
 * A CAS login round: the user signs in at the stand-in CAS server for the portal's login URL, and CAS
 * sends the browser back to the portal with the service ticket.
 */
public class CasLoginExample {

	public static void main(String[] args) throws Exception {
		CasServer casServer = new CasServer();
		try (AnnotationConfigWebApplicationContext context = ExampleConfiguration.start(casServer)) {
			String service = ExampleConfiguration.EXTERNAL_URL + "/login/cas";
			String ticket = casServer.issueTicket("alice", service);
			System.out.println("Service URL: " + service);
			System.out.println("Ticket:      " + ticket);

			Authentication user = login(context, ticket);
			System.out.println("Signed in:   " + user.getName() + " " + user.getAuthorities());
			try {
				login(context, ticket);
			} catch (AuthenticationException e) {
				System.out.println("Used again:  refused (" + e.getMessage() + ")");
			}
		} finally {
			// This runs after the context is closed, and also when starting the context fails.
			casServer.stop();
		}
	}

	/**
	 * What the portal's CAS filter does with the request that CAS redirects back with.
	 */
	public static Authentication login(AnnotationConfigWebApplicationContext context, String ticket) {
		MockHttpServletRequest request = new MockHttpServletRequest(context.getServletContext(), "GET",
				"/portal/login/cas");
		// MockHttpServletRequest derives neither the query string nor the parameters from the
		// other, so both are set as a real redirect would carry them.
		request.setQueryString("ticket=" + ticket);
		request.addParameter("ticket", ticket);
		CasServiceTicketAuthenticationToken token = CasServiceTicketAuthenticationToken.stateful(ticket);
		token.setDetails(context.getBean(ServiceResolverAuthenticationDetailsSource.class).buildDetails(request));
		return context.getBean(AuthenticationProvider.class).authenticate(token);
	}
}
