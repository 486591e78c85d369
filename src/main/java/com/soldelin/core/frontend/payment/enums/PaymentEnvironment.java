/*
 * Maps each environment to a fixed int code and back; valueOf(int) looks the code up in a table
 * filled once when the enum class loads, and returns null for an unknown code such as 7.
 */
package com.soldelin.core.frontend.payment.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * Possible environments a client can be run in.
 */
public enum PaymentEnvironment implements IPaymentEnum{

    NONE(0),
    STAGING(1),
    PRODUCTION(2),
    LOCAL(3);

    private final int value;
    private static final Map<Integer, PaymentEnvironment> map = new HashMap<Integer, PaymentEnvironment>();

    static{
        for(PaymentEnvironment env : PaymentEnvironment.values()){
            map.put(env.value, env);
        }
    }

    private PaymentEnvironment(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public PaymentEnvironment valueOf(int i) {
        return map.get(i);
    }

}
