/*
 * Switching the preview account replaces the app config with one that names only the account's
 * server and has an empty tabs array. It then deletes every library row and clears the stored
 * issues ETag, which belonged to the previous server. Finally it resets the sync timestamp and
 * forces an issue sync.
 */
package fi.selbenix.maggio.library.preview.util;

import android.content.Context;
import android.content.Intent;

import fi.selbenix.maggio.library.Librarian;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.io.AppConfigUpdate;
import fi.selbenix.maggio.library.preview.model.Account;
import fi.selbenix.maggio.library.provider.LibraryContract;
import fi.selbenix.maggio.library.service.LibrarySyncService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Preview helpers.
 */
public class AuthorUtils {

    /**
     * Makes the account's server the app's content server, drops the issues of the previous one
     * and syncs the new account's issues.
     */
    public static void switchSelectedAccount(Context context, UserProfile userProfile, Account account, AppConfigUpdate appConfigUpdate) {
        JSONObject appConfig = new JSONObject();
        try {
            appConfig.put("server_name", account.server);
            appConfig.put("tabs_configuration", new JSONArray());
        } catch (JSONException e) {
            // JSONObject.put throws only for a null key or a non-finite number, and neither can
            // occur here, so any failure is rethrown as unchecked.
            throw new IllegalStateException(e);
        }
        appConfigUpdate.setAppConfig(appConfig.toString(), null);
        // The old account's rows are deleted before the sync, so none of its issues stay listed
        // next to the new account's issues.
        context.getContentResolver().delete(LibraryContract.ALL, null, null);
        userProfile.setIssuesETag(null);
        context.startService(new Intent(LibrarySyncService.ACTION_SYNC_RESET_UPDATE_TIMESTAMP, null,
                context, LibrarySyncService.class));
        Librarian.syncIssues(context, null, null, true);
    }
}
