/*
 * Connects the app's payment layer to the Google Play billing service. connect binds a
 * GoogleServiceConnection, and once it is bound, support for in-app items and subscriptions is
 * checked before onConnected is sent. Product, pending-purchase and history queries go through
 * request services that call back into this class, which turns the returned bundles and JSON
 * strings into PaymentProductList and PaymentPurchase objects and passes them to
 * IPaymentProviderCallbacks. A purchase is kept in mCurrentPurchase while ActivityResultReceiver
 * is launched, the native dialog opens when that activity reports ready, and consume then
 * completes non-subscription purchases. Most nonzero store response codes become callback errors
 * through handleGoogleResponseErrorCodes.
 */
package com.soldelin.core.frontend.payment.provider.google;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.soldelin.core.frontend.payment.activities.ActivityResultReceiver;
import com.soldelin.core.frontend.payment.activities.PaymentActivityProxy;
import com.soldelin.core.frontend.payment.data.PaymentError;
import com.soldelin.core.frontend.payment.data.PaymentProduct;
import com.soldelin.core.frontend.payment.data.PaymentProductList;
import com.soldelin.core.frontend.payment.data.PaymentProductType;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;
import com.soldelin.core.frontend.payment.data.PaymentSession;
import com.soldelin.core.frontend.payment.data.ProviderReceipt;
import com.soldelin.core.frontend.payment.enums.ErrorCodes;
import com.soldelin.core.frontend.payment.enums.PaymentEnvironment;
import com.soldelin.core.frontend.payment.log.PayLog;
import com.soldelin.core.frontend.payment.provider.IPaymentProviderCallbacks;
import com.soldelin.core.frontend.payment.provider.ProviderBase;
import com.soldelin.core.frontend.payment.provider.google.billingsupported.BillingSupportedRequestService;
import com.soldelin.core.frontend.payment.provider.google.billingsupported.BillingSupportedResponse;
import com.soldelin.core.frontend.payment.provider.google.billingsupported.IProviderGoogleBillingSupportedCallbacks;
import com.soldelin.core.frontend.payment.provider.google.pendingpurchases.IProviderGooglePendingPurchaseCallbacks;
import com.soldelin.core.frontend.payment.provider.google.pendingpurchases.PendingPurchasesRequestService;
import com.soldelin.core.frontend.payment.provider.google.products.IProviderGoogleProductCallbacks;
import com.soldelin.core.frontend.payment.provider.google.products.ProductRequestService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives service, product, billing-support and pending-purchase callbacks on this one object, so
 * every asynchronous answer comes back here and works on the same fields.
 */
public class ProviderGoogle extends ProviderBase implements IProviderGoogleCallbacks, IProviderGoogleProductCallbacks, IProviderGoogleBillingSupportedCallbacks, IProviderGooglePendingPurchaseCallbacks
{
	private final String TAG = ProviderGoogle.class.getSimpleName();
	/**
	 * Bundle key for the store's integer result code, where 0 means success.
	 */
	private static final String RESPONSE_CODE = "RESPONSE_CODE";


	/**
	 * Created in connect and set to null in disconnect; the null checks in the public entry points
	 * report an error instead of using a missing service.
	 */
	private GoogleServiceConnection mGoogleService;
	/**
	 * Extra parameters for InitiatePurchase, chosen by the purchase overload before the activity
	 * starts and read later in onPaymentActivityReady: Bundle.EMPTY for a plain buy, or a bundle
	 * holding "skusToReplace".
	 */
	private Bundle mPurchaseBundle;

	/**
	 * The single purchase being tracked. purchaseInternal and consume overwrite it, a successful
	 * result replaces it with the parsed copy, and a cancel clears it, so only one flow can be
	 * followed at a time.
	 */
	private PaymentPurchase mCurrentPurchase;
	/**
	 * Last product list returned by the store; isSubscription reads it, so a product request must
	 * have succeeded before purchase or consume.
	 */
	private PaymentProductList mCurrentRequestedProductSet;

	private boolean mIsConnected;
	/**
	 * True from the moment the native dialog is opened until its result arrives, so a destroy of
	 * the payment activity in between can be told apart from one after the result.
	 */
	private boolean mIsInNativeDialog;

	public ProviderGoogle(Activity mainActivity, IPaymentProviderCallbacks callbacks)
	{
		super(mainActivity, callbacks);
	}

	/**
	 * Packs the raw purchase JSON under "data" and its signature under "signature". If a put
	 * fails, the trace is printed and the object is returned with whatever was already added.
	 */
	@Override
	public JSONObject getSendReceiptPayload(PaymentPurchase purchase)
	{
		JSONObject obj = new JSONObject();

		try
		{
			obj.put("data", purchase.ProviderReceipt.PlainData);
			obj.put("signature", purchase.ProviderReceipt.Signature);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return obj;
	}

	/**
	 * The connection receives this provider as its callback target, and setup continues in
	 * onGoogleServiceConnected.
	 */
	@Override
	public void connect()
	{
		PayLog.v(TAG, "connecting to google provider for android");

		mGoogleService = new GoogleServiceConnection(this);
		mGoogleService.bindServiceToActivity(mMainActivity);
	}

	/**
	 * Asks in one request whether subscriptions and in-app items are supported; the answer arrives
	 * in ifBillingIsSupportedResponse.
	 */
	@Override
	public void onGoogleServiceConnected(IBinder binder)
	{
		PayLog.v(TAG, "on service connected; service null " + String.valueOf(mGoogleService == null) + " activity null " + String.valueOf(mMainActivity == null));

		new BillingSupportedRequestService(mGoogleService, mMainActivity.getPackageName())
			.addCallback(this)
			.addRequest(GoogleProductType.subs)
			.addRequest(GoogleProductType.inapp)
			.execute();
	}

	/**
	 * Clearing the service makes later requests take the null-service error branch; onDisconnected
	 * is sent here directly as well as from onGoogleServiceDisconnected.
	 */
	@Override
	public void disconnect()
	{
		PayLog.v(TAG, "disconnect from provider");

		mGoogleService.unbindServiceFromActivity(mMainActivity);
		mGoogleService = null;
		mCallbacks.onDisconnected();
	}

	@Override
	public void onGoogleServiceDisconnected()
	{
		PayLog.v(TAG, "on service disconnected");

		mCallbacks.onDisconnected();
	}

	/**
	 * Only the in-app code decides the connection. A nonzero subscriptions code is only logged,
	 * while a nonzero in-app code such as 3 is mapped to PaymentProviderApiError and onConnected
	 * is never sent.
	 */
	@Override
	public void ifBillingIsSupportedResponse(BillingSupportedResponse response)
	{
		if (response.SubscriptionsSupportedResponseCode != 0)
		{
			PayLog.e(TAG, "user, account or device does not support subscriptions; google error code " + response);
		}
		else
		{
			PayLog.v(TAG, "billing for subscriptions is supported");
		}

		if (response.InAppSupportedResponseCode == 0)
		{
			PayLog.v(TAG, "billing for inapp items is supported");

			mIsConnected = true;
			mCallbacks.onConnected();
		}
		else
		{
			PayLog.v(TAG, "no successful response for is billing supported request, handling response code now");
			handleGoogleResponseErrorCodes(response.InAppSupportedResponseCode);
		}
	}

	/**
	 * The same id list is queried both as inapp and as subs, so an id is found under whichever
	 * type the store knows it as; the result comes back in productsRequestedSuccessfully or
	 * productsRequestError.
	 */
	@Override
	public void requestProducts(List<String> productList)
	{
		// Each entry point checks the activity first and then the service, and it reports
		// PaymentUnknownError with an empty PaymentPurchase rather than going on.
		if (mMainActivity == null)
		{
			PayLog.e(TAG, "main activity is null");
			mCallbacks.onPaymentProviderError
					(
							ErrorCodes.PaymentUnknownError,
							"not able to create payment fragment due to main activity null",
							new PaymentPurchase()
					);

			return;
		}

		if (mGoogleService == null)
		{
			PayLog.e(TAG, "google service is null");
			mCallbacks.onPaymentProviderError
					(
							ErrorCodes.PaymentUnknownError,
							"not able to create payment fragment due to google service null",
							new PaymentPurchase()
					);

			return;
		}

		new ProductRequestService(mGoogleService, mMainActivity.getPackageName())
				.addCallback(this)
				.addRequest(productList, GoogleProductType.inapp)
				.addRequest(productList, GoogleProductType.subs)
				.execute();
	}

	@Override
	public void productsRequestedSuccessfully(PaymentProductList products)
	{
		PayLog.v(TAG, "products requested successfully! " + products.ProductList.size());

		// Kept so that isSubscription can later pick the product type for purchase and consume.
		mCurrentRequestedProductSet = products;
		mCallbacks.onProductsRequestedSuccessfully(products);
	}

	@Override
	public void productsRequestError(ErrorCodes errorCode, String errorMessage)
	{
		mCallbacks.onPaymentProviderError(errorCode, errorMessage, new PaymentPurchase());
	}

	/**
	 * Only owned in-app items are requested here; subscriptions are not queried.
	 */
	@Override
	public void requestPendingPurchases(boolean removeFromPurchases)
	{
		if (mMainActivity == null)
		{
			PayLog.e(TAG, "main activity is null");
			mCallbacks.onPaymentProviderError
			(
					ErrorCodes.PaymentUnknownError,
					"not able to create payment fragment due to main activity null",
			        new PaymentPurchase()
			);

			return;
		}

		if (mGoogleService == null)
		{
			PayLog.e(TAG, "google service is null");
			mCallbacks.onPaymentProviderError
					(
							ErrorCodes.PaymentUnknownError,
							"not able to create payment fragment due to google service null",
							new PaymentPurchase()
					);

			return;
		}

		PayLog.v(TAG, "requesting pending purchases for product");

		new PendingPurchasesRequestService(mGoogleService, mMainActivity.getPackageName())
			.addCallback(this)
			.addRequest(GoogleProductType.inapp)
			.execute();
	}

	/**
	 * Collects all owned purchases from every returned bundle and sends them in one callback. A
	 * single bundle with a nonzero code stops the whole batch. For example, if the first bundle
	 * yields two purchases and the second has code 6, PaymentProviderGeneralError and
	 * onPendingPurchasesRequestFailed are sent and the two purchases are dropped.
	 */
	@Override
	public void onRequestPendingPurchasesReturnedOwnedProducts(List<Bundle> returnedPurchases)
	{
		List<PaymentPurchase> pendingPurchases = new ArrayList<PaymentPurchase>();

		//normally, we will have only one bundle in here since we only requested
		//pending payments for inapps
		//keep it like this in case they send us multiple bundles per request
		for (Bundle bundle : returnedPurchases)
		{
			// A missing or non-integer code comes back as 6, so a broken bundle also aborts the
			// batch.
			int responseCode = getResponseCodeFromBundle(bundle);

			if (responseCode != 0)
			{
				handleGoogleResponseErrorCodes(responseCode);
				PaymentError error = new PaymentError(ErrorCodes.PaymentUnknownError, "pending purchase requesting failed with google response code of " + responseCode);
				mCallbacks.onPendingPurchasesRequestFailed(error);
				return;
			}

			if (bundle != null)
			{
				ArrayList<String>  purchaseDataList = bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String>  signatureList = bundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

				PayLog.v(TAG, "found " + purchaseDataList.size() + " pending payments");

				// Entry i of the data list is paired with entry i of the signature list, so both
				// lists must be the same length and in the same order.
				for (int i = 0; i < purchaseDataList.size(); ++i)
                {
                    PaymentPurchase pendingPurchase = convertPendingPurchaseDataToPurchase(purchaseDataList.get(i), signatureList.get(i));
                    
                    PayLog.v(TAG, "finished converting pending purchase; adding to pending purchases list " + pendingPurchase);
                    
                    pendingPurchases.add(pendingPurchase);
				}
			}
		}

		mCallbacks.onPendingPurchasesRequestedSuccessfully(pendingPurchases);
	}

	/**
	 * Looks through the owned purchases for the product of mCurrentPurchase and consumes each
	 * match. mCurrentPurchase must be set and must carry Product and ProviderReceipt. When the
	 * store's token differs, it is copied in first, so consume sends the token the store holds;
	 * for example, a current token "t1" and a history token "t2" lead to consuming with "t2".
	 */
	@Override
	public void onRequestProductHistoryReturnedProduct(Bundle bundle)
	{
		int responseCode = getResponseCodeFromBundle(bundle);

		if (responseCode == 0)
		{
			try
			{
				if (bundle != null)
				{
					ArrayList<String> purchaseDataList = bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

					//find out if the item being purchased is already in history -> consume
					PayLog.v(TAG, "found " + purchaseDataList.size() + " purchases with history");

					for (int i = 0; i < purchaseDataList.size(); ++i)
					{
						JSONObject jsonPurchase = new JSONObject(purchaseDataList.get(i));
						PayLog.v(TAG, "received purchase from history " + jsonPurchase.toString());

						//check if purchase is the duplicate we're looking for
						if (jsonPurchase.getString("productId").equals(mCurrentPurchase.Product.ProductIdentifier))
						{
							PayLog.v(TAG, "found purchase matching current purchase");

							//if the purchase token is equal to the token of our current purchase -> duplicate
							if (jsonPurchase.getString("purchaseToken").equals(mCurrentPurchase.ProviderReceipt.Token))
							{
								PayLog.v(TAG, "token between current purchase and found purchase matching; consuming");
								consume(mCurrentPurchase);
							}
							else
							{
								//if the token is not equal, set the token of our current purchase and consume
								PayLog.v(TAG, "setting token for current purchase");
								mCurrentPurchase.ProviderReceipt.Token = jsonPurchase.getString("purchaseToken");
								consume(mCurrentPurchase);
							}
						}
					}
				}
			}
			catch(JSONException ex)
			{
				PayLog.e(TAG, "error parsing bundle json");
			}
		}
		else
		{
			handleGoogleResponseErrorCodes(responseCode);
		}
	}

	/**
	 * Passing null makes updatePurchaseWithProviderInfo build a new purchase, with the product
	 * taken from "productId" and the session taken from the developer payload.
	 */
	private PaymentPurchase convertPendingPurchaseDataToPurchase(String purchaseData, String signature)
	{
		PayLog.v(TAG,  "purchase data " + purchaseData + " signature " + signature);

        return updatePurchaseWithProviderInfo(null, purchaseData, signature);
	}

	@Override
	public void purchase(PaymentPurchase purchase)
	{
		PayLog.v(TAG, "starting native purchase for product with id " + purchase.Product.ProductIdentifier);

		// Bundle.EMPTY resets any "skusToReplace" left from an earlier replacing purchase.
		mPurchaseBundle = Bundle.EMPTY;
		purchaseInternal(purchase);
	}

	@Override
	public void purchase(PaymentPurchase purchase, PaymentProduct oldProduct)
	{
		PayLog.v(TAG, "starting native purchase for product with id " + purchase.Product.ProductIdentifier + " in order to replace SKU");

		// The old product's id goes under "skusToReplace" so that the store swaps that product for
		// the new one.
		mPurchaseBundle = new Bundle();
		ArrayList<String> skusToReplace = new ArrayList<String>();
		skusToReplace.add(oldProduct.ProductIdentifier);
		mPurchaseBundle.putStringArrayList("skusToReplace", skusToReplace);

		purchaseInternal(purchase);
	}

	/**
	 * Only launches the helper activity; the dialog itself is opened later from
	 * onPaymentActivityReady with that activity. The purchase is stored before the activity check,
	 * so it stays tracked even when the error branch runs.
	 */
	private void purchaseInternal(PaymentPurchase purchase)
	{
		mCurrentPurchase = purchase;

		if (mMainActivity == null)
		{
			PayLog.e(TAG, "main activity is null");
			mCallbacks.onPaymentProviderError
			(
					ErrorCodes.PaymentUnknownError,
					"not able to create payment fragment due to main activity null",
					new PaymentPurchase()
			);

			return;
		}

		// Marks the proxy singleton as busy; onPaymentActivityDestroyed or onPurchaseResult resets
		// the flag.
		PaymentActivityProxy.getInstance().SetPurchaseInProgress(true);

		//start activity for in app purchase
		//the native dialog will pop up as soon as the activity is created
		Intent intent = new Intent(mMainActivity, ActivityResultReceiver.class);
		mMainActivity.startActivity(intent);
	}

	/**
	 * Linear search of the last requested product list. An id that is not in it, or is there as a
	 * non-subscription, counts as inapp.
	 */
	private boolean isSubscription(String productId)
	{
		for (PaymentProduct product : mCurrentRequestedProductSet.ProductList)
		{
			if (productId.equals(product.ProductIdentifier) && product.PaymentProductType == PaymentProductType.Subscription)
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Runs once the helper activity exists, and checks activity, service, purchase and a non-empty
	 * session token in that order before opening the dialog. The dialog is started on the activity
	 * handed in, and its result is expected in onPurchaseResult under
	 * GoogleServiceConnection.REQUEST_CODE.
	 */
	@Override
	public void onPaymentActivityReady(Activity activity)
	{
		PayLog.v(TAG, "on payment activity ready, starting purchase");

		if (mMainActivity == null)
		{
			PayLog.e(TAG, "main activity is null");
			mCallbacks.onPaymentProviderError
					(
							ErrorCodes.PaymentUnknownError,
							"not able to create payment fragment due to main activity null",
							new PaymentPurchase()
					);

			return;
		}

		if (mGoogleService == null)
		{
			PayLog.e(TAG, "google service is null");
			mCallbacks.onPaymentProviderError
					(
							ErrorCodes.PaymentUnknownError,
							"not able to create payment fragment due to google service null",
							new PaymentPurchase()
					);

			return;
		}

		if (mCurrentPurchase == null || mCurrentPurchase.Product == null)
		{
			PayLog.e(TAG, "cannot purchase without purchase informations. Did the purchase already happen?");
			mCallbacks.onPaymentProviderError
					(
							ErrorCodes.PaymentUnknownError,
							"not able to start purchase as purchase informations got lost",
							new PaymentPurchase()
					);

			return;
		}

		if (mCurrentPurchase.Session == null ||
				mCurrentPurchase.Session.Token == null ||
				mCurrentPurchase.Session.Token.isEmpty())
		{
			PayLog.e(TAG, "cannot purchase without session informations. Did the purchase already happen?");
			mCallbacks.onPaymentProviderError
					(
							ErrorCodes.PaymentUnknownError,
							"not able to start purchase as session informations got lost",
							new PaymentPurchase()
					);

			return;
		}

		PayLog.v(TAG, "going into native dialog");

		// Set before InitiatePurchase so that a destroy during the dialog is reported as a user
		// cancel.
		mIsInNativeDialog = true;

		GoogleProductType productType = GoogleProductType.inapp;

		if (isSubscription(mCurrentPurchase.Product.ProductIdentifier))
		{
			productType = GoogleProductType.subs;
		}

		mGoogleService.InitiatePurchase(mMainActivity.getPackageName(), mCurrentPurchase, activity, productType, mPurchaseBundle);
	}

	/**
	 * A destroy after the result arrived, which clears the flag, or one with no tracked purchase
	 * is ignored. Otherwise it counts as a cancel: the busy flag is reset and the purchase is
	 * dropped.
	 */
	@Override
	public void onPaymentActivityDestroyed()
	{
		PayLog.v(TAG, "payment activity destroyed");

		if (!mIsInNativeDialog || mCurrentPurchase == null)
		{
			return;
		}

		PaymentActivityProxy.getInstance().SetPurchaseInProgress(false);

		PayLog.v(TAG, "cancelling purchase through activity being destroyed");

		mIsInNativeDialog = false;

		mCallbacks.onPurchaseCancelledByUser(mCurrentPurchase);
		mCurrentPurchase = null;
	}

	@Override
	public void onPurchaseResult(int requestCode, int resultCode, Intent result)
	{
		// Cleared first so that a later destroy of the helper activity does not send a second
		// cancel.
		mIsInNativeDialog = false;

		PayLog.v(TAG, "back from native dialog");

		PayLog.v(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + result);

		// Results with any other request code are ignored.
		if (requestCode == GoogleServiceConnection.REQUEST_CODE)
		{
			PaymentActivityProxy.getInstance().SetPurchaseInProgress(false);

			// A null intent yields 6 and is therefore reported as PaymentProviderGeneralError; a
			// code of 1 ends in processCancelledPurchase.
			int responseCode = getResponseCodeFromIntent(result);

			if (responseCode == 0)
			{
				String purchaseData = result.getStringExtra("INAPP_PURCHASE_DATA");
				String signature = result.getStringExtra("INAPP_DATA_SIGNATURE");

				PayLog.v(TAG, "purchase activity responded with the right request code of 1001 in app billing response code is " + responseCode);

				processSuccessfulPurchase(purchaseData, signature);
			}
			else
			{
				handleGoogleResponseErrorCodes(responseCode);
			}
		}
	}

	/**
	 * Fills mCurrentPurchase in place with the parsed receipt and session. It does not consume the
	 * purchase; onPurchaseCompleted only follows a later consume. On a parse failure,
	 * PaymentJsonConvertingError is sent with the unchanged purchase.
	 */
	private void processSuccessfulPurchase(String purchaseData, String signature)
	{
		PayLog.v(TAG, "purchase successful with purchase data " + purchaseData);

		PaymentPurchase updatedPurchase = updatePurchaseWithProviderInfo(mCurrentPurchase, purchaseData, signature);

		if (updatedPurchase == null)
		{
			mCallbacks.onPaymentProviderError(ErrorCodes.PaymentJsonConvertingError, "failed to parse purchase data " + purchaseData, mCurrentPurchase);
			return;
		}

		mCurrentPurchase = updatedPurchase;
		mCallbacks.onProductPurchasedSuccessfully(mCurrentPurchase);
	}

	/**
	 * Reached through response code 1. When no purchase is tracked, the cancel is reported as an
	 * unknown error instead.
	 */
	private void processCancelledPurchase()
	{
		if (mCurrentPurchase != null)
		{
			PayLog.v(TAG, "user cancelled purchase!");

			mCallbacks.onPurchaseCancelledByUser(mCurrentPurchase);
			mCurrentPurchase = null;
		}
		else
		{
			mCallbacks.onPaymentProviderError(ErrorCodes.PaymentUnknownError, "unable to cancel purchase; no purchase present", new PaymentPurchase());
		}
	}

	/**
	 * Changes the given purchase in place, or builds a new one when it is null: the buy flow passes
	 * mCurrentPurchase, and each pending purchase starts from a new one. Product is only filled
	 * from "productId" when it is missing. The receipt is always rebuilt. A developer payload of
	 * {"sessionId":12,"token":"abc"} yields Session.SessionId 12 and Session.Token "abc". Returns
	 * null when any JSON read fails.
	 */
	private PaymentPurchase updatePurchaseWithProviderInfo(PaymentPurchase purchaseToUpdate, String purchaseData, String signature)
	{
		// A new object is used only when none is given; otherwise the caller's object is changed,
		// so references to mCurrentPurchase see the update.
		PaymentPurchase newPurchase = new PaymentPurchase();

		if (purchaseToUpdate != null)
		{
			newPurchase = purchaseToUpdate;
		}

		PayLog.v(TAG, "update purchase with provider informations " + purchaseData + " purchase " + newPurchase.toString());
		try
		{
			JSONObject purchase = new JSONObject(purchaseData);

			if (newPurchase.Product == null)
			{
				newPurchase.Product = new PaymentProduct();
				newPurchase.Product.ProductIdentifier = purchase.getString("productId");
			}

			ProviderReceipt providerReceipt = new ProviderReceipt();
			providerReceipt.PlainData = purchaseData;
			providerReceipt.TransactionId = purchase.getString("orderId");
			providerReceipt.Token = purchase.getString("purchaseToken");
			providerReceipt.PurchaseState = purchase.getInt("purchaseState");
			providerReceipt.Signature = signature;

			// The payload must itself be JSON with an int "sessionId" and a "token". A payload
			// that is not JSON makes the whole update return null, even after the receipt fields
			// were read.
			if (!purchase.isNull("developerPayload"))
			{
				providerReceipt.DeveloperPayload = purchase.getString("developerPayload");

				JSONObject developerPayload = new JSONObject(providerReceipt.DeveloperPayload);

				newPurchase.Session = new PaymentSession();
				newPurchase.Session.SessionId = developerPayload.getInt("sessionId");
				newPurchase.Session.Token = developerPayload.getString("token");
			}

			newPurchase.ProviderReceipt = providerReceipt;

			PayLog.v(TAG, "updated purchase with provider informations " + newPurchase.toString());

		}
		catch (JSONException ex)
		{
			PayLog.e(TAG, "error during parsing of purchase json " + ex.getMessage());
			return null;
		}

		return newPurchase;
	}

	/**
	 * Subscriptions are reported as completed at once and never consumed. Other purchases are
	 * stored as mCurrentPurchase so that onConsumeFinished knows which purchase to complete, and
	 * they are consumed by their receipt token.
	 */
	@Override
	public void consume(PaymentPurchase purchase)
	{
		PayLog.v(TAG, "consume for activity " + (mMainActivity == null ? null : mMainActivity.getPackageName()) + " and purchase " + purchase);

		if (mMainActivity == null)
		{
			PayLog.e(TAG, "main activity is null");
			mCallbacks.onPaymentProviderError
					(
							ErrorCodes.PaymentUnknownError,
							"not able to create payment fragment due to main activity null",
							new PaymentPurchase()
					);

			return;
		}

		if (mGoogleService == null)
		{
			PayLog.e(TAG, "google service is null");
			mCallbacks.onPaymentProviderError
					(
							ErrorCodes.PaymentUnknownError,
							"not able to create payment fragment due to google service null",
							new PaymentPurchase()
					);

			return;
		}

		if (isSubscription(purchase.Product.ProductIdentifier))
		{
			PayLog.v(TAG, "subscription received, will not be consumed.");
			mCallbacks.onPurchaseCompleted(purchase);
			return;
		}

		mCurrentPurchase = purchase;
		mGoogleService.consume(mMainActivity.getPackageName(), purchase.ProviderReceipt.Token);
	}

	/**
	 * Success completes mCurrentPurchase; any other code is mapped, for example 8 to
	 * PaymentProviderItemNotOwned.
	 */
	@Override
	public void onConsumeFinished(int response)
	{
		PayLog.v(TAG, "consume finished with result " + response);

		if (response == 0)
		{
			mCallbacks.onPurchaseCompleted(mCurrentPurchase);
		}
		else
		{
			handleGoogleResponseErrorCodes(response);
		}
	}

	@Override
	public void onGoogleServiceError(ErrorCodes errorCode, String errorMessage)
	{
		PayLog.v(TAG, "google service error");
		mCallbacks.onPaymentProviderError(errorCode, errorMessage, new PaymentPurchase());
	}

	@Override
	public void setEnvironment(PaymentEnvironment environment)
	{

	}

	@Override
	public String getProviderName()
	{
		return "google-play";
	}

	/**
	 * Maps store result codes 1 to 8 to ErrorCodes; any other value, such as 9, is sent as
	 * PaymentUnknownError with the code in the message. Errors carry an empty PaymentPurchase, not
	 * the current one. Code 1 is the only case that passes the tracked purchase on, as a cancel.
	 */
	@Override
	public void handleGoogleResponseErrorCodes(int responseCode)
	{
		if (responseCode == 1)
		{
			//usually this means that the user clicked cancel in the native dialog
			processCancelledPurchase();
		}
		else if (responseCode == 2)
		{
			mCallbacks.onPaymentProviderError(ErrorCodes.PaymentStoreNotReachableError, "network connection is down", new PaymentPurchase());
		}
		else if (responseCode == 3)
		{
			mCallbacks.onPaymentProviderError(ErrorCodes.PaymentProviderApiError, "billing API version is not supported for the type requested", new PaymentPurchase());
		}
		else if (responseCode == 4)
		{
			mCallbacks.onPaymentProviderError(ErrorCodes.PaymentProviderItemUnavailable, "requested product is not available for purchase", new PaymentPurchase());
		}
		else if (responseCode == 5)
		{
			mCallbacks.onPaymentProviderError(ErrorCodes.PaymentProviderDeveloperError, "invalid arguments provided to the API. This error can also indicate that the application was not correctly signed or properly set up for In-app Billing in Google Play, or does not have the necessary permissions in its manifest", new PaymentPurchase());
		}
		else if (responseCode == 6)
		{
			mCallbacks.onPaymentProviderError(ErrorCodes.PaymentProviderGeneralError, "fatal error during the API action", new PaymentPurchase());
		}
		else if (responseCode == 7)
		{
			mCallbacks.onPaymentProviderError(ErrorCodes.PaymentProviderItemAlreadyOwned, "failure to purchase since item is already owned", new PaymentPurchase());
			// Sent after the error. The history handler in this class later consumes an owned item
			// that matches mCurrentPurchase.
			mGoogleService.requestLatestPurchaseForId(mMainActivity.getPackageName(), GoogleProductType.inapp);
		}
		else if (responseCode == 8)
		{
			mCallbacks.onPaymentProviderError(ErrorCodes.PaymentProviderItemNotOwned, "failure to consume since item is not owned", new PaymentPurchase());
		}
		else
		{
			mCallbacks.onPaymentProviderError(ErrorCodes.PaymentUnknownError, "google provider returned an unknown response code: " + responseCode, new PaymentPurchase());
		}
	}

	/**
	 * A null bundle, a missing code or a non-integer value is reported, and 6 is returned so that
	 * callers take the failure path.
	 */
	private int getResponseCodeFromBundle(Bundle bundle)
	{
		if (bundle == null)
		{
			mCallbacks.onPaymentProviderError(ErrorCodes.PaymentUnknownError, "bundle null while trying to read response code", new PaymentPurchase());
			return 6;
		}

		// Read without a type so that a missing or wrongly typed value is noticed; getInt would
		// default to 0, which means success.
		Object rawResponse = bundle.get(RESPONSE_CODE);

		if (rawResponse == null)
		{
			mCallbacks.onPaymentProviderError(ErrorCodes.PaymentUnknownError, "response code null while trying to read it from bundle", new PaymentPurchase());
			return 6;
		}

		if (rawResponse instanceof Integer)
		{
			return (Integer)rawResponse;
		}
		else
		{
			mCallbacks.onPaymentProviderError(ErrorCodes.PaymentUnknownError, "error code not of type integer", new PaymentPurchase());
			return 6;
		}
	}

	/**
	 * A null intent returns 6 without a callback. Extras that are null go through the bundle path,
	 * which reports an error and also returns 6, so a caller that then maps 6 sends a second
	 * error.
	 */
	private int getResponseCodeFromIntent(Intent i)
	{
		if (i == null)
		{
			return 6;
		}

		Bundle bundle = i.getExtras();
		return getResponseCodeFromBundle(bundle);
	}
}
