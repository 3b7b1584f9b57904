/*
 * Stand-in for the Google Play in-app billing helper classes (not served here): IabResult, the
 * outcome of a billing operation.
 * The response is a Play billing response code; 0 is success.
 */
package com.melravio.melravio.inappbilling;

public class IabResult {

    private final int mResponse;
    private final String mMessage;

    IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() {
        return mResponse;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage + " (response: " + mResponse + ")";
    }
}
