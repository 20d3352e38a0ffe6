package com.ralnoro.svcs.security.authentication.session.jasig;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Filter that handles single logout requests sent from CAS.
 * 
 * Logout requests destroy the session mapped to the ticket, token requests record the session for the ticket.
 * Both are delegated to {@link com.ralnoro.svcs.security.authentication.session.jasig.SingleSignOutHandler}.
 */
public final class SingleSignOutFilter    
extends OncePerRequestFilter {

	/** The Logger for this class */
	private static Logger log = LogManager.getLogger(SingleSignOutFilter.class);

	private SingleSignOutHandler handler;
	
	public void setHandler(final SingleSignOutHandler singleSignOutHandler) {
		handler = singleSignOutHandler;
	}

	public SingleSignOutHandler getHandler() {
		return handler;
	}
	
	protected void doFilterInternal(
		final HttpServletRequest request, 
		final HttpServletResponse response, 
		final FilterChain filterChain
	)	throws ServletException, IOException {
		
		// Logout is checked before token so a POST carrying the logout parameter ends here and
		// never reaches the rest of the chain.
		if(handler.isLogoutRequest(request)) {
			if (log.isDebugEnabled()) { log.debug("Logout Request: " + request.getRequestURI()); }
			handler.destroySession(request);

			// do not continue with the filter chain, since request processing ends here
			return;
		}
		
		if(handler.isTokenRequest(request)) {
			// getSession(true) creates a session when none exists, so there is always a session to
			// log and to record the ticket against.
			final HttpSession session = request.getSession(true);
			if (log.isDebugEnabled()) {
				log.debug("Token Request: " + request.getRequestURI() + ", sessionId=" + session.getId());
			}
			handler.recordSession(request);
		} else {
			if (log.isDebugEnabled()) {log.debug("Ignoring URI " + request.getRequestURI());}
		}

		// Token requests and all other requests go on down the chain.
		filterChain.doFilter(request, response);
	}
}
