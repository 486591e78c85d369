package com.soldelin.core.frontend.payment.provider.google.billingsupported;

/**
 * represents the response to a Play Store service billing supported api call.
 * contains response code.
 *
 */
public class BillingSupportedResponse {

    /**
     * the billing supported response code for in app products
     */
    public int InAppSupportedResponseCode;

    /**
     * the billing supported response code for subscription products
     */
    public int SubscriptionsSupportedResponseCode;

}
