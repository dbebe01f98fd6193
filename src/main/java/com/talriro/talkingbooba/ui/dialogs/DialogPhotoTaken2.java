/*
 * Shows and hides a panel of cancel, share and save buttons that takes the place of another button
 * layout, and passes button clicks and dialog dismiss or cancel events to one
 * DialogPhotoTakenListener. show() and dismiss() swap visibility between the panel and the other
 * layout, so after either call only one of them is visible. The constructor wires the three
 * buttons and sets their localized labels. The listener can be set later; every callback checks it
 * for null, so events that arrive before setPhotoTakenListener are dropped.
 */
package com.talriro.talkingbooba.ui.dialogs;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.talriro.talkingboobaselfie.R;
import com.talriro.talkingboobaselfie.utility.Localization;

public class DialogPhotoTaken2 implements DialogInterface.OnDismissListener, DialogInterface.OnCancelListener, View.OnClickListener {

    private final View mBaseView;
    private DialogPhotoTakenListener mPhotoTakenListener;
    private final View mLayoutButtons;

    /**
     * baseView must contain all three button ids, and each must be a TextView, because the labels
     * are set through a cast.
     */
    public DialogPhotoTaken2(View baseView, View layoutButtons) {
        mBaseView = baseView;
        mLayoutButtons = layoutButtons;
        mBaseView.findViewById(R.id.button_cancel).setOnClickListener(this);
        mBaseView.findViewById(R.id.button_share).setOnClickListener(this);
        mBaseView.findViewById(R.id.button_save).setOnClickListener(this);

        ((TextView)mBaseView.findViewById(R.id.button_cancel)).setText(Localization.getString("share_button_cancel"));
        ((TextView)mBaseView.findViewById(R.id.button_share)).setText(Localization.getString("share_window_title"));
        ((TextView)mBaseView.findViewById(R.id.button_save)).setText(Localization.getString("share_button_gallery"));
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (mPhotoTakenListener != null) {
            mPhotoTakenListener.onDismiss();
        }
    }


    @Override
    public void onCancel(DialogInterface dialog) {
        if (mPhotoTakenListener != null) {
            mPhotoTakenListener.onCancel();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_cancel:
                // Only the panel is hidden here; unlike dismiss(), this does not change the
                // visibility of mLayoutButtons.
                mBaseView.setVisibility(View.GONE);
                if (mPhotoTakenListener != null) {
                    mPhotoTakenListener.onCancel();
                }
                break;
            // Share and save leave both views' visibility to the listener.
            case R.id.button_share:
                if (mPhotoTakenListener != null) {
                    mPhotoTakenListener.onShare();
                }
                break;
            case R.id.button_save:
                if (mPhotoTakenListener != null) {
                    mPhotoTakenListener.onSave();
                }
                break;
        }
    }

    public void setPhotoTakenListener(DialogPhotoTakenListener listener) {
        mPhotoTakenListener = listener;
    }

    public boolean isShowing() {
        // Checks only the panel's own visibility, so INVISIBLE counts as not showing.
        return mBaseView.getVisibility() == View.VISIBLE;
    }

    public void show() {
        mLayoutButtons.setVisibility(View.GONE);
        mBaseView.setVisibility(View.VISIBLE);
    }

    public void dismiss() {
        mBaseView.setVisibility(View.GONE);
        mLayoutButtons.setVisibility(View.VISIBLE);
    }
}
