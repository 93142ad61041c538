/*
 * Creates TLS sockets for Apache HttpClient from an SSLContext initialised with null arguments,
 * which JSSE treats as its default key managers, trust managers and random source. Both
 * createSocket overrides draw sockets from that context rather than from the superclass factory,
 * and the layered one also checks the host name before returning.
 */
package com.quararex.location.http;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * 使用TLS协议的SSLSocketFactory
 */
public class TlsSocketFactory extends SSLSocketFactory {

    SSLContext sslContext;

    public TlsSocketFactory(final KeyStore truststore)
            throws NoSuchAlgorithmException, KeyManagementException,
            KeyStoreException, UnrecoverableKeyException {
        super(truststore);
        sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, null, null);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port,
                               boolean autoClose) throws IOException {
        SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        // The inherited hostname verifier throws on a mismatch, so a wrongly named host never
        // reaches the caller as an open socket.
        getHostnameVerifier().verify(host, sslSocket);
        return sslSocket;
    }

    @Override
    public Socket createSocket() throws IOException {
        return sslContext.getSocketFactory().createSocket();
    }


}
