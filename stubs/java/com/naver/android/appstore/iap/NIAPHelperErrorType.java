package com.naver.android.appstore.iap;

/** Stand-in for the Naver SDK's error type that the store code names. */
public enum NIAPHelperErrorType {
    NEED_INSTALL_OR_UPDATE_APPSTORE("The Naver app store must be installed or updated");

    private final String details;

    NIAPHelperErrorType(String details) {
        this.details = details;
    }

    public String getErrorDetails() {
        return details;
    }
}
