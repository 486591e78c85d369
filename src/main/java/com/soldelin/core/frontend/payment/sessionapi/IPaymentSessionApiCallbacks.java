/*
 * PaymentService implements these to move a purchase to its next step. A created session starts
 * the buy flow, a sent receipt or a cancel goes to the game, and a fetched session resumes a
 * pending purchase.
 */
package com.soldelin.core.frontend.payment.sessionapi;

import com.soldelin.core.frontend.payment.data.PaymentPurchase;
import com.soldelin.core.frontend.payment.enums.ErrorCodes;

/**
 * Outcomes of the wallet calls of {@link PaymentSessionApi}. Called on the request threads.
 */
public interface IPaymentSessionApiCallbacks {

    void onSessionCreated(PaymentPurchase purchase);

    void onSessionUpdatedWithCancel(PaymentPurchase purchase);

    void onProviderReceiptSent(PaymentPurchase purchase);

    void onSessionForPurchaseReceived(PaymentPurchase purchase);

    void onSessionApiError(ErrorCodes errorCode, String message, PaymentPurchase purchase);
}
