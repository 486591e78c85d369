package com.soldelin.core.frontend.payment.provider.google.billingsupported;

/**
 * interface that needs to be implemented in order to receive
 * responses on sending billing supported requests.
 *
 */
public interface IProviderGoogleBillingSupportedCallbacks {

    /**
     * receive results of all requested billing supported checks
     * @param response the collected response codes
     */
    void ifBillingIsSupportedResponse(BillingSupportedResponse response);

}
