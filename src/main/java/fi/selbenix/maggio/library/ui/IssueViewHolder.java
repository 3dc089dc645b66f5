/*
 * Caches a cover cell's image, title and progress views, each found once by id. It also remembers
 * the issue URI bound to the cell, which getIssueUri hands back later. setProgress turns a process
 * state and a max into the progress bar's visibility, mode and value.
 */
package fi.selbenix.maggio.library.ui;

import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.provider.LibraryContract;

/**
 * The views of an issue's cover cell: the cover, the title and the download progress.
 */
public class IssueViewHolder {
    private final ImageView mImageView;
    private final TextView mTitleView;
    private final ProgressBar mProgressBar;
    /**
     * Null until setIssueUri is called, and replaced each time the cell is bound to another issue.
     */
    private Uri mIssueUri;

    public IssueViewHolder(View itemView) {
        mImageView = itemView.findViewById(R.id.m_image);
        mTitleView = itemView.findViewById(R.id.m_name);
        mProgressBar = itemView.findViewById(R.id.m_progress);
    }

    public ImageView getImageView() {
        return mImageView;
    }

    public void setTitle(String title) {
        mTitleView.setText(title);
    }

    public void setIssueUri(Uri uri) {
        mIssueUri = uri;
    }

    public Uri getIssueUri() {
        return mIssueUri;
    }

    /**
     * Shows the progress while the issue downloads or completes, and hides it otherwise.
     */
    public void setProgress(int max, int value, String processState) {
        // Only the queued, downloading and completing states show the bar. Any other state hides
        // it, including a null state such as the one broadcast after a failure.
        boolean loading = LibraryContract.RemoteIssues.PROCESS_STATE_DOWNLOADING.equals(processState)
                || LibraryContract.RemoteIssues.PROCESS_STATE_QUEUED.equals(processState)
                || LibraryContract.RemoteIssues.PROCESS_STATE_COMPLETING.equals(processState);
        mProgressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        // A max of zero or less makes the bar indeterminate, and setMax then receives 0 instead of
        // a negative number.
        mProgressBar.setIndeterminate(max <= 0);
        mProgressBar.setMax(Math.max(max, 0));
        mProgressBar.setProgress(value);
    }
}
