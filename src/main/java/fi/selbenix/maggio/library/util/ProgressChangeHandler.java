/*
 * Carries download progress from a sender to the issue's cell on screen. createProgressIntent
 * builds an intent under ACTION_ISSUE_PROGRESS with the issue URI, maximum, progress and state,
 * and an instance registered with getProgressFilter reads those extras back in onReceive and asks
 * its provider for the issue's view holder. Action and extra names take the deployment's prefixes,
 * so sender and receiver only match when both use the same deployment configuration.
 */
package fi.selbenix.maggio.library.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import fi.selbenix.maggio.library.LibraryDeployment;
import fi.selbenix.maggio.library.ui.IssueViewHolder;
import fi.selbenix.maggio.library.ui.view.IssueViewHolderProvider;

/**
 * Shows an issue's download progress, broadcast locally by the download service, in the issue's
 * visible cell.
 */
public class ProgressChangeHandler extends BroadcastReceiver {

    public static final String ACTION_ISSUE_PROGRESS = LibraryDeployment.INSTANCE.getActionPrefix() + "ISSUE_PROGRESS";
    public static final String EXTRA_ISSUE_URI = LibraryDeployment.INSTANCE.getExtraPrefix() + "ISSUE_URI";
    public static final String EXTRA_MAX = LibraryDeployment.INSTANCE.getExtraPrefix() + "MAX";
    public static final String EXTRA_PROGRESS = LibraryDeployment.INSTANCE.getExtraPrefix() + "PROGRESS";
    public static final String EXTRA_STATE = LibraryDeployment.INSTANCE.getExtraPrefix() + "STATE";

    private final IssueViewHolderProvider mProvider;

    public ProgressChangeHandler(IssueViewHolderProvider provider) {
        mProvider = provider;
    }

    public static IntentFilter getProgressFilter() {
        return new IntentFilter(ACTION_ISSUE_PROGRESS);
    }

    public static Intent createProgressIntent(Uri issueUri, int max, int progress, String state) {
        return new Intent(ACTION_ISSUE_PROGRESS)
                .putExtra(EXTRA_ISSUE_URI, issueUri)
                .putExtra(EXTRA_MAX, max)
                .putExtra(EXTRA_PROGRESS, progress)
                .putExtra(EXTRA_STATE, state);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Uri issueUri = intent.getParcelableExtra(EXTRA_ISSUE_URI);
        // A missing URI, or an issue for which the provider has no view holder, drops the update.
        IssueViewHolder holder = issueUri != null ? mProvider.getIssueViewHolder(issueUri) : null;
        if (holder != null) {
            // Absent numbers read as 0, so an intent without them shows 0 of 0.
            holder.setProgress(intent.getIntExtra(EXTRA_MAX, 0), intent.getIntExtra(EXTRA_PROGRESS, 0),
                    intent.getStringExtra(EXTRA_STATE));
        }
    }
}
