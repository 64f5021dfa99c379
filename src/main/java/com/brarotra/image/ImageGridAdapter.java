/*
 * Feeds an adapter view, such as a grid, with one ImageView per image path from the list given to
 * setDataSource. Each bind loads the bitmap through ImageCache and stores the path as the view's
 * tag, so a click handler can read it back.
 */
package com.brarotra.image;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

public class ImageGridAdapter extends BaseAdapter {
	private ArrayList<String> dataSource;
	private Context con = null;
	private View.OnClickListener listener;

	public ImageGridAdapter(Context con, View.OnClickListener l)
    {
		this.con = con;
		listener = l;
	}

	public void setDataSource(ArrayList<String> data)
    {
		dataSource = data;
	}

	public int getCount()
    {
		// A list that was never set counts as empty.
		return dataSource != null ? dataSource.size() : 0;
	}

	public Object getItem(int position)
    {
		return (dataSource != null && position >= 0 && position < dataSource.size()) ? dataSource.get(position) : null;
	}

	public long getItemId(int position)
    {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent)
    {
		ImageView iv = (ImageView) convertView;
		// Recycled views already carry the listener, so it is attached only when a view is first
		// created.
		if (iv == null)
        {
			iv = new ImageView(this.con);
            iv.setOnClickListener(listener);
		}
		// A position outside the list leaves a reused view showing its old bitmap and tag.
		if (dataSource != null && position >= 0 && position < dataSource.size())
        {
            String imgPath = dataSource.get(position);
			iv.setImageBitmap(ImageCache.getImageFromPath(imgPath));
            iv.setTag(imgPath);
		}
		return iv;
	}
}
