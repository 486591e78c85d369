/*
 * Holds the wallet's session id and token for a purchase, and builds the developer payload that
 * ties a store purchase back to its session.
 */
package com.soldelin.core.frontend.payment.data;

import com.soldelin.core.frontend.payment.json.IJsonConvertable;
import com.soldelin.core.frontend.payment.json.PaymentJsonField;

import org.json.JSONObject;

/**
 * Container class for a session of the wallet backend.
 */
public class PaymentSession implements IJsonConvertable {

    /**
     * Id of the session in the wallet
     */
    @PaymentJsonField
    public int SessionId;
    /**
     * Token that authorizes calls for this session
     */
    @PaymentJsonField
    public String Token;

    /**
     * The payload given to the store with a purchase, read back from the store's purchase data.
     */
    public String GetDeveloperPayload() {
        // For SessionId 7 and Token abc it returns {"sessionId":7,"token":"abc"}; the id goes in
        // as a bare number, and quote adds the token's quotes and escapes its content.
        return "{\"sessionId\":" + SessionId + ",\"token\":" + JSONObject.quote(Token) + "}";
    }

    @Override
    public String toString() {
        return "PaymentSession{" +
                "SessionId=" + SessionId +
                ", Token='" + Token + '\'' +
                '}';
    }
}
