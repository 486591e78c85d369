/*
 * Carries an error code, a message and an optional purchase to the game, which receives it as
 * JSON.
 */
package com.soldelin.core.frontend.payment.data;

import com.soldelin.core.frontend.payment.enums.ErrorCodes;
import com.soldelin.core.frontend.payment.json.IJsonConvertable;
import com.soldelin.core.frontend.payment.json.PaymentJsonField;

/**
 * Container class for an error reported to the game.
 */
public class PaymentError implements IJsonConvertable {

    @PaymentJsonField
    public ErrorCodes ErrorCode;
    @PaymentJsonField
    public String Message;
    /**
     * The purchase the error is about, where there is one
     */
    @PaymentJsonField
    public PaymentPurchase Purchase;

    /**
     * Purchase stays null here; reportError sets it afterwards from whatever purchase it was
     * given.
     */
    public PaymentError(ErrorCodes errorCode, String message) {
        ErrorCode = errorCode;
        Message = message;
    }
}
