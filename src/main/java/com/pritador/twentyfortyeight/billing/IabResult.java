/*
 * Immutable pair of a billing response code and a message, which IabHelper builds for every
 * listener call; only code 0 counts as success.
 */
package com.pritador.twentyfortyeight.billing;

/**
 * The outcome of a billing operation: the billing service's response code (0 is success) and a
 * message describing it.
 */
public class IabResult {

    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        // Every non-zero code counts as a failure, including 1 for a purchase the user canceled.
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response " + response + ")";
    }
}
