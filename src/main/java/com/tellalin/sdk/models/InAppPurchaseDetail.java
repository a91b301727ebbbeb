/*
 * Holds one in-app purchase's details behind getters only. With no setter or constructor argument
 * in the class, its strings and store start as null and price as 0.
 */
package com.tellalin.sdk.models;

import com.tellalin.sdk.enums.IAPStoreType;

/**
 * An in-app purchase reported through the IAP tracker.
 */
public class InAppPurchaseDetail {

    private String productId;
    /**
     * A whole number; no unit or scale is applied to it here.
     */
    private int price;
    private String currencyCode;
    private String title;
    private String description;
    private IAPStoreType purchaseStore;
    /**
     * The purchase payload and its signature are kept as raw strings, next to the store they came
     * from.
     */
    private String purchaseData;
    private String purchaseSignature;

    public String getProductId() {
        return productId;
    }

    public int getPrice() {
        return price;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public IAPStoreType getPurchaseStore() {
        return purchaseStore;
    }

    public String getPurchaseData() {
        return purchaseData;
    }

    public String getPurchaseSignature() {
        return purchaseSignature;
    }
}
