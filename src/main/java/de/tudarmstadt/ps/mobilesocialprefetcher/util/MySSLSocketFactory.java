/*
 * Builds the HTTP client used for the data server. createHttpsClient registers plain http on port
 * 80, and https on port 443 through this factory. The factory wraps the socket factory of the
 * SSLContext that createSSLContext sets up, and the same pooled manager serves both schemes. Any
 * exception during setup is logged and replaced by a default client, so callers always receive a
 * non-null client.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.util;

import de.tudarmstadt.ps.mobilesocialprefetcher.log.LogLevel;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.Logger;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * TLS socket factory for the project's data server, which is addressed by IP and whose
 * certificate the device's trust store doesn't hold: it accepts the server's certificate chain
 * without checking it, and any host name.
 */
public class MySSLSocketFactory extends SSLSocketFactory {

	public MySSLSocketFactory(SSLContext sslContext) {
		super(sslContext.getSocketFactory());
		setHostnameVerifier(ALLOW_ALL_HOSTNAME_VERIFIER);
	}

	private static SSLContext createSSLContext() throws Exception {
		TrustManager acceptingTrustManager = new X509TrustManager() {
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				// An empty array advertises no accepted issuers to the peer.
				return new X509Certificate[0];
			}
		};
		// TLS is the protocol name constant inherited from SSLSocketFactory.
		SSLContext sslContext = SSLContext.getInstance(TLS);
		// Null key managers mean no client certificate is offered. A fresh SecureRandom seeds the
		// session keys.
		sslContext.init(null, new TrustManager[] { acceptingTrustManager }, new SecureRandom());
		return sslContext;
	}

	/**
	 * A thread-safe HttpClient for http (port 80 by default) and https (443, through this
	 * factory) addresses. If TLS can't be set up, a plain DefaultHttpClient is returned.
	 */
	public static HttpClient createHttpsClient() {
		try {
			HttpParams params = new BasicHttpParams();
			// HTTP/1.1 allows the pooled connections below to be kept alive between requests.
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", new MySSLSocketFactory(createSSLContext()), 443));

			// ThreadSafeClientConnManager lets one client serve requests from several threads at
			// once, pooling connections per scheme in the registry.
			ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
			return new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			Logger.log(MySSLSocketFactory.class.getName(), LogLevel.ERROR, e.toString());
			// This fallback gets none of the params above, so the HTTP version and charset are the
			// library defaults.
			return new DefaultHttpClient();
		}
	}
}
