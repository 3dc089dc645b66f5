/*
 * Turns the billing results from ProductDetailManager into calls on Events for the store screen.
 * onProductsLoaded builds the buttons: sign-in first when enabled, then one per product, with
 * restore last. Every outcome method ends the busy state before it passes on details or a message.
 * An unavailable store is a fatal error; a failed purchase or no purchases to restore is
 * non-fatal.
 */
package fi.selbenix.maggio.library.billing.viewmodel;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * The state of the store screen: its buttons once the store has told the products, and the
 * outcome of a purchase or restore.
 */
public class ViewModel {

    public interface Events {
        void onInitialLayout(String title, String description, String purchasesDescription, List<ButtonViewModel> buttonViewModels);

        void onPurchase(@NonNull String details);

        void onRestore(@NonNull String details);

        void onBusy(boolean isBusy);

        void onNonFatalError(@NonNull String message);

        void onFatalError(@NonNull String message);
    }

    private final StringProvider mStringProvider;
    /**
     * Whether the sign-in button is shown first.
     */
    private final boolean mDisplayLogin;
    private final Events mEvents;

    public ViewModel(StringProvider stringProvider, boolean displayLogin, Events events) {
        mStringProvider = stringProvider;
        mDisplayLogin = displayLogin;
        mEvents = events;
    }

    void onProductsLoaded(List<ProductDetailManager.Product> products) {
        List<ButtonViewModel> buttons = new ArrayList<>();
        if (mDisplayLogin) {
            buttons.add(new ButtonViewModel(ButtonViewModel.TYPE_SIGN_IN, mStringProvider.getSignInTitle(), null));
        }
        for (ProductDetailManager.Product product : products) {
            // Subscriptions and one-off products get different types, and both carry their Product
            // for the purchase.
            buttons.add(new ButtonViewModel(product.isSubscription() ? ButtonViewModel.TYPE_SUBSCRIPTION : ButtonViewModel.TYPE_PURCHASE,
                    mStringProvider.getPurchaseTitle(product), product));
        }
        buttons.add(new ButtonViewModel(ButtonViewModel.TYPE_RESTORE, mStringProvider.getRestoreTitle(), null));
        // The busy state ends before the layout is sent. Example: with sign-in on and products [a,
        // s], where s is a subscription, the buttons are sign-in, purchase a, subscription s,
        // restore.
        mEvents.onBusy(false);
        mEvents.onInitialLayout(mStringProvider.getTitle(), mStringProvider.getDescription(),
                mStringProvider.getPurchasesDescription(), buttons);
    }

    void onBusy(boolean busy) {
        mEvents.onBusy(busy);
    }

    void onPurchased(String details) {
        mEvents.onBusy(false);
        mEvents.onPurchase(details);
    }

    void onRestored(String details) {
        mEvents.onBusy(false);
        mEvents.onRestore(details);
    }

    void onNoPurchases() {
        mEvents.onBusy(false);
        mEvents.onNonFatalError(mStringProvider.getNoPurchases());
    }

    void onPurchaseFailed() {
        mEvents.onBusy(false);
        mEvents.onNonFatalError(mStringProvider.getPurchaseFailed());
    }

    void onStoreUnavailable() {
        mEvents.onBusy(false);
        mEvents.onFatalError(mStringProvider.getStoreUnavailable());
    }
}
