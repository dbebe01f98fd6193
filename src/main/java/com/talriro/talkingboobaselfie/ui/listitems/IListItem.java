/*
 * Contract for list rows that build their own view and report a view type below TYPE_COUNT.
 */
package com.talriro.talkingboobaselfie.ui.listitems;

import android.view.LayoutInflater;
import android.view.View;

public interface IListItem {
	
	public static final int TYPE_YOUTUBE_PLAYLIST_ITEM = 0;
	public static final int TYPE_COUNT = 1;
	
	public View getView(LayoutInflater inflater, View convertView);
	public int getType();
}
