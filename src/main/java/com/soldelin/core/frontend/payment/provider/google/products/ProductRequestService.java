/*
 * Fetches product details from the billing service and turns them into one payment product list.
 * addRequest splits each id list into batches of at most twenty and queues each batch with its
 * product type. execute starts a chain in which each batch is sent only after the previous batch's
 * bundle has arrived through productsReceived. Each bundle's response code and DETAILS_LIST are
 * checked, and each JSON entry becomes a PaymentProduct whose type follows its batch. When the
 * queue is empty, the accumulated list goes to the callback.
 */
package com.soldelin.core.frontend.payment.provider.google.products;

import android.os.Bundle;

import com.soldelin.core.frontend.payment.data.PaymentProduct;
import com.soldelin.core.frontend.payment.data.PaymentProductList;
import com.soldelin.core.frontend.payment.data.PaymentProductType;
import com.soldelin.core.frontend.payment.enums.ErrorCodes;
import com.soldelin.core.frontend.payment.log.PayLog;
import com.soldelin.core.frontend.payment.provider.google.GoogleProductType;
import com.soldelin.core.frontend.payment.provider.google.GoogleServiceConnection;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.json.JSONObject;

/**
 * This service class queries the google play store for product ids and presents them
 * as a payment product list.
 *
 */
public class  ProductRequestService implements IProductCallbacks {

    private final String TAG = ProductRequestService.class.getSimpleName();

    /**
     * Largest number of ids sent in one product request; splitRequests cuts longer lists down to
     * this size.
     */
    private static final int GOOGLE_PRODUCT_REQUEST_HARD_LIMIT = 20;
    /** used google divider from micros to cents */
    private static final String MICRO_DIVIDER = "10000";

    private final GoogleServiceConnection mGoogleServiceConnection;
    private final String mPackageName;
    private IProviderGoogleProductCallbacks mCallbacks;
    private Queue<ProductRequest> mProductRequests;
    /**
     * The batch whose reply is awaited; createPaymentProductFromJson reads its product type, so it
     * must stay set until that reply has been parsed.
     */
    private ProductRequest mCurrentRequest;
    private PaymentProductList mReceivedProducts;

    /**
     * sets local fields
     * @param googleServiceConnection instance that wraps google play service connection
     * @param packageName the application's package name
     */
    public ProductRequestService(GoogleServiceConnection googleServiceConnection, String packageName){
        mGoogleServiceConnection = googleServiceConnection;
        mPackageName = packageName;
        mProductRequests = new LinkedList<>();
    }

    /**
     * Batches queued by repeated calls run in the order they were added; an empty id list adds no
     * batch.
     */
    public ProductRequestService addRequest(List<String> productIds, GoogleProductType productType) {
        Queue<String> productIdQueue = new LinkedList<>(productIds);
        List<List<String>> chunkedRequests = splitRequests(productIdQueue);

        for(List<String> requests : chunkedRequests){
            mProductRequests.add(new ProductRequest(requests, productType));
        }

        return this;
    }

    public ProductRequestService addCallback(IProviderGoogleProductCallbacks callback) {
        mCallbacks = callback;
        return this;
    }

    public void execute()
    {
        if(mCallbacks == null){
            PayLog.e(TAG, "callbacks not set!");
            return;
        }

        // With no queued batch there is nothing to request, so an error is reported instead of an
        // empty success.
        if(mProductRequests.size() == 0){
            mCallbacks.productsRequestError(ErrorCodes.PaymentUnknownError, "no product requests set");
            return;
        }

        // Products from every batch of this run accumulate here and are delivered together at the
        // end.
        mReceivedProducts = new PaymentProductList();
        requestProducts();
    }

    private void requestProducts() {
        if(mProductRequests.size() > 0) {
            // Polling removes the batch from the queue, so each batch is sent once.
            mCurrentRequest = mProductRequests.poll();
            mGoogleServiceConnection.requestProducts(mCurrentRequest.ProductIds, mPackageName, mCurrentRequest.ProductType, this);
        } else{
            mCallbacks.productsRequestedSuccessfully(mReceivedProducts);
        }
    }

    private List<List<String>> splitRequests(Queue<String> queue) {
        List<List<String>> result = new ArrayList<>();

        while(queue.size() > 0 ) {
            List<String> batch = new ArrayList<>();
            // For example, 45 queued ids give batches of 20, 20 and 5, and the ids keep their
            // order.
            int batchSize = queue.size() < GOOGLE_PRODUCT_REQUEST_HARD_LIMIT ? queue.size() : GOOGLE_PRODUCT_REQUEST_HARD_LIMIT;
            for(int counter = 0; counter < batchSize; counter++){
                batch.add(queue.poll());
            }
            result.add(batch);
        }

        return result;
    }

    @Override
    public void productsReceived(Bundle skuDetailsBundle) {

        // Parsed products are appended before the next batch is requested, so the delivered list
        // follows batch order.
        List<PaymentProduct> paymentProductList = getPaymentProductListFromBundle(skuDetailsBundle);
        mReceivedProducts.ProductList.addAll(paymentProductList);

        // Requesting the next batch from inside the reply keeps the batches strictly one after
        // another.
        requestProducts();

    }

    private List<PaymentProduct> getPaymentProductListFromBundle(Bundle skuDetailsBundle) {
        int responseCodeFromBundle = mGoogleServiceConnection.getResponseCodeFromBundle(skuDetailsBundle);

        PayLog.v(TAG, "products received; sku details list response code is " + responseCodeFromBundle);

        // If the code is not 0, this batch contributes no products and an error is reported
        // through the callback.
        if( responseCodeFromBundle != 0 ) {

            PayLog.v(TAG, "getSkuDetails() failed");
            mCallbacks.productsRequestError(ErrorCodes.PaymentUnknownError, "products have not been requested due to unknown reason (response code " + responseCodeFromBundle + ")");
            return new ArrayList<>();
        }

        else if( !skuDetailsBundle.containsKey( "DETAILS_LIST" )) {
            PayLog.v(TAG, "getSkuDetails() returned a bundle with neither an error nor a detail list.");
            mCallbacks.productsRequestError(ErrorCodes.PaymentUnknownError, "products have not been requested due to unknown reason (DETAILS_LIST missing)");
            return new ArrayList<>();
        }

        PayLog.v(TAG, "sku details list contains DETAILS_LIST");

        // Reading the key checked above yields the JSON strings of the returned products.
        ArrayList<String> skuDetailsJsonList = skuDetailsBundle.getStringArrayList( "DETAILS_LIST" );

        return getPaymentProductListFromJson(skuDetailsJsonList);
    }

    private List<PaymentProduct> getPaymentProductListFromJson(ArrayList<String> skuDetailsJsonList) {
        List<PaymentProduct> productList = new ArrayList<>();

        // Each entry holds one product's details as a JSON string, and the products keep the order
        // of the returned list.
        for(String details : skuDetailsJsonList) {

            PaymentProduct product = createPaymentProductFromJson(details);
            productList.add(product);
        }
        return productList;
    }

    private PaymentProduct createPaymentProductFromJson(String details) {
        try {
            JSONObject jsonObj = new JSONObject(details);

            final PaymentProduct paymentProduct = new PaymentProduct(jsonObj.getString("productId"));
            paymentProduct.LocalizedTitle = jsonObj.getString("title");
            // micros needs to be divided by 10000 (takes care of euro cent)
            String microsAsString = jsonObj.getString("price_amount_micros");
            BigInteger microsAsBigInteger = new BigInteger(microsAsString);
            BigInteger factor = new BigInteger(MICRO_DIVIDER);
            // For example, a price_amount_micros of 1990000 divided by 10000 gives 199 cents;
            // integer division drops any remainder smaller than a cent.
            paymentProduct.PriceInCents = microsAsBigInteger.divide(factor).intValue();
            paymentProduct.Description = jsonObj.getString("description");
            paymentProduct.LocalizedPrice = jsonObj.getString("price");
            paymentProduct.CurrencyCode = jsonObj.getString("price_currency_code");

            // Every id in a batch shares the batch's product type, so inapp maps to consumable and
            // subs to subscription for the whole batch.
            if(mCurrentRequest.ProductType == GoogleProductType.inapp) {
                paymentProduct.PaymentProductType = PaymentProductType.Consumable;
            } else if(mCurrentRequest.ProductType == GoogleProductType.subs) {
                paymentProduct.PaymentProductType = PaymentProductType.Subscription;
            }

            return paymentProduct;
        } catch(Exception e) {
            PayLog.e(TAG, "error parsing json of payment product; " + e.getMessage());
        }

        return null;
    }
}
