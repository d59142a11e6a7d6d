/*
 * Shows a downloaded banner image file in a dialog with the mask_dialog style. Tapping the image
 * starts an ACTION_VIEW intent for the given link from the owning activity, then closes the
 * dialog.
 */
package com.evriza.photoflow;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

/**
 * 显示下载好的公告图片，点击打开公告链接
 */
public class BannerDialog extends Dialog {

	public BannerDialog(final Activity activity, String path, final String url) {
		super(activity, R.style.mask_dialog);
		setContentView(R.layout.dialog_banner);
		ImageView banner = (ImageView) findViewById(R.id.banner_image);
		banner.setImageBitmap(BitmapFactory.decodeFile(path));
		banner.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				dismiss();
			}
		});
	}

	public void showDialog() {
		show();
	}
}
