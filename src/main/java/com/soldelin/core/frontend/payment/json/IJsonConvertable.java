package com.soldelin.core.frontend.payment.json;

/**
 * Marks the data classes that {@link PaymentJsonConverter} converts to json and back.
 */
public interface IJsonConvertable {
}
