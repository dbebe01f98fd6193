// Stand-in for OpenIAB's SkuDetails: a SKU and its listed price.
package org.onepf.oms.appstore.googleUtils;

public class SkuDetails {

    private final String mSku;
    private final String mPrice;

    public SkuDetails(String sku, String price) {
        mSku = sku;
        mPrice = price;
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }
}
