/*
 * Wraps an SSL socket factory built from a TLSv1.2 context and limits each socket it creates to
 * the TLSv1.2 protocol. The constructor builds the delegate factory once. Each createSocket
 * overload forwards its arguments to the delegate, passes the new socket through enableTLS and
 * then returns it. The cipher-suite queries forward to the delegate unchanged.
 */
package com.amazonaws.ivs.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

class TLSSocketFactory extends SSLSocketFactory {
    /**
     * This one array is passed to setEnabledProtocols for every socket, so TLSv1.2 is the only
     * protocol enabled on each one.
     */
    private static final String[] TLS_1_2_PROTOCOL = {"TLSv1.2"};
    private final SSLSocketFactory socketFactory;

    TLSSocketFactory() {
        try {
            SSLContext sSLContext = SSLContext.getInstance("TLSv1.2");
            // Null key managers, trust managers and random source make the context use the
            // platform defaults for each.
            sSLContext.init(null, null, null);
            this.socketFactory = sSLContext.getSocketFactory();
        } catch (KeyManagementException | NoSuchAlgorithmException e) {
            e.printStackTrace();
            // The failure is rethrown unchecked, so no instance can exist without a delegate
            // factory.
            throw new RuntimeException(e);
        }
    }

    private void enableTLS(Socket socket) {
        // A socket that is not an SSLSocket is returned with no protocol change.
        if (socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(TLS_1_2_PROTOCOL);
        }
    }

    @Override
    public Socket createSocket(Socket socket, String str, int i2, boolean z) throws IOException {
        Socket createSocket = this.socketFactory.createSocket(socket, str, i2, z);
        enableTLS(createSocket);
        return createSocket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return this.socketFactory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return this.socketFactory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(String str, int i2) throws IOException {
        Socket createSocket = this.socketFactory.createSocket(str, i2);
        enableTLS(createSocket);
        return createSocket;
    }

    @Override
    public Socket createSocket(String str, int i2, InetAddress inetAddress, int i3) throws IOException {
        Socket createSocket = this.socketFactory.createSocket(str, i2, inetAddress, i3);
        enableTLS(createSocket);
        return createSocket;
    }

    @Override
    public Socket createSocket(InetAddress inetAddress, int i2) throws IOException {
        Socket createSocket = this.socketFactory.createSocket(inetAddress, i2);
        enableTLS(createSocket);
        return createSocket;
    }

    @Override
    public Socket createSocket(InetAddress inetAddress, int i2, InetAddress inetAddress2, int i3) throws IOException {
        Socket createSocket = this.socketFactory.createSocket(inetAddress, i2, inetAddress2, i3);
        enableTLS(createSocket);
        return createSocket;
    }
}
