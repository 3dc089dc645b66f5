package fi.selbenix.maggio.library.billing.viewmodel;

import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.util.LocaleContext;

/**
 * The store screen's texts in the app's language.
 */
public class StringProvider {
    private final LocaleContext mLocaleContext;
    private final String mDescription;
    private final String mPurchasesDescription;
    private final String mProductName;
    private final String mName;
    private final int mProductsType;

    public StringProvider(LocaleContext localeContext, String description, String purchasesDescription, String productName,
                          String name, int productsType) {
        mLocaleContext = localeContext;
        mDescription = description;
        mPurchasesDescription = purchasesDescription;
        mProductName = productName;
        mName = name;
        mProductsType = productsType;
    }

    /**
     * The name, or the product's when the app sells products rather than issues.
     */
    String getTitle() {
        return mProductsType == 0 ? mName : mProductName;
    }

    String getDescription() {
        return mDescription;
    }

    String getPurchasesDescription() {
        return mPurchasesDescription;
    }

    String getSignInTitle() {
        return mLocaleContext.getString(R.string.ui_sign_in_button_title);
    }

    String getRestoreTitle() {
        return mLocaleContext.getString(R.string.ui_restore_button_title);
    }

    String getPurchaseTitle(ProductDetailManager.Product product) {
        int format = product.isSubscription() ? R.string.ui_subscribe_button_title_format : R.string.ui_buy_button_title_format;
        return String.format(mLocaleContext.getString(format), product.title, product.price);
    }

    String getStoreUnavailable() {
        return mLocaleContext.getString(R.string.ui_store_unavailable);
    }

    String getPurchaseFailed() {
        return mLocaleContext.getString(R.string.ui_purchase_failed);
    }

    String getNoPurchases() {
        return mLocaleContext.getString(R.string.ui_no_purchases_to_restore);
    }
}
