package com.soldelin.core.frontend.payment.provider.google;

import android.os.Bundle;
import android.os.IBinder;

import com.soldelin.core.frontend.payment.enums.ErrorCodes;

/**
 * Called from the connection's worker threads, so implementations must not assume they run on the
 * main thread.
 */
public interface IProviderGoogleCallbacks
{
    
    /**
     * Informs the requester about an error on the Google Play Service Connection
     * @param errorCode the ErrorCode of the Error
     * @param message the additional message for the error code
     */
    void onGoogleServiceError(ErrorCodes errorCode, String message);
    
    void onConsumeFinished(int response);

    void onRequestProductHistoryReturnedProduct(Bundle bundle);

    /**
     * Receives the raw billing code whenever a buy intent request is not OK.
     */
    void handleGoogleResponseErrorCodes(int response);

    void onGoogleServiceConnected(IBinder service);

    void onGoogleServiceDisconnected();
}
