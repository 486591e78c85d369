/*
 * Tests three parts of the Google Play provider without a running Play service. It checks how
 * ProviderGoogle turns Play response codes into ErrorCodes sent to Unity, how it handles bought
 * purchase data that lacks a field, and how ProductRequestService splits a long id list into
 * batches. Unity messages are read back from UnityPlayer.SentMessages. That list is static and
 * shared by all tests, so each test clears it before acting and then reads it by index.
 */
package com.soldelin.core.frontend.payment.provider.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.soldelin.core.frontend.payment.PaymentService;
import com.soldelin.core.frontend.payment.data.PaymentProductList;
import com.soldelin.core.frontend.payment.enums.ErrorCodes;
import com.soldelin.core.frontend.payment.provider.google.products.IProductCallbacks;
import com.soldelin.core.frontend.payment.provider.google.products.IProviderGoogleProductCallbacks;
import com.soldelin.core.frontend.payment.provider.google.products.ProductRequestService;
import com.soldelin.core.frontend.payment.unity.PaymentCallbacksUnityBridge;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProviderGoogleTest {

    @Test
    public void playResponseCodesMapToErrorCodes() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PaymentCallbacksUnityBridge unity = new PaymentCallbacksUnityBridge();
        ProviderGoogle provider = new ProviderGoogle(activity, new PaymentService(activity, unity));
        // 42 is outside the codes Play answers and, like 1, yields PaymentUnknownError. The two
        // arrays pair up by index.
        int[] responseCodes = {1, 2, 3, 4, 5, 6, 8, 42};
        ErrorCodes[] expected = {ErrorCodes.PaymentUnknownError, ErrorCodes.PaymentStoreNotReachableError, ErrorCodes.PaymentProviderApiError,
                ErrorCodes.PaymentProviderItemUnavailable, ErrorCodes.PaymentProviderDeveloperError, ErrorCodes.PaymentProviderGeneralError,
                ErrorCodes.PaymentProviderItemNotOwned, ErrorCodes.PaymentUnknownError};
        UnityPlayer.SentMessages.clear();
        for (int i = 0; i < responseCodes.length; i++) {
            provider.handleGoogleResponseErrorCodes(responseCodes[i]);
            // Each call sends exactly one message, so index i belongs to response code i. The
            // payload is JSON whose ErrorCode is the enum's ordinal, not its name.
            String[] message = UnityPlayer.SentMessages.get(i);
            assertEquals("OnError", message[1]);
            assertEquals("response code " + responseCodes[i], expected[i].ordinal(), new JSONObject(message[2]).getInt("ErrorCode"));
        }
    }

    @Test
    public void boughtPurchaseWithUnreadableDataIsReportedAsAnError() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ProviderGoogle provider = new ProviderGoogle(activity, new PaymentService(activity, new PaymentCallbacksUnityBridge()));
        UnityPlayer.SentMessages.clear();
        // as Play answers for a test purchase, which has no orderId
        provider.onPurchaseResult(GoogleServiceConnection.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"gems_100\",\"purchaseToken\":\"abc\",\"purchaseState\":0}"));
        // RESULT_OK with response code 0 would mean bought. The missing orderId still makes the
        // data unreadable, and the first message is OnError with PaymentJsonConvertingError rather
        // than a success.
        String[] message = UnityPlayer.SentMessages.get(0);
        assertEquals("OnError", message[1]);
        assertEquals(ErrorCodes.PaymentJsonConvertingError.ordinal(), new JSONObject(message[2]).getInt("ErrorCode"));
    }

    @Test
    public void moreThanTwentyIdsAreRequestedInBatchesOfTwenty() {
        final List<Integer> batchSizes = new ArrayList<>();
        // With requestProducts overridden, no Play service is needed. It records each batch size
        // and answers at once, so the whole request runs inside execute() and the asserts below
        // need no waiting.
        GoogleServiceConnection play = new GoogleServiceConnection(null) {
            @Override
            public void requestProducts(List<String> products, String packageName, GoogleProductType type, IProductCallbacks callbacks) {
                batchSizes.add(products.size());
                Bundle details = new Bundle();
                details.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
                // An empty DETAILS_LIST is not treated as an error: the success callback still
                // receives a PaymentProductList, as the assertNotNull shows.
                callbacks.productsReceived(details);
            }
        };
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < 45; i++) {
            ids.add("item_" + i);
        }
        final PaymentProductList[] received = new PaymentProductList[1];
        // addCallback and addRequest chain, and execute() sends the added request;
        // productsRequestError failing the test proves that no batch was reported as an error.
        new ProductRequestService(play, "com.example.game").addCallback(new IProviderGoogleProductCallbacks() {
            @Override
            public void productsRequestedSuccessfully(PaymentProductList products) {
                received[0] = products;
            }

            @Override
            public void productsRequestError(ErrorCodes errorCode, String additionalReason) {
                fail(additionalReason);
            }
        }).addRequest(ids, GoogleProductType.inapp).execute();
        // 45 ids go out as 20, 20 and 5: full batches of twenty in order, then the remainder.
        assertEquals(Arrays.asList(20, 20, 5), batchSizes);
        assertNotNull(received[0]);
    }
}
