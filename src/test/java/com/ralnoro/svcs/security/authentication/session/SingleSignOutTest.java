/*
 * Drives the single sign-out filter and handler with mock requests. A ticket request is passed on
 * and records which session holds the ticket. A POST carrying a SAML LogoutRequest is consumed and
 * invalidates the session named by its SessionIndex. The tests cover a single node, a session
 * replaced by fixation protection while migration is enabled, and two
 * DistributedSessionMappingStorage instances sharing one EventingMap, where a logout on one node
 * reaches the session held by the other.
 */
package com.ralnoro.svcs.security.authentication.session;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnoro.svcs.commons.util.EventingMap;
import com.ralnoro.svcs.security.authentication.session.jasig.SingleSignOutFilter;
import com.ralnoro.svcs.security.authentication.session.jasig.SingleSignOutHandler;

import org.apereo.cas.client.session.HashMapBackedSessionMappingStorage;
import org.apereo.cas.client.session.SessionMappingStorage;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.web.authentication.session.SessionFixationProtectionStrategy;

public class SingleSignOutTest
{
    /**
     * A SAML LogoutRequest template. The %s takes the whole SessionIndex element, so a test can
     * pass an empty string to send a request with no index at all.
     */
    private static final String LOGOUT_REQUEST = "<samlp:LogoutRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\""
            + " xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"LR-1\" Version=\"2.0\">"
            + "<saml:NameID>alice</saml:NameID>%s</samlp:LogoutRequest>";

    /**
     * Each call builds a new handler and filter around the given storage. init is called after
     * both setters have been applied.
     */
    private static SingleSignOutFilter filter( SessionMappingStorage storage, boolean sessionMigrationEnabled )
    {
        SingleSignOutHandler handler = new SingleSignOutHandler();
        handler.setSessionMappingStorage( storage );
        handler.setSessionMigrationEnabled( sessionMigrationEnabled );
        handler.init();
        SingleSignOutFilter filter = new SingleSignOutFilter();
        filter.setHandler( handler );
        return filter;
    }

    /**
     * Runs the request through the filter and tells whether it went on down the chain.
     */
    private static boolean passesOn( SingleSignOutFilter filter, MockHttpServletRequest request ) throws Exception
    {
        MockFilterChain chain = new MockFilterChain();
        filter.doFilter( request, new MockHttpServletResponse(), chain );
        // MockFilterChain records a request only when doFilter is called on it, so a null here
        // means the filter consumed the request itself.
        return null != chain.getRequest();
    }

    private static MockHttpServletRequest ticketRequest( MockHttpSession session, String ticket )
    {
        MockHttpServletRequest request = new MockHttpServletRequest( "GET", "/portal/login/cas" );
        request.setSession( session );
        request.setQueryString( "ticket=" + ticket );
        // The ticket is put in both the query string and the parameter map, the way a real request
        // parsed from its URL would carry it.
        request.addParameter( "ticket", ticket );
        return request;
    }

    /**
     * The logout message travels in the logoutRequest parameter. The HTTP method and the
     * SessionIndex element vary per test.
     */
    private static MockHttpServletRequest logoutRequest( String method, String sessionIndexElement )
    {
        MockHttpServletRequest request = new MockHttpServletRequest( method, "/portal/login/cas" );
        request.addParameter( "logoutRequest", String.format( LOGOUT_REQUEST, sessionIndexElement ) );
        return request;
    }

    private static MockHttpServletRequest logoutRequest( String ticket )
    {
        return logoutRequest( "POST", "<samlp:SessionIndex>" + ticket + "</samlp:SessionIndex>" );
    }

    @Test
    public void logoutOnOneNodeInvalidatesTheTicketsSession() throws Exception
    {
        SingleSignOutFilter filter = filter( new HashMapBackedSessionMappingStorage(), false );
        MockHttpSession session = new MockHttpSession();

        // This first ticket request maps ST-1 to the session, and the logout later in this test
        // relies on that mapping.
        assertTrue( passesOn( filter, ticketRequest( session, "ST-1" ) ) );
        // A GET that carries a logout request is not treated as a logout and goes down the chain.
        // A POST without a SessionIndex is consumed, but it invalidates nothing, as the next
        // assertion shows.
        assertTrue( passesOn( filter, logoutRequest( "GET", "<samlp:SessionIndex>ST-1</samlp:SessionIndex>" ) ) );
        assertFalse( passesOn( filter, logoutRequest( "POST", "" ) ) );
        assertFalse( session.isInvalid() );

        // Only the POST naming ST-1 is consumed and ends the session recorded for that ticket.
        assertFalse( passesOn( filter, logoutRequest( "ST-1" ) ) );
        assertTrue( session.isInvalid() );
    }

    @Test
    public void logoutFindsTheSessionAfterMigration() throws Exception
    {
        SingleSignOutFilter filter = filter( new HashMapBackedSessionMappingStorage(), true );
        MockHttpSession session = new MockHttpSession();
        MockHttpServletRequest request = ticketRequest( session, "ST-2" );
        passesOn( filter, request );

        // Fixation protection replaces the request's session with a new one. The migration flag
        // set on this filter is what lets the ticket mapping follow the session to its
        // replacement.
        new SessionFixationProtectionStrategy().onAuthentication( new TestingAuthenticationToken( "alice", "" ),
                request, new MockHttpServletResponse() );
        MockHttpSession migrated = ( MockHttpSession ) request.getSession( false );
        assertNotSame( session, migrated );

        passesOn( filter, logoutRequest( "ST-2" ) );
        // The logout reaches the migrated session, not the original one, so the mapping was moved
        // to the new session.
        assertTrue( migrated.isInvalid() );
    }

    @Test
    public void logoutOnOneNodeInvalidatesTheSessionOnAnother() throws Exception
    {
        // Both storages are given the same EventingMap, which plays the role of the distributed
        // map shared by two nodes.
        EventingMap<Object, Object> serviceTicketMap = new EventingMap<Object, Object>();
        DistributedSessionMappingStorage nodeA = new DistributedSessionMappingStorage();
        nodeA.setDistributedMap( serviceTicketMap );
        DistributedSessionMappingStorage nodeB = new DistributedSessionMappingStorage();
        nodeB.setDistributedMap( serviceTicketMap );
        MockHttpSession session = new MockHttpSession();

        // The login on node A publishes ST-3 into the shared map, where node B can see it.
        passesOn( filter( nodeA, false ), ticketRequest( session, "ST-3" ) );
        assertNotNull( serviceTicketMap.get( "ST-3" ) );
        // Node B has no local record of the session, yet the logout it handles invalidates the
        // session held by node A.
        passesOn( filter( nodeB, false ), logoutRequest( "ST-3" ) );

        assertTrue( session.isInvalid() );
        // Cleanup reaches both the shared entry and node A's two local maps, so no stale mapping
        // remains after the logout.
        assertNull( serviceTicketMap.get( "ST-3" ) );
        assertTrue( nodeA.localMap.isEmpty() );
        assertTrue( nodeA.sessionIdLocalMap.isEmpty() );
    }
}
