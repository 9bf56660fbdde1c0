/*
 * Launch screen that decides where the app starts. It first sets the "isFirstRun" flag in
 * "appconfig" to "false". In preview mode a background thread waits up to four seconds and then
 * opens SnappiiNativeActivity; a preview super user can cut that wait short by touching the
 * screen, which notifies the same thread object the wait is on. Otherwise it opens
 * TabBottomAppActivity at once with the app id, name and fixed version extras and no transition.
 * The splash background is set on resume and cleared on pause.
 */
package com.obvarel.usa_shopping_global_shipping.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Toast;

import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.utils.PreferencesDelegate;

public class SplashScreen extends Activity {
	
	private static final String TAG = SplashScreen.class.getName();
	/**
	 * Only created in preview mode; stays null otherwise, which onTouchEvent checks.
	 */
	private Thread mSplashThread;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");
		try {
		       super.onCreate(savedInstanceState);
		       setContentView(R.layout.splash);
		       
		       SharedPreferences settings = PreferencesDelegate.getSharedPreferences("appconfig");
		       // The flag is stored as the string "true" or "false", and a missing value counts as
		       // "true", so the first launch flips it.
		       if (settings.getString("isFirstRun", "true").equals("true")) {
				       SharedPreferences.Editor editor = settings.edit();
				       editor.putString("isFirstRun", "false");
				       editor.commit();
		       }
		       
		      // thread for displaying the SplashScreen
		      
		      if (SnappiiApplication.getInstance().isPreview()) {
				mSplashThread = new Thread() {
				         @Override
				         public void run() {
				            try {
				               synchronized(this){
				                  // Waits on the thread object itself, the same monitor
				                  // onTouchEvent notifies, so the wait ends after 4000 ms or on
				                  // that touch, whichever comes first.
				                  wait(4000);
				               }
				            }
				            catch (InterruptedException ex) {
				            }
				            
				            // An interrupt also ends the wait early and still proceeds to the next
				            // screen.
				            Intent intent = new Intent();
				            intent.setClass(getBaseContext(), SnappiiNativeActivity.class);
					        SplashScreen.this.startActivity(intent);
					        // Finishing removes the splash from the back stack.
					        SplashScreen.this.finish();
				         }
				      };
				      
				      mSplashThread.start();
			  } else { // custom apps go straight to TabBottomAppActivity (the final app)
				  Intent intent = new Intent();
				  intent.setClass(getBaseContext(), TabBottomAppActivity.class);
				  
				  intent.putExtra("appid", getResources().getInteger(R.integer.appid));
				  intent.putExtra("appname", getString(R.string.app_name));
				  // The version and finished flag are passed as strings, not numbers.
				  intent.putExtra("appversion", "9");
				  intent.putExtra("isFinished", "false");
				  intent.putExtra("itunesversion", "1.0.0");
				  intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				  
				  startActivity(intent);
				  // Together with FLAG_ACTIVITY_NO_ANIMATION this suppresses the transition in
				  // both directions.
				  overridePendingTransition(0, 0);
				  finish();
			  }
		       
		    } catch (Exception e) {
		       Log.e(TAG, "On splash screen show", e);
		       // On any failure the user stays on the splash screen with this message.
		       Toast.makeText(this, "App was launched incorrect. If you have problems with Snappii Preview App, try again later, please." , Toast.LENGTH_LONG).show();
		    }
    }
    
    /**
    * Processes splash screen touch events: a super user of the preview app
    * can skip the splash delay by touching the screen
    */
    @Override
    public boolean onTouchEvent(MotionEvent evt)
    {
	    // Acts only on the first touch-down, in preview mode, for a super user, and only once the
	    // wait thread exists; all touches are consumed either way.
	    if(evt.getAction() == MotionEvent.ACTION_DOWN && mSplashThread != null
	    		&& SnappiiApplication.getInstance().isPreview() && SnappiiApplication.getInstance().isSuperUser())
	    {
	       // notifyAll requires holding the thread's monitor; if the thread is not waiting yet or
	       // has already finished, the notify has no effect.
	       synchronized(mSplashThread)
	       {
	    	   mSplashThread.notifyAll();
	       }
	    }
	    return true;
    }
    
    @Override 
    protected void onResume() {
		super.onResume(); 
		//--------------Change color in the splash screen--------------------------------
		findViewById(R.id.splash_root).setBackgroundResource(R.drawable.background);
	}
    
    @Override 
    protected void onPause() {
		super.onPause();
		//------------------- Reset the splash screen background -----------------
		findViewById(R.id.splash_root).setBackgroundColor(Color.TRANSPARENT);
	}

}
