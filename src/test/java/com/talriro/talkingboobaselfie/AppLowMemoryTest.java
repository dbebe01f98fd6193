package com.talriro.talkingboobaselfie;

import android.app.Activity;

import com.talriro.talkingboobaselfie.model.AppConfig;
import com.talriro.talkingboobaselfie.ui.images.AsyncImageView;
import com.talriro.talkingboobaselfie.ui.images.FastCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class AppLowMemoryTest {

    /** Low memory lets the collector take the images FastCache holds that nothing shows any more. */
    @Test
    public void lowMemoryFreesTheCachedImages() throws Exception {
        AppRun.startHost();
        String url = AppConfig.getServerUrl() + "thumbs/1.png";
        AsyncImageView view = new AsyncImageView(Robolectric.buildActivity(Activity.class).setup().get(), null);
        view.setUrl(url, null);
        AppRun.waitFor("the image in FastCache", () -> FastCache.getInstance().getFromCache(url) != null, 10000);
        view.setImageDrawable(null);
        // HotSpot clears a soft reference at the earliest in the second collection after its last use.
        Thread.sleep(2);
        System.gc();
        Thread.sleep(2);
        App.getInstance().onLowMemory();
        assertNull(FastCache.getInstance().getFromCache(url));
    }
}
