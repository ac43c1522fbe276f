package com.valriza;

/** The game's callback for a monthly payment. */
public interface ValriZaMonthCallback {
    /**
     * The base plugin calls none of these.
     */
    void paySuccess(String message);

    void payFail(String message);

    void payCancel(String message);
}
