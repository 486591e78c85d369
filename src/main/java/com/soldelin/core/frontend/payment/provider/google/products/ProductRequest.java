package com.soldelin.core.frontend.payment.provider.google.products;

import com.soldelin.core.frontend.payment.provider.google.GoogleProductType;

import java.util.List;

/**
 * container class for a google play service product request
 *
 */
public class ProductRequest {

    /**
     * the requested product ids
     */
    public List<String> ProductIds;

    /**
     * the product type of the requested products as an enum
     */
    public GoogleProductType ProductType;

    /**
     * simple constructor setting fields.
     * @param productIds the products
     * @param productType product type of list
     */
    public ProductRequest(List<String> productIds, GoogleProductType productType){
        // The list is stored as passed, not copied. ProductType applies to every id in it.
        ProductIds = productIds;
        ProductType = productType;
    }

}
