/*
 * Single-method listener that is invoked once some operation has completed.
 */
package com.belbelix.androidsdk;

public interface Callback {
    void onDone();
}
