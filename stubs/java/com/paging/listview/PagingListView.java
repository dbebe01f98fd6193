/*
 * Stand-in for the PagingListView library: a ListView that asks its Pagingable for more items
 * when scrolled to the last row while more are expected, and adds each loaded page to its
 * PagingBaseAdapter.
 */
package com.paging.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.List;

public class PagingListView extends ListView {

    public interface Pagingable {
        void onLoadMoreItems();
    }

    private boolean mLoading;
    private boolean mHasMoreItems;
    private Pagingable mPagingableListener;

    public PagingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (!mLoading && mHasMoreItems && mPagingableListener != null
                        && firstVisibleItem + visibleItemCount == totalItemCount) {
                    mLoading = true;
                    mPagingableListener.onLoadMoreItems();
                }
            }
        });
    }

    public void setPagingableListener(Pagingable pagingableListener) {
        mPagingableListener = pagingableListener;
    }

    @SuppressWarnings("unchecked")
    public void onFinishLoading(boolean hasMoreItems, List<? extends Object> newItems) {
        mHasMoreItems = hasMoreItems;
        mLoading = false;
        if (newItems != null && !newItems.isEmpty() && getAdapter() instanceof PagingBaseAdapter) {
            ((PagingBaseAdapter<Object>) getAdapter()).addMoreItems((List<Object>) newItems);
        }
    }
}
