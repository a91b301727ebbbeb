package com.tellalin.sdk.models;

/**
 * Virtual currency granted for an ad, and the network that granted it.
 */
public class VirtualCurrencyDetail {

    /**
     * A double, so a fractional amount such as 2.5 is kept.
     */
    private double amount;
    private String networkId;

    public double getAmount() {
        return amount;
    }

    public String getNetworkId() {
        return networkId;
    }
}
