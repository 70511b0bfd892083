// Stand-in for Google Play services' sign-in (not served here): a failure the user can mend.
package com.google.android.gms.auth;

public class UserRecoverableNotifiedException extends GoogleAuthException {
    public UserRecoverableNotifiedException(String message) {
        super(message);
    }
}
