/*
 * Builds the rows of a friend picker from ImportListBase, each a map with user_name, user_number
 * and checked. getView's listeners write ticks straight into these maps. getSender therefore
 * returns the rows checked right now, as the same map objects. addData appends unchecked rows but
 * does not notify the list, so the caller must call notifyDataSetChanged.
 */
package com.evriza.photoflow.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.evriza.photoflow.R;
import com.evriza.photoflow.db.ImportListBase;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 好友选择列表：备注名或昵称、号码和一个勾选框。
 */
public class ListUserAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private ArrayList<HashMap<String, Object>> userList = new ArrayList<HashMap<String, Object>>();

	/**
	 * checked 是每行的初始勾选状态，自己的号码不列出。
	 */
	public ListUserAdapter(Context context, String machineId, boolean checked, String myNumber) {
		inflater = LayoutInflater.from(context);
		ArrayList<HashMap<String, String>> friends = new ImportListBase(context).GetFriendList();
		for (HashMap<String, String> friend : friends) {
			if (friend.get("number").equals(myNumber))
				continue;
			// The remark wins when it is set; a null or empty remark falls back to the nickname.
			String name = friend.get("remark");
			if (name == null || name.length() == 0)
				name = friend.get("nickname");
			userList.add(newRow(name, friend.get("number"), checked));
		}
	}

	private HashMap<String, Object> newRow(String name, String number, boolean checked) {
		HashMap<String, Object> tmp = new HashMap<String, Object>();
		tmp.put("user_name", name);
		tmp.put("user_number", number);
		tmp.put("checked", checked);
		return tmp;
	}

	public void addData(String nickName, String number) {
		userList.add(newRow(nickName, number, false));
	}

	/*
	 * 返回勾选的好友
	 */
	public ArrayList<HashMap<String, Object>> getSender() {
		ArrayList<HashMap<String, Object>> sender = new ArrayList<HashMap<String, Object>>();
		for (HashMap<String, Object> tmp : userList) {
			// The cast unboxes "checked", which newRow always puts and the listener always
			// replaces with a Boolean.
			if ((Boolean) tmp.get("checked"))
				sender.add(tmp);
		}
		return sender;
	}

	@Override
	public int getCount() {
		return userList.size();
	}

	@Override
	public Object getItem(int position) {
		return userList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift whenever rows are added before it.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Inflated with a null parent, so the layout params of the row's root in the XML are
			// not applied.
			convertView = inflater.inflate(R.layout.list_user_item, null);
			holder = new ViewHolder();
			holder.userName = (TextView) convertView.findViewById(R.id.user_name);
			holder.userNumber = (TextView) convertView.findViewById(R.id.user_number);
			holder.check = (CheckBox) convertView.findViewById(R.id.user_check);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final HashMap<String, Object> tmp = userList.get(position);
		holder.userName.setText((String) tmp.get("user_name"));
		holder.userNumber.setText((String) tmp.get("user_number"));
		// 复用的行先去掉旧监听再设置状态
		holder.check.setOnCheckedChangeListener(null);
		holder.check.setChecked((Boolean) tmp.get("checked"));
		// The listener holds this position's map, so a recycled view only ever writes into the row
		// it now shows.
		holder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				tmp.put("checked", isChecked);
			}
		});
		return convertView;
	}

	static class ViewHolder {
		TextView userName;
		TextView userNumber;
		CheckBox check;
	}
}
