/*
 * Supplies the library's colors and drawables from app resources and applies them to buttons and
 * the action bar. Color getters read a resource on every call, and each background method builds a
 * new GradientDrawable. Button styling goes from the normal or special entry points, which pick
 * resource colors, to the public setButtonStyle, which chooses between outline and filled looks,
 * then to createButtonBackground and a static method that applies the drawable, text color and
 * typeface. setActionBarStyle tints the action bar background, up arrow and title.
 */
package fi.selbenix.maggio.library.ui.config;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.v7.app.ActionBar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.Button;

import fi.selbenix.maggio.library.R;

public class ColorsConfiguration {

    private final Resources mResources;

    public ColorsConfiguration(Resources resources) {
        mResources = resources;
    }

	public int getColorPrimary() {
		return mResources.getColor(R.color.m_default_color_primary);
	}

	public int getColorPrimaryDark() {
		return mResources.getColor(R.color.m_default_color_primary_dark);
	}

	public int getColorAccent() {
		return mResources.getColor(R.color.m_default_color_accent);
	}

    public int getColorTabBarSelectedTitle() {
        return mResources.getColor(R.color.m_tab_bar_title);
    }

    public int getColorTabBarNonSelectedTitles() {
        return mResources.getColor(R.color.m_tab_bar_title_unselected);
    }

    public int getColorTabBarBackground() {
        return mResources.getColor(R.color.m_tab_bar_background);
    }

    public int getColorTabBarIndicator() {
        return mResources.getColor(R.color.m_tab_bar_indicator);
    }

    /**
     * The color to be used for the title of the issue in the main latest card.
     * @return color
     */
    public int getMainLatestIssuesIssueTitleColor() {
        return mResources.getColor(R.color.m_main_latest_issues_issue_title_color);
    }

    /**
     * The color to be used for the title of the issue in the secondary latest card.
     * @return color
     */
    public int getSecondaryLatestIssuesIssueTitleColor() {
        return mResources.getColor(R.color.m_secondary_latest_issues_issue_title_color);
    }

    /**
     * The color to be used for the titles of the secondary latest cards.
     * @return color
     */
    public int getSecondaryLatestIssuesTitleColor() {
        return mResources.getColor(R.color.m_secondary_latest_issues_title_color);
    }

    /**
     * The color to be used for the titles of the news cards.
     * @return color
     */
    public int getLatestIssuesNewsTitleColor() {
        return mResources.getColor(R.color.m_latest_issues_news_title_color);
    }

    /**
     * The background drawable for the main latest issues card.
     * @return drawable
     */
    public Drawable getMainLatestIssuesBackground() {
        // A new drawable is built per call, so each card gets its own instance, with two color
        // stops running top to bottom and the shared card corner radius.
        GradientDrawable gd = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {mResources.getColor(R.color.m_main_latest_issues_gradient_background_1),
                           mResources.getColor(R.color.m_main_latest_issues_gradient_background_2)});
        gd.setCornerRadius(mResources.getDimension(R.dimen.m_card_background_radius));
        return gd;
    }

    /**
     * The background drawable for the secondary latest cards.
     * @return drawable
     */
    public Drawable getSecondaryLatestIssuesBackground() {
        GradientDrawable gd = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{mResources.getColor(R.color.m_secondary_latest_issues_gradient_background_1),
                          mResources.getColor(R.color.m_secondary_latest_issues_gradient_background_2)});
        gd.setCornerRadius(mResources.getDimension(R.dimen.m_card_background_radius));
        return gd;
    }

    /**
     * The solid background color for the main latest issues card (i.e. mainLatestIssuesBackground without the gradient).
     * @return color
     */
    public int getMainLatestIssuesSolidBackgroundColor() {
        // Equals the bottom stop of the main gradient, which lets callers draw a flat fill
        // matching the card's lower edge.
        return mResources.getColor(R.color.m_main_latest_issues_gradient_background_2);
    }

    /**
     * The solid background color for the secondary latest cards (i.e. secondaryLatestIssuesBackground without the gradient).
     * @return color
     */
    public int getSecondaryLatestIssuesSolidBackgroundColor() {
        // Equals the bottom stop of the secondary gradient.
        return mResources.getColor(R.color.m_secondary_latest_issues_gradient_background_2);
    }

    public void setButtonStyleNormal(Button button, int buttonStyle) {
        setButtonStyle(button, buttonStyle, false);
    }

    public void setButtonSpecialStyle(Button button, int buttonStyle) {
        setButtonStyle(button, buttonStyle, true);
    }

    /**
     * isSpecialButton selects the special text and background color resources instead of the
     * normal pair.
     */
    private void setButtonStyle(Button button, int buttonStyle, boolean isSpecialButton) {
        int textColor = isSpecialButton ? mResources.getColor(R.color.m_special_button_text) :
                mResources.getColor(R.color.m_button_text);

        setButtonStyle(button, buttonStyle, textColor,
                isSpecialButton ? mResources.getColor(R.color.m_special_button_background) :
                    mResources.getColor(R.color.m_button_background));
    }

    public void setButtonStyle(Button button, int buttonStyle, int textColor, int buttonColor) {
        // A buttonStyle of 0 means outline and any other value means filled. For example, with
        // style 0 the fill is transparent and buttonColor draws a stroke of the stroke-width
        // dimension; with style 1 buttonColor fills the shape and the stroke has width 0.
        boolean isOutlineStyle = buttonStyle == 0;

        int bgColor = isOutlineStyle ? Color.TRANSPARENT : buttonColor;

        Drawable buttonDrawable = createButtonBackground(
                mResources.getDimension(R.dimen.m_button_corner_radius),
                bgColor,
                isOutlineStyle ? mResources.getDimension(R.dimen.m_button_stroke_width) : 0,
                isOutlineStyle ? buttonColor : Color.TRANSPARENT
        );

        setButtonStyle(button, buttonDrawable, textColor);
    }

    private static void setButtonStyle(Button button, Drawable buttonDrawable, int textColor) {
        // setBackground exists only from API 16, so older devices fall back to
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            button.setBackground(buttonDrawable);
        } else {
            button.setBackgroundDrawable(buttonDrawable);
        }

        button.setTextColor(textColor);
        button.setTypeface(Typeface.DEFAULT);
        // Clearing the transformation method shows the label exactly as set, without any case
        // transformation the button style would apply.
        button.setTransformationMethod(null);
    }

    public void setActionBarStyle(ActionBar actionBar) {

		actionBar.setElevation(mResources.getDimension(R.dimen.m_action_bar_elevation));
		actionBar.setBackgroundDrawable(new ColorDrawable(getColorTabBarBackground()));

		// The up arrow is tinted with the accent color; if the drawable cannot be loaded, the
		// default indicator stays.
		Drawable upArrow = mResources.getDrawable(R.drawable.ic_arrow_back_black_24dp);
		if (upArrow != null) {
			upArrow.setColorFilter(getColorAccent(), PorterDuff.Mode.SRC_ATOP);
			actionBar.setHomeAsUpIndicator(upArrow);
		}

		int color = getColorAccent();

		// The current title is wrapped in a span colored with the accent, so this must run after
		// the title is set or a later title change loses the color.
		Spannable spannableTitle = new SpannableString(actionBar.getTitle());
		spannableTitle.setSpan(new ForegroundColorSpan(color), 0, spannableTitle.length(),
				Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		actionBar.setTitle(spannableTitle);
	}

    private static Drawable createButtonBackground(float cornerRadius, int backgroundColor,
                                                   float borderWidth, int borderColor) {

        GradientDrawable gradient = new GradientDrawable();
        gradient.setColor(backgroundColor); // Changes this drawable to use a single color instead of a gradient
        gradient.setCornerRadius(cornerRadius);
        // The stroke width is truncated to whole pixels, and a width of 0, as used for filled
        // buttons, draws no border.
        gradient.setStroke((int)borderWidth, borderColor);
        return gradient;
    }

}
