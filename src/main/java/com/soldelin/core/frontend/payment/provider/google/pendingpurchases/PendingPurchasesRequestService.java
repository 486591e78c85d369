package com.soldelin.core.frontend.payment.provider.google.pendingpurchases;

import android.os.Bundle;

import com.soldelin.core.frontend.payment.log.PayLog;
import com.soldelin.core.frontend.payment.provider.google.GoogleProductType;
import com.soldelin.core.frontend.payment.provider.google.GoogleServiceConnection;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * This service class queries the google play store for the owned products
 * of each requested product type and collects the returned bundles.
 *
 */
public class PendingPurchasesRequestService implements IPendingPurchaseCallbacks {

    private final String TAG = PendingPurchasesRequestService.class.getSimpleName();

    private final GoogleServiceConnection mGoogleServiceConnection;
    private final String mPackageName;
    private IProviderGooglePendingPurchaseCallbacks mCallbacks;
    private Queue<GoogleProductType> mGoogleProductTypes;
    private List<Bundle> mPendingPurchaseBundles;

    /**
     * sets local fields
     * @param googleServiceConnection instance that wraps google play service connection
     * @param packageName the application's package name
     */
    public PendingPurchasesRequestService(GoogleServiceConnection googleServiceConnection, String packageName){
        mGoogleProductTypes = new LinkedList<>();
        mGoogleServiceConnection = googleServiceConnection;
        mPackageName = packageName;
    }

    /**
     * callback implementer to receive the pending purchases
     * @param callback the implementer
     * @return this service
     */
    public PendingPurchasesRequestService addCallback(IProviderGooglePendingPurchaseCallbacks callback){
        mCallbacks = callback;
        return this;
    }

    public PendingPurchasesRequestService addRequest(GoogleProductType typeToCheck){
        mGoogleProductTypes.add(typeToCheck);
        return this;
    }

    public void execute(){

        if(mCallbacks == null){
            PayLog.e(TAG, "callbacks not set!");
            return;
        }

        // A new list on every execute keeps bundles from an earlier run out of this delivery.
        // Polled types are gone, so a repeated execute without addRequest delivers an empty list.
        mPendingPurchaseBundles = new ArrayList<>();

        RequestPendingPurchases();
    }

    /**
     * The next request is sent only from the previous request's callback. This keeps exactly one
     * request in flight.
     */
    private void RequestPendingPurchases() {
        if(mGoogleProductTypes.size() > 0) {
            GoogleProductType currentType = mGoogleProductTypes.poll();
            mGoogleServiceConnection.requestPendingPurchases(mPackageName, currentType, this);
        } else{
            // all product types processed; deliver the collected bundles
            mCallbacks.onRequestPendingPurchasesReturnedOwnedProducts(mPendingPurchaseBundles);
        }
    }

    @Override
    public void onRequestPendingPurchasesReturnedOwnedProducts(Bundle bundle) {

        // Responses arrive one at a time, so bundles are appended in the order the types were
        // queued.
        mPendingPurchaseBundles.add(bundle);

        RequestPendingPurchases();
    }
}
