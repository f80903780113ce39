/*
 * Gives subclasses a base activity that places their layout inside a shared title bar with back,
 * forward, download and Bluetooth buttons. onCreate must run first: setupViews makes the window
 * full-screen without a title, inflates the frame and caches the bar views. After that, the
 * overridden setContentView methods put subclass content into the frame. onClick routes taps by
 * view id to hooks that subclasses override, and by default each hook only shows a toast.
 * Subclasses control the bar through the show*View helpers and setTitle.
 */
package com.garlelix.busserialarm.Activitys;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.garlelix.busserialarm.R;

/**
 * Base class for activities that show a title bar above their content
 */
public class TitleActivity extends Activity implements View.OnClickListener {

	private TextView mTitleTextView;
	private FrameLayout mContentLayout;
	private ImageButton mBluetoothBtn;
	private ImageButton mDownLoadBtn;
	private ImageButton mBackwardbButton;
	private Button mForwardButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupViews();
	}

	private void setupViews() {
		// Remove the title bar and set it to full screen
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Calls the superclass version directly, because this class's own setContentView overrides
		// write into mContentLayout, which is not assigned yet.
		super.setContentView(R.layout.activity_title);
		mTitleTextView = (TextView) findViewById(R.id.text_title);
		mContentLayout = (FrameLayout) findViewById(R.id.layout_content);
		
		mBackwardbButton = (ImageButton) findViewById(R.id.button_backward);
		mForwardButton = (Button) findViewById(R.id.button_forward);
		mDownLoadBtn = (ImageButton)findViewById(R.id.button_download);
		mBluetoothBtn = (ImageButton)findViewById(R.id.button_bluetooth);
	}
	
	/**
	 * Each visibility helper returns silently if the view is missing from the title layout. Hidden
	 * buttons use INVISIBLE, so they keep their space in the bar.
	 */
	protected void showBackwardView(boolean show) {
		if (mBackwardbButton == null)
			return;
		if (show == true)
			mBackwardbButton.setVisibility(View.VISIBLE);
		else
			mBackwardbButton.setVisibility(View.INVISIBLE);
	}
	
	protected void showForwardView(int resid, boolean show) {
		if (mForwardButton == null)
			return;
		if (show == true) {
			mForwardButton.setVisibility(View.VISIBLE);
			// resid is a string resource id, and it is applied as the label only when the button
			// is shown.
			mForwardButton.setText(resid);
		} else {
			mForwardButton.setVisibility(View.INVISIBLE);
		}
	}
	
	protected void showDownloadView(boolean show)
	{
		if(mDownLoadBtn==null)
		{
			return;
		}
		
		if(show==true)
		{
			mDownLoadBtn.setVisibility(View.VISIBLE);
		}else
		{
			mDownLoadBtn.setVisibility(View.INVISIBLE);
		}
	}
	
	// 0: hidden, 1: connected icon, 2: disconnected icon
	protected void showBluetoothView(int state)
	{
		if(mBluetoothBtn==null)
		{
			return;
		}
		
		// Any state other than 0, 1 or 2 leaves the button unchanged.
		if(state==0)
		{
			mBluetoothBtn.setVisibility(View.INVISIBLE);
		}else if(state==1)
		{
			mBluetoothBtn.setBackgroundResource(R.drawable.bluetooth);
			mBluetoothBtn.setVisibility(View.VISIBLE);
		}else if(state==2)
		{
			mBluetoothBtn.setBackgroundResource(R.drawable.disconnect);
			mBluetoothBtn.setVisibility(View.VISIBLE);
		}
	}
	
	
	
	/**
	 * The default hooks only show a fixed toast, and subclasses override them to act on a tap.
	 */
	protected void onBackward(View v) {
		//点击返回，可在此处调用finish()
		Toast.makeText(this, "点击返回，可在此处调用finish()", Toast.LENGTH_LONG).show();
	}
	
	protected void onForward(View v) {
		//点击提交
		Toast.makeText(this, "点击提交", Toast.LENGTH_LONG).show();
	}
	
	protected void onDownload(View v){
		
		Toast.makeText(this, "点击下载", Toast.LENGTH_LONG).show();
	}
	
	protected void onBluetooth(View v){
		
		Toast.makeText(this, "蓝牙", Toast.LENGTH_LONG).show();
	}
	
	@Override
	public void setTitle(int resid) {
		// Needs onCreate to have run, because mTitleTextView is assigned in setupViews.
		mTitleTextView.setText(resid);
	}

	@Override
	public void setTitle(CharSequence title) {
		mTitleTextView.setText(title);
	}

	@Override
	public void setTitleColor(int textColor) {
		mTitleTextView.setTextColor(textColor);
	}

	@Override
	public void setContentView(int layoutResID) {
		// Clears the previous content so it is replaced rather than stacked, then calls
		// onContentChanged as the framework's own setContentView would.
		mContentLayout.removeAllViews();
		View.inflate(this, layoutResID, mContentLayout);
		onContentChanged();
	}

	@Override
	public void setContentView(View view) {
		mContentLayout.removeAllViews();
		mContentLayout.addView(view);
		onContentChanged();
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		mContentLayout.removeAllViews();
		mContentLayout.addView(view, params);
		onContentChanged();
	}

	@Override
	public void onClick(View v) {
		// Ids other than the four bar buttons are ignored.
		switch (v.getId()) {
			case R.id.button_backward:{
				onBackward(v);
				break;
			}
			case R.id.button_forward:{
				onForward(v);
				break;
			}
			case R.id.button_download:{
				onDownload(v);
				break;
			}
			case R.id.button_bluetooth:{
				onBluetooth(v);
				break;
			}
		}
	}
}
