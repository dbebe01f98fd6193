/*
 * Shows one playlist as a list that loads pages as the user scrolls. onCreate reads the playlist
 * id from the arguments and makes the adapter; onCreateView wires the PagingListView to it,
 * creates a YoutubePlaylistItemLoader with the host activity's mYoutube and asks for the first
 * page. The list calls onLoadMoreItems for each further page, and the loader answers through
 * onLoadComplete or onLoadError, which hand the items or the end of paging back to the list.
 */
package com.talriro.talkingboobaselfie.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talriro.talkingboobaselfie.R;
import com.talriro.talkingboobaselfie.model.YoutubePlaylistItemLoader;
import com.talriro.talkingboobaselfie.ui.activities.ActivityYoutubePlaylist;
import com.talriro.talkingboobaselfie.ui.adapters.PagingListItemAdapter;
import com.talriro.talkingboobaselfie.ui.listitems.IListItem;
import com.talriro.talkingboobaselfie.utility.L;
import com.talriro.talkingboobaselfie.utility.Localization;
import com.paging.listview.PagingListView;

import java.util.List;

public class FragmentYoutubePlaylist extends Fragment implements PagingListView.Pagingable, YoutubePlaylistItemLoader.IYoutubePlaylistLoader {
    private PagingListView mPagingListView;
    private PagingListItemAdapter mAdapter;

    private YoutubePlaylistItemLoader mPlaylistLoader;
    private TextView mTextEmpty;
    private String mPlaylistId;
    /**
     * The fragment must be created with arguments holding this key; onCreate calls getArguments()
     * without a null check.
     */
    public static final String EXTRA_PLAYLIST_ID = "playlistId";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_yt_playlist, null);

        mTextEmpty = (TextView)v.findViewById(android.R.id.empty);
        mTextEmpty.setText(Localization.getString("playlist_screen_loading_text"));
        mPagingListView = (PagingListView)v.findViewById(R.id.paging_listview);
        // The empty view shows the loading text until the first items arrive, and switches to
        // error text on failure.
        mPagingListView.setEmptyView(mTextEmpty);
        mPagingListView.setPagingableListener(this);
        mPagingListView.setAdapter(mAdapter);

        // The host activity has to be an ActivityYoutubePlaylist because of this cast; the loader
        // reports back to this fragment's callbacks.
        mPlaylistLoader = new YoutubePlaylistItemLoader(getActivity(), ((ActivityYoutubePlaylist)getActivity()).mYoutube, this, mPlaylistId);
        mPlaylistLoader.loadMore();
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new PagingListItemAdapter();
        mPlaylistId = getArguments().getString(EXTRA_PLAYLIST_ID);
    }

    @Override
    public void onLoadError(Exception error) {
        try {
            // The UI work is posted to the main thread; if the fragment is detached, getActivity()
            // is null and the resulting exception is caught and logged.
            this.getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mTextEmpty.setText(Localization.getString("playlist_screen_loading_error_text"));
                    // Passing false ends paging, so no further pages are requested after an error.
                    mPagingListView.onFinishLoading(false, null);
                }
            });
        } catch (Exception e) {
            L.e(e);
        }

        L.e("onLoadError", error);
    }

    @Override
    public void onLoadMoreItems() {
        L.e("load more");
        // Triggered by the list when it needs the next page; the same loader keeps its position
        // from the earlier calls.
        mPlaylistLoader.loadMore();
    }

    @Override
    public void onLoadComplete(boolean hasMore, List<IListItem> aItems) {
        try {
            // A null list is handled as a last page that adds nothing.
            if (aItems == null) {
                mPagingListView.onFinishLoading(false, null);
            } else {
                mPagingListView.onFinishLoading(hasMore, aItems);
            }
        } catch (Exception e) {
            L.e(e);
        }
    }

}
