/*
 * Drives PaymentServiceUnityBridge with the JSON strings a Unity game would pass. It checks the
 * answers sent to the listener object and the state left in the Play billing and wallet hosts that
 * UnityHosts holds. Answers are asynchronous: await() blocks until a message named listener.method
 * arrives and returns its payload, so each test awaits answers in the order the bridge sends them.
 * A Play buy stays open until the test ends the buy dialog, and it ends unpaid unless payNextBuy()
 * came first; buyPaid() bundles that sequence. Several tests first set up Play and the wallet as
 * an earlier run of the game would have left them, and only then connect.
 */
package com.soldelin.core.frontend.payment.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.soldelin.core.frontend.payment.data.PaymentSession;
import com.soldelin.core.frontend.payment.enums.ErrorCodes;
import com.soldelin.core.frontend.payment.example.UnityHosts;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standins.WalletBackendStandIn.Session;

/**
 * Each call the game makes to the plug-in, driven as Unity drives it, against the Play and wallet
 * stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentServiceUnityBridgeTest {

    /**
     * Environment 3 is LOCAL, as PaymentJsonConverterTest shows. CustomData is stored with each
     * new wallet session.
     */
    private static final String CONFIG = "{\"Environment\":3,\"CustomData\":\"player-42\"}";
    private static final String GEMS = "{\"Product\":{\"ProductIdentifier\":\"gems_100\"}}";
    private static final String VIP = "{\"Product\":{\"ProductIdentifier\":\"vip_month\"}}";

    private UnityHosts mHosts;
    private PaymentServiceUnityBridge mBridge;

    @Before
    public void setUp() throws Exception {
        mHosts = new UnityHosts();
        mBridge = new PaymentServiceUnityBridge();
        // Answers are addressed to this object name, which is why await() looks for "Shop."
        // followed by the method name.
        mBridge.setListenerObject("Shop");
    }

    @After
    public void tearDown() {
        mHosts.stop();
    }

    /**
     * Each answer is awaited before the next call, so the bridge is connected and has the catalog
     * before any purchase; most purchase tests start from here.
     */
    private void connectAndRequestProducts() {
        mBridge.connect(CONFIG);
        await("OnConnected");
        mBridge.requestProducts("{\"ProductIds\":[\"gems_100\",\"vip_month\"]}");
        await("OnProductsReceived");
    }

    private String await(String method) {
        return mHosts.awaitMessage("Shop." + method);
    }

    private JSONObject buyPaid(String purchaseJson) throws Exception {
        // payNextBuy() must come before the dialog ends; otherwise the buy ends unpaid and
        // OnPurchaseSucceeded never arrives.
        mHosts.mPlay.payNextBuy();
        mBridge.purchase(purchaseJson);
        mHosts.endBuyDialog();
        return new JSONObject(await("OnPurchaseSucceeded"));
    }

    private int errorCode() throws Exception {
        return new JSONObject(await("OnError")).getInt("ErrorCode");
    }

    @Test
    public void connectReachesPlayAndAnswersConnected() {
        mBridge.connect(CONFIG);
        // The answer to connect carries an empty string as its payload.
        assertEquals("", await("OnConnected"));
        assertTrue(mBridge.isConnected());
    }

    @Test
    public void connectWithoutEnvironmentReportsInvalidConfiguration() throws Exception {
        // An Environment of 0 counts as no environment and is reported as OnError with
        // PaymentInvalidConfigurationError instead of OnConnected.
        mBridge.connect("{\"Environment\":0}");
        assertEquals(ErrorCodes.PaymentInvalidConfigurationError.ordinal(), errorCode());
    }

    @Test
    public void messagesGoToTheListenerObject() {
        // The last name set wins, and a name containing a slash is used exactly as given.
        mBridge.setListenerObject("Store/Listener");
        mBridge.connect(CONFIG);
        mHosts.awaitMessage("Store/Listener.OnConnected");
    }

    @Test
    public void setConfigurationChangesTheCustomDataOfTheNextSession() {
        connectAndRequestProducts();
        // Set after connecting but before buying, so the session this purchase creates carries
        // player-43 instead of CONFIG's player-42.
        mBridge.setConfiguration("{\"Environment\":3,\"CustomData\":\"player-43\"}");
        mBridge.purchase(GEMS);
        // No payNextBuy, so the buy ends unpaid. Session 1 was still created, which lets the test
        // read its CustomData.
        mHosts.endBuyDialog();
        await("OnPurchaseCancelled");
        assertEquals("player-43", mHosts.mWallet.getSession(1).CustomData);
    }

    @Test
    public void requestProductsAnswersTheCatalogProductsInCents() throws Exception {
        mBridge.connect(CONFIG);
        await("OnConnected");
        // The id unknown is not in the Play catalog and is dropped without an error. The two
        // remaining products come back in request order, priced in cents.
        mBridge.requestProducts("{\"ProductIds\":[\"gems_100\",\"unknown\",\"vip_month\"]}");
        JSONArray products = new JSONObject(await("OnProductsReceived")).getJSONArray("ProductList");
        assertEquals(2, products.length());
        assertEquals("gems_100", products.getJSONObject(0).getString("ProductIdentifier"));
        assertEquals(199, products.getJSONObject(0).getInt("PriceInCents"));
        assertEquals("vip_month", products.getJSONObject(1).getString("ProductIdentifier"));
        assertEquals(499, products.getJSONObject(1).getInt("PriceInCents"));
    }

    @Test
    public void paidPurchaseSendsTheReceiptToTheWalletAndSucceeds() throws Exception {
        connectAndRequestProducts();
        JSONObject purchase = buyPaid(GEMS);
        Session session = mHosts.mWallet.getSession(1);
        // The receipt reached the wallet, which marked session 1 done. The game's purchase carries
        // that session's token, and the receipt's Token is the purchaseToken inside its PlainData.
        assertEquals("done", session.Status);
        assertEquals(session.Token, purchase.getJSONObject("Session").getString("Token"));
        JSONObject receipt = purchase.getJSONObject("ProviderReceipt");
        assertEquals(receipt.getString("Token"), new JSONObject(receipt.getString("PlainData")).getString("purchaseToken"));
        // A consumable is still owned after a successful buy, because consuming happens only in
        // completePurchase.
        assertTrue(mHosts.mPlay.isOwned("gems_100"));
    }

    @Test
    public void unpaidPurchaseIsCancelledInTheWallet() {
        connectAndRequestProducts();
        mBridge.purchase(GEMS);
        // The unpaid dialog finishes the activity that hosted it, and the wallet session is then
        // set to cancel.
        assertTrue(mHosts.endBuyDialog().isFinishing());
        await("OnPurchaseCancelled");
        assertEquals("cancel", mHosts.mWallet.getSession(1).Status);
        assertFalse(mHosts.mPlay.isOwned("gems_100"));
    }

    @Test
    public void purchaseBeforeConnectReportsTheMissingSession() throws Exception {
        // Without connect no wallet session is created, and the game gets
        // PaymentWalletCreateSessionError.
        mBridge.purchase(GEMS);
        assertEquals(ErrorCodes.PaymentWalletCreateSessionError.ordinal(), errorCode());
    }

    @Test
    public void purchaseWithProductToReplaceReplacesTheOldProduct() throws Exception {
        // A subscription added only for this test; 39990000 micros is formatted as the price
        // "39.99 EUR".
        mHosts.mPlay.addProduct("vip_year", "subs", "VIP Year", "A year of VIP", 39990000, "EUR");
        mBridge.connect(CONFIG);
        await("OnConnected");
        mBridge.requestProducts("{\"ProductIds\":[\"vip_month\",\"vip_year\"]}");
        await("OnProductsReceived");
        buyPaid(VIP);
        mHosts.mPlay.payNextBuy();
        // The second argument names the product to replace. Play receives it as skusToReplace, and
        // the paid buy removes vip_month from the owned items.
        mBridge.purchase("{\"Product\":{\"ProductIdentifier\":\"vip_year\"}}", "{\"ProductIdentifier\":\"vip_month\"}");
        mHosts.endBuyDialog();
        await("OnPurchaseSucceeded");
        assertEquals(Arrays.asList("vip_month"), mHosts.mPlay.getSkusToReplace());
        assertFalse(mHosts.mPlay.isOwned("vip_month"));
        assertTrue(mHosts.mPlay.isOwned("vip_year"));
    }

    @Test
    public void completePurchaseConsumesTheItem() throws Exception {
        connectAndRequestProducts();
        String purchase = buyPaid(GEMS).toString();
        // Takes the whole purchase JSON the game received in OnPurchaseSucceeded; for an in-app
        // item, completing it consumes it in Play.
        mBridge.completePurchase(purchase);
        assertEquals("gems_100", new JSONObject(await("OnPurchaseCompleted")).getJSONObject("Product").getString("ProductIdentifier"));
        assertFalse(mHosts.mPlay.isOwned("gems_100"));
    }

    @Test
    public void completePurchaseKeepsASubscription() throws Exception {
        connectAndRequestProducts();
        // A subscription is answered with OnPurchaseCompleted but not consumed, so Play still
        // lists it as owned.
        mBridge.completePurchase(buyPaid(VIP).toString());
        await("OnPurchaseCompleted");
        assertTrue(mHosts.mPlay.isOwned("vip_month"));
    }

    @Test
    public void buyingAnOwnedItemReportsItAndConsumesIt() throws Exception {
        connectAndRequestProducts();
        buyPaid(GEMS);
        // gems_100 is still owned from buyPaid, so Play refuses this buy. The bridge reports
        // PaymentProviderItemAlreadyOwned, then consumes the item and answers OnPurchaseCompleted.
        mBridge.purchase("{\"Product\":{\"ProductIdentifier\":\"gems_100\"},\"ProviderReceipt\":{}}");
        mHosts.openPaymentActivity();
        assertEquals(ErrorCodes.PaymentProviderItemAlreadyOwned.ordinal(), errorCode());
        await("OnPurchaseCompleted");
        assertFalse(mHosts.mPlay.isOwned("gems_100"));
    }

    @Test
    public void pendingPurchasesSendMissingReceiptsOnceUntilTheIgnoreListIsReset() throws Exception {
        mHosts.mPlay.addProduct("coins_500", "inapp", "500 Coins", "A chest of coins", 4990000, "EUR");
        // Leftovers of an earlier run: gems_100 with an open wallet session, and coins_500 whose
        // session is already done.
        Session open = ownedWithSession("gems_100");
        Session done = ownedWithSession("coins_500");
        done.Status = "done";
        mBridge.connect(CONFIG);
        await("OnConnected");

        mBridge.requestPendingPurchases(false);
        // The count comes first, as a string; only the first pending purchase is then handled. Its
        // open session receives the receipt and turns done before OnPurchaseSucceeded is sent.
        assertEquals("2", await("OnPendingPurchasesReceived"));
        assertEquals(open.SessionId, new JSONObject(await("OnPurchaseSucceeded")).getJSONObject("Session").getInt("SessionId"));
        assertEquals("done", open.Status);
        // The next pending purchase waits until the game calls continuePendingPurchases.
        mBridge.continuePendingPurchases();
        assertEquals(done.SessionId, new JSONObject(await("OnPurchaseSucceeded")).getJSONObject("Session").getInt("SessionId"));

        // Both purchases were already reported, so with false they are skipped and the count is 0.
        // true resets that ignore list, and both come back.
        mBridge.requestPendingPurchases(false);
        assertEquals("0", await("OnPendingPurchasesReceived"));
        mBridge.requestPendingPurchases(true);
        assertEquals("2", await("OnPendingPurchasesReceived"));
        await("OnPurchaseSucceeded");
    }

    @Test
    public void pendingPurchasesAfterAPurchaseInThisRunReportEachOwnedItem() throws Exception {
        mHosts.mPlay.addProduct("coins_500", "inapp", "500 Coins", "A chest of coins", 4990000, "EUR");
        // coins_500 is a leftover from before; gems_100 is bought in this run and stays owned,
        // since it is never completed.
        ownedWithSession("coins_500");
        connectAndRequestProducts();
        String gemsToken = buyPaid(GEMS).getJSONObject("ProviderReceipt").getString("Token");

        mBridge.requestPendingPurchases(true);
        assertEquals("2", await("OnPendingPurchasesReceived"));
        // Owned items come in Play's order, leftover first. Each carries its own Play
        // purchaseToken as receipt Token, so the second one is the purchase made in this run.
        JSONObject first = new JSONObject(await("OnPurchaseSucceeded"));
        mBridge.continuePendingPurchases();
        JSONObject second = new JSONObject(await("OnPurchaseSucceeded"));
        assertEquals("coins_500", first.getJSONObject("Product").getString("ProductIdentifier"));
        assertEquals("gems_100", second.getJSONObject("Product").getString("ProductIdentifier"));
        assertNotEquals(gemsToken, first.getJSONObject("ProviderReceipt").getString("Token"));
        assertEquals(gemsToken, second.getJSONObject("ProviderReceipt").getString("Token"));
    }

    @Test
    public void pendingPurchasesLeaveOutAnOwnedItemWithoutASessionPayload() throws Exception {
        mHosts.mPlay.addProduct("coins_500", "inapp", "500 Coins", "A chest of coins", 4990000, "EUR");
        // bought outside the plug-in, with an empty developer payload
        mHosts.mPlay.getBuyIntent(3, "", "coins_500", "inapp", "");
        mHosts.mPlay.payNextBuy();
        mHosts.mPlay.endBuyDialog();
        Session open = ownedWithSession("gems_100");
        mBridge.connect(CONFIG);
        await("OnConnected");

        mBridge.requestPendingPurchases(false);
        // The coins_500 purchase has an empty developer payload, so no session can be read from
        // it; it is neither counted nor reported.
        assertEquals("1", await("OnPendingPurchasesReceived"));
        assertEquals(open.SessionId, new JSONObject(await("OnPurchaseSucceeded")).getJSONObject("Session").getInt("SessionId"));
    }

    /**
     * As the hosts left it after an earlier run of the game: an open wallet session and a paid
     * Play purchase for it.
     */
    private Session ownedWithSession(String productId) {
        Session session = mHosts.mWallet.createSession(productId);
        PaymentSession payload = new PaymentSession();
        payload.SessionId = session.SessionId;
        payload.Token = session.Token;
        // The session id and token travel as the developer payload, which the bridge later reads
        // to find the wallet session of a pending purchase.
        mHosts.mPlay.getBuyIntent(3, "", productId, "inapp", payload.GetDeveloperPayload());
        mHosts.mPlay.payNextBuy();
        // Called on Play directly and its result dropped, so the plug-in never sees this buy end;
        // it meets the purchase only as a pending one.
        mHosts.mPlay.endBuyDialog();
        return session;
    }

    @Test
    public void trackingIdReachesTheNextSession() {
        connectAndRequestProducts();
        // Each call gives a new id, and only the last one created before the purchase is stored as
        // the session's CustomId.
        String first = mBridge.createPaymentSessionTrackingId();
        String second = mBridge.createPaymentSessionTrackingId();
        assertNotEquals(first, second);
        mBridge.purchase(GEMS);
        mHosts.endBuyDialog();
        await("OnPurchaseCancelled");
        assertEquals(second, mHosts.mWallet.getSession(1).CustomId);
    }

    @Test
    public void disconnectAnswersDisconnected() {
        mBridge.connect(CONFIG);
        await("OnConnected");
        mBridge.disconnect();
        await("OnDisconnected");
        // OnDisconnected has arrived by now, so the connection state is already cleared.
        assertFalse(mBridge.isConnected());
    }
}
