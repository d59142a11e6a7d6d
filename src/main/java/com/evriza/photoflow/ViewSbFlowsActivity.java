/*
 * Shows one user's photo flow in a pull-to-refresh grid. Background GetSbFlowList loads fill a
 * local photo table and then post to flow_handler, which rereads that table through SetView. The
 * page also lets the viewer follow or unfollow the user, reply to a photo, and save or delete one.
 * The adapter opens the reply bar or the action sheet through ToolbarCallback. Each request runs
 * on its own thread and answers through a Handler, so action_type and follow_action_type are set
 * just before a request starts, telling the shared handlers what kind of reply they received.
 */
package com.evriza.photoflow;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.IKDnw.Pspe;
import com.evriza.photoflow.adapter.FlowSbDetailAdapter;
import com.evriza.photoflow.config.AppConstants;
import com.evriza.photoflow.config.GetNetWorkState;
import com.evriza.photoflow.config.SetCache;
import com.evriza.photoflow.config.UIToast;
import com.evriza.photoflow.controller.PullToRefreshBase;
import com.evriza.photoflow.controller.PullToRefreshGridView;
import com.evriza.photoflow.db.FlowSbMessagebase;
import com.evriza.photoflow.db.FlowSbPhotobase;
import com.evriza.photoflow.http.AddFlowCommend;
import com.evriza.photoflow.http.CancelFollowUser;
import com.evriza.photoflow.http.DownloadFlowPhoto;
import com.evriza.photoflow.http.FollowUser;
import com.evriza.photoflow.http.GetSbFlowList;
import com.evriza.photoflow.http.api.GetResponse;
import com.evriza.photoflow.tools.FormatterTime;

import java.util.ArrayList;
import java.util.HashMap;

public class ViewSbFlowsActivity extends Activity implements AbsListView.OnScrollListener,View.OnClickListener {

	/**
	 * The most recent list request; each load replaces it.
	 */
	private GetSbFlowList getSbFlowList;
	private Button btn_back;
	private Button btn_follow;
	private Button btn_more;
	private Context mContext;
	private GridView gridView;

	private FlowSbPhotobase flowSbPhotobase;
	private FlowSbMessagebase flowSbMessagebase;

	private FlowSbDetailAdapter flowSbDetailAdapter;

	private LinearLayout toolbar;
	private EditText reply_box;
	private Button btn_reply;
	/**
	 * Id of the item the reply bar was last opened for. ReplyMessage keeps the typed draft while
	 * this is unchanged, and sending a reply uses it as the target.
	 */
	private String lastId;
	private LinearLayout actionSheet_panel;
	private Button btn_save;
	private Button btn_delete;
	private Button btn_cancel;

	private TextView emptyView;

	private PullToRefreshGridView mPullRefreshGridView;

	private String userName;
	private String myNumber;
	private String userNumber;
	private String myNickname = "";

	private ArrayList<HashMap<String, String>> img_url;

	private boolean myVip = false;

	/**
	 * Seeded from the intent extra "followed" and changed only by myHandler on a successful reply;
	 * btn_follow reads it to choose between follow and unfollow.
	 */
	private boolean is_followed=false;

	/**
	 * Bridge from the adapter back to this activity; the adapter receives it in onCreate.
	 */
	private ToolbarCallback callback = new ToolbarCallback() {
		@Override
		public void showTextBox(String curID,String sender) {
			ReplyMessage(curID,sender);
		}
		@Override
		public void showActionSheet(int index) {
			showActionSheetPanel(index);
		}
	};

	/**
	 * 1-based number of the last page asked for. PullUpToLoad advances it and RefreshList resets
	 * it to 1.
	 */
	private int currentPageIndex = 1;
	/**
	 * Photo total taken from the "total_length" entry of a full reload, and 0 until one arrives.
	 * Comparing it with the adapter count decides whether pull-up may fetch more, and onResume
	 * uses a value above 0 to choose UpdateCurrenList over RefreshList.
	 */
	private int total_length = 0;

	private int action_type = 0;
	private int follow_action_type = 0;
	/**
	 * Network state as last sampled by network_is_on; onResume starts a load only when this is
	 * true.
	 */
	private boolean is_conn;

	/**
	 * Both type fields start at 0, which matches none of the cases the two handlers switch on, so
	 * a reply arriving in that state does nothing.
	 */
	private static final int ACTION_GET_IMG = 0;
	private static final int ACTION_FOLLOW = 1;
	private static final int ACTION_un_FOLLOW = 2;
	private static final int ACTION_GET_SB_FLOW = 3;
	private static final int ACTION_PULL_TO_LOAD = 4;

	private Handler flow_handler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			// Dispatches on the action_type of the list load current when the reply arrives; follow
			// requests do not change it.
			switch (action_type) {
			case ACTION_GET_SB_FLOW:
				if (bundle != null) {
					// With no bundle, the previous total is kept and only the view is redrawn.
					total_length = bundle.getInt("total_length");
				}
				SetView();
				mPullRefreshGridView.onRefreshComplete();
				break;
			case ACTION_PULL_TO_LOAD:
				// The count is read before SetView adds the new rows, so it is the position of the
				// first new photo; with 20 photos shown before, the grid scrolls to position 20.
				int index =	flowSbDetailAdapter.getCount();
				SetView();
				mPullRefreshGridView.onRefreshComplete();
				gridView.smoothScrollToPosition(index);
				break;
			default:
				break;
			}
		}
	};

	private Handler myHandler = new Handler() {   
        public void handleMessage(Message msg) {   
            Bundle b = msg.getData();
            // Follow and unfollow replies both carry a GetResponse under the
            // AppConstants.SOAP_RESPONSE key.
            GetResponse response =	(GetResponse) b.get(AppConstants.SOAP_RESPONSE);
            // follow_action_type is kept apart from the list loads. is_followed and the button label change only when the
            // server reports success.
            switch (follow_action_type) {
			case ACTION_FOLLOW:
				 if(response.success) {
					 is_followed = true;
					 btn_follow.setText("取消关注");
				 }
				break;
			case ACTION_un_FOLLOW:
				 if(response.success) {
					 is_followed = false;
					 btn_follow.setText("关注");
				 }
				break;
			default:
				break;
			}
        }   
    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ones_flow_layout);
		mContext= this;
		Bundle extraBundle = this.getIntent().getExtras();
		// The extras "number", "name" and "followed" name the user whose flow is shown; userNumber
		// must end up non-null because equals is called on it below.
		if(!extraBundle.isEmpty()) {
			userNumber = extraBundle.getString("number");
			userName = extraBundle.getString("name");
			is_followed=extraBundle.getBoolean("followed");
		}
		// Preferences are read before the adapter is built, because its constructor takes
		// myNumber, myNickname and myVip.
		readPreference();
		is_conn = network_is_on();
		flowSbPhotobase = new FlowSbPhotobase(this);
		flowSbMessagebase = new FlowSbMessagebase(this);

		mPullRefreshGridView = (PullToRefreshGridView)findViewById(R.id.flow_list);

		gridView = mPullRefreshGridView.getRefreshableView();

		btn_back = (Button) findViewById(R.id.btn_back);
		TextView pageTitle = (TextView)findViewById(R.id.page_title);
		String user_name = userName;
		// Removes the five-character "(vip)" suffix from the title, so "abc(vip)" becomes "abc"; a
		// null or empty name falls back to the default title.
		if(user_name!=null&&user_name.endsWith("(vip)")) {
			user_name = user_name.substring(0, user_name.length()-5);
		}
		if(user_name==null||user_name.length()==0) {
			user_name="佚名";
		}
		pageTitle.setText(FormatterTime.StringFormatter(user_name));
		btn_follow = (Button) findViewById(R.id.btn_follow);

		toolbar = (LinearLayout)findViewById(R.id.reply_panel);
		reply_box = (EditText)findViewById(R.id.reply_box);
		btn_reply = (Button)findViewById(R.id.btn_reply);

		actionSheet_panel = (LinearLayout)findViewById(R.id.action_button_panel);
		btn_save= (Button)findViewById(R.id.btn_save);
		btn_delete= (Button)findViewById(R.id.btn_delete);
		btn_cancel= (Button)findViewById(R.id.btn_cancel);

		toolbar.setVisibility(View.GONE);

		btn_more = (Button)findViewById(R.id.btn_more);
		btn_more.setVisibility(View.GONE);

		// A viewer looking at their own flow gets no follow button.
		if(userNumber.equals(myNumber)) {
			btn_follow.setVisibility(View.GONE);
		}else {
			if(is_followed) {
				btn_follow.setText("取消关注");
			}else {
				btn_follow.setText("关注");
			}
			btn_follow.setVisibility(View.VISIBLE);
		}

		flowSbDetailAdapter = new FlowSbDetailAdapter(this,myNumber,userNumber,myNickname,myVip,callback);

		gridView.setAdapter(flowSbDetailAdapter);
		gridView.setOnScrollListener(this);

		// BOTH enables pull-down to reload and pull-up to fetch the next page.
		mPullRefreshGridView.setMode(PullToRefreshBase.Mode.BOTH);
		mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {   
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
				// The next page is fetched only while fewer photos are held than the server total;
				// with 20 of 45 held, page 2 is requested.
				if(flowSbDetailAdapter.getCount()<total_length) {
					PullUpToLoad();
				}else {
					UIToast.showToast(ViewSbFlowsActivity.this, "已经拉到底部", Gravity.BOTTOM,Toast.LENGTH_LONG);
				}
				// The pull-up spinner is stopped at once; flow_handler calls onRefreshComplete
				// again when the load arrives.
				mPullRefreshGridView.onRefreshComplete();
			}  
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
				// Pull-down samples the network again instead of trusting the value from onCreate.
				if (network_is_on()) {
					RefreshList();
				} else{
					mPullRefreshGridView.onRefreshComplete();
					UIToast.showToast(ViewSbFlowsActivity.this, "网络不给力");
				}
			}  
		});

		btn_back.setOnClickListener(this);
		btn_follow.setOnClickListener(this);
		btn_more.setOnClickListener(this);	
		btn_save.setOnClickListener(this);
		btn_delete.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);
		btn_reply.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_save:
			// Save and delete act on the index stored by showActionSheetPanel, then the sheet
			// slides out.
			SavePicture();
			actionSheet_panel.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_to_bottom));
			actionSheet_panel.setVisibility(View.INVISIBLE);
			break;
		case R.id.btn_delete:
			DeletePicture();
			actionSheet_panel.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_to_bottom));
			actionSheet_panel.setVisibility(View.INVISIBLE);
			break;
		case R.id.btn_cancel:
			actionSheet_panel.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_to_bottom));
			actionSheet_panel.setVisibility(View.INVISIBLE);
			break;
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_follow:
			// The flag flips only when myHandler gets a success reply, so a second tap made before
			// the reply sends the same request again.
			if(is_followed) {
				CancelFollowUser(userNumber);
			}else {
				FollowUser(userNumber);
			}
			break;
		case R.id.btn_more:
			PullUpToLoad();
			break;
		case R.id.btn_reply:
			String message= reply_box.getText().toString();
			if(message.length()>0) {
				// The target is copied now, because ReplyMessage can change lastId while the
				// request is still running.
				final String sentId = lastId;
				Handler myhandler = new Handler() {   
	                public void handleMessage(Message msg) {
	                	Bundle b = msg.getData();
	                	GetResponse response =	(GetResponse) b.get(AppConstants.SOAP_RESPONSE);
	                	 if(response.success) {
	                		 String com_text = message;
	                		 // A new draft typed meanwhile stays.
	                		 if(reply_box.getText().toString().equals(message)) {
	                			 reply_box.setText("");
	                		 }
	                		 if(!myVip) {
	                			 UIToast.showToast(mContext, "发送成功", Gravity.CENTER, 1);
	                		 }
	                		 // Only VIP senders have the comment written into the local message
	                		 // table under the item it was sent to, so it shows without a reload.
	                		 // Other senders only get a toast.
	                		 if(myVip) {
	                			 HashMap<String, Object> mtmp = new HashMap<String, Object>();
	                			 mtmp.put("message", com_text);
	                			 // The creation time is stored as a string of milliseconds since
	                			 // the epoch.
	                			 mtmp.put("create_time", System.currentTimeMillis() + "");
	                			 // The nickname is used when present; otherwise the account number
	                			 // stands in as the sender.
	                			 if(myNickname!=null&&myNickname.length()>0) {
	                				 mtmp.put("sender", myNickname);
	                			 }else {
	                				 mtmp.put("sender", myNumber);
	                			 }
	                			 String pic_id = sentId;
	                			 // With no target id, nothing is stored and the list is not
	                			 // redrawn.
	                			 if(pic_id!=null&&pic_id.length()>0) {
	                				 flowSbMessagebase.InsertItem(mtmp, pic_id);
	                				 flowSbDetailAdapter.notifyDataSetChanged();
	                			 }
	                		 }
	                	 } else{
	                		 UIToast.showToast(mContext, "发送失败", Gravity.CENTER, 1);
	                	 }
	                }   
	            }; 
				new AddFlowCommend(myNumber,lastId,message,myhandler).start();
				// The bar is hidden and the keyboard dismissed as soon as the request starts,
				// without waiting for its reply.
				toolbar.setVisibility(View.GONE);
				reply_box.clearFocus();
				InputMethodManager imm = (InputMethodManager) mContext.getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(reply_box.getWindowToken(), 0);
			}else {
				// Empty text sends no request.
				UIToast.showToast(mContext, "输入不能为空", Gravity.CENTER, 1);
			}
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The table's current rows are shown first, before any network load is attempted.
		SetView();
		// When offline, only the cached rows are shown. Otherwise a known total means every photo
		// already shown is reloaded, and no total means a fresh first page is fetched.
		if(is_conn) {
			if(total_length>0){
				UpdateCurrenList();
			}else {
				RefreshList();
			}
		}
	}

	private void SetView() {
		// The adapter is given every row of the photo table each time, so both kinds of load
		// become visible only through this table.
		img_url = flowSbPhotobase.GetAllImageList();
		if(img_url.size()>=0) {
			flowSbDetailAdapter.SetListItemAll(img_url);
			flowSbDetailAdapter.notifyDataSetChanged();
			mPullRefreshGridView.removeView(emptyView);
		}
		// The empty view is created only once, the first time the table is empty, and the pull
		// grid shows it while there are no items.
		if(emptyView==null&&img_url.size()==0) {
			 emptyView = new TextView(this); 
			 emptyView.setGravity(Gravity.CENTER); 
			 emptyView.setText("没有新照片");
			 mPullRefreshGridView.setEmptyView(emptyView); 
		}
	}

	private void PullUpToLoad() {
		// The page number is advanced before the request, so each pull-up asks for the page after
		// the last one requested.
		currentPageIndex++;
		// This load type makes flow_handler scroll to the first new photo and leave total_length
		// as it is.
		action_type=ACTION_PULL_TO_LOAD;
		getSbFlowList = new GetSbFlowList(this,userNumber,userName,myNumber,0,currentPageIndex,flow_handler);
		getSbFlowList.start();
	}

	@Override  
	protected void onPause() {  
		super.onPause();  
		if(getSbFlowList != null) {  
			myHandler.removeCallbacks(getSbFlowList);
		}
	}

	private void RefreshList() {
		currentPageIndex = 1;
		// The table is cleared and the load type set before the request starts, so the reply fills
		// the table from scratch and updates total_length.
		flowSbPhotobase.ClearTable();
		action_type=ACTION_GET_SB_FLOW;
		getSbFlowList = new GetSbFlowList(this,userNumber,userName,myNumber,0,currentPageIndex,flow_handler);
		getSbFlowList.start();
	}
	
	public void UpdateCurrenList() {
		// The grid keeps its old rows on screen until the reply reaches flow_handler and SetView
		// runs.
		flowSbPhotobase.ClearTable();
		action_type=ACTION_GET_SB_FLOW;
		// Unlike RefreshList, this keeps currentPageIndex and asks for one page of total_length
		// photos, so the reload covers every page already shown.
		getSbFlowList = new GetSbFlowList(this,userNumber,userName,myNumber,total_length,1,flow_handler);
		getSbFlowList.start();
	}

	private boolean network_is_on() {
		// The result is also stored in is_conn, which onResume reads.
		is_conn = GetNetWorkState.GetIsConn(getApplicationContext());
		return is_conn;
	}

	private void readPreference() {
		// Account number, nickname and VIP flag come from the cached preferences; the reply
		// handler checks the nickname for null.
		SetCache setCache = new SetCache(getApplicationContext());
		myNumber = setCache.GetNumber();
		myNickname = setCache.GetName();
		myVip = setCache.GetMyVip();
	}

	private void FollowUser(String toNumber) {
		// The type is set before the thread starts so myHandler knows which reply it is reading.
		follow_action_type=ACTION_FOLLOW;
		new FollowUser(myNumber,toNumber,myHandler).start();
	}
	
	private void CancelFollowUser(String toNumber) {
		follow_action_type=ACTION_un_FOLLOW;
		new CancelFollowUser(myNumber,toNumber,myHandler).start();
	}

	@Override
	public void onScrollStateChanged(AbsListView absListView, int scrollState) {
		// Both the idle and touch-scroll states close the reply bar and keyboard and slide the
		// action sheet out, so neither stays open over items that have moved.
		switch (scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			if(toolbar.isShown()) {
				toolbar.setVisibility(View.INVISIBLE);
				reply_box.clearFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);  
				imm.hideSoftInputFromWindow(reply_box.getWindowToken(),0);  
			}
			if(actionSheet_panel.isShown()) {
				actionSheet_panel.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_to_bottom));
				actionSheet_panel.setVisibility(View.INVISIBLE);
			}
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			if(toolbar.isShown()) {
				toolbar.setVisibility(View.INVISIBLE);
				reply_box.clearFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);  
				imm.hideSoftInputFromWindow(reply_box.getWindowToken(),0);  
			}
			if(actionSheet_panel.isShown()) {
				actionSheet_panel.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_to_bottom));
				actionSheet_panel.setVisibility(View.INVISIBLE);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onScroll(AbsListView absListView, 
			int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if(flowSbDetailAdapter.getCount()<total_length) {
			if((firstVisibleItem + visibleItemCount >= flowSbDetailAdapter.getCount())) {  
				btn_more.setVisibility(View.GONE);
			}else {
				btn_more.setVisibility(View.GONE);
			}
		}else{
			btn_more.setVisibility(View.GONE);
		}
	}

	private void ReplyMessage(String currentId,String sender) {
		// Reopening the bar on the same item keeps the draft; another item clears it and becomes
		// lastId. currentId must not be null. The hint depends on VIP status.
		toolbar.setVisibility(View.VISIBLE);
		reply_box.requestFocus();
		if(!currentId.equals(lastId)) {
			reply_box.setText("");
			lastId = currentId;
		}
		if(myVip) {
			reply_box.setHint("说点正经的？");
		}else {
			reply_box.setHint("留个号码勾搭下？");
		}
		InputMethodManager inputManager =(InputMethodManager)reply_box.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.showSoftInput(reply_box, 0);
	}

	/**
	 * Index of the item the action sheet acts on; it is -1 until the sheet is first opened.
	 */
	private int currentIndex=-1;

	private void showActionSheetPanel(int currentIndex){
		// Opening the sheet again while it is shown only updates the index.
		if(!actionSheet_panel.isShown()) {
			actionSheet_panel.setVisibility(View.VISIBLE);
		}
		this.currentIndex =currentIndex;
	}

	private void DeletePicture() {
		// The item is removed through the adapter only; no request or table change is made here.
		flowSbDetailAdapter.deleteItem(currentIndex);
	}

	private void SavePicture() {
		// The row's "pic_url" is the download source and its "sender" value becomes the file name.
		HashMap<String, String> tmp = flowSbDetailAdapter.getItem(currentIndex);
		String picUrl = tmp.get("pic_url").toString();
		String fileName = tmp.get("sender").toString();
		Handler handler_download = new Handler() {
			public void handleMessage(Message msg) {
				int res = msg.getData().getInt("success");
				// A code of -1 reports a server error. Codes 0 and 1 show the same text with a
				// different duration argument, and any other code shows nothing.
				switch (res) {
				case -1:
					UIToast.showToast(mContext, "服务器工作异常", Gravity.CENTER, 1);
					break;
				case 0:
					UIToast.showToast(mContext, "已保存到本地", Gravity.CENTER, 1);
					break;
				case 1:
					UIToast.showToast(mContext, "已保存到本地", Gravity.CENTER, 0);
					break;
				}
			}
		};
		DownloadFlowPhoto downloadFlowPhoto = new DownloadFlowPhoto(fileName,picUrl,mContext.getContentResolver(),handler_download);
		downloadFlowPhoto.start();
	}


	@Override
	public void onBackPressed() {
		// The back key is routed to Pspe.back with this activity, instead of the default handling
		// in super.onBackPressed.
		Pspe.back(this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Implemented by the callback field. The adapter passes an item id and sender to open the
	 * reply bar, or a grid index to open the action sheet.
	 */
	public interface ToolbarCallback {
		abstract void showTextBox(String id,String sender);

		abstract void showActionSheet(int i);
	}
}
