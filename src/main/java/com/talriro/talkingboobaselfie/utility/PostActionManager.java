package com.talriro.talkingboobaselfie.utility;

import android.app.Activity;

import com.talriro.talkingboobaselfie.utility.postactions.PostAction;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs a registered post action on the activity's UI thread when the action of that name ends.
 */
public class PostActionManager {
    private static final PostActionManager sInstance = new PostActionManager();

    private final Map<String, PostAction> mPostActions = new HashMap<>();
    private Activity mActivity;

    public static PostActionManager getInstance() {
        return sInstance;
    }

    public synchronized void init(Activity activity) {
        mActivity = activity;
    }

    public synchronized void deinit() {
        mActivity = null;
        mPostActions.clear();
    }

    public synchronized void addPostAction(String actionName, PostAction postAction) {
        mPostActions.put(actionName, postAction);
    }

    /**
     * Called from any thread when the action named actionName has finished.
     */
    public synchronized void run(String actionName) {
        final PostAction postAction = mPostActions.get(actionName);
        final Activity activity = mActivity;
        if (postAction != null && activity != null) {
            activity.runOnUiThread(() -> postAction.run(activity));
        }
    }
}
