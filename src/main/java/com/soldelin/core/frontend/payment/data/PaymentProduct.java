package com.soldelin.core.frontend.payment.data;

import com.soldelin.core.frontend.payment.json.IJsonConvertable;
import com.soldelin.core.frontend.payment.json.PaymentJsonField;

/**
 * Container class for product data from backend.
 */
public class PaymentProduct implements IJsonConvertable {

    /**
     * Unique product identifier of this product
     */
    @PaymentJsonField
    public String ProductIdentifier;
    /**
     * Localized title of this product
     */
    @PaymentJsonField
    public String LocalizedTitle;
    /**
     * Localized description of this product
     */
    @PaymentJsonField
    public String Description;
    /**
     * Price of this product as integer in cents
     */
    @PaymentJsonField
    public int PriceInCents;
    /**
     * Price of this product localized as string representation
     */
    @PaymentJsonField
    public String LocalizedPrice;
    /**
     * Currency code
     */
    @PaymentJsonField
    public String CurrencyCode;
    /**
     * type can be consumable or subscription
     */
    public PaymentProductType PaymentProductType;

    public PaymentProduct(String productIdentifier) {
        ProductIdentifier = productIdentifier;
    }

    /**
     * CreateFromJson builds instances with Class.newInstance(), so this no-arg constructor must
     * stay.
     */
    public PaymentProduct(){};

    @Override
    public String toString() {
        return "PaymentProduct{" +
                "ProductIdentifier='" + ProductIdentifier + '\'' +
                ", LocalizedTitle='" + LocalizedTitle + '\'' +
                ", Description='" + Description + '\'' +
                ", PriceInCents=" + PriceInCents +
                ", LocalizedPrice='" + LocalizedPrice + '\'' +
                ", CurrencyCode='" + CurrencyCode + '\'' +
                ", PaymentProductType=" + PaymentProductType +
                '}';
    }
}
