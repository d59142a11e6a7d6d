/*
 * Shows a picture that Picasso loads from the "url" extra, with the "sender" name and a back
 * button. The delete button stays visible only when the "en_del" extra is true. Pressing it runs
 * DeleteFlowPicbyID on a worker thread. Its handler either finishes with RESULT_OK and "delete"
 * true, or shows a failure toast.
 */
package com.evriza.photoflow;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evriza.photoflow.config.AppConstants;
import com.evriza.photoflow.config.SetCache;
import com.evriza.photoflow.config.UIToast;
import com.evriza.photoflow.http.DeleteFlowPicbyID;
import com.evriza.photoflow.http.api.GetResponse;
import com.squareup.picasso.Picasso;

/**
 * 查看网络图片和发送者，en_del 时可以删除
 */
public class ViewWebPictureActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_web_picture);
		Intent intent = getIntent();
		final String picId = intent.getStringExtra("id");
		final String senderNumber = intent.getStringExtra("sender_number");

		((TextView) findViewById(R.id.tv_sender)).setText(intent.getStringExtra("sender"));
		Picasso.with(this).load(intent.getStringExtra("url"))
				.into((ImageView) findViewById(R.id.web_picture));

		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Button btn_delete = (Button) findViewById(R.id.btn_delete_pic);
		// Without en_del the method returns here, so no handler or delete listener is ever set up.
		if (!intent.getBooleanExtra("en_del", false)) {
			btn_delete.setVisibility(View.GONE);
			return;
		}
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				GetResponse response = (GetResponse) msg.getData().get(AppConstants.SOAP_RESPONSE);
				if (response.success) {
					Intent data = new Intent();
					data.putExtra("delete", true);
					// setResult comes before finish so the result reaches the activity that
					// started this one.
					setResult(RESULT_OK, data);
					finish();
				} else {
					UIToast.showToast(ViewWebPictureActivity.this, "删除失败");
				}
			}
		};
		btn_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 自己发的照片号码传空，删除所有人的；否则只从自己的漂流中移除
				String myNumber = new SetCache(ViewWebPictureActivity.this).GetNumber();
				// myNumber is the receiver of equals, so a null senderNumber counts as someone
				// else's photo and my own number is sent.
				String number = myNumber.equals(senderNumber) ? "" : myNumber;
				new DeleteFlowPicbyID(picId, number, handler).start();
			}
		});
	}
}
