/*
 * Hosts the shared WebView full screen for GSwebView's full-screen mode, with an optional Close
 * button in the top-left corner. onCreate builds the view from the current activation and
 * registers finish as the deactivation task, so GSwebView can close this activity. Back keys are
 * routed through checkBackAction. The delegate learns of a close either through the button or
 * through onDestroy, when the activity ends without finish.
 */
package com.telvaza.gsf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;

public class GSwebViewActivity extends Activity {
	/**
	 * Set by finish, so onDestroy reports a close only when the activity ended without finish
	 * being called.
	 */
	boolean finishCalled = false;
	public void finish()
	{
		super.finish();
		 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
			 overrideActivityTransition(Activity.OVERRIDE_TRANSITION_CLOSE,0,0);
		    else
		    	overridePendingTransition(0, 0);
		finishCalled = true;
	}
	boolean showCloseButton  = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showCloseButton = getIntent().getBooleanExtra("useCloseButton", false);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		FrameLayout workFrame = new FrameLayout(this);
	    setContentView(workFrame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	    workFrame.addView(GSwebView.getInstance().makeView(this), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	    if (showCloseButton)
	    {
	    	Button closeButton = new Button(this);
	    	closeButton.setText("Close");
	    	closeButton.setTextColor(Color.WHITE);
	    	workFrame.addView(closeButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
	                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));
	    	StateListDrawable stateList = new StateListDrawable();
	    	{
		    	GradientDrawable shape = new GradientDrawable();
		    	shape.setStroke(2, Color.BLACK);
		    	shape.setCornerRadius(3);
		    	// An alpha of 102 out of 255 gives 40 percent opacity: a dark translucent fill
		    	// when not pressed and a light one when pressed.
		    	shape.setColor(Color.argb(102, 0, 0, 0));
		    	
		        stateList.addState(
		                new int[] {-android.R.attr.state_pressed},
		                shape);
	    	}
	    	{
		    	GradientDrawable shape = new GradientDrawable();
		    	shape.setStroke(2, Color.WHITE);
		    	shape.setCornerRadius(3);
		    	shape.setColor(Color.argb(102, 255, 255, 255));
		    	
		        stateList.addState(
		                new int[] {android.R.attr.state_pressed},
		                shape);
	    	}
	    	closeButton.setBackground(stateList);
	    	closeButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The delegate is told first; finish then sets finishCalled, so onDestroy does
					// not report the close a second time.
					GSwebView.getInstance().notifyClose();
					finish();
				}
			});
	    }
		// GSwebView's deactivateOnUiThread runs this task to close the activity from outside.
		GSwebView.getInstance().
		setDeactivation(new Runnable() {
			
			@Override
			public void run() {
				finish();
			}
		});
		finishCalled = false;
	}

	protected void onDestroy() {
	    super.onDestroy();
	    if (!finishCalled) {
	    	GSwebView.getInstance().notifyClose();
	    }
	}

	public boolean onKeyDown(int keyCode,KeyEvent event)
	{
		// A false result from checkBackAction (no view, a history step, or a refused close)
		// consumes the key. A true result passes the key to Activity's default handling.
		if ((event.getAction()==KeyEvent.ACTION_DOWN) && (keyCode==KeyEvent.KEYCODE_BACK))
		{
			GSwebView instance = GSwebView.getInstance();
			synchronized (instance) {
				if (!instance.checkBackAction())
					return true;
			}
		}
		return super.onKeyDown(keyCode,event);
	}
}
