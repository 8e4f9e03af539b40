/*
 * Holds an error's message and type, and lets callers classify it by comparing the message with
 * known texts, ignoring case. Each is...Error method checks one known text.
 */
package com.nordeno.android.sdk.api.model;

public class Error {

    public static final int NETWORK_ERROR = 700;
    public static final int UNEXPECTED_ERROR = 500;
    public static final int JSON_ERROR = 600;

    /**
     * Expected message texts; a match only has to agree on letters, not on case.
     */
    public static final String WRONG_OLD_PASSWORD = "old_password incorrect";
    public static final String EMAIL_ALREADY_TAKEN = "email already taken";
    public static final String USER_NOT_AVAILABLE = "username already taken";
    public static final String USER_INVALID = "forbidden letters in username";
    public static final String WRONG_USER_PASSWORD = "Invalid email/username or password.";

    private ErrorMessage error;

    public ErrorMessage getErrorContent() {
        return error;
    }

    public class ErrorMessage {
        private String message;
        private String type;

        public String getMessage() {
            return message;
        }

        public String getType() {
            return  type;
        }
    }

    /**
     * Returns false for a null expected text. Otherwise it compares the stored message ignoring
     * case, so a null message also yields false.
     */
    private boolean checkError(String error) {
        return error != null? error.equalsIgnoreCase(this.error.getMessage()) : false;
    }

    public boolean isWrongUserError() {
        return checkError(WRONG_USER_PASSWORD);
    }

    public boolean isWrongOldError() {
        return checkError(WRONG_OLD_PASSWORD);
    }

    public boolean isEmailTakenError() {
        return checkError(EMAIL_ALREADY_TAKEN);
    }

    public boolean isUserNotAvailableError() {
        return checkError(USER_NOT_AVAILABLE);
    }

    public boolean isUserInvalidError() {
        return checkError(USER_INVALID);
    }
}
