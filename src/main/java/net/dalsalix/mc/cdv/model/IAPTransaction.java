/*
 * Plain mutable bean describing one purchase transaction: its id, the id of the original
 * transaction, the receipt text and the application username. All four fields start null and are
 * read and written only through the matching getters and setters, with no checks.
 */
package net.dalsalix.mc.cdv.model;

public class IAPTransaction {

    private String transactionId;

    private String originalTransactionId;

    private String receipt;

    private String applicationUsername;

    public String getApplicationUsername() {
        return applicationUsername;
    }

    public String getOriginalTransactionId() {
        return originalTransactionId;
    }

    public String getReceipt() {
        return receipt;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setApplicationUsername(String applicationUsername) {
        this.applicationUsername = applicationUsername;
    }

    public void setOriginalTransactionId(String originalTransactionId) {
        this.originalTransactionId = originalTransactionId;
    }

    public void setReceipt(String receipt) {
        this.receipt = receipt;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }
}
