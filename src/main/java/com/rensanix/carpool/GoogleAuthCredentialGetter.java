/*
 * Process-wide cache of signing certificates keyed by key ID, created on the first getInstance
 * call and held in a static field. AuthTokenManager merges downloads into it and reads public keys
 * from it while checking tokens.
 */
package com.rensanix.carpool;

import java.security.Key;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Set;

public class GoogleAuthCredentialGetter {

    static GoogleAuthCredentialGetter google_auth_credential_getter_s;
    AbstractMap<String,X509Certificate> credentials_m;

    private GoogleAuthCredentialGetter() {
        credentials_m = new HashMap<>();
    }

    public static GoogleAuthCredentialGetter getInstance() {
        MyLogger.output("GoogleAuthCredentialGetter.getInstance()");
        if ( google_auth_credential_getter_s == null ) {
            google_auth_credential_getter_s = new GoogleAuthCredentialGetter();
        }
        return google_auth_credential_getter_s;
    }

    public Set<String> keys() {
        // Returns the map's live key set, so it reflects later merges.
        return credentials_m.keySet();
    }

    public Key getPublicKey(String key) {
        PublicKey pk = null;
        if ( credentials_m.containsKey(key) ) {
            X509Certificate cert = credentials_m.get(key);
            pk = cert.getPublicKey();
        }
        // Null when the key ID is unknown.
        return pk;
    }

    // new credentials replace any existing ones with the same key
    public void mergeCredentials(AbstractMap<String,X509Certificate> creds) {
        MyLogger.output("GoogleAuthCredentialGetter.mergeCredentials()");
        for ( String key : creds.keySet() ) {
            X509Certificate cred = creds.get(key);
            // Entries are only added or replaced, never removed.
            credentials_m.put(key, cred);
        }
    }
}
