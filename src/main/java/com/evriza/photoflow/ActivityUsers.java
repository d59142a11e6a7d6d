/*
 * Lets the user pick friends for one photo, add new friends by number, and send the photo to the
 * chosen friends, to the photo flow, or to both. SendPhoto reads the adapter's selection and the
 * flow checkbox, reads the photo's EXIF into pic_info, and then picks one of three send paths. The
 * two paths with friends first start a verification thread. Its reply arrives on a Handler, which
 * removes the numbers the reply lists from receiver, starts the upload threads and closes the
 * activity. Is_sent is shared by both verification paths and blocks a second send while a reply is
 * pending. Every Handler is created on the UI thread, so worker threads update views only through
 * it.
 */
package com.evriza.photoflow;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.IKDnw.Pspe;
import com.evriza.photoflow.adapter.ListUserAdapter;
import com.evriza.photoflow.config.AppConstants;
import com.evriza.photoflow.config.GetEXIF;
import com.evriza.photoflow.config.Global;
import com.evriza.photoflow.config.Logger;
import com.evriza.photoflow.config.PicNetUtil;
import com.evriza.photoflow.config.SetCache;
import com.evriza.photoflow.config.UIToast;
import com.evriza.photoflow.db.ImportListBase;
import com.evriza.photoflow.http.AddFriend;
import com.evriza.photoflow.http.MultiFlowPhoto;
import com.evriza.photoflow.http.MultiUploadImage;
import com.evriza.photoflow.http.SendFlowPhoto;
import com.evriza.photoflow.http.UploadImage;
import com.evriza.photoflow.http.VerificationBeforeSend;
import com.evriza.photoflow.http.api.GetResponse;
import com.rey.material.widget.CheckBox;
import com.rey.material.widget.EditText;
import com.rey.material.widget.ListView;
import com.rey.material.widget.SnackBar;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.HashMap;

public class ActivityUsers extends Activity{

	private TextView btn_back, btn_send,btn_add;

    /**
     * True while no verification reply is pending. sendPhoto and SendAndFlowPhoto set it false
     * when they start a check, and each reply path sets it back to true.
     */
    private boolean Is_sent=true;
	
    private EditText field_message, field_number;
    private CheckBox chx_flow_photo;

	private SetCache setCache;
    private ImportListBase importListBase;
	
	/**
	 * Both come from the launching intent's extras and stay null when the extras bundle is empty.
	 * message is the caption passed to every send path.
	 */
	private String picPath, message;
	
	/**
	 * Set from the adapter's selection on each send. Each map holds a "user_number", and
	 * removeSender shrinks this list in place.
	 */
	private ArrayList<HashMap<String,Object>> receiver;
    /**
     * EXIF data read on each send. The flow paths read its "orientation" entry.
     */
    private HashMap<String,Object> pic_info;
	
	private ListUserAdapter listUserAdapter;
	private ListView listView;
	
	private SnackBar mSnackBar;

	/**
	 * Mirrors the flow checkbox and is updated only by its listener.
	 */
	private boolean is_flow;

	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState); 
	    setContentView(R.layout.activity_users);

		Bundle extraBundle = getIntent().getExtras();
        if (!extraBundle.isEmpty()){
			picPath = extraBundle.getString(Global.PIC_PATH);
			message = extraBundle.getString(Global.LABEL_STR);
		}

        field_message = (EditText)findViewById(R.id.edt_message);

        field_number = (EditText)findViewById(R.id.edt_buddy);

		listView = (ListView)findViewById(R.id.friend_list);

		btn_add = (TextView) findViewById(R.id.btn_add);

		btn_back = (TextView) findViewById(R.id.button_back);

		btn_send = (TextView) findViewById(R.id.button_send);

        chx_flow_photo = (CheckBox)findViewById(R.id.chx_flow);

		mSnackBar = (SnackBar)findViewById(R.id.main_sn);

        importListBase = new ImportListBase(getApplicationContext());
        setCache = new SetCache(getApplicationContext());

        // The caption field is hidden when the cached add-message setting is off.
        if(!setCache.GetAddMessage()){
            field_message.setVisibility(View.GONE);
        }

		listUserAdapter = new ListUserAdapter(getApplicationContext(),setCache.GetDeviceId(),false,setCache.GetNumber());

		listView.setAdapter(listUserAdapter);

		btn_add.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				AddUser();
			}
			
		});

		btn_back.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
			
		});

		btn_send.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				SendPhoto();
			}
			
		});

        chx_flow_photo.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                is_flow = isChecked;
            }
        });

        field_message.setVisibility(View.GONE);
	}

	private void AddUser(){

		// The number is read at click time and is final so the reply handler can store that same
		// number.
		final String add_number = field_number.getText().toString();

		// AddFriend posts an "Exist" code here: 0 shows a failure, -2 shows that the number does
		// not exist, and 1 adds the friend using "NickName". Any other code shows nothing.
		Handler myHandler = new Handler(){
			public void handleMessage(Message msg){
				Bundle b = msg.getData();

				int result = b.getInt("Exist");

				switch(result){
				case 0:
                    Crouton.makeText(ActivityUsers.this, "添加失败", Style.ALERT).show();
					break;
				case -2:
                    Crouton.makeText(ActivityUsers.this, "此号不存在", Style.ALERT).show();
					break;
				case 1:
					String nickName = b.getString("NickName");

					// The friend is written to the local database and to the adapter together, so
					// the list and IsExistFriend stay consistent.
					importListBase.insertNewFriend(nickName, add_number, "0", "");
					listUserAdapter.addData(nickName,add_number);
					listUserAdapter.notifyDataSetChanged();
					field_number.setText("");

                    Crouton.makeText(ActivityUsers.this, "添加成功", Style.CONFIRM).show();

					// Scrolls toward the end so the new row comes into view. For example, after
					// the add a list of 5 rows gets position 5.
					listView.smoothScrollToPosition(listUserAdapter.getCount());
					break;
				}
			}
		};

		// Your own number and friends already stored are rejected locally, so no network request
		// is made for them.
		if(add_number.equals(setCache.GetNumber())){
            Logger.e("click", "addFri1");
            Crouton.makeText(ActivityUsers.this, "你输入的是自己的倍视亲号。",Style.INFO).show();
        }else{
            if(importListBase.IsExistFriend(add_number)){
                Crouton.makeText(ActivityUsers.this, "您已添加此人为好友。",Style.INFO).show();
            }else{
                AddFriend addFriend = new AddFriend(setCache.GetDeviceId(),add_number,"",myHandler);
                addFriend.start();
            }
		}
	}

	private void showSnackBar(String message){
		// If a snackbar is already shown, this call only dismisses it and the new text is not
		// shown.
		if(mSnackBar.getState() == SnackBar.STATE_SHOWN)
			mSnackBar.dismiss();
		else{
			mSnackBar.applyStyle(R.style.SnackBarSingleLine);
			mSnackBar.text(message)
					.actionText(null)
					.duration(2000)
					.show();
		}
	}

	private void SendPhoto(){
		boolean select_person;

		receiver = listUserAdapter.getSender();
		
		// Nothing is sent when no friend is selected and flow is unchecked.
		if(receiver.size() <= 0 && !is_flow){
			select_person = false;
		}else{
			select_person = true;
		}

		if(!select_person){
            Crouton.makeText(ActivityUsers.this, "未选用户", Style.ALERT).show();
		}else{
            // EXIF is read once here, before any path runs, because FlowPhoto and SendAndFlowPhoto
            // read its "orientation" entry.
            GetEXIF getEXIF = new GetEXIF(getApplicationContext());
            pic_info = getEXIF.getEXIF(picPath,0);

			// With friends and flow checked, SendAndFlowPhoto runs. With friends only, sendPhoto
			// runs. With flow only, FlowPhoto runs.
			if(receiver.size() > 0){
                if(is_flow){
                    SendAndFlowPhoto(message);
                }else{
                    sendPhoto(message);
                }
			}else{
                if(is_flow){
                    FlowPhoto(message);
                }
			}
		}
	}

	private void sendPhoto(String message){

        Log.e("send", "photo");

		// Runs the verification reply. "Money" holds a status text, and "Check" lists numbers to
		// drop from receiver.
		Handler myhandler1 = new Handler(){
			public void handleMessage(Message msg){
				Bundle b = msg.getData();
				String money = (String)b.get("Money");

                Logger.e("money",money);
				
				// Sending goes on only if the reply text contains neither the low-balance phrase
				// nor the server-failure phrase; otherwise that text shows and a new try is let through.
				if(!(money.contains("您的金币余额不足")) && !(money.contains("服务器获取失败"))){
					// Each listed number is removed before the upload. For example, receiver [A,
					// B, C] with Check [B] uploads to [A, C].
					ArrayList<String> list = b.getStringArrayList("Check");
					
					if(list.size() > 0){
						for(int i = 0; i < list.size(); i ++){
							String number = list.get(i);

							removeSender(number);
						}
					}
					
					// The upload starts only if someone is left. Otherwise the guard is just
					// reset.
					if(receiver.size() > 0){
						// Runs the upload's reply. Success shows a fixed text, and failure shows
						// the server's result string.
						Handler handler1 = new Handler(){
							public void handleMessage(Message msg){
								Bundle b = msg.getData();
								GetResponse response = (GetResponse)b.get(AppConstants.SOAP_RESPONSE);

                                String res_str = "发送成功";
								if(!response.success){
                                    res_str = response.result;
                                }

                                Is_sent = true;

								UIToast.showToast(ActivityUsers.this,res_str,Gravity.CENTER,1);
							}
						};

						UploadImage uploadImage = new UploadImage(ActivityUsers.this,pic_info,setCache.GetDeviceId(),receiver,message,handler1);
				        uploadImage.start();
					}else{
                        Is_sent = true;
                    }

                    // The toast and the finish happen right after the upload thread starts,
                    // without waiting for handler1.
                    UIToast.showToast(ActivityUsers.this,"已发送",Gravity.CENTER,0);

			    	Intent intent = new Intent();

                    intent.putExtra("finish",true);

                    // The caller gets RESULT_CANCELED with the extra "finish" set to true.
                    setResult(Activity.RESULT_CANCELED, intent);

                    finish();
				}else{
					showSnackBar(money);
					Is_sent = true;
				}
				
			}
		};

        // When a check is still pending, the click only shows a toast.
        if(Is_sent) {
            VerificationBeforeSend verificationBeforeSend = new VerificationBeforeSend(getApplicationContext(), setCache.GetDeviceId(), setCache.GetNumber(), receiver, myhandler1);
            verificationBeforeSend.start();

            Is_sent = false;
        }else
            UIToast.showToast(ActivityUsers.this,"点击太频繁了",Gravity.CENTER,1);
	}
	
	/**
	 * Removes only the first entry whose "user_number" matches. The break stops the loop at once,
	 * so any later duplicate of that number stays in the list.
	 */
	private void removeSender(String number){
		for(int i = 0; i < receiver.size(); i ++){
			if(receiver.get(i).get("user_number").equals(number)){
				receiver.remove(i);
				break;
			}
		}
	}

    /**
     * Uses the same verification, reply texts and Is_sent guard as sendPhoto, but then uploads to
     * the friends and to the flow.
     */
    private void SendAndFlowPhoto(String message){

        Handler myhandler1 = new Handler(){
            public void handleMessage(Message msg){
                Bundle b = msg.getData();
                String money = (String)b.get("Money");

                Logger.e("money",money);

                if(!(money.contains("您的金币余额不足")) && !(money.contains("服务器获取失败"))){
                    ArrayList<String> list = b.getStringArrayList("Check");

                    if(list.size() > 0){
                        for(int i = 0; i < list.size(); i ++){
                            String number = list.get(i);

                            removeSender(number);
                        }
                    }

                    // The bitmap is encoded once, using the EXIF orientation, and the same string
                    // feeds both uploads.
                    PicNetUtil util = new PicNetUtil(ActivityUsers.this);
                    String imgStr = util.bitmapToString(picPath,pic_info.get("orientation").toString());

                    // The upload to friends runs only if any are left after pruning. The flow
                    // upload always runs.
                    if(receiver.size() > 0){
                        MultiUploadImage multiUploadImage = new MultiUploadImage(setCache.GetDeviceId(),pic_info,receiver,message,imgStr);
                        multiUploadImage.start();
                    }

                    MultiFlowPhoto multiFlowPhoto = new MultiFlowPhoto(setCache.GetNumber(),message,imgStr);
                    multiFlowPhoto.start();

                    // Neither thread gets a Handler, so the guard is reset as soon as they start.
                    Is_sent = true;

                    UIToast.showToast(ActivityUsers.this,"已发送",Gravity.CENTER,1);

                    Intent intent = new Intent();

                    intent.putExtra("finish",true);

                    setResult(Activity.RESULT_CANCELED, intent);

                    finish();
                }else{
                    showSnackBar(money);
                    Is_sent = true;
                }

            }
        };

        if(Is_sent) {
            VerificationBeforeSend verificationBeforeSend = new VerificationBeforeSend(getApplicationContext(), setCache.GetDeviceId(), setCache.GetNumber(), receiver, myhandler1);
            verificationBeforeSend.start();

            Is_sent = false;
        }else
            UIToast.showToast(ActivityUsers.this,"Click slowly",Gravity.CENTER,1);
    }

    /**
     * Runs with no verification step and no Is_sent guard.
     */
    private void FlowPhoto(String message){
        Handler handler_flow = new Handler(){
            public void handleMessage(Message msg){
                Bundle b = msg.getData();
                GetResponse response = (GetResponse)b.get(AppConstants.SOAP_RESPONSE);

                // Only a result of "1" shows the success toast. Any other reply is silent.
                if(response.result.equals("1")){
                    Logger.e("send", "photo success");
                    UIToast.showToast(ActivityUsers.this,"漂流照片发送成功",Gravity.CENTER,1);
                }
            }
        };

        String ori = pic_info.get("orientation").toString();

        SendFlowPhoto sendFlowPhoto = new SendFlowPhoto(this, setCache.GetNumber(), picPath, message, ori, handler_flow);
        sendFlowPhoto.start();

        // Under SendPhoto's branch this holds, so the activity closes right after the thread
        // starts, and handler_flow may run later.
        if(receiver.size() == 0 && is_flow){
            UIToast.showToast(ActivityUsers.this,"已发送",Gravity.CENTER,1);
            Intent intent = new Intent();
            intent.putExtra("finish",true);
            setResult(Activity.RESULT_CANCELED, intent);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending croutons are cancelled so they are not shown after the activity is destroyed.
        Crouton.cancelAllCroutons();
    }

    @Override
    public void onBackPressed() {
        // Back presses go to Pspe.back in place of the default handling.
        Pspe.back(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
}
