package com.soldelin.core.frontend.payment.provider.google.products;

import android.os.Bundle;

/**
 * callback methods returning a bundle with products
 *
 */
public interface IProductCallbacks {

            /**
             * this is called when the products have been received
             * @param skuDetailsBundle bundle with results
             */
            void productsReceived(Bundle skuDetailsBundle);

}
