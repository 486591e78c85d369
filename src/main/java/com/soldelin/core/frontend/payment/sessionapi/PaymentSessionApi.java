/*
 * Wraps the backend session endpoints of the payment flow: it picks a backend by environment, then
 * creates, cancels and queries sessions and forwards store receipts. setEnvironment must run
 * first, because it stores the one network request object that every other call uses. Each call
 * sends an error callback instead of a request while that object is still null. Every request is
 * asynchronous, and results reach the caller only through IPaymentSessionApiCallbacks, with the
 * same PaymentPurchase handed back so replies can be matched to purchases. Calls other than
 * createSession authenticate with the token in purchase.Session, which createSession fills from
 * the server response.
 */
package com.soldelin.core.frontend.payment.sessionapi;

import com.soldelin.core.frontend.payment.data.PaymentConfig;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;
import com.soldelin.core.frontend.payment.enums.ErrorCodes;
import com.soldelin.core.frontend.payment.enums.PaymentEnvironment;
import com.soldelin.core.frontend.payment.enums.PendingPurchaseState;
import com.soldelin.core.frontend.payment.json.PaymentJsonConverter;
import com.soldelin.core.frontend.payment.log.PayLog;
import com.soldelin.core.frontend.payment.network.CorporateSystemsNetworkRequest;
import com.soldelin.core.frontend.payment.network.CorporateSystemsNetworkRequestLocal;
import com.soldelin.core.frontend.payment.network.ICorporateSystemsNetworkRequestCallback;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentSessionApi {

    private final String TAG = PaymentSessionApi.class.getSimpleName();

    private final String STAGING_URL = "https://staging.shop.example";
    private final String PRODUCTION_URL = "https://www.shop.example";
    /**
     * Base address for the LOCAL environment; the payment.local.url system property overrides the
     * built-in default, read once when the instance is initialised.
     */
    private final String LOCAL_TESTING = System.getProperty("payment.local.url", "http://172.17.114.59:8080");

    /**
     * Sent as the API-VERSION header on the create, receipt and get-session requests.
     */
    private static final String API_VERSION = "4.1.0";

    /**
     * Null until setEnvironment picks an environment; each request method checks it and reports an
     * error rather than sending.
     */
    private CorporateSystemsNetworkRequest mCorporateSystemsNetworkRequest;

    /**
     * Receives every success and error result, since no request method returns a value.
     */
    private final IPaymentSessionApiCallbacks mCallbacks;

    public PaymentSessionApi(IPaymentSessionApiCallbacks callbacks) {
        mCallbacks = callbacks;
    }

    /**
     * Replaces the request object on each call, so a switch affects only later requests. Any value
     * other than the three handled reports PaymentInvalidConfigurationError with no purchase and
     * keeps the request object set before.
     */
    public void setEnvironment(PaymentEnvironment environment) {
        PayLog.v(TAG, "setting payment environment to " + environment);
        switch (environment) {
        case STAGING:
            mCorporateSystemsNetworkRequest = new CorporateSystemsNetworkRequest(STAGING_URL);
            break;
        case PRODUCTION:
            mCorporateSystemsNetworkRequest = new CorporateSystemsNetworkRequest(PRODUCTION_URL);
            break;
        case LOCAL:
            mCorporateSystemsNetworkRequest = new CorporateSystemsNetworkRequestLocal(LOCAL_TESTING);
            break;
        default:
            mCallbacks.onSessionApiError(ErrorCodes.PaymentInvalidConfigurationError, "No or wrong payment environment set", null);
            break;
        }
    }

    /**
     * Posts config, purchase and custom fields as a form-encoded JSON payload. On success the
     * parsed session is stored on the purchase and onSessionCreated fires, after which the other
     * methods can use its token. HTTP and I/O failures both map to
     * PaymentWalletCreateSessionError.
     */
    public void createSession(PaymentConfig config, PaymentPurchase purchase, String customId, String customData) {
        PayLog.v(TAG, "create session");

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        headers.put("API-VERSION", API_VERSION);

        PaymentSessionCreateSessionPayload payload = new PaymentSessionCreateSessionPayload(config, purchase, customId, customData);

        JSONObject createSessionPayload = PaymentJsonConverter.ConvertToJson(payload);

        PayLog.v(TAG, "created payload for creating session " + createSessionPayload.toString());

        // Checked only after the payload is built, so conversion runs even when nothing will be
        // sent; the error carries the purchase so the caller can tie it back.
        if (mCorporateSystemsNetworkRequest == null) {
            mCallbacks.onSessionApiError(ErrorCodes.PaymentWalletCreateSessionError, "network request instance null; did you set the environment before?", purchase);
            return;
        }

        mCorporateSystemsNetworkRequest.RequestSession(createSessionPayload, headers, new ICorporateSystemsNetworkRequestCallback() {
            @Override
            public void execute(String response) {
                PaymentSessionCreateSessionResponsePayload payload = PaymentJsonConverter.CreateFromJson(PaymentSessionCreateSessionResponsePayload.class, response);
                // A null converter result counts as an unparseable body, and purchase.Session is
                // left as it was.
                if (payload == null) {
                    mCallbacks.onSessionApiError(ErrorCodes.PaymentJsonConvertingError, "failed to parse create session response", purchase);
                    return;
                }
                // Sets the session on the caller's own purchase object, so onSessionCreated
                // receives that same, now updated, instance.
                purchase.Session = payload.getSession();
                mCallbacks.onSessionCreated(purchase);
            }

            @Override
            public void onUnexpectedResponseCode(int responseCode, String message) {
                mCallbacks.onSessionApiError(ErrorCodes.PaymentWalletCreateSessionError, "session creation failed with http response code " + responseCode + " message: " + message, purchase);
            }

            @Override
            public void onIoException(String exception) {
                mCallbacks.onSessionApiError(ErrorCodes.PaymentWalletCreateSessionError, "session creation failed with io exception and message: " + exception, purchase);
            }
        });

    }

    /**
     * Tells the backend the purchase was cancelled. purchase.Session must already be set, because
     * its token is read before anything else. On success the response body is ignored and only
     * onSessionUpdatedWithCancel is signalled.
     */
    public void updateSessionFromCancel(final PaymentPurchase purchase) {
        PayLog.v(TAG, "update session");

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        headers.put("TOKEN", purchase.Session.Token);

        PaymentSessionUpdateSessionPayload payload = new PaymentSessionUpdateSessionPayload(purchase);

        JSONObject updateSessionFromCancelPayload = PaymentJsonConverter.ConvertToJson(payload);

        PayLog.v(TAG, "created payload for updating session " + updateSessionFromCancelPayload.toString());

        if (mCorporateSystemsNetworkRequest == null) {
            mCallbacks.onSessionApiError(ErrorCodes.PaymentWalletUpdateSessionError, "network request instance null; did you set the environment before?", purchase);
            return;
        }

        mCorporateSystemsNetworkRequest.CancelSession(updateSessionFromCancelPayload, headers, purchase, new ICorporateSystemsNetworkRequestCallback() {
            @Override
            public void execute(String response) {
                mCallbacks.onSessionUpdatedWithCancel(purchase);
            }

            @Override
            public void onUnexpectedResponseCode(int responseCode, String message) {
                mCallbacks.onSessionApiError(ErrorCodes.PaymentWalletUpdateSessionError, "updating session failed with http response code " + responseCode + " message: " + message,
                        purchase);
            }

            @Override
            public void onIoException(String exception) {
                mCallbacks.onSessionApiError(ErrorCodes.PaymentWalletUpdateSessionError, "updating creation failed with io exception and message: " + exception, purchase);
            }
        });

    }

    /**
     * Forwards the provider payload unchanged under the given provider name, authenticated by the
     * session token. Every failure, including a missing environment, is reported as
     * PaymentWalletReceiptValidationError, and a successful response is only logged.
     */
    public void sendProviderReceipt(final PaymentPurchase purchase, String provider, JSONObject providerPayload) {
        PayLog.v(TAG, "prepare sending of provider receipt for provider " + provider + " and purchase " + purchase.toString() + " payload is " + providerPayload);

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        headers.put("API-VERSION", API_VERSION);
        headers.put("TOKEN", purchase.Session.Token);

        if (mCorporateSystemsNetworkRequest == null) {
            PayLog.v(TAG, "corporate systems network request null");
            mCallbacks.onSessionApiError(ErrorCodes.PaymentWalletReceiptValidationError, "network request instance null; did you set the environment before?", purchase);
            return;
        }

        mCorporateSystemsNetworkRequest.SendReceipt(providerPayload, headers, provider, new ICorporateSystemsNetworkRequestCallback() {
            @Override
            public void execute(String response) {
                PayLog.d(TAG, "provider receipt send response: " + response);
                mCallbacks.onProviderReceiptSent(purchase);
            }

            @Override
            public void onUnexpectedResponseCode(int responseCode, String message) {
                PayLog.v(TAG, "unexpected response on sending provider receipt");
                mCallbacks.onSessionApiError(ErrorCodes.PaymentWalletReceiptValidationError, "sending provider receipt failed with response code " + responseCode + " message: " + message,
                        purchase);
            }

            @Override
            public void onIoException(String exception) {
                mCallbacks.onSessionApiError(ErrorCodes.PaymentWalletReceiptValidationError, "sending provider receipt failed with io exception and message: " + exception, purchase);
            }
        });
    }

    /**
     * Fetches the server-side state of the purchase's session and maps it onto
     * purchase.PendingState before calling onSessionForPurchaseReceived.
     */
    public void getSession(final PaymentPurchase purchase) {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        headers.put("API-VERSION", API_VERSION);
        headers.put("TOKEN", purchase.Session.Token);

        if (mCorporateSystemsNetworkRequest == null) {
            mCallbacks.onSessionApiError(ErrorCodes.PaymentWalletGetSessionError, "network request instance null; did you set the environment before?", purchase);
            return;
        }

        mCorporateSystemsNetworkRequest.GetSession(headers, purchase, new ICorporateSystemsNetworkRequestCallback() {
            @Override
            public void execute(String response) {
                PayLog.v(TAG, "get session response " + response);

                try {
                    JSONObject result = new JSONObject(response);
                    // A missing status key throws JSONException and takes the error path, so no
                    // received callback is sent.
                    String status = result.getString("status");

                    //take the product identifier from the session if the purchase has none
                    if (purchase.Product.ProductIdentifier == null || purchase.Product.ProductIdentifier.equals("")) {
                        // If the purchase has no identifier and the body lacks productId,
                        // getString throws and the whole response is treated as a parse error.
                        purchase.Product.ProductIdentifier = result.getString("productId");
                    }

                    // Example: "done" marks the purchase as already sent to the wallet, while
                    // "open" and "cancel" both mark it as not yet sent. Any other status leaves
                    // PendingState unchanged and still reaches the received callback.
                    if (status.equals("done")) {
                        purchase.PendingState = PendingPurchaseState.AFTER_SENT_TO_WALLET;
                    } else if (status.equals("open")) {
                        purchase.PendingState = PendingPurchaseState.BEFORE_SENT_TO_WALLET;
                    } else if (status.equals("cancel")) {
                        PayLog.v(TAG, "cancel tracked, will be treated as before sent to wallet");
                        purchase.PendingState = PendingPurchaseState.BEFORE_SENT_TO_WALLET;
                    }

                } catch (JSONException e) {
                    mCallbacks.onSessionApiError(ErrorCodes.PaymentJsonConvertingError, "failed to parse get session response", purchase);
                    return;
                }

                // Reached only when parsing succeeded; the purchase carries the new state and
                // possibly a filled product identifier.
                mCallbacks.onSessionForPurchaseReceived(purchase);
            }

            @Override
            public void onUnexpectedResponseCode(int responseCode, String message) {
                mCallbacks.onSessionApiError(ErrorCodes.PaymentWalletGetSessionError, "failed to get session with response code " + responseCode + " message: " + message, purchase);
            }

            @Override
            public void onIoException(String exception) {
                mCallbacks.onSessionApiError(ErrorCodes.PaymentWalletGetSessionError, "failed to get session with io exception and message: " + exception, purchase);
            }
        });
    }

}
