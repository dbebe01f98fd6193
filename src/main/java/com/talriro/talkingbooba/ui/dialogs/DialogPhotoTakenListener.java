/*
 * Callbacks for the photo panel's dismiss, cancel, share and save events.
 */
package com.talriro.talkingbooba.ui.dialogs;

public interface DialogPhotoTakenListener {
    void onDismiss();

    void onCancel();

    void onShare();

    void onSave();
}
