/*
 * Callbacks through which PaymentService tells the game about connection changes, product lists,
 * each purchase outcome, the number of new pending purchases and errors.
 */
package com.soldelin.core.frontend.payment;

import com.soldelin.core.frontend.payment.data.PaymentError;
import com.soldelin.core.frontend.payment.data.PaymentProductList;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;

/**
 * What {@link PaymentService} tells the game. Called from worker threads.
 */
public interface IPaymentServiceCallbacks {

    void onConnected();

    void onDisconnected();

    void onProductsReceived(PaymentProductList products);

    /**
     * The wallet has the receipt; the game grants the item, then completes the purchase.
     */
    void onPurchaseSucceeded(PaymentPurchase purchase);

    void onPurchaseCancelled(PaymentPurchase purchase);

    void onPurchaseCompleted(PaymentPurchase purchase);

    /**
     * Receives the number of pending purchases not yet started on; this is zero when none exist or
     * every one was already handled.
     */
    void onPendingPurchasesReceived(int count);

    void onError(PaymentError error);
}
