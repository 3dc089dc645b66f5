/*
 * Combines URL download metrics listening, a download queue and download creation in one abstract
 * type; subclasses must also accept an analytics logger.
 */
package fi.selbenix.ads.interfaces;

import fi.selbenix.ads.IAnalyticsLogger;
import fi.selbenix.richiekit.URLDownload;
import fi.selbenix.richiekit.interfaces.IUrlDownloadQueue;
import fi.selbenix.richiekit.interfaces.UrlDownloadFactory;

public abstract class IAppdataNetworking implements URLDownload.MetricsListener, IUrlDownloadQueue, UrlDownloadFactory {

    public abstract void setAnalyticsLogger(final IAnalyticsLogger aAnalyticsLogger);

}
