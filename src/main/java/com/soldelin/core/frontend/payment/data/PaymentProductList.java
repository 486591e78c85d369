/*
 * Wraps the provider's products so they convert to JSON as one object; the list starts empty
 * rather than null.
 */
package com.soldelin.core.frontend.payment.data;

import com.soldelin.core.frontend.payment.json.IJsonConvertable;
import com.soldelin.core.frontend.payment.json.PaymentJsonField;

import java.util.ArrayList;
import java.util.List;

/**
 * Container class for the products received from a provider.
 */
public class PaymentProductList implements IJsonConvertable {

    @PaymentJsonField
    public List<PaymentProduct> ProductList = new ArrayList<>();
}
