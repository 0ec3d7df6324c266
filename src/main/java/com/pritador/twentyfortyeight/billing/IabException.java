/*
 * Checked exception that wraps an IabResult. Every constructor ends in the (IabResult, Exception)
 * one, which takes the exception message from the result and keeps the result for getResult.
 */
package com.pritador.twentyfortyeight.billing;

public class IabException extends Exception {

    private final IabResult result;

    public IabException(IabResult result) {
        this(result, null);
    }

    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    public IabException(IabResult result, Exception cause) {
        // The result must be non-null, because getMessage is called on it here.
        super(result.getMessage(), cause);
        this.result = result;
    }

    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    public IabResult getResult() {
        return result;
    }
}
