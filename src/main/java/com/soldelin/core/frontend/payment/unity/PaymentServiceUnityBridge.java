/*
 * Adapts the payment service to Unity calls. Each method that takes JSON converts it with
 * PaymentJsonConverter into a data object, logs both forms and hands the object to one
 * PaymentService instance. Results flow back through the PaymentCallbacksUnityBridge given to that
 * service when the bridge is constructed, and setListenerObject passes a Unity object path to that
 * callbacks bridge. The calls without JSON delegate directly.
 */
package com.soldelin.core.frontend.payment.unity;

import com.soldelin.core.frontend.payment.PaymentService;
import com.soldelin.core.frontend.payment.data.PaymentConfig;
import com.soldelin.core.frontend.payment.data.PaymentProduct;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;
import com.soldelin.core.frontend.payment.json.PaymentJsonConverter;
import com.soldelin.core.frontend.payment.log.PayLog;
import com.soldelin.core.frontend.payment.unity.data.PaymentProductIdList;
import com.unity3d.player.UnityPlayer;

public class PaymentServiceUnityBridge implements IPaymentServiceUnity {

    private final String TAG = PaymentServiceUnityBridge.class.getSimpleName();

    /**
     * Must stay above _paymentService: field initialisers run top to bottom, so the service would
     * otherwise be constructed with a null callbacks object.
     */
    private PaymentCallbacksUnityBridge _callbacks = new PaymentCallbacksUnityBridge();
    /**
     * UnityPlayer.currentActivity is read once, when the bridge is constructed, and passed to the
     * service.
     */
    private PaymentService _paymentService = new PaymentService(UnityPlayer.currentActivity, _callbacks);

    public void setListenerObject(String path) {
        _callbacks.SetListenerObject(path);
        PayLog.v(TAG, "set listener object with path in Unity: " + path);
    }

    @Override
    public void connect(String configJson) {
        PaymentConfig config = PaymentJsonConverter.CreateFromJson(PaymentConfig.class, configJson);
        PayLog.v(TAG, "received config json " + configJson + " converted to config object " + config);
        _paymentService.connect(config);
    }

    @Override
    public void disconnect() {
        _paymentService.disconnect();
    }

    @Override
    public boolean isConnected() {
        return _paymentService.isConnected();
    }

    @Override
    public void setConfiguration(String configJson) {
        // Same conversion as connect, but hands the config to setConfiguration without connecting.
        PaymentConfig config = PaymentJsonConverter.CreateFromJson(PaymentConfig.class, configJson);
        PayLog.v(TAG, "received config json " + configJson + " converted to config object " + config);
        _paymentService.setConfiguration(config);
    }

    @Override
    public void requestProducts(String productIdListJson) {
        PaymentProductIdList productIdList = PaymentJsonConverter.CreateFromJson(PaymentProductIdList.class, productIdListJson);
        // The size is read for the log before the call, so the JSON must convert to a list with
        // non-null ProductIds or this line throws.
        PayLog.v(TAG, "list of products to be requested " + productIdListJson + " converted to products list " + productIdList + " with a size of " + productIdList.ProductIds.size());
        _paymentService.requestProducts(productIdList.ProductIds);
    }

    @Override
    public void purchase(String purchaseJson) {
        PayLog.v(TAG, "received purchase json in order to purchase: " + purchaseJson);
        PaymentPurchase purchase = PaymentJsonConverter.CreateFromJson(PaymentPurchase.class, purchaseJson);
        // toString() is called on the result, so the JSON must convert to a non-null purchase
        // before anything reaches the service.
        PayLog.v(TAG, "converted purchase json into purchase object " + purchase.toString());
        _paymentService.purchase(purchase);
    }

    //purchase whose product replaces the given product
    @Override
    public void purchase(String purchaseJson, String productJson) {
        PayLog.v(TAG, "received purchase json in order to purchase: " + purchaseJson + " as well as product json to replace product " + productJson);
        PaymentPurchase purchase = PaymentJsonConverter.CreateFromJson(PaymentPurchase.class, purchaseJson);
        PaymentProduct productToReplace = PaymentJsonConverter.CreateFromJson(PaymentProduct.class, productJson);
        // Both strings must convert to non-null objects, since each is logged with toString()
        // before the service call.
        PayLog.v(TAG, "converted purchase json into purchase object " + purchase.toString() + " as well as product " + productToReplace.toString());
        _paymentService.purchase(purchase, productToReplace);
    }

    @Override
    public void completePurchase(String purchaseJson) {
        PayLog.v(TAG, "received purchase json in order to complete: " + purchaseJson);
        PaymentPurchase purchase = PaymentJsonConverter.CreateFromJson(PaymentPurchase.class, purchaseJson);
        PayLog.v(TAG, "converted purchase json into purchase object " + purchase.toString());
        _paymentService.completePurchase(purchase);
    }

    @Override
    public void requestPendingPurchases(boolean resetIgnoreList) {
        PayLog.v(TAG, "request pending purchases");
        // The flag is passed through unchanged.
        _paymentService.requestPendingPurchases(resetIgnoreList);
    }

    @Override
    public void continuePendingPurchases() {
        PayLog.v(TAG, "continue pending purchases");
        _paymentService.continuePendingPurchases();
    }

    @Override
    public String createPaymentSessionTrackingId() {
        // Returns the service's tracking id straight to the Unity caller.
        return _paymentService.createPaymentSessionTrackingId();
    }

}
