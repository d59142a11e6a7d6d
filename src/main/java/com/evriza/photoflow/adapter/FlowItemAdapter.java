/*
 * Drives a list screen of award sections: a title row and then the photos of the daily list, a
 * title and then the photos of the weekly list, a title and one row holding all ranked users, and
 * a rules title followed by one rules row. setData supplies the three lists. getItemViewType,
 * getItem, getView, viewWebPicture and the reply handler each recompute the same section offsets
 * from the current list sizes, so those sizes decide what every position means. Photo rows send
 * taps to the picture viewer, the sender's page, the activity's comment box and action sheet
 * through the callback, and to praise requests. Praise requests and follow requests reply to
 * myHandler, which updates the row maps and the local photo stores and then redraws the list.
 */
package com.evriza.photoflow.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evriza.photoflow.R;
import com.evriza.photoflow.RewardActivity;
import com.evriza.photoflow.ViewSbFlowsActivity;
import com.evriza.photoflow.ViewWebPictureActivity;
import com.evriza.photoflow.config.AppConstants;
import com.evriza.photoflow.config.Logger;
import com.evriza.photoflow.config.UIToast;
import com.evriza.photoflow.db.DailyHottestMessagebase;
import com.evriza.photoflow.db.DailyHottestPhotobase;
import com.evriza.photoflow.db.FlowHottestMessagebase;
import com.evriza.photoflow.db.FlowHottestPhotobase;
import com.evriza.photoflow.db.FlowPhotobase;
import com.evriza.photoflow.http.CancelFollowUser;
import com.evriza.photoflow.http.FollowUser;
import com.evriza.photoflow.http.PraisePhoto;
import com.evriza.photoflow.http.api.GetResponse;
import com.evriza.photoflow.tools.FormatterTime;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Each photo row is a string-keyed map. getView calls toString on pic_id, pic_url, take_time,
 * message, sender, sender_number, collect_num, praised and followed, so each of these keys must be
 * present; money must be present too. location may be missing, and the user rows read UserName,
 * UserNumber and ranking.
 */
public class FlowItemAdapter extends BaseAdapter {

	/**
	 * 风格样式
	 */
	public static final int FLOW_ITEM_TYPE_DAILY_PHOTO_TITLE = 0;// 每日冠军标题
	public static final int FLOW_ITEM_TYPE_DAILY_PHOTO = 1;// 每日冠军
	public static final int FLOW_ITEM_TYPE_WEEKLY_PHOTO_TITLE = 2;// 每周冠军标题
	public static final int FLOW_ITEM_TYPE_WEEKLY_PHOTO = 3;// 每周冠军
	public static final int FLOW_ITEM_TYPE_HOTTEST_USER_TITLE = 4;// 风云摄友标题
	public static final int FLOW_ITEM_TYPE_HOTTEST_USER = 5;// 风云摄友
	public static final int FLOW_ITEM_TYPE_REWARD_RULE_TITLE = 6;// 奖赏规则标题
	public static final int FLOW_ITEM_TYPE_REWARD_RULE = 7;// 奖赏规则
	/**
	 * One past the highest type constant; getViewTypeCount returns it, so each type 0 to 7 gets
	 * its own recycling bucket.
	 */
	public static final int FLOW_ITEM_TYPE_MAX = 8;

	private LayoutInflater inflater;
	/**
	 * Number of the user in the latest follow or unfollow request; the handler reads it when that
	 * reply arrives to know whose follow state to store.
	 */
	private String selectNumber;
	private ArrayList<HashMap<String, Object>> dailyBestList = new ArrayList<HashMap<String, Object>>();
	private ArrayList<HashMap<String, Object>> weekBestList = new ArrayList<HashMap<String, Object>>();
	private ArrayList<HashMap<String, Object>> userBestList = new ArrayList<HashMap<String, Object>>();
	private FlowHottestPhotobase flowHottestPhotobase;
	private FlowHottestMessagebase flowHottestMessagebase;
	private DailyHottestPhotobase dailyHottestPhotobase;
	private DailyHottestMessagebase dailyHottestMessagebase;
	private Context mContext;
	/**
	 * myNumber is sent as the acting user in praise and follow requests.
	 */
	private String myNumber, myNickname = "";
	/**
	 * Chooses the label of the comment button on every photo row.
	 */
	private boolean myVip = false;
	/**
	 * Position of the row most recently tapped on any of its buttons or its image; the activity
	 * reads it through getSelectedIndex.
	 */
	private int currentIndex;
	/**
	 * May be null; each use below checks it first.
	 */
	private RewardActivity.ToolbarCallback callback = null;
	/**
	 * Loaded once in the constructor and applied to the comment, praise and more buttons so their
	 * icon strings draw with the icon font.
	 */
	private Typeface iconFontFace;

	public FlowItemAdapter(Context context, String number, String name, boolean vip, RewardActivity.ToolbarCallback cb) {
		mContext = context;
		inflater = LayoutInflater.from(context);
		myNumber = number;
		myNickname = name;
		myVip = vip;
		callback = cb;
		flowHottestPhotobase = new FlowHottestPhotobase(context);
		flowHottestMessagebase = new FlowHottestMessagebase(context);
		dailyHottestPhotobase = new DailyHottestPhotobase(context);
		dailyHottestMessagebase = new DailyHottestMessagebase(context);
		// Reads the font from the app's assets; this throws at construction if the asset cannot be
		// loaded.
		iconFontFace = Typeface.createFromAsset(context.getAssets(), "iconfont/iconfont.ttf");
	}

	/**
	 * Stores the given lists themselves, without copying. Praise replies later call set on them,
	 * so the caller's lists change too. No redraw is started here.
	 */
	public void setData(ArrayList<HashMap<String, Object>> daily_list, ArrayList<HashMap<String, Object>> weekly_list,
			ArrayList<HashMap<String, Object>> user_list) {
		// When more than one argument is null, those fields share this one empty list.
		ArrayList<HashMap<String, Object>> null_list = new ArrayList<HashMap<String, Object>>();
		dailyBestList = (daily_list == null) ? null_list : daily_list;
		weekBestList = (weekly_list == null) ? null_list : weekly_list;
		userBestList = (user_list == null) ? null_list : user_list;
	}

	@Override
	public int getItemViewType(int position) {

		// Rows: daily title, daily photos, weekly title, weekly photos, user title, user list, rule title, rule
		int daily_size = dailyBestList.size();
		// Worked example with 2 daily and 3 weekly photos: weekly_start is 3, host_start is 7 and
		// rule_start is 9. Positions 1 and 2 are daily photos, 4 to 6 are weekly photos, 8 is the
		// user row and 10 is the rules row.
		int weekList_size = weekBestList.size();
		int daily_start = 0;
		int weekly_start = daily_start + daily_size + 1;
		int host_start = weekly_start + weekList_size + 1;
		int rule_start = host_start + 2;
		int type;

		// The equality tests must come before the range tests below them, or each title position
		// would fall into the preceding section.
		if (position == daily_start) {
			type = FLOW_ITEM_TYPE_DAILY_PHOTO_TITLE;
		} else if (position < weekly_start) {
			type = FLOW_ITEM_TYPE_DAILY_PHOTO;
		} else if (position == weekly_start) {
			type = FLOW_ITEM_TYPE_WEEKLY_PHOTO_TITLE;
		} else if (position < host_start) {
			type = FLOW_ITEM_TYPE_WEEKLY_PHOTO;
		} else if(position == host_start){
			type = FLOW_ITEM_TYPE_HOTTEST_USER_TITLE;
		} else if(position < rule_start){
			type = FLOW_ITEM_TYPE_HOTTEST_USER;
		} else if(position == rule_start){
			type =  FLOW_ITEM_TYPE_REWARD_RULE_TITLE;
		} else {
			// Only the last position, rule_start + 1, reaches this branch when the position is
			// below getCount.
			type = FLOW_ITEM_TYPE_REWARD_RULE;
		}
		Log.i("holder:", "getItemViewType: position" + position + " type:" + type);

		return type;
	}

	@Override
	public int getViewTypeCount() {
		return FLOW_ITEM_TYPE_MAX;
	}

	@Override
	public int getCount() {
		// Six fixed rows (four titles, one user row, one rules row) plus one row per daily and per
		// weekly photo, giving 11 for the 2 and 3 example above.
		return dailyBestList.size() + 1 + weekBestList.size() + 1 + 2 + 2;
	}

	@Override
	public HashMap<String, Object> getItem(int position) {
		int daily_size = dailyBestList.size();
		int weekList_size = weekBestList.size();
		int daily_start = 0;
		int weekly_start = daily_start + daily_size + 1;
		int host_start = weekly_start + weekList_size + 1;
		// Returns the map held in the list for photo rows and null for any other row. For example,
		// with 2 daily photos position 5 maps to weekBestList index 5 - 3 - 1 = 1.
		return (position > daily_start && position < weekly_start) ? dailyBestList.get(position - daily_start - 1)
				: (position > weekly_start && position < host_start) ? weekBestList.get(position - weekly_start - 1)
				: null;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		FlowViewHolder flowViewHolder = null;
		RuleViewHolder ruleViewHolder = null;
		TitleViewHolder titleViewHolder = null;
		int type = getItemViewType(position);

		// Each title row is set up only here, at inflation. This is enough because each title has
		// its own view type, so a recycled title view always comes back to the same title position
		// type with its text and colour already set.
		if (convertView == null) {
			Log.i("holder", " new holder, position:" + position + " type:" + type);
			switch (type) {
			case FLOW_ITEM_TYPE_DAILY_PHOTO_TITLE:
				titleViewHolder = new TitleViewHolder();

				// Inflated with no parent, so the root layout parameters from the XML are not
				// applied against the list.
				convertView = inflater.inflate(R.layout.flow_menu_layout, null);
				titleViewHolder.textView = (TextView) convertView.findViewById(R.id.textView);

				titleViewHolder.textView.setText("最新日奖");

				break;
			case FLOW_ITEM_TYPE_DAILY_PHOTO:
			case FLOW_ITEM_TYPE_WEEKLY_PHOTO:
				flowViewHolder = new FlowViewHolder();

				convertView = inflater.inflate(R.layout.main_item_layout, null);
				flowViewHolder.tv_time = (TextView) convertView.findViewById(R.id.send_time);
				flowViewHolder.tv_location = (TextView) convertView.findViewById(R.id.from_location);
				flowViewHolder.imageView = (ImageView) convertView.findViewById(R.id.gridImageView);
				flowViewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
				flowViewHolder.tv_commend = (TextView) convertView.findViewById(R.id.message_display);
				flowViewHolder.tv_sender = (TextView) convertView.findViewById(R.id.from_sb);
				flowViewHolder.icon_vip = convertView.findViewById(R.id.icon_vip);
				flowViewHolder.btn_follow = (TextView) convertView.findViewById(R.id.btn_follow);
				flowViewHolder.btn_commend = (TextView) convertView.findViewById(R.id.btn_commend);
				flowViewHolder.btn_praise = (TextView) convertView.findViewById(R.id.btn_praise);
				// The follow button is hidden on every photo row.
				flowViewHolder.btn_follow.setVisibility(View.GONE);
				flowViewHolder.tv_money = (TextView) convertView.findViewById(R.id.tv_money);
				flowViewHolder.btn_money = (TextView) convertView.findViewById(R.id.btn_money);
				flowViewHolder.btn_more = (TextView) convertView.findViewById(R.id.btn_more);
				flowViewHolder.btn_commend2 = (TextView) convertView.findViewById(R.id.btn_commend2);
				// Only photo and rules rows carry a holder tag, and the recycled-view branch reads
				// tags only for those two types.
				convertView.setTag(flowViewHolder);
				break;
			case FLOW_ITEM_TYPE_WEEKLY_PHOTO_TITLE:
				titleViewHolder = new TitleViewHolder();

				convertView = inflater.inflate(R.layout.flow_menu_layout, null);
				titleViewHolder.textView = (TextView) convertView.findViewById(R.id.textView);

				titleViewHolder.textView.setText("最受好评");
				break;
			case FLOW_ITEM_TYPE_HOTTEST_USER_TITLE:
				titleViewHolder = new TitleViewHolder();

				convertView = inflater.inflate(R.layout.flow_menu_layout, null);
				titleViewHolder.textView = (TextView) convertView.findViewById(R.id.textView);

				titleViewHolder.textView.setText("最强摄友");
				break;
			case FLOW_ITEM_TYPE_HOTTEST_USER:
				// The user row has no holder; the binding below takes the first child of this
				// layout as its TextView.
				convertView = inflater.inflate(R.layout.hosttest_user_list, null);
				break;
			case FLOW_ITEM_TYPE_REWARD_RULE_TITLE:
				titleViewHolder = new TitleViewHolder();

				convertView = inflater.inflate(R.layout.flow_menu_layout, null);
				titleViewHolder.textView = (TextView) convertView.findViewById(R.id.textView);

				titleViewHolder.textView.setTextColor(mContext.getResources().getColor(R.color.orange));
				titleViewHolder.textView.setText("奖赏规则");
				break;
			case FLOW_ITEM_TYPE_REWARD_RULE:
				ruleViewHolder = new RuleViewHolder();

				convertView = inflater.inflate(R.layout.reward_rules_item, null);
				ruleViewHolder.tv_Url = (TextView) convertView.findViewById(R.id.gotoHomepage);
				ruleViewHolder.tv_advert = (TextView) convertView.findViewById(R.id.btn_advert);


				// Appends highlighted HTML to the text from the layout. Doing this only at
				// inflation keeps a recycled rules row from getting the suffix twice.
				ruleViewHolder.tv_advert.setText(Html.fromHtml(ruleViewHolder.tv_advert.getText().toString() +
						"<font color='#F35003'>光影社</font>。"));
				convertView.setTag(ruleViewHolder);
				break;
			}
		} else {
			switch (type) {
			case FLOW_ITEM_TYPE_DAILY_PHOTO:
			case FLOW_ITEM_TYPE_WEEKLY_PHOTO:
				flowViewHolder = (FlowViewHolder) convertView.getTag();
				break;
			case FLOW_ITEM_TYPE_REWARD_RULE:
				ruleViewHolder = (RuleViewHolder) convertView.getTag();
				break;
			}
		}

		// Photo rows break out to the binding code after this switch; the rules and user rows bind
		// here and return, and title rows return unchanged.
		switch (type) {
		case FLOW_ITEM_TYPE_DAILY_PHOTO:
		case FLOW_ITEM_TYPE_WEEKLY_PHOTO:
			break;
		case FLOW_ITEM_TYPE_REWARD_RULE:
			// The listener is replaced on every bind; the tap opens the site URL with ACTION_VIEW,
			// so whichever app handles it shows the page.
			ruleViewHolder.tv_Url.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Uri uri = Uri.parse("http://www.photoflow.example/");
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					mContext.startActivity(it);
				}
			});
			return convertView;
		case FLOW_ITEM_TYPE_HOTTEST_USER:
			int userCnt = (userBestList != null) ? userBestList.size() : 0;
			// Relies on the first child of the inflated hosttest_user_list root being a TextView.
			TextView tvUser = (TextView)((ViewGroup)convertView).getChildAt(0);
			String userMsg = "";
			// Users are joined with <br/>. The name is preferred, then the number. A ranking adds
			// a separator and the count in orange, so a user Ann with ranking 3 becomes "Ann |
			// 获奖次数 3" with 3 in orange.
			for (int userIndex = 0; userIndex < userCnt; userIndex++) {
				if (userMsg.length() > 0) {
					userMsg += "<br/>";
				}
				HashMap<String, Object> user = userBestList.get(userIndex);
				String userName = (String)user.get("UserName");
				String userNum = (String)user.get("UserNumber");
				String userRank = (String)user.get("ranking");

				if (userName != null && userName.length() > 0) {
					userMsg = userMsg + userName;
				} else if (userNum != null && userNum.length() > 0) {
					userMsg = userMsg + userNum;
				}
				if (userMsg.length() > 0 && (userRank != null && userRank.length() > 0)) {
					userMsg = userMsg + "&nbsp;&nbsp;&nbsp;|&nbsp;&nbsp;&nbsp;获奖次数&nbsp;<font color='#F35003'>" + userRank + "</font>";
				}
			}
			tvUser.setText(Html.fromHtml(userMsg));
			return convertView;
		default:
			return convertView;
		}

		// The same offsets as in getItemViewType, recomputed because the list sizes may have
		// changed since the last layout.
		int daily_size = dailyBestList.size();
		int daily_start = 0;
		int weekly_start = daily_start + daily_size + 1;

		HashMap<String, Object> item;
		// Daily photos start at position 1, so position p reads daily index p - 1; weekly photos
		// read index p - weekly_start - 1.
		if (type == FLOW_ITEM_TYPE_DAILY_PHOTO) {
			item = dailyBestList.get(position - daily_start - 1);
		} else {
			item = weekBestList.get(position - weekly_start - 1);
		}

		final String pic_id = item.get("pic_id").toString();
		String picUrl = item.get("pic_url").toString();
		String str_time = item.get("take_time").toString();
		String str_message = item.get("message").toString();
		final String sender = item.get("sender").toString();
		final String sender_number = item.get("sender_number").toString();
		String collect_time = item.get("collect_num").toString();
		String praised = item.get("praised").toString();
		final String followed = item.get("followed").toString();//是否已关注
		flowViewHolder.tv_time.setText(str_time);
		// Final copy so the anonymous Picasso callback can reach the holder.
		final FlowViewHolder finalFlowViewHolder = flowViewHolder;
		String location = (String) item.get("location");
		// A missing or empty location is shown as "火星".
		if (location == null || "".equals(location)) {
			location = "火星";
		}
		flowViewHolder.tv_location.setText(location);
		if (sender.equals("demo_user")) {
			Log.e("loading img" + sender, picUrl);
		}

		// The image is scaled to 400x300 and center-cropped. The progress bar shows while it loads
		// and is hidden whether loading succeeds or fails.
		flowViewHolder.progressBar.setVisibility(View.VISIBLE);
		Picasso.with(mContext).load(picUrl).resize(400, 300).centerCrop()

				.placeholder(R.color.grid_back).error(R.drawable.fail_loading).into(flowViewHolder.imageView,
				new com.squareup.picasso.Callback() {
					@Override
					public void onSuccess() {
						finalFlowViewHolder.progressBar.setVisibility(View.GONE);
					}

					@Override
					public void onError() {
						finalFlowViewHolder.progressBar.setVisibility(View.GONE);

					}
				});
		// A long press records the row and asks the activity to show its action sheet for this
		// position; returning true stops the press from also firing the short click.
		flowViewHolder.imageView.setOnLongClickListener(new View.OnLongClickListener(){

			@Override
			public boolean onLongClick(View v) {
				Logger.e("long", "click");
				currentIndex = position;
				if (callback != null) {
					callback.showActionSheet(position);
				}
				return true;
			}

		});
		flowViewHolder.imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Records the row and opens the full picture through viewWebPicture with the
				// position captured when the row was last bound.
				currentIndex = position;
				Logger.e("short", "click");
				viewWebPicture(position);
			}
		});
		// An empty message hides the text view, so recycled rows do not keep another photo's
		// message.
		if (str_message.length() > 0) {
			flowViewHolder.tv_commend.setVisibility(View.VISIBLE);//设置（可见/隐藏）
			flowViewHolder.tv_commend.setText(str_message);
		} else {
			flowViewHolder.tv_commend.setVisibility(View.GONE);//隐藏
		}
		String uname = sender;
		boolean is_vip = false;

		// A sender ending in "(vip)" shows the VIP icon and has those 5 characters dropped, so
		// "Ann(vip)" becomes "Ann" before formatting.
		if (uname != null && uname.endsWith("(vip)")) {
			is_vip = true;
			uname = sender.substring(0, uname.length() - 5);
		}
		uname = FormatterTime.StringFormatter(uname);
		if (is_vip) {
			flowViewHolder.icon_vip.setVisibility(View.VISIBLE);
		} else {
			flowViewHolder.icon_vip.setVisibility(View.GONE);
		}
		finalFlowViewHolder.tv_sender.setText(uname);

		// Opens the sender's page with the raw sender text, suffix included, and passes followed
		// as true only when the map holds "1".
		flowViewHolder.btn_more.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, ViewSbFlowsActivity.class);
				intent.putExtra("number", sender_number);
				intent.putExtra("name", sender);
				intent.putExtra("followed", "1".equals(followed));
				mContext.startActivity(intent);
			}
		});
		boolean is_followed = false;
		// A money value of "0" hides both money views with INVISIBLE, which keeps their space in
		// the layout. Any other value shows it followed by "元".
		String money = (String) item.get("money");
		flowViewHolder.btn_money.setText(money + "元");
		if (!money.equals("0")) {
			flowViewHolder.btn_money.setVisibility(View.VISIBLE);
			flowViewHolder.tv_money.setVisibility(View.VISIBLE);
		} else {
			flowViewHolder.btn_money.setVisibility(View.INVISIBLE);
			flowViewHolder.tv_money.setVisibility(View.INVISIBLE);
		}
		if (myVip) {
			finalFlowViewHolder.btn_commend.setText("评论");
		} else {
			finalFlowViewHolder.btn_commend.setText("悄悄话");
		}
		finalFlowViewHolder.btn_commend.setTypeface(iconFontFace);

		// Grey for an unpraised photo, orange otherwise; after a successful praise the handler
		// sets praised to "1", so the next redraw shows orange.
		if (praised.equals("0")) {
			flowViewHolder.btn_praise.setTextColor(mContext.getResources().getColor(R.color.no_state));
		} else {
			flowViewHolder.btn_praise.setTextColor(mContext.getResources().getColor(R.color.orange));
		}
		// Shows the praise icon glyph followed by the current collect_num count.
		flowViewHolder.btn_praise.setText(mContext.getString(R.string.icon_praise) + " " + collect_time);
		flowViewHolder.btn_praise.setTypeface(iconFontFace);
		flowViewHolder.btn_praise.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// mActionId and praiseIndex must be set before the request starts so the handler
				// reads its reply as a praise for this row.
				mActionId = ACTION_ID_PRAISE_PHOTO;
				currentIndex = position;
				praiseIndex = position;
				Logger.e("praise_id", pic_id);
				PraisePhoto praisePhoto = new PraisePhoto(pic_id, myNumber,
						myHandler);
				praisePhoto.start();
			}
		});
		final int finalIs_followed = is_followed ? 1 : 0;
		flowViewHolder.btn_follow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				currentIndex = position;
				if (finalIs_followed != 0) {
					CancelFollowUser(sender_number);
				} else {
					FollowUser(sender_number);
				}
			}
		});
		// Passes the photo id and the raw sender, "(vip)" suffix included, to the activity's
		// comment box.
		flowViewHolder.btn_commend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				currentIndex = position;
				if (callback != null) {
					callback.showTextBox(pic_id, sender);
				}
			}
		});

		flowViewHolder.btn_money.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both money views show the same toast; no request is made.
				UIToast.showToastLongTime(mContext, "联系[光影社]微信公众号领取奖金！");

			}
		});

		flowViewHolder.tv_money.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UIToast.showToastLongTime(mContext, "联系[光影社]微信公众号领取奖金！");

			}
		});

		flowViewHolder.btn_more.setTypeface(iconFontFace);

		ArrayList<HashMap<String, Object>> commendList;

		// Daily photos read comments from the daily message store and weekly photos from the
		// hottest message store, each looked up by photo id.
		if (type == FLOW_ITEM_TYPE_DAILY_PHOTO) {
			commendList = dailyHottestMessagebase.GetMessageList(pic_id);
		} else {
			commendList = flowHottestMessagebase.GetMessageList(pic_id);
		}

		if (commendList == null || commendList.size() == 0) {
			flowViewHolder.btn_commend2.setVisibility(View.GONE);
		} else {
			String displayComment = null;
			// Entries are joined with newlines as "sender: message", with any "(vip)" suffix
			// removed; two entries from Ann and Bob give "Ann: hi\nBob: nice". An entry with an
			// empty sender adds only its separator.
			for (HashMap<String, Object> commentItem : commendList) {

				if (displayComment == null) {
					displayComment = "";
				} else {
					displayComment += "\n";
				}

				String val = (String) commentItem.get("sender");
				if (val != null && val.length() > 0) {
					if (val.endsWith("(vip)")) {
						val = val.substring(0, val.length()-5);
					}
					displayComment += val;
					displayComment += ": ";

					String commentMessage = (String) commentItem.get("message");
					displayComment += commentMessage;
				}
			}
			// The comment view is shown only when the joined text is non-empty.
			if (displayComment != null && displayComment.length() > 0) {
				flowViewHolder.btn_commend2.setVisibility(View.VISIBLE);
				flowViewHolder.btn_commend2.setText(displayComment);
			} else {
				flowViewHolder.btn_commend2.setVisibility(View.GONE);
			}
		}

		return convertView;
	}

	/**
	 * Returns the row of the latest tap, which stays unchanged until another row is tapped.
	 */
	public int getSelectedIndex() {
		return currentIndex;
	}

	/**
	 * Starts at 0, which is ACTION_ID_ADD_FLOW_COMMEND, so a reply that arrives before any action
	 * is set is handled as a comment reply.
	 */
	private int mActionId = 0;
	private int praiseIndex; // the row whose praise is on its way; other taps move currentIndex
	private static final int ACTION_ID_ADD_FLOW_COMMEND = 0;
	private static final int ACTION_ID_PRAISE_PHOTO = 1;
	private static final int ACTION_ID_FOLLOW = 2;
	private static final int ACTION_ID_UN_FOLLOW = 3;

	/**
	 * Sets the action and target before starting the request, because the handler reads both
	 * fields when the reply comes back.
	 */
	private void FollowUser(String toNumber) {
		mActionId = ACTION_ID_FOLLOW;
		selectNumber = toNumber;
		FollowUser follow = new FollowUser(myNumber, selectNumber, myHandler);
		follow.start();
	}

	private void CancelFollowUser(String toNumber) {
		mActionId = ACTION_ID_UN_FOLLOW;
		selectNumber = toNumber;
		CancelFollowUser follow = new CancelFollowUser(myNumber, selectNumber, myHandler);
		follow.start();
	}

	/**
	 * Built with the no-argument constructor, so it posts to the looper of the thread that creates
	 * the adapter; construct the adapter on the UI thread. Each reply is handled by mActionId and
	 * praiseIndex as they stand when it arrives. A tap that starts a new request before the last
	 * reply comes in therefore also changes how that reply is read.
	 */
	private Handler myHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			// The reply is a GetResponse stored in the message bundle under
			// AppConstants.SOAP_RESPONSE.
			GetResponse response = (GetResponse) data.get(AppConstants.SOAP_RESPONSE);
			String text = null;

			switch (mActionId) {
			case ACTION_ID_ADD_FLOW_COMMEND:
				if (!response.success) {
					text = "发送失败";
					UIToast.showToast(mContext, text, Gravity.CENTER, Toast.LENGTH_LONG);
				}
				break;

			case ACTION_ID_PRAISE_PHOTO:
				if (response.success) {
					// getItem returns the map held in the list itself, so the puts below change
					// the shown item directly. praiseIndex must still point at a photo row here,
					// because getItem returns null for any other row.
					HashMap<String, Object> tmp = getItem(praiseIndex);
					// The row type decides which list was tapped; the offsets here match those in
					// getView.
					int itemType = getItemViewType(praiseIndex);
					int daily_size = dailyBestList.size();
					int daily_start = 0;
					int weekly_start = daily_start + daily_size + 1;
					// collect_num is kept as a decimal string, so "7" becomes 8 here and is stored
					// back as "8". A non-numeric value throws NumberFormatException.
					int p_num = Integer.valueOf((String) tmp.get("collect_num"));
					p_num++;

					tmp.put("collect_num", "" + p_num);
					tmp.put("praised", "1");
					// tmp is already the list's own map, so this set stores the same object; the
					// branch then saves the new count to the daily store.
					if (itemType == FLOW_ITEM_TYPE_DAILY_PHOTO) {
						dailyBestList.set(praiseIndex - daily_start - 1, tmp);

						String pic_id = tmp.get("pic_id").toString();
						if (pic_id != null && pic_id.length() > 0) {
							dailyHottestPhotobase.UpdatePraiseNumber(pic_id, p_num);

							// The same photo may also be in the weekly list. The first match is
							// replaced with this map, so both rows then share one object, and the
							// hottest store is updated as well.
							int cnt = weekBestList.size();
							for (int i = 0; i < cnt; i++) {
								if (pic_id.equals(weekBestList.get(i).get("pic_id"))) {
									weekBestList.set(i, tmp);
									flowHottestPhotobase.UpdatePraiseNumber(pic_id, p_num);
									break;
								}
							}
							// Redraws so the new count and the orange praise colour appear.
							notifyDataSetChanged();
						}
					} else if (itemType == FLOW_ITEM_TYPE_WEEKLY_PHOTO) {
						// Mirror of the daily branch for a praise made from the weekly section.
						weekBestList.set(praiseIndex - weekly_start - 1, tmp);

						String pic_id = tmp.get("pic_id").toString();
						if (pic_id != null && pic_id.length() > 0) {
							flowHottestPhotobase.UpdatePraiseNumber(pic_id, p_num);
							int cnt = dailyBestList.size();
							for (int i = 0; i < cnt; i++) {
								if (pic_id.equals(dailyBestList.get(i).get("pic_id"))) {
									dailyBestList.set(i, tmp);
									dailyHottestPhotobase.UpdatePraiseNumber(pic_id, p_num);
									break;
								}
							}
							notifyDataSetChanged();
						}
					}



				}
				break;
			case ACTION_ID_FOLLOW:
				if (response.success) {
					// Writes the follow state for selectNumber into both the hottest and the
					// general photo stores, then reloads the weekly list from the hottest store.
					// The daily list is left as it was.
					flowHottestPhotobase.UpdateFollowState(selectNumber, true);
					FlowPhotobase flowPhotobase = new FlowPhotobase(mContext);
					flowPhotobase.UpdateFollowState(selectNumber, true);
					weekBestList = flowHottestPhotobase.GetAllImageItem();
					notifyDataSetChanged();
				}
				break;
			case ACTION_ID_UN_FOLLOW:
				if (response.success) {
					// Same as the follow branch, with the state set to false.
					flowHottestPhotobase.UpdateFollowState(selectNumber, false);
					FlowPhotobase flowPhotobase = new FlowPhotobase(mContext);
					flowPhotobase.UpdateFollowState(selectNumber, false);
					weekBestList = flowHottestPhotobase.GetAllImageItem();
					notifyDataSetChanged();
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Views of a photo row, found once at inflation and kept in the row's tag.
	 */
	static class FlowViewHolder {
		ImageView imageView;
		ProgressBar progressBar;
		TextView tv_time;
		TextView tv_location;
		TextView tv_commend, tv_money;
		TextView btn_follow, btn_commend, btn_praise, btn_money, btn_more, btn_commend2;
		TextView tv_sender;
		View icon_vip;
	}

	/**
	 * Does nothing for positions that are not photo rows; for a photo row it opens the picture
	 * viewer with the data from that row's map.
	 */
	private void viewWebPicture(int curIndex) {
		int type = getItemViewType(curIndex);

		if (type == FLOW_ITEM_TYPE_DAILY_PHOTO || type == FLOW_ITEM_TYPE_WEEKLY_PHOTO) {
			int daily_size = dailyBestList.size();
			int daily_start = 0;
			int weekly_start = daily_start + daily_size + 1;

			HashMap<String, Object> item;
			if (type == FLOW_ITEM_TYPE_DAILY_PHOTO) {
				item = dailyBestList.get(curIndex - daily_start - 1);
			} else {
				item = weekBestList.get(curIndex - weekly_start - 1);
			}
			String pic_id = (String) item.get("pic_id");

			String thu_path = (String) item.get("pic_url");
			String userNumber = (String) item.get("sender_number");
			String sender = (String) item.get("sender");
			String userName;
			// The sender key must be non-null here; an empty sender is shown as "佚名".
			if (sender.equals("")) {
				userName = "佚名";
			} else {
				userName = sender;
			}
			Intent intent = new Intent();
			intent.setClass(mContext, ViewWebPictureActivity.class);
			intent.putExtra("url", thu_path);
			intent.putExtra("sender", userName);
			intent.putExtra("sender_number", userNumber);
			intent.putExtra("id", pic_id);// 传入photo_id
			// Both flags are false when the picture is opened from this screen.
			intent.putExtra("from_flow", false);
			intent.putExtra("from_top", false);
			mContext.startActivity(intent);

		}
	}

	/**
	 * Holds the single label of a section title row.
	 */
	static class TitleViewHolder {
		TextView textView;
	}

	/**
	 * Holds the site link view and the advert text of the rules row.
	 */
	static class RuleViewHolder {
		TextView tv_Url, tv_advert;
	}
}
