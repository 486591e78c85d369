/*
 * Carries one purchase through every step, from wallet session to provider receipt, and is the
 * object every purchase callback hands over. PendingState has no PaymentJsonField mark, so it
 * stays out of the JSON the game receives while still choosing the branch in
 * onSessionForPurchaseReceived.
 */
package com.soldelin.core.frontend.payment.data;

import com.soldelin.core.frontend.payment.enums.PendingPurchaseState;
import com.soldelin.core.frontend.payment.json.IJsonConvertable;
import com.soldelin.core.frontend.payment.json.PaymentJsonField;

/**
 * Container class for one purchase: the product, its wallet session and the store's receipt.
 */
public class PaymentPurchase implements IJsonConvertable {

    /**
     * The product bought
     */
    @PaymentJsonField
    public PaymentProduct Product;
    /**
     * The wallet session this purchase belongs to
     */
    @PaymentJsonField
    public PaymentSession Session;
    /**
     * The receipt of the payment provider
     */
    @PaymentJsonField
    public ProviderReceipt ProviderReceipt;
    /**
     * State of a pending purchase towards the wallet (used internally)
     */
    public PendingPurchaseState PendingState;

    public PaymentPurchase() {
    }

    @Override
    public String toString() {
        // Prints every field, PendingState included, unlike the JSON form.
        return "PaymentPurchase{" +
                "Product=" + Product +
                ", Session=" + Session +
                ", ProviderReceipt=" + ProviderReceipt +
                ", PendingState=" + PendingState +
                '}';
    }
}
