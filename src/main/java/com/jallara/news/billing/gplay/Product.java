package com.jallara.news.billing.gplay;

/**
 * A product of the Play store as the billing service describes it; the fields are filled from the
 * store's product details JSON, subscription from the product type and purchased by the caller.
 */
public class Product {

    public String productId;
    public String title;
    public String description;
    public String price;
    public boolean subscription;
    public boolean purchased;

    public Product() {
    }

    @Override
    public String toString() {
        return "Product{" + productId + ", " + title + ", " + price
                + (subscription ? ", subscription" : "") + (purchased ? ", purchased" : "") + "}";
    }
}
