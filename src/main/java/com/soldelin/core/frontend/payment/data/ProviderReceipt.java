/*
 * Keeps the provider's answer for one purchase: the raw data and its signature next to the order
 * id, token, payload and state. PaymentService uses Token alone to tell pending purchases apart.
 */
package com.soldelin.core.frontend.payment.data;

import com.soldelin.core.frontend.payment.json.IJsonConvertable;
import com.soldelin.core.frontend.payment.json.PaymentJsonField;

/**
 * Container class for the receipt a payment provider gives for a purchase.
 */
public class ProviderReceipt implements IJsonConvertable {

    /**
     * The purchase data as the provider sent it
     */
    @PaymentJsonField
    public String PlainData;
    /**
     * Order id of the provider
     */
    @PaymentJsonField
    public String TransactionId;
    /**
     * Purchase token of the provider
     */
    @PaymentJsonField
    public String Token;
    /**
     * Signature of the purchase data
     */
    @PaymentJsonField
    public String Signature;
    /**
     * Developer payload given with the purchase
     */
    @PaymentJsonField
    public String DeveloperPayload;
    /**
     * Purchase state of the provider
     */
    @PaymentJsonField
    public int PurchaseState;

    @Override
    public String toString() {
        // PlainData and Signature are not printed.
        return "ProviderReceipt{" +
                "TransactionId='" + TransactionId + '\'' +
                ", Token='" + Token + '\'' +
                ", PurchaseState=" + PurchaseState +
                ", DeveloperPayload='" + DeveloperPayload + '\'' +
                '}';
    }
}
