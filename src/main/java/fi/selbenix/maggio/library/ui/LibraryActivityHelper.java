package fi.selbenix.maggio.library.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import fi.selbenix.maggio.library.LibraryDeployment;
import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.login.ui.LoginActivity;
import fi.selbenix.maggio.library.preview.ui.AuthorLoginActivity;
import fi.selbenix.maggio.library.util.LocaleContext;
import fi.selbenix.maggio.library.util.LocaleContextHolder;

/**
 * The library screen's sign-in and its message for an issue the user may not read.
 */
public class LibraryActivityHelper {

    private final Activity mActivity;
    private final LocaleContext mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();
    /**
     * True only between onResume and onPause, which the activity must forward to this helper.
     */
    private boolean mResumed;

    public LibraryActivityHelper(Activity activity) {
        mActivity = activity;
    }

    public void startSignInForResult(int requestCode) {
        startSignInForResult(requestCode, null);
    }

    /**
     * Authors of a preview deployment sign in to the preview service, others to the app's.
     */
    public void startSignInForResult(int requestCode, Uri requestedUri) {
        Class<?> signIn = LibraryDeployment.INSTANCE.isPreview() ? AuthorLoginActivity.class : LoginActivity.class;
        // The requested uri goes as the intent's data, null when there is none. The result returns
        // to the activity under requestCode.
        mActivity.startActivityForResult(new Intent(Intent.ACTION_VIEW, requestedUri, mActivity, signIn), requestCode);
    }

    public void onResume() {
        mResumed = true;
    }

    public void onPause() {
        mResumed = false;
    }

    /**
     * Tells the user that the issue isn't theirs to read.
     */
    public void onAccessNotAuthorized() {
        String message = mLocaleContext.getString(R.string.ui_access_not_authorized);
        // The dialog is shown only while the activity is resumed. Otherwise a toast still gives
        // the message.
        if (mResumed) {
            new AlertDialog.Builder(mActivity)
                    .setMessage(message)
                    .setPositiveButton(mLocaleContext.getString(R.string.ui_neutral_button_title), null)
                    .show();
        } else {
            Toast.makeText(mActivity, message, Toast.LENGTH_LONG).show();
        }
    }
}
