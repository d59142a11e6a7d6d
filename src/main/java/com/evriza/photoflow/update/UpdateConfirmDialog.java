/*
 * Update prompt showing the given text. Confirm hands control to the UpdateListener, and cancel
 * only dismisses.
 */
package com.evriza.photoflow.update;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.evriza.photoflow.R;

/**
 * 新版本提示，确定后交给监听者打开下载
 */
public class UpdateConfirmDialog extends Dialog {
	private UpdateListener listener;

	public UpdateConfirmDialog(Activity activity, String text) {
		super(activity, R.style.mask_dialog);
		setContentView(R.layout.dialog_update_confirm);
		setCanceledOnTouchOutside(false);
		((TextView) findViewById(R.id.update_text)).setText(text);
		findViewById(R.id.btn_update_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// setDialogListener must be called before this button can be pressed, because the
				// listener is used without a null check. The dialog stays open unless the listener
				// closes it, for example through hidDialog().
				listener.openUpdateDialog();
			}
		});
		findViewById(R.id.btn_update_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	public void setDialogListener(UpdateListener listener) {
		this.listener = listener;
	}

	public void showDialog() {
		show();
	}

	public void hidDialog() {
		dismiss();
	}
}
