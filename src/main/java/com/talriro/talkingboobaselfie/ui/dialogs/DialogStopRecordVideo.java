/*
 * Compact dialog shown after a video recording stops, with play, share and close buttons that
 * forward to an optional IStopRecordDialogListener. Unlike the photo dialog it sizes to its
 * content and can be cancelled by touching outside or pressing Back. Cancel and dismiss events
 * reach the listener through the dialog's own listeners, which the class registers on itself.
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

public class DialogStopRecordVideo extends Dialog implements DialogInterface.OnDismissListener, DialogInterface.OnCancelListener, View.OnClickListener {
    private Button mButtonPlay;
    private Button mButtonShare;
    private IStopRecordDialogListener mListener;

    public void setOnStopRecordDialogListener(IStopRecordDialogListener listener) {
        mListener = listener;
    }

    public DialogStopRecordVideo(Activity ownerActivity) {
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
        setContentView(R.layout.dialog_sharing);

        getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        getWindow().setGravity(Gravity.CENTER);

        mButtonPlay = findViewById(R.id.button_play);
        mButtonShare = findViewById(R.id.button_share);

        // Double-quote characters are stripped from the localized play label before it is shown.
        mButtonPlay.setText(Localization.getString("share_button_play").replace("\"", ""));
        mButtonShare.setText(Localization.getString("share_window_title"));

        mButtonPlay.setOnClickListener(this);
        mButtonShare.setOnClickListener(this);
        findViewById(R.id.button_close).setOnClickListener(this);

        setOnDismissListener(this);
        setOnCancelListener(this);
        // An outside touch cancels the dialog, which sends onCancel and then onDismiss to the
        // listener.
        setCanceledOnTouchOutside(true);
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
        // dismiss() also triggers the registered OnDismissListener, so a close tap reaches
        // mListener.onDismiss through both paths.
        switch (view.getId()) {
            case R.id.button_play:
                if ( mListener!=null ) mListener.onPlay();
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
     * Callbacks for cancel, dismiss, play and share; each is skipped when no listener is set.
     */
    public interface IStopRecordDialogListener {
        void onCancel();
        void onDismiss();

        void onPlay();
        void onShare();
    }
}
