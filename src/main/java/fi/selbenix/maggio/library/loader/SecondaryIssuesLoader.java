/*
 * Passes on at most the first MAX_ISSUES issues of the newest-first list.
 */
package fi.selbenix.maggio.library.loader;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;

import java.util.List;

/**
 * The newest issues of the supplement products, a few of them.
 */
public class SecondaryIssuesLoader extends IssuesLoader {

    private static final int MAX_ISSUES = 4;

    public SecondaryIssuesLoader(Context context, Fragment fragment, LoaderManager loaderManager, String[] productTags, int loaderId) {
        super(context, loaderManager, productTags, loaderId);
    }

    @Override
    List<IssueLoadInfo> select(List<IssueLoadInfo> issues) {
        // Returns a view backed by the given list, not a copy. Six issues give the first four; two
        // give both.
        return issues.subList(0, Math.min(MAX_ISSUES, issues.size()));
    }
}
