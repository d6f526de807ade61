package com.naver.android.appstore.iap;

/** Stand-in for a product code the Naver store does not know. */
public class InvalidProduct {
    private final String code;

    public InvalidProduct(String code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return code;
    }
}
