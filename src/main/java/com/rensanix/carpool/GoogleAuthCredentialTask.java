/*
 * Downloads the current public certificates from Google's OAuth2 certs endpoint on a background
 * thread. It parses each one into an X509Certificate keyed by its key ID. The resulting map goes
 * to AuthTokenManager.onCredentials on the main thread. The wake hold taken in onPreExecute is
 * released in onPostExecute after the manager has used the map.
 */
package com.rensanix.carpool;

import android.os.AsyncTask;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Iterator;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleAuthCredentialTask extends AsyncTask<Void,Void,AbstractMap<String,X509Certificate>> {

    AuthTokenManager auth_token_manager_m;

    public GoogleAuthCredentialTask(AuthTokenManager auth_token_manager) {
        MyLogger.output("GoogleAuthCredentialTask.GoogleAuthCredentialTask()");
        auth_token_manager_m = auth_token_manager;
    }

    @Override
    protected void onPreExecute() {
        MyApplication.keepAwake(true, "GoogleAuthCredentialTask");
    }

    @Override
    protected void onPostExecute(AbstractMap<String,X509Certificate> credentials) {
        MyLogger.output("GoogleAuthCredentialTask.onPostExecute()");
        auth_token_manager_m.onCredentials(credentials);
        MyApplication.keepAwake(false, "GoogleAuthCredentialTask");
    }

    @Override
    protected AbstractMap<String,X509Certificate> doInBackground(Void... params) {
        MyLogger.output("GoogleAuthCredentialTask.doInBackground()\n");

        String CERTS_URL = "https://www.googleapis.com/oauth2/v1/certs";
        OkHttpClient client = new OkHttpClient();
        // Returned whether it is full, partial or empty, so onPostExecute always has a non-null
        // map to pass on.
        HashMap<String,X509Certificate> certificates = new HashMap<String, X509Certificate>();

        // When offline, no request is made and the empty map goes back, which leaves the
        // certificate cache unchanged.
        if ( DeviceStatus.isOnline() ) {
            try {
                Request request = new Request.Builder()
                        .url(CERTS_URL)
                        .build();
                Response response = client.newCall(request).execute();
                MyLogger.output("GoogleAuthCredentialTask.doInBackground() -- got certs from googleapis.com\n");
                String body = response.body().string();
                JSONObject json = new JSONObject(body);
                Iterator<String> it = json.keys();
                // Each JSON member maps a key ID to certificate text, which is turned into UTF-8
                // bytes and parsed with an X.509 factory.
                while ( it.hasNext() ) {
                    String key = it.next();
                    String cert = json.getString(key);
                    MyLogger.output(String.format("GoogleAuthCredentialTask.doInBackground() -- key [%s]\n",
                                                  key));
                    InputStream in = new ByteArrayInputStream(cert.getBytes(Charset.forName("UTF-8")));
                    CertificateFactory f = CertificateFactory.getInstance("X.509");
                    X509Certificate certificate = (X509Certificate) f.generateCertificate(in);
                    certificates.put(key, certificate);
                }
            } catch (JSONException e) {
                MyLogger.exception(e);
            } catch (CertificateException e) {
                MyLogger.exception(e);
            } catch (IOException e) {
                MyLogger.exception(e);
            }
        }
        return certificates;
    }
}
