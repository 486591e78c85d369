/*
 * Enumerates every error code that PaymentService or a provider can hand to the game inside a
 * PaymentError.
 */
package com.soldelin.core.frontend.payment.enums;

/**
 * Errors reported to the game. ConvertToJson writes an enum as its ordinal, so the order here is
 * the wire value.
 */
public enum ErrorCodes {
    PaymentUnknownError,
    PaymentInvalidConfigurationError,
    PaymentJsonConvertingError,
    PaymentStoreNotReachableError,
    PaymentProviderApiError,
    PaymentProviderItemUnavailable,
    PaymentProviderDeveloperError,
    PaymentProviderGeneralError,
    PaymentProviderItemAlreadyOwned,
    PaymentProviderItemNotOwned,
    /**
     * Appending new codes at the end keeps every existing ordinal, and so every wire value,
     * unchanged.
     */
    PaymentWalletCreateSessionError,
    PaymentWalletUpdateSessionError,
    PaymentWalletReceiptValidationError,
    PaymentWalletGetSessionError
}
