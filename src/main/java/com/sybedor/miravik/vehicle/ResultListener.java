/*
 * Callback pair telling a caller whether an operation succeeded or failed, with no further detail.
 */
package com.sybedor.miravik.vehicle;

public interface ResultListener {
    void onSuccess();

    void onFailure();
}
