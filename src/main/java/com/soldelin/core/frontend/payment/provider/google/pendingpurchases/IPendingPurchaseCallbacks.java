package com.soldelin.core.frontend.payment.provider.google.pendingpurchases;

import android.os.Bundle;

/**
 * callback methods returning the pending purchases
 *
 */
public interface IPendingPurchaseCallbacks {

    /**
     * Called once per requested product type, with that type's owned-products bundle.
     */
    void onRequestPendingPurchasesReturnedOwnedProducts(Bundle bundle);
}
