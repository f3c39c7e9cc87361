package com.jallara.news.billing.gplay;

/**
 * A purchase as the Play store's billing service reports it; purchaseState 0 means purchased.
 */
public class Purchase {

    public String productId;
    public int purchaseState;

    public Purchase() {
    }

    @Override
    public String toString() {
        return "Purchase{" + productId + ", state " + purchaseState + "}";
    }
}
