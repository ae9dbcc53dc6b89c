/*
 * Turns a list of SkiData records into rows showing avatar, display name, distance from a
 * reference point, start date, ski field name, exercise duration, moved distance and average
 * speed. Views are cached in a ViewHolder kept as each row's tag, so recycled rows are only
 * re-filled. The name comes from the username-to-name map when the three-argument constructor got
 * one, otherwise from the nickname. setLocation stores the reference point and redraws all rows;
 * until then every distance reads as zero.
 */
package com.galsabex.ski.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.galsabex.ski.R;
import com.galsabex.ski.bean.SkiData;
import com.galsabex.ski.util.Arith;
import com.galsabex.ski.util.ImageLoadOptions;
import com.galsabex.ski.util.TimeUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.xutils.x;

public class SkiDataAdapter extends BaseAdapter {
	
	private ArrayList<SkiData> list;

	/**
	 * Reference point for the per-row distance; the default 0 counts as unset in getView.
	 */
	private double latitude;
	private double longitude;

	private String metre;
	private String speed;
	
	/**
	 * Optional username-to-name map; null selects the nickname path when filling the name.
	 */
	private HashMap<String, String> contactMap = null;

	public SkiDataAdapter(Context context, ArrayList<SkiData> list) {
		this.list = list;
		metre = context.getString(R.string.metre);
		speed = context.getString(R.string.speed);
	}

	public SkiDataAdapter(Context context, ArrayList<SkiData> list,
			HashMap<String, String> contactMap) {
		this.list = list;
		this.contactMap = contactMap;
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
					R.layout.listview_item_ski_data, parent, false);

			viewHolder.headIv = convertView
					.findViewById(R.id.imageView_head);
			viewHolder.nameTv = convertView
					.findViewById(R.id.textView_name);
			viewHolder.distanceTv = convertView
					.findViewById(R.id.textView_distance);
			viewHolder.dateTv = convertView
					.findViewById(R.id.textView_date);
			viewHolder.addressTv = convertView
					.findViewById(R.id.textView_address);
			viewHolder.timeTv = convertView
					.findViewById(R.id.textView_time);
			viewHolder.moveDistanceTv = convertView
					.findViewById(R.id.textView_move_distance);
			viewHolder.speedTv = convertView
					.findViewById(R.id.textView_speed);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		x.image().bind(viewHolder.headIv, skiData.getAccount().getHeadImgUrl(),
				ImageLoadOptions.getOptions(R.mipmap.ic_default_head, true));
		
		if(contactMap != null) {
			// With a map present, a username missing from it blanks the name instead of falling
			// back to the nickname.
			if(contactMap.containsKey(skiData.getAccount().getUsername())) {
				viewHolder.nameTv.setText(contactMap.get(skiData.getAccount().getUsername()));
			} else {
				viewHolder.nameTv.setText("");
			}
		} else {
			if(TextUtils.isEmpty(skiData.getAccount().getNickname())) {
				// Setting an empty string also clears a name left over from the record a recycled
				// row showed before.
				viewHolder.nameTv.setText("");
			} else {
				viewHolder.nameTv.setText(skiData.getAccount().getNickname());
			}
		}

		// Any zero coordinate, on either side, is treated as missing, so the row shows "0" plus
		// the metre suffix rather than a computed distance.
		if (latitude == 0 || longitude == 0 || skiData.getLat() == 0
				|| skiData.getLng() == 0) {
			viewHolder.distanceTv.setText("0" + metre);
		} else {
			LatLng slon = new LatLng(latitude, longitude);
			LatLng elon = new LatLng(skiData.getLat(), skiData.getLng());
			viewHolder.distanceTv
					.setText(Arith.round(DistanceUtil.getDistance(slon, elon))
							+ metre);
		}

		viewHolder.dateTv.setText(TimeUtils.getDateFormatTime(skiData
				.getStartSkiTime()));
		viewHolder.addressTv.setText(skiData.getSkiFieldName());
		viewHolder.timeTv.setText(getTime(skiData.getExerciseTime()));
		viewHolder.moveDistanceTv.setText(Arith.round(skiData.getMovedDistance()) + metre);
		viewHolder.speedTv.setText(Arith.round(skiData.getAverageSpeed()) + speed);

		return convertView;
	}

	/**
	 * Splits a millisecond duration into unpadded hours, minutes and seconds, dropping leftover
	 * milliseconds; for example 3,725,000 ms gives 1 h, then 125,000 ms gives 2 min, then 5,000 ms
	 * gives 5 s, so "1:2:5". Hours are not wrapped at 24.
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
		TextView nameTv;
		TextView distanceTv;

		TextView dateTv;
		TextView addressTv;

		TextView timeTv;
		TextView moveDistanceTv;
		TextView speedTv;
	}

	/**
	 * Changing the reference point affects every row's distance, hence the full redraw.
	 */
	public void setLocation(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
		notifyDataSetChanged();
	}

}
