/*
 * Keeps one SSLContext per thread and hands out SSLSocketFactory objects that delegate to the
 * socket factory of whatever context was set on the calling thread when getDefault ran. A caller
 * builds a context with createSSLContext, stores it with setSSLContext, and then gets factories
 * from getDefault. The caller clears the context with removeSSLContext when done. If no context is
 * set, getDefault still returns a factory, but its socket methods throw SocketException and its
 * cipher-suite lists are empty.
 */
package de.melletor.common.ssl;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class always behaves like a SSLSocketFactory from the current SSLContext set for the calling
 * thread. Users of this class are responsible to set the right SSLContext before. This can be done using a ThreadLocal
 * and setSSLContext.
 */
public class DynamicSSLContextSocketFactory extends SSLSocketFactory {
    private static final Log LOGGER = LogFactory.getLog(DynamicSSLContextSocketFactory.class);
    /**
     * Each thread has its own slot, and a thread that never called setSSLContext reads null here.
     */
    private static final ThreadLocal<SSLContext> SSL_CONTEXT_THREAD_LOCAL = new ThreadLocal<SSLContext>();
    /**
     * Null when getDefault found no context. Every createSocket overload checks this field before
     * delegating.
     */
    private final SSLSocketFactory _delegate;

    /**
     * The trust store is loaded with a null password, and the context gets no key managers.
     * Passing null for the random source lets the provider choose its default.
     */
    public static SSLContext createSSLContext(String pathToTrustStore) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, KeyManagementException {
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        InputStream cacerts = getInputStream(pathToTrustStore);
        trustStore.load(cacerts, null);
        cacerts.close();

        TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustFactory.init(trustStore);
        TrustManager[] trustManagers = trustFactory.getTrustManagers();

        SSLContext sslContext = SSLContext.getInstance("SSL");
        sslContext.init(null, trustManagers, null);

        return sslContext;
    }

    /**
     * Tries the string as a URL first. A plain path makes new URL throw MalformedURLException,
     * which is an IOException, so control falls through to opening it as a file. Only a failure of
     * the file attempt reaches the caller.
     */
    private static InputStream getInputStream(String pathToTrustStore) throws FileNotFoundException {
        try {
            LOGGER.debug("Try to load " + pathToTrustStore + " as URL ...");
            URL url = new URL(pathToTrustStore);
            InputStream inputStream = url.openConnection().getInputStream();
            LOGGER.debug("Loaded " + pathToTrustStore + " as URL.");
            return inputStream;
        } catch (IOException ex) {
            LOGGER.debug("Failed to load " + pathToTrustStore + " as URL.");
        }

        try {
            LOGGER.debug("Try to load " + pathToTrustStore + " as File ...");
            FileInputStream inputStream = new FileInputStream(pathToTrustStore);
            LOGGER.debug("Loaded " + pathToTrustStore + " as File.");
            return inputStream;
        } catch (FileNotFoundException e) {
            LOGGER.debug("Failed to load " + pathToTrustStore + " as File.");
            throw e;
        }
    }

    /**
     * Must run on the thread that will later call getDefault, because the context is stored per
     * thread.
     */
    public static void setSSLContext(SSLContext sslContext) {
        SSL_CONTEXT_THREAD_LOCAL.set(sslContext);
    }

    /**
     * Empties this thread's slot so that, on a reused pool thread, later work cannot pick up an
     * old context.
     */
    public static void removeSSLContext() {
        SSL_CONTEXT_THREAD_LOCAL.remove();
    }

    /**
     * @return the default DynamicSSLContextSocketFactory which uses the SSLContext set for the calling thread. If no
     *         SSLContext is set a non-working DynamicSSLContextSocketFactory gets returned.
     */
    public static SocketFactory getDefault() {
        // Each call builds a new factory. That factory keeps the delegate it got here, even if the
        // thread's context changes afterwards.
        SSLContext sslContext = SSL_CONTEXT_THREAD_LOCAL.get();
        if (sslContext != null) {
            return new DynamicSSLContextSocketFactory(sslContext.getSocketFactory());
        }
        LOGGER.error("Dynamic SSLContext not set on this thread");
        return new DynamicSSLContextSocketFactory(null);
    }

    private DynamicSSLContextSocketFactory(SSLSocketFactory sslSocketFactory) {
        _delegate = sslSocketFactory;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        // Fails before the null delegate is dereferenced, so a missing context surfaces as a
        // SocketException, which is an IOException callers already handle.
        throwSocketExceptionIfNoContext();
        return _delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        throwSocketExceptionIfNoContext();
        return _delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
        throwSocketExceptionIfNoContext();
        return _delegate.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        throwSocketExceptionIfNoContext();

        return _delegate.createSocket(address, port, localAddress, localPort);
    }

    /**
     * Layers TLS over an already connected socket. The autoClose flag is passed through, so the
     * delegate decides whether closing the TLS socket also closes the given one.
     */
    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        throwSocketExceptionIfNoContext();

        return _delegate.createSocket(socket, host, port, autoClose);
    }

    @Override
    public String[] getDefaultCipherSuites() {
        // Falls back to an empty array because these methods cannot throw a checked exception.
        if (_delegate != null) {
            return _delegate.getDefaultCipherSuites();
        }
        return new String[0];
    }

    @Override
    public String[] getSupportedCipherSuites() {
        if (_delegate != null) {
            return _delegate.getSupportedCipherSuites();
        }
        return new String[0];
    }

    private void throwSocketExceptionIfNoContext() throws SocketException {
        if (_delegate == null) {
            throw new SocketException("Dynamic SSLContext not set while getting default DynamicSSLSocketFactory");
        }
    }
}
