/*
 * Extends Owner with account-level data: usage counters, enabled feature sets, client payment and
 * key settings, and the account tier. The two nested holder classes are inner classes, not static
 * ones. Each instance therefore needs an enclosing OwnerExtended, so outside code creates one with
 * an expression such as owner.new ClientConfig(). All fields start null or zero and change only
 * through setters.
 */
package net.dalsalix.mc.model;

import java.util.List;

public class OwnerExtended extends Owner {

    private AccountAccountingInfo accountingInfo;
    /**
     * Holds the list passed to the setter as is; the getter returns that same list, so changes
     * made through either side are shared.
     */
    private List<AccountFeatureSet> featureSets;
    private ClientConfig clientConfig;
    private AccountLevel accountLevel;

    public AccountLevel getAccountLevel() {
        return accountLevel;
    }

    public AccountAccountingInfo getAccountingInfo() {
        return accountingInfo;
    }

    public ClientConfig getClientConfig() {
        return clientConfig;
    }

    public List<AccountFeatureSet> getFeatureSets() {
        return featureSets;
    }

    public void setAccountLevel(AccountLevel accountLevel) {
        this.accountLevel = accountLevel;
    }

    public void setAccountingInfo(AccountAccountingInfo accountingInfo) {
        this.accountingInfo = accountingInfo;
    }

    public void setClientConfig(ClientConfig clientConfig) {
        this.clientConfig = clientConfig;
    }

    public void setFeatureSets(List<AccountFeatureSet> featureSets) {
        this.featureSets = featureSets;
    }

    /**
     * Usage counters for the account as plain ints, each 0 until set. The deprecated mobile-key
     * pair has the same used and contingent shape as the smartphone-user pair that follows, and
     * both pairs keep their own values.
     */
    public class AccountAccountingInfo {
        private int nofContacts;
        private int nofCards;
        private int nofLocks;

        @Deprecated
        private int nofMobileKeysUsed;
        @Deprecated
        private int nofMobileKeysContingent;

        private int nofSmartphoneUsersUsed;
        private int nofSmartphoneUsersContingent;

        public int getNofCards() {
            return nofCards;
        }

        public int getNofContacts() {
            return nofContacts;
        }

        public int getNofLocks() {
            return nofLocks;
        }

        @Deprecated
        public int getNofMobileKeysContingent() {
            return nofMobileKeysContingent;
        }

        @Deprecated
        public int getNofMobileKeysUsed() {
            return nofMobileKeysUsed;
        }

        public int getNofSmartphoneUsersContingent() {
            return nofSmartphoneUsersContingent;
        }

        public int getNofSmartphoneUsersUsed() {
            return nofSmartphoneUsersUsed;
        }

        public void setNofCards(int nofCards) {
            this.nofCards = nofCards;
        }

        public void setNofContacts(int nofContacts) {
            this.nofContacts = nofContacts;
        }

        public void setNofLocks(int nofLocks) {
            this.nofLocks = nofLocks;
        }

        @Deprecated
        public void setNofMobileKeysContingent(int nofMobileKeysContingent) {
            this.nofMobileKeysContingent = nofMobileKeysContingent;
        }

        @Deprecated
        public void setNofMobileKeysUsed(int nofMobileKeysUsed) {
            this.nofMobileKeysUsed = nofMobileKeysUsed;
        }

        public void setNofSmartphoneUsersContingent(int nofSmartphoneUsersContingent) {
            this.nofSmartphoneUsersContingent = nofSmartphoneUsersContingent;
        }

        public void setNofSmartphoneUsersUsed(int nofSmartphoneUsersUsed) {
            this.nofSmartphoneUsersUsed = nofSmartphoneUsersUsed;
        }
    }

    /**
     * Feature flags an account can carry in featureSets; None is a member of its own, so an empty
     * list and a list holding None are distinct.
     */
    public enum AccountFeatureSet {
        None, Basic, MultiAdmin, ExtendedLogs
    }

    /**
     * Account tier, held in accountLevel; null when never set.
     */
    public enum AccountLevel {
        Basic, Smartbusiness
    }

    /**
     * How a payment flow is offered; ClientConfig keeps separate modes for mobile keys and for the
     * business tier.
     */
    public enum PaymentMode {
        Hide, Recurly, PlatformNative
    }

    /**
     * Client-side settings; restrictMobileKeys defaults to false and both payment modes default to
     * null until set.
     */
    public class ClientConfig {
        private boolean restrictMobileKeys;
        private PaymentMode mobileKeysPaymentMode;
        private PaymentMode smartBusinessPaymentMode;

        public PaymentMode getMobileKeysPaymentMode() {
            return mobileKeysPaymentMode;
        }

        public PaymentMode getSmartBusinessPaymentMode() {
            return smartBusinessPaymentMode;
        }

        public boolean isRestrictMobileKeys() {
            return restrictMobileKeys;
        }

        public void setMobileKeysPaymentMode(PaymentMode mobileKeysPaymentMode) {
            this.mobileKeysPaymentMode = mobileKeysPaymentMode;
        }

        public void setRestrictMobileKeys(boolean b) {
            this.restrictMobileKeys = b;
        }

        public void setSmartBusinessPaymentMode(PaymentMode smartBusinessPaymentMode) {
            this.smartBusinessPaymentMode = smartBusinessPaymentMode;
        }
    }
}
