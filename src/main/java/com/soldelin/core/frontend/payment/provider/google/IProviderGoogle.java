/*
 * Defines the Play billing operations that GoogleServiceConnection carries out. It extends
 * ServiceConnection so the same object can be passed to bindService and receive the connect and
 * disconnect events. The billing check, product and pending-purchase requests return results
 * through callback arguments. The latest-purchase lookup, purchase and consume report instead
 * through the IProviderGoogleCallbacks given when the implementation is created.
 */
package com.soldelin.core.frontend.payment.provider.google;

import android.app.Activity;
import android.content.ServiceConnection;
import android.os.Bundle;

import com.soldelin.core.frontend.payment.data.PaymentPurchase;
import com.soldelin.core.frontend.payment.provider.google.billingsupported.IBillingSupportedCallbacks;
import com.soldelin.core.frontend.payment.provider.google.pendingpurchases.IPendingPurchaseCallbacks;
import com.soldelin.core.frontend.payment.provider.google.products.IProductCallbacks;

import java.util.List;

public interface IProviderGoogle extends ServiceConnection
{
    void ifBillingSupportedCheck(String packageName, GoogleProductType googleProductType, IBillingSupportedCallbacks callback);

    void requestProducts(List<String> products, String packageName, GoogleProductType googleProductType, IProductCallbacks callbacks);

    void requestLatestPurchaseForId(String packageName, GoogleProductType googleProductType);

    void requestPendingPurchases(String packageName, GoogleProductType googleProductType, IPendingPurchaseCallbacks callback);

    void InitiatePurchase(String packageName, PaymentPurchase purchase, Activity activity, GoogleProductType googleProductType, Bundle extraParams);

    void consume(String packageName, String token);

    /**
     * A way to extract the response code from the given bundle
     * @return the int, which represents the error code
     */
    int getResponseCodeFromBundle(Bundle bundle);

    void bindServiceToActivity(Activity activity);

    void unbindServiceFromActivity(Activity activity);
}
