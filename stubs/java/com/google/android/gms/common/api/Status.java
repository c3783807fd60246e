/*
 * Stand-in for Google Play services' Status: the outcome of a call, 0 on success.
 */
package com.google.android.gms.common.api;

public final class Status {

    public static final int SUCCESS = 0;
    public static final int NOT_CONNECTED = 1;
    public static final int NOT_FOUND = 2;
    public static final int ALREADY_CLOSED = 3;
    public static final int CONFLICT = 4;
    public static final int CONFLICT_MISSING = 5;

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        return statusCode == SUCCESS;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
