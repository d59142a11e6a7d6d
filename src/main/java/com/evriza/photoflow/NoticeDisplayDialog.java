/*
 * Shows a list of notices in a separate full-screen dialog styled mask_dialog, filled from
 * allnoticeList through NoticeListAdapter. The outer Dialog only wraps it: show and hide act on
 * the inner dialog. The button closes it, and touches outside do not.
 */
package com.evriza.photoflow;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.evriza.photoflow.adapter.NoticeListAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class NoticeDisplayDialog extends Dialog {
	/**
	 * The dialog actually on screen; the outer Dialog's own window is never shown by these
	 * methods.
	 */
	private Dialog dialog;
	private Button btn_know;
	private ListView listView;
	private NoticeListAdapter noticeListAdapter;
	public NoticeDisplayDialog(Context context,
			ArrayList<HashMap<String, String>> allnoticeList) {
		super(context);
		dialog = new Dialog(context, R.style.mask_dialog);
		LinearLayout popView = (LinearLayout) LayoutInflater.from(context)
				.inflate(R.layout.downhistory_layout, null);
		dialog.setContentView(popView,
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT));
		// Sets the options panel feature to alpha 0.
		dialog.setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);
		dialog.setCanceledOnTouchOutside(false);
		listView = (ListView) popView.findViewById(R.id.notice_list);
		btn_know = (Button) popView.findViewById(R.id.btn_know);
		btn_know.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
			}
		});
		noticeListAdapter=new NoticeListAdapter(context, allnoticeList);
		listView.setAdapter(noticeListAdapter);
	}

	public void show() {
		dialog.show();
	}

	/**
	 * Dismisses rather than hides the inner dialog; the button's click also comes here.
	 */
	public void hide() {
		dialog.dismiss();
	}
}
