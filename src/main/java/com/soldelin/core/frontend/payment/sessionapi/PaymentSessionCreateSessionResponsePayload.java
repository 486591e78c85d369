/*
 * Reads the wallet's sessionId and token from its answer and copies them into a new PaymentSession
 * on each getSession call.
 */
package com.soldelin.core.frontend.payment.sessionapi;

import com.soldelin.core.frontend.payment.data.PaymentSession;
import com.soldelin.core.frontend.payment.json.IJsonConvertable;
import com.soldelin.core.frontend.payment.json.PaymentJsonField;

/**
 * The wallet's answer to creating a session. Field names are the wallet's json keys.
 */
public class PaymentSessionCreateSessionResponsePayload implements IJsonConvertable {

    @PaymentJsonField
    public int sessionId;
    @PaymentJsonField
    public String token;

    public PaymentSession getSession() {
        // Returns a fresh object on each call, so changes to one session do not reach this payload
        // or other sessions.
        PaymentSession session = new PaymentSession();
        session.SessionId = sessionId;
        session.Token = token;
        return session;
    }
}
