/*
 * Sends GET, form-encoded POST and multipart POST requests and folds every outcome into a result
 * map. Each public method builds its request, opens a connection with 15 s connect and read
 * timeouts, and hands it to execute. execute writes the body, reads the response only for status
 * 200 to 299, and always disconnects. Any IOException, including a refused connection or a
 * timeout, ends as an empty map, so callers tell success only by the presence of the body key. The
 * status code and any error body are not kept.
 */
package cn.xiaoneng.http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * HTTP over HttpURLConnection. Every call returns a map, never null: the response body under key
 * "10" when the server answered 2xx, and no "10" otherwise.
 */
public class NHttpUitls {

    private static final String BODY = "10";
    private static final int TIMEOUT_MS = 15000;
    /**
     * Written before every part and, with a trailing --, after the last one.
     */
    private static final String BOUNDARY = "----NHttpUitlsBoundary";

    /**
     * Created lazily by the synchronized getInstance. The class holds no other mutable state, so
     * one instance serves all callers.
     */
    private static NHttpUitls instance;

    private NHttpUitls() {
    }

    public static synchronized NHttpUitls getInstance() {
        if (instance == null) {
            instance = new NHttpUitls();
        }
        return instance;
    }

    public Map<String, String> doGet(String url) {
        return doGet(url, null);
    }

    /**
     * GET with the map's entries added as URL-encoded query parameters.
     */
    public Map<String, String> doGet(String url, Map<String, String> params) {
        String query = encode(params);
        if (!query.isEmpty()) {
            // For example, /a?x=1 with {y=2} becomes /a?x=1&y=2; when the url has no ?, the query
            // is joined with ? instead.
            url = url + (url.contains("?") ? "&" : "?") + query;
        }
        try {
            return execute(open(url, "GET"), null);
        } catch (IOException e) {
            return new HashMap<>();
        }
    }

    /**
     * POST with the map's entries as form fields; values are Strings or JSON objects, sent as text.
     */
    public Map<String, String> doPost(String url, Map<String, Object> params) {
        try {
            HttpURLConnection connection = open(url, "POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            Map<String, String> fields = new HashMap<>();
            if (params != null) {
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    // String.valueOf turns a JSON object into its text and a null value into the
                    // text null.
                    fields.put(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
            // An empty or null map still sends a POST, with an empty body.
            return execute(connection, encode(fields).getBytes("UTF-8"));
        } catch (IOException e) {
            return new HashMap<>();
        }
    }

    /**
     * POST as multipart/form-data: each file under its key, then the plain fields.
     */
    public Map<String, String> doPostFile(String url, Map<String, File> files, Map<String, String> params) {
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // The plain fields are written first, then one part per file. Every file is read whole
            // into memory before the connection is opened.
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
                            + "\"\r\n\r\n" + entry.getValue() + "\r\n").getBytes("UTF-8"));
                }
            }
            if (files != null) {
                for (Map.Entry<String, File> entry : files.entrySet()) {
                    File file = entry.getValue();
                    body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
                            + "\"; filename=\"" + file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
                            .getBytes("UTF-8"));
                    // A missing or unreadable file throws here, and the whole request ends as an
                    // empty map without any connection being made.
                    InputStream in = new FileInputStream(file);
                    try {
                        copy(in, body);
                    } finally {
                        in.close();
                    }
                    body.write("\r\n".getBytes("UTF-8"));
                }
            }
            // The closing delimiter ends the multipart body and is written even when both maps are
            // empty.
            body.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
            HttpURLConnection connection = open(url, "POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            return execute(connection, body.toByteArray());
        } catch (IOException e) {
            return new HashMap<>();
        }
    }

    private HttpURLConnection open(String url, String method) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        return connection;
    }

    private Map<String, String> execute(HttpURLConnection connection, byte[] body) throws IOException {
        Map<String, String> result = new HashMap<>();
        try {
            // GET passes a null body, so doOutput stays off and the GET method is kept.
            if (body != null) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }
            // getResponseCode sends the request and waits for the answer. A timeout or a refused
            // connection throws out to the caller's catch.
            int code = connection.getResponseCode();
            // A non-2xx response leaves the map empty and its body unread.
            if (code >= 200 && code < 300) {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    copy(in, bytes);
                } finally {
                    in.close();
                }
                result.put(BODY, bytes.toString("UTF-8"));
            }
        } finally {
            // Runs on success and on failure alike, so no connection is left open.
            connection.disconnect();
        }
        return result;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 8 KB chunks until read returns -1. It closes neither stream.
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    /**
     * Joins the entries as key=value pairs separated by &, with each side URL-encoded as UTF-8. A
     * null map gives an empty string, and {q=a b} gives q=a+b.
     */
    private static String encode(Map<String, String> params) {
        StringBuilder query = new StringBuilder();
        if (params == null) {
            return "";
        }
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (query.length() > 0) {
                    query.append('&');
                }
                query.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // Java guarantees UTF-8 support, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
        return query.toString();
    }
}
