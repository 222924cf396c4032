package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Fetches text and streams. A path starting with "/" is read from the application's resources,
 * an http URL through the MIDP connector.
 */
public final class HttpClient {

    private String user = "";
    private String password = "";

    /** HTTP basic credentials sent with each request; an empty user sends none. */
    public void setCredentials(String user, String password) {
        this.user = user == null ? "" : user;
        this.password = password == null ? "" : password;
    }

    /**
     * Fetches the URL and returns its text, or null when the reply is empty. The listener, if any,
     * is given the text.
     */
    public String request(String url, HttpListener listener) throws IOException {
        InputStream in;
        HttpConnection connection = null;
        if (url.startsWith("/")) {
            in = openStream(url);
            if (in == null) {
                throw new IOException("Not found: " + url);
            }
        } else {
            connection = connect(url);
            if (user.length() > 0) {
                connection.setRequestProperty("Authorization", "Basic " + base64((user + ":" + password).getBytes("UTF-8")));
            }
            if (connection.getResponseCode() >= 400) {
                String message = connection.getResponseCode() + " " + connection.getResponseMessage();
                connection.close();
                throw new IOException(message);
            }
            in = connection.openInputStream();
        }
        String text;
        try {
            text = new String(readAll(in), "UTF-8");
        } finally {
            in.close();
            if (connection != null) {
                connection.close();
            }
        }
        if (text.length() == 0) {
            return null;
        }
        if (listener != null) {
            listener.onResponse(text);
        }
        return text;
    }

    /**
     * A stream of the resource or http URL, or null when there is nothing there (a missing
     * resource, HTTP 404); other failures throw.
     */
    public static InputStream openStream(String url) throws IOException {
        if (url.startsWith("/")) {
            return HttpClient.class.getResourceAsStream(url);
        }
        HttpConnection connection = connect(url);
        int status = connection.getResponseCode();
        if (status == HttpConnection.HTTP_NOT_FOUND || status >= 400) {
            connection.close();
            if (status == HttpConnection.HTTP_NOT_FOUND) {
                return null;
            }
            throw new IOException(status + " " + url);
        }
        return connection.openInputStream();
    }

    /** Opens the http URL with each space in it sent as %20. */
    static HttpConnection connect(String url) throws IOException {
        return (HttpConnection) Connector.open(StringUtil.replace(url, " ", "%20"));
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    static String base64(byte[] data) {
        String digits = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < data.length; i += 3) {
            int n = (data[i] & 0xFF) << 16 | (i + 1 < data.length ? (data[i + 1] & 0xFF) << 8 : 0)
                    | (i + 2 < data.length ? data[i + 2] & 0xFF : 0);
            out.append(digits.charAt(n >> 18 & 63)).append(digits.charAt(n >> 12 & 63));
            out.append(i + 1 < data.length ? digits.charAt(n >> 6 & 63) : '=');
            out.append(i + 2 < data.length ? digits.charAt(n & 63) : '=');
        }
        return out.toString();
    }
}
