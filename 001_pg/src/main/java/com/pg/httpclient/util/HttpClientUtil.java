package com.pg.httpclient.util;

import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;

/**
 * HTTP clients for the calls to the main server and to cloud storage. Each call returns a new
 * client, because callers shut it down after one request.
 */
public final class HttpClientUtil {

	private static final Logger logger = LoggerFactory.getLogger(HttpClientUtil.class);

	private HttpClientUtil() {
	}

	public static HttpComponentsClientHttpRequestFactory getHttpRequestFactory() {
		return new HttpComponentsClientHttpRequestFactory();
	}

	/**
	 * A client that accepts any server certificate and host name: the gateway talks to its own
	 * main server, which commonly has a self-signed certificate. Its getConnectionManager()
	 * supports closeIdleConnections and shutdown.
	 */
	public static HttpClient getSSlConnection() {
		try {
			SSLContext sslContext = new SSLContextBuilder().loadTrustMaterial(null, TrustAllStrategy.INSTANCE).build();
			return HttpClients.custom().setSSLContext(sslContext)
					.setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE).build();
		} catch (GeneralSecurityException e) {
			logger.error("Unable to set up the SSL context, using the default client: " + e.getMessage());
			return HttpClients.createDefault();
		}
	}
}
