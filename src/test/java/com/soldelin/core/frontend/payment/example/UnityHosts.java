/*
 * Builds the surroundings the plug-in runs in: the wallet backend with its URL property, Unity's
 * activity as UnityPlayer.currentActivity, and mPlay answering the billing bind intent.
 * awaitMessage and the buy-flow helpers poll while idling the main looper between checks, so work
 * posted to the main thread runs while a test waits. stop shuts the wallet down at the end of a
 * run.
 */
package com.soldelin.core.frontend.payment.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.soldelin.core.frontend.payment.activities.ActivityResultReceiver;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowApplication;

import standins.PlayBillingStandIn;
import standins.WalletBackendStandIn;

/**
 * The hosts' part of a run under Robolectric: the wallet backend stand-in on loopback with the
 * local-URL setting pointing at it, Unity's activity, and the Google Play stand-in with two catalog
 * products, bound as the Play Store's billing service.
 */
public class UnityHosts {

    public final WalletBackendStandIn mWallet;
    public final PlayBillingStandIn mPlay;
    public final Activity mUnityActivity;

    public UnityHosts() throws IOException {
        mWallet = new WalletBackendStandIn(0);
        System.setProperty("payment.local.url", mWallet.getUrl());
        mUnityActivity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = mUnityActivity;
        // SentMessages is static, so messages left by an earlier run would otherwise satisfy
        // awaitMessage too early.
        UnityPlayer.SentMessages.clear();
        mPlay = new PlayBillingStandIn(mUnityActivity);
        // gems_100 is a one-time product and vip_month a subscription, matching the ids that
        // UnityHostExample requests.
        mPlay.addProduct("gems_100", "inapp", "100 Gems", "A bag of gems", 1990000, "EUR");
        mPlay.addProduct("vip_month", "subs", "VIP Month", "A month of VIP", 4990000, "EUR");
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        // From now on, binding the Play Store's billing intent connects to mPlay.
        application.setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "InAppBillingService"), mPlay);
        // as on a device, unbinding does not report the service as disconnected
        application.setUnbindServiceCallsOnServiceDisconnected(false);
    }

    /**
     * Takes the oldest message to Unity for this "gameObject.method", waiting for it at most ten
     * seconds.
     */
    public String awaitMessage(String listenerAndMethod) {
        return await(() -> {
            // Locks the list itself while searching; returning right after remove ends the loop
            // before the iterator could notice the change, and taking the first match returns
            // same-named messages in arrival order, one per call.
            synchronized (UnityPlayer.SentMessages) {
                for (String[] message : UnityPlayer.SentMessages) {
                    if ((message[0] + "." + message[1]).equals(listenerAndMethod)) {
                        UnityPlayer.SentMessages.remove(message);
                        return message[2];
                    }
                }
            }
            // Returning null tells await to idle the looper and poll again.
            return null;
        }, listenerAndMethod);
    }

    /**
     * Plays Android and the user for the buy flow the plug-in started: the payment activity hands
     * the buy dialog's answer from the Play stand-in back to the plug-in.
     */
    public ActivityResultReceiver endBuyDialog() {
        ActivityResultReceiver receiver = openPaymentActivity();
        // The buy dialog is an activity the provider starts for a result from the receiver, so
        // this waits until the provider has acted on onPaymentActivityReady.
        IntentForResult buy = await(() -> shadowOf(receiver).getNextStartedActivityForResult(), "the buy dialog");
        // Answers with RESULT_OK and the data that mPlay returns for the dialog; this reaches
        // ActivityResultReceiver.onActivityResult and, through the proxy, the provider.
        shadowOf(receiver).receiveResult(buy.intent, Activity.RESULT_OK, mPlay.endBuyDialog());
        return receiver;
    }

    /**
     * Plays Android: creates the ActivityResultReceiver that the plug-in started.
     */
    public ActivityResultReceiver openPaymentActivity() {
        // the buy dialogs started before, which name no component, are recorded among them too
        Intent started = await(() -> {
            Intent intent = shadowOf(mUnityActivity).getNextStartedActivity();
            return intent != null && intent.getComponent() != null ? intent : null;
        }, "the payment activity");
        // Builds the activity from that intent and runs it through setup, so its onCreate reports
        // it ready to the provider.
        return Robolectric.buildActivity(ActivityResultReceiver.class, started).setup().get();
    }

    public void stop() {
        mWallet.stop();
    }

    private static <T> T await(Supplier<T> condition, String what) {
        // Polls about every 10 ms for at most 10000 ms; each round first idles the main looper so
        // posted work runs, then checks the condition.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.get();
            if (value != null) {
                return value;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being ignored.
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out waiting for " + what);
    }
}
