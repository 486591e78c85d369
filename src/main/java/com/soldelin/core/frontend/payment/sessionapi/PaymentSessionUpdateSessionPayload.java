/*
 * Every instance carries the same single JSON field, status, with the value cancel, already set
 * when construction ends.
 */
package com.soldelin.core.frontend.payment.sessionapi;

import com.soldelin.core.frontend.payment.data.PaymentPurchase;
import com.soldelin.core.frontend.payment.json.IJsonConvertable;
import com.soldelin.core.frontend.payment.json.PaymentJsonField;

/**
 * Body of the request that marks the session of a purchase as cancelled.
 */
public class PaymentSessionUpdateSessionPayload implements IJsonConvertable {

    /**
     * The new status of the session, read back by getSession
     */
    @PaymentJsonField
    public String status = "cancel";

    public PaymentSessionUpdateSessionPayload(PaymentPurchase purchase) {
    }
}
