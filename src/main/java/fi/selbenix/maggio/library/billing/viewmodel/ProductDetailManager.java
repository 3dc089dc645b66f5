/*
 * Connects to the Google Play billing service and uses it to load the product list, start
 * purchases and restore owned purchases for the store screen's ViewModel. The constructor binds at
 * once and marks the view model busy. onServiceConnected loads the products, then runs any restore
 * asked for before the connection. Each store call runs on one background thread through
 * callStore, and every result or failure is posted to the main thread before the ViewModel hears
 * of it. unbind ends the bind and stops that thread.
 */
package fi.selbenix.maggio.library.billing.viewmodel;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;

import fi.selbenix.richiekit.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Google Play in-app billing (version 3) for the store screen and the restore of purchases. The
 * store's calls run off the main thread; the view model hears the results on the main thread.
 * Purchases are handed on as their details: the URL-encoded JSON array of each purchase's data and
 * signature, which the distribution service checks.
 */
public class ProductDetailManager {

    /**
     * The request code that purchase starts the store's flow with; processPurchase reads that
     * flow's result.
     */
    public static final int REQUEST_CODE_PURCHASE = 5124;

    /**
     * The billing API version sent with every call to the store.
     */
    private static final int API_VERSION = 3;
    /**
     * The store's item types for one-off products and subscriptions. Each query and each Product
     * carries one of them.
     */
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String ITEM_TYPE_SUBS = "subs";

    /**
     * A product as the store describes it.
     */
    public static class Product {
        /**
         * The store's product id, as given back in the details list.
         */
        public final String sku;
        /**
         * ITEM_TYPE_INAPP or ITEM_TYPE_SUBS, taken from the query that found the product.
         */
        public final String itemType;
        /**
         * Title and price as the store formats them. Each is an empty string when missing from the
         * details.
         */
        public final String title;
        public final String price;

        Product(String sku, String itemType, String title, String price) {
            this.sku = sku;
            this.itemType = itemType;
            this.title = title;
            this.price = price;
        }

        boolean isSubscription() {
            return ITEM_TYPE_SUBS.equals(itemType);
        }
    }

    private final Activity mActivity;
    /**
     * Ids of the one-off products (the single and bundle products, when not null), queried as
     * inapp.
     */
    private final List<String> mInAppIds = new ArrayList<>();
    /**
     * Ids of the subscription products, queried as subs.
     */
    private final List<String> mSubscriptionIds = new ArrayList<>();
    private final ViewModel mViewModel;
    /**
     * A single thread, so store calls run one after another in the order they were asked for.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set while the billing service is connected. Each call copies it first, so a later disconnect
     * does not change the service that a running call uses.
     */
    private IInAppBillingService mService;
    /**
     * Whether the bind succeeded. restore holds a request only when it did, and unbind unbinds
     * only then.
     */
    private boolean mBound;
    /**
     * A restore asked for before the service connected. It runs once onServiceConnected has queued
     * the product query.
     */
    private boolean mRestorePending;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // asInterface returns null for a null binder, and the store then counts as
            // unavailable.
            mService = IInAppBillingService.Stub.asInterface(binder);
            if (mService == null) {
                mViewModel.onStoreUnavailable();
                return;
            }
            // The product query is queued on the store thread before any held restore, so the
            // products load first.
            loadProducts();
            if (mRestorePending) {
                mRestorePending = false;
                restore();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the reference is cleared; products already shown stay on screen. After this,
            // purchase reports the store as unavailable, and restore waits for a new connection.
            mService = null;
        }
    };

    public ProductDetailManager(Activity activity, String singleProductId, String bundleProductId, String[] subscriptionProductIds,
                                ViewModel viewModel) {
        mActivity = activity;
        // Null ids are skipped, so an app that sells only one of the two queries just that one.
        // Example: ("a", null) gives mInAppIds ["a"].
        for (String id : new String[] {singleProductId, bundleProductId}) {
            if (id != null) {
                mInAppIds.add(id);
            }
        }
        // A null array means no subscriptions, and querySkuDetails then skips the subs query.
        if (subscriptionProductIds != null) {
            mSubscriptionIds.addAll(Arrays.asList(subscriptionProductIds));
        }
        mViewModel = viewModel;
        // The screen stays busy until the products load or the store is found unavailable.
        mViewModel.onBusy(true);
        // Binds the Play Store's billing service by its action and package.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        mBound = activity.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        // A failed bind is reported at once. mService stays null, so later purchases also report
        // the store as unavailable.
        if (!mBound) {
            mViewModel.onStoreUnavailable();
        }
    }

    /**
     * A call to the store, run off the main thread.
     */
    private interface StoreCall {
        void call() throws Exception;
    }

    /**
     * Runs the call on the store's thread; when it fails, the view model hears of it on the main
     * thread, as the store being unavailable or as a failed purchase.
     */
    private void callStore(final String what, final boolean unavailableOnFailure, final StoreCall call) {
        // Failures are logged on the store thread and reported on the main thread. The product
        // query passes true and gets onStoreUnavailable; purchase and restore pass false and get
        // onPurchaseFailed.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    call.call();
                } catch (Exception e) {
                    Log.error(what + " failed", e);
                    onMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (unavailableOnFailure) {
                                mViewModel.onStoreUnavailable();
                            } else {
                                mViewModel.onPurchaseFailed();
                            }
                        }
                    });
                }
            }
        });
    }

    private void loadProducts() {
        // Copied on the main thread before the call moves to the store thread, since mService may
        // change on the main thread.
        final IInAppBillingService service = mService;
        final String packageName = mActivity.getPackageName();
        callStore("Querying the products", true, new StoreCall() {
            @Override
            public void call() throws Exception {
                final List<Product> products = new ArrayList<>();
                // In-app products come before subscriptions, and ViewModel keeps this order for
                // the buttons.
                products.addAll(querySkuDetails(service, packageName, ITEM_TYPE_INAPP, mInAppIds));
                products.addAll(querySkuDetails(service, packageName, ITEM_TYPE_SUBS, mSubscriptionIds));
                onMainThread(new Runnable() {
                    @Override
                    public void run() {
                        mViewModel.onProductsLoaded(products);
                    }
                });
            }
        });
    }

    /**
     * Asks the store for the details of one item type's ids and makes one Product for each entry
     * of DETAILS_LIST. An empty id list makes no call. A response code other than 0 throws, and
     * callStore then reports the store as unavailable. Example: ids ["a","b"] with type inapp give
     * one inapp Product per returned entry, in the store's order.
     */
    private static List<Product> querySkuDetails(IInAppBillingService service, String packageName, String itemType, List<String> ids)
            throws Exception {
        List<Product> products = new ArrayList<>();
        if (ids.isEmpty()) {
            return products;
        }
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(ids));
        Bundle details = service.getSkuDetails(API_VERSION, packageName, itemType, query);
        if (details.getInt("RESPONSE_CODE") != 0) {
            throw new IllegalStateException("Store response " + details.getInt("RESPONSE_CODE"));
        }
        for (String json : details.getStringArrayList("DETAILS_LIST")) {
            JSONObject sku = new JSONObject(json);
            // A missing productId throws, while a missing title or price falls back to an empty
            // string.
            products.add(new Product(sku.getString("productId"), itemType, sku.optString("title"), sku.optString("price")));
        }
        return products;
    }

    /**
     * Opens the store's purchase flow; its result comes back to the activity under
     * {@link #REQUEST_CODE_PURCHASE}.
     */
    public void purchase(final Product product) {
        final IInAppBillingService service = mService;
        // Without a connection, no purchase is tried and the screen shows the store as
        // unavailable.
        if (service == null) {
            mViewModel.onStoreUnavailable();
            return;
        }
        mViewModel.onBusy(true);
        final String packageName = mActivity.getPackageName();
        callStore("Starting the purchase", false, new StoreCall() {
            @Override
            public void call() throws Exception {
                // The last argument is the developer payload, passed as null.
                Bundle buy = service.getBuyIntent(API_VERSION, packageName, product.sku, product.itemType, null);
                if (buy.getInt("RESPONSE_CODE") != 0) {
                    throw new IllegalStateException("Store response " + buy.getInt("RESPONSE_CODE"));
                }
                // The sender is started on the main thread through the activity, so the flow's
                // result comes back to it under REQUEST_CODE_PURCHASE.
                final PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
                onMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // A failure to start the flow is caught here on the main thread, because
                        // callStore's handler covers only the store thread.
                        try {
                            mActivity.startIntentSenderForResult(buyIntent.getIntentSender(), REQUEST_CODE_PURCHASE,
                                    new Intent(), 0, 0, 0);
                        } catch (Exception e) {
                            Log.error("Starting the purchase failed", e);
                            mViewModel.onPurchaseFailed();
                        }
                    }
                });
            }
        });
    }

    /**
     * Reads the result of the store's purchase flow.
     */
    public void processPurchase(int resultCode, Intent data) {
        // Both values come from the flow's result intent. The signature is passed on even when it
        // is null.
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        // Success needs RESULT_OK, a response code of 0 (also the default when the extra is
        // missing) and purchase data. Example: RESULT_OK without INAPP_PURCHASE_DATA falls to the
        // last branch and is a failure.
        if (resultCode == Activity.RESULT_OK && data.getIntExtra("RESPONSE_CODE", 0) == 0 && purchaseData != null) {
            try {
                mViewModel.onPurchased(encodeDetails(Arrays.asList(purchaseData), Arrays.asList(signature)));
            } catch (Exception e) {
                Log.error("Reading the purchase failed", e);
                mViewModel.onPurchaseFailed();
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // A cancelled flow only ends the busy state, with no message.
            mViewModel.onBusy(false);
        } else {
            // Any other result, such as RESULT_OK with a store error code, shows a failed
            // purchase.
            mViewModel.onPurchaseFailed();
        }
    }

    /**
     * Reads the user's purchases from the store and hands them on.
     */
    public void restore() {
        final IInAppBillingService service = mService;
        // When the bind failed, mBound is false and nothing is held, since no connection will
        // come.
        if (service == null) {
            // Restored once the store is connected.
            mRestorePending = mBound;
            return;
        }
        mViewModel.onBusy(true);
        final String packageName = mActivity.getPackageName();
        callStore("Restoring the purchases", false, new StoreCall() {
            @Override
            public void call() throws Exception {
                List<String> data = new ArrayList<>();
                List<String> signatures = new ArrayList<>();
                // Both item types are read in turn. Data and signatures are appended in the same
                // order, so matching entries share an index.
                for (String itemType : new String[] {ITEM_TYPE_INAPP, ITEM_TYPE_SUBS}) {
                    Bundle owned = service.getPurchases(API_VERSION, packageName, itemType, null);
                    if (owned.getInt("RESPONSE_CODE") != 0) {
                        throw new IllegalStateException("Store response " + owned.getInt("RESPONSE_CODE"));
                    }
                    data.addAll(owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST"));
                    signatures.addAll(owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST"));
                }
                // No purchases of either type gives null, which the view model shows as nothing to
                // restore.
                final String details = data.isEmpty() ? null : encodeDetails(data, signatures);
                onMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (details == null) {
                            mViewModel.onNoPurchases();
                        } else {
                            mViewModel.onRestored(details);
                        }
                    }
                });
            }
        });
    }

    /**
     * Takes the activity to unbind from. shutdown lets store calls already queued finish, and
     * their results are still posted to the main thread.
     */
    public void unbind(Activity activity) {
        if (mBound) {
            activity.unbindService(mConnection);
            mBound = false;
        }
        mService = null;
        mExecutor.shutdown();
    }

    /**
     * Every ViewModel update from a store call goes through the main looper's handler here.
     */
    private void onMainThread(Runnable runnable) {
        mMainHandler.post(runnable);
    }

    /**
     * Pairs each purchase's data with the signature at the same index in a JSON array, then
     * URL-encodes it as UTF-8. Example: one purchase gives an array of one object holding
     * purchase_data and signature, percent-encoded.
     */
    private static String encodeDetails(List<String> data, List<String> signatures) throws Exception {
        JSONArray purchases = new JSONArray();
        for (int i = 0; i < data.size(); i++) {
            purchases.put(new JSONObject().put("purchase_data", data.get(i)).put("signature", signatures.get(i)));
        }
        return URLEncoder.encode(purchases.toString(), "UTF-8");
    }
}
