/*
 * Adapts a java.net HttpURLConnection to UrlConnection. Each call is forwarded unchanged, except
 * getHeaderFields, which flattens each header's value list into one string. HttpURLConnection
 * needs the request set up (method, timeouts, properties, output) before connect or before the
 * first response read; the response code, headers and streams are read after that, and disconnect
 * comes last.
 */
package fi.selbenix.richiekit;

import fi.selbenix.richiekit.interfaces.UrlConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * UrlConnection over a java.net HttpURLConnection.
 */
class HttpUrlConnection implements UrlConnection {

    /**
     * All request and response state lives in this wrapped connection.
     */
    private final HttpURLConnection mConnection;

    HttpUrlConnection(HttpURLConnection connection) {
        mConnection = connection;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        // HttpURLConnection throws ProtocolException here unless setDoOutput(true) was called
        // first.
        return mConnection.getOutputStream();
    }

    @Override
    public void setDoOutput(boolean flag) {
        mConnection.setDoOutput(flag);
    }

    @Override
    public void setRequestMethod(String method) throws ProtocolException {
        // Throws ProtocolException for an unknown method or when the connection is already
        // connected.
        mConnection.setRequestMethod(method);
    }

    @Override
    public void setConnectTimeout(int timeoutMs) {
        mConnection.setConnectTimeout(timeoutMs);
    }

    @Override
    public void setReadTimeout(int timeoutMs) {
        mConnection.setReadTimeout(timeoutMs);
    }

    @Override
    public void connect() throws IOException {
        mConnection.connect();
    }

    @Override
    public int getResponseCode() throws IOException {
        // Connects implicitly if needed; returns −1 when the response isn't valid HTTP.
        return mConnection.getResponseCode();
    }

    /**
     * Joins the values of a repeated header with ", ". The status line stays under the null key.
     */
    @Override
    public Map<String, String> getHeaderFields() {
        // HashMap accepts the null key that holds the status line.
        Map<String, String> headers = new HashMap<>();
        for (Map.Entry<String, List<String>> entry : mConnection.getHeaderFields().entrySet()) {
            StringBuilder value = new StringBuilder();
            for (String part : entry.getValue()) {
                // The separator goes only between values, so ["a", "b"] becomes "a, b".
                if (value.length() > 0) {
                    value.append(", ");
                }
                value.append(part);
            }
            headers.put(entry.getKey(), value.toString());
        }
        return headers;
    }

    @Override
    public InputStream getErrorStream() {
        // Non-null only after a failed response that has a body.
        return mConnection.getErrorStream();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return mConnection.getInputStream();
    }

    @Override
    public long getContentLength() {
        // Gives −1 when the length is unknown; the long result covers bodies over 2 GB.
        return mConnection.getContentLengthLong();
    }

    @Override
    public void disconnect() {
        mConnection.disconnect();
    }

    @Override
    public void setRequestProperty(String name, String value) {
        mConnection.setRequestProperty(name, value);
    }

    @Override
    public String getHeaderField(String name) {
        // Unlike getHeaderFields, a repeated header gives only its last value here.
        return mConnection.getHeaderField(name);
    }
}
