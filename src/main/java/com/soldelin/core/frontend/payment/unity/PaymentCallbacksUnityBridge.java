/*
 * Turns each service callback into a UnitySendMessage call on the listener object, naming the
 * method after the callback with a capital first letter. Data objects go through
 * PaymentJsonConverter, connection events send an empty string, and the pending count is sent as
 * its decimal text.
 */
package com.soldelin.core.frontend.payment.unity;

import com.soldelin.core.frontend.payment.IPaymentServiceCallbacks;
import com.soldelin.core.frontend.payment.data.PaymentError;
import com.soldelin.core.frontend.payment.data.PaymentProductList;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;
import com.soldelin.core.frontend.payment.json.IJsonConvertable;
import com.soldelin.core.frontend.payment.json.PaymentJsonConverter;
import com.soldelin.core.frontend.payment.log.PayLog;
import com.unity3d.player.UnityPlayer;

/**
 * Sends each callback of the payment service to the listener object in Unity, with the data as
 * JSON text.
 */
public class PaymentCallbacksUnityBridge implements IPaymentServiceCallbacks {

    private final String TAG = PaymentCallbacksUnityBridge.class.getSimpleName();

    /**
     * Set through SetListenerObject before the first callback; every message is addressed to it.
     */
    private String mListenerObject;

    public void SetListenerObject(String path) {
        mListenerObject = path;
    }

    @Override
    public void onConnected() {
        send("OnConnected", "");
    }

    @Override
    public void onDisconnected() {
        send("OnDisconnected", "");
    }

    @Override
    public void onProductsReceived(PaymentProductList products) {
        send("OnProductsReceived", products);
    }

    @Override
    public void onPurchaseSucceeded(PaymentPurchase purchase) {
        send("OnPurchaseSucceeded", purchase);
    }

    @Override
    public void onPurchaseCancelled(PaymentPurchase purchase) {
        send("OnPurchaseCancelled", purchase);
    }

    @Override
    public void onPurchaseCompleted(PaymentPurchase purchase) {
        send("OnPurchaseCompleted", purchase);
    }

    @Override
    public void onPendingPurchasesReceived(int count) {
        // A count of 3 arrives in Unity as the string 3, not as JSON.
        send("OnPendingPurchasesReceived", String.valueOf(count));
    }

    @Override
    public void onError(PaymentError error) {
        send("OnError", error);
    }

    private void send(String method, IJsonConvertable data) {
        // Converts the object to JSON and sends its text, so Unity receives one JSON string per
        // message.
        send(method, PaymentJsonConverter.ConvertToJson(data).toString());
    }

    private void send(String method, String message) {
        PayLog.v(TAG, "sending " + method + " to " + mListenerObject + ": " + message);
        UnityPlayer.UnitySendMessage(mListenerObject, method, message);
    }
}
