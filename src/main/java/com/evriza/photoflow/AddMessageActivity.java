/*
 * Lets the user edit a caption for one photo and post it to the photo flow with a position. On
 * confirm, the EXIF position is used when present, and the device fix fills any gap. With no fix
 * yet, the send waits and the location listener finishes it later. The confirm button's text acts
 * as state: "发送中..." blocks repeat sends, "定位中..." marks a send waiting for a fix, and "发送" comes
 * back after a failed send so the user can retry. Location starts in onCreate, stops after the
 * first good fix, and is released in onDestroy.
 */
package com.evriza.photoflow;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.IKDnw.Pspe;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.evriza.photoflow.config.AppConstants;
import com.evriza.photoflow.config.GetEXIF;
import com.evriza.photoflow.config.Global;
import com.evriza.photoflow.config.Logger;
import com.evriza.photoflow.config.SetCache;
import com.evriza.photoflow.config.UIToast;
import com.evriza.photoflow.http.SendFlowPhoto;
import com.evriza.photoflow.http.api.GetResponse;
import com.rey.material.widget.EditText;

import java.util.HashMap;

public class AddMessageActivity extends Activity implements View.OnClickListener{

    private EditText editText;
    private Button btn_cancel, btn_confirm;

    /**
     * label_str defaults to an empty string so setText has a value when no extras are given.
     */
    private String label_str = "", pic_path;
    /**
     * Rebuilt from EXIF on each confirm press. The location listener may add a position to it
     * later.
     */
    private HashMap<String,Object> pic_info;
    private AMapLocationClient locationClient = null;
    private AMapLocationClientOption locationOption = new AMapLocationClientOption();

    /**
     * Both values at 0.0 are read in onClick as meaning no fix has arrived yet.
     */
    private double longitude = 0.0, latitude = 0.0;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);

        Bundle extraBundle = getIntent().getExtras();
        if (!extraBundle.isEmpty()){
            label_str = extraBundle.getString(Global.LABEL_STR);
            pic_path = extraBundle.getString(Global.PIC_PATH);
        }

        btn_cancel = (Button)findViewById(R.id.button_cancel);
        btn_confirm = (Button)findViewById(R.id.button_confirm);
        editText = (EditText)findViewById(R.id.edt_message);
        editText.setText(label_str);

        btn_cancel.setOnClickListener(this);
        btn_confirm.setOnClickListener(this);

        initLocation();
        startLocation();
    }

    private void initLocation(){
        locationClient = new AMapLocationClient(this.getApplicationContext());
        //设置定位参数
        locationClient.setLocationOption(getDefaultOption());
        // 设置定位监听
        locationClient.setLocationListener(locationListener);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.button_cancel:
                finish();
                break;
            case R.id.button_confirm:
                // The button text is the only in-flight flag, so a press while sending is refused.
                if(btn_confirm.getText().toString().equals("发送中...")){
                    UIToast.showToast(AddMessageActivity.this,"正在发送中");
                    return;
                }else{
                    label_str = editText.getText().toString();

                    GetEXIF getEXIF = new GetEXIF(getApplicationContext());
                    pic_info = getEXIF.getEXIF(pic_path,0);

                    // Any EXIF position is kept. The device fix is used only when latitude or
                    // longitude is missing.
                    if(pic_info.get("latitude") == null || pic_info.get("longitude") == null){
                        // With no fix yet, the send waits. onLocationChanged sees this text and
                        // calls shareToPhotoFlow itself.
                        if(longitude == 0.0 && latitude == 0.0){
                            btn_confirm.setText("定位中...");
                            return;
                        }else{
                            pic_info.put("latitude",latitude);
                            pic_info.put("longitude",longitude);
                        }
                    }

                    shareToPhotoFlow();
                    // Setting the text after the thread starts is fine: the reply Handler runs on
                    // this UI thread, so it can only run after onClick returns.
                    btn_confirm.setText("发送中...");
                }
                break;
        }
    }



    //声明定位回调监听器
    AMapLocationListener locationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation loc) {
            if(null != loc && loc.getErrorCode() == AMapLocation.LOCATION_SUCCESS){
                //解析定位结果
                longitude = loc.getLongitude();
                latitude = loc.getLatitude();

                Logger.e("定位success", "loc is " + longitude + "  " + latitude);

                // pic_info is only filled once the confirm button was pressed; an EXIF position
                // in it stays
                if(pic_info != null && pic_info.get("latitude") == null){
                    pic_info.put("latitude",latitude);
                    pic_info.put("longitude",longitude);
                }

                if(btn_confirm.getText().toString().equals("定位中...")){
                    btn_confirm.setText("发送中...");
                    shareToPhotoFlow();
                }
                // Stops after the first good fix, so later position changes are not applied.
                stopLocation();
            }else{
                // A failed fix is not used; location goes on until a good one comes.
                Logger.e("定位失败", "loc is null or failed");
            }
        }
    };

    /**
     * 默认的定位参数
     *
     */
    private AMapLocationClientOption getDefaultOption(){
        // Builds a single-fix option that uses device sensors, prefers GPS, does not ask for an
        // address, and has a 3000 ms HTTP timeout.
        AMapLocationClientOption mOption = new AMapLocationClientOption();
        //设置定位模式：仅设备
        mOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Device_Sensors);
        mOption.setGpsFirst(true);              //设置是否gps优先
        mOption.setHttpTimeOut(3000);           //设置网络请求超时时间
        mOption.setInterval(1000);              //设置定位间隔
        mOption.setNeedAddress(false);      //设置是否返回逆地理地址信息
        mOption.setOnceLocation(true);          //设置是否单次定位
        mOption.setOnceLocationLatest(true);   //设置是否等待wifi刷新
        AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTP); //设置网络请求的协议
        return mOption;
    }

    /**
     * Fills locationOption, the object that startLocation applies, with a 2000 ms interval and the
     * location cache turned on.
     */
    private void resetOption(){
        locationOption.setNeedAddress(false);
        locationOption.setGpsFirst(true);
        locationOption.setLocationCacheEnable(true);
        locationOption.setOnceLocationLatest(true);
        locationOption.setInterval(2000);
        locationOption.setHttpTimeOut(3000);
    }

    private void startLocation(){
        // This applies locationOption, which replaces the option that initLocation set from
        // getDefaultOption.
        locationClient.setLocationOption(locationOption);
        //启动定位
        locationClient.startLocation();
    }

    private void stopLocation(){
        locationClient.stopLocation();
    }

    private void destroyLocation(){
        // The null check makes a second call do nothing, because both fields are cleared on the
        // first call.
        if (null != locationClient) {
            locationClient.onDestroy();
            locationClient = null;
            locationOption = null;
        }
    }

    private void shareToPhotoFlow(){
        // A reply of "1" flags new flow content in the cache and closes the activity. Any other
        // reply restores the button so the user can send again.
        Handler handler_flow = new Handler(){
            public void handleMessage(Message msg){
                Bundle b = msg.getData();
                GetResponse response = (GetResponse)b.get(AppConstants.SOAP_RESPONSE);

                if(response.result.equals("1")){
                    Logger.e("send", "photo success");
                    UIToast.showToast(AddMessageActivity.this,"漂流照片发送成功",Gravity.CENTER,1);

                    SetCache setCache = new SetCache(AddMessageActivity.this);
                    setCache.setHasNewFLow(true);

                    finish();
                }else{
                    btn_confirm.setText("发送");
                }

            }
        };

        SetCache setCache = new SetCache(this);

        // Sends the path, the caption and the pic_info map, which may already hold a position from
        // the device fix.
        SendFlowPhoto sendFlowPhoto = new SendFlowPhoto(this, setCache.GetNumber(), pic_path, label_str, pic_info, handler_flow);
        sendFlowPhoto.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The location client is released here so it does not outlive the activity.
        destroyLocation();
    }

    @Override
    public void onBackPressed() {
        Pspe.back(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
}
