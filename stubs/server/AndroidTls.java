// Stand-in for what Android's TLS gives the app and the JVM under Robolectric does not: sessions
// that answer getPeerCertificateChain (names in RFC 2253 form) and a default host name verifier
// that checks the certificate's names. ServerStandIn.start() installs it.
package server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.security.cert.CertificateException;

import okhttp3.internal.tls.OkHostnameVerifier;

/**
 * install makes a wrapping SSLContext the process-wide default; its Spi hands every call to the
 * JDK default context, but wraps each client socket so that asking the socket's session for
 * getPeerCertificateChain turns the JDK peer certificates into LegacyCertificate objects.
 */
final class AndroidTls {
    private AndroidTls() {
    }

    /** Makes the default socket factory hand out such sockets, and OkHttp's verifier the default one. */
    static void install() throws NoSuchAlgorithmException {
        SSLContext jdk = SSLContext.getInstance("Default");
        SSLContext android = new SSLContext(new Spi(jdk), jdk.getProvider(), "Default") {
        };
        SSLContext.setDefault(android);
        HttpsURLConnection.setDefaultSSLSocketFactory(android.getSocketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier(OkHostnameVerifier.INSTANCE);
    }

    private static final class Spi extends SSLContextSpi {
        private final SSLContext jdk;

        Spi(SSLContext jdk) {
            this.jdk = jdk;
        }

        @Override
        protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom sr) throws KeyManagementException {
            jdk.init(km, tm, sr);
        }

        @Override
        protected SSLSocketFactory engineGetSocketFactory() {
            return new Factory(jdk.getSocketFactory());
        }

        /**
         * Server socket factories and engines come straight from the JDK unwrapped, so their
         * sessions do not get the getPeerCertificateChain conversion that client sockets get,
         * whereas Android's sessions answer it for engines too.
         */
        @Override
        protected SSLServerSocketFactory engineGetServerSocketFactory() {
            return jdk.getServerSocketFactory();
        }

        @Override
        protected SSLEngine engineCreateSSLEngine() {
            return jdk.createSSLEngine();
        }

        @Override
        protected SSLEngine engineCreateSSLEngine(String host, int port) {
            return jdk.createSSLEngine(host, port);
        }

        @Override
        protected SSLSessionContext engineGetServerSessionContext() {
            return jdk.getServerSessionContext();
        }

        @Override
        protected SSLSessionContext engineGetClientSessionContext() {
            return jdk.getClientSessionContext();
        }
    }

    private static final class Factory extends SSLSocketFactory {
        private final SSLSocketFactory jdk;

        Factory(SSLSocketFactory jdk) {
            this.jdk = jdk;
        }

        @Override
        public Socket createSocket() throws IOException {
            return new AndroidSocket((SSLSocket) jdk.createSocket());
        }

        @Override
        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            return new AndroidSocket((SSLSocket) jdk.createSocket(s, host, port, autoClose));
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return new AndroidSocket((SSLSocket) jdk.createSocket(host, port));
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return new AndroidSocket((SSLSocket) jdk.createSocket(host, port, localHost, localPort));
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return new AndroidSocket((SSLSocket) jdk.createSocket(host, port));
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return new AndroidSocket((SSLSocket) jdk.createSocket(address, port, localAddress, localPort));
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return jdk.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return jdk.getSupportedCipherSuites();
        }
    }

    /** The JDK's socket, whose session also answers getPeerCertificateChain. */
    private static final class AndroidSocket extends SSLSocket {
        private final SSLSocket jdk;

        AndroidSocket(SSLSocket jdk) {
            this.jdk = jdk;
        }

        /**
         * Only the methods overridden here reach the JDK socket; others, such as
         * getHandshakeSession and getApplicationProtocol, fall to SSLSocket's defaults, which
         * throw UnsupportedOperationException, while Android's sockets answer them.
         */
        @Override
        public SSLSession getSession() {
            SSLSession session = jdk.getSession();
            return (SSLSession) Proxy.newProxyInstance(SSLSession.class.getClassLoader(), new Class<?>[]{SSLSession.class},
                    (proxy, method, args) -> {
                        if (method.getName().equals("getPeerCertificateChain")) {
                            Certificate[] peers = session.getPeerCertificates();
                            javax.security.cert.X509Certificate[] chain = new javax.security.cert.X509Certificate[peers.length];
                            for (int i = 0; i < peers.length; i++) {
                                chain[i] = new LegacyCertificate((X509Certificate) peers[i]);
                            }
                            return chain;
                        }
                        try {
                            return method.invoke(session, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    });
        }

        @Override
        public void connect(SocketAddress endpoint, int timeout) throws IOException {
            jdk.connect(endpoint, timeout);
        }

        @Override
        public void connect(SocketAddress endpoint) throws IOException {
            jdk.connect(endpoint);
        }

        @Override
        public InputStream getInputStream() throws IOException {
            return jdk.getInputStream();
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            return jdk.getOutputStream();
        }

        @Override
        public void setSoTimeout(int timeout) throws SocketException {
            jdk.setSoTimeout(timeout);
        }

        @Override
        public int getSoTimeout() throws SocketException {
            return jdk.getSoTimeout();
        }

        @Override
        public void setTcpNoDelay(boolean on) throws SocketException {
            jdk.setTcpNoDelay(on);
        }

        @Override
        public InetAddress getInetAddress() {
            return jdk.getInetAddress();
        }

        @Override
        public int getPort() {
            return jdk.getPort();
        }

        @Override
        public int getLocalPort() {
            return jdk.getLocalPort();
        }

        @Override
        public boolean isConnected() {
            return jdk.isConnected();
        }

        @Override
        public boolean isClosed() {
            return jdk.isClosed();
        }

        @Override
        public void shutdownInput() throws IOException {
            jdk.shutdownInput();
        }

        @Override
        public void shutdownOutput() throws IOException {
            jdk.shutdownOutput();
        }

        @Override
        public void close() throws IOException {
            jdk.close();
        }

        @Override
        public SSLParameters getSSLParameters() {
            return jdk.getSSLParameters();
        }

        @Override
        public void setSSLParameters(SSLParameters params) {
            jdk.setSSLParameters(params);
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return jdk.getSupportedCipherSuites();
        }

        @Override
        public String[] getEnabledCipherSuites() {
            return jdk.getEnabledCipherSuites();
        }

        @Override
        public void setEnabledCipherSuites(String[] suites) {
            jdk.setEnabledCipherSuites(suites);
        }

        @Override
        public String[] getSupportedProtocols() {
            return jdk.getSupportedProtocols();
        }

        @Override
        public String[] getEnabledProtocols() {
            return jdk.getEnabledProtocols();
        }

        @Override
        public void setEnabledProtocols(String[] protocols) {
            jdk.setEnabledProtocols(protocols);
        }

        @Override
        public void addHandshakeCompletedListener(HandshakeCompletedListener listener) {
            jdk.addHandshakeCompletedListener(listener);
        }

        @Override
        public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {
            jdk.removeHandshakeCompletedListener(listener);
        }

        @Override
        public void startHandshake() throws IOException {
            jdk.startHandshake();
        }

        @Override
        public void setUseClientMode(boolean mode) {
            jdk.setUseClientMode(mode);
        }

        @Override
        public boolean getUseClientMode() {
            return jdk.getUseClientMode();
        }

        @Override
        public void setNeedClientAuth(boolean need) {
            jdk.setNeedClientAuth(need);
        }

        @Override
        public boolean getNeedClientAuth() {
            return jdk.getNeedClientAuth();
        }

        @Override
        public void setWantClientAuth(boolean want) {
            jdk.setWantClientAuth(want);
        }

        @Override
        public boolean getWantClientAuth() {
            return jdk.getWantClientAuth();
        }

        @Override
        public void setEnableSessionCreation(boolean flag) {
            jdk.setEnableSessionCreation(flag);
        }

        @Override
        public boolean getEnableSessionCreation() {
            return jdk.getEnableSessionCreation();
        }
    }

    /** A peer certificate in the legacy javax.security.cert form, its names as Android gives them. */
    private static final class LegacyCertificate extends javax.security.cert.X509Certificate {
        private final X509Certificate certificate;

        LegacyCertificate(X509Certificate certificate) {
            this.certificate = certificate;
        }

        @Override
        public Principal getIssuerDN() {
            return certificate.getIssuerX500Principal();
        }

        @Override
        public Principal getSubjectDN() {
            return certificate.getSubjectX500Principal();
        }

        @Override
        public void checkValidity() throws javax.security.cert.CertificateExpiredException, javax.security.cert.CertificateNotYetValidException {
            checkValidity(new Date());
        }

        @Override
        public void checkValidity(Date date) throws javax.security.cert.CertificateExpiredException, javax.security.cert.CertificateNotYetValidException {
            if (date.before(certificate.getNotBefore())) {
                throw new javax.security.cert.CertificateNotYetValidException();
            }
            if (date.after(certificate.getNotAfter())) {
                throw new javax.security.cert.CertificateExpiredException();
            }
        }

        @Override
        public int getVersion() {
            return certificate.getVersion() - 1;
        }

        @Override
        public BigInteger getSerialNumber() {
            return certificate.getSerialNumber();
        }

        @Override
        public Date getNotBefore() {
            return certificate.getNotBefore();
        }

        @Override
        public Date getNotAfter() {
            return certificate.getNotAfter();
        }

        @Override
        public String getSigAlgName() {
            return certificate.getSigAlgName();
        }

        @Override
        public String getSigAlgOID() {
            return certificate.getSigAlgOID();
        }

        @Override
        public byte[] getSigAlgParams() {
            return certificate.getSigAlgParams();
        }

        @Override
        public byte[] getEncoded() throws javax.security.cert.CertificateEncodingException {
            try {
                return certificate.getEncoded();
            } catch (CertificateEncodingException e) {
                throw new javax.security.cert.CertificateEncodingException(e.getMessage());
            }
        }

        @Override
        public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
                java.security.NoSuchProviderException, java.security.SignatureException {
            try {
                certificate.verify(key);
            } catch (java.security.cert.CertificateException e) {
                throw new CertificateException(e.getMessage());
            }
        }

        @Override
        public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException,
                InvalidKeyException, java.security.NoSuchProviderException, java.security.SignatureException {
            try {
                certificate.verify(key, sigProvider);
            } catch (java.security.cert.CertificateException e) {
                throw new CertificateException(e.getMessage());
            }
        }

        @Override
        public String toString() {
            return certificate.toString();
        }

        @Override
        public PublicKey getPublicKey() {
            return certificate.getPublicKey();
        }
    }
}
