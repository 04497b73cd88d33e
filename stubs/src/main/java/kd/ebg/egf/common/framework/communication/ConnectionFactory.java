/* Stand-in for the host platform, which is not to be had here. */
package kd.ebg.egf.common.framework.communication;

import com.google.common.io.CharStreams;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;

/** Where and how a request goes to the bank front end; send POSTs one body there. */
public class ConnectionFactory {
    private static final String GBK = "GBK";

    private String host;

    private int port;

    private String uri = "/";

    private final Map<String, String> httpHeaders = new LinkedHashMap<>();

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setHttpHeader(String name, String value) {
        httpHeaders.put(name, value);
    }

    /** POSTs the body as GBK to http://host:port plus the URI and returns the answer decoded as GBK. */
    public String send(String body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://" + host + ":" + port + uri).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            httpHeaders.forEach(connection::setRequestProperty);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(GBK));
            }
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new ReceiptException("bank front end answered HTTP " + status + " to " + uri);
            }
            try (Reader in = new InputStreamReader(connection.getInputStream(), GBK)) {
                return CharStreams.toString(in);
            }
        } catch (IOException e) {
            throw new ReceiptException(e);
        }
    }
}
