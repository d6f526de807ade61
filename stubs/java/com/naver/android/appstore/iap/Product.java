package com.naver.android.appstore.iap;

/** Stand-in for a Naver store product. */
public class Product {
    private final String code;
    private final String name;
    private final int sellPrice;

    public Product(String code, String name, int sellPrice) {
        this.code = code;
        this.name = name;
        this.sellPrice = sellPrice;
    }

    public String getProductCode() {
        return code;
    }

    public String getProductName() {
        return name;
    }

    public int getSellPrice() {
        return sellPrice;
    }

    @Override
    public String toString() {
        return code + " " + name + " " + sellPrice;
    }
}
