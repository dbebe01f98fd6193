// Stand-in for OpenIAB's Purchase: the SKU bought.
package org.onepf.oms.appstore.googleUtils;

public class Purchase {

    private final String mSku;

    public Purchase(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }

    @Override
    public String toString() {
        return "PurchaseInfo: " + mSku;
    }
}
