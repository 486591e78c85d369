/*
 * Product type strings passed to the Play billing calls through toString().
 */
package com.soldelin.core.frontend.payment.provider.google;

public enum GoogleProductType
{
    inapp,
    subs
}
