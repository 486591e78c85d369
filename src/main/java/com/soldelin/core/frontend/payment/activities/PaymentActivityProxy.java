/*
 * A process-wide singleton that forwards the payment activity's readiness, results and destruction
 * to one provider. It also holds the purchase-in-progress flag that the activity reads to decide
 * whether to close.
 */
package com.soldelin.core.frontend.payment.activities;

import android.app.Activity;
import android.content.Intent;

import com.soldelin.core.frontend.payment.provider.IPaymentProvider;

/**
 * Hands the events of {@link ActivityResultReceiver} to the registered payment provider.
 */
public class PaymentActivityProxy {

    private static final PaymentActivityProxy sInstance = new PaymentActivityProxy();

    /**
     * Must be set through SetProvider before ActivityResultReceiver is created, because every
     * forward calls it directly; a later SetProvider replaces it.
     */
    private IPaymentProvider mProvider;
    /**
     * Volatile, so a value set on any thread is seen by the activity's check on the main thread.
     */
    private volatile boolean mPurchaseInProgress;

    public static PaymentActivityProxy getInstance() {
        return sInstance;
    }

    public void SetProvider(IPaymentProvider provider) {
        mProvider = provider;
    }

    public void SetPurchaseInProgress(boolean purchaseInProgress) {
        mPurchaseInProgress = purchaseInProgress;
    }

    public boolean IsPurchaseInProgress() {
        return mPurchaseInProgress;
    }

    public void onPaymentActivityReady(Activity activity) {
        mProvider.onPaymentActivityReady(activity);
    }

    public void onPurchaseResult(int requestCode, int resultCode, Intent data) {
        mProvider.onPurchaseResult(requestCode, resultCode, data);
    }

    public void onPaymentActivityDestroyed() {
        mProvider.onPaymentActivityDestroyed();
    }
}
