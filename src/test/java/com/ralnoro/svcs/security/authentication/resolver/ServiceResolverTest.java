/*
 * Checks both service resolvers. The published resolver builds URLs from host, port, protocol and
 * the servlet context path, and it fails at startup without a port. The config-based resolver
 * picks the registered internal or external URL of the application named by the servlet context
 * init parameter. Development mode rewrites host and port from system properties. System
 * properties are snapshotted before each test and restored after it, so the properties a test sets
 * do not leak into other tests.
 */
package com.ralnoro.svcs.security.authentication.resolver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ralnoro.svcs.config.client.Application;
import com.ralnoro.svcs.config.client.ApplicationRegistration;
import com.ralnoro.svcs.config.client.ConfigurationService;

import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockServletContext;

public class ServiceResolverTest
{
    private Properties savedProperties;

    @BeforeEach
    public void saveProperties()
    {
        // A clone is taken because System.setProperties later swaps in this whole object. Keeping
        // the live object would let the test's changes survive the restore.
        savedProperties = ( Properties ) System.getProperties().clone();
        // These are cleared so that values set outside the test cannot change the URLs the
        // assertions expect.
        System.clearProperty( "sas.auto.publish.port" );
        System.clearProperty( "sas.development.mode" );
    }

    @AfterEach
    public void restoreProperties()
    {
        System.setProperties( savedProperties );
    }

    /**
     * A null port leaves the port unset, and a null protocol leaves the resolver's default.
     * afterPropertiesSet runs last, which is where a missing port is reported.
     */
    private static PublishedServiceResolver publishedResolver( String host, Integer port, String protocol )
            throws Exception
    {
        PublishedServiceResolver resolver = new PublishedServiceResolver();
        resolver.setProtocol( protocol );
        MockServletContext servletContext = new MockServletContext();
        servletContext.setContextPath( "/app" );
        resolver.setServletContext( servletContext );
        resolver.setHost( host );
        if ( null != port )
        {
            resolver.setPort( port );
        }
        resolver.afterPropertiesSet();
        return resolver;
    }

    @Test
    public void publishedResolverBuildsUrlFromHostPortAndContextPath() throws Exception
    {
        // The URL is built as protocol "https", then host, ":8443", the context path "/app", "/"
        // and the suffix "login/cas".
        assertEquals( "https://127.0.0.1:8443/app/login/cas",
                publishedResolver( "127.0.0.1", 8443, "https" ).getService( "login/cas", true ) );
        // An IPv6 host is wrapped in brackets, a null protocol gives http, and a null suffix
        // leaves just "/" after the context path.
        assertEquals( "http://[::1]:8080/app/", publishedResolver( "::1", 8080, null ).getService( null, false ) );
    }

    @Test
    public void publishedResolverWithoutPortFailsAtStartup()
    {
        assertThrows( IllegalStateException.class, () -> publishedResolver( "127.0.0.1", null, null ) );
    }

    private static ConfigBasedServiceResolver configResolver()
    {
        // A single application "app" is registered with distinct internal and external base URLs,
        // so each assertion shows which one was chosen.
        ConfigurationService configuration = new ConfigurationService( List.of( new Application( "app",
                new ApplicationRegistration( "http://internal.example:8080/app", "https://www.example.com/app" ) ) ) );
        ConfigBasedServiceResolver resolver = new ConfigBasedServiceResolver();
        resolver.setUrlGenerator( configuration );
        MockServletContext servletContext = new MockServletContext();
        // The application-name init parameter selects which registration the resolver reads.
        servletContext.addInitParameter( "application-name", "app" );
        resolver.setServletContext( servletContext );
        return resolver;
    }

    @Test
    public void configResolverGivesExternalOrInternalUrl()
    {
        ConfigBasedServiceResolver resolver = configResolver();
        assertEquals( "https://www.example.com/app/login/cas", resolver.getService( "login/cas", true ) );
        assertEquals( "http://internal.example:8080/app/login/cas", resolver.getService( "login/cas", false ) );
    }

    @Test
    public void developmentModeRewritesHostAndPort()
    {
        System.setProperty( "sas.development.mode", "" );
        System.setProperty( "sas.development.service.url", "dev.example" );
        System.setProperty( "sas.auto.publish.port", "9090" );
        assertEquals( "https://dev.example:9090/app/x?a=1", configResolver().getService( "/x?a=1", true ) );
    }
}
