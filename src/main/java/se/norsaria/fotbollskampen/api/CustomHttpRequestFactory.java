package se.norsaria.fotbollskampen.api;

import android.content.Context;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;

/**
 * Request factory for the API client. It sends through Apache HttpClient, which can send PATCH
 * (HttpURLConnection cannot). HTTPS host names are checked with the given verifier.
 */
public class CustomHttpRequestFactory extends HttpComponentsClientHttpRequestFactory {

    public CustomHttpRequestFactory(HostnameVerifier verifier, Context context) {
        super(createHttpClient(verifier));
    }

    /**
     * The socket factories are given here because HttpClient's own default HTTPS factory needs
     * org.apache.http.conn.ssl classes that Android holds in an older form.
     */
    static HttpClient createHttpClient(HostnameVerifier verifier) {
        Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                .register("https", new VerifyingSocketFactory(verifier))
                .build();
        return HttpClientBuilder.create()
                .setConnectionManager(new PoolingHttpClientConnectionManager(registry))
                .build();
    }

    /**
     * TLS over the platform's default SSL socket factory. After the handshake the verifier has to
     * accept the host name, otherwise the socket is closed and the request fails.
     */
    static class VerifyingSocketFactory implements LayeredConnectionSocketFactory {
        private final HostnameVerifier verifier;

        VerifyingSocketFactory(HostnameVerifier verifier) {
            this.verifier = verifier;
        }

        @Override
        public Socket createSocket(HttpContext context) throws IOException {
            return new Socket();
        }

        @Override
        public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
                                    InetSocketAddress localAddress, HttpContext context) throws IOException {
            Socket sock = socket != null ? socket : createSocket(context);
            if (localAddress != null) {
                sock.bind(localAddress);
            }
            sock.connect(remoteAddress, connectTimeout);
            return createLayeredSocket(sock, host.getHostName(), remoteAddress.getPort(), context);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
            SSLSocket sslSocket = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, target, port, true);
            sslSocket.startHandshake();
            if (!verifier.verify(target, sslSocket.getSession())) {
                sslSocket.close();
                throw new SSLPeerUnverifiedException("Host name '" + target + "' does not match the certificate");
            }
            return sslSocket;
        }
    }
}
