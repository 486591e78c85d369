/*
 * Builds the session-creation body from the purchase's product identifier, the game's tracking id
 * and its custom data. The lowercase field names are the keys written to the JSON.
 */
package com.soldelin.core.frontend.payment.sessionapi;

import com.soldelin.core.frontend.payment.data.PaymentConfig;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;
import com.soldelin.core.frontend.payment.json.IJsonConvertable;
import com.soldelin.core.frontend.payment.json.PaymentJsonField;

/**
 * Body of the request that creates a wallet session. Field names are the wallet's json keys.
 */
public class PaymentSessionCreateSessionPayload implements IJsonConvertable {

    /**
     * The product to be bought
     */
    @PaymentJsonField
    public String productId;
    /**
     * The tracking id of the game
     */
    @PaymentJsonField
    public String customId;
    /**
     * The data the game attaches to the session
     */
    @PaymentJsonField
    public String customData;

    public PaymentSessionCreateSessionPayload(PaymentConfig config, PaymentPurchase purchase, String customId, String customData) {
        // Requires purchase.Product to be set, since the identifier is read from it; customId is
        // null when no tracking id was created.
        this.productId = purchase.Product.ProductIdentifier;
        this.customId = customId;
        this.customData = customData;
    }
}
