/*
 * SSL socket factory that wraps the factory of a TLSv1.2 SSLContext and limits the SSL sockets it
 * makes to TLSv1.2. Every createSocket overload delegates to that factory and passes the result
 * through enableTLSOnSocket. Cipher suite queries go straight to the delegate.
 * TLSSimpleClientHttpRequestFactory uses it on older Android versions.
 */
package fr.raldario.core.dao.rest.utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Forcing the {@link java.net.URL} to used the tls protocol.
 *
 */
public class TLSSocketFactory extends SSLSocketFactory
{
    private SSLEngine engine;
    private SSLSocketFactory delegate;

    public TLSSocketFactory() throws KeyManagementException, NoSuchAlgorithmException
    {
        SSLContext sc;
        sc = SSLContext.getInstance("TLSv1.2");
        // Makes this context the JVM-wide default, so SSLContext.getDefault() elsewhere returns
        // it; it is initialised on the next line.
        SSLContext.setDefault(sc);
        // Null arguments let the installed providers supply default key managers, trust managers
        // and random source.
        sc.init(null, null, null);
        this.engine = sc.createSSLEngine();
        this.engine.setEnabledProtocols(new String[]
                {"TLSv1.2"});
        this.delegate = sc.getSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites()
    {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites()
    {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException
    {
        return enableTLSOnSocket(this.delegate.createSocket());
    }

    /**
     * Layers TLS over an already connected socket s, which is closed together with the result when
     * autoClose is true.
     */
    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException
    {
        return enableTLSOnSocket(this.delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException
    {
        return enableTLSOnSocket(this.delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException
    {
        return enableTLSOnSocket(this.delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException
    {
        return enableTLSOnSocket(this.delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException
    {
        return enableTLSOnSocket(this.delegate.createSocket(address, port, localAddress, localPort));
    }

    private Socket enableTLSOnSocket(Socket socket)
    {
        // A null socket or one that is not an SSLSocket comes back unchanged. SSL sockets get
        // TLSv1.2 as their only enabled protocol, so a server lacking it fails the handshake.
        if (socket != null && (socket instanceof SSLSocket))
        {
            ((SSLSocket) socket).setEnabledProtocols(new String[]
                    {"TLSv1.2"});
        }
        return socket;
    }
}
