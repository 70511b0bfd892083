/*
 * Fetches a Google ID token for this app's web client on a background thread, and hands the result
 * to an AuthTokenManager on the UI thread. doInBackground can first clear a stale token, then
 * calls fetchToken and wraps the string as an AuthToken tagged "google". onPostExecute reports
 * either success or failure to the manager. A wake lock is taken in onPreExecute and released in
 * onPostExecute.
 */
package com.rensanix.carpool;

import android.accounts.Account;
import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableNotifiedException;

import java.io.IOException;

public class GoogleAuthTokenTask extends AsyncTask<Object,Void,AuthToken> {

  /**
   * Receives exactly one callback per completed run: onTokenAcquired or onTokenAcquisitionFailure.
   */
  AuthTokenManager auth_token_manager_m;
  String email_m;
  String scope_m;


  public GoogleAuthTokenTask(AuthTokenManager atm, String email) {
    MyLogger.output("GoogleAuthTokenTask.GoogleAuthTokenTask()");
    auth_token_manager_m = atm;
    email_m = email;
    // The "audience:server:client_id:" prefix asks for an ID token whose audience is the web
    // client ID, not an OAuth access token.
    scope_m = "audience:server:client_id:"+ Constants.WEB_API_CLIENT_ID;
  }

  @Override
  protected AuthToken doInBackground(Object... params) {
    MyLogger.output("GoogleAuthTokenTask.doInBackground()\n");
    boolean clear = false;
    String old_token = null;
    // Callers wanting a refresh pass exactly two arguments: a Boolean clear flag and the old token
    // string. Any other argument count skips the clearing step. A non-Boolean first argument
    // throws ClassCastException on unboxing.
    if (params.length == 2) {
      clear = (boolean)params[0];
      old_token = (String)params[1];
    }
    AuthToken auth_token = null;
    try {
      // The cached token is cleared first so the next fetch returns a new token instead of the
      // same stale one.
      if (clear && old_token != null) {
        clearToken(old_token);
      }
      // A null result means a GoogleAuthException was caught. The task then yields null, and that
      // null is reported as a failure.
      String token = fetchToken();
      if (token != null) {
        auth_token = new AuthToken("google", token);
      }
    }
    catch (IOException e) {
      MyLogger.exception(e);
    }
    return auth_token;
  }

  @Override
  protected void onPreExecute() {
    MyApplication.keepAwake(true, "GoogleAuthToken");
  }

  @Override
  protected void onPostExecute(AuthToken token) {
    MyLogger.output("GoogleAuthTokenTask.onPostExecute()");
    if (token != null) {
      auth_token_manager_m.onTokenAcquired(token);
    }
    else {
      auth_token_manager_m.onTokenAcquisitionFailure();
    }
    // Released after notifying the manager, so the device stays awake through the callback.
    MyApplication.keepAwake(false, "GoogleAuthToken");
  }

  protected String fetchToken() throws IOException {
    MyLogger.output("GoogleAuthTokenTask.fetchToken() --");
    MyLogger.output(String.format("                                        -- [%s]",email_m));
    MyLogger.output(String.format("                                        -- [%s]",scope_m));
    Context context = MyApplication.getAppContext();
    String retval = null;
    try {
      Account account = new Account(email_m, "com.google");
      // For problems the user can resolve, getTokenWithNotification posts a system notification
      // rather than returning an intent. Such problems arrive here as
      // UserRecoverableNotifiedException.
      retval = GoogleAuthUtil.getTokenWithNotification(context, account, scope_m, null);
    }
    catch (UserRecoverableNotifiedException e) {
      MyLogger.output("                                        -- UserRecoverableNotifiedException");
      MyLogger.exception(e);
    }
    catch (GoogleAuthException e) {
      MyLogger.output("                                        -- GoogleAuthException");
      MyLogger.exception(e);
    }
    return retval;
  }


  protected void clearToken(String token) throws IOException {
    MyLogger.output("GoogleClearTokenTask.clearToken()");
    Context context = MyApplication.getAppContext();
    try {
      // Failures while clearing are only logged, so fetchToken still runs afterwards.
      GoogleAuthUtil.clearToken(context, token);
    }
    catch (UserRecoverableNotifiedException e) {
      MyLogger.output("GoogleClearTokenTask.clearToken() UserRecoverableNotifiedException");
      MyLogger.exception(e);
    }
    catch (GoogleAuthException e) {
      MyLogger.output("GoogleClearTokenTask.clearToken() GoogleAuthException");
      MyLogger.exception(e);
    }
  }

}
