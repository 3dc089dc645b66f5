/*
 * Builds the settings screen by inflating its layout, setting localized labels, and handing the
 * view to a nested Controller that shows or hides the purchases, sign-in and account cards from
 * the user profile. The Controller attaches itself as click listener to every touchable view and
 * dispatches clicks by view id to SettingsPageHelper actions. It re-applies card visibility and
 * button styling on creation, on each resume, and whenever the profile reports an app config
 * update. A new UserProfile and Controller are made each time the view is created, and the
 * fragment calls the Controller's onDestroy both when replacing it and when the fragment itself is
 * destroyed.
 */
package fi.selbenix.maggio.library.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import fi.selbenix.maggio.library.LibraryDeployment;
import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.preview.model.Account;
import fi.selbenix.maggio.library.ui.config.ColorsConfiguration;
import fi.selbenix.maggio.library.ui.config.UIConfiguration;
import fi.selbenix.maggio.library.util.LocaleContext;
import fi.selbenix.maggio.library.util.LocaleContextHolder;
import fi.selbenix.maggio.library.util.UiStringHelper;
import fi.selbenix.richiekit.Log;

import java.util.List;

import org.json.JSONException;

public class SettingsPageFragment extends Fragment {

    /**
     * Taken from the holder singleton when the fragment is constructed, and passed to each
     * Controller so both use the same strings.
     */
    private final LocaleContext mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();

    private UserProfile mUserProfile;
    private Controller mController;

    public static SettingsPageFragment newInstance() {
        return new SettingsPageFragment();
    }

    public SettingsPageFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.m_fragment_settings_page, container, false);

        // A fresh profile is read for every new view; translate below uses it for the sign-in
        // title and the Controller keeps it for its visibility checks.
        mUserProfile = UserProfile.newInstance(getActivity());
        // The previous view's Controller is released before it is replaced.
        if (mController != null) {
            mController.onDestroy();
        }
        // The constructor throws if the view or activity is null or a required card is missing
        // from the layout, and it configures the cards at once, so the page is correct before the
        // first onResume.
        mController = new Controller(view, getActivity(), mLocaleContext, mUserProfile);

        // The Controller only writes the account title and visibilities, while translate writes
        // the other static labels, so the order of these two calls does not change any text.
        translate(view);

        return view;
    }

    @Override
    public void onResume() {
        // mController is assigned in onCreateView, which the fragment lifecycle runs before
        // onResume whenever the fragment has a view.
        super.onResume();
        // A sign-in made on another screen changes no app config, so the page shows the profile
        // again whenever it comes back.
        mController.configureSubviews();
    }

    @Override
    public void onDestroy() {
        if (mController != null) {
            mController.onDestroy();
        }

        super.onDestroy();
    }

    private void translate(View view) {
        ((TextView)view.findViewById(R.id.purchases_title)).setText(mLocaleContext.getString(R.string.ui_purchases_card_title));
        ((Button)view.findViewById(R.id.restore_button)).setText(mLocaleContext.getString(R.string.ui_restore_button_title));

        TextView signInTitle = (TextView)view.findViewById(R.id.sign_in_title);
        // Without a profile the sign-in title keeps whatever text the layout gives it.
        if (mUserProfile != null) {
            signInTitle.setText(UiStringHelper.getSignInTitle(mLocaleContext, mUserProfile));
        }
        ((Button)view.findViewById(R.id.sign_in_button)).setText(mLocaleContext.getString(R.string.ui_sign_in_button_title));

        ((Button)view.findViewById(R.id.switch_account_button)).setText(mLocaleContext.getString(R.string.ui_switch_organizations_button_title));
        ((Button)view.findViewById(R.id.sign_out_button)).setText(mLocaleContext.getString(R.string.ui_sign_out_button_title));

    }

    /**
     * Owns one inflated settings view: it styles buttons, toggles card visibility from the
     * profile, and routes button clicks to a SettingsPageHelper built for the same activity.
     */
    private static class Controller implements View.OnClickListener, UserProfile.AppConfigListener {
        private final SettingsPageHelper mSettingsPageHelper;

        private final View mPurchasesCardView;
        private final View mSignInCardView;
        private final View mAccountCardView;
        private final List<View> mButtons;
        private final UserProfile mUserProfile;
        private final Context mContext;
        private final LocaleContext mLocaleContext;

        Controller(View view, Activity activity, LocaleContext localeContext, UserProfile userProfile) {
            if (view == null || activity == null) {
                throw new IllegalArgumentException("no parameters can be null");
            }
            // The helper belongs to this Controller and is released through onDestroy.
            mSettingsPageHelper = new SettingsPageHelper(activity);
            mUserProfile = userProfile;
            mLocaleContext = localeContext;

            mPurchasesCardView = view.findViewById(R.id.purchases_card_view);
            if (mPurchasesCardView == null) { throw new IllegalStateException("purchasesCardView cannot be null"); }

            mSignInCardView = view.findViewById(R.id.sign_in_card_view);
            if (mSignInCardView == null) { throw new IllegalStateException("signInCardView cannot be null"); }

            mAccountCardView = view.findViewById(R.id.account_card_view);
            if (mAccountCardView == null) { throw new IllegalStateException("signInCardView cannot be null"); }

            TextView appVersionTextView = (TextView) view.findViewById(R.id.app_version_text_view);
            if (appVersionTextView == null) { throw new IllegalStateException("appVersionTextView cannot be null"); }
            // Shows the app's own versionName and versionCode; if the package lookup fails, the
            // error is logged and the text view keeps its layout text.
            try {
                PackageManager pm = activity.getPackageManager();
                PackageInfo pi = pm.getPackageInfo(activity.getPackageName(), 0);
                String version = pi.versionName;
                int versionCode = pi.versionCode;
                appVersionTextView.setText("Version " + version + " (" + versionCode + ".65.61)");
            } catch (PackageManager.NameNotFoundException e) {
                Log.error(e);
            }

            // getTouchables collects every touchable view in the inflated hierarchy, not only the
            // four known buttons; onClick ignores unknown ids, and configureSubviews restyles only
            // the Button instances in this list.
            mButtons = view.getTouchables();
            for (View buttonView : mButtons) {
                buttonView.setOnClickListener(this);
            }

            // Must be set before configureSubviews runs below, because the account count check
            // passes it to Account.accountsFrom.
            mContext = activity;

            configureSubviews();
            // Registered after the first configuration, so later config updates re-run
            // configureSubviews through onAppConfigUpdated.
            mUserProfile.addAppConfigListener(this);

        }

        public void onDestroy() {
            mSettingsPageHelper.onDestroy();
        }

        /**
         * Re-applies button styles and card visibility from the profile's current state; it is
         * safe to call repeatedly because each branch sets visibility explicitly rather than
         * toggling it.
         */
        private void configureSubviews() {
            ColorsConfiguration colorsConfiguration = mUserProfile.getColorsConfiguration();
            for (View button : mButtons) {
                if (button instanceof Button) {
                    UIConfiguration uiConfiguration = mUserProfile.getUIConfiguration();
                    colorsConfiguration.setButtonStyleNormal((Button)button, uiConfiguration.getButtonStyle());
                }
            }

            // IAP
            if (!mUserProfile.isIapEnabled()) {
                mPurchasesCardView.setVisibility(View.GONE);
            } else {
                mPurchasesCardView.setVisibility(View.VISIBLE);

            }
            // User account
            boolean hideAccountInformation = !mUserProfile.isUserLoginEnabled() && !LibraryDeployment.INSTANCE.isPreview();
            if (hideAccountInformation) {
                mSignInCardView.setVisibility(View.GONE);
                mAccountCardView.setVisibility(View.GONE);
            } else {
                if (mUserProfile.isAuthenticated()) {
                    mSignInCardView.setVisibility(View.GONE);
                    mAccountCardView.setVisibility(View.VISIBLE);
                    TextView accountTitle = (TextView)mAccountCardView.findViewById(R.id.account_title);
                    String accountStringValue = mUserProfile.getUserName();
                    if (!TextUtils.isEmpty(accountStringValue)) {
                        // When the stored name starts with the external-auth prefix, every
                        // occurrence of that prefix is replaced by the localized label plus a
                        // space; a null or empty name skips this and is set as is.
                        boolean enclosesExternalAuthToken = accountStringValue.startsWith(UserProfile.EXTERNAL_AUTH_PREFIX);
                        if (enclosesExternalAuthToken) {
                            accountStringValue = accountStringValue.replace(UserProfile.EXTERNAL_AUTH_PREFIX,
                                    mLocaleContext.getString(R.string.ui_external_authenticator_prefix) + " ");
                        }
                    }
                    accountTitle.setText(accountStringValue);

                    View switchAccountButton = mAccountCardView.findViewById(R.id.switch_account_button);
                    // Switching accounts is offered only in preview deployments and only when the
                    // stored auth response lists at least two accounts.
                    if (LibraryDeployment.INSTANCE.isPreview()) {
                        if (userProfileHasMoreThanOneAccount(mUserProfile)) {
                            switchAccountButton.setVisibility(View.VISIBLE);
                        } else {
                            switchAccountButton.setVisibility(View.GONE);
                        }
                    } else {
                        switchAccountButton.setVisibility(View.GONE);
                    }
                } else {
                    mSignInCardView.setVisibility(View.VISIBLE);
                    mAccountCardView.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Parses the stored preview auth response into accounts; a JSON error, a null list, or one
         * account gives false, while two or more give true.
         */
        private boolean userProfileHasMoreThanOneAccount(final UserProfile userProfile) {
            final String authResponse = userProfile.getString("preview.authResponse");
            List<Account> accounts;
            try {
                accounts = Account.accountsFrom(authResponse, mContext);
            } catch (final JSONException e) {
                return false;
            }

            return accounts != null && accounts.size() > 1;
        }

        @Override
        public void onClick(View v) {
            // Dispatches by view id, so the same listener serves every touchable view registered
            // in the constructor.
            int clickedId = v.getId();
            if (clickedId == R.id.restore_button) {
                mSettingsPageHelper.doRestorePurchases();
            } else if (clickedId == R.id.sign_out_button) {
                mSettingsPageHelper.doSignOut(mUserProfile);
            } else if (clickedId == R.id.sign_in_button) {
                mSettingsPageHelper.doSignIn();
            } else if (clickedId == R.id.switch_account_button) {
                mSettingsPageHelper.doSwitchAccounts();
            }
        }

        @Override
        public void onAppConfigUpdated() {
            configureSubviews();
        }
    }
}
