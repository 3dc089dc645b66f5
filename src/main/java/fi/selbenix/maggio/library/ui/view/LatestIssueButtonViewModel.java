package fi.selbenix.maggio.library.ui.view;

import android.view.View;

/**
 * One action button of a latest-issue card; type 1 is drawn in the special style.
 */
public class LatestIssueButtonViewModel {
    /**
     * LatestIssueViewInteractor makes its button with type 1.
     */
    public final int buttonType;
    public final String title;
    /**
     * Run when the button is tapped.
     */
    public final View.OnClickListener action;

    public LatestIssueButtonViewModel(int buttonType, String title, View.OnClickListener action) {
        this.buttonType = buttonType;
        this.title = title;
        this.action = action;
    }
}
