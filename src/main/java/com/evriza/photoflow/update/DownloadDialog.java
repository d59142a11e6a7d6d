/*
 * Modal dialog that downloads apkUrl into the app's external cache as photoflow.apk while updating
 * its progress bar, then opens the package installer view on the file. The worker thread in
 * showDialog() never touches views. It posts what 1 with the percent, 2 on completion or 3 on
 * failure, and the handler applies these on the main thread.
 */
package com.evriza.photoflow.update;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.ProgressBar;

import com.evriza.photoflow.R;
import com.evriza.photoflow.config.Logger;
import com.evriza.photoflow.config.UIToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载新版 APK 并显示进度，完成后打开安装界面
 */
public class DownloadDialog extends Dialog {
	private Activity activity;
	private String apkUrl;
	private ProgressBar progressBar;
	private File apkFile;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Any code other than 1 or 2 counts as failure: it shows a toast and closes the
			// dialog.
			switch (msg.what) {
				case 1:
					progressBar.setProgress(msg.arg1);
					break;
				case 2:
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
					activity.startActivity(intent);
					dismiss();
					break;
				default:
					UIToast.showToast(activity, "下载失败");
					dismiss();
					break;
			}
		}
	};

	public DownloadDialog(Activity activity, String apkUrl) {
		super(activity, R.style.mask_dialog);
		this.activity = activity;
		this.apkUrl = apkUrl;
		setContentView(R.layout.dialog_download);
		setCanceledOnTouchOutside(false);
		progressBar = (ProgressBar) findViewById(R.id.download_progress);
		// The same file name is reused, so each download overwrites the previous one.
		apkFile = new File(activity.getExternalCacheDir(), "photoflow.apk");
	}

	public void showDialog() {
		show();
		new Thread() {
			@Override
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(apkUrl).openConnection();
					int total = conn.getContentLength();
					InputStream in = conn.getInputStream();
					FileOutputStream out = new FileOutputStream(apkFile);
					byte[] buf = new byte[8192];
					int len, done = 0;
					while ((len = in.read(buf)) != -1) {
						out.write(buf, 0, len);
						done += len;
						// Without a Content-Length, getContentLength() returns -1 and no progress
						// is posted. The multiply uses long so done * 100 cannot overflow; for
						// example, 5,000,000 of 20,000,000 bytes gives 25.
						if (total > 0)
							handler.obtainMessage(1, (int) (done * 100L / total), 0).sendToTarget();
					}
					out.close();
					in.close();
					handler.sendEmptyMessage(2);
				} catch (Exception e) {
					Logger.e("download_apk", e.toString());
					handler.sendEmptyMessage(3);
				}
			}
		}.start();
	}
}
