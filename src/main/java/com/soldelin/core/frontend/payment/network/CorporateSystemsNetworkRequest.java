/*
 * Sends JSON requests to the backend at a fixed base URL and reports results through
 * ICorporateSystemsNetworkRequestCallback. Each public method picks a path and an HTTP method and
 * hands off to RequestWithResponse, which runs the call on a new thread. The call returns at once,
 * and the callbacks run on that thread, not the caller's. Status 200 to 399 goes to execute with
 * the body, other codes go to onUnexpectedResponseCode with the error body, and I/O failures go to
 * onIoException. Subclasses can replace RequestWithResponse and reuse ProcessOutput and GetBody.
 */
package com.soldelin.core.frontend.payment.network;

import android.os.Build;
import android.util.Log;

import com.soldelin.core.frontend.payment.data.PaymentPurchase;
import com.soldelin.core.frontend.payment.log.PayLog;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Class that wraps all necessary network calls to the backend.
 */
public class CorporateSystemsNetworkRequest {

    /**
     * Every endpoint path is appended directly to this, e.g. a base ending in /v1 plus
     * /api/sessions gives /v1/api/sessions.
     */
    protected final String mBaseurl;

    protected final String TAG = CorporateSystemsNetworkRequest.class.getSimpleName();

    public CorporateSystemsNetworkRequest(String baseurl) {
        mBaseurl = baseurl;
    }

    public void RequestSession(JSONObject data, HashMap<String, String> connectionData, final ICorporateSystemsNetworkRequestCallback callback) {

        RequestWithResponse(data, "/api/sessions", connectionData, "POST", callback);
    }

    public void SendReceipt(JSONObject data, HashMap<String, String> connectionData, String paymentProvider, final ICorporateSystemsNetworkRequestCallback
            callback) {

        RequestWithResponse(data, "/provider/notifications/" + paymentProvider, connectionData, "POST", callback);
    }

    public void CancelSession(JSONObject data, HashMap<String, String> connectionData, PaymentPurchase purchase, final ICorporateSystemsNetworkRequestCallback
            callback) {

        // purchase and its Session must be non-null; the session id becomes the last path segment.
        RequestWithResponse(data, "/api/sessions/" + purchase.Session.SessionId, connectionData, "PUT", callback);
    }

    /**
     * Passing an empty JSONObject makes RequestWithResponse send this GET without a body.
     */
    public void GetSession(HashMap<String, String> connectionData, PaymentPurchase purchase, final ICorporateSystemsNetworkRequestCallback callback) {

        RequestWithResponse(new JSONObject(), "/api/sessions/" + purchase.Session.SessionId, connectionData, "GET", callback);
    }

    public void Post(JSONObject data, String urlExtension, final ICorporateSystemsNetworkRequestCallback callback) {

        PayLog.v(TAG, "generic post call for endpoint " + urlExtension + " with json " + data.toString());
        // Unlike the other endpoints, this builds its own JSON headers, so callers pass none.
        HashMap<String, String> connectionData = new HashMap<String, String>();
        connectionData.put("Content-Type", "application/json");
        connectionData.put("Accept", "application/json");
        RequestWithResponse(data, urlExtension, connectionData, "POST", callback);
    }

    public void Get(String urlExtension, HashMap<String, String> connectionData, final ICorporateSystemsNetworkRequestCallback callback) {

        RequestWithResponse(new JSONObject(), urlExtension, connectionData, "GET", callback);
    }

    protected void RequestWithResponse(final JSONObject data, final String urlExtension, final HashMap<String, String> connectionData, final String method, final
            ICorporateSystemsNetworkRequestCallback callback) {

        new Thread(new Runnable() {

            @Override
            public void run() {

                HttpsURLConnection urlConnection = null;
                try {

                    boolean hasBody = false;

                    // Any non-empty object is sent as the body; an empty one such as {} sends none
                    // and leaves output disabled.
                    if (data.length() > 0) {
                        hasBody = true;
                    }

                    URL url = new URL(mBaseurl + urlExtension);

                    PayLog.v(TAG, "HTTP call to url " + url.toString() + " with data " + data.toString() + " and headers " + connectionData.toString() + " and " +
                            "body " + hasBody);

                    // The cast requires an https base URL; an http URL would fail here with
                    // ClassCastException, which the IOException handler does not catch.
                    urlConnection = (HttpsURLConnection) url.openConnection();
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(hasBody);

                    // Below API level 20 a custom socket factory is installed; if creating it
                    // fails, the error is only logged and the default factory stays in place.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {

                        try {

                            PayLog.d(TAG, "setting custom ssl socket factory for older Android API levels to support TLS 1.1");
                            urlConnection.setSSLSocketFactory(new CustomSslFactoryForOldApiLevel());
                        } catch (KeyManagementException e) {
                            PayLog.e(TAG, "key management exception while setting ssl socket factory for older android API versions; " + e.getMessage());
                        } catch (NoSuchAlgorithmException e) {
                            PayLog.e(TAG, "no such algorithm exception while  setting ssl socket factory for older android API versions; " + e.getMessage());
                        }
                    }

                    // Headers and the method must be set before connect, because the connection no
                    // longer accepts them afterwards.
                    for (Map.Entry<String, String> entry : connectionData.entrySet()) {
                        urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
                    }

                    urlConnection.setRequestMethod(method);
                    urlConnection.connect();

                    if (hasBody) {

                        DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());

                        // The body is encoded as UTF-8 whatever charset the headers name.
                        wr.write(data.toString().getBytes("UTF-8"));
                        wr.flush();
                        wr.close();
                    }

                    final int responseCode = urlConnection.getResponseCode();
                    Log.d(TAG, "response code " + responseCode + " for call to " + urlExtension);

                    // Redirect codes 300 to 399 count as success and are read from the input
                    // stream.
                    if (responseCode >= 200 && responseCode < 400) {
                        ProcessOutput(urlConnection, callback);
                    }else {
                        final String errorString = GetBody(urlConnection, true);
                        callback.onUnexpectedResponseCode(responseCode, errorString);
                    }

                } catch (IOException ioe) {

                    PayLog.e(TAG, "IO exception " + ioe.getLocalizedMessage() + "\n" + ioe.getStackTrace() + "\n" + ioe.toString() + "\n" + ioe.getMessage() +
                            "\n" + ioe.getCause());
                    callback.onIoException(ioe.getLocalizedMessage());

                }finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * Protected, so a subclass can override how the success body reaches the callback.
     */
    protected void ProcessOutput(HttpURLConnection urlConnection, final ICorporateSystemsNetworkRequestCallback callback) throws IOException {

        callback.execute(GetBody(urlConnection, false));
    }

    protected String GetBody(HttpURLConnection urlConnection, boolean error) throws IOException {

        InputStream in;

        if (!error) {
            in = urlConnection.getInputStream();
        }else {
            in = urlConnection.getErrorStream();
        }

        // the error stream is null when the server sent no body
        if (in == null) {
            return "";
        }

        BufferedReader reader = new BufferedReader(new InputStreamReader(in));

        String current;
        StringBuilder body = new StringBuilder();

        // readLine drops line endings and a newline is appended after each line, so a body of {}
        // arrives as {}\n; bytes are decoded with the platform default charset.
        while ((current = reader.readLine()) != null) {
            body.append(current);
            body.append('\n');
        }
        in.close();

        PayLog.d(TAG, "processed response; is error: " + error + "\nresponse from Server: " + body.toString());
        return body.toString();
    }
}
