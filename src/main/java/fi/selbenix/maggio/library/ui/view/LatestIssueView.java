/*
 * Shows one issue as a card: a cover image, a title, an optional description and a varying set of
 * action buttons. setIssue stores the issue, fills the cover and text views and hands the issue to
 * the interactor, which answers through onViewModelUpdate with the button models that are built
 * into Button views. onMeasure picks a layout type from the parent's size and scales the cover to
 * fit, and stores both in fields that onLayout reads, so onLayout relies on the last onMeasure
 * pass. The portrait compact layout stacks everything in a centered column, while the wide layout
 * puts the cover on the left and the title, description and buttons to its right.
 */
package fi.selbenix.maggio.library.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.loader.IssueLoadInfo;
import fi.selbenix.maggio.library.ui.config.ColorsConfiguration;
import fi.selbenix.maggio.library.ui.config.UIConfiguration;
import fi.selbenix.maggio.library.util.UIUtils;
import fi.selbenix.richiekit.Helpers;
import fi.selbenix.richiekit.IntSize;

import java.util.ArrayList;
import java.util.List;

/**
 * The only constructors take an interactor, so the view cannot be inflated from XML, which the
 * lint suppression allows.
 */
@SuppressLint("ViewConstructor")
public class LatestIssueView extends CardView implements LatestIssueViewInteractor.LatestIssueViewInteractorViewModelListener {

    /**
     * Values stored in mLayoutType; calculateLayoutType picks one during each onMeasure.
     */
    private static final int WIDE = 0;
    private static final int PORTRAIT_COMPACT = 1;

    /**
     * Dimensions in dp or sp; the dp values are converted to pixels with Helpers.convertDpToPixels
     * each time they are used.
     */
    private final int BUTTONS_VERTICAL_SPACING_DP = 8;
    private final int BUTTON_HEIGHT_DP = 48;
    private final int MAX_BUTTON_WIDTH_DP = 320;
    /**
     * BUTTON_PADDING_DP is taken off both sides of the available width in getButtonWidth, and
     * BUTTON_MARGIN_DP pads the button text on all sides in getButtonHeight.
     */
    private final int BUTTON_PADDING_DP = 21;
    private final int BUTTON_MARGIN_DP = 14;

    // Portrait compact
    private final int PORTRAIT_COMPACT_BUTTONS_TOP_SPACING_DP = 8;
    /**
     * Fixed height of the title band, used both when measuring and when laying out the compact
     * layout.
     */
    private final int PORTRAIT_COMPACT_TITLE_VERTICAL_SIZE_DP = 46;
    private final int PORTRAIT_COMPACT_TITLE_TEXT_SIZE_SP = 19;
    private final int PORTRAIT_COMPACT_DESCRIPTION_BOTTOM_SPACING_DP = 15;
    /**
     * Upper bound for the description, applied with an AT_MOST spec so shorter text takes less
     * room.
     */
    private final int PORTRAIT_COMPACT_MAX_DESCRIPTION_HEIGHT_DP = 115;
    private final int PORTRAIT_COMPACT_DESCRIPTION_TEXT_SIZE_SP = 17;

    // Wide layout
    private final int WIDE_TITLE_TEXT_SIZE_SP = 24;
    private final int WIDE_DESCRIPTION_TEXT_SIZE_SP = 18;
    /**
     * Gap between the title and the description in the wide layout.
     */
    private final int WIDE_DESCRIPTION_VERTICAL_PADDING_DP = 8;
    /**
     * Inset of the description on both its left and right side in the wide layout.
     */
    private final int WIDE_DESCRIPTION_HORIZONTAL_PADDING_DP = 17;

    private Context mContext;
    private LatestIssueViewInteractor mInteractor;
    private UserProfile mUserProfile;

    /**
     * Null until setIssue is called; while null the view measures to zero height.
     */
    private IssueLoadInfo mIssue;

    /**
     * Inflated without attaching to this card; setupSubviews adds it.
     */
    private View mIssueView; // Contains cover image
    private TextView mTitle;
    private TextView mIssueDescription;
    /**
     * Rebuilt on every view model update.
     */
    private List<Button> mButtons;

    /**
     * Written in onMeasure and read in onLayout; it holds WIDE (0) until the first measure pass.
     */
    private int mLayoutType;
    /**
     * mIssueCoverSize receives the scaled cover size and mMaxCoverSize holds the bound it is
     * scaled into; both are created once in setupSubviews and reused by every measure pass.
     */
    private IntSize mIssueCoverSize;
    private IntSize mMaxCoverSize;

    /**
     * Same as the three-argument constructor with no attributes.
     */
    public LatestIssueView(Context context, LatestIssueViewInteractor interactor) {
        this(context, interactor, null);
    }

    public LatestIssueView(Context context, LatestIssueViewInteractor interactor, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mInteractor = interactor;
        // Button updates from the interactor come back to this view through onViewModelUpdate.
        mInteractor.setViewModelListener(this);
        mUserProfile = UserProfile.newInstance(context);

        LayoutInflater inflater = LayoutInflater.from(mContext);
        mIssueView = inflater.inflate(R.layout.m_issue_view, this, false);
        mTitle = new TextView(mContext);
        mIssueDescription = new TextView(mContext);

        mButtons = new ArrayList<>();

        // Runs after the subviews exist, because it adds them to the card and creates the size
        // objects that onMeasure needs.
        setupSubviews();
    }

    /**
     * The views are filled before the interactor gets the issue, and requestLayout then
     * re-measures with the new cover size and description.
     */
    public void setIssue(IssueLoadInfo issue) {
        mIssue = issue;
        setIssueData();
        mInteractor.setIssue(issue);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width is taken from the spec whatever its mode; only the height is computed.
        int viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        int viewHeight = 0;
        if (mIssue == null) {
            setMeasuredDimension(viewWidth, viewHeight);
        } else {
            // Cell sizes
            int cellMargin = (int) getContext().getResources().getDimension(R.dimen.m_activity_horizontal_margin);
            // Width left inside a margin on each side.
            int maxWidth = viewWidth - (cellMargin * 2);
            IntSize imageSize = mIssue.largeCoverImageSize;

            // The parent's current size, not the measure spec, decides the layout type and the
            // cover height bound; it must be a View and reports 0 before it has been laid out.
            View superView = (View) getParent();
            int superViewWidth = superView.getWidth();
            int superViewHeight = superView.getHeight();
            mLayoutType = calculateLayoutType(superViewWidth, superViewHeight);
            // The wide layout gives the cover 60% of the width, e.g. viewWidth 1000 and margin 16
            // give maxWidth 968 and a cover bound of 580.
            int contentWidth = mLayoutType == WIDE ? (int) (maxWidth * 0.6) : maxWidth;
            int contentHeight = superViewHeight - (cellMargin * 4);



            mMaxCoverSize.setSize(contentWidth, contentHeight);
            // Scales the cover's pixel size into the bound and writes the result into
            // mIssueCoverSize.
            IntSize.scaleSizeToMaxSize(imageSize, mMaxCoverSize, mIssueCoverSize);
            // Margin above and below the content.
            viewHeight += cellMargin * 2;

            switch (mLayoutType) {
                case PORTRAIT_COMPACT:
                    // Title
                    viewHeight += (int) Helpers.convertDpToPixels(mContext, PORTRAIT_COMPACT_TITLE_VERTICAL_SIZE_DP);
                    // Description
                    if (!TextUtils.isEmpty(mIssue.description)) {
                        // The description's measured height set here is reused by
                        // onLayoutPortraitCompact, which does not measure it again.
                        int maxDescriptionHeight = (int) Helpers.convertDpToPixels(mContext, PORTRAIT_COMPACT_MAX_DESCRIPTION_HEIGHT_DP);
                        mIssueDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, PORTRAIT_COMPACT_DESCRIPTION_TEXT_SIZE_SP);
                        mIssueDescription.measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(maxDescriptionHeight, MeasureSpec.AT_MOST));
                        viewHeight += mIssueDescription.getMeasuredHeight();
                        viewHeight += (int) Helpers.convertDpToPixels(mContext, PORTRAIT_COMPACT_DESCRIPTION_BOTTOM_SPACING_DP);
                    }
                    // Buttons
                    viewHeight += (int) Helpers.convertDpToPixels(mContext, PORTRAIT_COMPACT_BUTTONS_TOP_SPACING_DP);
                    // The same vertical gap between buttons as in the wide layout.
                    int buttonSpacing = (int) Helpers.convertDpToPixels(mContext, BUTTONS_VERTICAL_SPACING_DP);
                    int buttonMargin = (int) Helpers.convertDpToPixels(mContext, BUTTON_MARGIN_DP);
                    int buttonWidth = getButtonWidth(viewWidth);
                    // Each button adds its wrapped-text height plus one spacing.
                    for(Button button: mButtons) {
                        int buttonHeight = getButtonHeight(buttonWidth, buttonMargin, button);
                        viewHeight += buttonHeight + buttonSpacing;
                    }
                    // Add image height
                    viewHeight += mIssueCoverSize.height;
                    break;
                // In the wide layout the height is only the cover plus margins; the title,
                // description and buttons sit beside the cover and must fit into that height.
                case WIDE:
                    viewHeight += mIssueCoverSize.height;
                    break;
            }

            // Set layout params
            ImageView imageView = mIssueView.findViewById(R.id.m_image);
            // The image view is resized to the scaled cover so the inflated layout shows it at
            // that size.
            ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
            layoutParams.width = mIssueCoverSize.width;
            layoutParams.height = mIssueCoverSize.height;
            imageView.setLayoutParams(layoutParams);

            // Set layout size
            mIssueView.measure(MeasureSpec.makeMeasureSpec(mIssueCoverSize.width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(mIssueCoverSize.height, MeasureSpec.EXACTLY));

            // Width always matches the spec; the height is the sum built up above.
            setMeasuredDimension(viewWidth, viewHeight);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Uses the layout type chosen in the last onMeasure.
        if (mLayoutType == PORTRAIT_COMPACT) {
            onLayoutPortraitCompact(changed, left,top, right, bottom);
        } else {
            onLayoutWide(changed, left,top, right, bottom);
        }
    }

    @Override
    public void onViewModelUpdate(LatestIssueButtonsViewModel latestIssueButtonsViewModel) {
        // Buttons are rebuilt first so the following layout pass measures and places the new set.
        createButtons(latestIssueButtonsViewModel.buttons);
        requestLayout();
    }

    private void createButtons(List<LatestIssueButtonViewModel> buttonViewModelList) {
        // Old buttons leave both the card and the list, so repeated updates do not stack buttons.
        for (Button button: mButtons) {
            removeView(button);
        }
        mButtons.clear();

        // Colors
        ColorsConfiguration colors = mUserProfile.getColorsConfiguration();
        UIConfiguration uiConfiguration = mUserProfile.getUIConfiguration();

        // Create button views
        for (LatestIssueButtonViewModel buttonViewModel: buttonViewModelList) {
            // The theme wrapper applies the Maggio_Button style to the new button.
            final Button button = new Button(new ContextThemeWrapper(mContext, R.style.Maggio_Button));

            // Appearance
            switch (buttonViewModel.buttonType) {
                // Type 1 gets the special style; any other type gets the normal one.
                case 1:
                    colors.setButtonSpecialStyle(button, uiConfiguration.getButtonStyle());
                    break;
                default:
                    colors.setButtonStyleNormal(button, uiConfiguration.getButtonStyle());
                    break;
            }

            // Set button properties
            button.setText(buttonViewModel.title);
            // A tap runs the view model's action directly.
            button.setOnClickListener(buttonViewModel.action);

            // Add button view
            addView(button);
            // The list keeps creation order, which is also the order buttons are stacked in.
            mButtons.add(button);
        }
    }

    private void onLayoutPortraitCompact(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int cellMargin = (int) getContext().getResources().getDimension(R.dimen.m_activity_horizontal_margin);
        int maxWidth = width - (cellMargin * 2);

        // The cover is centered when narrower than maxWidth, e.g. width 1080 and cover width 600
        // give x = 240; otherwise it starts at the margin.
        int imageViewX = mIssueCoverSize.width < maxWidth ? (int) ((width - mIssueCoverSize.width) / 2f) : cellMargin;
        int imageViewY = cellMargin;
        mIssueView.layout(imageViewX, imageViewY, imageViewX + mIssueCoverSize.width, imageViewY + mIssueCoverSize.height);

        // Title
        int titleX = 0;
        int titleY = imageViewY + mIssueCoverSize.height;
        int titleHeight = (int) Helpers.convertDpToPixels(mContext, PORTRAIT_COMPACT_TITLE_VERTICAL_SIZE_DP);
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, PORTRAIT_COMPACT_TITLE_TEXT_SIZE_SP);
        mTitle.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(titleHeight, MeasureSpec.EXACTLY));
        // The title spans the full width with no side margin and is centered by its gravity.
        mTitle.layout(titleX, titleY, titleX + width, titleY + titleHeight);

        // Description
        int descriptionX = cellMargin;
        int descriptionY = titleY + titleHeight;
        int descriptionHeight = TextUtils.isEmpty(mIssue.description) ? 0 : mIssueDescription.getMeasuredHeight();
        // Without a description, or with one measured to zero height, the description and its
        // bottom spacing are skipped, matching the empty check in onMeasure.
        if (descriptionHeight > 0) {
            mIssueDescription.layout(descriptionX, descriptionY, descriptionX + maxWidth, descriptionY + mIssueDescription.getMeasuredHeight());
            descriptionY += descriptionHeight + (int) Helpers.convertDpToPixels(mContext, PORTRAIT_COMPACT_DESCRIPTION_BOTTOM_SPACING_DP);
        }

        // Buttons
        int buttonTopSpacing = (int) Helpers.convertDpToPixels(mContext, PORTRAIT_COMPACT_BUTTONS_TOP_SPACING_DP);
        int buttonSpacing = (int) Helpers.convertDpToPixels(mContext, BUTTONS_VERTICAL_SPACING_DP);
        int buttonMargin = (int) Helpers.convertDpToPixels(mContext, BUTTON_MARGIN_DP);
        int buttonWidth = getButtonWidth(width);
        // Centers the buttons, e.g. width 1080 at density 3 gives 1080 - 126 = 954 (below the 960
        // cap), so x = round(126 / 2) = 63.
        int buttonStartX = Math.round((width - buttonWidth) / 2f);
        int currentButtonStartY = descriptionY + buttonTopSpacing;
        for (Button button: mButtons) {
            int buttonHeight = getButtonHeight(buttonWidth, buttonMargin, button);
            button.measure(MeasureSpec.makeMeasureSpec(buttonWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(buttonHeight, MeasureSpec.EXACTLY));
            // The exact height spec makes the measured height equal buttonHeight.
            button.layout(buttonStartX, currentButtonStartY, buttonStartX + buttonWidth, currentButtonStartY + button.getMeasuredHeight());
            // After layout getHeight equals the measured height, so each button starts one spacing
            // below the previous one.
            currentButtonStartY += button.getHeight() + buttonSpacing;
        }
    }

    private void onLayoutWide(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        int cellMargin = (int) getContext().getResources().getDimension(R.dimen.m_activity_horizontal_margin);

        // Cover image
        int coverX = cellMargin;
        int coverY = cellMargin;
        mIssueView.layout(coverX, coverY, coverX + mIssueCoverSize.width, coverY + mIssueCoverSize.height);

        // Title
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, WIDE_TITLE_TEXT_SIZE_SP);
        // Title fills everything right of the cover up to the card's right edge.
        int titleX = cellMargin + mIssueCoverSize.width;
        int titleY = cellMargin;
        int titleWidth = width - titleX;
        // An unspecified height lets the title wrap to its natural height, which the description
        // position then uses.
        mTitle.measure(MeasureSpec.makeMeasureSpec(titleWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        mTitle.layout(titleX, titleY, titleX + titleWidth, titleY + mTitle.getMeasuredHeight());

        // Buttons
        int buttonHeightSum = 0;
        if (!mButtons.isEmpty()) {
            int buttonWidth = getButtonWidth(titleWidth);
            int buttonSpacing = (int) Helpers.convertDpToPixels(mContext, BUTTONS_VERTICAL_SPACING_DP);
            int buttonMargin = (int) Helpers.convertDpToPixels(mContext, BUTTON_MARGIN_DP);
            List<Integer> buttonHeights = new ArrayList<>();
            for (Button button : mButtons) {
                int buttonHeight = getButtonHeight(buttonWidth, buttonMargin, button);
                buttonHeights.add(buttonHeight);
                buttonHeightSum += buttonHeight + buttonSpacing;
            }
            buttonHeightSum -= buttonSpacing;

            int startX = titleX + Math.round((titleWidth - buttonWidth) / 2f);
            // Buttons are bottom-aligned so the last one ends one margin above the card's bottom.
            int startY = height - cellMargin - buttonHeightSum;
            for (Button button : mButtons) {
                // Reuses the heights computed in the first loop, matched by position in mButtons.
                int buttonHeight = buttonHeights.get(mButtons.indexOf(button));
                button.measure(MeasureSpec.makeMeasureSpec(buttonWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(buttonHeight, MeasureSpec.EXACTLY));
                button.layout(startX, startY, startX + buttonWidth, startY + button.getMeasuredHeight());
                startY += buttonSpacing + buttonHeight;
            }
        }

        // Description
        if (mIssue != null && !TextUtils.isEmpty(mIssue.description)) {
            int textVerticalPadding = (int) Helpers.convertDpToPixels(mContext, WIDE_DESCRIPTION_VERTICAL_PADDING_DP);
            int textHorizontalPadding = (int) Helpers.convertDpToPixels(mContext, WIDE_DESCRIPTION_HORIZONTAL_PADDING_DP);
            // The description gets whatever vertical space is left between the title and the
            // buttons, and none when they fill the height.
            int descriptionTextViewHeight = Math.max(0, height - (cellMargin * 2) - textVerticalPadding - mTitle.getMeasuredHeight() - buttonHeightSum);
            // Description width is the title width minus the inset on both sides.
            int textWidth = titleWidth  - (textHorizontalPadding * 2);
            int startY = titleY + mTitle.getMeasuredHeight() + textVerticalPadding;

            mIssueDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, WIDE_DESCRIPTION_TEXT_SIZE_SP);
            // The AT_MOST spec lets short text take less than the space left.
            mIssueDescription.measure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(descriptionTextViewHeight, MeasureSpec.AT_MOST));
            mIssueDescription.layout(titleX + textHorizontalPadding, startY, titleX + textHorizontalPadding + textWidth, startY + mIssueDescription.getMeasuredHeight());
        }
    }
/**
 * Gives button width based on layouts width and padding
 * @param width of the layout
 */
    private int getButtonWidth(int width) {
        // Layout width minus the padding on both sides, capped at MAX_BUTTON_WIDTH_DP, e.g. 1080px
        // at density 3 gives min(954, 960) = 954.
        return (int) Math.min(width - 2 * Helpers.convertDpToPixels(mContext, BUTTON_PADDING_DP), Helpers.convertDpToPixels(mContext, MAX_BUTTON_WIDTH_DP));
    }

    /**
     * Returns button height based on text
     * @param button button which height we want to measure
     */
    private int getButtonHeight(int buttonWidth, int buttonMargin, Button button) {
        String buttonText = button.getText().toString();
        // Height of the text wrapped to the button width less both margins, plus a margin above
        // and below it.
        return UIUtils.getTextHeight(buttonText, buttonWidth - (2 * buttonMargin), button.getTextSize(), button.getTypeface()) + (buttonMargin * 2);
    }

    /**
     * Sets issue data
     */
    private void setIssueData() {
        // Picasso loads the cover asynchronously into the image view with no completion callback.
        ImageView imageView = mIssueView.findViewById(R.id.m_image);
        UIUtils.getPicasso(getContext())
                .load(mIssue.largeCoverImageUrl)
                .into(imageView, null);
        mTitle.setText(mIssue.name);
        mIssueDescription.setText(mIssue.description);
    }

    /**
     * Sets up the cover, title and description views and adds them to the layout
     */
    private void setupSubviews() {
        // Tapping the cover runs the interactor's default action.
        mIssueView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mInteractor.defaultActionClick();
            }
        });

        mTitle.setGravity(Gravity.CENTER);
        // Text cut by the line limit set in the observer ends with an ellipsis.
        mIssueDescription.setEllipsize(TextUtils.TruncateAt.END);

        addObserverForSettingMaxLines(mIssueDescription);
        addView(mIssueView);
        addView(mTitle);
        addView(mIssueDescription);

        mIssueCoverSize = new IntSize(0,0);
        mMaxCoverSize = new IntSize(0,0);
    }

    /**
     * Calculates layout type based on width and height
     */
    private int calculateLayoutType(int viewWidth, int viewHeight) {
        // Converts the width to dp, e.g. 1080px at density 3 is 360dp, so a taller-than-wide
        // parent at that size is compact, while 1200px at density 2 is 600dp and stays WIDE.
        float density = getContext().getResources().getDisplayMetrics().density;
        int widthDP = (int) (viewWidth / density);
        return viewWidth < viewHeight && widthDP <= 450 ? PORTRAIT_COMPACT : WIDE;
    }

    @SuppressWarnings("deprecation")
    private void addObserverForSettingMaxLines(final TextView textView) {
        textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Runs once after the first global layout that gives the description a height, and
                // then unregisters itself; later size changes do not update the line limit.
                if (textView.getHeight() == 0) {
                    return;
                }
                // Number of whole lines that fit, e.g. a height of 345px with 69px lines gives 5.
                int maxLinesCount = textView.getHeight() / textView.getLineHeight();
                textView.setMaxLines(maxLinesCount);
                // removeOnGlobalLayoutListener exists from API 16; older releases use the
                // deprecated removeGlobalOnLayoutListener.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    textView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
    }
}
