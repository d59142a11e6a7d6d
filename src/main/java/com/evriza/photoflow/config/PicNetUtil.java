/*
 * Reads only the image bounds first to pick a power-of-two sample size, then decodes the shrunk
 * bitmap and rotates it by the given quarter turns. It lowers the JPEG quality until the bytes fit
 * MAX_BYTES, then Base64-encodes them without line breaks.
 */
package com.evriza.photoflow.config;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Turns a picture file into the Base64 JPEG text the server takes.
 */
public class PicNetUtil {
	//长边最大像素
	private static final int MAX_SIDE = 1280;
	//上传图片最大字节数
	private static final int MAX_BYTES = 1024 * 1024;

	public PicNetUtil(Context context) {
	}

	/**
	 * @param orientation quarter turns to the right, GetEXIF's "0" to "3"
	 * @return Base64 JPEG text, or null when the picture can't be decoded or made small enough
	 */
	public String bitmapToString(String filePath, String orientation) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		int sample = 1;
		// Example: for a 4000x3000 photo, 4000/2 is 2000 and 4000/4 is 1000, so sample is 4 and
		// about 1000x750 is decoded.
		while (options.outWidth / sample > MAX_SIDE || options.outHeight / sample > MAX_SIDE) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
		if (bitmap == null) {
			Logger.e("PicNetUtil", "decode failed: " + filePath);
			return null;
		}
		// A non-numeric orientation throws NumberFormatException to the caller; "0" or a negative
		// value skips rotation.
		int turns = Integer.parseInt(orientation);
		if (turns > 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(turns * 90);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int quality = 90;
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		// Quality steps through 90, 70, 50 and 30. The loop stops at 30, and if the bytes are
		// still too large the method returns null.
		while (out.size() > MAX_BYTES && quality > 30) {
			quality -= 20;
			out.reset();
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		}
		if (out.size() > MAX_BYTES) {
			return null;
		}
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}
}
