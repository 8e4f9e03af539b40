package com.nordeno.android.sdk.helpers;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.X509EncodedKeySpec;

/**
 *
 * Helper for client id signature verification
 */
public class CryptoHelper {

    // The hash algorithm used to create the signature.
    private static final String HASH_ENCRYPTION_ALGORITHM = "SHA256withECDSA";
    // The server's public key
    private static final String PUBLIC_KEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEntw5NzDorxvv4015XlxLxTVz4SXGYSwvKvyfneL4EAnexYdFe94jlbf2HCrE/7UqKG/KhUM4unOe+I6eKhI/nA==";

    private final static String CHARSET = "utf-8";

    /**
     * Verify a clientId by checking its signature against the public key
     *
     * @param clientId The client Id to be checked
     * @param hexSig The signed client id
     * @return True if the clientId is verified
     */
    public static boolean verifyClientId(String clientId, String hexSig) throws Exception {
        boolean verify = false;
        try
        {
            // Retrieve the public key in the proper format.
            PublicKey publicKey = getPublicKey();

            // Get the signature.
            byte[] hash = Base64.decode(hexSig, Base64.DEFAULT);

            // Verify the signature with client id.
            verify = verify(clientId, hash, publicKey);
            LogInternal.debug("Verify "+clientId+": "+verify);
        } catch (IllegalArgumentException ex) {
            // Malformed signature: not verified
        }

        return verify;
    }

    /**
     * Verifies the signature of the message against the original text and the
     * server public key.
     *
     * @param original The original message String
     * @param hash The signature bytes
     * @param key The signing public key
     * @return true if verified
     */
    private static boolean verify(final String original,
                                  final byte[] hash,
                                  final PublicKey key) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException, UnsupportedEncodingException {

        final Signature sig = Signature.getInstance(HASH_ENCRYPTION_ALGORITHM);
        sig.initVerify(key);
        sig.update(original.getBytes(CHARSET));

        return sig.verify(hash);
    }

    /**
     * Returns the server signing public key as a PublicKey object
     *
     * @return The Public Key for the signing, as a PublicKey object
     * @throws Exception
     */
    private static PublicKey getPublicKey() throws Exception {
        final byte[] encodedPublicKey = Base64.decode(PUBLIC_KEY, Base64.DEFAULT);
        X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(encodedPublicKey);
        KeyFactory keyFactory = KeyFactory.getInstance("EC");
        return keyFactory.generatePublic(publicKeySpec);
    }
}
