package fi.selbenix.maggio.library.billing.viewmodel;

/**
 * A button of the store screen: 0 signs in, 1 restores purchases, 2 buys and 3 subscribes to its
 * product.
 */
public class ButtonViewModel {
    public static final int TYPE_SIGN_IN = 0;
    public static final int TYPE_RESTORE = 1;
    public static final int TYPE_PURCHASE = 2;
    public static final int TYPE_SUBSCRIPTION = 3;

    private final int mType;
    private final String mTitle;
    /**
     * Null for the sign-in and restore buttons.
     */
    private final ProductDetailManager.Product mProduct;

    /**
     * Only this package makes buttons.
     */
    ButtonViewModel(int type, String title, ProductDetailManager.Product product) {
        mType = type;
        mTitle = title;
        mProduct = product;
    }

    public int getType() {
        return mType;
    }

    public String getTitle() {
        return mTitle;
    }

    public ProductDetailManager.Product getProduct() {
        return mProduct;
    }
}
