/*
 * Declares how download requests are built, keeping the response in memory or writing it to a
 * given file.
 */
package fi.selbenix.richiekit.interfaces;

import fi.selbenix.richiekit.URLDownload;

import java.io.File;
import java.net.URL;

public interface UrlDownloadFactory {
    public URLDownload downloadToMemory(URL url);
    public URLDownload downloadToFile(URL url, File outFile);
}
