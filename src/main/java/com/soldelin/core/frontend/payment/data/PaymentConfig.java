/*
 * Holds the settings that PaymentService.setConfiguration applies: one environment for both the
 * wallet API and the provider, and the custom data sent with each created session. Both fields are
 * null in a new instance.
 */
package com.soldelin.core.frontend.payment.data;

import com.soldelin.core.frontend.payment.enums.PaymentEnvironment;
import com.soldelin.core.frontend.payment.json.IJsonConvertable;
import com.soldelin.core.frontend.payment.json.PaymentJsonField;

/**
 * Configuration of the payment service, as sent by the game.
 */
public class PaymentConfig implements IJsonConvertable {

    /**
     * The backend environment to use
     */
    @PaymentJsonField
    public PaymentEnvironment Environment;
    /**
     * Data the game attaches to every wallet session it creates
     */
    @PaymentJsonField
    public String CustomData;

    @Override
    public String toString() {
        return "PaymentConfig{" +
                "Environment=" + Environment +
                ", CustomData='" + CustomData + '\'' +
                '}';
    }
}
