/*
 * Drives the plug-in through PaymentServiceUnityBridge in the order a game would: connect, request
 * products, buy one product and end its buy dialog, ask for pending purchases, then disconnect.
 * After each call it waits for the matching message to the listener object, so a message that
 * never comes fails the run after ten seconds.
 */
package com.soldelin.core.frontend.payment.example;

import com.soldelin.core.frontend.payment.unity.PaymentServiceUnityBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the hosts come up, then the plug-in is called exactly as a Unity script would call it.
 * Every message to Unity is printed by the UnityPlayer stand-in. Run with
 * mvn -B test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void runAsUnity() throws Exception {
        UnityHosts hosts = new UnityHosts();

        PaymentServiceUnityBridge bridge = new PaymentServiceUnityBridge();
        bridge.setListenerObject("PaymentListener");
        bridge.connect("{\"Environment\":3,\"CustomData\":\"player-42\"}");
        hosts.awaitMessage("PaymentListener.OnConnected");
        System.out.println("isConnected() = " + bridge.isConnected());

        bridge.requestProducts("{\"ProductIds\":[\"gems_100\",\"vip_month\"]}");
        hosts.awaitMessage("PaymentListener.OnProductsReceived");

        // The id created here is carried by the session that the next purchase creates.
        System.out.println("createPaymentSessionTrackingId() = " + bridge.createPaymentSessionTrackingId());
        bridge.purchase("{\"Product\":{\"ProductIdentifier\":\"gems_100\"}}");
        hosts.endBuyDialog();
        hosts.awaitMessage("PaymentListener.OnPurchaseCancelled");
        // Reads the wallet's session 1, the only session this run creates, to show the status the
        // cancel left there.
        System.out.println("wallet session 1 status: " + hosts.mWallet.getSession(1).Status);

        // Passing true clears the list of ignored tokens, so every pending purchase the provider
        // reports counts as new.
        bridge.requestPendingPurchases(true);
        hosts.awaitMessage("PaymentListener.OnPendingPurchasesReceived");

        bridge.disconnect();
        hosts.awaitMessage("PaymentListener.OnDisconnected");
        hosts.stop();
    }
}
