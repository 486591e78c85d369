/*
 * Checks whether the billing service supports each queued product type, one type at a time, and
 * gathers the codes into one response. Types are queued through addRequest, and execute starts the
 * chain. Each reply to ifBillingIsSupportedResponse stores its code and sends the next check, so a
 * check goes out only after the previous reply has arrived. When the queue is empty, the collected
 * response goes to the registered callback.
 */
package com.soldelin.core.frontend.payment.provider.google.billingsupported;

import com.soldelin.core.frontend.payment.log.PayLog;
import com.soldelin.core.frontend.payment.provider.google.GoogleProductType;
import com.soldelin.core.frontend.payment.provider.google.GoogleServiceConnection;

import java.util.LinkedList;
import java.util.Queue;

public class BillingSupportedRequestService implements IBillingSupportedCallbacks{

    private final String TAG = BillingSupportedRequestService.class.getSimpleName();

    private final GoogleServiceConnection mGoogleServiceConnection;
    private final String mPackageName;
    private IProviderGoogleBillingSupportedCallbacks mCallbacks;
    private Queue<GoogleProductType> mGoogleProductTypes;
    private BillingSupportedResponse mBillingSupportedResponse;
    /**
     * Type of the check that is awaiting a reply; the reply carries only a code, so this field
     * tells which response field the code fills.
     */
    private GoogleProductType mCurrentRequestType;

    public BillingSupportedRequestService(GoogleServiceConnection googleServiceConnection, String packageName){
        mGoogleProductTypes = new LinkedList<>();
        mGoogleServiceConnection = googleServiceConnection;
        mPackageName = packageName;
    }


    public BillingSupportedRequestService addCallback(IProviderGoogleBillingSupportedCallbacks callback){
        mCallbacks = callback;
        return this;
    }

    public BillingSupportedRequestService addRequest(GoogleProductType typeToCheck){
        mGoogleProductTypes.add(typeToCheck);
        return this;
    }

    public void execute(){

        if(mCallbacks == null){
            PayLog.e(TAG, "callbacks not set!");
            return;
        }

        // Each run gets a fresh response object, so codes from an earlier execute do not carry
        // over, and types that were never requested keep their default value.
        mBillingSupportedResponse = new BillingSupportedResponse();

        CheckIfBillingOfTypeIsSupported();
    }

    private void CheckIfBillingOfTypeIsSupported() {
        if(mGoogleProductTypes.size() > 0) {
            GoogleProductType currentType = mGoogleProductTypes.poll();
            mCurrentRequestType = currentType;
            // Passing this as the callback makes the reply re-enter ifBillingIsSupportedResponse,
            // which continues the chain.
            mGoogleServiceConnection.ifBillingSupportedCheck(mPackageName, currentType, this);
        } else{
            mCallbacks.ifBillingIsSupportedResponse(mBillingSupportedResponse);
        }
    }

    @Override
    public void ifBillingIsSupportedResponse(int responseCode) {

        // If the same type is added twice, the later code overwrites the earlier one.
        if(mCurrentRequestType == GoogleProductType.inapp){
            mBillingSupportedResponse.InAppSupportedResponseCode = responseCode;
        } else  if(mCurrentRequestType == GoogleProductType.subs){
            mBillingSupportedResponse.SubscriptionsSupportedResponseCode = responseCode;
        }

        CheckIfBillingOfTypeIsSupported();
    }
}
