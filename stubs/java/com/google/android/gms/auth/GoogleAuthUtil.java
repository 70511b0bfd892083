// Stand-in for Google Play services' sign-in service (not served here, and not rebuilt): it hands
// out an opaque random token for an account of the device and forgets a token on request. The
// tokens carry no signature, so the app's validation leaves them unvalidated.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GoogleAuthUtil {
    private static final Map<String, Account> tokens_s = new HashMap<>();

    public static synchronized String getTokenWithNotification(Context context, Account account,
            String scope, Bundle extras) throws IOException, GoogleAuthException {
        Account[] accounts = AccountManager.get(context).getAccountsByType(account.type);
        if (!Arrays.asList(accounts).contains(account)) {
            throw new UserRecoverableNotifiedException("no such account on the device: " + account.name);
        }
        String token = UUID.randomUUID().toString();
        tokens_s.put(token, account);
        return token;
    }

    public static synchronized void clearToken(Context context, String token)
            throws IOException, GoogleAuthException {
        tokens_s.remove(token);
    }
}
