// Stand-in for the Samsung SDK's SsdkUnsupportedException: thrown when the device can't run the SDK.
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {

    public SsdkUnsupportedException(String message) {
        super(message);
    }
}
