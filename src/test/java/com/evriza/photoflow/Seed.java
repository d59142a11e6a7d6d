/*
 * Builds server-side state for the tests by calling the stub server through the app's own request
 * code, so seeded users, photos and comments travel the same path as the app's traffic. call is
 * the single entry point, and user and photo wrap it. The JPEG helpers supply picture bytes for
 * uploads and for files on disk. assertCommentTime compares what the app stored in its local
 * database with the server's answer. NoPathProvider is a content provider whose queries return
 * only an "_id" column.
 */
package com.evriza.photoflow;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.evriza.photoflow.db.ImportListBase;
import com.evriza.photoflow.http.api.SendRequest;
import com.evriza.photoflow.http.api.WebOperationAddress;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import static org.junit.Assert.*;

/**
 * What other devices do on the stand-in server, made through the app's own SendRequest: users,
 * their photos and calls. Pictures need @GraphicsMode(NATIVE) to be real JPEGs.
 */
public class Seed {

	/** Calls method on service with the given name/value pairs; returns the result text. */
	public static String call(String service, String method, Object... params) throws Exception {
		// Started on every call, so the helpers work even when a test has not started the server
		// itself.
		StubServer.start();
		HashMap<String, Object> map = new HashMap<String, Object>();
		// params alternate name then value: ("MachineID", "x", "TypesID", 2) gives two map
		// entries. An odd count throws on the missing value, and a name that is not a String
		// throws on the cast.
		for (int i = 0; i < params.length; i += 2)
			map.put((String) params[i], params[i + 1]);
		return SendRequest.connectWebServiceReturnString(map, WebOperationAddress.rootUrl + service, method);
	}

	/** The number the server gives machineId. */
	public static String user(String machineId) throws Exception {
		// TypesID goes as the integer 2, and the "P" field of the returned JSON is the user's
		// number.
		return new JSONObject(call(WebOperationAddress.commonService, "GetTheNumber", "MachineID", machineId, "TypesID", 2)).getString("P");
	}

	/** Sends a width x height JPEG of one colour into the flow as number; returns the server's "1". */
	public static String photo(String number, String caption) throws Exception {
		// Latitude and longitude go as empty strings, so the photo carries no location.
		JSONObject json = new JSONObject().put("UserNumber", number).put("Messages", caption).put("latitude", "").put("longitude", "");
		// Whatever the caller passes, the picture is always a 40 x 30 blue JPEG, Base64-encoded
		// without line breaks.
		return call(WebOperationAddress.driftService, "SavePhoto", "json", json.toString(),
				"PicByte", android.util.Base64.encodeToString(jpeg(40, 30, Color.BLUE), android.util.Base64.NO_WRAP));
	}

	public static byte[] jpeg(int width, int height, int color) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Quality 90; under native graphics mode these are real JPEG bytes.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** table holds the server's MesgTime (epoch ms) of photo's first comment as its create_time. */
	public static void assertCommentTime(JSONObject photo, String table) throws Exception {
		String t = photo.getJSONArray("MessageList").getJSONObject(0).getString("MesgTime");
		// Only the first row for the photo is checked. The table name goes straight into the SQL,
		// while the photo id is bound as an argument.
		try (Cursor c = new ImportListBase(RuntimeEnvironment.getApplication()).getReadableDatabase()
				.rawQuery("select create_time from " + table + " where pic_id=?", new String[] { photo.getString("ID") })) {
			assertTrue(c.moveToFirst());
			// Keeps only the text between the first '(' and the first '-': a value shaped
			// "(1234-5)" must match "1234" in the table. A MesgTime lacking either character makes
			// substring throw.
			assertEquals(t.substring(t.indexOf('(') + 1, t.indexOf('-')), c.getString(0));
		}
	}

	/** A picture provider that has no file path for its pictures. */
	public static class NoPathProvider extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// No rows and no column but "_id", so a caller looking for a file path finds none.
			return new MatrixCursor(new String[] { "_id" });
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	public static File jpegFile(File dir, String name, int width, int height) throws Exception {
		File file = new File(dir, name);
		// Overwrites any earlier file of the same name; the picture is always red.
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(jpeg(width, height, Color.RED));
		}
		return file;
	}
}
