package com.naver.android.appstore.iap;

/** Stand-in for a paid Naver store purchase. */
public class Purchase {
    private final String productCode;
    private final String purchaseToken;
    private final String developerPayload;
    private final long nonce;

    public Purchase(String productCode, String purchaseToken, String developerPayload, long nonce) {
        this.productCode = productCode;
        this.purchaseToken = purchaseToken;
        this.developerPayload = developerPayload;
        this.nonce = nonce;
    }

    public String getProductCode() {
        return productCode;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public long getNonce() {
        return nonce;
    }

    public String getPaymentSeq() {
        return "seq." + nonce;
    }

    @Override
    public String toString() {
        return productCode + " " + purchaseToken;
    }
}
