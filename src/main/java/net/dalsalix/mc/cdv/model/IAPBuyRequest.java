/*
 * Plain mutable bean pairing a product id with an application username for a purchase request;
 * both fields start null until set.
 */
package net.dalsalix.mc.cdv.model;

public class IAPBuyRequest {
    private String productId;
    private String applicationUsername;

    public String getApplicationUsername() {
        return applicationUsername;
    }

    public String getProductId() {
        return productId;
    }

    public void setApplicationUsername(String applicationUsername) {
        this.applicationUsername = applicationUsername;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }
}
