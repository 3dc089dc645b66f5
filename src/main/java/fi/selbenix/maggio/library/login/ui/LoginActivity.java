/*
 * Runs the login screen and builds its form from a LoginViewConfiguration, one item at a time
 * (sign-in first, then register, forgot-password and others). The current item decides which of up
 * to six text fields show, which top action buttons appear, and which other items become bottom
 * buttons that switch the form or start an external authenticator. Field configuration i always
 * maps to text field slot i, so filling, validating and reading fields all walk the two arrays in
 * step. A submitted form is validated, sent through LoginViewServiceHelper, and answered through
 * this class's listener callbacks. A successful sign-in outside preview forces an app-config sync
 * through Librarian and finishes with RESULT_OK only when the sync reports success.
 */
package fi.selbenix.maggio.library.login.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import fi.selbenix.maggio.library.Librarian;
import fi.selbenix.maggio.library.LibraryDeployment;
import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.io.AppdataNetworkingHolder;
import fi.selbenix.maggio.library.login.authentication.Authenticator;
import fi.selbenix.maggio.library.login.authentication.Authenticators;
import fi.selbenix.maggio.library.login.model.LoginViewConfiguration;
import fi.selbenix.maggio.library.login.model.LoginViewItem;
import fi.selbenix.maggio.library.login.model.LoginViewItemButton;
import fi.selbenix.maggio.library.login.model.LoginViewItemField;
import fi.selbenix.maggio.library.login.network.AuthenticationResult;
import fi.selbenix.maggio.library.login.network.ForgotPasswordResponse;
import fi.selbenix.maggio.library.login.network.LoginViewServiceHelper;
import fi.selbenix.maggio.library.login.network.RegistrationResponse;
import fi.selbenix.maggio.library.service.LibrarySyncService;
import fi.selbenix.maggio.library.ui.BaseActivity;
import fi.selbenix.maggio.library.ui.config.ColorsConfiguration;
import fi.selbenix.maggio.library.ui.config.UIConfiguration;
import fi.selbenix.maggio.library.util.LocaleContext;
import fi.selbenix.maggio.library.util.LocaleContextHolder;
import fi.selbenix.maggio.library.util.NetworkUtils;
import fi.selbenix.maggio.library.util.UiStringHelper;
import fi.selbenix.maggio.library.util.UiStringMapper;
import fi.selbenix.richiekit.CommonIntentLauncher;
import fi.selbenix.richiekit.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the authentication, forgot-password and registration listener for the helper requests it
 * starts, so each request's outcome comes back into this class.
 */
public class LoginActivity extends BaseActivity implements LoginViewServiceHelper.AuthenticationListener, LoginViewServiceHelper.ForgotPasswordListener, LoginViewServiceHelper.RegistrationListener {

    /**
     * Resolved once when the activity is constructed, and used for every fixed UI string such as
     * titles, action labels and error texts.
     */
    public final LocaleContext mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();

    /**
     * Turns configured label keys into localized text for field hints and top button labels.
     */
    private final UiStringMapper mUiStringMapper = UiStringMapper.INSTANCE;

    /**
     * Created in onCreate before anything else reads it, because it supplies colors, the login
     * configuration and app config, and it receives the basic authorization after registration.
     */
    public UserProfile mUserProfile;

    // UI References. Needs to be added in the layout file. Null if not defined.
    private AppCompatEditText[] mTextFields;
    /**
     * Hidden and shown as the opposite of mProgressView by showProgressView.
     */
    private View mLoginFormView;
    private View mProgressView;
    /**
     * Shows the sync status during sign-in; it is cleared each time the progress view is shown.
     */
    private TextView mProgressTextView;
    private TextView mTitleTextView;
    private LinearLayout mTopButtonView;
    private LinearLayout mBottomButtonView;

    /**
     * Loaded once in onCreate; only mCurrentLoginViewItem changes afterwards.
     */
    private LoginViewConfiguration mLoginViewConfiguration;
    /**
     * The item whose fields and buttons are on screen; type switch buttons replace it and then
     * call configureViews.
     */
    private LoginViewItem mCurrentLoginViewItem;

    /**
     * DONE and NEXT are only used as IME action ids, set by setActionLabelForField and compared in
     * the editor listener, so they only need to differ from each other and from
     * EditorInfo.IME_NULL.
     */
    private static final int DONE = 3473873;
    private static final int NEXT = 2524276;

    // Activity result codes
    public static final int REQUEST_SIGN_IN = 1;

    /**
     * Set just before an external login starts and cleared after the next onActivityResult
     * forwards its result, so it is non-null only while such a login is pending.
     */
    private Authenticator mExternalAuthenticator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The profile must exist before setupActionBar, which reads its colors, and before the
        // configuration lookup below.
        super.onCreate(savedInstanceState);
        setTitle(mLocaleContext.getString(R.string.ui_title_activity_login));
        setContentView(R.layout.m_activity_login);
        mUserProfile = UserProfile.newInstance(this);
        setupActionBar();
        // The array order defines the positional slots used by every field loop; an id missing
        // from the layout gives a null entry, and configureFields stops at the first null.
        mTextFields = new AppCompatEditText[] {
                (AppCompatEditText)findViewById(R.id.m_email),
                (AppCompatEditText)findViewById(R.id.m_password),
                (AppCompatEditText)findViewById(R.id.m_field3),
                (AppCompatEditText)findViewById(R.id.m_field4),
                (AppCompatEditText)findViewById(R.id.m_field5),
                (AppCompatEditText)findViewById(R.id.m_field6),
        };
        mLoginFormView = findViewById(R.id.m_login_form);
        mProgressView = findViewById(R.id.m_login_progress);
        mProgressTextView = (TextView)findViewById(R.id.m_login_progress_text);
        mTitleTextView = (TextView)findViewById(R.id.m_title);
        mTopButtonView = (LinearLayout)findViewById(R.id.m_top_buttons);
        mBottomButtonView = (LinearLayout)findViewById(R.id.m_bottom_buttons);
        mLoginViewConfiguration = mUserProfile.getLoginViewConfiguration(mLocaleContext);
        // The screen always opens on the sign-in item; other items are reached only through
        // buttons.
        mCurrentLoginViewItem = mLoginViewConfiguration.getItem(LoginViewItem.Type.SIGN_IN);
        // Runs last because it needs every view reference and the current item set above.
        configureViews();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is passed on only while an external login is pending, and the reference is
        // dropped so the same authenticator gets no later result.
        if (mExternalAuthenticator != null) {
            mExternalAuthenticator.onActivityResult(requestCode, resultCode, data);
            mExternalAuthenticator = null;
        }
    }

    /**
     * Rebuilds the whole form for mCurrentLoginViewItem; it is called at creation and again after
     * each type switch, so all per-item state must be reset here.
     */
    private void configureViews() {
        //
        // Setup title view
        //
        String title = UiStringHelper.getSignInFormTitle(mUiStringMapper, mUserProfile, mCurrentLoginViewItem);
        setTextForTextView(title, mTitleTextView);

        //
        // Setup text fields
        //
        configureFields(mCurrentLoginViewItem.fields);

        //
        // Setup buttons
        //
        configureTopButtons(mCurrentLoginViewItem.buttons);

        // Every configured item except the current one, compared by reference, becomes a candidate
        // for a bottom button.
        ArrayList<LoginViewItem> otherItems = getOtherItems(mLoginViewConfiguration.items, mCurrentLoginViewItem);

        configureBottomButtons(otherItems);
    }

    private static void setTextForTextView(String text, TextView tv) {
        // A null or empty title hides the title view instead of leaving a blank line.
        if (!TextUtils.isEmpty(text)) {
            tv.setText(text);
            tv.setVisibility(View.VISIBLE);
        } else {
            tv.setVisibility(View.GONE);
        }
    }

    /**
     * Every slot is first cleared and hidden, so input and errors from a previously shown item
     * never carry over. Only the first fieldConfigurations.length slots are shown again. A null
     * slot ends the loop, leaving later slots untouched.
     */
    private void configureFields(LoginViewItemField[] fieldConfigurations) {
        for (int i = 0; i < mTextFields.length; ++i) {
            AppCompatEditText field = mTextFields[i];
            if (field == null) {
                break;
            }

            field.setError(null);
            field.setVisibility(View.GONE);
            field.setText("");

            if (i < fieldConfigurations.length) {
                LoginViewItemField fieldConfig = fieldConfigurations[i];
                // Example with two configured fields: slot 0 gets indexOfNextField 1 and
                // isFinalField false, so NEXT moves focus to slot 1; slot 1 gets index 2, which
                // equals the length, so it is final and DONE submits.
                int indexOfNextField = i + 1;
                boolean isFinalField = indexOfNextField >= fieldConfigurations.length;
                // The listener captures the current item, so a submit from the keyboard uses the
                // item that was on screen when the form was built.
                field.setOnEditorActionListener(getListenerForTextField(isFinalField, indexOfNextField, mCurrentLoginViewItem));
                field.setHint(mUiStringMapper.getResourceString(fieldConfig.label));
                field.setVisibility(View.VISIBLE);

                //
                // Set color matching the theme colors
                int[][] states = new int[][]{
                        new int[]{-android.R.attr.state_focused},
                        new int[]{android.R.attr.state_focused}
                };

                int[] colors = new int[]{
                        Color.GRAY,
                        mUserProfile.getColorsConfiguration().getColorAccent()
                };

                ColorStateList backgroundTintList = new ColorStateList(states, colors);
                field.setSupportBackgroundTintList(backgroundTintList);

                setInputTypeForField(field, fieldConfig);
                setActionLabelForField(field, isFinalField);
            }
        }
    }

    private void setActionLabelForField(AppCompatEditText field, boolean isFinalField) {
        //
        // Action label
        //
        if (isFinalField) {
            // The final field shows a done label and reports DONE; every earlier field shows next
            // and reports NEXT, which the editor listener depends on.
            field.setImeActionLabel(mLocaleContext.getString(R.string.ui_action_done), DONE);
        } else {
            field.setImeActionLabel(mLocaleContext.getString(R.string.ui_action_next), NEXT);
        }
    }

    /**
     * The type is chosen by the configured field name: username fields get the email keyboard,
     * password fields are masked, and every other name, including email, gets plain text.
     */
    private static void setInputTypeForField(AppCompatEditText field, LoginViewItemField fieldConfig) {
        //
        // Input type
        //
        String fieldName = fieldConfig.name;
        switch (fieldName) {
            case "username":
                field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                break;
            case "password":
                field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                break;
            default:
                field.setInputType(InputType.TYPE_CLASS_TEXT);
                break;
        }
    }

    private TextView.OnEditorActionListener getListenerForTextField(final boolean isFinalField,
                                                                    final int indexOfNextField,
                                                                    final LoginViewItem item) {
        return new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Returning false for unmatched actions leaves the event to the default editor
                // handling.
                boolean handled = false;
                if (!isFinalField && id == NEXT) {
                    if (indexOfNextField < mTextFields.length) {
                        AppCompatEditText nextTextField = mTextFields[indexOfNextField];
                        nextTextField.requestFocus();
                        handled = true;
                    }
                } else if (isFinalField && (id == DONE || id == EditorInfo.IME_NULL)) {
                    attemptPrimaryAction(item.getType());
                    handled = true;
                }
                return handled;
            }
        };
    }

    /**
     * A button whose type equals the current item's type becomes the primary action and is added
     * after all the others. Any other button either switches the form or, for external types, runs
     * its action directly.
     */
    private void configureTopButtons(LoginViewItemButton[] buttons) {
        mTopButtonView.removeAllViews();
        Button primaryButton = null;

        for (LoginViewItemButton buttonConfig : buttons) {
            String label = mUiStringMapper.getResourceString(buttonConfig.label);

            // If there's no translation just use the label
            if (label == null) {
                label = buttonConfig.label;
            }

            if (buttonConfig.getType() == mCurrentLoginViewItem.getType()) {
                primaryButton = getButton(label, getListenerForActionButton(buttonConfig.getType()));
            } else {
                Button b = getButton(label, getListenerForTypeButton(buttonConfig.getType()));
                mTopButtonView.addView(b);
            }
        }
        if (primaryButton != null) {
            mTopButtonView.addView(primaryButton);
        }
    }

    private void configureBottomButtons(ArrayList<LoginViewItem> items) {
        mBottomButtonView.removeAllViews();

        // The header label appears only when the app config defines external authenticators, and
        // it sits above every bottom button.
        if (mUserProfile.getAppConfig() != null && mUserProfile.getAppConfig().externalAuthenticators != null) {
            TextView descriptionLabel = getDescriptionLabel(mLocaleContext.getString(R.string.ui_more_subscriber_options), true);
            mBottomButtonView.addView(descriptionLabel);
        }

        for (LoginViewItem item : items) {
            View.OnClickListener listener;
            Button button;

            // Items with an unsupported type are logged and get no button.
            if (LoginViewItem.Type.INVALID == item.getType()) {
                Log.warn("Login button type not supported");
                continue;
            }
            else if (item.externalAuthenticator != null) {
                // The item's identifier is looked up in the Authenticators registry; when no
                // authenticator is registered under it, the item is logged and skipped.
                final Authenticator authenticator = Authenticators.INSTANCE.getAuthenticator(item.externalAuthenticator);
                if (authenticator == null) {
                    Log.warn("No authenticator found for identifier: " + item.externalAuthenticator);
                    continue;
                }
                listener =  new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startAuthenticatorLogin(authenticator);
                    }
                };
                // External authenticator buttons show the item's own title and can use the item's
                // custom text and background colors, while ordinary buttons use a localized
                // resource string and the normal style.
                button = getButton(item.title, listener, item.hasCustomButtonColors(), item.getButtonTextColor(), item.getButtonBackgroundColor());
            } else {
                listener = getListenerForTypeButton(item.getType());
                button = getButton(mLocaleContext.getString(item.getResourceId()), listener);
            }

            // A description label, when present, is placed directly above its button.
            if (item.description != null) {
                TextView descriptionLabel = getDescriptionLabel(item.description, false);
                mBottomButtonView.addView(descriptionLabel);
            }

            mBottomButtonView.addView(button);
        }

        // The bottom area is hidden when there are no other items, so no empty section remains
        // under the form.
        if (items.size() == 0) {
            mBottomButtonView.setVisibility(View.GONE);
        } else {
            mBottomButtonView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The authenticator is stored before startLogin so that a result arriving through
     * onActivityResult can be forwarded to it.
     */
    private void startAuthenticatorLogin(final Authenticator authenticator) {
        mExternalAuthenticator = authenticator;
        authenticator.startLogin(this, new Authenticator.ResultListener() {
            @Override
            public void onSuccess(final String returnedData) {
                Log.debug("");
                // The data returned by the external login is sent for server authentication
                // through the private overload, which also shows the progress view.
                performAuthenticationRequest(returnedData, authenticator);
            }

            @Override
            public void onError(boolean cancelled, Exception error) {
                Log.debug("cancelled: " + cancelled);
                // A cancelled login without an error shows no alert; only an actual exception is
                // reported.
                if (error != null) {
                    Log.warn(error);
                    showExceptionAsAlert(mLocaleContext.getString(R.string.ui_login_failed_try_again), error);
                }
            }
        });
    }

    /**
     * Header labels are bold at 16sp and other labels normal at 14sp; left, right and bottom
     * margins use the button margin dimension, with no top margin.
     */
    private TextView getDescriptionLabel(String text, boolean header) {
        TextView descriptionLabel = new TextView(this);
        descriptionLabel.setText(text);
        descriptionLabel.setTypeface(Typeface.SANS_SERIF, header ? Typeface.BOLD : Typeface.NORMAL);
        descriptionLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, header ? 16 : 14 );
        descriptionLabel.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams margins = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        margins.setMargins((int) getResources().getDimension(R.dimen.m_button_horizontal_margin), 0, (int) getResources().getDimension(R.dimen.m_button_horizontal_margin), (int) getResources().getDimension(R.dimen.m_button_horizontal_margin));
        descriptionLabel.setLayoutParams(margins);
        return descriptionLabel;
    }

    private Button getButton(String title, View.OnClickListener listener) {
        return getButton(title, listener, false, 0, 0);
    }

    private Button getButton(String title, View.OnClickListener listener, boolean customColors, int custTextColor, int custButtonColor) {
        // Wrapping the context with the Maggio_Button style gives the button its base theme before
        // the color configuration styles it.
        Button button = new Button(new ContextThemeWrapper(LoginActivity.this, R.style.Maggio_Button));
        ColorsConfiguration colorsConfiguration = mUserProfile.getColorsConfiguration();
        UIConfiguration uiConfiguration = mUserProfile.getUIConfiguration();
        if (customColors) {
            colorsConfiguration.setButtonStyle(button, uiConfiguration.getButtonStyle(), custTextColor, custButtonColor);
        } else {
            colorsConfiguration.setButtonStyleNormal(button, uiConfiguration.getButtonStyle());
        }

        // Width and height match the parent with weight 1, so buttons placed in the same
        // LinearLayout share its space equally.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        layoutParams.setMargins((int) getResources().getDimension(R.dimen.m_button_horizontal_margin), 0, (int) getResources().getDimension(R.dimen.m_button_horizontal_margin), (int) getResources().getDimension(R.dimen.m_button_horizontal_margin));
        button.setLayoutParams(layoutParams);

        button.setText(title);
        button.setOnClickListener(listener);
        return button;
    }

    private static ArrayList<LoginViewItem> getOtherItems(LoginViewItem[] items, LoginViewItem current) {
        ArrayList<LoginViewItem> otherItems = new ArrayList<>();
        for (LoginViewItem item : items) {
            // Reference comparison is enough because the current item is taken from the same
            // configuration's items.
            if (item != current){
                otherItems.add(item);
            }
        }
        return otherItems;
    }

    private View.OnClickListener getListenerForActionButton(final LoginViewItem.Type type) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptPrimaryAction(type);
            }
        };
    }

    /**
     * Dispatches the current item's primary action; a type not listed here does nothing.
     */
    private void attemptPrimaryAction(LoginViewItem.Type type) {
        if (type == LoginViewItem.Type.REGISTER) {
            attemptRegister();
        } else if (type == LoginViewItem.Type.FORGOT_PASSWORD) {
            attemptForgotPassword();
        } else if (type == LoginViewItem.Type.SIGN_IN) {
            attemptLogin();
        } else if (type == LoginViewItem.Type.RESET_PASSWORD_EXTERNAL) {
            attemptResetPasswordExternal();
        } else if (type == LoginViewItem.Type.REGISTER_EXTERNAL) {
            attemptRegisterExternal();
        }
    }

    private View.OnClickListener getListenerForTypeButton(final LoginViewItem.Type type) {
        View.OnClickListener listener;
        // External reset and register only open a URL, so they act at once instead of switching
        // the form to their item.
        if (type == LoginViewItem.Type.RESET_PASSWORD_EXTERNAL || type == LoginViewItem.Type.REGISTER_EXTERNAL) {
            // External login actions are doing the same as any action, though they use something else that the current view item
            listener = getListenerForActionButton(type);
        } else {
            listener = getListenerForTypeSwitchButton(type);
        }
        return listener;
    }

    private View.OnClickListener getListenerForTypeSwitchButton(final LoginViewItem.Type type) {
        // This listener will just switch the view type to the given type
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.debug("Type: " + type);
                // The form now shows the chosen item, and configureViews clears all fields and
                // rebuilds the buttons.
                mCurrentLoginViewItem = mLoginViewConfiguration.getItem(type);
                configureViews();
            }
        };
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        // The activity's theme must provide an action bar; without one the screen fails at
        // creation.
        if (actionBar == null) {
            throw new IllegalStateException("Could not get action bar.");
        } else {
            ColorsConfiguration colorsConfiguration = mUserProfile.getColorsConfiguration();
            colorsConfiguration.setActionBarStyle(actionBar);
            // The status bar color API exists only from Lollipop on, so older devices keep their
            // default status bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(colorsConfiguration.getColorPrimaryDark());
            }
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Attempts to sign in with the account specified by the login form.
     * If there are form errors (missing fields), the
     * errors are presented and no actual login attempt is made.
     */
    private void attemptLogin() {
        // Validation marks and focuses the first empty field and returns false, so no request is
        // made then.
        if (validateFields(mCurrentLoginViewItem)) {
            //
            // Perform login
            String username = getStringFromFieldType("username", mCurrentLoginViewItem);
            String email = getStringFromFieldType("email", mCurrentLoginViewItem);

            String password = getStringFromFieldType("password", mCurrentLoginViewItem);

            //
            // Normally one would use the username.
            // If the form has no username field, use the email instead
            String usernameOrEmail = username != null ? username : email;
            performLogin(usernameOrEmail, password);
        }
    }

    private void performLogin(String username, String password) {
        performAuthenticationRequest(username, password);
    }

    /**
     * The Handler is created on the thread that calls this method, here the UI thread during
     * authentication handling, so onReceiveResult can touch views directly.
     */
    private ResultReceiver getResultReceiver() {
        return new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // The issues sync outcomes are the ones this screen expects. On success the
                // progress view stays visible because the activity finishes anyway.
                switch (resultCode) {
                    // Sync completed
                    case LibrarySyncService.RESULT_CODE_SYNC_ISSUES_SUCCESS:
                        finishWithOkResult();
                        break;
                    // Sync failed
                    case LibrarySyncService.RESULT_CODE_SYNC_ISSUES_FAILED:
                        showProgressView(false);
                        String errorString = mLocaleContext.getString(R.string.ui_error_connection_error);
                        showExceptionAsAlert(errorString, null);
                        break;
                    default:
                        // Codes other than the two issue sync results are only logged, and the
                        // progress view stays visible.
                        Log.warn("Unknown result code: " + resultCode);
                }
            }
        };
    }

    public void finishWithOkResult() {
        // The starting intent is returned as the result data along with RESULT_OK.
        setResult(RESULT_OK, getIntent());
        finish();
    }

    /**
     * Shows progress first; the helper answers through onAuthenticationFinished, which is
     * responsible for hiding it again.
     */
    public void performAuthenticationRequest(String username, String password) {
        showProgressView(true);

        LoginViewServiceHelper loginViewServiceHelper = new LoginViewServiceHelper(AppdataNetworkingHolder.INSTANCE.getAppdataNetworking());
        loginViewServiceHelper.performAuthenticationRequest(username, password, mUserProfile, this);
    }

    /**
     * Same flow as the username and password overload, but it sends data from an external
     * authenticator together with that authenticator.
     */
    private void performAuthenticationRequest(String returnedData, Authenticator authenticator) {
        showProgressView(true);

        LoginViewServiceHelper loginViewServiceHelper = new LoginViewServiceHelper(AppdataNetworkingHolder.INSTANCE.getAppdataNetworking());
        loginViewServiceHelper.performAuthenticationRequest(returnedData, authenticator, mUserProfile, this);
    }

    @Override
    public void onAuthenticationFinished(AuthenticationResult authenticationResult) {
        if (authenticationResult.resultType == AuthenticationResult.ResultType.SUCCESS) {
            // In preview there is no real sync, so the activity finishes at once with RESULT_OK.
            if (LibraryDeployment.INSTANCE.isPreview()) {
                // Login for preview so no real sync
                showProgressView(false);
                finishWithOkResult();
            }
            else {
                // Set after showProgressView has cleared the text, so the sync status stays on
                // screen while the forced sync runs and the ResultReceiver waits for its outcome.
                mProgressTextView.setText( mLocaleContext.getString(R.string.ui_login_issue_sync) );
                ResultReceiver resultReceiver = getResultReceiver();

                Bundle extras = new Bundle();
                extras.putBoolean(LibrarySyncService.EXTRA_FORCE, true);

                Librarian.syncAppConfig(this, resultReceiver, extras);
            }
        }
        else if (authenticationResult.resultType == AuthenticationResult.ResultType.UNAUTHORIZED) {
            // Rejected credentials get the incorrect-password text with no exception details.
            showProgressView(false);
            showExceptionAsAlert(mLocaleContext.getString(R.string.ui_error_incorrect_password), null);
        }
        else {
            showProgressView(false);
            Exception e = authenticationResult.exception;
            // Any other result type is reported with text derived from its exception.
            String errorIntro = getErrorMessageFromException(authenticationResult.exception);
            showExceptionAsAlert(errorIntro, e);
        }
    }

    /**
     * Example: an exception message of {"error":"external_user_not_found"} gives the
     * user-not-found text; any other error value, a non-JSON message or a null exception gives the
     * connection error text.
     */
    private String getErrorMessageFromException(Exception e) {
        String errorIntro = null;

        if (e != null && e.getMessage() != null) {
            try {
                // The exception message is parsed as JSON to find a known error code. A message
                // that is not JSON, or has no "error" key, is only logged and falls back to the
                // connection-error text, as a missing message does.
                JSONObject jsonObject = new JSONObject(e.getMessage());
                String error = jsonObject.getString("error");
                if ("external_user_not_found".equals(error)) {
                    errorIntro = mLocaleContext.getString(R.string.ui_external_auth_user_not_found);
                }
            } catch (JSONException e2) {
                Log.warn(e2);
            }
        }

        if (errorIntro == null) {
            errorIntro = mLocaleContext.getString(R.string.ui_error_connection_error);
        }

        return errorIntro;
    }

    /**
     * Exception details are appended in parentheses on a new line. Example: "Login failed" with
     * message "timeout" becomes "Login failed.\n(timeout)", and the small-text span covers its
     * last 9 characters. The whole text is shown as the dialog title.
     */
    public void showExceptionAsAlert(String errorString, Exception e) {
        String extraInformation = null;
        if (e != null) {
            String extra = e.getLocalizedMessage();
            if (extra != null) {
                extraInformation = "(" + extra + ")";
                errorString += ".\n" + extraInformation;
            }
        }
        // Break apart exception details to show them smaller
        Spannable spannableMessage = new SpannableString(errorString);
        if (extraInformation != null) {
            TextAppearanceSpan textAppearanceSpan = new TextAppearanceSpan(this, android.R.style.TextAppearance_Small);
            // The span starts at the total length minus the appended part's length, which is
            // exactly where the parenthesized details begin.
            spannableMessage.setSpan(
                    textAppearanceSpan,
                    errorString.length() - extraInformation.length(),
                    errorString.length(),
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
            );
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(spannableMessage);
        alertDialogBuilder.setCancelable(true);
        String title = mLocaleContext.getString(R.string.ui_neutral_button_title);
        // A null listener means the neutral button only dismisses the dialog.
        alertDialogBuilder.setNeutralButton(title, null);
        alertDialogBuilder.show();
    }

    private void attemptForgotPassword() {
        if (validateFields(mCurrentLoginViewItem)) {
            // The address comes from the field named email, and the request goes to the URL
            // configured on the current item.
            String email = getStringFromFieldType("email", mCurrentLoginViewItem);
            performForgotPassword(email, mCurrentLoginViewItem.url);
        }
    }

    private void performForgotPassword(String email, String url) {
        showProgressView(true);

        LoginViewServiceHelper loginViewServiceHelper = new LoginViewServiceHelper(AppdataNetworkingHolder.INSTANCE.getAppdataNetworking());
        loginViewServiceHelper.performForgotPasswordRequest(email, url, this);
    }

    @Override
    public void onForgotPasswordFinished(ForgotPasswordResponse forgotPasswordResult) {
        showProgressView(false);
        // A null response stands for a network failure and gets the generic network error;
        // otherwise the server's success flag chooses between the success text and the server's
        // own error text.
        if (forgotPasswordResult == null) {
            showExceptionAsAlert(mLocaleContext.getString(R.string.ui_network_error), null);
        } else {
            if (forgotPasswordResult.isSuccess()) {
                showExceptionAsAlert(mLocaleContext.getString(R.string.ui_forgot_email_success), null);
            } else {
                String message = forgotPasswordResult.getError();
                showExceptionAsAlert(message, null);
            }
        }
    }

    private void attemptResetPasswordExternal() {
        LoginViewItem item = mLoginViewConfiguration.getItem(LoginViewItem.Type.RESET_PASSWORD_EXTERNAL);
        performOpenUrlAction(item);
    }

    private void attemptRegisterExternal() {
        LoginViewItem item = mLoginViewConfiguration.getItem(LoginViewItem.Type.REGISTER_EXTERNAL);
        performOpenUrlAction(item);
    }

    private void performOpenUrlAction(LoginViewItem item) {
        // Without a configured URL nothing is opened and the error is only logged.
        if (item != null && item.url != null) {
            CommonIntentLauncher.openUrl(item.url, this);
        } else {
            Log.error("Invalid configuration for reset password external item");
        }
    }

    private void attemptRegister() {
        if (validateFields(mCurrentLoginViewItem)) {
            // All current field values are sent keyed by their configured names.
            HashMap<String, String> fields = getFieldValues(mCurrentLoginViewItem);
            performRegister(fields, mCurrentLoginViewItem.url);
        }
    }

    private void performRegister(HashMap<String, String> fields, String url) {
        showProgressView(true);

        LoginViewServiceHelper loginViewServiceHelper = new LoginViewServiceHelper(AppdataNetworkingHolder.INSTANCE.getAppdataNetworking());
        loginViewServiceHelper.performRegisterUserRequest(fields, url, this);
    }

    @Override
    public void onRegistrationFinished(RegistrationResponse registrationResult) {
        showProgressView(false);
        if (registrationResult == null) {
            showExceptionAsAlert(mLocaleContext.getString(R.string.ui_network_error), null);
        } else {
            // On success the returned credentials are encoded as basic authorization and stored on
            // the profile, and the activity finishes without the sync that sign-in performs.
            if (registrationResult.isSuccess()) {
                String basicAuth = NetworkUtils.encodeBasicAuthorization(registrationResult.getUsername(), registrationResult.getPassword());
                mUserProfile.setBasicAuthorization(basicAuth);
                finishWithOkResult();
            } else {
                String message = registrationResult.getError();
                showExceptionAsAlert(message, null);
            }
        }
    }

    /**
     * Reads slot i for configuration field i. It returns null when the configuration has more
     * fields than there are slots, and a repeated field name keeps the later value.
     */
    private HashMap<String, String> getFieldValues(LoginViewItem item) {
        int index = 0;
        HashMap<String, String> result = new HashMap<>();
        for (LoginViewItemField field : item.fields) {
            if (index >= mTextFields.length) {
                Log.error("Invalid field configuration.");
                result = null;
                break;
            }

            AppCompatEditText textField = mTextFields[index];
            String value = textField.getText().toString();
            String key = field.name;
            result.put(key, value);
            index++;
        }
        return result;
    }

    /**
     * Returns the text of the first field with the given name, or null when there is none; the
     * index advances only on a mismatch, so it always points at the slot matching the current
     * field.
     */
    private String getStringFromFieldType(String type, LoginViewItem item) {
        int index = 0;
        String result = null;
        for (LoginViewItemField field : item.fields) {
            if (index >= mTextFields.length) {
                Log.error("Invalid field configuration.");
                break;
            }

            AppCompatEditText textField = mTextFields[index];
            if (field.name.equals(type)) {
                result = textField.getText().toString();
                break;
            } else {
                index++;
            }
        }
        return result;
    }

    /**
     * Fields are checked in order and checking stops at the first empty one, which gets an error
     * and focus. An empty password gets the incorrect-password text and any other field the
     * required text. It also returns false when the configuration has more fields than slots.
     */
    private boolean validateFields(LoginViewItem item) {
        int index = 0;
        for (LoginViewItemField field : item.fields) {
            if (index >= mTextFields.length) {
                Log.error("Invalid field configuration.");
                return false;
            }

            AppCompatEditText textField = mTextFields[index];

            // Reset errors.
            textField.setError(null);

            // Check for an empty field
            if (TextUtils.isEmpty(textField.getText().toString())) {
                String message;
                if (field.name.equals("password")) {
                    message = mLocaleContext.getString(R.string.ui_error_incorrect_password);
                } else {
                    message = mLocaleContext.getString(R.string.ui_error_field_required);
                }
                textField.setError(message);
                textField.requestFocus();
                return false;
            } else {
                index++;
            }
        }
        return true;
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    public void showProgressView(final boolean show) {
        // Visibility is set immediately and then again when each fade ends, so both views settle
        // in the requested state even if a quicker call changes the alpha midway.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        mLoginFormView.animate()
            .setDuration(shortAnimTime)
            .alpha(show ? 0f : 1f)
            .setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);

        // Clearing on show keeps an earlier status text from reappearing; sign-in sets its own
        // text after this call.
        if (show) {
            mProgressTextView.setText("");
        }

        mProgressView.animate()
            .setDuration(shortAnimTime)
            .alpha(show ? 1f : 0f)
            .setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
    }

    @Override
    public void onBackPressed() {
        // The canceled result is set before the default back handling finishes the activity, so
        // the caller sees a cancellation.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

}
