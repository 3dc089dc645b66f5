/*
 * Shows the accounts saved from the last preview login as a single-choice list. It pre-checks the
 * account whose server matches the current app config, and on a tap switches to the tapped account
 * and closes. onCreate reads the stored JSON from the user profile, builds the adapter with
 * AccountAdapter.from, then asks findItemPosition for the row to check. onListItemClick reuses the
 * profile that onCreate created.
 */
package fi.selbenix.maggio.library.preview.ui;

import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.io.AppConfigUpdate;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.maggio.library.preview.model.Account;
import fi.selbenix.maggio.library.preview.util.AuthorUtils;
import fi.selbenix.richiekit.Log;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;

public class AccountPickerActivity extends ListActivity {

	/**
	 * Singleton handed to AuthorUtils when an account is chosen.
	 */
	private final AppConfigUpdate mAppConfigUpdate = AppConfigUpdate.INSTANCE;
	private UserProfile mUserProfile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mUserProfile = UserProfile.newInstance(this);

		String accountsJson = mUserProfile.getString("preview.authResponse");
		setListAdapter(AccountAdapter.from(this, accountsJson));

		ListView lv = getListView();
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		int selectedIndex = -1;
		AppConfig appConfig = mUserProfile.getAppConfig();
		if (appConfig != null) {
			// Stays -1 when there is no app config, so no row is pre-checked.
			selectedIndex = findItemPosition(appConfig.serverName);
		}

		if (selectedIndex != -1) {
			lv.setItemChecked(selectedIndex, true);
		}
		lv.setSelection(selectedIndex);
	}

	/**
	 * Scans the adapter set in onCreate and returns the first position whose account server equals
	 * serverName, so with duplicate servers the earliest row wins; returns -1 for a null or empty
	 * name or when no account matches.
	 */
	private int findItemPosition(String serverName) {
		if (!TextUtils.isEmpty(serverName)) {
			AccountAdapter adapter = (AccountAdapter) getListAdapter();
			int len = adapter.getCount();
			for (int i = 0; i < len; i++) {
				Account account = adapter.getItem(i);
				if (account != null && account.server.equals(serverName)) {
					Log.verbose("found position %d for serverName %s", i, serverName);
					return i;
				}
			}
		} else {
			Log.warn("cannot find position, no serverName given");
			return -1;
		}
		Log.warn("could not find position for %s", serverName);
		return -1;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Account selectedAccount = (Account) (l.getAdapter().getItem(position));
		AuthorUtils.switchSelectedAccount(this, mUserProfile, selectedAccount, mAppConfigUpdate);
		// Finishing right after the switch makes this a one-choice screen.
		finish();
	}

	static class AccountAdapter extends ArrayAdapter<Account> {
		AccountAdapter(Context context, List<Account> items) {
			super(context, android.R.layout.simple_list_item_single_choice, items);
		}

		/**
		 * Never returns null: a null or empty string and a JSONException both give an adapter over
		 * an empty list, so the screen shows no rows instead of failing.
		 */
		public static AccountAdapter from(Context context, String json) {
			AccountAdapter result;
			if (TextUtils.isEmpty(json)) {
				Log.warn("no accounts data available");
				result = new AccountAdapter(context, Collections.<Account> emptyList());
			} else {
				try {
					List<Account> accounts = Account.accountsFrom(json, context);
					result = new AccountAdapter(context, accounts);
				} catch (JSONException e) {
					Log.error("parsing accounts from author response failed", e);
					result = new AccountAdapter(context, Collections.<Account> emptyList());
				}
			}
			return result;
		}
	}

}
