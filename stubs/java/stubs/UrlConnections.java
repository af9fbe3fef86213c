// Part of the Robolectric host, not of the app: on Android, URL.openConnection() is backed by
// OkHttp, while the JVM's own HttpURLConnection hands a chunked body out in pieces of at most
// 32 bytes. VProxyService reads each long-poll message in one read, as it can on Android, so the
// host opens http and https URL connections through OkHttp too.
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.cert.Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

final class UrlConnections {

    private static boolean installed;

    static synchronized void install() {
        if (!installed) {
            final OkHttpClient client = new OkHttpClient.Builder().readTimeout(0, TimeUnit.MILLISECONDS).build();
            URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("http") && !protocol.equals("https") ? null
                    : new URLStreamHandler() {
                        @Override
                        protected URLConnection openConnection(URL url) {
                            return new Connection(url, client);
                        }
                    });
            installed = true;
        }
    }

    /** A GET through OkHttp, with just what VProxyService uses of a connection. */
    private static final class Connection extends HttpsURLConnection {
        private final OkHttpClient client;
        private volatile Call call;
        private Response response;

        Connection(URL url, OkHttpClient client) {
            super(url);
            this.client = client;
        }

        @Override
        public void connect() throws IOException {
            if (response == null) {
                call = client.newCall(new Request.Builder().url(url).build());
                response = call.execute();
                connected = true;
            }
        }

        @Override
        public InputStream getInputStream() throws IOException {
            connect();
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " from " + url);
            }
            return response.body().byteStream();
        }

        @Override
        public void disconnect() {
            // as on Android, the connection's socket closes, so a read on another thread ends
            if (call != null) {
                call.cancel();
            }
        }

        @Override
        public boolean usingProxy() {
            return false;
        }

        @Override
        public String getCipherSuite() {
            return null;
        }

        @Override
        public Certificate[] getLocalCertificates() {
            return null;
        }

        @Override
        public Certificate[] getServerCertificates() {
            return null;
        }
    }
}
