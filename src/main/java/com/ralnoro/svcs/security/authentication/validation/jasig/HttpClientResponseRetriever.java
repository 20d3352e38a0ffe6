/*
 * Fetches a CAS validation response as a string, either through Apache HttpClient or through a
 * supplied connection factory. The single-argument method builds a new client per call, routes it
 * through the first HTTP proxy the JVM's default ProxySelector returns for the URL, and adds proxy
 * credentials when the constructor found a proxy user in system properties. Proxy hosts are cached
 * per Proxy in a shared concurrent map, so repeat calls reuse them. The three-argument method
 * opens a connection through the given factory and reads the body one character at a time. Both
 * methods wrap failures in RuntimeException and close their resources in finally blocks.
 */
package com.ralnoro.svcs.security.authentication.validation.jasig;

import com.ralnoro.text.Message;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.net.ssl.SSLException;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apereo.cas.client.ssl.HttpURLConnectionFactory;
import org.apereo.cas.client.util.CommonUtils;
import org.springframework.util.StringUtils;

public class HttpClientResponseRetriever implements ResponseRetriever {

	private static final Logger LOGGER = LogManager.getLogger(HttpClientResponseRetriever.class);
	
	private CredentialsProvider credentialsProvider;
	
	private ProxySelector proxySelector = ProxySelector.getDefault();
	
	protected ConcurrentMap<Proxy, HttpHost> proxyToHostConfigMap = new ConcurrentHashMap<Proxy, HttpHost>(2);

	public HttpClientResponseRetriever() {
		// Credentials are built only when a proxy host property has text; otherwise
		// credentialsProvider stays null and requests carry no proxy credentials.
		if (StringUtils.hasText(System.getProperty("http.proxyHost"))
				||
			StringUtils.hasText(System.getProperty("https.proxyHost"))) {
			String proxyUser = System.getProperty("http.proxyUser");
			String proxyPass = System.getProperty("http.proxyPassword");
			String proxyRealm = System.getProperty("http.proxyRealm");
			String proxyScheme = System.getProperty("http.proxyScheme");
			// The https user is read only when no http user is set, and the https password only
			// when the http password is also null. For example, with http.proxyPassword "x" and
			// https.proxyUser "u" set, the user is "u" with password "x".
			if (null == proxyUser) {
				proxyUser = System.getProperty("https.proxyUser");
				if (null == proxyPass) {
					proxyPass = System.getProperty("https.proxyPassword");
				}
			}
			if (StringUtils.hasText(proxyUser)) {
				// A null host and ANY_PORT let these credentials match any proxy; realm and scheme
				// stay null, matching any, when their properties are unset.
				AuthScope authscope = new AuthScope(null, AuthScope.ANY_PORT, proxyRealm, proxyScheme);
				Credentials credentials = new UsernamePasswordCredentials(proxyUser, proxyPass);
				credentialsProvider = new BasicCredentialsProvider();
				credentialsProvider.setCredentials(authscope, credentials);
			}
		}
	}

	/*
	 * Finds the appropriate proxy host for the specified url.
	 */
	private HttpHost getHttpHost(URL url) {
		
		/* List of applicable proxies */
		List<Proxy> proxies;
		
		/* Select proxies */
		try {
			// A URL that cannot be turned into a URI is logged and rethrown unchecked.
			proxies = proxySelector.select(url.toURI());
		}catch(URISyntaxException e) {
			LOGGER.error("", e);
			throw new RuntimeException("Invalid uri context: " + url, e);
		}
		
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Proxy selector returned " + proxies.size() + " potential proxies for " + url);
		}
		
		/* Http host config to return */
		HttpHost httpHost = null;
		
		/* Check each proxy for a potential match */
		for (Proxy proxy : proxies) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Processing potential proxy " + proxy.toString() + " for " + url);
			}
			
			/* Check for match */
			if (Proxy.Type.HTTP.equals(proxy.type())) {
				// DIRECT and SOCKS entries are skipped; the first HTTP proxy with a socket address
				// ends the search.
				if (proxy.address() instanceof InetSocketAddress) {
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("Found proxy match for " + url);
					}
					
					/* Check cache */
					httpHost = proxyToHostConfigMap.get(proxy);
					if (null == httpHost) {	
						/* Configure new proxy host */
						String proxyHost = ((InetSocketAddress) proxy.address()).getHostName();
						int proxyPort = ((InetSocketAddress) proxy.address()).getPort();
						// The proxy type's name, HTTP, is passed as the scheme.
						httpHost = new HttpHost(proxyHost, proxyPort, proxy.type().name());
						// If two threads build a host at once, putIfAbsent keeps the first entry;
						// this call still uses its own equal host.
						proxyToHostConfigMap.putIfAbsent(proxy, httpHost);
						
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug("Constructed new http host with proxy address " + proxyHost + " and port " + proxyPort);
						}
					}
					
					/* Found our proxy */
					break;
				}
			}
		}
		
		// Null means no usable proxy was found, and the request then goes direct.
		return httpHost;
	}

	/** {@inheritDoc} */
	@Override
	public String getResponseFromServer(URL url) {		
		HttpGet httpGet = new HttpGet(url.toString());
		CloseableHttpClient httpClient = null;
		try {
			// A new client per call means proxy selection and credentials are applied fresh to
			// each request.
			HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();
			
			/* Host proxy */
			HttpHost proxyHost = getHttpHost(url);
			if (null != proxyHost) {
				httpClientBuilder.setProxy(proxyHost);
			}
			
			/* Credential provider */
			if (null != credentialsProvider) {
				httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
			}
			
			/* Default client */
			httpClient = httpClientBuilder.build();

			/* Execute request */
			HttpResponse httpResponse = httpClient.execute(httpGet);

			/* Return result */
			return new BasicResponseHandler().handleResponse(httpResponse);
			
		} catch (Exception e) {
			// Any failure, including a status of 300 or more that BasicResponseHandler reports as
			// HttpResponseException, is logged and rethrown unchecked.
			LOGGER.error(e.getMessage(), e);
			throw new RuntimeException(e);
		} finally {
			// The client is still null here if building it failed, which closeQuietly ignores.
			closeQuietly(httpClient);
		}
	}

	/** {@inheritDoc} */
	@Override
	public String getResponseFromServer(final URL constructedUrl, final HttpURLConnectionFactory factory,
			final String encoding) {
		HttpURLConnection conn = null;
		InputStreamReader in = null;
		try {
			conn = factory.buildHttpURLConnection(constructedUrl
					.openConnection());

			// A null or empty encoding falls back to the platform default charset.
			if (CommonUtils.isEmpty(encoding)) {
				in = new InputStreamReader(conn.getInputStream());
			} else {
				in = new InputStreamReader(conn.getInputStream(), encoding);
			}

			final StringBuilder builder = new StringBuilder(255);
			int byteRead;

			// read returns a whole UTF-16 char, so the cast keeps it intact.
			while ((byteRead = in.read()) != -1) {
				builder.append((char) byteRead);
			}

			return builder.toString();
		} catch (final RuntimeException e) {
			// Runtime exceptions pass through unlogged; SSLException is caught before IOException
			// because it is a subclass of it.
			throw e;
		} catch (final SSLException e) {
			LOGGER.error(Message.format(
							"SSL error getting response from host: {0} : Error Message: {1}",
							constructedUrl.getHost(), e.getMessage()), e);
			throw new RuntimeException(e);
		} catch (final IOException e) {
			LOGGER.error(Message.format(
							"Error getting response from host: [{0}] with path: [{1}] and protocol: [{2}] Error Message: {3}",
							constructedUrl.getHost(), constructedUrl.getPath(),
							constructedUrl.getProtocol(), e.getMessage()), e);
			throw new RuntimeException(e);
		} finally {
			// The reader is closed before the connection is disconnected, and disconnect is
			// skipped if the factory never returned a connection.
			closeQuietly(in);
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Closes an {@link Closeable} unconditionally. Equivalent to {@link Closeable#close()}, except any exceptions will
	 * be ignored. This is typically used in finally blocks.
	 * <p>
	 * Example code:
	 *
	 * <pre>
	 * byte[] data = new byte[100];
	 * InputStream in = null;
	 * try {
	 *     in = new FileInputStream(&quot;foo.txt&quot;);
	 *     in.read(data);
	 *     in.close(); // close errors are handled
	 * } catch (Exception e) {
	 *     // error handling
	 * } finally {
	 *     closeQuietly(in);
	 * }
	 * </pre>
	 *
	 * @param resource the resource to close, may be null or already closed
	 */
	public void closeQuietly(final Closeable resource) {
		// Null is accepted so finally blocks can pass a resource whose creation failed.
		if (resource != null) {
			try {
				resource.close();
			} catch (final IOException e) {
				// ignore
			}
		}
	}

}
