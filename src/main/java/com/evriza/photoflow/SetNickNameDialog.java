/*
 * Edits the user's nickname. The confirm button stores the text in newName, and SaveName sends it
 * with the device id to the SetNickName SOAP method on a worker thread. The handler then either
 * passes newName to the listener and closes the dialog, or shows a failure toast. The listener
 * must be set with setDialogListener before confirming.
 */
package com.evriza.photoflow;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.evriza.photoflow.config.Logger;
import com.evriza.photoflow.config.SetCache;
import com.evriza.photoflow.config.UIToast;
import com.evriza.photoflow.http.api.SendRequest;
import com.evriza.photoflow.http.api.WebOperationAddress;

import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

/**
 * 修改昵称：保存到服务器成功后交给监听者显示
 */
public class SetNickNameDialog extends Dialog {
	private static final String METHOD_NAME = "SetNickName";
	private Activity activity;
	private EditText edt_nickname;
	private SetNameListener listener;
	private String newName;

	/**
	 * Built with the default constructor, so it runs on the looper of the thread that creates the
	 * dialog, normally the main thread, where dismiss and the toast belong.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String result = msg.getData().getString("result");
			if ("1".equals(result)) {
				listener.displayName(newName);
				dismiss();
			} else {
				UIToast.showToast(activity, "昵称修改失败");
			}
		}
	};

	public SetNickNameDialog(Activity activity, String nickName) {
		super(activity, R.style.mask_dialog);
		this.activity = activity;
		setContentView(R.layout.dialog_nickname);
		edt_nickname = (EditText) findViewById(R.id.edt_nickname);
		edt_nickname.setText(nickName);
		findViewById(R.id.btn_nickname_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				newName = edt_nickname.getText().toString();
				SaveName();
			}
		});
	}

	public void setDialogListener(SetNameListener listener) {
		this.listener = listener;
	}

	public void showDialog() {
		show();
	}

	private void SaveName() {
		// Read on the calling thread before the worker starts.
		final String machineId = new SetCache(activity).GetDeviceId();
		new Thread() {
			@Override
			public void run() {
				// Stays "" when the call throws. Only the exact reply "1" is success, so this case
				// reaches the handler as a failure.
				String result = "";
				try {
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("MachineID", machineId);
					params.put("NickName", newName);
					SoapObject obj = SendRequest.connectWebService(params,
							WebOperationAddress.rootUrl + WebOperationAddress.commonService, METHOD_NAME);
					result = obj.getProperty(0).toString();
					Logger.e("return SetNickName", result);
				} catch (Exception e) {
					e.getStackTrace();
				}
				Message msg = handler.obtainMessage();
				msg.getData().putString("result", result);
				handler.sendMessage(msg);
			}
		}.start();
	}
}
