/*
 * Completes an attribution lookup: the success callback merges the returned values into the map
 * given at construction, stores that map as JSON through the context, and hands it to
 * AppsFlyerLib.access$7600; the failure callback stores the unmerged map and forwards the message
 * only when AppsFlyerLib.ॱˊ is set.
 */
package com.appsflyer;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONObject;

final class AppsFlyerLibClosure implements t.c {
    private AppsFlyerLib ˋ;
    private Map ॱ;
    private WeakReference ˎ;

    AppsFlyerLibClosure(AppsFlyerLib appsFlyerLib, Map map, WeakReference weakReference) {
        this.ˋ = appsFlyerLib;
        this.ॱ = map;
        this.ˎ = weakReference;
    }

    @Override
    public final void ˊ(Map<String, String> map) {
        // Incoming values overwrite entries that have the same key, so the saved JSON reflects the
        // latest response.
        for (String str : map.keySet()) {
            this.ॱ.put(str, map.get(str));
        }
        ˋ(this.ॱ);
        AppsFlyerLib.access$7600(this.ॱ);
    }

    @Override
    public final void ˏ(String str) {
        if (AppsFlyerLib.ॱˊ != null) {
            ˋ(this.ॱ);
            AppsFlyerLib.ॱˊ.onAttributionFailure(str);
        }
    }

    // Stores the attribution data as JSON under "deeplinkAttribution" while the context is still alive
    private void ˋ(Map<String, String> map) {
        if (this.ˎ.get() != null) {
            String json = new JSONObject(map).toString();
            Context context = (Context) this.ˎ.get();
            AppsFlyerLib.access$4400(context, "deeplinkAttribution", json);
        }
    }
}
