package com.soldelin.core.frontend.payment.provider.google.products;

import com.soldelin.core.frontend.payment.data.PaymentProductList;
import com.soldelin.core.frontend.payment.enums.ErrorCodes;

/**
 * callback methods delivering either the payment products or a request error.
 *
 */
public interface IProviderGoogleProductCallbacks {

            /**
             * this is called when all requested products have been received
             * @param products list with the received payment products
             */
            void productsRequestedSuccessfully(PaymentProductList products);

    /**
     * this is called when an error happened while requesting the products
     * @param errorCode  error code describing the failure
     * @param additionalReason additional reason why requesting products failed
     */
    void productsRequestError(ErrorCodes errorCode, String additionalReason);
}
