package fi.selbenix.maggio.library.ui.view;

import android.net.Uri;

import fi.selbenix.maggio.library.ui.IssueViewHolder;

/**
 * Finds the visible cell of an issue.
 */
public interface IssueViewHolderProvider {
    /**
     * @return the holder of the issue's visible cell, or null if it isn't shown
     */
    IssueViewHolder getIssueViewHolder(Uri issueUri);
}
