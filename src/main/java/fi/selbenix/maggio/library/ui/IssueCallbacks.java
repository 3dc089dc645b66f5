package fi.selbenix.maggio.library.ui;

import android.view.View;

/**
 * The activity that hosts the issue lists hears of the issue the user picks.
 */
public interface IssueCallbacks {
    /**
     * The picked cell's cover view comes along with the issue.
     */
    void onIssueSelected(IssueOpenMeta issueOpenMeta, View coverView);
}
