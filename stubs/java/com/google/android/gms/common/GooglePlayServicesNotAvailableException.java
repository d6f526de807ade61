package com.google.android.gms.common;

/** Stand-in for Google Play services' exception: the services are not on this device. */
public class GooglePlayServicesNotAvailableException extends Exception {
    public final int errorCode;

    public GooglePlayServicesNotAvailableException(int errorCode) {
        this.errorCode = errorCode;
    }
}
