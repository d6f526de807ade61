package com.naver.android.appstore.iap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Naver app store's in-app payment SDK, a store that is not rebuilt. It answers
 * unpaid: it knows only the products and owns only the purchases a test's own call adds, and a
 * payment is cancelled unless a test set paymentSucceeds.
 */
public class NIAPHelper {
    public static final Map<String, Product> catalogue = new LinkedHashMap<String, Product>();
    public static final List<Purchase> purchases = new ArrayList<Purchase>();
    public static boolean paymentSucceeds = false;
    private static long payments = 0;

    public interface OnInitializeFinishedListener {
        void onSuccess();

        void onFail(NIAPHelperErrorType errorType);
    }

    public interface GetProductDetailsListener {
        void onSuccess(List<Product> validProducts, List<InvalidProduct> invalidProducts);

        void onFail(NIAPHelperErrorType errorType);
    }

    public interface GetPurchasesListener {
        void onSuccess(List<Purchase> purchaseList);

        void onFail(NIAPHelperErrorType errorType);
    }

    public interface RequestPaymentListener {
        void onSuccess(Purchase purchase);

        void onFail(NIAPHelperErrorType errorType);

        void onCancel();
    }

    public interface ConsumeListener {
        void onSuccess(Purchase purchase);

        void onFail(NIAPHelperErrorType errorType);
    }

    public NIAPHelper(Context context, String publicKey) {
    }

    /**
     * Always succeeds, even where the real helper reports a missing Naver app store.
     */
    public void initialize(OnInitializeFinishedListener listener) {
        listener.onSuccess();
    }

    public void terminate() {
    }

    public void updateOrInstallAppstore(Activity activity) {
        Log.d("NIAP", "the Naver app store would be installed here");
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void getProductDetailsAsync(ArrayList<String> productCodes, GetProductDetailsListener listener) {
        List<Product> valid = new ArrayList<Product>();
        List<InvalidProduct> invalid = new ArrayList<InvalidProduct>();
        for (String code : productCodes) {
            if (catalogue.containsKey(code))
                valid.add(catalogue.get(code));
            else
                invalid.add(new InvalidProduct(code));
        }
        listener.onSuccess(valid, invalid);
    }

    public void getPurchasesAsync(GetPurchasesListener listener) {
        listener.onSuccess(new ArrayList<Purchase>(purchases));
    }

    /**
     * Answers at once without a payment screen, so handleActivityResult has nothing to finish.
     */
    public void requestPayment(Activity activity, String productCode, String developerPayload, int requestCode,
            RequestPaymentListener listener) {
        if (!paymentSucceeds) {
            listener.onCancel();
            return;
        }
        payments++;
        Purchase purchase = new Purchase(productCode, "naver." + payments, developerPayload, payments);
        purchases.add(purchase);
        listener.onSuccess(purchase);
    }

    public void consumeAsync(Purchase purchase, ConsumeListener listener) {
        purchases.remove(purchase);
        listener.onSuccess(purchase);
    }
}
