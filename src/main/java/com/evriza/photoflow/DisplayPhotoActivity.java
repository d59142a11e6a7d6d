/*
 * Previews one picture whose path and source arrive as launch extras, then lets the user pick
 * another or confirm it. Shortly after onCreate, loadingPicture decodes the file at reduced size,
 * turns it by the EXIF orientation in steps of 90 degrees and shows it. A gesture on the image
 * reaches handler1 through MyOnGestureListener, and the handler opens the gallery or the camera
 * depending on source; the back button opens the gallery. Either result comes back to
 * onActivityResult, which resolves a file path, replaces pic_path and redraws with the same
 * decode-and-rotate steps. Confirm hands pic_path and source to AddMessageActivity and closes this
 * screen.
 */
package com.evriza.photoflow;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.IKDnw.Pspe;
import com.evriza.photoflow.config.GetEXIF;
import com.evriza.photoflow.config.Logger;
import com.evriza.photoflow.tools.MyOnGestureListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

public class DisplayPhotoActivity extends Activity implements View.OnClickListener{
	private Button btn_confirm;
	private Button btn_back;
	private ImageView imageView;
	private GestureDetector gestureDetector;
	private String pic_path;
	/**
	 * EXIF map from GetEXIF; only its "orientation" entry is read, as a count of quarter turns.
	 */
	private HashMap<String, Object> pic_info;
	/**
	 * 1 means gallery; any other value takes the camera route in handler1. It stays 1 when the
	 * extras bundle is empty.
	 */
	private int source=1;
	/**
	 * onActivityResult never checks the request code, so gallery and camera results share one
	 * path.
	 */
	private int PIC_REQUEST=1;
	private int TAKE_REQUEST=3;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.display_layout);
		Bundle extraBundle=getIntent().getExtras();
		// With an empty bundle pic_path stays null and source keeps its default.
		if(!extraBundle.isEmpty()){
			pic_path=extraBundle.getString("pic_path");
			source=extraBundle.getInt("source");
		}
		// Any message triggers a new pick, whatever it carries; only source decides which app
		// opens.
		Handler handler1=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(source==1){
					Intent intent = new Intent(Intent.ACTION_PICK,
	                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	                startActivityForResult(intent, PIC_REQUEST);
	                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
				}else{
					Intent intent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					startActivityForResult(intent, TAKE_REQUEST);
					overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
				}
			}
		};
		gestureDetector=new GestureDetector(this, new MyOnGestureListener(handler1));
		btn_confirm=(Button)findViewById(R.id.button_confirm);
		btn_back=(Button)findViewById(R.id.btn_back);
		btn_confirm.setOnClickListener(this);
		btn_back.setOnClickListener(this);
		if(source==1){
			btn_back.setText("重选");
		}else{
			btn_back.setText("重选");
		}
		imageView=(ImageView)findViewById(R.id.img_preview);
		imageView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				gestureDetector.onTouchEvent(event);
				// Returning true keeps every touch, so the gesture detector receives the whole
				// sequence after ACTION_DOWN.
				return true;
			}
		});
		Runnable runnable=new Runnable() {
			@Override
			public void run() {
				loadingPicture();
			}
		};
		// Decoding runs 50 ms later on the main thread, so onCreate returns before the picture is
		// read.
		new Handler().postDelayed(runnable, 50);
	}
	/**
	 * Any Exception, such as a null bitmap or a missing "orientation" key, and any
	 * OutOfMemoryError fall back to decodeFile at a quarter of the size, without rotation.
	 */
	private void loadingPicture(){
		BitmapFactory.Options options=new BitmapFactory.Options();
		try {
			options.inSampleSize=2;
			
			Bitmap bitmap=readBitMap(pic_path);
			GetEXIF getEXIF=new GetEXIF(DisplayPhotoActivity.this);
			pic_info=getEXIF.getEXIF(pic_path, 0L);
			String angel=pic_info.get("orientation").toString();
			int index=Integer.valueOf(angel);
			if(index>0){
				// For example, orientation 3 gives 270 degrees.
				int degree=index*90;    
		        int w = bitmap.getWidth();    
		        int h = bitmap.getHeight();    
		        
		        Matrix matrix=new Matrix();
		        
		        matrix.postRotate(degree);    
		        // The whole bitmap is redrawn through the matrix; at 90 or 270 degrees the result
		        // swaps width and height.
		        bitmap=Bitmap.createBitmap(bitmap,0, 0, w, h, matrix, true);

			}
	        imageView.setImageBitmap(bitmap);
		} catch (Exception e) {
			Logger.e("loading", "failure");
			
			options.inSampleSize=4;
			Bitmap bitmap=BitmapFactory.decodeFile(pic_path,options);
			imageView.setImageBitmap(bitmap);
		}catch(OutOfMemoryError error){
			options.inSampleSize=4;
			Bitmap bitmap=BitmapFactory.decodeFile(pic_path,options);
			imageView.setImageBitmap(bitmap);
		}
	}
	
	/**
	 * 以最省内存的方式读取本地图片，内存不足时加大采样率重试
	 * @param thumb_path
	 * @return
	 */
	public static Bitmap readBitMap(String thumb_path) {  
        BitmapFactory.Options opt = new BitmapFactory.Options();  
        // RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888.
        opt.inPreferredConfig = Bitmap.Config.RGB_565;   
        opt.inSampleSize=2;
        Bitmap bmp=null;
        // Each OutOfMemoryError raises the sample size by 2, giving the tries 2, 4, 6 and 8; if
        // all four fail, bmp stays null.
        for(int i=0;i<4;i++){
	        try (FileInputStream in=new FileInputStream(new File(thumb_path))) {
				bmp=BitmapFactory.decodeStream(in, null, opt);
				break;
			} catch (FileNotFoundException e) {
				// A missing file returns null at once, without retrying.
				return null;
			} catch (IOException e) {
				// only the close failed; the picture is decoded
				break;
			}catch (OutOfMemoryError e) {
				opt.inSampleSize+=2;
				continue;
			}
        }
        return bmp;  
    }
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.button_confirm:
				Intent intent=new Intent(DisplayPhotoActivity.this, AddMessageActivity.class);
				intent.putExtra("pic_path", pic_path);
				intent.putExtra("pic_source", source);
				// Sends a single picture, with multi_select false.
				intent.putExtra("multi_select", false);
				startActivityForResult(intent, 0);
				finish();
				break;
			case R.id.btn_back:
				Intent back = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // Always opens the gallery, whatever source was.
                startActivityForResult(back, PIC_REQUEST);
				break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Gallery and camera results are handled alike. A cancelled or empty result, or one with no
		// picture URI, keeps the current photo.
		if(resultCode==RESULT_OK&&(data!=null)&&data.getData()!=null){
			Uri selectedImage=data.getData();
			String[] filePathColumn={MediaStore.Images.Media.DATA};
			Cursor c=getContentResolver().query(selectedImage, filePathColumn, null, null, null);
			if(c==null){
				// Without a cursor, the URI's own path is used as the file path.
				pic_path=selectedImage.getPath();
			}else{
				boolean hasRow=c.moveToFirst();
				int columnIndex=c.getColumnIndex(filePathColumn[0]);
				// A provider without a path for the picture gives its URI's path, as with no cursor.
				pic_path=hasRow&&columnIndex>=0?c.getString(columnIndex):selectedImage.getPath();
				c.close();
			}
			BitmapFactory.Options options=new BitmapFactory.Options();
			try {
				options.inSampleSize=2;
				// This decodes directly rather than through readBitMap. Only Exceptions reach the
				// fallback here; an OutOfMemoryError is not caught in this block.
				Bitmap bitmap=BitmapFactory.decodeFile(pic_path,options);
				GetEXIF getEXIF=new GetEXIF(DisplayPhotoActivity.this);
				pic_info=getEXIF.getEXIF(pic_path, 0L);
				int index=Integer.valueOf(pic_info.get("orientation").toString());
				if(index>0){
					int degree=index*90;    
			        int w = bitmap.getWidth();    
			        int h = bitmap.getHeight();    
			        
			        Matrix matrix=new Matrix();
			        
			        matrix.postRotate(degree);    
			        bitmap=Bitmap.createBitmap(bitmap,0, 0, w, h, matrix, true);
				}
				imageView.setImageBitmap(bitmap);
			} catch (Exception e) {
				Logger.e("loading", "failure");
				
				options.inSampleSize=4;
				Bitmap bitmap=BitmapFactory.decodeFile(pic_path,options);
				imageView.setImageBitmap(bitmap);
			}
		}
		
	}
	
	/**
	 * Rows are ordered by _ID descending, so the first row's DATA is the newest image's path. It
	 * returns null when there is no cursor or no row, and the managed cursor is not closed here.
	 */
	protected String getLatestImage(){
		String latestImage=null;
		String[] items={MediaStore.Images.ImageColumns._ID,MediaStore.Images.ImageColumns.DATA};
		Cursor cursor=managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, items,null,null,MediaStore.Images.ImageColumns._ID+" desc");
		if(cursor!=null&&cursor.getCount()>0){
			cursor.moveToFirst();
			cursor.moveToFirst();
			if(!cursor.isAfterLast()){
				latestImage=cursor.getString(1);
			}
		}
		
		
		return latestImage;
	}
	
	public void onBackPressed() {
    	// The default back behaviour is not run; the key is handed to Pspe.back with this
    	// activity.
    	Pspe.back(this);
    }
    public boolean onKeyDown(int keyCode, KeyEvent event) {		
		return super.onKeyDown(keyCode, event);
	}
}
