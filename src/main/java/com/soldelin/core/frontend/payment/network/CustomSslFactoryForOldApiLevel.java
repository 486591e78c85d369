/*
 * Wraps a TLS socket factory and passes every socket it creates, whether plain or layered over an
 * existing one, through enableTls before returning it. Cipher suite queries go straight to the
 * wrapped factory.
 */
package com.soldelin.core.frontend.payment.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Socket factory for Android API levels below 20, where TLS 1.1 and 1.2 are supported but not
 * enabled by default. Every socket it makes has both turned on.
 */
public class CustomSslFactoryForOldApiLevel extends SSLSocketFactory {

    private static final String[] TLS_PROTOCOLS = {"TLSv1.1", "TLSv1.2"};

    private final SSLSocketFactory mFactory;

    public CustomSslFactoryForOldApiLevel() throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers, trust managers and random source make init use the platform defaults,
        // so certificates are checked as the system normally checks them.
        context.init(null, null, null);
        mFactory = context.getSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return mFactory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return mFactory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an already connected socket; autoClose decides whether closing the TLS
        // socket also closes the one underneath.
        return enableTls(mFactory.createSocket(socket, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTls(mFactory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTls(mFactory.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTls(mFactory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTls(mFactory.createSocket(address, port, localAddress, localPort));
    }

    private Socket enableTls(Socket socket) {
        // setEnabledProtocols replaces the whole list, so only TLSv1.1 and TLSv1.2 stay on, and a
        // server offering nothing newer than TLSv1.0 fails the handshake. A socket that is not an
        // SSLSocket is returned untouched.
        if (socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(TLS_PROTOCOLS);
        }
        return socket;
    }
}
