/*
 * Builds service URLs from a fixed protocol, host and port plus the servlet context path.
 * afterPropertiesSet must run before getService: it fills any of the three values not given
 * through the setters from sas.auto.publish.* system properties or defaults, brackets IPv6
 * literals, and fails if no port can be found.
 */
package com.ralnoro.svcs.security.authentication.resolver;

import jakarta.servlet.ServletContext;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.StringUtils;
import org.springframework.web.context.ServletContextAware;

public class PublishedServiceResolver
        implements ServiceResolver, InitializingBean, ServletContextAware
{
    private static final Logger logger = LogManager.getLogger( PublishedServiceResolver.class );

    private String host;
    /**
     * Boxed so that null can mean not configured, which afterPropertiesSet relies on.
     */
    private Integer port;
    private String protocol;
    private String contextPath;

    public void setHost( String host )
    {
        this.host = host;
    }

    public void setPort( int port )
    {
        this.port = port;
    }

    public void setProtocol( String protocol )
    {
        this.protocol = protocol;
    }

    @Override
    public String getService( String suffix, boolean createExternalUrl )
    {
        // Makes the suffix start with a slash: null gives "/" and "login" gives "/login", so with
        // context path "/app" the URL path becomes "/app/login".
        if ( null == suffix )
        {
            suffix = "/";
        }
        else if ( !suffix.startsWith( "/" ) )
        {
            suffix = "/" + suffix;
        }
        URL url;
        try
        {
            // port is unboxed here, so afterPropertiesSet must already have supplied a value.
            url = new URL( protocol, host, port.intValue(), contextPath + suffix );
        }
        catch ( MalformedURLException e )
        {
            logger.error( "Error creating URL with protocol: '" + protocol + "', host: '" + host + "', port: '" + port
                    + ", applicationName: '" + contextPath + "', suffix: '" + suffix + "'" );
            // Wraps the checked exception so that callers of getService need not handle it.
            throw new RuntimeException( "Error creating service url", e );
        }
        return url.toString();
    }

    @Override
    public void afterPropertiesSet() throws Exception
    {
        // The host is taken, in order, from the setter, then the sas.auto.publish.host property,
        // then this machine's IP address.
        if ( !StringUtils.hasText( host ) )
        {
            host = System.getProperty( "sas.auto.publish.host" );
        }
        if ( !StringUtils.hasText( host ) )
        {
            logger.debug(
                    "Host value was not found. Using the local IP address. If you want a specific value, set the localIpAddress property or use the sas.auto.publish.host system property" );
            host = InetAddress.getLocalHost().getHostAddress();
        }

        // Wrap IPv6 (colon) addresses in square brackets
        InetAddress address = InetAddress.getByName( host );
        // Only literal IPv6 addresses are bracketed so they can sit in a URL authority, for
        // example "::1" becomes "[::1]". A host name that resolves to an IPv6 address has no colon
        // and stays as it is.
        if ( address instanceof Inet6Address && host.indexOf( ':' ) >= 0 )
        {
            if ( !host.startsWith( "[" ) )
                host = "[" + host;
            if ( !host.endsWith( "]" ) )
                host = host + "]";
        }

        if ( null == port )
        {
            String strPort = System.getProperty( "sas.auto.publish.port" );
            if ( null != strPort )
            {
                // A non-numeric property value makes parseInt throw NumberFormatException, which
                // aborts initialisation.
                port = Integer.parseInt( strPort );
            }
        }
        if ( null == port )
        {
            throw new IllegalStateException(
                    "No port available. Please explicitly set the port property or use the sas.auto.publish.port system property setting." );
        }

        if ( !StringUtils.hasText( protocol ) )
        {
            protocol = System.getProperty( "sas.auto.publish.protocol" );
        }
        if ( !StringUtils.hasText( protocol ) )
        {
            logger.debug(
                    "Protocol value was not found; using 'http' default. If you want a specific value, set the localProtocol property or use the sas.auto.publish.protocol system property." );
            protocol = "http";
        }
    }

    @Override
    public void setServletContext( ServletContext servletContext )
    {
        contextPath = servletContext.getContextPath();
    }

}
