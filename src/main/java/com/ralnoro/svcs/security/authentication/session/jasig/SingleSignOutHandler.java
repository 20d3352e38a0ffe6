package com.ralnoro.svcs.security.authentication.session.jasig;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.io.StringReader;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apereo.cas.client.session.HashMapBackedSessionMappingStorage;
import org.apereo.cas.client.session.SessionMappingStorage;
import org.apereo.cas.client.util.CommonUtils;
import org.apereo.cas.client.util.WebUtils;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Maps CAS tickets to HTTP sessions so that a later logout message naming a ticket can invalidate
 * the session that used it.
 */
public class SingleSignOutHandler {

	/**
	 * Session attribute that holds the ticket listener; its presence means a ticket is already
	 * bound to that session.
	 */
	private final static String TICKET_SESSION_LISTENER = "_TICKET_SESSION_LISTENER";

	/** The Log to which logging calls will be made. */
	private static Logger log = LogManager.getLogger(SingleSignOutHandler.class);

	/** Mappings of session identifiers and session for our session appender. */
	private SessionMappingStorage sessionMappingStorage = new HashMapBackedSessionMappingStorage();

	/** Parameter name that stores the ticket if within a url. */
	private String artifactParameterName = "ticket";

	/** Parameter name of the replicated logout request. */
	private String logoutParameterName = "logoutRequest";

	/**
	 * Pool for the XML readers to avoid a new reader creation per request per logout filter
	 */
	private final XmlReaderPool xmlReaderPool = new XmlReaderPool();

	/**
	 * When true, a listener bound to the session keeps the ticket mapping up to date instead of a
	 * direct write into storage.
	 */
	boolean sessionMigrationEnabled = false;

	/**
	 * Sets the {@link SessionMappingStorage} used by this handler and by the CAS client's SingleSignOutFilter.
	 * 
	 * @param storage the {@link SessionMappingStorage} to use.
	 */
	public void setSessionMappingStorage(final SessionMappingStorage storage) {
		this.sessionMappingStorage = storage;
		// This setter is static, so every CAS client filter in this class loader shares the
		// storage given here.
		org.apereo.cas.client.session.SingleSignOutFilter.setSessionMappingStorage(storage);
	}

	/**
	 * Gets the {@link SessionMappingStorage} used by this handler.
	 * 
	 * @return the {@link SessionMappingStorage}, by default a {@link HashMapBackedSessionMappingStorage}.
	 */
	public SessionMappingStorage getSessionMappingStorage() {
		return this.sessionMappingStorage;
	}

	/**
	 *   Gets the parameter name of the authentication ticket that CAS returns when a user successfully authenticates against a CAS server.
	 *   @return {String} that represents the parameter name of the authentication ticket.
	 */
	public String getArtifactParameterName() {
		return this.artifactParameterName;
	}

	/**
	 *  Sets the parameter name of the authentication ticket that CAS returns when a user successfully authenticates against a CAS server.
	 *	@param name {String} that represents the name of the parameter.
	 */
	public void setArtifactParameterName(final String name) {
		this.artifactParameterName = name;
	}

	/**
	 *   Gets the name of the logout parameter that CAS sends to applications when sending out SAMLP logout messages after a user is signed out of CAS.
	 *   @return {String} that represents the name of the logout parameter.
	 */
	public String getLogoutParameterName() {
		return this.logoutParameterName;
	}


	/**
	 * Sets the name of the logout parameter that CAS sends to applications when sending out SAMLP logout messages after a user is signed out of CAS.
	 * Default value is logoutRequest.
	 *
	 * @param name {String}  that represents the name of the logout parameter.
	 */
	public void setLogoutParameterName(final String name) {
		this.logoutParameterName = name;
	}

	public void setSessionMigrationEnabled(boolean sessionMigrationEnabled) {
		this.sessionMigrationEnabled = sessionMigrationEnabled;
	}


    /**
     * Ensures object state is valid - required properties are present
     */
	public void init() {
		// Call after all setters; fails if any required property was set to null.
		CommonUtils.assertNotNull(this.artifactParameterName, "artifactParameterName cannot be null.");
		CommonUtils.assertNotNull(this.logoutParameterName, "logoutParameterName cannot be null.");
		CommonUtils.assertNotNull(this.sessionMappingStorage, "sessionMappingStorage cannot be null.");
	}

	/**
	 * Determines whether the given request is a token request.
	 *
	 * @param request HttpServletRequest to examine for the existence of an authentication ticket parameter.
	 * @return true if request contains an authentication ticket parameter, false otherwise.
	 */
	public boolean isTokenRequest(final HttpServletRequest request) {
		// A missing or blank ticket parameter means this is not a token request.
		return CommonUtils.isNotBlank(WebUtils.safeGetParameter(request, this.artifactParameterName));
	}

	/**
	 * Determines whether the given request is a SAML2 SLO logout request.
	 * Request must be a POST with the appropriate LogoutRequest parameter.
	 *
	 * @param request HttpServletRequest to examine for a POST request type and the existence of a Logout parameter.
	 * @return true if request contains a Logout parameter, false otherwise.
	 */
	public boolean isLogoutRequest(final HttpServletRequest request) {
		// Only POST counts, so a GET carrying the logout parameter is handled as an ordinary
		// request.
		return "POST".equals(request.getMethod())
						&& CommonUtils.isNotBlank(WebUtils.safeGetParameter(request, this.logoutParameterName));
	}

	/**
	 * Associates a token request with the current session.
	 *
	 * @param request HttpServletRequest containing the authentication ticket parameter and valid session.
	 */
	public void recordSession(final HttpServletRequest request) {
		HttpSession session = request.getSession(true);
		final String token = WebUtils.safeGetParameter(request, this.artifactParameterName);

		if (log.isDebugEnabled())
			log.debug("Recording session for token " + token);

		if (log.isDebugEnabled())
			log.debug("Adding Session (" + session.getId() + ") to SessionMappingMapping storage");

		//with session migration a listener bound to the session updates the storage
		if( ! sessionMigrationEnabled ) {
			this.sessionMappingStorage.addSessionById(token, session);
		}
		else {
			// The listener is bound only once per session, so the first ticket stays recorded and
			// later tickets on the same session are not added.
			if( null == session.getAttribute(TICKET_SESSION_LISTENER)) {
				// Binding the listener calls its valueBound, which is what writes the mapping to
				// storage.
				session.setAttribute(TICKET_SESSION_LISTENER,	new TicketSessionMappingListener(token, sessionMappingStorage));
			}
		}

	}

	/**
	 * Invalidates the HTTP Session mapped to the token named in the logout message and removes the token from the session storage.
	 * @param request HttpServletRequest that contains the logout parameter
	 */
	public void destroySession(final HttpServletRequest request) {
		final String logoutMessage = WebUtils.safeGetParameter(request, this.logoutParameterName);
		if (log.isTraceEnabled()) {
			log.trace("Logout request:\n" + logoutMessage);
		}

		// The borrowed reader must go back to the pool in the finally block, even when parsing
		// fails.
		final XMLReader xmlReader = this.xmlReaderPool.getXmlReader();
		StringBuilder tokenBuilder = new StringBuilder();
		// Pooled readers keep the handler from an earlier request, so a fresh handler bound to
		// this tokenBuilder is set before every parse.
		initSessionIndexHandler( xmlReader, tokenBuilder );

		String token = null;
		try {
			xmlReader.parse(new InputSource(new StringReader(logoutMessage)));
			// For a message containing <samlp:SessionIndex>ST-1</samlp:SessionIndex> the token is
			// "ST-1"; text split across several characters callbacks is joined.
			token = tokenBuilder.toString();
		}
		catch (final Exception e) {
			log.error(e,e);
			token = null;
		}
		finally {
			this.xmlReaderPool.release(xmlReader);
		}

		// A message without a SessionIndex element gives an empty token and nothing is
		// invalidated.
		if (CommonUtils.isNotBlank(token)) {
			final HttpSession session = this.sessionMappingStorage.removeSessionByMappingId(token);
			if (session != null) {
				final String sessionID = session.getId();

				if (log.isDebugEnabled()) {
					log.debug("Invalidating session [" + sessionID + "] for token [" + token + "]");
				}
				try {
					session.invalidate();
				} catch (final IllegalStateException e) {
					log.debug("Error invalidating session.", e);
				}
			}
		}
	}

	private void initSessionIndexHandler(XMLReader xmlReader, final StringBuilder tokenBuilder) {
		DefaultHandler sessionIndexHandler = new DefaultHandler() {
			private boolean foundElement = false;

			public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException {
				// The match uses the local name, so any namespace prefix on SessionIndex is
				// accepted.
				if (localName.equals("SessionIndex")) {
					foundElement = true;
				}
			}

			public void endElement(final String uri, final String localName, final String qName) throws SAXException {
				if (localName.equals("SessionIndex")) {
					foundElement = false;
				}
			}

			// Text is collected only between the SessionIndex start and end tags; if there are
			// several SessionIndex elements, their texts are concatenated.
			public void characters(final char[] ch, final int start, final int length) throws SAXException {
				if (foundElement) {
					tokenBuilder.append(ch, start, length);
				}
			}
		};

		xmlReader.setContentHandler(sessionIndexHandler);
		xmlReader.setErrorHandler(sessionIndexHandler);
	}



	/** Pools XMLReader objects because they are not thread safe */
	private class XmlReaderPool {

		/**
		 * At most 5 idle readers are kept; when more requests run at once, extra readers are
		 * created.
		 */
		private BlockingQueue<XMLReader> readers = new ArrayBlockingQueue<XMLReader>(5);

		public synchronized XMLReader getXmlReader() {
			if (!readers.isEmpty()) {
				return readers.remove();
			}

			return createReader();
		}

		public synchronized void release(XMLReader reader) {
			// When the pool is full, the reader is not kept and is left to garbage collection.
			if (readers.remainingCapacity() > 0) {
				readers.add(reader);
			}
		}

		private XMLReader createReader() {
			try {
				final SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
				final SAXParser saxParser = saxParserFactory.newSAXParser();
				XMLReader xmlReader = saxParser.getXMLReader();
				// Namespace processing is on so localName comes without a prefix; external DTDs
				// and external entities are off so a logout message cannot load external content.
				xmlReader.setFeature("http://xml.org/sax/features/namespaces", true);
				xmlReader.setFeature("http://xml.org/sax/features/namespace-prefixes", false);
				xmlReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

				return xmlReader;
			}
			catch (Exception e) {
				throw new RuntimeException("Unable to create XMLReader", e);
			}
		}
	}
}
