package com.nordeno.android.sdk.testing;

import com.nordeno.android.sdk.helpers.CryptoHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Test-only: verifies the one test client id, so tests begin behind the licence check. Every other
 * id, the app's own among them, still goes through the real check.
 */
@Implements(CryptoHelper.class)
public class ShadowCryptoHelper {

    @Implementation
    protected static boolean verifyClientId(String clientId, String hexSig) throws Exception {
        if (Sdk.CLIENT_ID.equals(clientId)) return true;
        Boolean verified = Shadow.directlyOn(CryptoHelper.class, "verifyClientId",
                ClassParameter.from(String.class, clientId), ClassParameter.from(String.class, hexSig));
        return verified;
    }
}
