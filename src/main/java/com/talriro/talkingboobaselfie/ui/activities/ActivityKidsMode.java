/*
 * Screen where the user buys a kids mode unlock and, once it is bought, switches kids mode on or
 * off. A per-screen KidsModeHelper is fed the activity's onCreate, onDestroy and onActivityResult
 * calls and runs the purchase and the enable/disable actions. Purchase state, price and enabled
 * state are read through the helper's static methods. updateUI chooses between the purchase layout
 * and the enable layout from that state. It runs on every resume, when the helper's inventory
 * query finishes, and when the static kids mode listener reports a purchase.
 */
package com.talriro.talkingboobaselfie.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.talriro.talkingboobaselfie.R;
import com.talriro.talkingboobaselfie.billing.KidsModeHelper;
import com.talriro.talkingboobaselfie.utility.Localization;

public class ActivityKidsMode extends ActivityBase implements
        View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    /**
     * Instance helper that owns the purchase flow; the activity forwards its lifecycle and
     * activity results to it.
     */
    private KidsModeHelper mKidsModeHelper = new KidsModeHelper();
    private TextView mTextDescription;
    private Button mButtonPurchase;
    private LinearLayout mLinearEnable;
    private Switch mSwitch;
    private TextView mTextBack;
    private TextView mTextLabelKidsMode;

    public static void start(Context context) {
        Intent intent = new Intent(context, ActivityKidsMode.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kids_mode);
        mKidsModeHelper.onCreate(this);

        mTextDescription = (TextView) findViewById(R.id.text_cloud_center);
        mTextLabelKidsMode = (TextView) findViewById(R.id.text_label_kids_mode);
        mSwitch = (Switch) findViewById(R.id.switch_kids_mode);
        mButtonPurchase = (Button) findViewById(R.id.button_purchase);
        mLinearEnable = (LinearLayout) findViewById(R.id.layout_enable);
        mTextBack = (TextView) findViewById(R.id.text_back);

        mButtonPurchase.setOnClickListener(this);
        mTextBack.setOnClickListener(this);
        mTextLabelKidsMode.setText(Localization.getString("kids_mode_label"));
        mSwitch.setOnCheckedChangeListener(this);

        // The inventory result can change both the purchased state and the price, so the whole UI
        // is rebuilt when it arrives.
        mKidsModeHelper.setInventoryListener(new KidsModeHelper.OnInventoryFinishedListener() {
            @Override
            public void onInventoryFinished() {
                updateUI();
            }
        });

        // The registration is static, so it is undone in onDestroy; otherwise callbacks could
        // reach this activity after it is destroyed.
        KidsModeHelper.addKidsModeListener(mKidsModeListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The static listener is removed before the helper is torn down, so no purchase callback
        // arrives mid-teardown.
        KidsModeHelper.removeKidsModeListener(mKidsModeListener);
        mKidsModeHelper.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The helper returns true when the result belonged to its purchase flow; only results it
        // did not consume go to the superclass.
        if (!mKidsModeHelper.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateUI();
    }

    /**
     * The back label is reset on each refresh, and the purchased flag alone decides which of the
     * two layouts is shown.
     */
    private void updateUI() {
        mTextBack.setText(Localization.getString("kids_mode_settings_title"));
        if (KidsModeHelper.isPurchased()) {
            setEnableMode();
        } else {
            setPurchaseMode();
        }
    }

    private void setPurchaseMode() {
        // If the helper has no price yet, the button shows only the buy label; a price of "1.99"
        // gives the buy label followed by " - 1.99".
        String price = TextUtils.isEmpty(KidsModeHelper.getPrice()) ? "" : " - " + KidsModeHelper.getPrice();
        mButtonPurchase.setText(Localization.getString("kids_mode_button_buy") + price);
        mTextDescription.setText(Localization.getString("kids_mode_description_for_purchase"));
        mLinearEnable.setVisibility(View.GONE);
        mButtonPurchase.setVisibility(View.VISIBLE);
    }

    private void setEnableMode() {
        mTextDescription.setText(Localization.getString("kids_mode_description_for_enable"));
        mLinearEnable.setVisibility(View.VISIBLE);
        mButtonPurchase.setVisibility(View.GONE);
        // The switch listener is already attached, so if this value differs from the current one
        // it also fires onCheckedChanged and calls enable() or disable() on the helper.
        mSwitch.setChecked(KidsModeHelper.isEnabled());
    }

    @Override
    public void onClick(View v) {
        // One listener serves both the purchase button and the back text, so the click is
        // dispatched by view id.
        if (v.getId() == R.id.button_purchase) {
            mKidsModeHelper.purchase(this);
        } else if (v.getId() == R.id.text_back) {
            finish();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The switch is the only view given this listener; the id check keeps any other view from
        // toggling kids mode.
        if (buttonView.getId() == R.id.switch_kids_mode) {
            if (isChecked) {
                mKidsModeHelper.enable();
            } else {
                mKidsModeHelper.disable();
            }
        }
    }

    /**
     * Created as a field initializer, so it already exists when onCreate registers it; only a
     * purchase changes the screen, while the enable and disable callbacks have empty bodies.
     */
    private KidsModeHelper.KidsModeListener mKidsModeListener = new KidsModeHelper.KidsModeListener() {
        @Override
        public void onKidsModePurchased() {
            updateUI();
        }

        @Override
        public void onKidsModeEnabled() {

        }

        @Override
        public void onKidsModeDisabled() {

        }
    };
}
