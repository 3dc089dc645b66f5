/*
 * Chooses the action button of a latest-issue card. setIssue picks at most one button from the
 * issue's fields and the user's profile, then pushes a new button view model to the listener. The
 * button and defaultActionClick both pass the stored issue to the LatestIssuesView listener.
 */
package fi.selbenix.maggio.library.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.loader.IssueLoadInfo;
import fi.selbenix.maggio.library.util.LocaleContextHolder;

/**
 * The presenter of a latest-issue card: from the issue and the user it makes the card's action
 * button (read, buy or sign in), each of which opens the issue the way a tap on its cover does.
 */
public class LatestIssueViewInteractor {

    public interface LatestIssueViewInteractorViewModelListener {
        void onViewModelUpdate(LatestIssueButtonsViewModel vm);
    }

    private final UserProfile mUserProfile;
    private final LatestIssuesView.Listener mListener;
    private LatestIssueViewInteractorViewModelListener mViewModelListener;
    /**
     * The last issue given to setIssue; it stays null until the first call.
     */
    private IssueLoadInfo mIssue;

    public LatestIssueViewInteractor(Context context, LatestIssuesView.Listener listener) {
        mUserProfile = UserProfile.newInstance(context);
        mListener = listener;
    }

    public void setViewModelListener(LatestIssueViewInteractorViewModelListener listener) {
        mViewModelListener = listener;
    }

    public void setIssue(IssueLoadInfo issue) {
        mIssue = issue;
        LatestIssueButtonsViewModel viewModel = new LatestIssueButtonsViewModel();
        // 0 means no button is shown.
        int title = 0;
        // The checks run in order. Read wins whenever an encryption IV is present, even if the
        // issue can also be bought. Buy needs in-app purchases enabled and at least one product
        // id. Sign in needs login enabled and a signed-out user. For example, no IV, purchases
        // disabled, login enabled and signed out gives Sign in.
        if (!TextUtils.isEmpty(issue.encryptionIV)) {
            title = R.string.ui_read_button_title;
        } else if (mUserProfile.isIapEnabled() && (issue.singleProductId != null || issue.bundleProductId != null
                || issue.subscriptionProductIds != null)) {
            title = R.string.ui_buy_button_title;
        } else if (mUserProfile.isUserLoginEnabled() && !mUserProfile.isAuthenticated()) {
            title = R.string.ui_sign_in_button_title;
        }
        if (title != 0) {
            // Type 1 gives the button the special style.
            viewModel.buttons.add(new LatestIssueButtonViewModel(1, LocaleContextHolder.INSTANCE.getLocaleContext().getString(title),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            defaultActionClick();
                        }
                    }));
        }
        // A listener set after setIssue doesn't get this model until setIssue is called again.
        if (mViewModelListener != null) {
            mViewModelListener.onViewModelUpdate(viewModel);
        }
    }

    public void defaultActionClick() {
        if (mIssue != null) {
            // The null second argument is passed on to the listener unchanged.
            mListener.onIssueClicked(mIssue, null);
        }
    }
}
