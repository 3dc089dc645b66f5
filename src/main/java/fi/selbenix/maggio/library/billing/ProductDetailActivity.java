/*
 * Shows a product's store screen (cover, title, descriptions, and sign-in, restore and purchase
 * buttons) and returns the purchase outcome to the activity that started it. onCreate reads the
 * launch intent's extras, builds a ViewModel around a StringProvider with this activity as its
 * Events listener, and hands both to a ProductDetailManager. The view model reports back through
 * the Events methods: onInitialLayout builds the buttons, onBusy swaps the content for a busy
 * overlay, and onPurchase or onRestore close the screen with RESULT_OK and the details in the
 * result intent. Button clicks call back into the manager, and sign-in runs LoginActivity for a
 * result.
 */
package fi.selbenix.maggio.library.billing;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.billing.viewmodel.ButtonViewModel;
import fi.selbenix.maggio.library.billing.viewmodel.ProductDetailManager;
import fi.selbenix.maggio.library.billing.viewmodel.StringProvider;
import fi.selbenix.maggio.library.billing.viewmodel.ViewModel;
import fi.selbenix.maggio.library.login.ui.LoginActivity;
import fi.selbenix.maggio.library.ui.config.ColorsConfiguration;
import fi.selbenix.maggio.library.ui.config.UIConfiguration;
import fi.selbenix.maggio.library.util.LocaleContext;
import fi.selbenix.maggio.library.util.LocaleContextHolder;
import fi.selbenix.maggio.library.util.UIUtils;
import fi.selbenix.maggio.library.util.UiStringHelper;
import fi.selbenix.richiekit.IntSize;
import fi.selbenix.richiekit.Log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

public class ProductDetailActivity extends AppCompatActivity implements ViewModel.Events {

    /**
     * Keys of the result extras written by finish(String, int): the details string and one of the
     * PURCHASE_TYPE_ values below.
     */
    public static final String KEY_PURCHASE_TYPE = "purchase_type";
    public static final String KEY_PURCHASE_DETAILS = "purchase_details";
    /**
     * Launch extra passed to the view model to say whether sign-in is offered; when absent it
     * reads as false.
     */
    public static final String KEY_DISPLAY_LOGIN = "display_login";
    /**
     * Values stored under KEY_PURCHASE_TYPE: 0 when the view model reported a purchase, 1 when it
     * reported a restore.
     */
    public static final int PURCHASE_TYPE_PURCHASE = 0;
    public static final int PURCHASE_TYPE_RESTORE = 1;

    /**
     * Applied in sp units to the cover title in onInitialLayout.
     */
    public static final int TITLE_TEXT_SIZE_SP = 18;

    /**
     * Marks int parameters that take a PURCHASE_TYPE_ value; with SOURCE retention it is dropped
     * at compile time and has no effect at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface PurchaseType {}

    /**
     * Main content; onBusy hides it whenever the busy overlay is shown, so only one of the two is
     * visible.
     */
    private View mContainerView;
    private TextView mDescriptionTextView;
    private TextView mPurchasesDescriptionTextView;
    private FrameLayout mBusyView;
    /**
     * Made visible by configureSignInView and configurePurchasesView; nothing in this activity
     * hides them again.
     */
    private View mSignInCardView;
    private View mPurchasesCardView;
    /**
     * Receives the restore and purchase buttons created at run time, each inserted ahead of the
     * container's last child.
     */
    private LinearLayout mPurchasesButtonsContainer;
    private View mIssueView;

    /**
     * Taken from the shared holder when the activity object is constructed and used for every
     * localized string here.
     */
    private final LocaleContext mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();
    private UserProfile mUserProfile;
    private ProductDetailManager mProductDetailManager;

    /**
     * Cover extras from the launch intent; the URL is loaded into the cover image in
     * onInitialLayout.
     */
    private String mCoverURL;
    private IntSize mCoverSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(mLocaleContext.getString(R.string.ui_title_activity_store));
        setContentView(R.layout.m_activity_details);

        // The profile must exist before createStringProvider and the colour setup below, which
        // both read it.
        mUserProfile = UserProfile.newInstance(this);

        mContainerView = findViewById(R.id.container_view);
        mDescriptionTextView = (TextView)findViewById(R.id.m_view_detail_description_text);
        mPurchasesDescriptionTextView = (TextView)findViewById(R.id.m_view_detail_purchases_description_text);
        mBusyView = (FrameLayout) findViewById(R.id.m_view_detail_busy_view);
        // The overlay consumes touches so taps on it do nothing while work is in progress.
        disableTouchesInView(mBusyView);
        mSignInCardView = findViewById(R.id.sign_in_card_view);
        mPurchasesCardView = findViewById(R.id.purchases_card_view);
        mPurchasesButtonsContainer = (LinearLayout)findViewById(R.id.purchases_layout);
        mIssueView = findViewById(R.id.m_issue_view);

        // Launch extras; any of them may be absent, which leaves the string and array values null
        // and displayLogin false.
        boolean displayLogin = getIntent().getBooleanExtra(KEY_DISPLAY_LOGIN, false);
        @Nullable String singleProductId = getIntent().getStringExtra("single_product_id");
        @Nullable String bundleProduct = getIntent().getStringExtra("bundle_product");
        @Nullable String[] subscriptionProducts = getIntent().getStringArrayExtra("subscription_product_ids");
        mCoverURL = getIntent().getStringExtra("large_cover_image_url");
        mCoverSize = (IntSize) getIntent().getParcelableExtra("large_cover_image_size");

        final StringProvider stringProvider = createStringProvider();
        // This activity is the view model's Events listener, so its results arrive through
        // onInitialLayout, onBusy, onPurchase and the other callbacks below.
        final ViewModel defaultViewModel = new ViewModel(stringProvider, displayLogin, this);
        mProductDetailManager = new ProductDetailManager(this, singleProductId, bundleProduct, subscriptionProducts, defaultViewModel);

        ActionBar actionBar = getSupportActionBar();
        // Fails fast when the theme gives no support action bar, since the colour styling below
        // needs one; the manager has already been created at this point.
        if (actionBar == null) {
            throw new IllegalStateException("Could not get action bar.");
        }

        ColorsConfiguration colorsConfiguration = mUserProfile.getColorsConfiguration();
        colorsConfiguration.setActionBarStyle(actionBar);
        // setStatusBarColor exists only from Lollipop on, so older devices keep their default
        // status bar colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(colorsConfiguration.getColorPrimaryDark());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // With no data intent there is nothing to process and the purchase flow's result is
        // dropped.
        if (requestCode == ProductDetailManager.REQUEST_CODE_PURCHASE && data != null) {
            mProductDetailManager.processPurchase(resultCode, data);
        } else if (requestCode == LoginActivity.REQUEST_SIGN_IN) { // is this the onActivityResult() for the login activity?
            // Only a successful sign-in closes this screen; any other result code leaves it open.
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK, data); // forward success result up the stack
                finish(); // finish this activity as well as the login one
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mProductDetailManager.unbind(this);
    }

    /**
     * Collects the display texts from the launch intent plus the profile's products type; any
     * missing extra reaches the StringProvider as null.
     */
    private StringProvider createStringProvider() {
        final String description = getIntent().getStringExtra("description");
        final String purchasesDescription = getIntent().getStringExtra("purchases_description");
        final String productName = getIntent().getStringExtra("product_name");
        final String name = getIntent().getStringExtra("name");
        final int productsType = mUserProfile.getProductsType();
        return new StringProvider(mLocaleContext, description, purchasesDescription, productName, name, productsType);
    }

    /**
     * Shows the sign-in card titled from the profile, with a button labelled from the model,
     * styled from the profile, that starts LoginActivity.
     */
    private void configureSignInView(@NonNull final ButtonViewModel buttonViewModel) {
        mSignInCardView.setVisibility(View.VISIBLE);

        ((TextView)mSignInCardView.findViewById(R.id.sign_in_title)).setText(UiStringHelper.getSignInTitle(mLocaleContext, mUserProfile));
        Button signInButton = (Button)mSignInCardView.findViewById(R.id.sign_in_button);
        signInButton.setText(buttonViewModel.getTitle());
        ColorsConfiguration colorsConfiguration = mUserProfile.getColorsConfiguration();
        UIConfiguration uiConfiguration = mUserProfile.getUIConfiguration();
        colorsConfiguration.setButtonStyleNormal(signInButton, uiConfiguration.getButtonStyle());
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSignIn();
            }
        });
    }

    /**
     * Called once per restore or purchase button; repeated calls only re-show the card and set the
     * same title again.
     */
    private void configurePurchasesView() {
        mPurchasesCardView.setVisibility(View.VISIBLE);

        ((TextView)mPurchasesCardView.findViewById(R.id.purchases_title)).setText(mLocaleContext.getString(R.string.ui_purchases_card_title));
    }

    /**
     * Forwards the launch intent's data URI to LoginActivity; the outcome comes back to
     * onActivityResult under REQUEST_SIGN_IN.
     */
    private void startSignIn() {
        Uri uri = getIntent().getData();
        Intent loginActivityIntent = new Intent(Intent.ACTION_VIEW, uri, this, LoginActivity.class);
        startActivityForResult(loginActivityIntent, LoginActivity.REQUEST_SIGN_IN);
    }

    private void addRestoreButton(@NonNull final ButtonViewModel buttonViewModel) {
        Button restoreButton = addPurchasesButton();
        restoreButton.setText(buttonViewModel.getTitle());

        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click asks the manager to restore; this activity does nothing else here.
                mProductDetailManager.restore();
            }
        });
    }

    private void addPurchaseButton(@NonNull final ButtonViewModel buttonViewModel) {
        Button button = addPurchasesButton();
        button.setText(buttonViewModel.getTitle());

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A model without a product gives a button that does nothing when clicked.
                if (buttonViewModel.getProduct() != null) {
                    mProductDetailManager.purchase(buttonViewModel.getProduct());
                }
            }
        });
    }

    /**
     * Logs the details, adds them and the type to the launch intent itself and returns that
     * intent, so the caller gets every original launch extra back along with the two result keys.
     */
    private void finish(@NonNull final String details, @PurchaseType int type) {
        Log.debug(details);
        Intent intent = getIntent();
        intent.putExtra(KEY_PURCHASE_DETAILS, details);
        intent.putExtra(KEY_PURCHASE_TYPE, type);
        setResult(RESULT_OK, intent);
        finish();
    }

    @SuppressWarnings("NullableProblems")
    @NonNull
    private Button addPurchasesButton() {
        // The theme wrapper applies the Maggio_Button style first; the profile's button style is
        // then set on top.
        Button button = new Button(new ContextThemeWrapper(this, R.style.Maggio_Button));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.setMargins((int)getResources().getDimension(R.dimen.m_button_horizontal_margin),
                (int)getResources().getDimension(R.dimen.m_button_vertical_spacing),
                (int)getResources().getDimension(R.dimen.m_button_horizontal_margin), 0);
        layoutParams.gravity = Gravity.CENTER;
        button.setLayoutParams(layoutParams);
        ColorsConfiguration colorsConfiguration = mUserProfile.getColorsConfiguration();
        UIConfiguration uiConfiguration = mUserProfile.getUIConfiguration();
        colorsConfiguration.setButtonStyleNormal(button, uiConfiguration.getButtonStyle());
        // The index is one less than the child count, so each new button lands just before the
        // container's last child and buttons keep their call order. Example: with one fixed child,
        // the first button goes to index 0 and the second to index 1, both above that child. With
        // an empty container the index is -1, which ViewGroup.addView treats as appending.
        mPurchasesButtonsContainer.addView(button, mPurchasesButtonsContainer.getChildCount() - 1);

        return button;
    }

    private static void disableTouchesInView(@NonNull View view) {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every touch event this view receives, so none is handled
                // as a tap.
                return true;
            }
        });
    }

    private void showToast(@NonNull String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    @Override
    @SuppressWarnings("NullableProblems")
    public void onInitialLayout(String title, String description, String purchasesDescription, List<ButtonViewModel> buttonViewModels) {
        ImageView coverImageView = (ImageView)mIssueView.findViewById(R.id.m_image);

        // Loads the cover URL from the launch intent asynchronously with no completion callback.
        UIUtils.getPicasso(this).load(mCoverURL).into(coverImageView, null);

        TextView coverImageTextView = (TextView)mIssueView.findViewById(R.id.m_name);
        coverImageTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TITLE_TEXT_SIZE_SP);
        // Edits the title's existing layout params in place to match the button margins:
        // horizontal margin on both sides, vertical spacing on top, none below.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)coverImageTextView.getLayoutParams();
        lp.setMargins(
                (int)getResources().getDimension(R.dimen.m_button_horizontal_margin),
                (int)getResources().getDimension(R.dimen.m_button_vertical_spacing),
                (int)getResources().getDimension(R.dimen.m_button_horizontal_margin), 0);

        // A null text hides its view with GONE so it takes no space; the same rule holds for both
        // descriptions below.
        if (title != null) {
            coverImageTextView.setVisibility(View.VISIBLE);
            coverImageTextView.setText(title);
        } else {
            coverImageTextView.setVisibility(View.GONE);
        }

        if (description != null) {
            mDescriptionTextView.setVisibility(View.VISIBLE);
            mDescriptionTextView.setText(description);
        } else {
            mDescriptionTextView.setVisibility(View.GONE);
        }

        if (purchasesDescription != null) {
            mPurchasesDescriptionTextView.setVisibility(View.VISIBLE);
            mPurchasesDescriptionTextView.setText(purchasesDescription);
        } else {
            mPurchasesDescriptionTextView.setVisibility(View.GONE);
        }

        // Buttons are added in list order; sign-in shows its card, restore adds a restore button,
        // purchase and subscription both add a purchase button. Any other type is ignored.
        for (ButtonViewModel model : buttonViewModels) {
            switch (model.getType()) {
                case ButtonViewModel.TYPE_SIGN_IN:
                    configureSignInView(model);
                    break;
                case ButtonViewModel.TYPE_RESTORE:
                    configurePurchasesView();
                    addRestoreButton(model);
                    break;
                case ButtonViewModel.TYPE_PURCHASE:
                    configurePurchasesView();
                    addPurchaseButton(model);
                    break;
                case ButtonViewModel.TYPE_SUBSCRIPTION:
                    configurePurchasesView();
                    addPurchaseButton(model);
                    break;
            }
        }
    }

    @Override
    public void onPurchase(@NonNull String details) {
        // Closes the screen with RESULT_OK and type 0 for a purchase.
        finish(details, PURCHASE_TYPE_PURCHASE);
    }

    @Override
    public void onRestore(@NonNull String details) {
        // Closes the screen with RESULT_OK and type 1 for a restore.
        finish(details, PURCHASE_TYPE_RESTORE);
    }

    @Override
    public void onBusy(boolean isBusy) {
        // The two views are always opposite: busy hides the content and shows the overlay, not
        // busy does the reverse.
        mContainerView.setVisibility(isBusy ? View.GONE : View.VISIBLE);
        mBusyView.setVisibility(isBusy ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onNonFatalError(@NonNull String message) {
        // A non-fatal error only shows a long toast; the screen stays open.
        showToast(message);
    }

    @Override
    public void onFatalError(@NonNull String message) {
        showToast(message);
        // A fatal error shows the toast and then closes the screen without calling setResult.
        finish();
    }
}
