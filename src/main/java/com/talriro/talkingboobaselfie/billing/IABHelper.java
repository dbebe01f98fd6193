/*
 * Billing operations that KidsModeHelper needs, so it works against this interface while
 * IABHelperCreator picks the store library behind it. KidsModeHelper calls queryInventoryAsync
 * only from the startSetup callback.
 */
package com.talriro.talkingboobaselfie.billing;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

import org.onepf.oms.appstore.googleUtils.IabHelper;

public interface IABHelper {

    void startSetup(IabHelper.OnIabSetupFinishedListener listener);

    void dispose();

    boolean handleActivityResult(int requestCode, int resultCode, Intent data);

    void launchPurchaseFlow(Activity act, String sku, int requestCode, IabHelper.OnIabPurchaseFinishedListener listener, String extraData);

    void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, IabHelper.QueryInventoryFinishedListener listener);

    String getAppStoreName();
}
