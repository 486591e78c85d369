/*
 * Reports the outcome of one backend request as a response body, an unexpected status code with
 * its message, or an I/O failure message.
 */
package com.soldelin.core.frontend.payment.network;

/**
 * Outcome of one backend request. Called on the request's own thread.
 */
public interface ICorporateSystemsNetworkRequestCallback {

    /**
     * the backend answered with a code from 200 to 399
     * @param response the response body
     */
    void execute(String response);

    void onUnexpectedResponseCode(int responseCode, String message);

    void onIoException(String message);
}
