/*
 * Robolectric tests of AuthTokenManager using tokens signed locally with RSA keys from the /auth
 * test resources. Before each test only signer.crt is merged into GoogleAuthCredentialGetter under
 * KEY_ID. A fresh manager is built whose handler records every token handed back. The first test
 * checks that onTokenAcquired validates only a token with the right signature and audience. The
 * second checks that getAuthTokenAsync answers at once with a token well inside its lifetime, and
 * otherwise fetches another through the looper.
 */
package com.rensanix.carpool;

import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 12's rules: a token is checked against the certificates held, and refreshed near expiry. */
@RunWith(RobolectricTestRunner.class)
public class AuthTokenTest {
    /**
     * Every token carries this kid, and the held certificate is stored under the same key. A token
     * signed with the other key still names a known certificate and fails only on its signature.
     */
    static final String KEY_ID = "signer";
    final List<AuthToken> handed = new ArrayList<>();
    AuthTokenManager manager;

    static InputStream resource(String name) {
        return AuthTokenTest.class.getResourceAsStream("/auth/" + name);
    }

    static PrivateKey key(String name) throws Exception {
        // The key files are DER-encoded PKCS#8; a missing file makes getResourceAsStream return
        // null and this line throw.
        byte[] der = resource(name + ".pk8").readAllBytes();
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
    }

    /**
     * Issuer and email are fixed, so only signer, audience and expiry vary; a negative
     * expires_in_ms gives a token that has already expired.
     */
    static String token(String signer, String audience, long expires_in_ms) throws Exception {
        return Jwts.builder().setHeaderParam("kid", KEY_ID)
                .setAudience(audience)
                .setIssuer("accounts.google.com")
                .claim("email", CarpoolDevice.ACCOUNT)
                .setExpiration(new Date(System.currentTimeMillis() + expires_in_ms))
                .signWith(SignatureAlgorithm.RS256, key(signer))
                .compact();
    }

    @Before
    public void holdTheCertificate() throws Exception {
        // Builds the simulated device with Play services and the test account; the object itself
        // is not kept.
        new CarpoolDevice(true);
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(resource("signer.crt"));
        HashMap<String, X509Certificate> certs = new HashMap<>();
        certs.put(KEY_ID, cert);
        GoogleAuthCredentialGetter.getInstance().mergeCredentials(certs);
        // Recording each handed token lets a test tell whether getAuthTokenAsync answered at once
        // or only after the looper ran.
        manager = new AuthTokenManager(new AuthTokenManager.ITokenHandler() {
            @Override
            public void onTokenAvailable(Bundle request_bundle, AuthToken auth_token) {
                handed.add(auth_token);
            }
        }, CarpoolDevice.ACCOUNT);
    }

    @Test
    public void aTokenValidatesOnlyWithTheRightSignatureAndAudience() throws Exception {
        String good = token("signer", Constants.WEB_API_CLIENT_ID, 3600 * 1000);
        manager.onTokenAcquired(new AuthToken("google", good));
        assertTrue(manager.is_validated_m);
        assertEquals(CarpoolDevice.ACCOUNT, manager.auth_token_m.getEmail());
        assertEquals("accounts.google.com", manager.auth_token_m.getIssuer());
        assertTrue(manager.auth_token_m.getExpiresAt() > System.currentTimeMillis());

        // One bad token per rule: a foreign audience signed with the right key, then the right
        // audience signed with a key whose certificate is not held.
        for (String bad : new String[]{
                token("signer", "another-client.apps.googleusercontent.com", 3600 * 1000),
                token("other", Constants.WEB_API_CLIENT_ID, 3600 * 1000)}) {
            manager.onTokenAcquired(new AuthToken("google", bad));
            assertFalse(manager.is_validated_m);
            // After a rejection the stored token has no expiry, even though the token before it
            // was valid.
            assertNull(manager.auth_token_m.getExpiresAt());
        }
    }

    @Test
    public void aTokenNearOrPastItsExpiryIsFetchedAgain() throws Exception {
        // A one-minute lifetime counts as near expiry: the token validates, yet the manager does
        // not hand it out.
        String expiring = token("signer", Constants.WEB_API_CLIENT_ID, 60 * 1000);
        manager.onTokenAcquired(new AuthToken("google", expiring));
        assertTrue(manager.is_validated_m);

        manager.getAuthTokenAsync(new Bundle());
        // Nothing is handed before the looper runs, so the fetch is asynchronous; idling then
        // delivers exactly one token, and it is not the expiring one.
        assertTrue(handed.isEmpty());
        CarpoolDevice.idle();
        assertEquals(1, handed.size());
        assertNotEquals(expiring, handed.get(0).getToken());

        String fresh = token("signer", Constants.WEB_API_CLIENT_ID, 3600 * 1000);
        manager.onTokenAcquired(new AuthToken("google", fresh));
        // With an hour left the token is handed at once, without idling.
        manager.getAuthTokenAsync(new Bundle());
        assertEquals(fresh, handed.get(1).getToken());

        // A token found expired when it is checked is fetched again at the next request.
        String expired = token("signer", Constants.WEB_API_CLIENT_ID, -60 * 1000);
        manager.onTokenAcquired(new AuthToken("google", expired));
        // A token already past its expiry fails validation outright, instead of counting as near
        // expiry.
        assertFalse(manager.is_validated_m);
        manager.getAuthTokenAsync(new Bundle());
        CarpoolDevice.idle();
        assertNotEquals(expired, handed.get(2).getToken());
    }
}
