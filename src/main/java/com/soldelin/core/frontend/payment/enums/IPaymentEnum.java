/*
 * Lets an enum convert to and from an int that need not equal its ordinal.
 */
package com.soldelin.core.frontend.payment.enums;

/**
 * An enum with an int value of its own, which CreateFromJson matches against the json.
 */
public interface IPaymentEnum {

    int getValue();

    IPaymentEnum valueOf(int i);
}
