/*
 * Talks to a backend over plain HTTP by overriding RequestWithResponse with a copy of the base
 * flow that opens an HttpURLConnection. Because of this, http base URLs work and no custom SSL
 * factory is installed. Callers use the inherited endpoint methods unchanged, and responses still
 * pass through the inherited ProcessOutput and GetBody to the same callback methods.
 */
package com.soldelin.core.frontend.payment.network;

import com.soldelin.core.frontend.payment.log.PayLog;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implementation of {@link CorporateSystemsNetworkRequest} to request a locally hosted backend.
 */
public class CorporateSystemsNetworkRequestLocal extends CorporateSystemsNetworkRequest {

    public CorporateSystemsNetworkRequestLocal(String baseurl) {
        super(baseurl);
    }

    @Override
    protected void RequestWithResponse(final JSONObject data, final String urlExtension, final HashMap<String, String> connectionData,
                                       final String method, final ICorporateSystemsNetworkRequestCallback callback) {

        new Thread(new Runnable() {
            @Override
            public void run() {

                // This puts the header into the caller's own map, so it stays there after the call
                // and replaces any Content-Type the caller set, e.g. when the map comes from
                // GetSession or Get.
                connectionData.put("Content-Type", "application/json");

                HttpURLConnection urlConnection = null;
                try {

                    boolean hasBody = false;

                    // As in the base class, an empty JSONObject means no body is written.
                    if (data.length() > 0) {
                        hasBody = true;
                    }

                    URL url = new URL(mBaseurl + urlExtension);

                    PayLog.v(TAG, "HTTP call to url " + url.toString() + " with data " + data.toString() + " and headers " + connectionData.toString() + " and " +
                            "body " + hasBody );

                    // There is no cast to HttpsURLConnection, so both http and https URLs are
                    // accepted.
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(hasBody);

                    for (Map.Entry<String, String> entry : connectionData.entrySet() ) {
                        urlConnection.setRequestProperty(entry.getKey(), entry.getValue() );
                    }

                    urlConnection.setRequestMethod(method);
                    urlConnection.connect();

                    if (hasBody) {

                        DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());

                        wr.write(data.toString().getBytes("UTF-8"));
                        wr.flush();
                        wr.close();
                    }

                    final int responseCode = urlConnection.getResponseCode();
                    PayLog.d(TAG, "response code " + responseCode + " for call to " + urlExtension);

                    // Same split as the base class: 200 to 399 reads the input stream, and
                    // anything else reads the error stream, which may yield an empty string.
                    if ( responseCode >= 200 && responseCode < 400) {
                        ProcessOutput(urlConnection, callback);
                    }else {
                        final String errorString = GetBody(urlConnection, true);
                        callback.onUnexpectedResponseCode(responseCode, errorString);
                    }

                } catch ( IOException ioe ) {

                    PayLog.e(TAG, "IO exception " + ioe.getLocalizedMessage() + "\n" + ioe.getStackTrace() + "\n" + ioe.toString() + "\n" + ioe.getMessage() + "\n" + ioe.getCause() );
                    callback.onIoException(ioe.getLocalizedMessage());

                } finally {
                    if ( urlConnection != null ) {
                        urlConnection.disconnect();
                    }
                }

            }
        }).start();

    }
}
