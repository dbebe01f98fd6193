/*
 * Each loadMore starts its own background thread, which requests the next page of playlist items
 * and then one batch of video details, and hands the result to the listener through runOnUiThread.
 * The only state shared between calls is mNextPageToken: each call reads it for its request and
 * then replaces it with the token of the page it received. Calls must therefore wait for the
 * previous result, because a second loadMore started before the first has stored its token asks
 * for the same page again.
 */
package com.talriro.talkingboobaselfie.model;

import android.app.Activity;

import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.PlaylistItem;
import com.google.api.services.youtube.model.PlaylistItemListResponse;
import com.google.api.services.youtube.model.Video;
import com.talriro.talkingboobaselfie.R;
import com.talriro.talkingboobaselfie.ui.activities.ActivityYoutubePlaylist;
import com.talriro.talkingboobaselfie.ui.listitems.IListItem;
import com.talriro.talkingboobaselfie.ui.listitems.ListItemYoutubePlaylist;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Loads a playlist page by page: each loadMore reads the next page of playlist items, then the
 * snippet and duration of their videos, and reports the list items on the UI thread. Without a
 * signed-in YouTube client the videos are read with a client that has no credential.
 */
public class YoutubePlaylistItemLoader {
    /**
     * The maximum number of playlist items requested per page, so one loadMore reports at most
     * this many list items.
     */
    private static final long PAGE_SIZE = 10;

    public interface IYoutubePlaylistLoader {
        public void onLoadComplete(boolean hasMore, List<IListItem> items);
        public void onLoadError(Exception e);
    }

    private Activity mActivity;
    private YouTube mYoutube;
    /**
     * Sends every request. It is mYoutube when there is one, otherwise an unauthenticated client;
     * mYoutube itself, possibly null, is what each list item receives.
     */
    private YouTube mClient;
    private IYoutubePlaylistLoader mListener;
    private String mPlaylistId;
    /**
     * Null before the first load, so the first request carries no token and gets the first page.
     */
    private String mNextPageToken;

    public YoutubePlaylistItemLoader(Activity activity, YouTube youtube, IYoutubePlaylistLoader listener, String playlistId) {
        mActivity = activity;
        mYoutube = youtube;
        mListener = listener;
        mPlaylistId = playlistId;
        // The null request initializer means these requests carry no credential.
        mClient = youtube != null ? youtube : new YouTube.Builder(ActivityYoutubePlaylist.HTTP_TRANSPORT,
                ActivityYoutubePlaylist.JSON_FACTORY, null)
                .setApplicationName(activity.getString(R.string.app_name))
                .build();
    }

    public void loadMore() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    PlaylistItemListResponse page = mClient.playlistItems().list(Arrays.asList("contentDetails"))
                            .setPlaylistId(mPlaylistId)
                            .setMaxResults(PAGE_SIZE)
                            .setPageToken(mNextPageToken)
                            .execute();
                    // Null once the last page has been read, which is what ends paging through
                    // hasMore.
                    mNextPageToken = page.getNextPageToken();

                    List<String> ids = new ArrayList<String>();
                    for (PlaylistItem item : page.getItems()) {
                        ids.add(item.getContentDetails().getVideoId());
                    }
                    final List<IListItem> items = new ArrayList<IListItem>();
                    // An empty page makes no videos request and reports an empty list.
                    if (!ids.isEmpty()) {
                        List<Video> videos = mClient.videos().list(Arrays.asList("snippet", "contentDetails"))
                                .setId(ids)
                                .execute()
                                .getItems();
                        for (Video video : videos) {
                            // Items are added in the order of the videos response.
                            items.add(new ListItemYoutubePlaylist(mActivity, mYoutube, video));
                        }
                    }
                    // Example: a playlist of 23 items gives pages of 10, 10 and 3; the third page
                    // has no next token, so it reports hasMore false.
                    final boolean hasMore = mNextPageToken != null;
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mListener.onLoadComplete(hasMore, items);
                        }
                    });
                } catch (final Exception e) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mListener.onLoadError(e);
                        }
                    });
                }
            }
        }).start();
    }
}
