/*
 * Hands its lifecycle and activity results to the provider through PaymentActivityProxy. Reporting
 * ready from onCreate lets the provider start its buy dialog here, which is why onActivityResult
 * receives the answer.
 */
package com.soldelin.core.frontend.payment.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Translucent activity that the store's buy dialog is started from and that receives its result.
 */
public class ActivityResultReceiver extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PaymentActivityProxy.getInstance().onPaymentActivityReady(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PaymentActivityProxy.getInstance().onPurchaseResult(requestCode, resultCode, data);

        // Checked after the result is forwarded, so any change the provider made to the flag while
        // handling it counts; while a purchase is still in progress the activity stays open.
        if (!PaymentActivityProxy.getInstance().IsPurchaseInProgress()) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        PaymentActivityProxy.getInstance().onPaymentActivityDestroyed();
        super.onDestroy();
    }
}
