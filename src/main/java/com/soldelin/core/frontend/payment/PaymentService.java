/*
 * Runs each purchase as a chain of asynchronous calls, where each step is started from the
 * callback of the one before. purchase asks the wallet for a session, onSessionCreated starts the
 * provider's buy flow, and the receipt of a bought product goes to the wallet. Only
 * onProviderReceiptSent then tells the game that it succeeded. The game grants the item and calls
 * completePurchase, which has the provider consume it. Pending purchases are queued, filtered by a
 * list of receipt tokens already started on, and replayed one at a time through their wallet
 * sessions.
 */
package com.soldelin.core.frontend.payment;

import android.app.Activity;

import com.soldelin.core.frontend.payment.activities.PaymentActivityProxy;
import com.soldelin.core.frontend.payment.data.PaymentConfig;
import com.soldelin.core.frontend.payment.data.PaymentError;
import com.soldelin.core.frontend.payment.data.PaymentProduct;
import com.soldelin.core.frontend.payment.data.PaymentProductList;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;
import com.soldelin.core.frontend.payment.enums.ErrorCodes;
import com.soldelin.core.frontend.payment.enums.PendingPurchaseState;
import com.soldelin.core.frontend.payment.log.PayLog;
import com.soldelin.core.frontend.payment.provider.IPaymentProvider;
import com.soldelin.core.frontend.payment.provider.IPaymentProviderCallbacks;
import com.soldelin.core.frontend.payment.provider.google.ProviderGoogle;
import com.soldelin.core.frontend.payment.sessionapi.IPaymentSessionApiCallbacks;
import com.soldelin.core.frontend.payment.sessionapi.PaymentSessionApi;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

/**
 * Joins the payment provider and the wallet backend for the game. Every purchase gets a wallet
 * session before the store's buy flow starts, and its receipt reaches the wallet before the game
 * hears that it succeeded.
 */
public class PaymentService implements IPaymentProviderCallbacks, IPaymentSessionApiCallbacks {

    private final String TAG = PaymentService.class.getSimpleName();

    private final IPaymentServiceCallbacks mCallbacks;
    private final PaymentSessionApi mPaymentSessionApi;
    private final IPaymentProvider mProvider;
    /**
     * Starts as an empty PaymentConfig, so a purchase made before connect or setConfiguration
     * sends null CustomData.
     */
    private PaymentConfig mConfig = new PaymentConfig();
    private boolean mIsConnected;
    /**
     * The last tracking id handed to the game; the next session created carries it.
     */
    private String mTrackingId;
    /**
     * The product the running purchase replaces, or null.
     */
    private PaymentProduct mProductToReplace;
    /**
     * Receipt tokens of the pending purchases already started on.
     */
    private final List<String> mIgnoredPurchaseTokens = new ArrayList<>();
    /**
     * Pending purchases still to be started; rebuilt on every pending-purchase answer and drained
     * by one entry per continuePendingPurchases call.
     */
    private final Queue<PaymentPurchase> mPendingPurchases = new LinkedList<>();

    public PaymentService(Activity activity, IPaymentServiceCallbacks callbacks) {
        mCallbacks = callbacks;
        mPaymentSessionApi = new PaymentSessionApi(this);
        mProvider = new ProviderGoogle(activity, this);
        // The proxy keeps a single provider, so the service constructed last is the one that
        // receives ActivityResultReceiver's events.
        PaymentActivityProxy.getInstance().SetProvider(mProvider);
    }

    public void setConfiguration(PaymentConfig config) {
        mConfig = config;
        mPaymentSessionApi.setEnvironment(config.Environment);
        mProvider.setEnvironment(config.Environment);
    }

    public void connect(PaymentConfig config) {
        setConfiguration(config);
        mProvider.connect();
    }

    public void disconnect() {
        mProvider.disconnect();
    }

    public boolean isConnected() {
        return mIsConnected;
    }

    public void requestProducts(List<String> productIds) {
        mProvider.requestProducts(productIds);
    }

    public String createPaymentSessionTrackingId() {
        // Every later purchase carries this id until the method is called again; sessions created
        // before the first call get null.
        mTrackingId = UUID.randomUUID().toString();
        return mTrackingId;
    }

    public void purchase(PaymentPurchase purchase) {
        purchase(purchase, null);
    }

    public void purchase(PaymentPurchase purchase, PaymentProduct productToReplace) {
        // Read back in onSessionCreated once the wallet answers, so it must stay unchanged until
        // then; the one-argument purchase sets it to null.
        mProductToReplace = productToReplace;
        mPaymentSessionApi.createSession(mConfig, purchase, mTrackingId, mConfig.CustomData);
    }

    public void completePurchase(PaymentPurchase purchase) {
        // Call only after onPurchaseSucceeded and after granting the item; the provider's
        // onPurchaseCompleted then reaches the game.
        mProvider.consume(purchase);
    }

    public void requestPendingPurchases(boolean resetIgnoreList) {
        // Passing true forgets which pending purchases were already started, so the next answer
        // queues all of them again.
        if (resetIgnoreList) {
            mIgnoredPurchaseTokens.clear();
        }
        mProvider.requestPendingPurchases(false);
    }

    /**
     * Starts on the next pending purchase: its wallet session decides whether the receipt still has
     * to be sent.
     */
    public void continuePendingPurchases() {
        // Starts one purchase per call; the rest stay queued until this method is called again,
        // and an empty queue does nothing.
        PaymentPurchase purchase = mPendingPurchases.poll();
        if (purchase != null) {
            // The token is recorded before the wallet answers, so a pending request made in the
            // meantime skips this purchase.
            mIgnoredPurchaseTokens.add(purchase.ProviderReceipt.Token);
            mPaymentSessionApi.getSession(purchase);
        }
    }

    @Override
    public void onConnected() {
        // Set before the game is told, so isConnected already returns true inside the game's
        // callback.
        mIsConnected = true;
        mCallbacks.onConnected();
    }

    @Override
    public void onDisconnected() {
        mIsConnected = false;
        mCallbacks.onDisconnected();
    }

    @Override
    public void onPaymentProviderError(ErrorCodes errorCode, String message, PaymentPurchase purchase) {
        reportError(errorCode, message, purchase);
    }

    @Override
    public void onProductsRequestedSuccessfully(PaymentProductList products) {
        mCallbacks.onProductsReceived(products);
    }

    @Override
    public void onPendingPurchasesRequestedSuccessfully(List<PaymentPurchase> purchases) {
        // Suppose the tokens are A, B and C, and A is already ignored. Then B and C are queued, 2
        // is reported with the log line "2 of 3 pending purchases are new", and B is started at
        // once, which adds its token to the list. An empty answer reports 0 and starts nothing,
        // and null entries are skipped.
        mPendingPurchases.clear();
        for (PaymentPurchase purchase : purchases) {
            if (purchase != null && !mIgnoredPurchaseTokens.contains(purchase.ProviderReceipt.Token)) {
                mPendingPurchases.add(purchase);
            }
        }
        PayLog.v(TAG, mPendingPurchases.size() + " of " + purchases.size() + " pending purchases are new");
        mCallbacks.onPendingPurchasesReceived(mPendingPurchases.size());
        continuePendingPurchases();
    }

    @Override
    public void onPendingPurchasesRequestFailed(PaymentError error) {
        mCallbacks.onError(error);
    }

    @Override
    public void onProductPurchasedSuccessfully(PaymentPurchase purchase) {
        // Shared by fresh purchases and by pending ones still BEFORE_SENT_TO_WALLET; the game
        // hears of success only when the wallet confirms through onProviderReceiptSent.
        mPaymentSessionApi.sendProviderReceipt(purchase, mProvider.getProviderName(), mProvider.getSendReceiptPayload(purchase));
    }

    @Override
    public void onPurchaseCancelledByUser(PaymentPurchase purchase) {
        mPaymentSessionApi.updateSessionFromCancel(purchase);
    }

    @Override
    public void onPurchaseCompleted(PaymentPurchase purchase) {
        mCallbacks.onPurchaseCompleted(purchase);
    }

    @Override
    public void onSessionCreated(PaymentPurchase purchase) {
        if (mProductToReplace == null) {
            // A null mProductToReplace means a plain buy; otherwise the provider replaces that
            // product.
            mProvider.purchase(purchase);
        } else {
            mProvider.purchase(purchase, mProductToReplace);
        }
    }

    @Override
    public void onSessionUpdatedWithCancel(PaymentPurchase purchase) {
        mCallbacks.onPurchaseCancelled(purchase);
    }

    @Override
    public void onProviderReceiptSent(PaymentPurchase purchase) {
        mCallbacks.onPurchaseSucceeded(purchase);
    }

    @Override
    public void onSessionForPurchaseReceived(PaymentPurchase purchase) {
        PayLog.v(TAG, "pending purchase is " + purchase.PendingState);
        // A receipt the wallet already holds goes straight to the game, and one it lacks is sent
        // as for a fresh purchase; any other state, null included, triggers no further call.
        if (purchase.PendingState == PendingPurchaseState.AFTER_SENT_TO_WALLET) {
            mCallbacks.onPurchaseSucceeded(purchase);
        } else if (purchase.PendingState == PendingPurchaseState.BEFORE_SENT_TO_WALLET) {
            onProductPurchasedSuccessfully(purchase);
        }
    }

    @Override
    public void onSessionApiError(ErrorCodes errorCode, String message, PaymentPurchase purchase) {
        reportError(errorCode, message, purchase);
    }

    private void reportError(ErrorCodes errorCode, String message, PaymentPurchase purchase) {
        PayLog.e(TAG, errorCode + ": " + message);
        PaymentError error = new PaymentError(errorCode, message);
        error.Purchase = purchase;
        mCallbacks.onError(error);
    }
}
