/*
 * Stores the game's activity and the callback receiver in protected fields for subclasses; each
 * provider implements the IPaymentProvider methods itself.
 */
package com.soldelin.core.frontend.payment.provider;

import android.app.Activity;

/**
 * Holds what every payment provider needs: the game's activity and the callbacks to report to.
 */
public abstract class ProviderBase implements IPaymentProvider
{
    protected Activity mMainActivity;
    protected IPaymentProviderCallbacks mCallbacks;

    public ProviderBase(Activity mainActivity, IPaymentProviderCallbacks callbacks)
    {
        mMainActivity = mainActivity;
        mCallbacks = callbacks;
    }
}
