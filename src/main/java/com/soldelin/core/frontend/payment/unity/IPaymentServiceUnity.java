/*
 * Declares the calls a Unity script can make into the payment service, passing configs, product id
 * lists and purchases as JSON strings rather than objects.
 */
package com.soldelin.core.frontend.payment.unity;

public interface IPaymentServiceUnity {

    void connect(String configJson);

    void disconnect();

    boolean isConnected();

    void setConfiguration(String configJson);

    void requestProducts(String productIdListJson);

    void purchase(String purchaseJson);

    void purchase(String purchaseJson, String productJson);

    void completePurchase(String purchaseJson);

    void requestPendingPurchases(boolean resetIgnoreList);

    void continuePendingPurchases();

    String createPaymentSessionTrackingId();

}
