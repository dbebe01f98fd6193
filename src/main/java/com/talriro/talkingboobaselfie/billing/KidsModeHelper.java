/*
 * Tracks the kids mode feature: whether it is enabled, whether it has been purchased, and its
 * display price, all stored through PreferencesManager. onCreate sets up the billing helper and,
 * once setup succeeds, queries the inventory for the kids mode SKU. The inventory callback stores
 * the purchase flag and price, and notifies listeners when a new purchase appears. purchase()
 * starts the store flow, whose result comes back through onActivityResult and
 * mPurchaseFinishedListener. Enable, disable and purchase events go out to a static listener list
 * shared by all instances, and onDestroy disposes the helper so that late callbacks return early.
 */
package com.talriro.talkingboobaselfie.billing;

import android.app.Activity;
import android.content.Intent;

import com.talriro.talkingboobaselfie.App;
import com.talriro.talkingboobaselfie.dev.BuildConfiguration;
import com.talriro.talkingboobaselfie.model.AppConfig;
import com.talriro.talkingboobaselfie.ui.activities.ActivityKidsMode;
import com.talriro.talkingboobaselfie.ui.dialogs.DialogDisableKidsMode;
import com.talriro.talkingboobaselfie.utility.L;
import com.talriro.talkingboobaselfie.utility.PreferencesManager;
import com.talriro.talkingboobaselfie.utility.Utils;

import java.util.ArrayList;
import java.util.List;

import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;
import org.onepf.oms.appstore.googleUtils.SkuDetails;

public class KidsModeHelper {

    /**
     * Request code for the purchase flow; the activity's results reach the billing helper only
     * through onActivityResult.
     */
    static final int RC_REQUEST = 10001;

    private static final String PREF_KIDS_MODE_ENABLED = "pref_kids_mode_enabled";
    private static final String PREF_KIDS_MODE_PURCHASED = "pref_kids_mode_purchased";
    private static final String PREF_KIDS_MODE_PRICE = "pref_kids_mode_price";
    /**
     * Static, so listeners registered through one instance are notified by every instance. The
     * ArrayList allows duplicates, and a listener added twice is called twice.
     */
    private static final List<KidsModeListener> mListeners = new ArrayList<>();

    private IABHelper mHelper;
    private OnInventoryFinishedListener mInventoryListener;

    private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            L.e("Query inventory finished.");

            // onDestroy may have cleared mHelper while the query was running; the result is then
            // ignored.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                L.e("Failed to query inventory: " + result);
                // On failure, neither the preferences nor the inventory listener are touched, so
                // the last stored purchase flag and price stay in place.
                return;
            }

            L.e("Query inventory was successful.");
            boolean purchased = inventory.getPurchase(IABConfig.SKU_KIDS_MODE) != null;
            // Read before the new value is stored, so the notification below fires only when the
            // state changes from not purchased to purchased. If the version does not mark kids
            // mode as paid, isPurchased is already true and no notification is sent.
            boolean oldPurchased = isPurchased();

            L.e("kids mode purchased is " + purchased);

            PreferencesManager.getInst().put(PREF_KIDS_MODE_PURCHASED, purchased);

            if (!oldPurchased && purchased) {
                notifyKidsModePurchased();
            }

            SkuDetails kidsModeDetails = inventory.getSkuDetails(IABConfig.SKU_KIDS_MODE);
            // If there are no SKU details, the previously stored price is kept.
            if (kidsModeDetails != null) {
                PreferencesManager.getInst().put(PREF_KIDS_MODE_PRICE, kidsModeDetails.getPrice());
            }

            if (mInventoryListener != null) {
                mInventoryListener.onInventoryFinished();
            }
        }
    };

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            L.e("Purchase finished: " + result + ", purchase: " + purchase);

            if (mHelper == null) return;

            if (result.isFailure()) {
                L.e("Error purchasing: " + result);
                // Failures with response code 1 are not sent to analytics; all other failures are.
                if (result.getResponse() != 1) {
                    App.getInstance().sendAnalyticsEvent("KidsModePayment_Failed");
                }
                return;
            }

            L.e("Purchase successful.");

            // Only the kids mode SKU triggers onPurchased; a successful purchase of any other SKU
            // is only logged.
            if (purchase.getSku().equals(IABConfig.SKU_KIDS_MODE)) {
                // bought the kids mode!
                onPurchased();
            }

        }
    };

    public void onCreate(final Activity activity) {

        // Free builds store a price of "0" and skip billing entirely, leaving mHelper null, so
        // onActivityResult returns false and onDestroy does nothing.
        if(BuildConfiguration.isKidsModeFree()){
            PreferencesManager.getInst().put(PREF_KIDS_MODE_PRICE, "0");
            return;
        }

        mHelper = IABHelperCreator.create(activity);


        L.e("Starting setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                L.e("Setup finished.");

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    L.e("Problem setting up in-app billing: " + result);
                    // A setup failure ends here, with no inventory query.
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;
                L.e("Store name:" + mHelper.getAppStoreName());
                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                L.e("Setup successful. Querying inventory.");
                List<String> skus = new ArrayList<>();
                skus.add(IABConfig.SKU_KIDS_MODE);
                // Asks for SKU details too, so the callback can store the price.
                mHelper.queryInventoryAsync(true, skus, mGotInventoryListener);
            }
        });
    }

    public void onDestroy() {
        if (mHelper != null) {
            mHelper.dispose();
            // Cleared so that pending setup, inventory and purchase callbacks see null and return
            // early.
            mHelper = null;
        }
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        L.e("onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (mHelper == null) return false;

        // True means the billing helper consumed this result; on false, the caller must handle it.
        if (mHelper.handleActivityResult(requestCode, resultCode, data)) {
            return true;
        } else {
            return false;
        }
    }

    private void onPurchased() {
        App.getInstance().sendAnalyticsEvent("KidsModePayment_Success");
        PreferencesManager.getInst().put(PREF_KIDS_MODE_PURCHASED, true);
        notifyKidsModePurchased();
    }

    public static void addKidsModeListener(KidsModeListener listener) {
        mListeners.add(listener);
    }

    public static void removeKidsModeListener(KidsModeListener listener) {
        // Removes only the first matching registration.
        mListeners.remove(listener);
    }

    public void setInventoryListener(OnInventoryFinishedListener listener) {
        mInventoryListener = listener;
    }

    public static boolean isEnabled() {
        return PreferencesManager.getInst().get(PREF_KIDS_MODE_ENABLED, false);
    }

    public static boolean isPurchased() {
        // When the app version does not mark kids mode as paid, it counts as purchased whatever
        // the stored flag says.
        if (AppConfig.instance.getVersion().isKidsModePaid()) {
            return PreferencesManager.getInst().get(PREF_KIDS_MODE_PURCHASED, false);
        } else {
            return true;
        }

    }

    public static String getPrice() {
        // Returns an empty string until an inventory query or a free build has stored a price.
        return PreferencesManager.getInst().get(PREF_KIDS_MODE_PRICE, "");
    }

    public void enableOrDisable(final Activity activity) {
        if (isEnabled()) {
            // Disabling requires the dialog to report success; both outcomes reapply immersive
            // mode to the activity.
            DialogDisableKidsMode.show(activity, new DialogDisableKidsMode.IDisableKidsListener() {
                @Override
                public void onSuccess() {
                    L.e("success disable kids mode");
                    PreferencesManager.getInst().put(PREF_KIDS_MODE_ENABLED, false);
                    notifyKidsModeDisabled();
                    Utils.setImmersiveModeIfSupported(activity);
                }

                @Override
                public void onCancel() {
                    Utils.setImmersiveModeIfSupported(activity);
                    L.e("kids mode dialog cancel");
                }
            });
        } else {
            // This branch only opens the kids mode screen; it does not change the enabled flag.
            ActivityKidsMode.start(activity);
        }
    }

    public void checkKidsMode() {
        // Replays the stored state to every listener, even when nothing has changed.
        if (isEnabled()) {
            notifyKidsModeEnabled();
            L.e("kids mode dialog enabled");
        } else {
            notifyKidsModeDisabled();
            L.e("kids mode dialog disabled");
        }
    }

    public void enable() {
        // The flag is stored before listeners run, so any listener that calls isEnabled sees the
        // new value.
        PreferencesManager.getInst().put(PREF_KIDS_MODE_ENABLED, true);
        notifyKidsModeEnabled();
    }

    public void disable() {
        PreferencesManager.getInst().put(PREF_KIDS_MODE_ENABLED, false);
        notifyKidsModeDisabled();
    }

    public void purchase(Activity activity) {
        L.e("launch purchase");
        // Free builds record the purchase at once, without any store call.
        if(BuildConfiguration.isKidsModeFree()){
            onPurchased();
            return;
        }
        // An IllegalStateException from the helper is discarded; in that case no purchase flow
        // starts and the purchase listener is not called.
        try {
            mHelper.launchPurchaseFlow(activity, IABConfig.SKU_KIDS_MODE, RC_REQUEST,
                    mPurchaseFinishedListener, "");
        } catch (IllegalStateException exception) {
        }
    }

    private void notifyKidsModeEnabled() {
        // Listeners must not add or remove themselves during this loop, because changing the list
        // while iterating it throws ConcurrentModificationException.
        for (KidsModeListener listener : mListeners) {
            listener.onKidsModeEnabled();
        }
    }

    private void notifyKidsModeDisabled() {
        for (KidsModeListener listener : mListeners) {
            listener.onKidsModeDisabled();
        }
    }

    private void notifyKidsModePurchased() {
        for (KidsModeListener listener : mListeners) {
            listener.onKidsModePurchased();
        }
    }

    /**
     * Receives kids mode state changes from any KidsModeHelper instance.
     */
    public interface KidsModeListener {
        void onKidsModeEnabled();

        void onKidsModeDisabled();

        void onKidsModePurchased();
    }

    /**
     * Called after a successful inventory query has stored its results.
     */
    public interface OnInventoryFinishedListener {
        void onInventoryFinished();
    }
}
