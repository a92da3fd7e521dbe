/*
 * Shows a non-cancelable yes/no alert built from the TITLE, MSG, YES and NO extras of the
 * launching intent. The positive button starts the app's launcher activity in a new task, the
 * negative one dismisses the dialog, and both then finish this activity. onCreate stores the
 * package name in a static field so the click listener can read it later.
 */
package com.telvaza.app.notification;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class NotificationDialog extends Activity {
	
	/**
	 * Set in onCreate before any button can be pressed; because it is static, every instance
	 * shares the last value written.
	 */
	private static String appPackage = "";
	
	private Context context = this;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        Log.d("NotificationDialog", "AlertDialogActivity::onCreate");
        
        appPackage =  this.context.getPackageName();
        Log.d("NotificationDialog", "onCreate [" + appPackage + "]");
        
        final NotificationDialog activity = this;
        
        // Intent内容の取得
        Intent intent = this.getIntent();
        String title = intent.getStringExtra("TITLE");
        String msg   = intent.getStringExtra("MSG");
        String yes   = intent.getStringExtra("YES");
        String no    = intent.getStringExtra("NO");
        
        // ダイアログ作成
        AlertDialog.Builder dialog = new AlertDialog.Builder(this.context);
        dialog.setTitle( title );
        // setCancelable(false) keeps the back key and outside touches from closing the dialog, so
        // the activity only finishes through one of the two buttons.
        dialog.setMessage( msg )
         	   .setCancelable(false)
         	   .setPositiveButton(yes, new DialogInterface.OnClickListener() {
         		   public final void onClick(DialogInterface dialogInterface, int which) {
         			   /* メインアプリケーションアクティビティを呼び出す */
         			   Intent intent = new Intent();
			   			   intent.setAction("android.intent.action.MAIN");
			   			   intent.addCategory("android.intent.category.LAUNCHER");
			   			   intent.setClassName( appPackage , "com.havok.Vision.NativeLibLoader" );
			   			   // Starts the target in a new task, since this activity finishes right
			   			   // after starting it.
			   			   intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			   			   activity.startActivity(intent);
			   			   
			   			   activity.finish();
         		   };
             }).setNegativeButton(no, new DialogInterface.OnClickListener() {
              	public void onClick(DialogInterface dialog, int id) {
  					dialog.cancel();
  					
  					activity.finish();
                  };
              });
         AlertDialog alert = dialog.create();
         alert.show();
    }

	@Override
    protected void onResume() {
        super.onResume();
        Log.d("notificate", "AlertDialogActivity::onResume");
    }
}
