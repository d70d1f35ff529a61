package com.pg.httpclient.util;

import com.pg.helper.constant.PCHelperConstant;

import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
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
	 * A client that goes through the configured proxy with its credentials, or null unless the
	 * proxy user, password, host and a port above 0 are all set. The caller closes it.
	 */
	public static CloseableHttpClient getProxyConnection() {
		String user = PCHelperConstant.getProxyUserName();
		String password = PCHelperConstant.getProxyPassword();
		String host = PCHelperConstant.getProxyHost();
		int port = PCHelperConstant.getProxyPort();
		if (StringUtils.isEmpty(user) || StringUtils.isEmpty(password) || StringUtils.isEmpty(host) || port <= 0) {
			return null;
		}
		CredentialsProvider credsProvider = new BasicCredentialsProvider();
		credsProvider.setCredentials(new AuthScope(host, port), new UsernamePasswordCredentials(user, password));
		return HttpClients.custom().setDefaultCredentialsProvider(credsProvider).setProxy(new HttpHost(host, port)).build();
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
