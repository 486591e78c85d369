/*
 * Runs PaymentSessionApi against a WalletBackendStandIn in the LOCAL environment, after setUp
 * points the system property payment.local.url at that backend. Every callback puts one result on
 * a single queue: the purchase on success, only the ErrorCodes value on error. nextOutcome() takes
 * results in order, so each call is followed by exactly one read. One test checks that each wallet
 * call reports its own error code when the wallet refuses it. The other checks that the status of
 * a fetched session sets the purchase's PendingState.
 */
package com.soldelin.core.frontend.payment.sessionapi;

import static org.junit.Assert.assertEquals;

import com.soldelin.core.frontend.payment.data.PaymentConfig;
import com.soldelin.core.frontend.payment.data.PaymentProduct;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;
import com.soldelin.core.frontend.payment.data.PaymentSession;
import com.soldelin.core.frontend.payment.enums.ErrorCodes;
import com.soldelin.core.frontend.payment.enums.PaymentEnvironment;
import com.soldelin.core.frontend.payment.enums.PendingPurchaseState;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standins.WalletBackendStandIn;

/**
 * The wallet calls against the wallet stand-in; each outcome is recorded.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentSessionApiTest {

    /**
     * One backend per test instance, stopped in tearDown, so session ids start afresh in every
     * test.
     */
    private final WalletBackendStandIn mWallet = new WalletBackendStandIn(0);
    private final BlockingQueue<Object> mOutcomes = new LinkedBlockingQueue<>();
    private PaymentSessionApi mApi;

    /**
     * Present only to declare the checked exception that the backend field's initializer may
     * throw.
     */
    public PaymentSessionApiTest() throws Exception {
    }

    @Before
    public void setUp() {
        // Each test's backend has its own URL, so the property is set again in every setUp, before
        // the API is built and LOCAL is chosen.
        System.setProperty("payment.local.url", mWallet.getUrl());
        mApi = new PaymentSessionApi(new IPaymentSessionApiCallbacks() {
            @Override
            public void onSessionCreated(PaymentPurchase purchase) {
                mOutcomes.add(purchase);
            }

            @Override
            public void onSessionUpdatedWithCancel(PaymentPurchase purchase) {
                mOutcomes.add(purchase);
            }

            @Override
            public void onProviderReceiptSent(PaymentPurchase purchase) {
                mOutcomes.add(purchase);
            }

            @Override
            public void onSessionForPurchaseReceived(PaymentPurchase purchase) {
                mOutcomes.add(purchase);
            }

            @Override
            public void onSessionApiError(ErrorCodes errorCode, String message, PaymentPurchase purchase) {
                // Only the code is queued, so error outcomes compare equal to an ErrorCodes
                // constant and successes are PaymentPurchase objects.
                mOutcomes.add(errorCode);
            }
        });
        mApi.setEnvironment(PaymentEnvironment.LOCAL);
    }

    @After
    public void tearDown() {
        mWallet.stop();
    }

    private Object nextOutcome() throws InterruptedException {
        // Gives null after ten seconds without an outcome, so a missing callback fails the
        // following assert instead of blocking.
        return mOutcomes.poll(10, TimeUnit.SECONDS);
    }

    private static PaymentPurchase purchaseOfSession(int sessionId, String token) {
        PaymentPurchase purchase = new PaymentPurchase();
        purchase.Product = new PaymentProduct("gems_100");
        purchase.Session = new PaymentSession();
        purchase.Session.SessionId = sessionId;
        purchase.Session.Token = token;
        return purchase;
    }

    @Test
    public void walletRefusalsReportTheErrorOfTheirCall() throws Exception {
        PaymentPurchase noProduct = new PaymentPurchase();
        // A PaymentProduct with no identifier: the wallet refuses to create a session for it.
        noProduct.Product = new PaymentProduct();
        mApi.createSession(new PaymentConfig(), noProduct, null, null);
        assertEquals(ErrorCodes.PaymentWalletCreateSessionError, nextOutcome());

        // Session 99 was never created on this backend, so the three calls below are all refused,
        // and each one must report the error code of its own call.
        PaymentPurchase unknown = purchaseOfSession(99, "token");
        mApi.updateSessionFromCancel(unknown);
        assertEquals(ErrorCodes.PaymentWalletUpdateSessionError, nextOutcome());
        mApi.sendProviderReceipt(unknown, "google-play", new JSONObject().put("data", "{}"));
        assertEquals(ErrorCodes.PaymentWalletReceiptValidationError, nextOutcome());
        mApi.getSession(unknown);
        assertEquals(ErrorCodes.PaymentWalletGetSessionError, nextOutcome());
    }

    @Test
    public void sessionStatusDecidesWhetherTheReceiptWasSent() throws Exception {
        // Only "done" yields AFTER_SENT_TO_WALLET; "open" and "cancel" both yield
        // BEFORE_SENT_TO_WALLET.
        String[] statuses = {"done", "open", "cancel"};
        PendingPurchaseState[] expected = {PendingPurchaseState.AFTER_SENT_TO_WALLET, PendingPurchaseState.BEFORE_SENT_TO_WALLET,
                PendingPurchaseState.BEFORE_SENT_TO_WALLET};
        for (int i = 0; i < statuses.length; i++) {
            WalletBackendStandIn.Session session = mWallet.createSession("gems_100");
            // The status is set on the backend's own session object, and the next getSession reads
            // this value without any other wallet call.
            session.Status = statuses[i];
            mApi.getSession(purchaseOfSession(session.SessionId, session.Token));
            // statuses[i] is the assert message, so a failure names the status that broke.
            assertEquals(statuses[i], expected[i], ((PaymentPurchase) nextOutcome()).PendingState);
        }
    }
}
