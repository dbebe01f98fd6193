// Stand-in for the OpenIAB billing library's OpenIabHelper: a store that sets up, sells nothing
// and owns nothing. Tests may set sPaid to make it report the purchase as owned and bought.
package org.onepf.oms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;
import org.onepf.oms.appstore.googleUtils.SkuDetails;

import java.util.List;
import java.util.Map;

public class OpenIabHelper {

    /**
     * Never set by the app: only tests flip it to true to act as a paid user.
     */
    public static boolean sPaid = false;
    /**
     * The price the stand-in store lists for every SKU.
     */
    public static final String PRICE = "$0.99";

    public static final String NAME_STAND_IN = "stand-in store";

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mSetupDone;

    public OpenIabHelper(Context context, Options options) {
    }

    public void startSetup(final IabHelper.OnIabSetupFinishedListener listener) {
        mSetupDone = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public void dispose() {
        mSetupDone = false;
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // The purchase flow starts no store activity, so no result is ours.
        return false;
    }

    public void launchPurchaseFlow(Activity act, final String sku, int requestCode,
                                   final IabHelper.OnIabPurchaseFinishedListener listener) {
        if (!mSetupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: launchPurchaseFlow");
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (sPaid) {
                    listener.onIabPurchaseFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(sku));
                } else {
                    listener.onIabPurchaseFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_ERROR, "Payment refused by the stand-in store"), null);
                }
            }
        });
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final IabHelper.QueryInventoryFinishedListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Inventory inventory = new Inventory();
                for (String sku : moreSkus) {
                    if (querySkuDetails) {
                        inventory.addSkuDetails(new SkuDetails(sku, PRICE));
                    }
                    if (sPaid) {
                        inventory.addPurchase(new Purchase(sku));
                    }
                }
                listener.onQueryInventoryFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    public String getConnectedAppstoreName() {
        return mSetupDone ? NAME_STAND_IN : null;
    }

    public static class Options {

        public static class Builder {

            // The stand-in store checks no keys and searches no other stores.
            public Builder setStoreSearchStrategy(int storeSearchStrategy) {
                return this;
            }

            public Builder setVerifyMode(int verifyMode) {
                return this;
            }

            public Builder addStoreKeys(Map<String, String> storeKeys) {
                return this;
            }

            public Options build() {
                return new Options();
            }
        }
    }
}
