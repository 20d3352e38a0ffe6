/*
 * Runs CAS service-ticket logins through the example configuration's shared Spring context: once
 * via the example login helper and once via a freshly built provider on a root-context servlet
 * context. The first test checks the resulting name and roles, that the caller's earlier
 * authentication is restored afterwards, and that a used or empty ticket is refused. The context's
 * CasServer bean issues each ticket for the external /login/cas URL.
 */
package com.ralnoro.svcs.security.authentication.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ralnoro.svcs.security.authentication.resolver.ConfigBasedServiceResolver;
import com.ralnoro.svcs.security.example.CasLoginExample;
import com.ralnoro.svcs.security.example.ExampleConfiguration;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockServletContext;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.cas.authentication.CasServiceTicketAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;

import standin.CasServer;

public class CasLoginTest
{
    @AfterEach
    public void clearSecurityContext()
    {
        // Both tests use the same thread-bound security context, so the authentication set by one
        // test is removed here before the next test runs.
        SecurityContextHolder.clearContext();
    }

    /**
     * The example's user directory answers only when the security context holds the user looked up.
     */
    @Test
    public void ticketSignsInOnceWithUserInContextDuringLookup() throws Exception
    {
        // The shared context is reused across tests, so every test issues a ticket of its own
        // instead of reusing one.
        AnnotationConfigWebApplicationContext context = ExampleConfiguration.shared();
        String ticket = context.getBean( CasServer.class ).issueTicket( "alice",
                ExampleConfiguration.EXTERNAL_URL + "/login/cas" );
        // An unrelated authentication is set beforehand. The lookup needs the user in the context,
        // and the assertion at the end of this test checks that the earlier authentication is put
        // back once login returns.
        Authentication earlier = new TestingAuthenticationToken( "earlier", "" );
        SecurityContextHolder.getContext().setAuthentication( earlier );

        Authentication user = CasLoginExample.login( context, ticket );

        assertEquals( "alice", user.getName() );
        assertEquals( AuthorityUtils.createAuthorityList( "ROLE_USER" ), user.getAuthorities() );
        assertSame( earlier, SecurityContextHolder.getContext().getAuthentication() );
        // Reusing the same ticket fails, so a ticket signs in only once. An empty ticket fails
        // with the same exception type.
        assertThrows( BadCredentialsException.class, () -> CasLoginExample.login( context, ticket ) );
        assertThrows( BadCredentialsException.class, () -> CasLoginExample.login( context, "" ) );
    }

    /**
     * An application at the root context has the empty context path.
     */
    @Test
    public void ticketSignsInAtRootContext() throws Exception
    {
        AnnotationConfigWebApplicationContext context = ExampleConfiguration.shared();
        // createBean builds a new autowired provider, separate from the configured bean, so its
        // servlet context can be replaced without affecting other tests.
        AuthenticationProvider provider = context.getAutowireCapableBeanFactory().createBean( AuthenticationProvider.class );
        // A MockServletContext has the empty context path by default, which is the root-context
        // case this test covers.
        provider.setServletContext( new MockServletContext() );
        provider.setServiceResolver( context.getBean( ConfigBasedServiceResolver.class ) );
        provider.setUserDetailsService( context.getBean( UserDetailsService.class ) );
        String ticket = context.getBean( CasServer.class ).issueTicket( "dave",
                ExampleConfiguration.EXTERNAL_URL + "/login/cas" );

        // The stateful token sends the ticket through full CAS validation for the external
        // /login/cas service, with no ticket cache involved.
        assertEquals( "dave", provider.authenticate( CasServiceTicketAuthenticationToken.stateful( ticket ) ).getName() );
    }
}
