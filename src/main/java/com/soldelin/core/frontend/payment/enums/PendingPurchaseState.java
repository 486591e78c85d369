/*
 * Chooses how onSessionForPurchaseReceived resumes a pending purchase.
 */
package com.soldelin.core.frontend.payment.enums;

/**
 * Whether the receipt of a pending purchase still has to be sent to the wallet.
 */
public enum PendingPurchaseState {
    BEFORE_SENT_TO_WALLET,
    AFTER_SENT_TO_WALLET
}
