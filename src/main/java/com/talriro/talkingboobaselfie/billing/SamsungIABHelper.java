/*
 * Adapts the Samsung IAP library to the IABHelper interface by translating its callbacks into the
 * IabResult, Purchase, Inventory and SkuDetails types of the org.onepf googleUtils package.
 * startSetup must run first: it creates the SamsungIapHelper that launchPurchaseFlow and
 * queryInventoryAsync need. dispose drops that helper again, after which both methods log an error
 * and return without calling their listener. Results arrive through the library's listeners rather
 * than activity results, and getResultCode and parseDate convert error codes and date strings for
 * both flows.
 */
package com.talriro.talkingboobaselfie.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.talriro.talkingboobaselfie.utility.L;
import com.samsung.android.sdk.iap.lib.helper.SamsungIapHelper;
import com.samsung.android.sdk.iap.lib.listener.OnGetInboxListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.InboxVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;
import org.onepf.oms.appstore.googleUtils.SkuDetails;

public class SamsungIABHelper implements IABHelper {

    private static final String TAG = SamsungIABHelper.class.getSimpleName();

    private static final String NAME_SAMSUNG = "samsung";
    private static final String DATE_FORMAT = "yyyy.MM.dd HH:mm:ss";

    private Context mContext;
    /**
     * Static, so it is shared by every instance: only the first queryInventoryAsync call in the
     * process that gets past the null check reaches the inbox, and later calls return without
     * calling their listener.
     */
    private static boolean sFetchInventory = true;
    private SamsungIapHelper mIapHelper;

    public SamsungIABHelper(Context context) {
        mContext = context;
    }

    @Override
    public void startSetup(IabHelper.OnIabSetupFinishedListener listener) {
        // Setup reports success with code 0 and no message straight away, without waiting on the
        // library.
        mIapHelper = SamsungIapHelper.getInstance(mContext, 0);
        listener.onIabSetupFinished(new IabResult(0, null));
    }

    @Override
    public void dispose() {
        mIapHelper = null;
    }

    @Override
    public void launchPurchaseFlow(final Activity act, String sku, int requestCode,
                                   IabHelper.OnIabPurchaseFinishedListener listener, final String extraData) {
        if (mIapHelper == null) {
            L.e(TAG, "IabHelper doesn't initialized");
            return;
        }

        mIapHelper.startPayment(sku, true, true, new OnPaymentListener() {
            @Override
            public void onPayment(ErrorVo errorVo, PurchaseVo purchaseVo) {

                // A null ErrorVo counts as success with the text "OK". A Purchase is built only
                // for code 0; for any other code the listener receives null.
                int errorCode = getResultCode(errorVo);
                String errorString = errorVo != null ? errorVo.getErrorString() : "OK";

                Purchase purchase = null;
                if (errorCode == 0) {
                    purchase = new Purchase(NAME_SAMSUNG);
                    purchase.setOriginalJson(purchaseVo.dump());
                    purchase.setOrderId(purchaseVo.getPaymentId());
                    purchase.setPurchaseTime(parseDate(purchaseVo.getPurchaseDate()));
                    purchase.setToken(purchaseVo.getPurchaseId());
                    // The item type is left empty and the purchase state is set to 0; the
                    // developer payload is the extraData passed in, not a value read back from
                    // Samsung.
                    purchase.setItemType("");
                    purchase.setSku(purchaseVo.getItemId());
                    purchase.setPackageName(act.getPackageName());
                    purchase.setPurchaseState(0);
                    purchase.setDeveloperPayload(extraData);
                }
                listener.onIabPurchaseFinished(new IabResult(errorCode, errorString), purchase);
            }
        });
    }

    @Override
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> skus,
                                    final IabHelper.QueryInventoryFinishedListener listener) {
        if (mIapHelper == null) {
            L.e(TAG, "IabHelper doesn't initialized");
            return;
        }
        if (!sFetchInventory) return;

        // The flag is cleared before the request goes out, so a failed or still pending query also
        // blocks later ones.
        sFetchInventory = false;
        final Inventory inventory = new Inventory();
        // The SKU list is sent as one comma-joined string, e.g. ["gold", "silver"] becomes
        // "gold,silver".
        mIapHelper.getItemInboxList(TextUtils.join(",", skus), new OnGetInboxListener() {
            @Override
            public void onGetItemInbox(ErrorVo errorVo, ArrayList<InboxVo> arrayList) {
                int errorCode = getResultCode(errorVo);
                String errorString = errorVo != null ? errorVo.getErrorString() : "OK";

                // On an error code or a null list, the listener is still called, with an empty
                // Inventory.
                if (errorCode == 0 && arrayList != null) {
                    for(InboxVo i : arrayList){
                        Purchase purchase = new Purchase(NAME_SAMSUNG);
                        purchase.setOriginalJson(i.dump());
                        purchase.setItemType(i.getType());
                        purchase.setSku(i.getItemId());
                        purchase.setPackageName(mContext.getPackageName());
                        purchase.setPurchaseState(0);
                        purchase.setDeveloperPayload("");
                        purchase.setOrderId(i.getPaymentId());
                        purchase.setPurchaseTime(parseDate(i.getPurchaseDate()));
                        purchase.setToken(i.getPurchaseId());
                        inventory.addPurchase(purchase);

                        // Details come from the same inbox entry, so only items already in the
                        // inbox get SkuDetails.
                        if (querySkuDetails) {
                            String title = i.getItemName();
                            String price = i.getItemPriceString();
                            String description = i.getItemDesc();
                            SkuDetails skuDetails = new SkuDetails(i.getType(), i.getItemId(),
                                    title, price, description);
                            inventory.addSkuDetails(skuDetails);
                        }
                    }
                }

                listener.onQueryInventoryFinished(new IabResult(errorCode, errorString), inventory);
            }
        }, false);

    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {

        // Always false, since both flows report through the library's listeners instead of
        // onActivityResult.
        return false;
    }

    // Maps Samsung IAP error codes to IabHelper response codes
    private int getResultCode(ErrorVo errorVo) {
        // There are five outcomes: a null ErrorVo or code 0 gives 0, 1 stays 1, -1003 gives 7,
        // -1005 gives 4, and any other code, such as -1000, gives 6.
        if (errorVo != null) {
            switch (errorVo.getErrorCode()) {
                case 0:
                    return 0;
                case 1:
                    return 1;
                case -1003:
                    return 7;
                case -1005:
                    return 4;
                default:
                    return 6;
            }
        } else {
            return 0;
        }
    }

    /**
     * Parses with the "yyyy.MM.dd HH:mm:ss" pattern in the device's default locale and time zone
     * and returns epoch milliseconds, or 0 when the text does not match.
     */
    private long parseDate(String date) {
        try {
            SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
            Date d = df.parse(date);
            return d.getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    @Override
    public String getAppStoreName() {
        return NAME_SAMSUNG;
    }
}
