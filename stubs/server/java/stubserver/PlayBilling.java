package stubserver;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Google Play's billing service, which can't be had here: it answers the product
 * details of its catalogue (data/play.google.com/skus.json) and gives buy intents, but nobody
 * pays: its purchase screen completes nothing and the user owns nothing, unless a test marks a
 * product bought. Purchases are signed with a key that the distribution stand-in checks. The host
 * part (the tests' Host) hands it to the app when the app binds billing.
 */
public final class PlayBilling extends IInAppBillingService.Stub {

    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String PACKAGE = "com.android.vending";

    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;

    private final Context mContext;
    private final Map<String, String> mOwned = new LinkedHashMap<>();
    private String mBuying;

    public PlayBilling(Context context) {
        mContext = context;
    }

    /**
     * The test's own call: the user has bought the product.
     */
    public synchronized void markBought(String productId) {
        JsonObject purchase = new JsonObject();
        purchase.addProperty("orderId", "GPA." + UUID.randomUUID());
        purchase.addProperty("packageName", mContext.getPackageName());
        purchase.addProperty("productId", productId);
        purchase.addProperty("purchaseTime", System.currentTimeMillis());
        purchase.addProperty("purchaseState", 0);
        purchase.addProperty("purchaseToken", UUID.randomUUID().toString());
        mOwned.put(productId, purchase.toString());
    }

    /**
     * What the purchase screen of the last buy intent gives back: the purchase when the test has
     * marked the product bought, otherwise a cancelled purchase.
     */
    public synchronized PurchaseResult finishPurchaseScreen() {
        String purchase = mBuying != null ? mOwned.get(mBuying) : null;
        Intent data = new Intent();
        if (purchase == null) {
            data.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
            return new PurchaseResult(Activity.RESULT_CANCELED, data);
        }
        data.putExtra("RESPONSE_CODE", RESULT_OK);
        data.putExtra("INAPP_PURCHASE_DATA", purchase);
        data.putExtra("INAPP_DATA_SIGNATURE", sign(purchase));
        return new PurchaseResult(Activity.RESULT_OK, data);
    }

    public static final class PurchaseResult {
        public final int resultCode;
        public final Intent data;

        PurchaseResult(int resultCode, Intent data) {
            this.resultCode = resultCode;
            this.data = data;
        }
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        ArrayList<String> ids = skusBundle.getStringArrayList("ITEM_ID_LIST");
        for (JsonElement element : catalogue()) {
            JsonObject sku = element.getAsJsonObject();
            if (ids.contains(sku.get("productId").getAsString()) && sku.get("type").getAsString().equals(type)) {
                details.add(sku.toString());
            }
        }
        Bundle response = response(RESULT_OK);
        response.putStringArrayList("DETAILS_LIST", details);
        return response;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        for (JsonElement element : catalogue()) {
            if (element.getAsJsonObject().get("productId").getAsString().equals(sku)) {
                mBuying = sku;
                Intent screen = new Intent("stubserver.PLAY_PURCHASE").setPackage(PACKAGE).putExtra("sku", sku);
                Bundle response = response(RESULT_OK);
                response.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen, PendingIntent.FLAG_IMMUTABLE));
                return response;
            }
        }
        return response(RESULT_ITEM_UNAVAILABLE);
    }

    /**
     * The continuationToken is ignored and every owned purchase of the type comes back in one
     * reply with no INAPP_CONTINUATION_TOKEN, whereas Google Play may page them.
     */
    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (JsonElement element : catalogue()) {
            JsonObject sku = element.getAsJsonObject();
            String purchase = mOwned.get(sku.get("productId").getAsString());
            if (purchase != null && sku.get("type").getAsString().equals(type)) {
                data.add(purchase);
                signatures.add(sign(purchase));
            }
        }
        Bundle response = response(RESULT_OK);
        response.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        response.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return response;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    private static Iterable<JsonElement> catalogue() {
        try {
            return DistributionService.readJson(new File(StubServer.DATA, "play.google.com/skus.json")).getAsJsonArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The purchase's signature, which the distribution stand-in checks.
     */
    static String sign(String purchaseData) {
        return Base64.getEncoder().encodeToString(DistributionService.hmac("play-purchase:" + purchaseData));
    }

    static boolean isSigned(String purchaseData, String signature) {
        return sign(purchaseData).equals(signature);
    }
}
