package fi.selbenix.richiekit.interfaces;

import java.io.IOException;
import java.net.URL;

/**
 * Opens the connection for a URL, so that URLDownload's transport can be swapped.
 */
public interface UrlConnectionProvider {
    /**
     * This may throw IOException when the connection can't be opened.
     */
    public UrlConnection getConnection(URL url) throws IOException;
}
