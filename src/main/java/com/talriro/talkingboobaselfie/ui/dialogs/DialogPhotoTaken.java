/*
 * Full-width, non-cancelable dialog whose save, share and close buttons forward to an optional
 * Listener. Labels come from Localization. Every forward is skipped when no listener has been set,
 * so setListener must be called before use for any callback to arrive.
 */
package com.talriro.talkingboobaselfie.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import com.talriro.talkingboobaselfie.R;
import com.talriro.talkingboobaselfie.utility.Localization;

/**
 * Диалоговое окно появляющееся при удачном завершении создания Фото
 */
@Deprecated
public class DialogPhotoTaken extends Dialog implements DialogInterface.OnDismissListener, DialogInterface.OnCancelListener, View.OnClickListener {
    private Button mButtonSave;
    private Button mButtonShare;
    private Listener mListener;

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public DialogPhotoTaken(Activity ownerActivity) {
        // A translucent theme without a title bar lets the layout draw its own frame over the
        // owner activity.
        super(ownerActivity, android.R.style.Theme_Translucent_NoTitleBar);

        // The owner's system UI visibility is copied so the dialog keeps the owner's bar state,
        // and the not-focusable flag stops the dialog window from taking input focus.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            getWindow().getDecorView().setSystemUiVisibility(ownerActivity.getWindow().getDecorView().getSystemUiVisibility());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_photo_taken);

        mButtonSave = findViewById(R.id.button_save);
        mButtonShare = findViewById(R.id.button_share);

        mButtonSave.setText(Localization.getString("share_button_gallery"));
        mButtonShare.setText(Localization.getString("share_window_title"));

        // Spans the full screen width but only the height its content needs.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        getWindow().setGravity(Gravity.CENTER);

        mButtonSave.setOnClickListener(this);
        mButtonShare.setOnClickListener(this);
        findViewById(R.id.button_close).setOnClickListener(this);

        setOnDismissListener(this);
        setOnCancelListener(this);
        // Back presses and outside touches do not cancel the dialog, so onCancel fires only if
        // cancel() is called from code.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        if (mListener != null) mListener.onCancel();
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        if (mListener != null) mListener.onDismiss();
    }

    @Override
    public void onClick(View view) {
        // dismiss() also triggers this dialog's OnDismissListener, so a close tap reaches
        // mListener.onDismiss through both paths.
        switch (view.getId()) {
            case R.id.button_save:
                if ( mListener!=null ) mListener.onSave();
                break;
            case R.id.button_share:
                if ( mListener!=null ) mListener.onShare();
                break;
            case R.id.button_close:
                dismiss();
                if ( mListener!=null ) mListener.onDismiss();
                break;
        }
    }

    /**
     * Callbacks for cancel, dismiss, save and share, each sent only when a listener is set.
     */
    public interface Listener {
        void onCancel();
        void onDismiss();

        void onSave();
        void onShare();
    }
}
