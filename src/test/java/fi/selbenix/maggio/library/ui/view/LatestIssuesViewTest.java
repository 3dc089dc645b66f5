/*
 * Layout tests for LatestIssuesView. Issues with 300 x 400 cover sizes are set, the view is
 * measured and laid out at a width of 800, and child positions are compared. One test fixes the
 * height and expects a single row; the other passes a null entry and expects no child for it.
 */
package fi.selbenix.maggio.library.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.View.MeasureSpec;

import fi.selbenix.maggio.library.loader.IssueLoadInfo;
import fi.selbenix.richiekit.IntSize;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LatestIssuesViewTest {

    private final LatestIssuesView mView = new LatestIssuesView(RuntimeEnvironment.getApplication());

    @Test
    public void aGivenHeightLaysTheCoversOutInOneRow() {
        mView.setIssues(Arrays.asList(issue("November"), issue("December")));
        // Width and height are both exact, so the covers must fit into 800 x 300.
        mView.measure(MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
        mView.layout(0, 0, 800, 300);

        View first = mView.getChildAt(0);
        View second = mView.getChildAt(1);
        assertTrue(first.getWidth() > 0);
        assertEquals(first.getTop(), second.getTop());
        // The second cover starts at or after the first one's right edge, side by side with no
        // overlap.
        assertTrue(second.getLeft() >= first.getRight());
    }

    @Test
    public void aNullEntryGetsNoCoverAndTakesNoPlace() {
        mView.setIssues(Arrays.asList(issue("November"), null, issue("December")));
        // An UNSPECIFIED height lets the view choose its own; that measured height is then used
        // for layout.
        mView.measure(MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        mView.layout(0, 0, 800, mView.getMeasuredHeight());

        // Three entries but only two children: the null entry produced no view.
        assertEquals(2, mView.getChildCount());
        assertEquals(mView.getChildAt(0).getTop(), mView.getChildAt(1).getTop());
    }

    private static IssueLoadInfo issue(String name) {
        IssueLoadInfo issue = new IssueLoadInfo();
        issue.name = name;
        // Only the name and cover size are set; every cover gets the same 3:4 shape.
        issue.largeCoverImageSize = new IntSize(300, 400);
        return issue;
    }
}
