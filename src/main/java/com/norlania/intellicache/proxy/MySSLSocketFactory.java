/*
 * Builds TLS sockets for the proxy's https connections with no behaviour of its own: the
 * constructor passes a null key store to the library's SSLSocketFactory, so sockets come out
 * exactly as that class makes them.
 */
package com.norlania.intellicache.proxy;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * Socket factory for the proxy's https scheme. It trusts the platform's default certificate
 * authorities and checks host names.
 */
public class MySSLSocketFactory extends SSLSocketFactory {

    public MySSLSocketFactory() throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException,
            UnrecoverableKeyException {
        // A null trust store stands for the platform's default one.
        super((KeyStore) null);
    }
}
