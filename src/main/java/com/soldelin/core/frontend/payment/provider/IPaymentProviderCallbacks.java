/*
 * The events a payment provider raises; PaymentService implements them and turns each one into a
 * wallet call or a callback to the game.
 */
package com.soldelin.core.frontend.payment.provider;

import com.soldelin.core.frontend.payment.data.PaymentError;
import com.soldelin.core.frontend.payment.data.PaymentProductList;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;
import com.soldelin.core.frontend.payment.enums.ErrorCodes;

import java.util.List;

/**
 * What a payment provider reports back. Called from the provider's worker threads.
 */
public interface IPaymentProviderCallbacks
{
    void onConnected();

    void onDisconnected();

    void onPaymentProviderError(ErrorCodes errorCode, String message, PaymentPurchase purchase);

    void onProductsRequestedSuccessfully(PaymentProductList products);

    /**
     * Receives every pending purchase the provider found, including ones already started on; the
     * receiver does the filtering.
     */
    void onPendingPurchasesRequestedSuccessfully(List<PaymentPurchase> purchases);

    /**
     * Arrives with a finished PaymentError, unlike onPaymentProviderError, which passes the code
     * and message separately.
     */
    void onPendingPurchasesRequestFailed(PaymentError error);

    void onProductPurchasedSuccessfully(PaymentPurchase purchase);

    void onPurchaseCancelledByUser(PaymentPurchase purchase);

    void onPurchaseCompleted(PaymentPurchase purchase);
}
