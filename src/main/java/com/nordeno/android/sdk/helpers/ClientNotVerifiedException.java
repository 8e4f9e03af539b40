/*
 * Unchecked exception carrying a detail message; callers need not declare it.
 */
package com.nordeno.android.sdk.helpers;

public class ClientNotVerifiedException extends RuntimeException {
    public ClientNotVerifiedException(String detailMessage) {
        super(detailMessage);
    }
}
