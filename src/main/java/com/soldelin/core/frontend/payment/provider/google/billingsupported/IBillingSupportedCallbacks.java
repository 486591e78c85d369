package com.soldelin.core.frontend.payment.provider.google.billingsupported;

/**
 * BillingSupported Service answers query are sent as a bunch
 * therefore : only 1 callback needed.
 *
 */
public interface IBillingSupportedCallbacks {

    /**
     * receive result of billing supported check for a single product type
     * @param responseCode the response code of the check
     */
    void ifBillingIsSupportedResponse(int responseCode);

}
