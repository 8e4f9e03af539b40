package com.nordeno.android.sdk.testing;

import com.nordeno.android.sdk.helpers.CryptoHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test-only: verifies the one test client id, so tests begin behind the licence check. Every other
 * id, the app's own among them, still goes through the real check and is refused.
 */
@Implements(CryptoHelper.class)
public class ShadowCryptoHelper {

    @Implementation
    protected static boolean verifyClientId(String clientId, String hexSig) throws Exception {
        return Sdk.CLIENT_ID.equals(clientId) || org.robolectric.shadow.api.Shadow.directlyOn(
                CryptoHelper.class, "verifyClientId",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(String.class, clientId),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(String.class, hexSig));
    }
}
