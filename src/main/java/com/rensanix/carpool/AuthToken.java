/*
 * Holds a raw identity token plus payload fields that are filled in once the token is checked.
 * Provider and token are set at construction, and the other fields stay null until their setters
 * run.
 */
package com.rensanix.carpool;

import java.io.Serializable;

////////////////////////////////////////////////////////////////////////////////////////////////
//
// provider_m    name of identity provider, e.g., "google"
// token_m       the authentication token
// email_m       from token payload
// issuer_m      from token payload
// expires_at_m  from token payload
// audience_m    from token payload

public class AuthToken implements Serializable, Cloneable {
    String provider_m;
    String token_m;
    String email_m = null;
    String issuer_m = null;
    /**
     * Epoch milliseconds, which AuthTokenManager compares with the current epoch time; null means
     * the expiry is not yet known.
     */
    Long expires_at_m = null;
    String audience_m = null;

    public String getProvider() { return provider_m; }

    public String getToken() { return token_m; }
    public void setToken(String token) { token_m = token; }

    public AuthToken(String provider, String token) {
        provider_m = provider;
        token_m = token;
    }

    public String getEmail() { return email_m; }
    public void setEmail(String email) { email_m = email; }

    public String getIssuer() { return issuer_m; }
    public void setIssuer(String issuer) { issuer_m = issuer; }

    public Long getExpiresAt() { return expires_at_m; }
    public void setExpiresAt(Long expires_at) { expires_at_m = expires_at; }

    public String getAudience() { return audience_m; }
    public void setAudience(String audience) { audience_m = audience; }

    /**
     * Shallow copy through Object.clone. Every field is an immutable String or Long, so the copy's
     * setters never touch the original. The catch branch cannot run because the class implements
     * Cloneable.
     */
    public AuthToken clone() {
        try {
            AuthToken auth_token = (AuthToken) super.clone();
            return auth_token;
        } catch (CloneNotSupportedException e) {
            MyLogger.exception(e);
            throw new RuntimeException();
        }
    }
}
