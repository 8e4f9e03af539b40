/*
 * Feeds CryptoHelper.verifyClientId two signatures it must refuse: a well-formed ECDSA signature
 * over the client id made with a freshly generated 256-bit EC key, and text that is not Base64.
 */
package com.nordeno.android.sdk.helpers;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import static org.junit.Assert.assertFalse;

/** The licence check refuses what the vendor's key did not sign. */
@RunWith(RobolectricTestRunner.class)
public class CryptoHelperTest {

    @Test
    public void refusesASignatureMadeWithAnotherKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        // The key pair is new on each run, so the signature cannot match the key the check
        // verifies against.
        KeyPair other = generator.generateKeyPair();
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(other.getPrivate());
        signature.update("some-client".getBytes("utf-8"));
        String signed = Base64.encodeToString(signature.sign(), Base64.DEFAULT);

        assertFalse(CryptoHelper.verifyClientId("some-client", signed));
    }

    @Test
    public void refusesAMalformedSignature() throws Exception {
        // '*' is outside the Base64 alphabet; the test expects false, not an exception.
        assertFalse(CryptoHelper.verifyClientId("some-client", "not*base64*at*all"));
    }
}
