/*
 * Declares what a payment provider offers: setting the environment and reporting its name, hooks
 * for the payment activity becoming ready, being destroyed and returning a purchase result, and
 * connecting and disconnecting. It also covers requesting products and pending purchases, buying
 * (optionally replacing a product), consuming, and building the JSON payload sent with a receipt.
 */
package com.soldelin.core.frontend.payment.provider;

import android.app.Activity;
import android.content.Intent;

import com.soldelin.core.frontend.payment.data.PaymentProduct;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;
import com.soldelin.core.frontend.payment.enums.PaymentEnvironment;

import java.util.List;

import org.json.JSONObject;

public interface IPaymentProvider
{
    void setEnvironment(PaymentEnvironment environment);

    String getProviderName();

    void onPaymentActivityReady(Activity paymentActivity);

    void onPaymentActivityDestroyed();

    void onPurchaseResult(int requestCode, int resultCode, Intent data);

    void connect();

    void disconnect();

    void requestProducts(List<String> productIdentifiers);

    void requestPendingPurchases(boolean verifyOnly);

    void purchase(PaymentPurchase purchase);

    void purchase(final PaymentPurchase purchase, final PaymentProduct productToReplace);

    void consume(PaymentPurchase purchaseToConsume);

    JSONObject getSendReceiptPayload(PaymentPurchase purchase);
}
