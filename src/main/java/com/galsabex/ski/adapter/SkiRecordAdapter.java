/*
 * Turns a list of SkiData records into rows of the ski-record layout showing avatar, ski field
 * name, start time, exercise duration, moved distance and average speed. Rows are inflated once
 * and their views cached in a ViewHolder stored as the row's tag, then re-filled on each getView
 * call. Unlike SkiDataAdapter it shows no name or distance from a reference point, and formats the
 * start with TimeUtils.getFormatTime.
 */
package com.galsabex.ski.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galsabex.ski.R;
import com.galsabex.ski.bean.SkiData;
import com.galsabex.ski.util.Arith;
import com.galsabex.ski.util.ImageLoadOptions;
import com.galsabex.ski.util.TimeUtils;

import java.util.ArrayList;

import org.xutils.x;

public class SkiRecordAdapter extends BaseAdapter {

	/**
	 * Held by reference, not copied; the caller must call notifyDataSetChanged after changing it.
	 */
	private ArrayList<SkiData> list;

	private String metre;
	private String speed;

	public SkiRecordAdapter(Context context, ArrayList<SkiData> list) {
		this.list = list;
		metre = context.getString(R.string.metre);
		speed = context.getString(R.string.speed);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		SkiData skiData = list.get(position);

		ViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.listview_item_ski_record, parent, false);

			viewHolder.headIv = convertView
					.findViewById(R.id.imageView_head);
			// The id is spelled textView_addess and has to match that spelling in the layout.
			viewHolder.addressTv = convertView
					.findViewById(R.id.textView_addess);
			viewHolder.dateTv = convertView
					.findViewById(R.id.textView_date);
			viewHolder.timeTv = convertView
					.findViewById(R.id.textView_time);
			viewHolder.moveDistanceTv = convertView
					.findViewById(R.id.textView_move_distance);
			viewHolder.speedTv = convertView
					.findViewById(R.id.textView_speed);

			convertView.setTag(viewHolder);
		} else {
			// Recycled rows keep their holder, so every field below is rewritten for the new
			// record.
			viewHolder = (ViewHolder) convertView.getTag();
		}

		x.image().bind(viewHolder.headIv, skiData.getAccount().getHeadImgUrl(),
				ImageLoadOptions.getOptions(R.mipmap.ic_default_head, true));

		viewHolder.addressTv.setText(skiData.getSkiFieldName());
		viewHolder.dateTv.setText(TimeUtils.getFormatTime(skiData
				.getStartSkiTime()));
		viewHolder.timeTv.setText(getTime(skiData.getExerciseTime()));
		viewHolder.moveDistanceTv
				.setText(Arith.round(skiData.getMovedDistance()) + metre);

		viewHolder.speedTv.setText(Arith.round(skiData.getAverageSpeed())
				+ speed);

		return convertView;
	}

	/**
	 * Truncates to whole seconds with no zero padding: 59,999 ms gives 0 h, 0 min and 59 s, so
	 * "0:0:59".
	 */
	private String getTime(long time) {
		int h = (int) (time / (1000 * 60 * 60));

		time = time % (1000 * 60 * 60);

		int m = (int) (time / (1000 * 60));

		time = time % (1000 * 60);

		int s = (int) (time / (1000));

		return h + ":" + m + ":" + s;
	}

	private class ViewHolder {
		ImageView headIv;

		TextView dateTv;
		TextView addressTv;
		TextView timeTv;
		TextView moveDistanceTv;
		TextView speedTv;
	}
}
