package com.ralnoro.svcs.security.authentication.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ralnoro.svcs.security.authentication.resolver.PublishedServiceResolver;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockServletContext;

public class ServiceResolverAuthenticationDetailsSourceTest
{
    @Test
    public void serviceUrlLeavesOutContextPathAndTicket() throws Exception
    {
        PublishedServiceResolver resolver = new PublishedServiceResolver();
        MockServletContext servletContext = new MockServletContext();
        servletContext.setContextPath( "/app" );
        resolver.setServletContext( servletContext );
        resolver.setHost( "127.0.0.1" );
        resolver.setPort( 8080 );
        resolver.afterPropertiesSet();
        ServiceResolverAuthenticationDetailsSource source = new ServiceResolverAuthenticationDetailsSource();
        source.setServiceResolver( resolver );

        MockHttpServletRequest request = new MockHttpServletRequest( servletContext, "GET", "/app/x" );
        // The ticket parameter sits between two others so the test can confirm it is dropped
        // together with one separator, leaving a=1&b=2 in order.
        request.setQueryString( "a=1&ticket=ST-1&b=2" );

        // The request URI /app/x loses its /app before the resolver adds its own context path, so
        // /app appears once rather than twice.
        assertEquals( "http://127.0.0.1:8080/app/x?a=1&b=2", source.buildDetails( request ).getServiceUrl() );
    }
}
