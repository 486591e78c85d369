package standins;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Stand-in for Google Play's in-app billing service, which the Play Store app serves on a device.
 * It is not rebuilt: the catalog, the pending buy, the owned items and the purchase history live in
 * memory, and the host side plays the user in the buy dialog through endBuyDialog(). A buy ends
 * unpaid (cancelled by the user) unless a test's own call to payNextBuy() says otherwise.
 */
public class PlayBillingStandIn extends IInAppBillingService.Stub {

    private final Context mContext;
    /**
     * Product id to its details, as getSkuDetails answers them, and its type.
     */
    private final Map<String, JSONObject> mCatalog = new HashMap<>();
    private final List<JSONObject> mOwned = new ArrayList<>();
    private final List<JSONObject> mHistory = new ArrayList<>();
    private String mPendingProductId;
    private String mPendingDeveloperPayload;
    private ArrayList<String> mPendingSkusToReplace;
    private boolean mPayNextBuy;
    private int mOrders;

    public PlayBillingStandIn(Context context) {
        mContext = context;
    }

    public synchronized void addProduct(String productId, String type, String title, String description, long priceMicros, String currencyCode) {
        mCatalog.put(productId, json("productId", productId, "type", type, "title", title, "description", description,
                "price", String.format("%.2f %s", priceMicros / 1e6, currencyCode), "price_amount_micros", priceMicros,
                "price_currency_code", currencyCode));
    }

    /**
     * For a test's own call only: the next buy dialog ends paid.
     */
    public synchronized void payNextBuy() {
        mPayNextBuy = true;
    }

    public synchronized boolean isOwned(String productId) {
        return find(mOwned, "productId", productId) != null;
    }

    /**
     * The skusToReplace of the last buy asked for, or null.
     */
    public synchronized List<String> getSkusToReplace() {
        return mPendingSkusToReplace;
    }

    /**
     * The user leaves the buy dialog: the result the dialog hands back to the activity that started
     * it.
     */
    public synchronized Intent endBuyDialog() {
        Intent result = new Intent();
        if (!mPayNextBuy) {
            return result.putExtra("RESPONSE_CODE", 1);
        }
        mPayNextBuy = false;
        JSONObject purchase = json("orderId", "GPA." + (++mOrders), "productId", mPendingProductId, "purchaseToken", UUID.randomUUID().toString(),
                "purchaseState", 0, "purchaseTime", System.currentTimeMillis(), "developerPayload", mPendingDeveloperPayload);
        if (mPendingSkusToReplace != null) {
            mOwned.removeIf(owned -> mPendingSkusToReplace.contains(owned.optString("productId")));
        }
        mOwned.add(purchase);
        mHistory.add(purchase);
        return result.putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", purchase.toString())
                .putExtra("INAPP_DATA_SIGNATURE", sign(purchase.toString()));
    }

    @Override
    public synchronized int isBillingSupported(int apiVersion, String packageName, String type) {
        // Play also accepts API versions above 6; this stub refuses them with code 3.
        return apiVersion >= 3 && apiVersion <= 6 && (type.equals("inapp") || type.equals("subs")) ? 0 : 3;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String productId : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            JSONObject product = mCatalog.get(productId);
            if (product != null && product.optString("type").equals(type)) {
                details.add(product.toString());
            }
        }
        Bundle bundle = response(0);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        return getBuyIntentExtraParams(apiVersion, packageName, sku, type, developerPayload, Bundle.EMPTY);
    }

    @Override
    public synchronized Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload,
            Bundle extraParams) {
        JSONObject product = mCatalog.get(sku);
        if (product == null || !product.optString("type").equals(type)) {
            return response(4);
        }
        if (isOwned(sku)) {
            return response(7);
        }
        mPendingProductId = sku;
        mPendingDeveloperPayload = developerPayload;
        mPendingSkusToReplace = extraParams.getStringArrayList("skusToReplace");
        Bundle bundle = response(0);
        Intent dialog = new Intent("standins.BUY_DIALOG").putExtra("productId", sku);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, dialog, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // Play pages long lists with INAPP_CONTINUATION_TOKEN and also returns
        // INAPP_PURCHASE_ITEM_LIST. Here continuationToken is ignored, and every matching purchase
        // comes back in one bundle without either key.
        return purchaseList(mOwned, type);
    }

    @Override
    public synchronized Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) {
        return apiVersion < 6 ? response(3) : purchaseList(mHistory, type);
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        JSONObject purchase = find(mOwned, "purchaseToken", purchaseToken);
        // Play consumes only in-app products; this stub removes any owned purchase with the token,
        // subscriptions included.
        return purchase != null && mOwned.remove(purchase) ? 0 : 8;
    }

    private Bundle purchaseList(List<JSONObject> purchases, String type) {
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (JSONObject purchase : purchases) {
            if (mCatalog.get(purchase.optString("productId")).optString("type").equals(type)) {
                data.add(purchase.toString());
                signatures.add(sign(purchase.toString()));
            }
        }
        Bundle bundle = response(0);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    private static JSONObject find(List<JSONObject> purchases, String key, String value) {
        for (JSONObject purchase : purchases) {
            if (purchase.optString(key).equals(value)) {
                return purchase;
            }
        }
        return null;
    }

    private static Bundle response(int responseCode) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", responseCode);
        return bundle;
    }

    /**
     * Not Google's signature: a check value over the purchase data.
     */
    private static String sign(String purchaseData) {
        return Integer.toHexString(purchaseData.hashCode());
    }

    private static JSONObject json(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return new JSONObject(map);
    }
}
