/*
 * Shows a dialog asking the user to solve a KidsEquation and reports the result to a listener.
 * onSuccess fires only when the typed number passes the equation's check; a wrong, empty or
 * unparsable answer and the Cancel button all fire onCancel. All work happens inside the private
 * constructor called by the static show, and the instance itself is never returned.
 */
package com.talriro.talkingboobaselfie.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talriro.talkingboobaselfie.model.KidsEquation;
import com.talriro.talkingboobaselfie.utility.Localization;

public class DialogDisableKidsMode {
    private KidsEquation mEquation;
    private IDisableKidsListener mListener;

    public interface IDisableKidsListener {
        void onCancel();
        void onSuccess();
    }

    /**
     * Does nothing when either argument is null, so no dialog appears and no callback fires.
     */
    public static void show(Activity context, IDisableKidsListener listener) {
        if( context != null && listener != null ) {
            new DialogDisableKidsMode(context, listener);
        }
    }

    private DialogDisableKidsMode(final Activity context, IDisableKidsListener listener) {
        mListener = listener;
        // The equation built here supplies both the text appended to the message and the check
        // applied to the typed answer.
        mEquation = new KidsEquation();

        final EditText input = new EditText(context);
        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT );
        input.setGravity(Gravity.CENTER);
        input.setLayoutParams( lParams );
        input.setSingleLine();
        // The numeric input type limits the keyboard, but the field can still be left empty.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);

        // Posting defers the keyboard request until the field is attached to the shown dialog's
        // window.
        input.post(new Runnable(){
            @Override
            public void run() {
                InputMethodManager keyboard = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(Localization.getString("dialog_disable_kids_mode_text")+" "+mEquation.getTextEquation());
        builder.setView(input);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                String value = input.getText().toString();
                // Integer.valueOf throws on empty or out-of-range text such as "" or
                // "99999999999"; that lands in the catch and is reported as onCancel, like a wrong
                // answer.
                try {
                    if( mEquation.check( Integer.valueOf(value) ) ) {
                        mListener.onSuccess();
                    } else {
                        mListener.onCancel();
                    }
                } catch (Exception e) {
                    mListener.onCancel();
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mListener.onCancel();
                dialog.dismiss();
            }
        });

        // Any exception from creating, showing or centering is swallowed; if show itself fails, no
        // dialog appears and neither listener method is ever called.
        try {
            Dialog aDialog = builder.create();
            aDialog.show();

            TextView msg = aDialog.findViewById(android.R.id.message);
            msg.setGravity(Gravity.CENTER);
        } catch (Exception e) {

        }

    }


}
