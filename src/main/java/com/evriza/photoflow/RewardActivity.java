/*
 * Shows a pull-to-refresh grid built from cached hottest photos (daily and weekly) and hottest
 * users, lets the user reply to an item or save its picture, and shows a scrolling subtitle
 * banner. A refresh is a chain of handlers: RefreshList posts GET_LAST_WEEK to handler, which
 * starts GetHottestFlowPhoto; its result goes to handler_GetFlowPhotoData, which starts
 * GetHottestUser; that result goes to handler_GetHottestUserData, which reloads the grid from the
 * local tables. The adapter reaches back into the activity through ToolbarCallback to open the
 * reply box or the save/cancel sheet. Subtitle text arrives by broadcast, and the receiver is
 * registered only between onResume and onPause.
 */
package com.evriza.photoflow;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.IKDnw.Pspe;
import com.evriza.photoflow.adapter.FlowItemAdapter;
import com.evriza.photoflow.config.AppConstants;
import com.evriza.photoflow.config.GetNetWorkState;
import com.evriza.photoflow.config.Logger;
import com.evriza.photoflow.config.SetCache;
import com.evriza.photoflow.config.UIToast;
import com.evriza.photoflow.controller.MarqueueTextView;
import com.evriza.photoflow.controller.PullToRefreshBase;
import com.evriza.photoflow.controller.PullToRefreshBase.Mode;
import com.evriza.photoflow.controller.PullToRefreshBase.OnRefreshListener2;
import com.evriza.photoflow.controller.PullToRefreshGridView;
import com.evriza.photoflow.db.DailyHottestMessagebase;
import com.evriza.photoflow.db.DailyHottestPhotobase;
import com.evriza.photoflow.db.FlowHottestMessagebase;
import com.evriza.photoflow.db.FlowHottestPhotobase;
import com.evriza.photoflow.db.FlowHottestUserbase;
import com.evriza.photoflow.http.AddFlowCommend;
import com.evriza.photoflow.http.DownloadFlowPhoto;
import com.evriza.photoflow.http.GetHottestFlowPhoto;
import com.evriza.photoflow.http.api.GetHottestUser;
import com.evriza.photoflow.http.api.GetResponse;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements OnScrollListener so that scrolling the grid can close the reply box and the action
 * sheet.
 */
public class RewardActivity extends Activity implements
		View.OnClickListener, OnScrollListener {

	private String TAG = RewardActivity.class.getSimpleName();

	private Context mContext;
	private MarqueueTextView subtitleView;
	private LinearLayout bannerView;

	private PullToRefreshGridView myListView;
	private Button btn_back;
	private LinearLayout toolbar;
	private EditText reply_box;
	private Button btn_reply;

	private LinearLayout actionSheet_panel;
	private Button btn_save;
	private Button btn_delete;
	private Button btn_cancel;

	private FlowItemAdapter flowItemAdapter;

	/**
	 * Set only by the delayed runnable in onCreate; it decides whether the first network refresh
	 * runs.
	 */
	private boolean is_conn = false;
	private String myNumber = "";
	private String myNickname = "";
	private boolean myVip = false;

	/**
	 * RefreshList resets this to 1 and LoadMore raises it; a value above 1 makes the end of a
	 * refresh scroll to where the old list ended.
	 */
	private int currentPageIndex = 1;
	private int pageSize = 20;

	private int screenWidth;

	/**
	 * An empty value hides the banner in SetSubTitleView, and any other value is shown.
	 */
	private String subtitle_str = "";
	/**
	 * Only the subtitle action is handled: its "subtitle" extra replaces subtitle_str and the
	 * banner is redrawn at once.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.e(TAG, intent.getAction());
			String action = intent.getAction();
			if (ACTION.boardcast_subtitle.equals(action)) {
				subtitle_str = intent.getStringExtra("subtitle");
				SetSubTitleView();
			}

		}

	};

	private FlowHottestPhotobase flowHotPhotobase;
	private FlowHottestMessagebase flowHottestMessagebase;
	private DailyHottestPhotobase dailyHotPhotobase;
	private DailyHottestMessagebase dailyHottestMessagebase;
	private FlowHottestUserbase flowHotUserbase;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rewardview);
		mContext = this;
		// Nothing shows this value yet, because SetSubTitleView runs only from the receiver, and a
		// broadcast overwrites the field before that call.
		subtitle_str="7788";
		// Width in pixels, used by SetSubTitleView to decide whether the subtitle must scroll.
		screenWidth = getWindowManager().getDefaultDisplay().getWidth();

		// Must run before the adapter is built below, because the adapter gets the number,
		// nickname and VIP flag as values. Later reassigning these fields does not change what the
		// adapter holds.
		readPreference();
		// The database helpers must exist before InitialListView reads them and before a reply
		// stores its message.
		flowHotPhotobase = new FlowHottestPhotobase(this);
		flowHottestMessagebase=new FlowHottestMessagebase(this);
		dailyHotPhotobase = new DailyHottestPhotobase(this);
		dailyHottestMessagebase=new DailyHottestMessagebase(this);
		flowHotUserbase = new FlowHottestUserbase(this);

		btn_back = (Button) findViewById(R.id.btn_back);
		bannerView = (LinearLayout) this.findViewById(R.id.banner);
		subtitleView = (MarqueueTextView) this.findViewById(R.id.subtitle);
		subtitleView.setVisibility(View.GONE);

		myListView = (PullToRefreshGridView) findViewById(R.id.rewardList);

		toolbar = (LinearLayout) findViewById(R.id.reply_panel);
		reply_box = (EditText) findViewById(R.id.reply_box);
		btn_reply = (Button) findViewById(R.id.btn_reply);

		toolbar.setVisibility(View.GONE);

		actionSheet_panel = (LinearLayout) findViewById(R.id.action_button_panel);
		btn_save = (Button) findViewById(R.id.btn_save);
		btn_delete = (Button) findViewById(R.id.btn_delete);
		btn_cancel = (Button) findViewById(R.id.btn_cancel);

		// The sheet offers only save and cancel; delete is hidden and gets no listener.
		btn_delete.setVisibility(View.GONE);

		flowItemAdapter = new FlowItemAdapter(this, myNumber, myNickname,
				myVip, callback);

		myListView.setAdapter(flowItemAdapter);

		btn_back.setOnClickListener(this);

		// 下拉刷新事件
		myListView.setMode(Mode.BOTH);

		// Pulling down starts the full refresh chain. Pulling up only ends the indicator, so no
		// further page is fetched.
		myListView
				.setOnRefreshListener(new OnRefreshListener2<GridView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<GridView> refreshView) {
						RefreshList();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<GridView> refreshView) {

						myListView.onRefreshComplete();
					}

				});
		myListView.setOnScrollListener(this);

		btn_save.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);
		btn_reply.setOnClickListener(this);

		// Fills the grid from the local tables right away, so cached items show before any network
		// result.
		InitialListView();

		// Checks connectivity 50 ms later on the main handler; when offline no refresh starts and
		// the grid keeps the cached rows.
		Runnable runable = new Runnable() {
			@Override
			public void run() {
				is_conn = GetIsConn();
				if (is_conn) {
					RefreshList();
				}
			}
		};

		handler.postDelayed(runable, 50);

		startService(new Intent(this, GetBannerService.class));
	}

	private void registerReceiver(Activity activity) {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION.boardcast_subtitle);

		registerReceiver(receiver, filter);
	}

	private void unRegisterReceiver(Activity activity) {
		unregisterReceiver(receiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the unregister in onPause; subtitle broadcasts sent while the activity is
		// paused are not received.
		registerReceiver(this);

	}

	@Override
	protected void onPause() {
		super.onPause();
		unRegisterReceiver(this);
	}

	/**
	 * Starts a refresh at page 1; the rest of the chain runs through the handlers below.
	 */
	private void RefreshList() {
		currentPageIndex = 1;
		handler.sendEmptyMessage(GET_LAST_WEEK);

	}

	private void LoadMore() {
		currentPageIndex++;
	}

	/**
	 * Passed as the first argument of startScroll when the subtitle is too wide.
	 */
	private int period = 60;

	/**
	 * Scrolls the subtitle only when its text is wider than the screen minus 150. For example, on
	 * a 1080-pixel screen a 1000-pixel text (over 930) scrolls, while an 800-pixel text is reset
	 * to the start and stays still. An empty subtitle hides the whole banner.
	 */
	private void SetSubTitleView() {
		if (subtitle_str.length() > 0) {
			bannerView.setVisibility(View.VISIBLE);
			subtitleView.setVisibility(View.VISIBLE);
			subtitleView.setText(subtitle_str);

			if (subtitleView.getTextWidth() > screenWidth - 150) {
				subtitleView.setWidth(subtitleView.getTextWidth());// 初始化控件宽度
				subtitleView.startScroll(period, screenWidth);
				Logger.e("subtitle_width_m1",
						subtitleView.getMeasuredWidth() + "dp");
			} else {
				subtitleView.scrollToStart();
				subtitleView.setWidth(subtitleView.getTextWidth());
				subtitleView.stopScroll();
				Logger.e("subtitle_width_m2",
						subtitleView.getMeasuredWidth() + "dp");
			}

		} else {
			bannerView.setVisibility(View.GONE);
			subtitleView.stopScroll();
		}

	}

	/**
	 * Replaces all adapter data with the full contents of the daily photo, weekly photo and user
	 * tables. The grid therefore shows whatever the network steps last stored.
	 */
	private void InitialListView() {
		ArrayList<HashMap<String, Object>> daily_list = dailyHotPhotobase
				.GetAllImageItem();
		ArrayList<HashMap<String, Object>> weeily_list = flowHotPhotobase
				.GetAllImageItem();
		ArrayList<HashMap<String, Object>> userlist = flowHotUserbase
				.GetAllUserList();

		flowItemAdapter.setData(daily_list, weeily_list, userlist);
		flowItemAdapter.notifyDataSetChanged();
	}

	private void readPreference() {
		SetCache setCache = new SetCache(this);
		myNumber = setCache.GetNumber();

		myNickname = setCache.GetName();
		myVip = setCache.GetMyVip();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		// Uses the adapter's own selected index, not currentIndex. If no item is found, the sheet
		// stays open.
		case R.id.btn_save: {
			// 保存
			int index = flowItemAdapter.getSelectedIndex();
			HashMap<String, Object> item = flowItemAdapter
					.getItem(index);
			if (item != null) {

				String picUrl = (String) item.get("pic_url");
				String s_number = (String) item.get("sender_number");
				SavePicture(s_number, picUrl);

				actionSheet_panel.setAnimation(AnimationUtils.loadAnimation(
						this, R.anim.slide_out_to_bottom));
				actionSheet_panel.setVisibility(View.INVISIBLE);
			}
			break;

		}
		case R.id.btn_cancel: {
			actionSheet_panel.setAnimation(AnimationUtils.loadAnimation(this,
					R.anim.slide_out_to_bottom));
			actionSheet_panel.setVisibility(View.INVISIBLE);
			break;
		}
		case R.id.btn_back:

			finish();

			break;
		case R.id.btn_reply: {
			String message = reply_box.getText().toString();
			// An empty box sends nothing and only shows a toast.
			if (message.length() > 0) {
				// Kept so that the reply's result is stored under the item it was sent for, even
				// if the user has opened another item's reply box in the meantime.
				final String sentId = lastId;

				// Created on the main thread, so the result handling can touch views directly.
				Handler myhandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						Bundle bundle = msg.getData();
						GetResponse response = (GetResponse) bundle
								.get(AppConstants.SOAP_RESPONSE);
						if (response.success) {
							// The sent text is stored; the box is cleared unless a new draft is in it.
							String com_text = message;
							if (reply_box.getText().toString().equals(message)) {
								reply_box.setText("");
							}
							// Non-VIP users get a toast. VIP users instead get the message added
							// to both local message tables, so it appears without a refresh.
							if (!myVip) {
								UIToast.showToast(mContext, "发送成功",
										Gravity.CENTER, Toast.LENGTH_LONG);
							}
							int index = flowItemAdapter.getSelectedIndex();
							flowItemAdapter.getItemViewType(index);
							HashMap<String, Object> item = flowItemAdapter
									.getItem(index);
							if (item != null) {
								if (myVip) {
									// Builds the local message row, with the time in milliseconds
									// stored as a string and the sender taken from the nickname,
									// or the number when the nickname is empty.
									HashMap<String, Object> mtmp = new HashMap<String, Object>();
									mtmp.put("message", com_text);
									mtmp.put("create_time",
											System.currentTimeMillis() + "");

									if (myNickname != null
											&& myNickname.length() > 0) {
										mtmp.put("sender", myNickname);
									} else {
										mtmp.put("sender", myNumber);
									}
									
									String pic_id=sentId;
									if (pic_id!=null&&pic_id.length()>0) {
										dailyHottestMessagebase.InsertItem(mtmp, pic_id);
										flowHottestMessagebase.InsertItem(mtmp,pic_id);
										flowItemAdapter
										.notifyDataSetChanged();
									}
									

								}
							}

						} else {
							UIToast.showToast(mContext, "发送失败", Gravity.CENTER,
									Toast.LENGTH_LONG);
						}
					}
				};
				// Sends in the background; the box and keyboard are hidden at once, without
				// waiting for the result.
				new AddFlowCommend(myNumber, lastId, message, myhandler).start();

				toolbar.setVisibility(View.GONE);
				reply_box.clearFocus();
				InputMethodManager inputManager = (InputMethodManager) mContext
						.getSystemService(Context.INPUT_METHOD_SERVICE);

				inputManager.hideSoftInputFromWindow(reply_box.getWindowToken(), 0);
			} else {
				UIToast.showToast(mContext, "输入不能为空", Gravity.CENTER,
						Toast.LENGTH_LONG);
			}

			break;
		}

		default:
			break;
		}
	}

	private static final int GET_LAST_WEEK = 1;
	private GetHottestFlowPhoto getHottestFlowPhoto;
	private GetHottestUser getHottestUser;
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_LAST_WEEK:
				getHottestFlowPhoto = new GetHottestFlowPhoto(
						RewardActivity.this, myNumber,
						handler_GetFlowPhotoData);
				getHottestFlowPhoto.start();
				break;

			}
		}
	};

	/**
	 * The result of a photo fetch is not read here; only its what code decides whether the user
	 * fetch follows.
	 */
	private Handler handler_GetFlowPhotoData = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Second step of the refresh chain. Success and failure both go on to fetch the hottest
			// users, and any other value stops the chain here.
			switch (msg.what) {
			case GetHottestFlowPhoto.GET_FLOW_PHOTO_SUCCESS:
			case GetHottestFlowPhoto.GET_FLOW_PHOTO_FAILED:
				getHottestUser = new GetHottestUser(RewardActivity.this,
						myNumber, handler_GetHottestUserData);
				getHottestUser.start();

				break;

			}
		}
	};

	private Handler handler_GetHottestUserData = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only success and failure end the refresh: they clear isLoading, stop the pull indicator
			// and rebuild the grid from the local tables.
			switch (msg.what) {
			case GetHottestUser.GET_HOTTEST_USER_SUCCESS:
			case GetHottestUser.GET_HOTTEST_USER_FAILED: {
				isLoading = false;
				myListView.onRefreshComplete();

				// The count is taken before the reload. For example, with 20 items before and 40
				// after on page 2, the grid scrolls to position 20, the first new item.
				int lastIndex = flowItemAdapter.getCount();

				InitialListView();

				if (currentPageIndex > 1) {
					myListView.getRefreshableView()
							.smoothScrollToPosition(lastIndex);
				}

				break;
			}

			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Request code 2 re-reads the preferences; the adapter keeps the values it got at
		// construction.
		case 2: {
			Log.e("set", "close");
			readPreference();

			break;
		}

		}
	}

	/**
	 * Cleared when the refresh chain ends.
	 */
	private boolean isLoading = false;
	/**
	 * Set by showActionSheetPanel to the position the sheet was opened for.
	 */
	private int currentIndex = -1;


	private boolean GetIsConn() {
		return GetNetWorkState.GetIsConn(getApplicationContext());
	}

	/**
	 * Downloads in the background and reports through the bundle's "success" int. -1 shows a
	 * server-error toast, and 0 and 1 show the same saved toast, long and short. Any other value
	 * shows nothing.
	 */
	private void SavePicture(String sender, String url) {
		Handler handler_download = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				int res = msg.getData().getInt("success");

				switch (res) {
				case -1: {
					UIToast.showToast(mContext, "服务器工作异常", Gravity.CENTER,
							Toast.LENGTH_LONG);
					break;
				}
				case 0: {
					UIToast.showToast(mContext, "已保存到本地", Gravity.CENTER,
							Toast.LENGTH_LONG);
					break;
				}
				case 1: {
					UIToast.showToast(mContext, "已保存到本地", Gravity.CENTER,
							Toast.LENGTH_SHORT);
					break;
				}
				}
			}
		};
		DownloadFlowPhoto downloadFlowPhoto = new DownloadFlowPhoto(sender,
				url, mContext.getContentResolver(), handler_download);
		downloadFlowPhoto.start();
	}

	/**
	 * Both a still grid and a touch scroll close the reply box, with its keyboard, and the action
	 * sheet; a fling changes nothing.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case OnScrollListener.SCROLL_STATE_IDLE:
			// 静止状态
			if (toolbar.isShown()) {
				toolbar.setVisibility(View.GONE);
				reply_box.clearFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(reply_box.getWindowToken(), 0);

			}
			if (actionSheet_panel.isShown()) {
				actionSheet_panel.setAnimation(AnimationUtils.loadAnimation(
						this, R.anim.slide_out_to_bottom));
				actionSheet_panel.setVisibility(View.INVISIBLE);

			}
			break;

		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			// 触摸滑动状态
			if (toolbar.isShown()) {
				toolbar.setVisibility(View.GONE);
				reply_box.clearFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(reply_box.getWindowToken(), 0);

			}
			if (actionSheet_panel.isShown()) {
				actionSheet_panel.setAnimation(AnimationUtils.loadAnimation(
						this, R.anim.slide_out_to_bottom));
				actionSheet_panel.setVisibility(View.INVISIBLE);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * ID of the item whose reply box was last opened; it is null until the first ReplyMessage and
	 * is the ID a reply is sent for.
	 */
	private String lastId;

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	/**
	 * Keeps the draft when the same item is reopened and clears it when a different item is
	 * chosen. The hint text depends on the VIP flag.
	 */
	private void ReplyMessage(String curID, String sender) {

		toolbar.setVisibility(View.VISIBLE);
		reply_box.requestFocus();
		if (!curID.equals(this.lastId)) {
			reply_box.setText("");
			this.lastId = curID;
		}
		if (this.myVip) {
			reply_box.setHint("说点正经的？");
		} else {
			reply_box.setHint("留个号码勾搭下？");
		}

		InputMethodManager inputManager = (InputMethodManager) reply_box
				.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.showSoftInput(reply_box, 0);

	}

	/**
	 * Animates the sheet in only when it is hidden, but always records the position.
	 */
	private void showActionSheetPanel(int position) {
		if (!actionSheet_panel.isShown()) {
			actionSheet_panel.setAnimation(AnimationUtils.loadAnimation(this,
					R.anim.slide_in_from_bottom));
			actionSheet_panel.setVisibility(View.VISIBLE);
		}
		currentIndex = position;
	}

	@Override
	public void onBackPressed() {
		// The superclass back handling is not called; what back does is left to Pspe.back.
		Pspe.back(this);
	}

	/**
	 * Handed to the adapter in onCreate; it routes taps on items to the reply box and the action
	 * sheet.
	 */
	private ToolbarCallback callback = new ToolbarCallback() {

		@Override
		public void showTextBox(String curID, String sender) {
			ReplyMessage(curID, sender);
		}

		@Override
		public void showActionSheet(int position) {
			showActionSheetPanel(position);
		}

	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);

	}

	/**
	 * Lets the adapter open the reply box for an item ID, or the action sheet for a grid position,
	 * without holding the activity's views.
	 */
	public interface ToolbarCallback {
		void showTextBox(String curID, String sender);

		void showActionSheet(int position);
	}

}
