package com.telbeto.limekast.callbacks;

/**
 * Told whether the mobile number was verified with the SMS code.
 */
public interface ProfileCallback {
    void onVerificationResult(boolean verified);
}
