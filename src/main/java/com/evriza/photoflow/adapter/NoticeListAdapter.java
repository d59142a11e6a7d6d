/*
 * Shows notice rows built from string maps with name, number, type and count keys. The name is
 * shown with a remark that ImportListBase looks up by number. The type picks the sentence shown.
 */
package com.evriza.photoflow.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evriza.photoflow.R;
import com.evriza.photoflow.db.ImportListBase;

import java.util.ArrayList;
import java.util.HashMap;

public class NoticeListAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater inflater;
	private ArrayList<HashMap<String, String>> Notice_map;
	private ImportListBase importListbase;

	public NoticeListAdapter(Context context, ArrayList<HashMap<String, String>> hmap) {
		mContext = context;
		Notice_map = hmap;
		inflater = LayoutInflater.from(mContext);
		importListbase = new ImportListBase(context);
	}

	@Override
	public int getCount() {
		return Notice_map.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Views are found once and kept in the tag for recycled rows.
		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.notice_line_layout, null);
			holder = new ViewHolder();
			holder.userName = (TextView) convertView
					.findViewById(R.id.notice_name);
			holder.noticeText = (TextView) convertView
					.findViewById(R.id.notice_text);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		HashMap<String,String> hmap = Notice_map.get(position);
		String name = hmap.get("name");

		String number = hmap.get("number");
		String type = hmap.get("type");
		String size = hmap.get("count");

		// GetRemarkName must not return null. Name "Li" with remark "boss" shows "Li[boss]"; with
		// no remark, an empty name shows "佚名". With a remark, an empty name is not replaced.
		String remark = importListbase.GetRemarkName(number);
		if(remark.length() > 0){
			holder.userName.setText(name + "["+remark+"]");
		}
		else{
			if(name.length() == 0){
				name = "佚名";
			}
			holder.userName.setText(name);
		}
		// For types 1 and 3, count is a number used in the sentence. For type 4, count holds the
		// text itself. Any other type hides both views. type must not be null. A recycled row may
		// come hidden, so both views are shown first.
		holder.userName.setVisibility(View.VISIBLE);
		holder.noticeText.setVisibility(View.VISIBLE);
		if (type.equals("1")) {
			holder.noticeText.setText("分享给你"+size+"张新照片");
		} else if (type.equals("2")) {
			holder.noticeText.setText("添加你为好友");
		} else if (type.equals("3")) {
			holder.noticeText.setText("收藏了你分享的"+size+"张照片");
		} else if (type.equals("4")) {
			holder.noticeText.setText(size);
		} else {
			holder.userName.setVisibility(View.GONE);
			holder.noticeText.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * Holds the two text views of one notice row.
	 */
	static class ViewHolder {
		TextView userName;
		TextView noticeText;
	}

}
