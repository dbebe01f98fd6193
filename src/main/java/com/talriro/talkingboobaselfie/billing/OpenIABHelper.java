/*
 * Adapts the OpenIAB library's OpenIabHelper to the IABHelper interface, building it with the
 * store keys from IABConfig and passing each call straight through. Results come back from the
 * library to the listeners that KidsModeHelper supplies.
 */
package com.talriro.talkingboobaselfie.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import org.onepf.oms.OpenIabHelper;
import org.onepf.oms.appstore.googleUtils.IabHelper;

public class OpenIABHelper implements IABHelper {

    private OpenIabHelper mHelper;

    public OpenIABHelper(Context context) {
        // Options are fixed at construction, and the store key map is added here, so a store
        // missing from STORE_KEYS_MAP gets no key.
        final OpenIabHelper.Options options = new OpenIabHelper.Options.Builder()
                .setStoreSearchStrategy(2)
                .setVerifyMode(0)
                .addStoreKeys(IABConfig.STORE_KEYS_MAP)
                .build();
        mHelper = new OpenIabHelper(context, options);
    }

    public void startSetup(IabHelper.OnIabSetupFinishedListener listener) {
        mHelper.startSetup(listener);
    }

    @Override
    public void dispose() {
        mHelper.dispose();
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, IabHelper.OnIabPurchaseFinishedListener listener, String extraData) {
        mHelper.launchPurchaseFlow(act, sku, requestCode, listener);
    }

    @Override
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, IabHelper.QueryInventoryFinishedListener listener) {
        mHelper.queryInventoryAsync(querySkuDetails, moreSkus, listener);
    }

    @Override
    public String getAppStoreName() {
        return mHelper.getConnectedAppstoreName();
    }
}
