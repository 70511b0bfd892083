/*
 * Base for one-shot authenticated JSON POST requests run as an AsyncTask. The constructor reads
 * token, provider, app version and install id from a Bundle and takes an app-wide wake lock.
 * doInBackground builds a flat JSON object from those fields plus whatever addJsonData adds, posts
 * it to getUrl with basic client credentials, and packs body, status code and headers into a
 * RemoteActionDataPacket, or returns null. onPostExecute, on the UI thread, dispatches by status
 * class to the success or failure hooks, then runs onFinally and the optional callback, and
 * releases the wake lock. Subclasses supply the URL, the success handling and onFinally.
 */
package com.rensanix.carpool;

import android.os.AsyncTask;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public abstract class RemoteAction
        extends AsyncTask<Void, Void, RemoteActionDataPacket> {

    /**
     * Filled from the Bundle; token and provider may be null, in which case doInBackground makes
     * no request.
     */
    String token_m;
    String provider_m;
    String app_version_m;
    String install_id_m;
    /**
     * Set before execute(); it runs after onFinally, and null means no callback.
     */
    RemoteActionCallback callback_m = null;

    public RemoteAction(Bundle b) {
        // Released again at the end of onPostExecute.
        MyApplication.keepAwake(true, "RemoteAction");
        this.token_m = b.getString("token");
        this.provider_m = b.getString("provider");
        this.app_version_m = b.getString("app_version");
        this.install_id_m = b.getString("install_id");
    }


    public void setCallback(RemoteActionCallback callback) {
        callback_m = callback;
    }


    protected abstract String getUrl();


    /**
     * Hook for extra top-level fields. Values must already be JSON text, so strings go through q()
     * and numbers go in bare, as RemoteActionDataLinkRequest does.
     */
    protected void addJsonData(Hashtable<String, String> kv_hash) {
        // subclass can override
    }


    /**
     * Yields e.g. {"token":"t","provider":"p",...}; the field order comes from Hashtable
     * iteration, not from the order of the put calls.
     */
    protected String getJsonData() {
        Hashtable<String, String> hash = new Hashtable<String, String>();

        hash.put("provider", q(this.provider_m));
        hash.put("token", q(this.token_m));
        hash.put("app_version", q(this.app_version_m));
        hash.put("install_id", q(this.install_id_m));

        addJsonData(hash);
        String json = hashToJson(hash);
        return json;
    }


    private String kv(String key, String value) {
        // The value is inserted verbatim, so the caller decides whether it is quoted.
        return String.format("\"%s\":%s", key, value);
    }


    protected String q(String s) {
        // Wraps the text in double quotes: q("abc") gives "abc" with the quotes included.
        return String.format("\"%s\"", s);
    }


    protected String hashToJson(Hashtable<String, String> hash) {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        Set<String> keys = hash.keySet();
        Iterator<String> it = keys.iterator();
        while (it.hasNext()) {
            String key = it.next();
            String value = hash.get(key);
            sb.append(kv(key, value));
            // A comma goes only between pairs, so an empty table gives "{}" and a single entry
            // gives no comma at all.
            if (it.hasNext()) {
                sb.append(",");
            }
        }
        sb.append("}");
        String json = sb.toString();
        return json;
    }


    @Override
    protected RemoteActionDataPacket doInBackground(Void... voids) {

        // With no token or provider no request is made, and the null result makes onPostExecute
        // call onHttpFailure(null).
        if ((this.token_m == null) || (this.provider_m == null)) {
            return null;
        }

        MediaType JSON = MediaType.parse("application/json; charset=utf-8");

        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(Constants.HTTP_CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .writeTimeout(Constants.HTTP_WRITE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .readTimeout(Constants.HTTP_READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .build();

        String client_id = Constants.APP_ID;
        String client_secret = Constants.APP_PASSWORD;
        // The Basic auth header identifies the app, separately from the user token carried in the
        // JSON body.
        String credential = Credentials.basic(client_id, client_secret);

        String url_string = getUrl();

        String json_data = getJsonData();
        MyLogger.output(String.format("RemoteAction.doInBackground() -- [%s]", url_string));
        // the auth token is masked before the request data is logged
        MyLogger.output(String.format("                              -- [%s]",
                json_data.replace(q(this.token_m), q("********"))));

        RemoteActionDataPacket http_response = null;
        // Being offline also returns null, so it takes the same failure path.
        if (DeviceStatus.isOnline()) {
            try {

                RequestBody request_body = RequestBody.create(JSON, json_data);
                Request request = new Request.Builder()
                        .header("Authorization", credential)
                        .url(url_string)
                        .post(request_body)
                        .build();
                MyLogger.output(String.format("                              -- [%s]", request.toString()));
                MyLogger.output(String.format("                              -- [%s]", request.body().contentType().toString()));

                Response response = client.newCall(request).execute();

                // Headers are copied into a map, so a name repeated in the response keeps only its
                // last value, and later lookups must match the name's case exactly.
                HashMap<String, String> headers_map = new HashMap<String, String>();
                Headers headers = response.headers();
                for (int i = 0; i < headers.size(); i++) {
                    String name = headers.name(i);
                    String value = headers.value(i);
                    headers_map.put(name, value);
                }

                // The whole body is read and decoded as UTF-8 before the packet is built.
                String response_body = new String(response.body().bytes(), "UTF-8");
                int code = response.code();
                http_response = new RemoteActionDataPacket(response_body, code, headers_map);

            } catch (IOException e) {
                // I/O failures such as timeouts, connection errors or body read errors are logged
                // with their stack trace and reported as null.
                MyLogger.exception(e);
                http_response = null;
            }
        }

        return http_response;
    }


    /**
     * Each of the three status-class hooks logs its code and then falls through to onHttpFailure
     * by default; a subclass overrides one of them to handle that class separately.
     */
    protected void onHttpRedirect(RemoteActionDataPacket response) {
        MyLogger.output(String.format("RemoteAction.onHttpRedirect(%d)",response.code()));
        onHttpFailure(response);
    }


    protected void onHttpClientError(RemoteActionDataPacket response) {
        MyLogger.output(String.format("RemoteAction.onHttpClientError(%d)",response.code()));
        onHttpFailure(response);
    }


    protected void onHttpServerError(RemoteActionDataPacket response) {
        MyLogger.output(String.format("RemoteAction.onHttpServerError(%d)",response.code()));
        onHttpFailure(response);
    }


    protected void onHttpFailure(RemoteActionDataPacket response) {
        // subclass can override
    }


    protected abstract void onHttpSuccess(RemoteActionDataPacket response);


    protected abstract void onFinally();


    /**
     * final, so subclasses cannot change the dispatch or skip the release. E.g. 204 goes to
     * onHttpSuccess, 302 to onHttpRedirect, 404 to onHttpClientError, 503 to onHttpServerError;
     * null, or a code outside 200..599 such as 101, goes to onHttpFailure(null), so the packet is
     * not passed on in that case.
     */
    @Override
    final protected void onPostExecute(RemoteActionDataPacket response) {

        MyLogger.output("RemoteAction.onPostExecute() -- ");

        if ((response != null) && (response.code() >= 200) && (response.code() < 300)) {
            onHttpSuccess(response);
        }

        else if ((response != null) && (response.code() >= 300) && (response.code() < 400)) {
            onHttpRedirect(response);
        }

        else if ((response != null) && (response.code() >= 400) && (response.code() < 500)) {
            onHttpClientError(response);
        }

        else if ((response != null) && (response.code() >= 500) && (response.code() < 600)) {
            onHttpServerError(response);
        }

        else {
            onHttpFailure(null);
        }

        // onFinally runs after whichever hook ran and before the callback.
        onFinally();

        if (callback_m != null) {
            MyLogger.output("                             -- running callback");
            callback_m.onComplete();
        } else {
            MyLogger.output("                             -- no callback specified");
        }

        // Releases the wake lock taken in the constructor.
        MyApplication.keepAwake(false, "RemoteAction");
    }
}
