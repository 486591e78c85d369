/*
 * Holds the product ids the game sends for a products request, parsed from JSON such as
 * {"ProductIds":["gems_100","vip_month"]}.
 */
package com.soldelin.core.frontend.payment.unity.data;

import com.soldelin.core.frontend.payment.json.IJsonConvertable;
import com.soldelin.core.frontend.payment.json.PaymentJsonField;

import java.util.List;

/**
 * Container class for the product ids the game asks for.
 */
public class PaymentProductIdList implements IJsonConvertable {

    /**
     * Declared as List, the only list type CreateFromJson reads
     */
    @PaymentJsonField
    public List<String> ProductIds;

    @Override
    public String toString() {
        return "PaymentProductIdList{" +
                "ProductIds=" + ProductIds +
                '}';
    }
}
