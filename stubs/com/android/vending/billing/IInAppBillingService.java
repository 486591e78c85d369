package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * Stand-in for the Play Store's in-app billing service interface, which the Play Store app serves
 * on a device. Written from the calls of GoogleServiceConnection: the service runs in this process,
 * so Stub.asInterface hands back the bound object itself.
 */
public interface IInAppBillingService {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams)
            throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams)
            throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {

        public static IInAppBillingService asInterface(IBinder binder) {
            // AIDL-generated asInterface wraps a remote binder in a proxy; this stub only casts,
            // so a binder not implementing the interface throws ClassCastException.
            return (IInAppBillingService) binder;
        }
    }
}
