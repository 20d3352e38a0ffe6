package com.ralnoro.svcs.security.authentication.validation.jasig;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URL;

import org.apereo.cas.client.ssl.HttpsURLConnectionFactory;
import org.junit.jupiter.api.Test;

import standin.CasServer;

public class ResponseRetrieverTest {

	@Test
	public void bothRetrieversReadTheServersAnswer() throws Exception {
		CasServer casServer = new CasServer();
		try {
			URL url = URI.create(casServer.getUrl() + "/proxyValidate?ticket=ST-0&service=x").toURL();
			ResponseRetriever[] retrievers = { new HttpClientResponseRetriever(),
					new CommonUtilsRetriever(new HttpsURLConnectionFactory(), "UTF-8") };
			for (ResponseRetriever retriever : retrievers) {
				assertTrue(retriever.getResponseFromServer(url).contains("Ticket 'ST-0' not recognized"));
			}
		} finally {
			casServer.stop();
		}
	}
}
