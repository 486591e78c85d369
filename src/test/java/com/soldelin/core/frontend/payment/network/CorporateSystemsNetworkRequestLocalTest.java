/*
 * Drives CorporateSystemsNetworkRequestLocal against a WalletBackendStandIn. A POST creates a
 * session, a GET carrying that session's token in a TOKEN header reads it back, and a GET without
 * the header is refused. Requests answer asynchronously through one shared callback, which turns
 * every outcome (body, unexpected status, or I/O failure) into a string on a queue. The test
 * blocks on that queue, so answers are taken in the order the requests were made.
 */
package com.soldelin.core.frontend.payment.network;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standins.WalletBackendStandIn;

/**
 * The generic backend calls, against the wallet stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CorporateSystemsNetworkRequestLocalTest {

    /**
     * JUnit builds a new instance for each test, so every test gets its own backend, and tearDown
     * stops it.
     */
    private final WalletBackendStandIn mWallet = new WalletBackendStandIn(0);
    private final BlockingQueue<String> mResponses = new LinkedBlockingQueue<>();
    private final ICorporateSystemsNetworkRequestCallback mCallback = new ICorporateSystemsNetworkRequestCallback() {
        @Override
        public void execute(String response) {
            mResponses.add(response);
        }

        @Override
        public void onUnexpectedResponseCode(int responseCode, String message) {
            // Status and message are joined by one space; the 401 check below expects exactly this
            // form.
            mResponses.add(responseCode + " " + message);
        }

        @Override
        public void onIoException(String message) {
            mResponses.add("io " + message);
        }
    };

    /**
     * Declares throws Exception so that the field initializers may throw checked exceptions, which
     * Java requires every constructor to declare.
     */
    public CorporateSystemsNetworkRequestLocalTest() throws Exception {
    }

    @After
    public void tearDown() {
        mWallet.stop();
    }

    private String nextResponse() throws InterruptedException {
        // Waits at most ten seconds and gives null on timeout, so a missing answer surfaces at the
        // next parse or assert instead of hanging the test.
        return mResponses.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void postAndGetReachTheBackend() throws Exception {
        CorporateSystemsNetworkRequest request = new CorporateSystemsNetworkRequestLocal(mWallet.getUrl());
        request.Post(new JSONObject().put("productId", "gems_100"), "/api/sessions", mCallback);
        JSONObject created = new JSONObject(nextResponse());
        // The first session on a fresh backend has id 1, which the GET path below depends on.
        assertEquals(1, created.getInt("sessionId"));

        HashMap<String, String> headers = new HashMap<>();
        headers.put("TOKEN", created.getString("token"));
        request.Get("/api/sessions/1", headers, mCallback);
        JSONObject session = new JSONObject(nextResponse());
        assertEquals("open", session.getString("status"));
        assertEquals("gems_100", session.getString("productId"));

        request.Get("/api/sessions/1", new HashMap<String, String>(), mCallback);
        // Without the TOKEN header the answer arrives through onUnexpectedResponseCode as status
        // 401, and the message keeps its trailing newline.
        assertEquals("401 wrong token\n", nextResponse());
    }
}
