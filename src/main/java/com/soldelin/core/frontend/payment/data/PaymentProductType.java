package com.soldelin.core.frontend.payment.data;

/**
 * type of product (used internally)
 */
public enum PaymentProductType {

    /**
     * If written by ConvertToJson, an enum becomes its ordinal, so the order here is the wire
     * value.
     */
    Consumable,
    Subscription
}
