/*
 * Lays out a list of issue covers as rows of child views, each inflated from a layout with a title
 * and a cover image that Picasso loads. setIssues drops null entries and builds one child per
 * issue, tagging it with its list position so clicks can be mapped back to the issue for the
 * Listener. onMeasure picks the column and row counts and caches one pixel size per cover in
 * mCoverSizes; onLayout then places the children from those cached sizes, so a measure pass must
 * come before layout. With an unspecified height, the column count comes from the width in dp and
 * the layout priority; with any other height mode, all covers share one row.
 */
package fi.selbenix.maggio.library.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.loader.IssueLoadInfo;
import fi.selbenix.maggio.library.ui.IssueViewHolder;
import fi.selbenix.maggio.library.util.UIUtils;
import fi.selbenix.richiekit.IntSize;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Also answers IssueViewHolderProvider lookups by issue URI with a holder for the matching child
 * view.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class LatestIssuesView extends ViewGroup implements View.OnClickListener, IssueViewHolderProvider {

    // Values for mLayoutPriority; each one selects a column-count rule in
    // calculateNumColumnsForEffectiveWidth.
    public static final int FILL_WIDTH = 0;
    public static final int REDUCED_HEIGHT = 1;
    public static final int FILL_WIDTH_EXTRA_HEIGHT = 2;
    public static final int LESS_REDUCED_HEIGHT = 3;

    // Source retention, so the annotation only lets lint check the arguments passed to
    // setLayoutPriority.
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({FILL_WIDTH, REDUCED_HEIGHT, FILL_WIDTH_EXTRA_HEIGHT, LESS_REDUCED_HEIGHT})
    public @interface LayoutPriority {}

    // Height-to-width ratio of the top container above which LESS_REDUCED_HEIGHT uses 3 columns
    // instead of 5.
    private static final float NARROW_ASPECT_RATIO_LIMIT = 1.4f;
    // Height in dp added below every cover for its title, both when measuring each child and when
    // summing row heights.
    private static final int SPACE_FOR_TITLE_DP = 23;

    // Width bands in dp: below WIDTH_DP_LOW is the narrowest band, and at or above WIDTH_DP_HIGH
    // is the widest.
    private static final int WIDTH_DP_LOW = 450;
    private static final int WIDTH_DP_MEDIUM = 800;
    private static final int WIDTH_DP_HIGH = 1100;


    public interface Listener {

        /**
         * Receives the clicked issue and the cover ImageView inside its child view.
         */
        void onIssueClicked(@NonNull IssueLoadInfo issue, @NonNull View viewToBeAnimated);

    }


    private Listener mListener;
    // One child view per entry of mIssues, in the same order, or null when there are no issues.
    private List<View> mIssueViews;
    // Pixel size of each cover, at the same index as mIssues, rebuilt on every measure pass that
    // has issues.
    private List<IntSize> mCoverSizes;
    private List<IssueLoadInfo> mIssues;
    private LayoutInflater mInflater;
    private int mGravity = Gravity.CENTER_HORIZONTAL;
    // These stay zero until the first onMeasure with issues, and onLayout does nothing while
    // either is zero.
    private int mNumColumns;
    private int mNumRows;

    private int mLayoutPriority = FILL_WIDTH;
    private View mTopContainerView;

    // Kept so that views created by a later setIssues call get the current title color.
    private int mIssuesTitleColor;


    public LatestIssuesView(@NonNull Context context) {
        this(context, null);
    }


    @SuppressWarnings("ConstantConditions")
    public LatestIssuesView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        // Default title color, which setIssuesTitleColor can replace.
        mIssuesTitleColor = ContextCompat.getColor(context, R.color.m_card_issue_text_title);
        mInflater = LayoutInflater.from(getContext());
    }


    /**
     * Sets the issues for content to display.
     *
     * @param issues Issues for this view for display.
     */
    public void setIssues(@NonNull List<IssueLoadInfo> issues) {
        // Null entries get no view, so they are dropped, and positions match the views.
        mIssues = issues == null ? null : new ArrayList<>(issues);
        if (mIssues != null) {
            mIssues.removeAll(Collections.singleton(null));
        }
        // Old children are removed before createViews adds the new ones, so views from the
        // previous list never stay attached; requestLayout then triggers a new measure for the new
        // count.
        removeAllViews();
        createViews();
        requestLayout();
    }


    /**
     * Sets the listener for this LatestIssuesView.
     *
     * @param listener Listener to set.
     */
    public void setListener(@Nullable Listener listener) {
        // With null, clicks on covers are ignored.
        mListener = listener;
    }


    /**
     * Sets the gravity for this LatestIssuesView.
     *
     * @param gravity Gravity to set
     */
    public void setGravity(int gravity) {
        // Only an exact Gravity.CENTER_HORIZONTAL centers a partially filled row; any other value
        // starts that row at the left edge.
        mGravity = gravity;
        requestLayout();
    }


    /**
     * Sets how the number of columns is chosen when the issues are laid out on multiple rows.
     *
     * @param layoutPriority
     *         Issues layout priority.
     *         FILL_WIDTH: Fill the available width with fewer, larger covers.
     *         REDUCED_HEIGHT: Use more columns to limit the total height.
     *         FILL_WIDTH_EXTRA_HEIGHT: Like FILL_WIDTH, but uses two columns when the top container is not wider than high.
     *         LESS_REDUCED_HEIGHT: Like {@link #REDUCED_HEIGHT}, but the column count depends on the top container's shape
     *         when it is not wider than high.
     */
    public void setLayoutPriority(@LayoutPriority int layoutPriority) {
        // Matters only when the height spec is UNSPECIFIED; in the single-row case every issue
        // gets its own column regardless of priority.
        mLayoutPriority = layoutPriority;
        requestLayout();
    }


    /**
     * Set this if you use other priority than FILL_WIDTH. Set to null if you use FILL_WIDTH priority.
     *
     * @param topContainerView Container above the latests issues view.
     */
    public void setTopContainerView(@Nullable View topContainerView) {
        // Only FILL_WIDTH_EXTRA_HEIGHT and LESS_REDUCED_HEIGHT read this view, taking its width
        // and height during this view's measure pass.
        mTopContainerView = topContainerView;
    }


    /**
     * Sets the color of the issues' titles.
     */
    public void setIssuesTitleColor(int issuesTitleColor) {
        // The field is updated first, so views inflated later also use the new color.
        mIssuesTitleColor = issuesTitleColor;
        if (mIssueViews != null) {
            for (View issueView : mIssueViews) {
                ((TextView) issueView.findViewById(R.id.m_name)).setTextColor(issuesTitleColor);
            }
        }
        invalidate();
    }


    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int imposedWidth = MeasureSpec.getSize(widthMeasureSpec);
        int heightFromParent = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // Without views, the height is 0 and the column and row counts keep their old values.
        if (mIssues == null || mIssueViews == null || mIssueViews.size() == 0) {
            // no need to measure hence no issues to measure
            setMeasuredDimension(imposedWidth, 0);
        } else if (heightMode == MeasureSpec.UNSPECIFIED) {
            float density = getContext().getResources().getDisplayMetrics().density;
            // Converts px to dp so the width compares against the dp bands; for example, 1080 px
            // at density 2.625 gives 411 dp, which FILL_WIDTH maps to 2 columns.
            int effectiveWidth = (int)(imposedWidth / density);
            mNumColumns = calculateNumColumnsForEffectiveWidth(effectiveWidth);
            // Both counts must be set before calculateCoverSizes, which reads them; for example, 7
            // issues in 3 columns give ceil(7/3) = 3 rows, and the last row holds one cover.
            mNumRows = (int)Math.ceil((float)mIssues.size() / mNumColumns);

            // Calculate the sizes for the covers
            mCoverSizes = calculateCoverSizes(imposedWidth);

            // Calculate the height of the whole view based on sizes of all rows.
            int height = calculateTotalHeight();
            setMeasuredDimension(imposedWidth, height);
        } else {
            // height is exactly or at most given, so use the height from parent
            mNumColumns = mIssues.size();
            mNumRows = 1;
            mCoverSizes = calculateCoverSizes(imposedWidth);

            setMeasuredDimension(imposedWidth, heightFromParent);
        }
    }


    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (mIssueViews == null || mIssueViews.size() == 0) {
            return;
        }

        // The counts are set only in onMeasure, so zero means no measure has happened with issues
        // yet.
        if (mNumColumns == 0 || mNumRows == 0) {
            // State is not ready yet for layout
            return;
        }

        int availableWidth = right - left; // Layout functions are all in px, not in dp
        int viewTop = 0;
        int viewLeft;

        Resources resources = getContext().getResources();
        int horizontalSpacingBetweenCovers = (int)resources.getDimension(R.dimen.m_latest_issues_views_spacing);
        // Rows are separated by twice the horizontal gap; calculateTotalHeight uses the same rule,
        // so the measured height matches this layout.
        int verticalSpacingBetweenCovers = horizontalSpacingBetweenCovers * 2;
        int spaceForTitle = (int)(SPACE_FOR_TITLE_DP * resources.getDisplayMetrics().density);

        for (int rowIndex = 0; rowIndex < mNumRows; rowIndex++) {
            // Full rows hold mNumColumns covers; only the last row can hold fewer, for example 1
            // of 7 covers in 3 columns.
            int numCoversInRow = Math.min(mIssueViews.size() - (mNumColumns * rowIndex), mNumColumns);

            int horizontalSpace = horizontalSpacingBetweenCovers;
            viewLeft = 0;

            // Full rows start at x = 0 with the standard gap, because calculateCoverSizes already
            // fitted them to the width.
            boolean doHorizontalCenteringOfCovers = mGravity == Gravity.CENTER_HORIZONTAL && numCoversInRow < mNumColumns;
            if (doHorizontalCenteringOfCovers) {
                int sumOfAllImageWidths = 0;
                int coverStartIndex = rowIndex * mNumColumns;
                for (int coverIndex = coverStartIndex; coverIndex < (coverStartIndex + numCoversInRow); coverIndex++) {
                    sumOfAllImageWidths += mCoverSizes.get(coverIndex).width;
                }

                int rowWidth = sumOfAllImageWidths + (numCoversInRow - 1) * horizontalSpacingBetweenCovers;
                int freeWidth = availableWidth - rowWidth;

                if (numCoversInRow > 1) {
                    // Example with 1000 px available and a 10 px gap: covers of 262 and 393 px sum
                    // to 655, so freeWidth = 1000 - 665 = 335; the gap becomes min(327.5, 335 / 3)
                    // = 111, freeWidth becomes 224, and the row starts at 112.
                    float twoColumsSeparationFromCoverWidth = (float)sumOfAllImageWidths / numCoversInRow;
                    float twoColumsSeparationFromFreeWidth = (float)freeWidth / (numCoversInRow + 1);
                    horizontalSpace = (int)Math.min(twoColumsSeparationFromCoverWidth, twoColumsSeparationFromFreeWidth);

                    // Treat free width as if there was one more cover + spaces around in the imaginary row
                    int spaceCountAround = 1;
                    freeWidth -= spaceCountAround * horizontalSpace;
                }

                // Get start left position for the centered row of covers
                viewLeft = freeWidth / 2;
            }

            // Covers are placed left to right, and each x position advances by the cover width
            // plus the gap chosen for this row.
            for (int colIndex = 0; colIndex < mNumColumns; colIndex++) {
                int coverIndex = (rowIndex * mNumColumns) + colIndex;
                if (coverIndex >= mIssueViews.size()) {
                    break;
                }

                IntSize cachedSize = mCoverSizes.get(coverIndex);

                View viewToLayout = mIssueViews.get(coverIndex);

                // Make sure layout params width and height match the size to use
                ImageView imageView = viewToLayout.findViewById(R.id.m_image);
                // The image's layout params get the cached size so the inflated layout sizes the
                // image the same way as the measure spec below.
                ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                layoutParams.width = cachedSize.width;
                layoutParams.height = cachedSize.height;
                imageView.setLayoutParams(layoutParams);
                // Each child is measured exactly to its cover size plus the title space, because
                // onMeasure never measures the children itself.
                viewToLayout.measure(MeasureSpec.makeMeasureSpec(cachedSize.width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(cachedSize.height + spaceForTitle, MeasureSpec.EXACTLY));

                viewToLayout.layout(viewLeft, viewTop, viewLeft + cachedSize.width, viewTop + cachedSize.height + spaceForTitle);

                viewLeft += cachedSize.width + horizontalSpace;
            }

            int coverStartIndex = rowIndex * mNumColumns;
            // The first cover's height stands for the whole row, since calculateCoverSizes gives
            // all covers in a row close to the same height.
            int issueRowHeight = mCoverSizes.get(coverStartIndex).height + spaceForTitle;

            // Increase top for the next row
            viewTop += issueRowHeight + verticalSpacingBetweenCovers;
        }
    }


    @Override
    public void onClick(View view) {
        // The tag is the index that createViews stored, which is also the issue's index in
        // mIssues.
        int issueIndex = (int)view.getTag();
        if (mListener != null && mIssues != null) {
            View viewToBeAnimated = view.findViewById(R.id.m_image);
            mListener.onIssueClicked(mIssues.get(issueIndex), viewToBeAnimated);
        }
    }


    @Override
    public IssueViewHolder getIssueViewHolder(Uri issueUri) {
        IssueViewHolder result = null;

        if (mIssues != null) {
            for (int i = 0; i < mIssues.size(); i++) {
                // Linear search by URI; the view at the same index belongs to that issue, and null
                // is returned when nothing matches.
                if (mIssues.get(i).uri.equals(issueUri)) {
                    View view = mIssueViews.get(i);
                    result = new IssueViewHolder(view);
                    break;
                }
            }
        }

        return result;
    }

    // === Logic and calculations =======================================================================================


    /**
     * Creates and initializes views for corresponding latestIssues data. Starts loading the cover
     * images.
     */
    @SuppressWarnings({"ConstantConditions", "deprecation"})
    private void createViews() {
        // A null view list makes onMeasure report height 0 and makes onLayout return early.
        if (mIssues == null || mIssues.size() == 0) {
            mIssueViews = null;
            return;
        }

        int viewCount = mIssues.size();
        mIssueViews = new ArrayList<>();
        for (int i = 0; i < viewCount; i++) {
            IssueLoadInfo issue = mIssues.get(i);

            if (issue != null) {
                // Inflated with this as parent for layout params, but not attached, so that
                // addView below attaches it once.
                View newIssue = mInflater.inflate(R.layout.m_issue_view, this, false);

                TextView nameView = newIssue.findViewById(R.id.m_name);
                nameView.setText(issue.name);
                nameView.setTextColor(mIssuesTitleColor);

                ImageView imageView = newIssue.findViewById(R.id.m_image);

                Picasso picasso = UIUtils.getPicasso(getContext());
                // Loads the large cover into the image view with no callback; the image may appear
                // after layout.
                picasso.load(issue.largeCoverImageUrl).into(imageView, null);

                mIssueViews.add(newIssue);
                addView(newIssue);

                // Mark view with the position of the item
                newIssue.setTag(i);

                newIssue.setClickable(true);
                newIssue.setOnClickListener(this);
            }
        }
    }


    @SuppressWarnings({"ConstantConditions", "SuspiciousNameCombination"})
    private List<IntSize> calculateCoverSizes(int availableWidth) {
        List<IntSize> coverSizes;

        if (mIssues == null) {
            coverSizes = new ArrayList<>();
        } else {
            coverSizes = new ArrayList<>(mIssues.size());

            int horizontalSpacingBetweenCovers = (int)getContext().getResources().getDimension(R.dimen.m_latest_issues_views_spacing);
            // Width each cover would get if all columns were equal; for example, (1000 - 2 * 10) /
            // 3 = 326 px for 3 columns, 1000 px and a 10 px gap.
            int targetCoverWidth = (int)((availableWidth - ((mNumColumns - 1) * horizontalSpacingBetweenCovers)) / (float)mNumColumns);

            // Calculate the common height for the row by finding the maximum height
            int maxCoverHeight = 0;
            // The tallest cover at the equal-column width becomes the common height; for example,
            // a 200x300 cover at 326 px wide is 489 px tall, which beats a square one at 326.
            for (IssueLoadInfo issue : mIssues) {
                // Transform the height according to how wide the target width is for the cover
                int coverHeight = (int)Math.floor((targetCoverWidth * issue.largeCoverImageSize.height) / (float)issue.largeCoverImageSize.width);

                maxCoverHeight = Math.max(maxCoverHeight, coverHeight);
            }

            for (int rowIndex = 0; rowIndex < mNumRows; rowIndex++) {

                int rowWidthByCommonHeight = 0;
                int numCoversInRow = 0;

                for (int col = 0; col < mNumColumns; col++) {
                    int issueIndex = (rowIndex * mNumColumns) + col;
                    if (issueIndex >= mIssues.size()) {
                        break;
                    }
                    IssueLoadInfo issue = mIssues.get(issueIndex);
                    // Width each cover would have at the common height, so covers with different
                    // aspect ratios become comparable.
                    int width = (int)((maxCoverHeight * issue.largeCoverImageSize.width) / (float)issue.largeCoverImageSize.height);
                    rowWidthByCommonHeight += width;
                    numCoversInRow++;
                }

                int rowSpacing = (mNumColumns - 1) * horizontalSpacingBetweenCovers;
                int freeColumnsSpacing = (mNumColumns - numCoversInRow) * targetCoverWidth;
                // A short last row keeps room for its empty columns, so its covers are not
                // stretched to the full width; for example, 1000 - 20 - 326 = 654 px for a 2-cover
                // row in 3 columns.
                int rowAvailableWidth = availableWidth - rowSpacing - freeColumnsSpacing;

                for (int colIndex = 0; colIndex < mNumColumns; colIndex++) {
                    int issueIndex = (rowIndex * mNumColumns) + colIndex;
                    if (issueIndex >= mIssues.size()) {
                        break;
                    }
                    IssueLoadInfo issue = mIssues.get(issueIndex);
                    int widthCalculatedByCommonHeight = (int)((maxCoverHeight * issue.largeCoverImageSize.width) / (float)issue.largeCoverImageSize.height);
                    float ratioOfAvailableSpace = widthCalculatedByCommonHeight / (float)rowWidthByCommonHeight;
                    // Each cover gets a share of the row in proportion to its common-height width;
                    // for example, covers of 326 and 489 (sum 815) in 654 px get ceil(261.6) = 262
                    // and ceil(392.4) = 393, both 393 px tall.
                    int targetWidth = (int)Math.ceil(ratioOfAvailableSpace * rowAvailableWidth);

                    int targetHeight = (int)Math.ceil(((float)targetWidth * issue.largeCoverImageSize.height) / issue.largeCoverImageSize.width);
                    coverSizes.add(new IntSize(targetWidth, targetHeight));
                }
            }
        }
        return coverSizes;
    }


    private int calculateNumColumnsForEffectiveWidth(int effectiveWidth) {
        int numColumns;
        switch (mLayoutPriority) {
            case FILL_WIDTH:
                numColumns = calculateNumColumnsForFillWidthMode(effectiveWidth);
                break;
            case REDUCED_HEIGHT:
                numColumns = calculateNumColumnsForReducedHeightMode(effectiveWidth);
                break;
            case FILL_WIDTH_EXTRA_HEIGHT:
                numColumns = calculateNumColumnsForFillWidthModeExtraHeight(effectiveWidth);
                break;
            case LESS_REDUCED_HEIGHT:
                numColumns = calculateNumColumnsForLessReducedHeightMode(effectiveWidth);
                break;
            default:
                // Any value outside the four LayoutPriority constants ends the measure pass with
                // this exception.
                throw new IllegalStateException("Unsuported LayoutPriority");
        }

        return numColumns;
    }


    private int calculateNumColumnsForFillWidthMode(int effectiveWidth) {
        int numColumns;

        // For example, 411 dp gives 2 columns, 600 dp gives 3, 900 dp gives 4 and 1200 dp gives 5.
        if (effectiveWidth < WIDTH_DP_LOW) {
            numColumns = 2;
        } else if (effectiveWidth < WIDTH_DP_MEDIUM) {
            numColumns = 3;
        } else if (effectiveWidth < WIDTH_DP_HIGH) {
            numColumns = 4;
        } else {
            numColumns = 5;
        }

        return numColumns;
    }


    private int calculateNumColumnsForReducedHeightMode(int effectiveWidth) {
        int numColumns;

        // Each band has more columns than FILL_WIDTH has for it, so covers are smaller and the
        // rows fewer.
        if (effectiveWidth < WIDTH_DP_LOW) {
            numColumns = 3;
        } else if (effectiveWidth < WIDTH_DP_MEDIUM) {
            numColumns = 5;
        } else if (effectiveWidth < WIDTH_DP_HIGH) {
            numColumns = 6;
        } else {
            numColumns = 7;
        }

        return numColumns;
    }


    private int calculateNumColumnsForFillWidthModeExtraHeight(int effectiveWidth) {
        int numColumns;

        // Without a top container, or on narrow widths, this falls back to the plain FILL_WIDTH
        // bands.
        if (mTopContainerView == null || effectiveWidth < WIDTH_DP_LOW) {
            numColumns = calculateNumColumnsForFillWidthMode(effectiveWidth);
        } else {
            int topContainerWidth = mTopContainerView.getWidth();
            int topContainerHeight = mTopContainerView.getHeight();
            // Width and height come from the container's last layout; before that layout both are
            // 0, which is not wider than high, so 2 columns are used.
            if (topContainerWidth > topContainerHeight) {
                numColumns = calculateNumColumnsForFillWidthMode(effectiveWidth);
            } else {
                numColumns = 2;
            }
        }

        return numColumns;
    }


    private int calculateNumColumnsForLessReducedHeightMode(int effectiveWidth) {
        int numColumns;

        if (mTopContainerView == null || effectiveWidth < WIDTH_DP_LOW) {
            numColumns = calculateNumColumnsForReducedHeightMode(effectiveWidth);
        } else {
            int topContainerWidth = mTopContainerView.getWidth();
            int topContainerHeight = mTopContainerView.getHeight();
            if (topContainerWidth > topContainerHeight) {
                numColumns = calculateNumColumnsForReducedHeightMode(effectiveWidth);
            } else {
                // For example, a container 500 wide and 800 high has a ratio of 1.6, which is
                // above 1.4, so 3 columns are used; at 500x600 the ratio is 1.2, so 5 columns are
                // used.
                float aspectRatio = topContainerHeight / (float)topContainerWidth;

                if (aspectRatio > NARROW_ASPECT_RATIO_LIMIT) {
                    numColumns = 3;
                } else {
                    numColumns = 5;
                }
            }
        }

        return numColumns;
    }


    private int calculateTotalHeight() {
        Resources resources = getContext().getResources();
        // Requires mCoverSizes and the counts from the same onMeasure pass; for example, two rows
        // of 393 px covers with a 46 px title and a 20 px row gap give 2 * 439 + 20 = 898.
        int verticalSpacingBetweenCovers = (int)resources.getDimension(R.dimen.m_latest_issues_views_spacing) * 2;
        int spaceForTitle = (int)(SPACE_FOR_TITLE_DP * resources.getDisplayMetrics().density);

        int totalHeight = 0;
        for (int rowIndex = 0; rowIndex < mNumRows; rowIndex++) {
            int issueIndex = rowIndex * mNumColumns;
            totalHeight += mCoverSizes.get(issueIndex).height + spaceForTitle;
        }

        // Vertical spacing is included between rows
        totalHeight += (mNumRows - 1) * verticalSpacingBetweenCovers;

        return totalHeight;
    }
}
