/*
 * Holds an auth token, supplies its Google token task, and receives validation results.
 */
package com.rensanix.carpool;

import android.os.Message;

public interface ITokenContainer {
  void setAuthToken(AuthToken auth_token);
  GoogleAuthTokenTask getGoogleAuthTokenTask();
  void onTokenValidated(Message message);
}
