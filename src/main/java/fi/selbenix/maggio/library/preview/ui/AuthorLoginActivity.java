/*
 * Signs in to the preview distribution service. When the response says authenticated, it keeps the
 * raw response and the encoded basic-auth value in the user profile and finishes with an OK
 * result. performAuthenticationRequest encodes the credentials into mEncodedAuth and starts the
 * request with this activity as callback. onRequestFinished reads the status and JSON body and
 * either stores the result or shows an alert. The stored response is the same preview.authResponse
 * value that AccountPickerActivity later lists.
 */
package fi.selbenix.maggio.library.preview.ui;

import android.os.Bundle;

import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.io.AppConfigUpdate;
import fi.selbenix.maggio.library.io.AppdataNetworkingHolder;
import fi.selbenix.maggio.library.io.DistributionServiceHelper;
import fi.selbenix.maggio.library.login.ui.LoginActivity;
import fi.selbenix.maggio.library.preview.model.Account;
import fi.selbenix.maggio.library.util.NetworkUtils;
import fi.selbenix.richiekit.Log;
import fi.selbenix.richiekit.URLDownload;

import java.nio.charset.Charset;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthorLoginActivity extends LoginActivity implements DistributionServiceHelper.DistributionServiceCallback {
	private final AppConfigUpdate mAppConfigUpdate = AppConfigUpdate.INSTANCE;

	/**
	 * Set when a request starts and cleared when its response arrives, so it is held only while a
	 * request is pending.
	 */
	private String mEncodedAuth;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		}
	}

	@Override
	public void performAuthenticationRequest(String username, String password) {
		// encode the credentials for use as basic auth at once
		mEncodedAuth = NetworkUtils.encodeBasicAuthorization(username, password);

		showProgressView(true);

		DistributionServiceHelper helper = new DistributionServiceHelper("https://preview.distribution.example",
				AppdataNetworkingHolder.INSTANCE.getAppdataNetworking());
		helper.performAuthenticateRequest(username, password, this);

	}

	@Override
	public void onRequestFinished(URLDownload urlDownload) {
		int status = urlDownload.getHttpStatusCode();

		// Only 200 bodies are parsed; 401 maps to the incorrect-password alert and any other
		// status to the connection-error alert.
		if (status == 200) {
			try {
				final String bodyString = new String(urlDownload.getDownloadedBytes(), Charset.forName("UTF-8"));
				JSONObject rootJson = new JSONObject(bodyString);
				// A missing or non-boolean authenticated field throws JSONException and ends in
				// the connection-error alert.
				if (rootJson.getBoolean("authenticated")) {
					// fails with an exception if the response has no accounts
					getFirstAccount(rootJson);
					// Reached only after getFirstAccount returned, so the profile is written only
					// for responses whose accounts parsed.
					mUserProfile.setString("preview.authResponse", bodyString);
					mUserProfile.setBasicAuthorization(mEncodedAuth);
					showProgressView(false);
					finishWithOkResult();

				} else {
					showProgressView(false);
					showExceptionAsAlert(mLocaleContext.getString(R.string.ui_error_incorrect_password), null);
				}
			} catch (JSONException e) {
				Log.error("parsing response to json failed", e);
				showProgressView(false);
				String message = mLocaleContext.getString(R.string.ui_error_connection_error);
				// A parser message is appended as "<connection error>: <message>"; with no message
				// the plain connection-error text is shown.
				String parserMessage = e.getLocalizedMessage();
				if (parserMessage != null) {
					message += ": " + parserMessage;
				}
				showExceptionAsAlert(message, null);
			}
		} else {
			showProgressView(false);
			if (status == 401) {
				showExceptionAsAlert(mLocaleContext.getString(R.string.ui_error_incorrect_password), null);
			} else {
				showExceptionAsAlert(mLocaleContext.getString(R.string.ui_error_connection_error), null);
			}
		}
		mEncodedAuth = null;
	}

	/**
	 * Returns the first entry of the list Account.accountsFrom parses from the response.
	 */
	private Account getFirstAccount(JSONObject responseJson) throws JSONException {
		List<Account> accounts = Account.accountsFrom(responseJson, this);
		return accounts.get(0);
	}
}
