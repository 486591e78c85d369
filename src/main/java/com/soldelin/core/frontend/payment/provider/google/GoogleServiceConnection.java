/*
 * Wraps the Play Store in-app billing AIDL service. bindServiceToActivity binds it with this
 * object as the ServiceConnection, and onServiceConnected stores the service interface before
 * telling the callbacks. Each remote request then runs on a new thread and reports through either
 * the callback passed with that call or the shared IProviderGoogleCallbacks.
 * ifBillingSupportedCheck has to run first, because it sets the static API version and the version
 * 6 flag that later calls read; until then sApiVersion is 0. Remote exceptions are logged, and
 * only the purchase path also finishes the activity.
 */
package com.soldelin.core.frontend.payment.provider.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;
import com.soldelin.core.frontend.payment.enums.ErrorCodes;
import com.soldelin.core.frontend.payment.log.PayLog;
import com.soldelin.core.frontend.payment.provider.google.billingsupported.IBillingSupportedCallbacks;
import com.soldelin.core.frontend.payment.provider.google.pendingpurchases.IPendingPurchaseCallbacks;
import com.soldelin.core.frontend.payment.provider.google.products.IProductCallbacks;

import java.util.ArrayList;
import java.util.List;

public class GoogleServiceConnection implements IProviderGoogle
{
    // Keys for the responses from InAppBillingService
    private static final String RESPONSE_CODE          = "RESPONSE_CODE";
    /**
     * Key under which the getBuyIntent result bundle carries the PendingIntent that opens the Play
     * purchase screen.
     */
    private static final String RESPONSE_BUY_INTENT    = "BUY_INTENT";

    // Billing response codes
    private static final int RESPONSE_OK = 0;

    private final String TAG = GoogleServiceConnection.class.getSimpleName();
    /**
     * Shared listener for connection events, purchase history, consume results and purchase
     * errors. The billing check, pending purchases and product requests report instead to the
     * callback passed with each call.
     */
    private IProviderGoogleCallbacks mCallbacks;
    /**
     * Request code given to startIntentSenderForResult, so the purchase activity can tell the Play
     * purchase result apart from its other results. It is public so receiving code can compare
     * against it.
     */
    public static  final   int              REQUEST_CODE   = 1001;
    /**
     * Null until onServiceConnected runs. Every request method dereferences it on its worker
     * thread, so binding must complete before any of them is called.
     */
    private               IInAppBillingService mService;
    /**
     * Static, so one value is shared by all instances. It stays 0 until ifBillingSupportedCheck
     * sets it to 6, 5 or 3, and every later remote call sends it as the API version.
     */
    private static        int                  sApiVersion;
    /**
     * Set only when the version 6 check returns OK; requestLatestPurchaseForId does nothing unless
     * it is true.
     */
    private               boolean              mIABv6Supported;

    public GoogleServiceConnection(IProviderGoogleCallbacks callbacks) {
        PayLog.v(TAG, "creating google service connection");
        this.mCallbacks = callbacks;
    }

    /**
     * Stores the service interface before notifying the callbacks, so requests started from
     * onGoogleServiceConnected already find mService set. The callbacks receive the raw binder,
     * not the wrapped interface.
     */
    @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            PayLog.v(TAG, "on service is connected");
            mService = IInAppBillingService.Stub.asInterface(service);
            mCallbacks.onGoogleServiceConnected(service);
        }

        /**
         * Only notifies the callbacks; mService keeps its last value, so unbindServiceFromActivity
         * still treats the connection as established.
         */
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            PayLog.v(TAG, "on service is disconnected");
            mCallbacks.onGoogleServiceDisconnected();
        }

    /**
     * The callback runs on the new worker thread, not on the caller's thread. On a RemoteException
     * it is never called and only a log entry is written.
     */
    @Override
    public void ifBillingSupportedCheck(final String packageName, final GoogleProductType googleProductType,
            final IBillingSupportedCallbacks callbacks)
    {
        PayLog.v(TAG, "check if billing is supported");
        Thread checkAsync = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // Versions are tried in the order 6, 5, 3. If version 3 also fails,
                        // sApiVersion is still 3 and the failing code goes to the callback
                        // unchanged.
                        int response = mService.isBillingSupported(6, packageName, googleProductType.toString());
                        // If we've successfully connected to Google Play and issued a billing supported v6
                        // request, remember this in a member variable.
                        if (response == RESPONSE_OK)
                        {
                            mIABv6Supported = true;
                            sApiVersion = 6;
                        }
                        else
                        { // fallback
                            // Reached when version 6 returns any non-OK code. For example, 6
                            // failing and 5 returning 0 leaves sApiVersion at 5, and the callback
                            // receives 0.
                            response = mService.isBillingSupported(5, packageName, googleProductType.toString());

                            if (response == RESPONSE_OK)
                            {
                                sApiVersion = 5;
                            }
                            else
                            {
                                response = mService.isBillingSupported(3, packageName, googleProductType.toString());
                                sApiVersion = 3;
                            }
                        }
                        PayLog.v(TAG, "is billing supported " + response + " in API version " + sApiVersion + " for product type "
                                + googleProductType.toString());
                        callbacks.ifBillingIsSupportedResponse(response);
                    }
                    catch (RemoteException e)
                    {
                        PayLog.e(TAG, "remote exception while checking if billing is supported; " + e.getMessage());
                    }
                }
            });
        checkAsync.start();
    }

    @Override
    public void bindServiceToActivity(Activity activity) {
        // Binds with an explicit package, since Android rejects implicit intents for bindService
        // on recent releases. Passing this as the ServiceConnection routes the connect and
        // disconnect events to this object.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        activity.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void unbindServiceFromActivity(Activity activity) {
        // mService is non-null only after onServiceConnected has run, so unbinding is skipped when
        // the connection never came up.
        if (mService != null)
        {
            activity.unbindService(this);
        }
    }

    /**
     * Fetches the items the user owns of the given type on a worker thread and hands the raw
     * bundle to the callback, which must parse it. Nothing is reported on a RemoteException.
     */
    @Override
    public void requestPendingPurchases(final String packageName, final GoogleProductType googleProductType,
            final IPendingPurchaseCallbacks callbacks)
    {
        Thread asyncRequestPendingPurchase = new Thread(new Runnable()
            {
                public void run()
                {
                    PayLog.v(TAG, "request pending purchase");
                    Bundle ownedItems;
                    try
                    {
                        // A null continuation token asks for the first page of owned items;
                        // further pages are not requested here.
                        ownedItems = mService.getPurchases(sApiVersion, packageName, googleProductType.toString(), null);
                        callbacks.onRequestPendingPurchasesReturnedOwnedProducts(ownedItems);

                    }
                    catch (RemoteException e)
                    {
                        PayLog.e(TAG, "remote exception on trying to get pending purchases " + e.getMessage());
                    }
                }
            });
        asyncRequestPendingPurchase.start();
    }

    /**
     * Reads purchase history through the version 6 getPurchaseHistory call and delivers the raw
     * bundle to the shared callbacks. When version 6 was not confirmed, the call only logs and no
     * callback fires.
     */
    @Override
    public void requestLatestPurchaseForId(final String packageName, final GoogleProductType googleProductType)
    {
        if (mIABv6Supported)
        {
            PayLog.v(TAG, "requesting purchase history");
            Thread asyncRequestProductHistory = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Bundle purchaseHistory;

                        try {
                            // A null continuation token and null extra parameters request the
                            // first page of history with default options.
                            purchaseHistory = mService.getPurchaseHistory(sApiVersion, packageName, googleProductType.toString(), null, null);
                            mCallbacks.onRequestProductHistoryReturnedProduct(purchaseHistory);
                        }
                        catch (RemoteException e)
                        {
                            PayLog.e(TAG, "remote exception on trying to get purchase history " + e.getMessage());
                        }
                    }
                });
            asyncRequestProductHistory.start();
        }
        else
        {
            PayLog.v(TAG, "iap api 6 is not supported; skipping get latest purchase step");
        }
    }

    /**
     * Runs getSkuDetails on a worker thread and passes the unparsed result bundle to the callback.
     * products must be non-null, since its size is logged before anything else.
     */
    @Override
    public void requestProducts(final List<String> products, final String packageName, final GoogleProductType googleProductType,
            final IProductCallbacks callbacks)
    {
        Thread asyncRequestProducts = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        PayLog.v(TAG, "starting with product request for products " + products + " and package name " + packageName
                                + " with a total of " + products.size() + " products");
                        Bundle querySkus = CreateQueryBundle(products);

                        Bundle skuDetails = mService.getSkuDetails(sApiVersion, packageName, googleProductType.toString(), querySkus);
                        callbacks.productsReceived(skuDetails);
                    }
                    catch (RemoteException e)
                    {
                        PayLog.e(TAG, "remote exception while trying to request products " + e.getMessage());
                    }
                }
            });
        asyncRequestProducts.start();
    }

    /**
     * Copies the identifiers into an ArrayList, the type putStringArrayList requires, under
     * ITEM_ID_LIST, the key getSkuDetails reads them from. An empty list yields an empty query.
     */
    private Bundle CreateQueryBundle(List<String> products)
    {
        ArrayList<String> skuList = new ArrayList<String>(products);
        PayLog.v(TAG, "created array list with products in size of " + skuList.size() + " : " + products);
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
        return querySkus;
    }

    /**
     * Asks Play for a buy intent carrying the session's developer payload and checks its response
     * code. If the code is OK, it launches the purchase screen from purchaseActivity, and the
     * outcome arrives as that activity's result under REQUEST_CODE. Failures before the launch go
     * to mCallbacks as error calls.
     */
    @Override
    public void InitiatePurchase(final String packageName, final PaymentPurchase purchase, final Activity purchaseActivity,
            final GoogleProductType googleProductType, final Bundle extraParams)
    {
        Thread asyncInitiatePurchase = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        PayLog.v(TAG, "creating buy intent bundle with following informations; package name " + packageName
                                + ", product identifier " + purchase.Product.ProductIdentifier + ", developer payload "
                                + purchase.Session.GetDeveloperPayload());
                        Bundle buyIntentBundle = mService.getBuyIntent(sApiVersion, packageName, purchase.Product.ProductIdentifier,
                                googleProductType.toString(), purchase.Session.GetDeveloperPayload());

                        mService.getBuyIntentExtraParams(sApiVersion, packageName, purchase.Product.ProductIdentifier,
                                googleProductType.toString(), purchase.Session.GetDeveloperPayload(), extraParams);
                        int response = getResponseCodeFromBundle(buyIntentBundle);

                        PayLog.v(TAG, "buy intent response code is " + response);
                        // Any non-OK code is passed on unchanged and no purchase screen is
                        // started. A null purchaseActivity or a missing PendingIntent is reported
                        // as PaymentUnknownError.
                        if (response != RESPONSE_OK)
                        {
                            mCallbacks.handleGoogleResponseErrorCodes(response);
                        }
                        else if (purchaseActivity != null)
                        {
                            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
                            if (pendingIntent != null)
                            {
                                startPurchaseIntent(purchaseActivity, pendingIntent);
                            }
                            else
                            {
                                mCallbacks.onGoogleServiceError(ErrorCodes.PaymentUnknownError, "pending intend for purchase null");
                            }
                        }
                        else
                        {
                            mCallbacks.onGoogleServiceError(ErrorCodes.PaymentUnknownError, "purchase activity null on buy");
                        }
                    }
                    catch (RemoteException e)
                    {
                        PayLog.e(TAG, "remote exception while trying to buy products for purchase " + purchase.toString() + " with message "
                                + e.getMessage());
                        // Closes the purchase activity because no purchase screen will follow; no
                        // callback is sent on this path.
                        purchaseActivity.finish();
                    }
                    catch (IntentSender.SendIntentException e)
                    {
                        PayLog.e(TAG, "exception while trying to send purchase intent to main activity for purchase " + purchase.toString()
                                + " " + e.getMessage());
                        purchaseActivity.finish();
                    }
                }
            });
        asyncInitiatePurchase.start();
    }

    /**
     * Consumes the purchase identified by token on a worker thread and forwards Play's raw
     * response code to onConsumeFinished. A RemoteException is only logged, so no completion
     * callback arrives in that case.
     */
    @Override
    public void consume(final String packageName, final String token)
    {
        Thread asyncConsume = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        PayLog.v(TAG, "try to consume package with name " + packageName + " and with token " + token + " for API VERSION "
                                + sApiVersion);
                        int responseCode = mService.consumePurchase(sApiVersion, packageName, token);
                        PayLog.v(TAG, "consume response " + responseCode);
                        mCallbacks.onConsumeFinished(responseCode);
                    }
                    catch (RemoteException e)
                    {
                        PayLog.e(TAG, "remote exception while trying to consume product with product id " + packageName + " with message "
                                + e.getMessage());
                    }
                }
            });
        asyncConsume.start();
    }

    /**
     * Launching through the activity makes the Play result return to that activity's
     * onActivityResult with REQUEST_CODE. The empty Intent adds no fill-in data, and the zero
     * flags leave the sender's defaults.
     */
    private void startPurchaseIntent(Activity activity, PendingIntent pendingIntent) throws IntentSender.SendIntentException
    {
        PayLog.v(TAG, "starting intent sender for result");
        activity.startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_CODE, new Intent(), 0, 0, 0);
    }

    /**
     * Normalises the code, which may be stored as an Integer or a Long. A Long 7 becomes the int
     * 7, a missing key counts as RESPONSE_OK, and any other type throws a RuntimeException.
     */
    @Override
    public int getResponseCodeFromBundle(Bundle bundle)
    {
        Object code = bundle.get(RESPONSE_CODE);
        if (code == null)
        {
            PayLog.v(TAG, "Bundle with null response code, assuming OK (known issue)");
            return RESPONSE_OK;
        }
        else if (code instanceof Integer)
        {
            return ((Integer) code).intValue();
        }
        else if (code instanceof Long)
        {
            return (int) ((Long) code).longValue();
        }
        else
        {
            PayLog.v(TAG, "Unexpected type for bundle response code.");
            PayLog.v(TAG, code.getClass().getName());
            throw new RuntimeException("Unexpected type for bundle response code: " + code.getClass().getName());
        }
    }
}
