/*
 * Keeps one identity token for one email and makes requests for it wait on a single fetch. Callers
 * pass a Bundle to getAuthTokenAsync, and while no usable token exists the bundle is queued. When
 * a fetch succeeds, or fails for the last time, onRequestFinally hands every queued bundle to the
 * ITokenHandler. A fetched token is then checked against Google signing certificates, which
 * GoogleAuthCredentialTask downloads when needed. On success the token's payload fields and expiry
 * are filled in, and that expiry drives refreshes in later requests.
 */
package com.rensanix.carpool;

import android.os.Bundle;
import android.os.Handler;

import com.rensanix.carpool.internal.UtcNow;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.JwsHeader;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SigningKeyResolverAdapter;

import java.security.Key;
import java.security.cert.X509Certificate;
import java.util.AbstractMap;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

public class AuthTokenManager {
    /**
     * INIT: no fetch is running and the next request starts one; TOKEN_PENDING: a fetch or retry
     * is running and requests queue; TOKEN_ACQURIED: auth_token_m is handed out at once.
     */
    enum State { INIT, TOKEN_PENDING, TOKEN_ACQURIED };
    State token_state_m;
    String email_m;
    AuthToken auth_token_m;
    int acquisition_failure_count = 0;
    /**
     * Uses the constructing thread's Looper, so the manager must be built on a thread that has
     * one, and delayed retries run on that thread.
     */
    Handler handler_m = new Handler();
    /**
     * True only after a parse whose audience matches the web client ID; cleared whenever a new
     * token arrives.
     */
    boolean is_validated_m;

    public interface ITokenHandler {
        void onTokenAvailable(Bundle request_bundle, AuthToken auth_token);
    }

    ITokenHandler token_handler_m;
    Queue<Bundle> request_queue_m;

    public AuthTokenManager(ITokenHandler token_handler, String email) {
        MyLogger.output("AuthTokenManager.AuthTokenManager()");

        token_state_m = State.INIT;
        request_queue_m = new LinkedList<Bundle>();
        token_handler_m = token_handler;
        email_m = email;
        is_validated_m = false;
    }

    public void onTokenAcquired(AuthToken auth_token) {
        MyLogger.output("AuthTokenManager.onTokenAcquired() --");
        if ( auth_token != null ) {
            // Stored as a copy, so the validation below can fill in payload fields without
            // changing the caller's object.
            auth_token_m = auth_token.clone();
            token_state_m = State.TOKEN_ACQURIED;
            is_validated_m = false;
            validateTokenAsync(true);
        } else {
            MyLogger.output("                                   -- auth_token is null");
            // As after the last failed retry, the next request starts a fresh fetch.
            token_state_m = State.INIT;
        }
        onRequestFinally();
    }

    public void onTokenAcquisitionFailure() {
        MyLogger.output("AuthTokenManager.onTokenAcquisitionFailure() -- ");
        acquisition_failure_count++;
        // Example: failures one to three each schedule a new fetch after 1000 ms. The fourth
        // failure makes the count 4, which ends the retries and flushes the queue.
        if ( acquisition_failure_count <= 3 ) {
            MyLogger.output(String.format("                                             -- retries: %d",
                                          acquisition_failure_count));
            token_state_m = State.TOKEN_PENDING;
            handler_m.postDelayed(new Runnable() {
                                      @Override
                                      public void run() {
                                          new GoogleAuthTokenTask(AuthTokenManager.this, email_m).execute();
                                      }
                                  },
                                  1000);
        } else {
            token_state_m = State.INIT;
            // Queued bundles are still answered, with whatever auth_token_m holds, which may be
            // null or an older token.
            onRequestFinally();
        }
    }

    private void onRequestFinally() {
        MyLogger.output("AuthTokenManager.onRequestFinally()");
        // Handlers receive the shared auth_token_m itself rather than a copy, so fields set by a
        // later validation show through to them.
        for (Bundle b : request_queue_m) {
            token_handler_m.onTokenAvailable(b, auth_token_m);
        }
        request_queue_m.clear();
        acquisition_failure_count = 0;
    }

    private void validateTokenAsync(boolean check_credentials) {
        MyLogger.output("AuthTokenManagerAsync.validateTokenAsync()");

        Jws<Claims> jws = null;
        try {
            // The resolver looks up the header's key ID in the cached certificates and returns
            // null when that ID is absent.
            jws = Jwts.parser().setSigningKeyResolver(new SigningKeyResolverAdapter() {
                @Override
                public Key resolveSigningKey(JwsHeader header, Claims claims) {
                    Key public_key = null;

                    GoogleAuthCredentialGetter ga = GoogleAuthCredentialGetter.getInstance();
                    Set<String> ga_keys = ga.keys();

                    String key = header.getKeyId();
                    if ( ga_keys.contains(key) ) {
                        public_key = ga.getPublicKey(key);
                    }

                    return public_key;
                }
            }).parseClaimsJws(auth_token_m.getToken());
        } catch (IllegalArgumentException e) {
            // On the first pass this starts one certificate download and returns. onCredentials
            // merges the result and runs validation again with check_credentials false, so a
            // second failure is only logged and no further download starts.
            if ( check_credentials ) {
                new GoogleAuthCredentialTask(this).execute();
                return;
            } else {
                MyLogger.output("AuthToken.validateTokenAsync() -- IllegalArgumentException");
                MyLogger.exception(e);
            }
        } catch (ExpiredJwtException e) {
            MyLogger.output("AuthToken.validateTokenAsync() -- ExpiredJwtException");
            // The signature held, so its expiry is taken and the next request refreshes the token.
            auth_token_m.setExpiresAt(e.getClaims().getExpiration().getTime());
        } catch (JwtException e) {
            MyLogger.output("AuthToken.validateTokenAsync() -- JwtException");
            MyLogger.exception(e);
        }

        StringBuilder sb = new StringBuilder();

        // Example: a token whose audience is another client ID parses but stays unvalidated, so
        // each TOKEN_ACQURIED request repeats this check.
        if ( (jws != null)
            && jws.getBody().getAudience().equals(Constants.WEB_API_CLIENT_ID) ) {
            is_validated_m = true;
            auth_token_m.setAudience(jws.getBody().getAudience());
            auth_token_m.setExpiresAt(jws.getBody().getExpiration().getTime());
            auth_token_m.setIssuer(jws.getBody().getIssuer());
            auth_token_m.setEmail(jws.getBody().get("email", String.class));
        }
    }

    public void onCredentials(AbstractMap<String,X509Certificate> credentials) {
        MyLogger.output("AuthToken.onCredentials()");
        GoogleAuthCredentialGetter ga = GoogleAuthCredentialGetter.getInstance();
        // Merged before validating so the resolver can find the newly fetched keys; an empty map
        // leaves the cache as it was.
        ga.mergeCredentials(credentials);
        validateTokenAsync(false);
    }

    public boolean getTokenIfAvailable(StringBuilder sb) {
        // Checks neither expiry nor validation, and leaves sb untouched when it returns false.
        boolean ret = false;
        if ( token_state_m == State.TOKEN_ACQURIED
            && auth_token_m != null ) {
            sb.append(auth_token_m.getToken());
            ret = true;
        }
        return ret;
    }

    // this function will:
    //   - check for expiration;
    //   - run the token handler; if we have a token already, it will call this handler;
    //   - if we don't have a token, or if the token is expired, then handle the queueing and launch
    //     the async task to go get a token (which will then call the token handler from the "on
    //     finally" stage)
    public void getAuthTokenAsync(Bundle b) {
        MyLogger.output("AuthTokenManager.getAuthTokenAsync() --");
        String base = "                                     -- %s.%s";

        UtcNow now = UtcNow.Builder.build();

        if ( auth_token_m != null ) {
            Long expires_at = auth_token_m.getExpiresAt();
            String token = auth_token_m.getToken();
            // Expiry is known only after a successful validation, or once validation finds the
            // token expired. Any other unvalidated token is never refreshed here.
            if ( expires_at != null ) {
                // refresh unless at least 2 mins lifetime are left
                if ( (now.epochElapsedMs() + 2 * 60 * 1000) > expires_at ) {
                    // Reached when under 2 minutes remain: for example, now 1,000,000 ms plus
                    // 120,000 gives 1,120,000, which is past an expiry of 1,100,000.
                    MyLogger.output(String.format("                                     -- [%d] [%d]",
                                                  now.epochElapsedMs(), expires_at.longValue()));
                    // Set before the switch so that this request falls into the TOKEN_PENDING case
                    // and waits in the queue for the refreshed token.
                    token_state_m = State.TOKEN_PENDING;
                    new GoogleAuthTokenTask(this, email_m).execute(true,token);
                }
            }
        }

        switch ( token_state_m ) {
            case INIT:
                MyLogger.output(String.format(base,"State","INIT"));
                request_queue_m.add(b);
                // Queued before the fetch starts, so the flush in onRequestFinally includes this
                // request. Later requests queue behind this fetch.
                token_state_m = State.TOKEN_PENDING;
                new GoogleAuthTokenTask(this, email_m).execute();
                break;
            case TOKEN_PENDING:
                MyLogger.output(String.format(base,"State","TOKEN_PENDING"));
                request_queue_m.add(b);
                break;
            case TOKEN_ACQURIED:
                MyLogger.output(String.format(base,"State","ACQUIRE_TOKEN_PASS"));
                // Handed over before validation, so the first users of a new token may get it
                // before its payload fields are set.
                token_handler_m.onTokenAvailable(b, auth_token_m);
                if ( !is_validated_m ) {
                    validateTokenAsync(true);
                }
                break;
        }
    }
}
