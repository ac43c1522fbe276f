/*
 * Immutable value holding the SDK type, the result code and a reason; the two-argument constructor
 * takes the reason from the code.
 */
package com.valriza.payment;

/**
 * The outcome of a payment as the game gets it. Codes: 0 success, 1 fail, 2 cancel or unknown.
 */
public class PaymentResult {
    public enum Status {
        EXCEPTION
    }

    private static final String[] REASONS = {"Pay success", "Pay fail", "Pay cancel"};

    private final int sdkType;
    private final int code;
    private final String reason;

    public PaymentResult(int sdkType, int code) {
        // Codes 0 to 2 index REASONS, so code 1 gives "Pay fail". A code outside 0 to 2 gets a
        // null reason instead of an exception.
        this(sdkType, code, code >= 0 && code < REASONS.length ? REASONS[code] : null);
    }

    public PaymentResult(int sdkType, int code, String reason) {
        this.sdkType = sdkType;
        this.code = code;
        this.reason = reason;
    }

    public int getSdkType() {
        return sdkType;
    }

    public int getCode() {
        return code;
    }

    public String getReason() {
        return reason;
    }

    @Override
    public String toString() {
        return "PaymentResult{sdkType=" + sdkType + ", code=" + code + ", reason=" + reason + "}";
    }
}
