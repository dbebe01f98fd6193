/*
 * Common superclass for the app's activities; it adds nothing to AppCompatActivity.
 */
package com.talriro.talkingboobaselfie.ui.activities;

import androidx.appcompat.app.AppCompatActivity;

public class ActivityBase extends AppCompatActivity {
}
