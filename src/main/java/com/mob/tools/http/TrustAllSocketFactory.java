/*
 * Apache SSLSocketFactory whose sockets come from its own TLS SSLContext rather than from the
 * parent's. That context is set up with the platform's default key and trust managers, and the
 * truststore passed in reaches only the parent constructor. Layered sockets, made over an existing
 * connection, are checked against the host name with the factory's current verifier before being
 * handed back.
 */
package com.mob.tools.http;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class TrustAllSocketFactory extends SSLSocketFactory {
    SSLContext sslContext = SSLContext.getInstance("TLS");

    public TrustAllSocketFactory(KeyStore truststore)
		throws NoSuchAlgorithmException, KeyManagementException,
		KeyStoreException, UnrecoverableKeyException {
        super(truststore);
        // default trust managers, so server certificates are verified
        sslContext.init(null, null, new SecureRandom());
    }
    /**
     * Switches to Apache's strict verifier, which the layered createSocket then uses for its host
     * check.
     */
    public void useStrictHostnameVerifier() {
        setHostnameVerifier(STRICT_HOSTNAME_VERIFIER);
    }
	@Override
	public Socket createSocket() throws IOException {
		return sslContext.getSocketFactory().createSocket();
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port,
			boolean autoClose) throws IOException, UnknownHostException {
		SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port,
				autoClose);
		// Throws if the certificate does not match host, so a mismatched socket is never returned.
		getHostnameVerifier().verify(host, sslSocket);
		return sslSocket;
	}
}
