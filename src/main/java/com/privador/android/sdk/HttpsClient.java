/*
 * Performs blocking HTTPS GET and POST requests whose connections are limited to TLS 1.2. fetch
 * and post each open an HttpsURLConnection, set 10-second connect and read timeouts and install a
 * socket factory from configureTls. They then send the request and, only on status 200, read the
 * content type and the whole body into an HttpResponse through readBytes. On Android 4.4 and
 * earlier the factory is wrapped in TlsSocketFactory, which enables TLS 1.2 on every socket it
 * hands out. Network and TLS setup failures propagate to the caller as exceptions.
 */
package com.privador.android.sdk;

import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Helper class to perform http request using TLSv1.2 enforced
 */
final class HttpsClient {
    private final static String TAG = "bv";

    private final Logger logger = new Logger(HttpsClient.class);

    /**
     * Creates a fresh TLS 1.2 SSLContext for each connection, and init with three nulls uses the
     * platform's default key managers, trust managers and random source. This must run before the
     * request is sent, because the factory is only consulted when the connection connects.
     */
    private static void configureTls(HttpsURLConnection connection) throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext sslcontext = SSLContext.getInstance("TLSv1.2");
        sslcontext.init(null, null, null);
        connection.setSSLSocketFactory(
                // on API 19 and below the factory is wrapped so created sockets get TLSv1.2 enabled explicitly
                Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT ? new TlsSocketFactory(sslcontext.getSocketFactory()) :
                        sslcontext.getSocketFactory());
    }

    /**
     * Copies the stream into memory in chunks of up to 4096 bytes until read returns -1 at end of
     * stream. For example, a 10000-byte body read in full chunks arrives as 4096, 4096 and 1808
     * bytes. The caller's stream is not closed here.
     */
    private byte[] readBytes(InputStream inputStream) throws IOException {
        // this dynamically extends to take the bytes you read
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        try {
            // this is storage overwritten on each iteration with bytes
            byte[] buffer = new byte[4096];
            int n = 0;
            // we need to know how many bytes were read to write them to the
            // byteBuffer
            while ((n = inputStream.read(buffer)) > 0) {
                byteBuffer.write(buffer, 0, n);
            }
        }  finally {
            try {
                // Closing a ByteArrayOutputStream leaves its data intact, so toByteArray still
                // works afterwards, and a failure here is only logged.
                byteBuffer.close();
            } catch (Exception e) {
                logger.log("Failed to close ByteArrayOutputStream!", e);
            }
        }

        // and then we can return your byte array.
        return byteBuffer.toByteArray();
    }

    /**
     * Holds the result of one request. success is true only for status 200, and contentType and
     * body stay null for any other status, including other 2xx codes.
     */
    class HttpResponse {
        boolean success = false;
        int statusCode;
        String contentType;
        byte[] body;
    }

    HttpResponse fetch(String url) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        HttpResponse httpResponse = new HttpResponse();
        URL urlServer = new URL(url);
        HttpsURLConnection connection = (HttpsURLConnection) urlServer.openConnection();
        final int timeoutInMilis = 10000;
        connection.setConnectTimeout(timeoutInMilis);
        connection.setReadTimeout(timeoutInMilis);
        configureTls(connection);
        connection.setRequestMethod("GET");
        // getResponseCode sends the request and waits for the status line, so every setting above
        // has to come first.
        httpResponse.statusCode = connection.getResponseCode();
        if (httpResponse.statusCode == HttpsURLConnection.HTTP_OK) {
            httpResponse.success = true;
            httpResponse.contentType = connection.getHeaderField("Content-Type");
            httpResponse.body = readBytes(connection.getInputStream());
        }
        return httpResponse;
    }

    /**
     * Sends body encoded as UTF-8 with the given Content-Type header. The header and setDoOutput
     * have to be set before getOutputStream, because getting the stream opens the connection, and
     * request properties can't change after that.
     */
    HttpResponse post(String body, String url, String contentType) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        HttpResponse httpResponse = new HttpResponse();
        URL urlServer = new URL(url);
        HttpsURLConnection connection = (HttpsURLConnection) urlServer.openConnection();
        final int timeoutInMilis = 10000;
        connection.setConnectTimeout(timeoutInMilis);
        connection.setReadTimeout(timeoutInMilis);
        configureTls(connection);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);

        connection.setRequestProperty("Content-Type", contentType);
        OutputStream os = connection.getOutputStream();
        OutputStreamWriter osw = new OutputStreamWriter(os, StandardCharsets.UTF_8);
        osw.write(body);
        osw.flush();
        // Closing the writer flushes it and closes the underlying stream, which ends the request
        // body before the response code is read.
        osw.close();
        os.close();

        // A status other than 200 leaves success false, and the error body is not read.
        httpResponse.statusCode = connection.getResponseCode();
        if (httpResponse.statusCode == HttpsURLConnection.HTTP_OK) {
            httpResponse.success = true;
            httpResponse.contentType = connection.getHeaderField("Content-Type");
            httpResponse.body = readBytes(connection.getInputStream());
        }
        return httpResponse;
    }


    /**
     * Wraps another SSLSocketFactory so that every socket returned by each createSocket overload
     * has only TLS 1.2 enabled. Cipher suite queries pass straight through to the delegate.
     */
    static class TlsSocketFactory extends SSLSocketFactory {
        private final SSLSocketFactory delegate;
        private static final String[] protocols = new String[] {"TLSv1.2"};

        TlsSocketFactory(SSLSocketFactory base) {
            this.delegate = base;
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return enableTls(delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return enableTls(delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return enableTls(delegate.createSocket(host, port, localHost, localPort));
        }

        @Override
        public Socket createSocket(InetAddress host, int port, InetAddress localHost, int localPort) throws IOException {
            return enableTls(delegate.createSocket(host, port, localHost, localPort));
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            // Layers TLS over an already connected socket, and autoClose decides whether closing
            // the TLS socket also closes that one.
            return enableTls(delegate.createSocket(socket, host, port, autoClose));
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return delegate.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return delegate.getSupportedCipherSuites();
        }

        /**
         * Sockets that are not SSLSocket instances come back unchanged, and setEnabledProtocols
         * throws IllegalArgumentException if the platform does not support TLS 1.2.
         */
        private Socket enableTls(Socket socket) {
            if (socket instanceof SSLSocket) {
                ((SSLSocket) socket).setEnabledProtocols(protocols);
            }

            return socket;
        }
    }
}
