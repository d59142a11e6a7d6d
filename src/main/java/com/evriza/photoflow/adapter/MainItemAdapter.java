/*
 * Binds a list of photo rows, each a map of string fields, to a list view with three layouts: an
 * add-photo prompt, a photo row and a trailing end row. Photo rows load the picture with Picasso
 * and show time, city, sender, reward money, praise count, and comments read from FlowMessagebase
 * by pic_id. A tap on the picture, the more button or a long press goes out through the
 * MainActivity callback or the shared action sheet. The comment button goes to the activity's
 * shared reply toolbar. Server replies come back on Handlers, which change the row map and the
 * local databases, then refresh the list.
 */
package com.evriza.photoflow.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evriza.photoflow.MainActivity;
import com.evriza.photoflow.R;
import com.evriza.photoflow.config.AppConstants;
import com.evriza.photoflow.config.Logger;
import com.evriza.photoflow.config.UIToast;
import com.evriza.photoflow.db.FlowMessagebase;
import com.evriza.photoflow.db.FlowPhotobase;
import com.evriza.photoflow.http.AddFlowCommend;
import com.evriza.photoflow.http.PraisePhoto;
import com.evriza.photoflow.http.api.GetResponse;
import com.evriza.photoflow.tools.FormatterTime;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

public class MainItemAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater inflater; // 动态布局映射
	private int count = 10; // 显示数目
	/**
	 * Position of the row last long-pressed, read back through getSelectedIndex; deleteItem sets
	 * it to -1 so no removed or shifted row stays selected.
	 */
	private int currentIndex;
	private HashMap<String, Object> praiseItem; // the row whose praise is on its way
	private ArrayList<HashMap<String, Object>> flist = new ArrayList<HashMap<String, Object>>();
	private LinearLayout toolbar;
	private EditText reply_box;
	private Button btn_reply;
	private LinearLayout actionSheetView;
	/**
	 * pic_url the reply box was last opened for; showKeyBoard clears the draft only when this
	 * changes, so reopening the same photo keeps the typed text.
	 */
	private String lastReplyUrl;
	private String myNumber; // 记录登录手机号
	private String myNickname = ""; // 记录登录昵称
	/**
	 * Picks the "评论" or "悄悄话" label and hint, and decides whether a sent reply is stored locally
	 * and shown under the photo.
	 */
	private boolean myVip = false;
	private Typeface iconfontFace;
	/**
	 * Sender number that the follow and unfollow replies (ActionID 2 and 3) write into
	 * FlowPhotobase.
	 */
	private String selectNumber; // 记录美丽眼主动跟随对象

	private FlowPhotobase flowPhotobase;
	private FlowMessagebase flowMessagebase;

	private MainActivity.Callback callback;
	private int ActionID = 0; // 0:浏览 1:赞一个 2:关注美丽眼 3:取消关注

	/**
	 * The action sheet, toolbar, reply box and reply button belong to the activity and are shared
	 * by every row; the adapter only shows, hides and rebinds them. The icon font is loaded once
	 * here and reused by each row's icon buttons.
	 */
	public MainItemAdapter(LinearLayout view, Context context, String number,
			String nickName, boolean vip, LinearLayout tool_view,
			EditText text, Button btn, MainActivity.Callback call) {
		actionSheetView = view;
		mContext = context;
		inflater = LayoutInflater.from(context);
		myNumber = number;
		myNickname = nickName;
		myVip = vip;

		toolbar = tool_view;
		reply_box = text;
		btn_reply = btn;

		flowPhotobase = new FlowPhotobase(mContext);
		flowMessagebase = new FlowMessagebase(mContext);
		// 指定该资源为所要加载的字库文件
		iconfontFace = Typeface.createFromAsset(context.getAssets(),
				"iconfont/iconfont.ttf");

		callback = call;
	}

	/** The user's number and nickname, known once the server has answered at the start or a rename. */
	public void setUser(String number, String nickName) {
		myNumber = number;
		myNickname = nickName;
	}

	/**
	 * Swaps in the list reference without calling notifyDataSetChanged, so the caller must refresh
	 * the view itself.
	 */
	public void setData(ArrayList<HashMap<String, Object>> list, boolean flag) {
		myVip = flag;
		flist = list;
	}

	@Override
	public int getCount() {
		count = flist.size();
		return count;
	}

	public void setMaxCount() {
		count += 10;
		notifyDataSetChanged();
	}

	/**
	 * If the first map has an "isEmpty" key, every position is type 0, so a one-item placeholder
	 * list shows only the prompt; a map with "isEnd" gives the end row. Types must stay within
	 * 0..2 to match getViewTypeCount.
	 */
	@Override
	public int getItemViewType(int position) {
		int type;
		if (flist.get(0).containsKey("isEmpty")) {
			type = 0;
		} else if (flist.get(position).containsKey("isEnd")) {
			type = 2;
		} else {
			type = 1;
		}
		Logger.e("TYPE:", "" + type);
		return type;
	}

	public int getFlowItemNumber() {
		return flist.size();
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public Object getItem(int position) {
		return flist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * index must be inside the list; later rows move up by one, so the positions captured by their
	 * listeners are fixed at the next bind.
	 */
	public void deleteItem(int index) {
		flist.remove(index);
		notifyDataSetChanged();
		currentIndex = -1;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The list view recycles rows per view type, so a non-null convertView already has this
		// type's layout. Types 0 and 2 get no data bound after inflation.
		final int type = getItemViewType(position);
		FlowViewHolder flowViewHolder = null;
		if (convertView == null) {
			switch (type) {
				case 0:// 提醒添加照片
					EmptyViewHolder emptyViewHolder = new EmptyViewHolder();
					convertView = inflater.inflate(R.layout.main_empty_layout,
							null);
					convertView.setTag(emptyViewHolder);
					break;
				case 1:// 常规展示照片
					flowViewHolder = new FlowViewHolder();
					convertView = inflater.inflate(R.layout.main_item_layout,
							null);
					flowViewHolder.tv_time = (TextView) convertView
							.findViewById(R.id.send_time);
					flowViewHolder.tv_location = (TextView) convertView
							.findViewById(R.id.from_location);
					flowViewHolder.imageView = (ImageView) convertView
							.findViewById(R.id.gridImageView);
					flowViewHolder.progressBar = (ProgressBar) convertView
							.findViewById(R.id.progressBar);
					flowViewHolder.tv_commend = (TextView) convertView
							.findViewById(R.id.message_display);
					flowViewHolder.tv_sender = (TextView) convertView
							.findViewById(R.id.from_sb);
					flowViewHolder.icon_vip = convertView
							.findViewById(R.id.icon_vip);
					flowViewHolder.btn_follow = (TextView) convertView
							.findViewById(R.id.btn_follow);
					flowViewHolder.btn_commend = (TextView) convertView
							.findViewById(R.id.btn_commend);
					flowViewHolder.btn_praise = (TextView) convertView
							.findViewById(R.id.btn_praise);
					flowViewHolder.tv_money = (TextView) convertView
							.findViewById(R.id.tv_money);
					flowViewHolder.btn_money = (TextView) convertView
							.findViewById(R.id.btn_money);
					flowViewHolder.btn_more = (TextView) convertView
							.findViewById(R.id.btn_more);
					flowViewHolder.btn_commend2 = (TextView) convertView
							.findViewById(R.id.btn_commend2);
					convertView.setTag(flowViewHolder);
					break;
				case 2:// 末端加载视图
					convertView = inflater.inflate(R.layout.main_end_layout,
							null);
					break;
				default:
					break;
			}
		} else {
			switch (type) {
				case 1:
					// Only photo rows carry a FlowViewHolder tag; end rows have no tag.
					flowViewHolder = (FlowViewHolder) convertView.getTag();
					break;
				default:
					break;
			}
		}
		if (type == 1) {
			// Fields are read as Strings; take_time and praised are dereferenced below, so each
			// photo map must hold them.
			HashMap<String, Object> item = flist.get(position);
			final String pic_id = (String) item.get("pic_id");
			final String pic_url = (String) item.get("pic_url");
			String str_time = (String) item.get("take_time");
			String str_message = (String) item.get("message");
			final String user_name = (String) item.get("sender");
			final String sender_number = (String) item.get("sender_number");
			final String praised = (String) item.get("praised");
			final String collect_time = (String) item.get("collect_num");
			final String followed = (String) item.get("followed");

			// 设置拍摄时间
			if (str_time.contains(",")) {
				flowViewHolder.tv_time.setText(str_time);
			} else {
				flowViewHolder.tv_time.setText(new FormatterTime()
						.GetDistance(str_time));
			}

			// 设置拍摄人所在城市
			String location = (String) item.get("location");
			if (location == null || "".equals(location)) {
				location = "火星";
			}
			flowViewHolder.tv_location.setText(location);

			// 设置自定义照片PUSH前的占位图
			flowViewHolder.imageView.setTag(pic_url);
			final FlowViewHolder finalFlowViewHolder = flowViewHolder;
			flowViewHolder.progressBar.setVisibility(View.VISIBLE);
			Picasso
					.with(mContext)
					.load(pic_url)
					.resize(400, 300)
					.centerCrop()
					.placeholder(R.color.grid_back)
					.error(R.drawable.fail_loading)
					.into(flowViewHolder.imageView, new com.squareup.picasso.Callback() {
						@Override
						public void onSuccess() {
							finalFlowViewHolder.progressBar
									.setVisibility(View.GONE);
						}

						@Override
						public void onError() {
							// 加载失败
							finalFlowViewHolder.progressBar
									.setVisibility(View.GONE);
						}
					});

			// 长按图片
			flowViewHolder.imageView
					.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							Logger.e("long", "click");
							// 弹出 ActionSheet
							showActionSheet(position);
							return true;
						}
					});

			// 点击照片
			flowViewHolder.imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Logger.e("short", "click");
					viewWebPicture(position);
				}
			});

			// 判断是否有留言
			if (str_message == null || "".equals(str_message)) {
				flowViewHolder.tv_commend.setVisibility(View.GONE);
			} else {
				flowViewHolder.tv_commend.setVisibility(View.VISIBLE);
				flowViewHolder.tv_commend.setText(str_message);
			}

			// 判断是否是VIP
			String uname = user_name;
			boolean is_vip = false;
			// "(vip)" is five characters, so a sender "Ann(vip)" is shown as "Ann" with the vip
			// icon.
			if (uname != null && uname.endsWith("(vip)")) {
				uname = uname.substring(0, uname.length() - 5);
				is_vip = true;
			}
			flowViewHolder.tv_sender.setText(FormatterTime.StringFormatter(uname));
			flowViewHolder.icon_vip.setVisibility(is_vip ? View.VISIBLE
					: View.GONE);

			// 设置"美丽眼ID"按钮
			flowViewHolder.btn_more.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Passes the raw sender name, "(vip)" suffix included.
					callback.openSbFlows(sender_number, user_name, followed);
				}
			});
			String money = (String) item.get("money");
			flowViewHolder.btn_money.setText(money + "元");
			// Only the exact string "0" hides the reward; INVISIBLE keeps the row height steady.
			// For example, "5" shows "5元".
			if (!"0".equals(money)) {
				flowViewHolder.btn_money.setVisibility(View.VISIBLE);
				flowViewHolder.tv_money.setVisibility(View.VISIBLE);
			} else {
				flowViewHolder.btn_money.setVisibility(View.INVISIBLE);
				flowViewHolder.tv_money.setVisibility(View.INVISIBLE);
			}

			// 设置"赞一个"，"X"显示
			Logger.d("praise" + position, praised);
			// "0" means not yet praised (grey); any other value is orange. The count follows the
			// icon glyph, which needs the icon font set just after.
			if (praised.equals("0")) {
                flowViewHolder.btn_praise.setTextColor(mContext.getResources().getColor(R.color.no_state));
            } else {
                flowViewHolder.btn_praise.setTextColor(mContext.getResources().getColor(R.color.orange));
            }
			flowViewHolder.btn_praise.setText(mContext.getString(R.string.icon_praise)+" "+collect_time);
			flowViewHolder.btn_praise.setTypeface(iconfontFace);

			// 隐藏"关注"
			flowViewHolder.btn_follow.setVisibility(View.GONE);

			// vip显示评论，普通用户显示悄悄话
			if (myVip) {
				finalFlowViewHolder.btn_commend.setText("评论");
			} else {
				finalFlowViewHolder.btn_commend.setText("悄悄话");
			}
			finalFlowViewHolder.btn_commend.setTypeface(iconfontFace);

			// 赞一个
			flowViewHolder.btn_praise.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The shared handler reads ActionID and praiseItem when the reply arrives,
					// so both are set before the thread starts. A later praise tap changes which
					// row that reply updates.
					ActionID = 1;
					praiseItem = flist.get(position);
					Logger.e("praise_id", pic_id);
					PraisePhoto praisePhoto = new PraisePhoto(pic_id, myNumber,
							myhandler);
					praisePhoto.start();

				}
			});

			flowViewHolder.btn_commend.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showKeyBoard(position);
				}
			});

			flowViewHolder.btn_money.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					UIToast.showToastLongTime(mContext, "联系[示例相册]微信公众号领取奖金！");
				}
			});

			flowViewHolder.tv_money.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					UIToast.showToastLongTime(mContext, "联系[示例相册]微信公众号领取奖金！");
				}
			});

			flowViewHolder.btn_more.setTypeface(iconfontFace);

			//显示评论
			ArrayList<HashMap<String, Object>> commendList = flowMessagebase.GetMessageList(pic_id);
			if(commendList == null || commendList.size() == 0){
				flowViewHolder.btn_commend2.setVisibility(View.GONE);
			}else{
				String comment = null;
				for(HashMap<String, Object> wtmp: commendList){
					if(comment == null){
						comment = "";
					}else{
						comment += "\n";
					}
					String val = (String)wtmp.get("sender");
					if(val != null && val.length() > 0){
						if (val.endsWith("(vip)")) {
							val = val.substring(0, val.length() - 5);
						}
						comment += val;
						comment += ": ";
						val = (String)wtmp.get("message");
						comment += val;
					}
				}
				if(comment != null && comment.length() > 0){
					flowViewHolder.btn_commend2.setVisibility(View.VISIBLE);
					flowViewHolder.btn_commend2.setText(comment);
				}else{
					flowViewHolder.btn_commend2.setVisibility(View.GONE);
				}
			}
		}
		return convertView;
	}

	/**
	 * Each call rebinds btn_reply, so the shared send button always posts for the photo opened
	 * last.
	 */
	private void showKeyBoard(int position) {
		HashMap<String, Object> item = flist.get(position);
		final String thu_path = (String) item.get("pic_url");

		String hint = "";
		String sender = (String) item.get("sender");
		if (sender.equals("")) {
			hint = "";
		} else {
			hint = sender;
		}

		// 留言
		toolbar.setVisibility(View.VISIBLE);
		reply_box.requestFocus();
		// 切换照片时清空输入框
		if (!thu_path.equals(lastReplyUrl)) {
			reply_box.setText("");
			lastReplyUrl = thu_path;
		}
		// vip显示评论，普通用户显示悄悄话
		if (myVip) {
			reply_box.setHint("说点正经的？");
		} else {
			reply_box.setHint("留个号码勾搭下？");
		}

		InputMethodManager inputManager = (InputMethodManager) reply_box
				.getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
		inputManager.showSoftInput(reply_box, 0);

		final HashMap<String, Object> finalItem = item;
		btn_reply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// 发送回复
				final String message = reply_box.getText()
						.toString();
				if (message.length() > 0) {
					// 上传留言到服务端
					Handler myhandler = new Handler() {
						public void handleMessage(Message msg) {
							Bundle b = msg.getData();
							GetResponse response = (GetResponse) b
									.get(AppConstants.SOAP_RESPONSE);
							if (response.success) {

								final String com_text = message;
								// 输入框复位; a new draft typed meanwhile stays
								if (reply_box.getText().toString().equals(message)) {
									reply_box.setText("");
								}
								if (!myVip) {
									UIToast.showToast(mContext,
											"发送成功", Gravity.CENTER,
											1);
								}
								// 保存留言
								if (myVip) {
									HashMap<String, Object> mtmp = new HashMap<String, Object>();
									mtmp.put("message", com_text);
									mtmp.put("create_time", ""
											+ System.currentTimeMillis());
									if (myNickname == null
											|| myNickname.length() == 0) {
										mtmp.put("sender", myNumber);
									} else {
										mtmp.put("sender", myNickname);
									}
									final String pic_id = (String) finalItem
											.get("pic_id");
									if (pic_id != null && pic_id.length() > 0) {
										flowMessagebase.InsertItem(mtmp, pic_id);
										notifyDataSetChanged();
									}
								}
							} else {
								UIToast.showToast(mContext,
										"发送失败", Gravity.CENTER,
										1);
							}
						}
					};
					final String picID = (String) finalItem.get("pic_id");
					new AddFlowCommend(myNumber, picID, message, myhandler).start();
					// The toolbar and keyboard close right away, before the server answers.
					toolbar.setVisibility(View.GONE);
					reply_box.clearFocus();
					InputMethodManager imm = (InputMethodManager) mContext
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(reply_box.getWindowToken(), 0);
				} else { // 输入框为空不能输入
					UIToast.showToast(mContext, "输入不能为空",
							Gravity.CENTER, 1);
				}
			}
		});
	}

	// Actionsheet显示
	private void showActionSheet(int position) {
		// The isShown check keeps the slide-in animation from replaying while the sheet is already
		// open; the index is updated either way.
		if (!actionSheetView.isShown()) {
			actionSheetView.setAnimation(AnimationUtils.loadAnimation(
					mContext, R.anim.slide_in_from_bottom));
			actionSheetView.setVisibility(View.VISIBLE);
		}
		currentIndex = position;
	}

	public int getSelectedIndex() {
		return currentIndex;
	}

	/* 点击照片的网址 */
	private void viewWebPicture(int position) {
		HashMap<String, Object> item = flist.get(position);
		final String pic_id = (String) item.get("pic_id");
		final String thu_path = (String) item.get("pic_url");
		final String userNumber = (String) item.get("sender_number");
		final String sender = (String) item.get("sender");
		final String userName;
		if (sender.equals("")) {
			userName = "佚名";
		} else {
			userName = sender;
		}
		// 通过回调激活美丽眼接口
		callback.viewWebPic(thu_path, userName, userNumber, pic_id);
	}

	/**
	 * One handler serves every praise and follow request and acts on ActionID as it is when the
	 * reply arrives. The response is read from the message bundle under
	 * AppConstants.SOAP_RESPONSE.
	 */
	private Handler myhandler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			GetResponse response = (GetResponse) b.get(AppConstants.SOAP_RESPONSE);
			switch (ActionID) {
				case 0:// 操作失败
					if (!response.success) {
						UIToast.showToast(mContext, "发送失败",
								Gravity.CENTER, 1);
					}
					break;
				case 1:// 赞一个
					if (response.success) {
						// tmp is the list's own map, so a delete or a long press meanwhile does
						// not move the update to another row.
						HashMap<String, Object> tmp = praiseItem;
						// collect_num must be a decimal string; "7" becomes "8" in both the map
						// and FlowPhotobase.
						int p_num = Integer
								.valueOf((String) tmp.get("collect_num"));
						p_num++;
						tmp.put("collect_num", "" + p_num);
						tmp.put("praised", "1");
						// 更新数据库
						String pic_id = tmp.get("pic_id").toString();
						flowPhotobase.UpdatePraiseNumber(pic_id, p_num);
						notifyDataSetChanged();
					}
					break;
				case 2:// 关注美丽眼
					if (response.success) {
						// 同步数据库
						flowPhotobase.UpdateFollowState(selectNumber, true);
						// 刷新界面
						flist = flowPhotobase.GetAllImageItem();
						notifyDataSetChanged();
					}
					break;
				case 3:// 取消关注
					if (response.success) {
						// 同步数据库
						flowPhotobase.UpdateFollowState(selectNumber, false);
						// 刷新界面
						flist = flowPhotobase.GetAllImageItem();
						notifyDataSetChanged();
					}
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Views found once per inflated photo row and reused when the row is recycled.
	 */
	static class FlowViewHolder {
		ImageView imageView;
		ProgressBar progressBar;
		TextView tv_time;
		TextView tv_location;
		TextView tv_commend;
		TextView tv_sender;
		TextView tv_money;
		View icon_vip;
		TextView btn_follow;
		TextView btn_commend;
		TextView btn_praise;
		TextView btn_money;
		TextView btn_more;
		TextView btn_commend2;
	}

	static class EmptyViewHolder {
		LinearLayout empty_view;
	}
}
