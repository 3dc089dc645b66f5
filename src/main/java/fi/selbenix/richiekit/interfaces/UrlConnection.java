/*
 * Declares connection operations shaped like java.net.HttpURLConnection: set the method, timeouts
 * and headers, connect, then read the response code, headers and body.
 */
package fi.selbenix.richiekit.interfaces;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.util.Map;

public interface UrlConnection {
    public OutputStream getOutputStream() throws IOException;
    public void setDoOutput(boolean flag);
    public void setRequestMethod(String method) throws ProtocolException;
    public void setConnectTimeout(int timeoutMs);
    public void setReadTimeout(int timeoutMs);
    public void connect() throws IOException;
    public int getResponseCode() throws IOException;
    /**
     * Each header name maps to a single string, not to a list of values as in HttpURLConnection.
     */
    public Map<String, String> getHeaderFields();
    public InputStream getErrorStream();
    public InputStream getInputStream() throws IOException;
    public long getContentLength();
    public void disconnect();
    void setRequestProperty(String name, String value);

    String getHeaderField(String name);
}
