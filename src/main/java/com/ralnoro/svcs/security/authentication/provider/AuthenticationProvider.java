/*
 * Adapts Spring Security's CAS provider to this application's settings: the setters and container
 * callbacks only record values, and the first call to authenticate or supports builds a
 * CasAuthenticationProvider from them, which every later call delegates to. The service URL comes
 * from the ServiceResolver for the entry point, the key from the servlet context path, and user
 * details from the configured UserDetailsService. These settings must be in place before first
 * use, because changing them afterwards does not affect a provider already built.
 */
package com.ralnoro.svcs.security.authentication.provider;

import com.ralnoro.svcs.security.authentication.resolver.ServiceResolver;

import jakarta.servlet.ServletContext;

import java.util.Collections;

import org.apereo.cas.client.validation.TicketValidator;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.cas.ServiceProperties;
import org.springframework.security.cas.authentication.CasAssertionAuthenticationToken;
import org.springframework.security.cas.authentication.CasAuthenticationProvider;
import org.springframework.security.cas.authentication.StatelessTicketCache;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsByNameServiceWrapper;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.web.context.ServletContextAware;

public class AuthenticationProvider
        implements org.springframework.security.authentication.AuthenticationProvider, ServletContextAware
{
    /**
     * Built lazily by getAuthProvider and then reused for the life of this object; null until the
     * first authenticate or supports call.
     */
    CasAuthenticationProvider authProvider;
    String contextPath;
    UserDetailsService userDetailsService;
    StatelessTicketCache statelessTicketCache;
    ServiceResolver serviceResolver;
    /**
     * Path suffix given to the ServiceResolver to form the CAS service URL, resolved as an
     * external URL.
     */
    String entryPoint = "login/cas";

    @Autowired
    TicketValidator ticketValidator;

    public void setUserDetailsService( UserDetailsService userDetailsService )
    {
        this.userDetailsService = userDetailsService;
    }

    public void setStatelessTicketCache( StatelessTicketCache statelessTicketCache )
    {
        this.statelessTicketCache = statelessTicketCache;
    }

    public void setServiceResolver( ServiceResolver serviceResolver )
    {
        this.serviceResolver = serviceResolver;
    }

    public void setEntryPoint( String entryPoint )
    {
        this.entryPoint = entryPoint;
    }

    @Override
    public void setServletContext( ServletContext servletContext )
    {
        contextPath = servletContext.getContextPath();
    }

    @Override
    public Authentication authenticate( Authentication authentication ) throws AuthenticationException
    {
        // Delegates entirely to the lazily built CAS provider, so the first call also performs its
        // construction.
        return getAuthProvider().authenticate( authentication );
    }

    @Override
    public boolean supports( Class<?> klass )
    {
        return getAuthProvider().supports( klass );
    }

    /**
     * Synchronized so that concurrent first calls build only one delegate, because the null check
     * and the assignment happen under the same lock.
     */
    private synchronized org.springframework.security.authentication.AuthenticationProvider getAuthProvider()
    {
        if ( null == authProvider )
        {
            authProvider = new CasAuthenticationProvider();
            ServiceProperties serviceProperties = new ServiceProperties();
            // Requires serviceResolver to be set. Passing true asks for the externally visible
            // URL, which becomes the CAS service URL.
            serviceProperties.setService( serviceResolver.getService( entryPoint, true ) );
            authProvider.setServiceProperties( serviceProperties );
            // Uses the servlet context path as the key that identifies tokens issued by this
            // provider, "/" for the root context, whose path is empty. It is null if setServletContext
            // was never called.
            authProvider.setKey( "".equals( contextPath ) ? "/" : contextPath );
            authProvider.setTicketValidator( ticketValidator );
            // The ticket cache is optional; without one the CAS provider keeps its own default.
            if ( null != statelessTicketCache )
            {
                authProvider.setStatelessTicketCache( statelessTicketCache );
            }
            authProvider.setAuthenticationUserDetailsService( new UserDetailsByNameServiceWrapper<CasAssertionAuthenticationToken>( userDetailsService )
            {
                @Override
                public UserDetails loadUserDetails( CasAssertionAuthenticationToken authentication )
                        throws UsernameNotFoundException
                {
                    // Stands in for the CAS user while details are loaded. It is a name-only token
                    // with empty credentials and no authorities, placed in the security context so
                    // that code inside the wrapped UserDetailsService that reads the context sees
                    // that user.
                    final UsernamePasswordAuthenticationToken preAuthToken = new UsernamePasswordAuthenticationToken(
                            authentication.getName(), "", Collections.emptySet() );
                    final Authentication authBefore = SecurityContextHolder.getContext().getAuthentication();
                    SecurityContextHolder.getContext().setAuthentication( preAuthToken );
                    try
                    {
                        return super.loadUserDetails( authentication );
                    }
                    finally
                    {
                        // Restores whatever authentication was present before, including null,
                        // even if loading the user throws.
                        SecurityContextHolder.getContext().setAuthentication( authBefore );
                    }
                }
            } );
        }
        return authProvider;
    }
}
