/*
 * Builds IssueLoadContext objects for individual issues. The rule engine, ad manager, download
 * queue and file-system executor are passed once to the constructor. Every context this factory
 * creates shares those same four instances, while each call supplies the issue-specific URLs,
 * content lengths, versions, processing flags and directories.
 */
package fi.selbenix.maggio.reader.loading;

import fi.selbenix.ads.AdManager;
import fi.selbenix.maggio.reader.rendering.RuleEngine;
import fi.selbenix.richiekit.interfaces.IUrlDownloadQueue;

import java.io.File;
import java.net.URL;
import java.util.concurrent.Executor;

public class Factory {
    private RuleEngine mRuleEngine;
    private AdManager mAdManager;
    private IUrlDownloadQueue mDownloadQueue;
    private Executor mFileSystemExecutor;

    //------------------------------------------
    // Initializers
    //------------------------------------------

    public Factory(RuleEngine ruleEngine, AdManager adManager, IUrlDownloadQueue downloadQueue, Executor fileSystemExecutor) {
        mRuleEngine = ruleEngine;
        mAdManager = adManager;
        mDownloadQueue = downloadQueue;
        mFileSystemExecutor = fileSystemExecutor;
    }

    //------------------------------------------
    // Factory method
    //------------------------------------------

    public IssueLoadContext createIssueLoadContext(String issueID, URL archiveURL, long archiveDownloadContentLength, int archiveVersion, boolean archiveDataNeedsProcessing, URL metadataURL, long metadataDownloadContentLength, int metadataVersion, boolean metadataNeedsProcessing, File metadataXMLPath, File partialIssueJSONPath, File downloadDestinationDirectory,File extractionDirectory, File adsContainerDir) {
        // Each call returns a new context. The caller's per-issue arguments are forwarded in their
        // given order, and the four stored collaborators are placed at the start and end of
        // IssueLoadContext's argument list. Adding a shared dependency therefore means adding a
        // constructor parameter and field here, not changing this method's signature.
        return new IssueLoadContext(mRuleEngine, mAdManager, issueID, archiveURL, archiveDownloadContentLength, archiveVersion, archiveDataNeedsProcessing, metadataURL, metadataDownloadContentLength, metadataVersion, metadataNeedsProcessing, metadataXMLPath, partialIssueJSONPath, downloadDestinationDirectory, extractionDirectory, adsContainerDir, mDownloadQueue, mFileSystemExecutor);
    }
}
