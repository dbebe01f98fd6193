package com.talriro.talkingboobaselfie.ui.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows the image of a url, from FastCache or loaded by ImageLoader. Only the
 * last url set is shown; a failed load of it is reported to its callback.
 */
public class AsyncImageView extends ImageView {

    public interface ImageLoadingCallback {
        public void onLoadFail(AsyncImageView imageView);
    }

    private String mUrl;

    public AsyncImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUrl(final String url, final ImageLoadingCallback callback) {
        mUrl = url;
        Bitmap bitmap = FastCache.getInstance().getFromCache(url);
        setImageBitmap(bitmap);
        if (bitmap != null) {
            return;
        }
        new ImageLoader(getContext()).loadImage(url, new ImageLoader.ImageLoaderCallback() {
            @Override
            public void onImageLoadingStarted(ImageLoader imageRequest) {
            }

            @Override
            public void onImageLoadingFailed(ImageLoader imageRequest, Throwable throwable) {
                if (url.equals(mUrl) && callback != null) {
                    callback.onLoadFail(AsyncImageView.this);
                }
            }

            @Override
            public void onImageLoadingEnded(ImageLoader imageRequest, Bitmap bitmap, String loadedUrl) {
                if (url.equals(mUrl)) {
                    setImageBitmap(bitmap);
                }
            }
        });
    }
}
