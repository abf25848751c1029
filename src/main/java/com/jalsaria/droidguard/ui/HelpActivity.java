/*
 * Shows help images in a horizontally scrolling gallery on a title-less window that keeps the
 * screen on. onCreate picks one image set: OEM type 4 first, then the paid version, otherwise by
 * the default locale's language, with Japanese, Spanish or a fallback set. Each image is sized to
 * the screen width and the screen height less 100 pixels. The other lifecycle methods only log
 * their calls at level 8.
 */
package com.jalsaria.droidguard.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.jalsaria.constants.MyApp;
import com.jalsaria.system.DebugMessage;

import java.util.Locale;

public class HelpActivity extends Activity
{
	private Gallery gallery = null;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// requestWindowFeature has to run before setContentView, or Android rejects the request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.help);

		gallery = (Gallery)findViewById(R.id.gallery);
		ImageAdapter adapter = new ImageAdapter(this);
		//pick help images by OEM type, version and language
		MyApp appSetting = (MyApp)getApplication();
		if(appSetting.getOEMType() == 4)
		{
			Integer[] mImageIds = {
					R.drawable.help_avx_1,R.drawable.help_avx_2
					};
			adapter.setmImageIds(mImageIds);
		}
		else if(appSetting.isPayVersion())
		{
			Integer[] mImageIds = {
					R.drawable.help_1,R.drawable.help_2,R.drawable.help_3,
					R.drawable.help_4,R.drawable.help_5, R.drawable.help_6,
					};
			adapter.setmImageIds(mImageIds);
		}
		else
		{
			// Only the language code is compared, so any regional variant such as es-MX gets the
			// Spanish set.
			String lang = Locale.getDefault().getLanguage();
			if(lang.equals("ja")) //japanese
			{
				Integer[] mImageIds = {
						R.drawable.help_1_ja,R.drawable.help_2_ja,R.drawable.help_3_ja,R.drawable.help_4_ja
						};
				adapter.setmImageIds(mImageIds);
			}
			else if(lang.equals("es"))
			{
				Integer[] mImageIds = { 
						R.drawable.help_1_es,R.drawable.help_2_es,R.drawable.help_3_es,R.drawable.help_4_es,R.drawable.help_5_es
						};
						adapter.setmImageIds(mImageIds);
			}
			else
			{
				Integer[] mImageIds = { 
						R.drawable.help_1,R.drawable.help_2,R.drawable.help_3,R.drawable.help_4,R.drawable.help_5
						};
				adapter.setmImageIds(mImageIds);
			}
		}
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		// For a 1080 x 1920 screen each image gets a 1080 x 1820 box and is fitted inside it
		// without cropping.
		adapter.setHeight(height-100);
		adapter.setWidth(width);
		gallery.setAdapter(adapter);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		DebugMessage.getInstance().debug(this.getClass().getName() + " : onStart()",8);
	}
	@Override
	protected void onRestart()
	{
		super.onRestart();
		DebugMessage.getInstance().debug(this.getClass().getName() + " : onRestart()",8);
	}
	@Override
	protected void onResume()
	{
		super.onResume();
		DebugMessage.getInstance().debug(this.getClass().getName() + " : onResume()",8);
	}
	@Override
	protected void onPause()
	{
		super.onPause();
		DebugMessage.getInstance().debug(this.getClass().getName() + " : onPause()",8);
	}
	@Override
	protected void onStop()
	{
		super.onStop();
		DebugMessage.getInstance().debug(this.getClass().getName() + " : onStop()",8);
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		DebugMessage.getInstance().debug(this.getClass().getName() + " : onDestroy()",8);
	}

	/**
	 * Serves image resource ids to the gallery; setmImageIds, setWidth and setHeight must all be
	 * called before the gallery asks for views, since the count and layout size read them
	 * unchecked.
	 */
	private class ImageAdapter extends BaseAdapter{

		private Context mContext;
		private Integer[] mImageIds;
		private Integer width;
		private Integer height;
		public ImageAdapter(Context c){
			mContext = c;
		}

		public int getCount(){
			return mImageIds.length;
		}

		public Object getItem(int position){
			// Returns the position itself, as nothing else identifies an item.
			return position;
		}

		public long getItemId(int position){
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent){

			// A new ImageView is built on every call; convertView is not reused.
			ImageView imageview = new ImageView(mContext);
			imageview.setImageResource(mImageIds[position]);
			imageview.setLayoutParams(new Gallery.LayoutParams(width, height));
			imageview.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

			return imageview;
		}

		public void setHeight(Integer height) {
			this.height = height;
		}

		public void setmImageIds(Integer[] mImageIds) {
			this.mImageIds = mImageIds;
		}

		public void setWidth(Integer width) {
			this.width = width;
		}

	}
	/**
	 * Reached by a view click; ending the activity returns to whichever screen started it.
	 */
	public void onClickBack(View view) {
		finish();
	}
}
