/*
 * Binds a list of photo records, each a map of string fields, to list rows that show time,
 * location, message, praise count, reward amount, the photo and its stored comments. getView fills
 * a recycled row through a ViewHolder, loads the image with Picasso and wires up the row's
 * buttons. Praise and deletion run as background requests that report back through a Handler. A
 * successful praise updates the in-memory map, the local photo table and the row. A successful
 * deletion removes the local record and reloads the whole list from that table. Comment and
 * long-press actions go to the owning activity's callback.
 */
package com.evriza.photoflow.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evriza.photoflow.R;
import com.evriza.photoflow.ViewSbFlowsActivity;
import com.evriza.photoflow.ViewWebPictureActivity;
import com.evriza.photoflow.config.AppConstants;
import com.evriza.photoflow.config.Logger;
import com.evriza.photoflow.config.UIToast;
import com.evriza.photoflow.db.FlowSbMessagebase;
import com.evriza.photoflow.db.FlowSbPhotobase;
import com.evriza.photoflow.http.DeleteFlowPicbyID;
import com.evriza.photoflow.http.PraisePhoto;
import com.evriza.photoflow.http.api.GetResponse;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

public class FlowSbDetailAdapter extends BaseAdapter {
	/**
	 * Each map is expected to hold pic_id, pic_url, take_time, message, sender, sender_number,
	 * collect_num, praised and money. getView calls toString on most of these without a null
	 * check, so a missing key throws.
	 */
	private ArrayList<HashMap<String, String>> img_url;
	private FlowSbPhotobase flowPhotobase;
	private FlowSbMessagebase flowSbMessagebase;
	private ViewSbFlowsActivity.ToolbarCallback callback;
	private String myNumber;
	private String userNumber;
	private String myNickname = "";
	private boolean myVip = false;

	/**
	 * Paging limit: it starts at the smaller of the list size and 10, and addCount raises it by
	 * 10. getCount overwrites it with the full list size, and getPicId and getMessage return null
	 * for any index at or past it.
	 */
	private int count = 0;

	private int lastClickIndex = 0;

	private int currentIndex;
	private String lastId;
	private float clickY = 0.0f;

	private LayoutInflater mInflater;

	private Context mContext;

	private Typeface iconfontFace;

	public FlowSbDetailAdapter(Context c, String myNumber, String userNumber,
			String myNickname, boolean myVip,
			ViewSbFlowsActivity.ToolbarCallback callback) {
		mContext = c;
		this.myNumber = myNumber;
		this.userNumber = userNumber;
		this.myNickname = myNickname;
		this.myVip = myVip;
		flowPhotobase = new FlowSbPhotobase(mContext);
		flowSbMessagebase = new FlowSbMessagebase(mContext);
		this.callback = callback;
		mInflater = LayoutInflater.from(mContext);
		img_url = new ArrayList<HashMap<String, String>>();
		count = img_url.size() < 10 ? img_url.size() : 10;

		// 设置字体
		iconfontFace = Typeface.createFromAsset(c.getAssets(),
				"iconfont/iconfont.ttf");
	}

	/**
	 * Holds the passed list itself rather than a copy. A positive count is kept but capped at the
	 * new size: 20 with a 15-item list gives 15. A zero count becomes min(size, 10): a 35-item
	 * list gives 10.
	 */
	public void SetListItemAll(ArrayList<HashMap<String, String>> img_url) {
		this.img_url = img_url;
		if (count > 0) {
			count = img_url.size() < count ? img_url.size() : count;
		} else {
			count = img_url.size() < 10 ? img_url.size() : 10;
		}
	}

	public int getListLength() {
		return img_url.size();
	}

	/**
	 * Adds one page of 10, clamped to the list size, then refreshes. With 25 items, 10 becomes 20
	 * and the next call gives 25.
	 */
	public void addCount() {
		count += 10;
		if (count > img_url.size()) {
			count = img_url.size();
		}
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Stores the full size in count as a side effect, so after any layout pass every position
		// passes the bounds checks in getPicId and getMessage.
		count = img_url.size();
		return count;
	}

	@Override
	public HashMap<String, String> getItem(int position) {
		return img_url.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Returns null instead of throwing when index is at or beyond count.
	 */
	public String getPicId(int index) {
		// 获取图片的ID
		return index < count ? img_url.get(index).get("pic_id").toString()
				: null;
	}

	public String getMessage(int index) {
		return index < count ? img_url.get(index).get("message").toString()
				: null;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		final ViewHolder finalHolder;

		// Inflates a new row only when nothing is recycled. Storing the holder as the tag spares
		// later findViewById lookups.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.main_flow_sb_layout, null);

			holder = new ViewHolder();

			holder.time_textview = (TextView) convertView
					.findViewById(R.id.send_time);
			holder.tv_location = (TextView) convertView
					.findViewById(R.id.from_location);
			holder.image = (ImageView) convertView.findViewById(R.id.gridImageView);

			holder.mess_display = (TextView) convertView
					.findViewById(R.id.message_display);
			holder.btn_commend = (TextView) convertView
					.findViewById(R.id.btn_commend);
			holder.btn_praise = (TextView) convertView
					.findViewById(R.id.btn_praise);
			holder.progressBar = (ProgressBar) convertView
					.findViewById(R.id.progressBar);
			holder.btn_commend2 = (TextView) convertView
					.findViewById(R.id.btn_commend2);

			holder.tv_money = (TextView) convertView.findViewById(R.id.tv_money);
			holder.btn_money = (TextView) convertView.findViewById(R.id.btn_money);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final HashMap<String, String> tmp = img_url.get(position);
		final String pic_id = tmp.get("pic_id").toString();
		final String picUrl = tmp.get("pic_url").toString();
		String str_time = tmp.get("take_time").toString();
		final String str_message = tmp.get("message").toString();
		final String sender = tmp.get("sender").toString();
		final String sender_number = tmp.get("sender_number").toString();
		final String collect_time = tmp.get("collect_num").toString();
		final String praised = tmp.get("praised").toString();

		holder.time_textview.setText(str_time);
		
		String location = tmp.get("location");
		// A missing or empty location falls back to a fixed placeholder name.
		if (location == null || "".equals(location)) {
			location = "火星";
		}
		holder.tv_location.setText(location);

		// 获取图片url
		holder.image.setTag(picUrl);

		// An empty message uses GONE so the row takes no space for it.
		if (str_message.length() > 0) {
			holder.mess_display.setVisibility(View.VISIBLE);
			holder.mess_display.setText(str_message);
		}else {
			holder.mess_display.setVisibility(View.GONE);
		}

		if (myVip) {
			holder.btn_commend.setText("评论");
		} else {
			holder.btn_commend.setText("悄悄话");
		}
		holder.btn_commend.setTypeface(iconfontFace);

		// 优惠信息
		final String money = tmp.get("money");
		holder.btn_money.setText(money + "元");

		// A reward of exactly "0" hides both reward views with INVISIBLE rather than GONE, so the
		// row keeps its layout space.
		if(!money.equals("0")){
			holder.btn_money.setVisibility(View.VISIBLE);
			holder.tv_money.setVisibility(View.VISIBLE);
		}else{
			holder.btn_money.setVisibility(View.INVISIBLE);
			holder.tv_money.setVisibility(View.INVISIBLE);
		}

		holder.btn_money.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UIToast.showToastLongTime(mContext, "联系[示例相册]微信公众号领取奖金！");
			}
		});
		holder.tv_money.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UIToast.showToastLongTime(mContext, "联系[示例相册]微信公众号领取奖金！");
			}
		});

		// A praised value of "0" means not yet praised and gets the neutral color. Any other value
		// shows orange.
		if (praised.equals("0")) {
			holder.btn_praise.setTextColor(mContext.getResources().getColor(
					R.color.no_state));
		} else {
			holder.btn_praise.setTextColor(mContext.getResources().getColor(
					R.color.orange));
		}
		holder.btn_praise.setText(mContext.getString(R.string.icon_praise)
				+ " " + collect_time);
		// 设置字体
		holder.btn_praise.setTypeface(iconfontFace);

		// The tag records which URL this row was last bound to. The praise callback compares
		// against it, so a reply that arrives after the view is recycled for another photo leaves
		// that row alone.
		holder.image.setTag(picUrl);
		finalHolder = holder;
		// The spinner is shown before each load and hidden in both the success and error
		// callbacks. The image is resized to 400x300 and center-cropped, with the grid background
		// color as placeholder and error image.
		holder.progressBar.setVisibility(View.VISIBLE);
		Picasso.with(mContext).load(picUrl).
				resize(400,300).
				placeholder(R.color.grid_back).
				centerCrop().
				error(R.color.grid_back).into(holder.image, new com.squareup.picasso.Callback() {
			@Override
			public void onSuccess() {
				finalHolder.progressBar.setVisibility(View.GONE);
			}

			@Override
			public void onError() {
				finalHolder.progressBar.setVisibility(View.GONE);
			}
		});

		holder.btn_commend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Resolves the id through getPicId at click time, so the callback gets null if
				// position is not below count.
				callback.showTextBox(getPicId(position), sender);
			}
		});

		holder.btn_praise.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Created without a Looper argument, so it binds to the thread handling the click
				// and its handleMessage may touch views. On success, collect_num "4" becomes 5, is
				// stored back as "5" with praised "1", and is saved to the local table.
				Handler handler_praise = new Handler(){
					@Override
					public void handleMessage(Message msg){
						Bundle b = msg.getData();
						GetResponse response = (GetResponse) b.get(AppConstants.SOAP_RESPONSE);
						if(response.success){
							int p_num = Integer.parseInt(tmp.get("collect_num").toString());
							p_num ++;
							tmp.put("collect_num", ""+p_num);
							tmp.put("praised", "1");
							img_url.set(position, tmp);

							String pic_id = tmp.get("pic_id").toString();
							flowPhotobase.UpdatePraiseNumber(pic_id, p_num);

							//更新界面, while the row view still shows this photo
							if (picUrl.equals(finalHolder.image.getTag())) {
								finalHolder.btn_praise.setText(mContext.getString(R.string.icon_praise) + " " + p_num);
								finalHolder.btn_praise.setTextColor(mContext.getResources().getColor(R.color.orange));
							}
						}
					}
				};
				String pic_id = tmp.get("pic_id").toString();
				Log.e("praise_id", pic_id);
				PraisePhoto praisePhoto = new PraisePhoto(pic_id, myNumber, handler_praise);
				praisePhoto.start();
			}
		});

		// Opens the full-picture screen with URL, sender and id, and fixed flags from_flow true,
		// from_top false, en_del true.
		holder.image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(mContext, ViewWebPictureActivity.class);
				intent.putExtra("url", picUrl);
				intent.putExtra("sender", sender);
				intent.putExtra("sender_number", sender_number);
				intent.putExtra("id", pic_id);
				intent.putExtra("from_flow", true);
				intent.putExtra("from_top", false);
				intent.putExtra("en_del", true);
				mContext.startActivity(intent);
			}
		});

		holder.image.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Logger.e("long", "click");
				// Returning true consumes the long press, so the image's click listener does not
				// also fire.
				callback.showActionSheet(position);
				return true;
			}
		});

		// 显示照片留言
		final ArrayList<HashMap<String, Object>> commendList = flowSbMessagebase.GetMessageList(pic_id);
		String displayComment = null;
		if(commendList == null || commendList.size() == 0){
			holder.btn_commend2.setVisibility(View.GONE);
		}else{
			// Entries are joined with newlines as "sender: message". A trailing "(vip)" is cut
			// from the sender, so senders "A(vip)" with "hi" and "B" with "ok" give "A: hi\nB:
			// ok". An entry with an empty sender adds only its separator.
			for(HashMap<String,Object> commentItem : commendList){
				if(displayComment == null){
					displayComment = "";
				}else{
					displayComment += "\n";
				}
				String val = (String)commentItem.get("sender");
				if(val != null && val.length() > 0){
					if (val.endsWith("(vip)")) {
						val = val.substring(0,val.length()-5);
					}
					displayComment += val;
					displayComment += ": ";
					String message = (String)commentItem.get("message");
					displayComment += message;
				}
			}
			// The comment view is hidden when the loop collected no text.
			if(displayComment != null && displayComment.length() > 0){
				holder.btn_commend2.setVisibility(View.VISIBLE);
				holder.btn_commend2.setText(displayComment);
			}else{
				holder.btn_commend2.setVisibility(View.GONE);
			}
		}

		return convertView;
	}

	/**
	 * Caches one row's child views so a recycled row can be rebound without new lookups.
	 */
	static class ViewHolder {
		TextView time_textview;
		TextView tv_location;
		ImageView image;

		TextView mess_display;
		TextView btn_commend;
		TextView btn_praise;
		ProgressBar progressBar;
		TextView btn_commend2;

		TextView tv_money;
		TextView btn_money;
	}

	/**
	 * Asks the server to delete the photo at position. The number sent is empty when the viewed
	 * user is the current user, otherwise it is the current user's number. On success, the handler
	 * deletes the local record for getPicId(position), evaluated when the reply arrives. It then
	 * replaces the list with every image in the local table and refreshes the view.
	 */
	public void deleteItem(final int position){
		Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg){
				Bundle b = msg.getData();
				GetResponse response = (GetResponse) b.get(AppConstants.SOAP_RESPONSE);
				if(response.success){
					flowPhotobase.DeleteRecord(getPicId(position));
					img_url = flowPhotobase.GetAllImageList();
					FlowSbDetailAdapter.this.notifyDataSetChanged();
				}
			}
		};

		String number = userNumber.equals(myNumber) ? "" : myNumber;
		Log.e("delete flow", getPicId(position)  + "  " + number);
		DeleteFlowPicbyID deleteFlowPicbyID = new DeleteFlowPicbyID(getPicId(position),
				number, handler);
		deleteFlowPicbyID.start();
	}
}
