/*
 * Carries out the settings page's actions for its activity. Restoring purchases creates a
 * ProductDetailManager on first use, and its ViewModel reports back to this helper through the
 * ViewModel.Events callbacks. A restore or purchase result starts an issue sync carrying the
 * purchase details, and errors appear as toasts. The owner must call onDestroy to unbind the
 * manager. Signing in is handed to the activity, which must implement SignInCallbacks.
 */
package fi.selbenix.maggio.library.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.widget.Toast;

import fi.selbenix.maggio.library.Librarian;
import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.billing.ProductDetailActivity;
import fi.selbenix.maggio.library.billing.viewmodel.ButtonViewModel;
import fi.selbenix.maggio.library.billing.viewmodel.ProductDetailManager;
import fi.selbenix.maggio.library.billing.viewmodel.StringProvider;
import fi.selbenix.maggio.library.billing.viewmodel.ViewModel;
import fi.selbenix.maggio.library.preview.ui.AccountPickerActivity;
import fi.selbenix.maggio.library.util.LocaleContext;
import fi.selbenix.maggio.library.util.LocaleContextHolder;

import java.util.List;

/**
 * The actions of the settings page: restore purchases, sign in, sign out and switch accounts.
 */
public class SettingsPageHelper implements ViewModel.Events {

    private final Activity mActivity;
    private final LocaleContext mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();
    /**
     * Created on the first restore and reused by later ones until onDestroy unbinds it.
     */
    private ProductDetailManager mProductDetailManager;

    public SettingsPageHelper(Activity activity) {
        mActivity = activity;
    }

    public void onDestroy() {
        // Null when no restore was ever started, so there is nothing to unbind.
        if (mProductDetailManager != null) {
            mProductDetailManager.unbind(mActivity);
            // Cleared so that a later restore builds and binds a new manager.
            mProductDetailManager = null;
        }
    }

    /**
     * Reads the user's purchases from the store and syncs the issues with them.
     */
    public void doRestorePurchases() {
        if (mProductDetailManager == null) {
            // The view model's events are delivered back to this helper.
            mProductDetailManager = new ProductDetailManager(mActivity, null, null, null,
                    new ViewModel(new StringProvider(mLocaleContext, null, null, null, null, 0), false, this));
        }
        mProductDetailManager.restore();
    }

    /**
     * Forgets the user's sign-in and syncs the issues without it.
     */
    public void doSignOut(UserProfile userProfile) {
        userProfile.setTokenAuthorization(null);
        userProfile.setBasicAuthorization(null);
        userProfile.setUserName(null);
        userProfile.setIssuesETag(null);
        // The ETag belongs to the issue list fetched while signed in, so it is cleared along with
        // the credentials before the profile reapplies its config and the sync runs.
        userProfile.onAppConfigUpdated();
        Librarian.syncIssues(mActivity, null, Bundle.EMPTY, true);
    }

    /**
     * Casts the activity to SignInCallbacks; an activity that doesn't implement it throws
     * ClassCastException.
     */
    public void doSignIn() {
        ((SignInCallbacks) mActivity).onSignIn(null);
    }

    public void doSwitchAccounts() {
        mActivity.startActivity(new Intent(mActivity, AccountPickerActivity.class));
    }

    @Override
    public void onInitialLayout(String title, String description, String purchasesDescription, List<ButtonViewModel> buttonViewModels) {
    }

    @Override
    public void onPurchase(@NonNull String details) {
        // A purchase is handled like a restore: both sync with the details and show the restore
        // message.
        onRestore(details);
    }

    @Override
    public void onRestore(@NonNull String details) {
        Bundle extras = new Bundle();
        // The sync extras carry the store's purchase details under the key the product screen
        // uses.
        extras.putString(ProductDetailActivity.KEY_PURCHASE_DETAILS, details);
        Librarian.syncIssues(mActivity, null, extras, true);
        Toast.makeText(mActivity, mLocaleContext.getString(R.string.ui_restore_successful), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onBusy(boolean isBusy) {
    }

    @Override
    public void onNonFatalError(@NonNull String message) {
        Toast.makeText(mActivity, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onFatalError(@NonNull String message) {
        // Fatal errors are shown the same way as non-fatal ones, as a long toast.
        onNonFatalError(message);
    }
}
