/*
 * Shows an array of option strings as rows and colors the row at the selected index orange, all
 * others white. setPosition moves the selection and redraws, so the highlight follows the last
 * chosen index.
 */
package com.galsabex.ski.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galsabex.ski.R;

public class SortAdapter extends BaseAdapter {

	private String[] sortArray;
	/**
	 * Index drawn in orange; a value outside the array highlights no row.
	 */
	private int sortPosition;

	public SortAdapter(int position, String[] array) {
		this.sortArray = array;
		this.sortPosition = position;
	}

	@Override
	public int getCount() {
		return sortArray.length;
	}

	@Override
	public Object getItem(int position) {
		return sortArray[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_item_sort, parent, false);

			viewHolder.sortTv = convertView.findViewById(R.id.textView_sort);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.sortTv.setText(sortArray[position]);

		// The color is set on every bind because a recycled row may still carry the other color.
		int textColor;
		if (position == sortPosition) {
			textColor = parent.getContext().getResources().getColor(R.color.text_color_orange);
		} else {
			textColor = parent.getContext().getResources().getColor(android.R.color.white);
		}

		viewHolder.sortTv.setTextColor(textColor);

		return convertView;
	}

	public void setPosition(int position) {
		this.sortPosition = position;

		notifyDataSetChanged();
	}

	class ViewHolder {

		TextView sortTv;

	}
}
