/*
 * Represents one YouTube video as a list row: it binds the title and a formatted duration and
 * loads a preview image. If a preview url fails, the next one from a precomputed fallback list is
 * tried. A click opens the video in the YouTube app, sends an analytics event and calls
 * YoutubeSubscriber. Any exception in those steps falls back to opening the watch page in a
 * browser.
 */
package com.talriro.talkingboobaselfie.ui.listitems;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Video;
import com.talriro.talkingboobaselfie.App;
import com.talriro.talkingboobaselfie.R;
import com.talriro.talkingboobaselfie.model.AppConfig;
import com.talriro.talkingboobaselfie.model.YoutubeSubscriber;
import com.talriro.talkingboobaselfie.ui.images.AsyncImageView;
import com.talriro.talkingboobaselfie.utility.L;
import com.talriro.talkingboobaselfie.utility.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ListItemYoutubePlaylist implements IListItem, View.OnClickListener {

    /**
     * Matches ISO 8601 durations with optional hour, minute and second parts, such as PT1H2M3S or
     * PT45S; a day part such as P1DT2H does not match.
     */
    private static final Pattern LENGTH_PATTERN = Pattern.compile(
            "^PT(?:([0-9]+)H)?(?:([0-9]+)M)?(?:([0-9]+)S)?$", Pattern.CASE_INSENSITIVE);

    private Activity mContext;
    private Video mVideo;
    private YouTube mYoutube;
    private List<String> mAllImageUrls = new ArrayList<String>();
    /**
     * Index into mAllImageUrls of the url currently being loaded; getView resets it to 0 and each
     * load failure advances it.
     */
    private int mImagePosition;

    // On failure, try the next preview url in the list
    private AsyncImageView.ImageLoadingCallback mImageRequestCallback = new AsyncImageView.ImageLoadingCallback() {

        @Override
        public void onLoadFail(AsyncImageView imageView) {
            // Once the index passes the last url, no further attempt is made and the image stays
            // unloaded.
            mImagePosition++;
            if (mImagePosition < mAllImageUrls.size()) {
                L.e("set image url " + mImagePosition + " " + mAllImageUrls.get(mImagePosition));
                imageView.setUrl(mAllImageUrls.get(mImagePosition), mImageRequestCallback);
            }
        }

    };

    private void initImageUrls() {
        // Fallback order: the app server's own preview png first, then the maxres, medium and
        // default thumbnails, each added only when present.
        mAllImageUrls.add(AppConfig.instance.baseUrl + "video_preview/" + mVideo.getId() + ".png");
        if (mVideo.getSnippet().getThumbnails().getMaxres() != null) {
            mAllImageUrls.add(mVideo.getSnippet().getThumbnails().getMaxres().getUrl());
        }
        if (mVideo.getSnippet().getThumbnails().getMedium() != null) {
            mAllImageUrls.add(mVideo.getSnippet().getThumbnails().getMedium().getUrl());
        }
        if (mVideo.getSnippet().getThumbnails().getDefault() != null) {
            mAllImageUrls.add(mVideo.getSnippet().getThumbnails().getDefault().getUrl());
        }

    }

    public ListItemYoutubePlaylist(Activity context, YouTube youtube, Video video) {
        mContext = context;
        mYoutube = youtube;
        mVideo = video;
        // Must run after mVideo is set, because the url list reads its id and thumbnails.
        initImageUrls();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_playlist_video, null);
            holder = new ViewHolder();
            holder.textDuration = convertView.findViewById(R.id.text_duration);
            holder.textTitle = convertView.findViewById(R.id.text_title);
            holder.image = convertView.findViewById(R.id.image);
            convertView.setTag(holder);
        } else {
            // A recycled view is assumed to come from this layout, with a ViewHolder as its tag.
            holder = (ViewHolder) convertView.getTag();
        }

        holder.textTitle.setText(mVideo.getSnippet().getTitle());
        holder.textDuration.setText(parseYoutubeDuration(mVideo.getContentDetails().getDuration()));

        // Every bind restarts at the first url, because a recycled row may have stopped partway
        // through the list.
        mImagePosition = 0;
        holder.image.setUrl(mAllImageUrls.get(mImagePosition), mImageRequestCallback);

        convertView.setOnClickListener(this);

        return convertView;
    }

    @Override
    public void onClick(View v) {
        try {
            // Without an app that handles the vnd.youtube scheme, startActivity throws, and the
            // catch opens the browser instead.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube://" + mVideo.getId()));
            mContext.startActivity(intent);
            sendGaStat();
            // Runs only after startActivity and sendGaStat return; an exception here also triggers
            // the browser fallback.
            YoutubeSubscriber.subscribeIfNeed(mYoutube);
        } catch (Exception e) {
            L.e("youtube app not find, show in browser");
            Utils.openBrowserWithLink(mContext, "http://www.youtube.com/watch?v=" + mVideo.getId());
        }
    }

    private void sendGaStat() {
        try {
            // The event action is the video id and title joined by a space; failures are only
            // logged, so analytics never breaks the click.
            String action = mVideo.getId() + " " + mVideo.getSnippet().getTitle();
            App.getInstance().sendAnalyticsEvent(action);
            L.e("send ga action: " + action);
        } catch (Exception e) {
            L.e(e);
        }
    }

    private String parseYoutubeDuration(String durationRfc3339) {
        // Parse the duration, which will look something like PT#M#S or PT#H#M#S.
        if (durationRfc3339 == null) {
            return null;
        }
        Matcher m = LENGTH_PATTERN.matcher(durationRfc3339);
        // Absent groups count as zero: PT1H2M3S gives 3600 + 120 + 3 = 3723 seconds, and PT4M5S
        // gives 245.
        if (m.matches()) {
            String hours = m.group(1);
            String mins = m.group(2);
            String secs = m.group(3);
            long duration = 0;
            if (hours != null) {
                duration += Long.parseLong(hours) * 60 * 60;
            }
            if (mins != null) {
                duration += Long.parseLong(mins) * 60;
            }
            if (secs != null) {
                duration += Long.parseLong(secs);
            }
            // At an hour or more the format is h:mm:ss, so 3723 gives 1:02:03; below that it is
            // mm:ss, so 245 gives 04:05.
            return duration >= 60 * 60
                    ? String.format(Locale.US, "%d:%02d:%02d", duration / 3600, duration / 60 % 60, duration % 60)
                    : String.format(Locale.US, "%02d:%02d", duration / 60, duration % 60);
        } else {
            return null;
        }
    }

    @Override
    public int getType() {
        return TYPE_YOUTUBE_PLAYLIST_ITEM;
    }

    /**
     * Caches the row's view lookups in the view tag so recycled rows skip findViewById.
     */
    private class ViewHolder {
        TextView textDuration;
        TextView textTitle;
        AsyncImageView image;
    }

}
