/*
 * Keeps the first issue of each product tag from a list sorted newest first, so each product's
 * newest issue remains, in the order the products first appear.
 */
package fi.selbenix.maggio.library.loader;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The newest issue of each main product.
 */
public class LatestIssuesLoader extends IssuesLoader {

    public LatestIssuesLoader(Context context, Fragment fragment, LoaderManager loaderManager, String[] productTags, int loaderId) {
        super(context, loaderManager, productTags, loaderId);
    }

    @Override
    List<IssueLoadInfo> select(List<IssueLoadInfo> issues) {
        List<IssueLoadInfo> latest = new ArrayList<>();
        Set<String> products = new HashSet<>();
        for (IssueLoadInfo issue : issues) {
            // add returns false for a tag already seen. Example: [A3, A2, B5] gives [A3, B5].
            if (products.add(issue.productTag)) {
                latest.add(issue);
            }
        }
        return latest;
    }
}
