/*
 * Shows the user's photo feed in a pull-to-refresh grid backed by a local photo table, and hosts
 * the side drawer, reply bar and action sheet that the adapter opens for a tapped item. Startup
 * runs a chain of steps on myHandler: fetch the user's number, show download notices, sync
 * friends, check for updates, then send statistics, with CommandIndex telling each incoming
 * message which step it answers. Feed pages are fetched by GetMyFlowList threads that reply to
 * handler, which rebuilds the adapter's rows from FlowPhotobase through InitialListView, so the
 * table rather than the message supplies the rows. Paging state (currentPageIndex,
 * flowTotalLength, isEnd, isLoading) is shared between pull gestures, scroll events and that
 * rebuild. Picked images, reward results and changes made in child screens come back through
 * onActivityResult.
 */
package com.evriza.photoflow;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.IKDnw.Pspe;
import com.evriza.photoflow.adapter.MainItemAdapter;
import com.evriza.photoflow.config.AppConstants;
import com.evriza.photoflow.config.Logger;
import com.evriza.photoflow.config.SetCache;
import com.evriza.photoflow.config.UIToast;
import com.evriza.photoflow.controller.PullToRefreshBase;
import com.evriza.photoflow.controller.PullToRefreshGridView;
import com.evriza.photoflow.db.FlowMessagebase;
import com.evriza.photoflow.db.FlowPhotobase;
import com.evriza.photoflow.db.ImportListBase;
import com.evriza.photoflow.http.DeleteFlowPicbyID;
import com.evriza.photoflow.http.DownloadBannerImage;
import com.evriza.photoflow.http.DownloadFlowPhoto;
import com.evriza.photoflow.http.GetDownLoadHistory;
import com.evriza.photoflow.http.GetMyFlowList;
import com.evriza.photoflow.http.GetMyFriend;
import com.evriza.photoflow.http.GetNumber;
import com.evriza.photoflow.http.SendErrorReport;
import com.evriza.photoflow.http.SketchStatistics;
import com.evriza.photoflow.http.api.GetResponse;
import com.evriza.photoflow.update.DownloadDialog;
import com.evriza.photoflow.update.UpdateConfirmDialog;
import com.evriza.photoflow.update.UpdateListener;
import com.evriza.photoflow.update.UpdateManualVersion;
import com.rey.material.app.ToolbarManager;

import java.util.ArrayList;
import java.util.HashMap;

public class MainActivity extends ActionBarActivity implements View.OnClickListener, ToolbarManager.OnToolbarGroupChangedListener,AbsListView.OnScrollListener{

    private String TAG = MainActivity.class.getSimpleName();
    private PullToRefreshGridView myListView;
    private TextView tv_number;
    private Button btn_select;
	private Button btn_reward;
    private Button btn_save;
    private Button btn_delete;
    private Button btn_cancel;
    private EditText reply_box;
    private Button btn_reply;
	private TextView button_name;
	/**
	 * User identity, first read from SetCache in onCreate and replaced when the GetNumber reply
	 * carries a non-empty number; passed to every feed, delete and history request.
	 */
	private String myNumber;
	private String myNickname="";
	private boolean myVip=false;
	private String androidId;

	/**
	 * Set once the rebuilt list holds exactly as many rows as the server total; it blocks LoadMore
	 * on pull-up and scroll, and only a pull-down clears it again.
	 */
	private boolean isEnd=false;
	/**
	 * Guards scroll-triggered loading: set in onScroll and cleared only when handler receives a
	 * feed reply (what 2).
	 */
	private boolean isLoading=false;
	/**
	 * Recomputed in InitialListView from the row count, so LoadMore continues from the rows
	 * actually stored: 25 rows / 10 gives 2, and the next LoadMore asks for page 3.
	 */
	private int currentPageIndex=1;
	/**
	 * Page size for LoadMore and for the page-index calculation; the first refresh asks for 20
	 * rows instead.
	 */
	private int pageSize=10;
	/**
	 * Added to flowTotalLength in onScroll; nothing shown here changes it from 0.
	 */
	private int myTotalLength=0;
	/**
	 * Server-side total from the last successful feed reply; starts at one page so the first
	 * scroll check has a bound before any reply arrives.
	 */
	private int flowTotalLength=pageSize;

    private MainItemAdapter mainItemAdapter;
    private FlowPhotobase flowPhotobase;
    private FlowMessagebase flowMessagebase;

	private Button button_blink;
	private TextView tv_app_version;
    private Button button_update;
    private Button button_share;
    private Button button_example;
    private Button button_about;
    private Toolbar mToolbar;
    private DrawerLayout dl_navigator;
    private FrameLayout fl_drawer;
    private ToolbarManager mToolbarManager;
	private LinearLayout toolbar;
    private LinearLayout actionSheet_panel;

	private GetMyFlowList getMyFlowList;
	private SetCache setCache;
    private static final int PIC_REQUEST=1;
    /**
     * Shows the announcement banner at most once per publish date: the date is compared with the
     * one stored in SetCache and the banner flag must be true.
     */
    private BroadcastReceiver receiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.e(TAG, intent.getAction());
            String action=intent.getAction();
            if(ACTION.boardcast_subtitle.equals(action)){
                final String pDate=intent.getStringExtra("publishDate");
                String lastDate=setCache.GetAnnouncementDate();
                boolean showbanner=intent.getBooleanExtra("showImgBanner",false);
                // A banner is shown only when the broadcast's date differs from the last one shown
                // and the broadcast asks for an image banner.
                if(!lastDate.equals(pDate)&&showbanner){
                    String bannerImageUrl=intent.getStringExtra("bannerImage");
                    final String rounterUrl=intent.getStringExtra("bannerUrl");
                    // Created inside onReceive, which runs on the main thread, so the download
                    // thread's reply is handled there and the dialog can be shown directly.
                    Handler handler=new Handler(){
                        @Override
                        public void handleMessage(Message msg) {
                            switch (msg.what){
                                case 1:
                                    String path= msg.getData().getString("path");
                                    BannerDialog bannerDialog=new BannerDialog(MainActivity.this,path,rounterUrl);
                                    bannerDialog.showDialog();
                                    // The date is stored only after the dialog is shown, so a
                                    // download that never replies with what 1 leaves the banner to
                                    // be offered again on the next broadcast.
                                    setCache.SetAnnouncementDate(pDate);
                                    break;
                                default:
                                    break;
                            }
                        }
                    };
                    DownloadBannerImage downloadBannerImage=new DownloadBannerImage(bannerImageUrl,handler);
                    downloadBannerImage.start();
                }
            }
        }
    };
    /**
     * Registered in onResume and unregistered in onPause, so banners only appear while this screen
     * is in the foreground; the two calls must stay paired because unregistering a receiver that
     * is not registered throws IllegalArgumentException.
     */
    private void registerReceiver(Activity activity){
        IntentFilter filter=new IntentFilter();
        filter.addAction(ACTION.boardcast_subtitle);
        activity.registerReceiver(receiver, filter);
    }
    private void unRegisterReceiver(Activity activity){
        activity.unregisterReceiver(receiver);
    }
    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(this);
        // Another screen can set this flag; a full reload then runs and the flag is cleared so the
        // next resume does not reload again.
        if(setCache.GetHasNewFLow()){
            RefreshList(0);
            setCache.setHasNewFLow(false);
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        unRegisterReceiver(this);
    }

    /**
     * Receives feed replies: what 0 only redraws from the table, what 2 is a GetMyFlowList result
     * that ends the pull indicator, clears isLoading and redraws.
     */
    private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {

            switch (msg.what) {
                case 0:
                    InitialListView();
                    break;
                case 2:
                    isLoading=false;
                    myListView.onRefreshComplete();
                    Bundle bundle=msg.getData();
                    boolean success = bundle.getBoolean("get_success");
                    // The total is taken only from a successful reply; on failure the previous
                    // total stays and the list is still redrawn from whatever the table holds.
                    if(success){
                        flowTotalLength=bundle.getInt("total_length");
                    }

                    mainItemAdapter.getCount();
                    InitialListView();
                    if(currentPageIndex>1){

                    }
                    break;
                default:
                    break;
            }
		}
    };
    /**
     * opType 0 empties the table and fetches the first 20 rows as page 1; any other value
     * refetches as many rows as the adapter currently shows, as one page, so the list keeps its
     * length after a child screen changes data. The adapter keeps its old rows until the reply
     * triggers InitialListView.
     */
    private void RefreshList(int opType){
		if(opType==0) {
			flowPhotobase.ClearTable();
			currentPageIndex=1;
			getMyFlowList=new GetMyFlowList(this,myNumber,20,currentPageIndex,handler);
			getMyFlowList.start();
		}else{
			flowPhotobase.ClearTable();
			getMyFlowList=new GetMyFlowList(this,myNumber,mainItemAdapter.getFlowItemNumber(),1,handler);
			getMyFlowList.start();
		}
    }
    /**
     * Moves to the next page before fetching pageSize rows; after the 20-row first load the index
     * is 2, so this asks for page 3 of 10 rows.
     */
    private void LoadMore(){
        ++currentPageIndex;
		getMyFlowList=new GetMyFlowList(this,myNumber,pageSize,currentPageIndex,handler);
		getMyFlowList.start();
    }
    /**
     * Builds the adapter's rows from every image stored in FlowPhotobase, adding marker rows the
     * adapter renders specially.
     */
    private void InitialListView(){
        ArrayList<HashMap<String, Object>> flist = flowPhotobase.GetAllImageItem();
		// An empty table still yields one row, marked isEmpty, so the grid shows a placeholder;
		// that row also counts toward the page index and the end check below.
		if(flist.size()==0){
			HashMap<String,Object> tmp=new HashMap<String,Object>();
			tmp.put("isEmpty", true);
			flist.add(tmp);
		}
        currentPageIndex=flist.size()/pageSize;
        Logger.e(TAG,flist.size()+"  :  "+flowTotalLength);
		// The end marker is added only when the row count equals the server total exactly: with a
		// total of 23 and 23 stored rows an isEnd row is appended and loading stops. isEnd is
		// never cleared here.
		if(flist.size()==flowTotalLength) {
			HashMap<String, Object> tmp=new HashMap<String,Object>();
			tmp.put("isEnd", true);
			flist.add(tmp);
			isEnd=true;
		}
		mainItemAdapter.setData(flist, myVip);
		mainItemAdapter.notifyDataSetChanged();

    }
	/**
	 * The number is shown in brackets; an empty or null nickname shows a prompt to set one
	 * instead.
	 */
	private void SetNameAndNumber(){
		tv_number.setText("["+myNumber+"]");
		if(myNickname!=null&&!"".equals(myNickname))
			button_name.setText(myNickname);
		else
			button_name.setText("[点击编辑昵称]");
	}
	/**
	 * Posted 50 ms after onCreate; resets CommandIndex so the GetNumber reply is handled as step 0
	 * of the startup chain.
	 */
	private Runnable runnable_init=new Runnable() {
		@Override
		public void run() {
			CommandIndex = 0;
			GetNumber getNumber = new GetNumber(setCache.GetDeviceId(),myHandler);
			getNumber.start();
		}
	};
	/**
	 * Current step of the startup chain; myHandler dispatches on this rather than on msg.what, and
	 * each step sets the next index before starting the work whose reply arrives next.
	 */
	private int CommandIndex=0;
	private Handler myHandler=new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			Bundle b = msg.getData();
			switch (CommandIndex) {
				case 0:
					String getNumber= (String) b.get("Number");
					// A missing or empty number keeps the cached identity, but the UI, list and
					// history request still proceed using the cached values.
					if( getNumber!= null&& getNumber.length()>0) {
						myNumber = getNumber;
						myNickname = (String) b.get("NickName");
						String vip=(String)b.get("IsVip");
						// Only the exact string "1" marks the user as VIP; any other value,
						// including null, clears it.
						if("1".equals(vip))
							myVip=true;
						else
							myVip=false;
						Logger.d("getNumber", myNumber + " " + myNickname);
						setCache.SetName(myNickname);
						setCache.SetNumber(myNumber);
						setCache.SetMyVip(myVip);
					}
					SetNameAndNumber();
					mainItemAdapter.setUser(myNumber, myNickname);
					// The list replaces the empty view here even when no number was obtained.
					findViewById(R.id.emptyView).setVisibility(View.GONE);
					myListView.setVisibility(View.VISIBLE);

					// The stored rows are drawn at once, then the table is cleared and refetched;
					// the refetch reply arrives later on handler, not on myHandler.
					InitialListView();
					RefreshList(0);

					CommandIndex=1;
					// The Handler passed as this is myHandler itself, so the history reply comes
					// back here and is handled by step 1.
					GetDownLoadHistory history = new GetDownLoadHistory(this, myNumber, androidId);
					history.start();
					break;
				case 1:
					Bundle bundle=msg.getData();
					if(bundle != null){
						// Notices arrive under "dlist"; a dialog is shown only for a non-empty
						// list.
						ArrayList<HashMap<String,String>> notice_list = (ArrayList<HashMap<String,String>>)bundle.get("dlist");
						if(notice_list != null && notice_list.size()>0){
							NoticeDisplayDialog noticeDisplayDialog=new NoticeDisplayDialog(MainActivity.this,notice_list);
							noticeDisplayDialog.show();
						}
					}
					// The friend sync is started without a reply handler and the chain advances
					// immediately by posting an empty message to itself.
					new GetMyFriend(getApplicationContext(),androidId).start();
					CommandIndex = 2;
					myHandler.sendEmptyMessage(0);
					break;
				case 2:
					// Automatic check: only a mandatory update produces a prompt, and no toast is
					// shown when the app is current.
					isUpdate(false);
					CommandIndex = 3;
					myHandler.sendEmptyMessage(0);
					break;
				case 3:
					// Last step; the index stays at 3 afterwards.
					new SketchStatistics(myNumber).start();
					break;
			}
		}
	};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // SetCache must be created before the cached device id, number, nickname and VIP flag are
        // read from it just below.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ImportListBase deletedListBase=new ImportListBase(this);
        deletedListBase.CheckRefused();
		setCache=new SetCache(this);
        androidId=setCache.GetDeviceId();
		myNumber = setCache.GetNumber();
		myNickname = setCache.GetName();
		myVip=setCache.GetMyVip();
		dl_navigator = (DrawerLayout) findViewById(R.id.main_dl);
        fl_drawer = (FrameLayout) findViewById(R.id.main_fl_drawer);
        btn_select = (Button) findViewById(R.id.button_gallery);
        myListView = (PullToRefreshGridView) findViewById(R.id.mainList);
		button_name = (TextView) findViewById(R.id.button_name);
		tv_number=(TextView) findViewById(R.id.tv_number);
		button_blink = (Button)findViewById(R.id.btn_download_blink);
		tv_app_version= (TextView) findViewById(R.id.tv_app_version);
		tv_app_version.setText(new UpdateManualVersion(this).getVersionName());
        button_update = (Button) findViewById(R.id.btn_update);
        button_share= (Button) findViewById(R.id.btn_share);
        button_example= (Button) findViewById(R.id.btn_example);
        button_about= (Button) findViewById(R.id.btn_about);
        mToolbar = (Toolbar) findViewById(R.id.main_toolbar);
		//reward btn
		btn_reward=(Button) findViewById(R.id.btn_reward);
		// Places the reward button at the right end of the toolbar with a 12-pixel right margin.
		Toolbar.LayoutParams params=new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT,Toolbar.LayoutParams.WRAP_CONTENT, Gravity.RIGHT);
		params.setMargins(0,0,12,0);
		btn_reward.setLayoutParams(params);
		toolbar=(LinearLayout) findViewById(R.id.reply_panel);
		reply_box=(EditText) findViewById(R.id.reply_box);
		btn_reply=(Button)findViewById(R.id.btn_reply);
		// The reply panel stays hidden until the adapter shows it; scrolling hides it again.
		toolbar.setVisibility(View.GONE);

		actionSheet_panel=(LinearLayout)findViewById(R.id.action_button_panel);
		btn_save=(Button) findViewById(R.id.btn_save);
		btn_delete=(Button) findViewById(R.id.btn_delete);
		btn_cancel=(Button) findViewById(R.id.btn_cancel);

        flowPhotobase =new FlowPhotobase(this);
        flowMessagebase=new FlowMessagebase(this);
        // Lets the adapter open other screens; request codes 220 and 210 route their results to
        // onActivityResult, which reloads the feed.
        Callback callback=new Callback() {
            @Override
            public void openSbFlows(String sender_number, String user_name, String followed) {
                Intent intent=new Intent(MainActivity.this,ViewSbFlowsActivity.class);
                intent.putExtra("number",sender_number);
                intent.putExtra("name",user_name);
                // Only the string "1" counts as already followed.
                if("1".equals(followed))
                    intent.putExtra("followed",true);
                else
                    intent.putExtra("followed",false);
                startActivityForResult(intent, 220);
            }
            @Override
            public void viewWebPic(String thu_path,String userName,String userNumber,String pic_id) {
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, ViewWebPictureActivity.class);
                intent.putExtra("url", thu_path);
                intent.putExtra("sender", userName);
                intent.putExtra("sender_number", userNumber);
                intent.putExtra("id",pic_id);
                intent.putExtra("from_flow",false);
                intent.putExtra("from_top",false);
                intent.putExtra("en_del",true);
                startActivityForResult(intent, 210);
            }
        };
        // The adapter receives the action sheet and reply panel so it can show them for a tapped
        // item; this activity hides them on scroll or button press.
        mainItemAdapter =new MainItemAdapter(actionSheet_panel,this, myNumber, myNickname,myVip,toolbar,reply_box,btn_reply,callback);
        myListView.setAdapter(mainItemAdapter);
        // BOTH enables pull-down to reload the first page and pull-up to load the next page.
        myListView.setMode(PullToRefreshBase.Mode.BOTH);
        myListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
                isEnd=false;
                RefreshList(0);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
                Logger.e(TAG,currentPageIndex+"  "+flowTotalLength);
                // At the end of the feed the indicator is completed immediately, since no request
                // would otherwise finish it.
                if(isEnd){
                    UIToast.showToast(MainActivity.this,"已经最后一页");
                    myListView.onRefreshComplete();
                }else
                    LoadMore();
            }
        });
        myListView.setOnScrollListener(this);

        mToolbarManager = new ToolbarManager(getDelegate(), mToolbar, 0, R.style.ToolbarRippleStyle,
                R.anim.abc_fade_in, R.anim.abc_fade_out);
        // Group 0 is the default toolbar state: a navigation click returns to group 0 from any
        // other group and opens the drawer only when already there; the back arrow shows outside
        // group 0 and drawer progress syncs only inside it.
        mToolbarManager.setNavigationManager(new ToolbarManager.BaseNavigationManager(R.style.NavigationDrawerDrawable, getSupportFragmentManager(), mToolbar, dl_navigator) {
            @Override
            public void onNavigationClick() {
                if (mToolbarManager.getCurrentGroup() != 0) {
                    mToolbarManager.setCurrentGroup(0);
                } else {
                    dl_navigator.openDrawer(Gravity.START);
                }
            }
            @Override
            public boolean isBackState() {
                return super.isBackState() || mToolbarManager.getCurrentGroup() != 0;
            }

            @Override
            protected boolean shouldSyncDrawerSlidingProgress() {
                return super.shouldSyncDrawerSlidingProgress() && mToolbarManager.getCurrentGroup() == 0;
            }
        });
        mToolbarManager.registerOnToolbarGroupChangedListener(this);

        btn_select.setOnClickListener(this);
        button_name.setOnClickListener(this);
		btn_reward.setOnClickListener(this);
		button_blink.setOnClickListener(this);
        button_update.setOnClickListener(this);
        button_share.setOnClickListener(this);
        button_about.setOnClickListener(this);

        btn_save.setOnClickListener(this);
        btn_delete.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);

		// Posting rather than calling directly starts the network chain on a later main-loop turn,
		// after onCreate has returned.
		Handler handler=new Handler();
		handler.postDelayed(runnable_init,50);

		// With no cached number the empty view is shown; step 0 of the startup chain switches to
		// the list later.
		if( myNumber== null|| "".equals( myNumber)){
			findViewById(R.id.emptyView).setVisibility(View.VISIBLE);
			myListView.setVisibility(View.GONE);

		}else {
			findViewById(R.id.emptyView).setVisibility(View.GONE);
			myListView.setVisibility(View.VISIBLE);

		}
        Intent bannerService=new Intent(this,GetBannerService.class);
        startService(bannerService);
        // The instanceof check keeps a re-created activity from wrapping a second CrashReport
        // around the first, which would send each crash twice.
        if(!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReport))
            Thread.setDefaultUncaughtExceptionHandler(new CrashReport(getApplicationContext()));
    }

    /** Sends the crash report of an uncaught exception, then hands it on. */
    private static class CrashReport implements Thread.UncaughtExceptionHandler {
        private final Context context;
        /**
         * Initialised when the object is constructed, before it is installed, so this holds the
         * handler it replaces.
         */
        private final Thread.UncaughtExceptionHandler next=Thread.getDefaultUncaughtExceptionHandler();
        CrashReport(Context context){
            this.context=context;
        }
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            // The report is sent on its own thread with the full stack trace as text.
            SendErrorReport report=new SendErrorReport(context, android.util.Log.getStackTraceString(ex));
            report.start();
            try {
                // Waits at most 5 seconds for the report thread; an interrupt ends the wait early
                // and is ignored.
                report.join(5000);
            } catch (InterruptedException e) {
            }
            // Passing the exception on keeps whatever handling was installed before.
            if(next!=null)
                next.uncaughtException(thread, ex);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the options menu is left empty.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Lets the toolbar manager adjust the menu for the current toolbar group.
        mToolbarManager.onPrepareMenu();
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_save:
                // The adapter records which item opened the action sheet; save and delete both act
                // on that index.
                int index=mainItemAdapter.getSelectedIndex();
                @SuppressWarnings("unchecked")
                HashMap<String,Object> item=(HashMap<String,Object>)mainItemAdapter.getItem(index);
                String picUrl=(String)item.get("pic_url");
                String s_number;
                if(mainItemAdapter.getItemViewType(index)==1)
                    s_number=(String)item.get("sender_number");
                else
                    s_number=(String)item.get("sender_number");
                // Saving runs on a download thread; its result is reported by toast in
                // SavePicture.
                SavePicture(s_number,picUrl);
                actionSheet_panel.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_to_bottom));
                // INVISIBLE rather than GONE keeps the panel's layout space.
                actionSheet_panel.setVisibility(View.INVISIBLE);
                break;
            case R.id.btn_delete:
                int index_delete=mainItemAdapter.getSelectedIndex();
                // The delete request reads the item at this index, so it must start before the
                // adapter removes that item; swapping the two lines would send the next item's id.
                DeletePicture(index_delete);
                mainItemAdapter.deleteItem(index_delete);
                actionSheet_panel.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_to_bottom));
                actionSheet_panel.setVisibility(View.INVISIBLE);
                break;
            case R.id.btn_cancel:
                actionSheet_panel.setAnimation(AnimationUtils.loadAnimation(this,R.anim.slide_out_to_bottom));
                actionSheet_panel.setVisibility(View.INVISIBLE);
                break;
			case R.id.btn_reward:
				Intent intent_reward=new Intent(this,RewardActivity.class);
				// Reward results come back as request 3, which redraws the list.
				intent_reward.putExtra("subtitle","");
				startActivityForResult(intent_reward, 3);
				break;
            case R.id.button_gallery:
                // Opens the gallery picker; the chosen image is handled under PIC_REQUEST.
                Intent picture=new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(picture, PIC_REQUEST);
                break;
            case R.id.button_name:
				// Nickname editing is offered only with a device id; the listener updates the
				// field, the label, the cache and the adapter together.
				if(androidId!=null&&!"".equals(androidId))
                {
                    SetNickNameDialog setNickNameDialog = new SetNickNameDialog(this,myNickname);
                    SetNameListener setNameListener= new SetNameListener() {
                        @Override
                        public void displayName(String nickName) {
                            myNickname = nickName;
                            button_name.setText(myNickname);
                            setCache.SetName(myNickname);
                            mainItemAdapter.setUser(myNumber, myNickname);
                        }
                    };
                    setNickNameDialog.setDialogListener(setNameListener);
                    setNickNameDialog.showDialog();
                }
				break;
			case R.id.btn_download_blink:
				GotoDownloadAppPage();
				break;
            case R.id.btn_update:
                isUpdate(true);
                break;
            case R.id.btn_about:
                // Opens the about page in the browser.
                Uri uri = Uri.parse("http://www.vendor-site.example/");
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(it);
                break;
            case R.id.btn_share:
                Uri uri1 = Uri.parse("http://www.vendor-site.example/Phone/download.html");
                Intent it1 = new Intent(Intent.ACTION_VIEW, uri1);
                startActivity(it1);
                break;
			default:
				break;
        }
    }
    /**
     * The result code selects the toast: -1 reports a server error, 0 and 1 both report success
     * and differ only in the last toast argument; other codes show nothing.
     */
    private void SavePicture(final String sender,final String url){
        Handler handler_download=new Handler(){
            @Override
            public void handleMessage(android.os.Message msg) {
                Bundle bundle=msg.getData();
                int res=bundle.getInt("success");
                switch (res){
                    case -1:
                        UIToast.showToast(MainActivity.this,"服务器工作异常", Gravity.CENTER,1);
                        break;
                    case 0:
                        UIToast.showToast(MainActivity.this,"已保存到本地",Gravity.CENTER,1);
                        break;
                    case 1:
                        UIToast.showToast(MainActivity.this,"已保存到本地",Gravity.CENTER,0);
                        break;
                }
            }
        };
        DownloadFlowPhoto downloadFlowPhoto=new DownloadFlowPhoto(sender,url,getContentResolver(),handler_download);
        downloadFlowPhoto.start();
    }
    /**
     * The item is captured before the caller removes it from the adapter; the local record is
     * deleted only if the server reports success.
     */
    private void DeletePicture(int index){
        @SuppressWarnings("unchecked")
        final HashMap<String,Object> item=(HashMap<String,Object>)mainItemAdapter.getItem(index);
        Handler handler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                Bundle b=msg.getData();
                GetResponse response=(GetResponse)b.get(AppConstants.SOAP_RESPONSE);
                if(response.success){
                    flowPhotobase.DeleteRecord((String) item.get("pic_id"));
                }
            }
        };
        String s_number=(String) item.get("sender_number");
        // For the user's own picture an empty sender number is sent, otherwise the user's number;
        // the request's meaning depends on that difference.
        if(s_number.equals(myNumber))
            s_number="";
        else
            s_number=myNumber;
        DeleteFlowPicbyID deleteFlowPicbyID=new DeleteFlowPicbyID((String) item.get("pic_id"),s_number,handler);
        deleteFlowPicbyID.start();
    }
    private void GotoDownloadAppPage(){
        Uri uri1 = Uri.parse("http://www.vendor-site.example/phone/download.html");
        Intent it1 = new Intent(Intent.ACTION_VIEW, uri1);
        startActivity(it1);
    }
    /**
     * A manual check prompts for any newer version and toasts when already current; an automatic
     * check prompts only when the update is mandatory. The result arrives later on handler1, so
     * the return value is always false.
     */
    private boolean isUpdate(final boolean is_manual) {
        Handler handler1 = new Handler()
        {
            public void handleMessage(Message msg) {

                Bundle b = msg.getData();
                boolean update = b.getBoolean("Update");
                String s_ver = b.getString("VersionName");
                final String des = b.getString("description");
                final String apkUrl = b.getString("downUrl");
                if (update) {
                    boolean must_update = b.getBoolean("must_update");
                    if (is_manual) {
                        String str = "照片漂流" + s_ver + "新版发布\n" + des;
                        Logger.e("version", "Yes" + apkUrl);
                        final UpdateConfirmDialog updateConfirmDialog = new UpdateConfirmDialog(MainActivity.this, str);
                        UpdateListener exitListener = new UpdateListener() {
                            @Override
                            public void openUpdateDialog() {
                                DownloadApk(apkUrl);
                                updateConfirmDialog.hidDialog();
                            }
                        };
                        updateConfirmDialog.setDialogListener(exitListener);
                        updateConfirmDialog.showDialog();
                    } else {
                        if (must_update) {
                            String str = "照片漂流" + s_ver + "新版发布\n" + des;
                            Logger.e("version", "Yes" + apkUrl);
                            final UpdateConfirmDialog updateConfirmDialog = new UpdateConfirmDialog(MainActivity.this, str);
                            UpdateListener exitListener = new UpdateListener() {
                                @Override
                                public void openUpdateDialog() {
                                    DownloadApk(apkUrl);
                                    updateConfirmDialog.hidDialog();
                                }
                            };
                            updateConfirmDialog.setDialogListener(exitListener);
                            updateConfirmDialog.showDialog();
                        }
                    }
                } else if (is_manual)
                    UIToast.showToast(MainActivity.this, "当前已是最新版本", Gravity.CENTER,0);

            }
        };
        // The version check runs on its own thread and replies to handler1.
        UpdateManualVersion updatemVersion = new UpdateManualVersion(this, handler1);
        updatemVersion.start();
        return false;
    }
    private void startActivity(Class<?> activityClass) {
        startActivity(new Intent(this, activityClass));
    }

    @Override
    public void onToolbarGroupChanged(int oldGroupId, int groupId) {

    }
    /**
     * The dialog receives the package URL chosen by the user in the update prompt.
     */
    private void DownloadApk(final String apkUrl){
        DownloadDialog downloadDialog= new DownloadDialog(MainActivity.this,apkUrl);
		downloadDialog.showDialog();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Idle and touch-scroll states both close the reply bar, drop its focus and keyboard, and
        // slide the action sheet out; fling is left alone.
        switch (scrollState) {
			// 当不滚动时
        	case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                if (toolbar.isShown()) {
                    toolbar.setVisibility(View.GONE);
                    reply_box.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(reply_box.getWindowToken(), 0);
                }
                if(actionSheet_panel.isShown()){
                    actionSheet_panel.setAnimation(AnimationUtils.loadAnimation(this,R.anim.slide_out_to_bottom));
                    actionSheet_panel.setVisibility(View.INVISIBLE);
                }
				break;
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                if (toolbar.isShown()) {
                    toolbar.setVisibility(View.GONE);
                    reply_box.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(reply_box.getWindowToken(), 0);
                }
                if(actionSheet_panel.isShown()){
                    actionSheet_panel.setAnimation(AnimationUtils.loadAnimation(this,R.anim.slide_out_to_bottom));
                    actionSheet_panel.setVisibility(View.INVISIBLE);
                }
				break;
			default:
				break;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Runs only while fewer items are loaded than the server total; totalItemCount includes
		// the placeholder and end-marker rows.
		if(totalItemCount < (flowTotalLength+myTotalLength)){
			// Loading triggers only when the last visible item sits exactly three from the end:
			// with 30 items, 6 visible and the first at 21, 21 + 6 = 27 = 30 - 3. The first
			// visible item must also be past position 2.
			if(firstVisibleItem>2&&(firstVisibleItem+visibleItemCount==totalItemCount-3)&&!isLoading){
				isLoading=true;
				if(isEnd) {
				}else LoadMore();
			}
		}
    }
    @Override    
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {    
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
			case PIC_REQUEST:
				if(resultCode == RESULT_OK){             
					if(null!=data){                 
						Uri selectedImage = data.getData(); 
						String[] filePathColumns={MediaStore.Images.Media.DATA};
						// Resolves a file path for the picked image from the media DATA column.
						Cursor c = getContentResolver().query(selectedImage, filePathColumns, null,null,null);    
						String picturePath=null;
						if(c==null)
						{
							 picturePath = selectedImage.getPath();

						}
						else{        
							boolean hasRow = c.moveToFirst();
							int columnIndex = c.getColumnIndex(filePathColumns[0]);                 
							// A provider without a path for the picture gives its URI's path, as with no cursor.
							picturePath  = hasRow && columnIndex >= 0 ? c.getString(columnIndex) : selectedImage.getPath();
							c.close(); 
						}			                	
						// The photo is opened in the display screen with source 1.
						Intent i = new Intent(this, DisplayPhotoActivity.class);
						i.putExtra("pic_path", picturePath);
						i.putExtra("source", 1);
						startActivity(i);
						overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
						}        
					}    
		        break;
			case 3:
				  // Back from the reward screen only redraws from the stored rows.
				  InitialListView();
				break;
			case 210:
                if(resultCode == RESULT_OK){
                    if(data!=null){
                        // The child screen reports a deletion through the delete extra; only then
                        // is the feed refetched at its current length.
                        boolean delete=data.getExtras().getBoolean("delete");
                        if(delete)
                            RefreshList(1);
                    }
                }
                break;
            case 220:
                // Any return from the sender's flow screen refetches, regardless of result code.
                RefreshList(1);
                break;
			default:
				break;
		}
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The cache is closed only here, so it stays usable through pause and resume.
        setCache.close();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        // Pspe.initialize receives the base context as soon as it is attached, before onCreate
        // runs.
        Pspe.initialize(newBase);
    }
    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so the default back behaviour runs only if Pspe.back
        // performs it.
        Pspe.back(this);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Implemented in onCreate and handed to the adapter, which calls it when a sender or a picture
     * is tapped.
     */
    public static interface Callback{
        void openSbFlows(String sender_number,String user_name,String followed);
        void viewWebPic(String thu_path,String userName,String userNumber,String pic_id);
    }

}
