/*
 * Reads the items list held by PagingBaseAdapter. Each IListItem reports its own view type and
 * builds its own view, so the adapter only maps positions to items.
 */
package com.talriro.talkingboobaselfie.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.paging.listview.PagingBaseAdapter;
import com.talriro.talkingboobaselfie.ui.listitems.IListItem;

/**
 * Shows the IListItems of a paging list; each item makes its own view.
 */
public class PagingListItemAdapter extends PagingBaseAdapter<IListItem> {

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public IListItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Every getType value must be in [0, TYPE_COUNT); the ListView recycles views per type.
        return IListItem.TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView, when not null, is a recycled view of the same type, which the item can
        // reuse.
        return getItem(position).getView(LayoutInflater.from(parent.getContext()), convertView);
    }
}
