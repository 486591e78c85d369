/*
 * Receives, in one call, the owned-product bundles collected for the queried product types, in
 * query order.
 */
package com.soldelin.core.frontend.payment.provider.google.pendingpurchases;

import android.os.Bundle;

import java.util.List;

public interface IProviderGooglePendingPurchaseCallbacks {

    void onRequestPendingPurchasesReturnedOwnedProducts(List<Bundle> returnedPurchases);
}
