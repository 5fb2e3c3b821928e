// Stand-in for Google Play services' connection result: the outcome code of a stand-in connection.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    /** The outcome code, e.g. SERVICE_MISSING. */
    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }
}
