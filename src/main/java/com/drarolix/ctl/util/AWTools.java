/*
 * Static helpers that serve a native game through one activity, set by setActivity before any
 * other use. Screen changes such as the web view, music player, browser and OpenFeint setup are
 * run on the UI thread through runOnUiThread. Assets are copied out of the APK into internal or
 * external storage, and each copy is stamped with the APK's modified time so a later run skips
 * files that are already current. Alerts run on their own looper threads, the wake lock is kept on
 * the AWApplication activity, and the battery level is cached here and passed on to native code.
 */
package com.drarolix.ctl.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.drarolix.ctl.AWApplication;
import com.drarolix.ctl.AWNDKLib;
import com.openfeint.api.ui.Dashboard;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class AWTools {
	
	static Random random = null;
	public static final boolean debugEnabled = true;
	static long startTime = new Date(1199145600000L).getTime();  // [1/1/2008 GMT] in ms
	
	private static BatteryInfo batteryInfo = new BatteryInfo();

	// *********************************************************************
	// * Public methods
	// *********************************************************************


	public static void AWShowWebViewForm(final String url) {
	    // The address is handed over through the static url field just before the start, and
	    // AWWebViewActivity reads it in onCreate; a second call before that onCreate would replace
	    // it.
	    getActivity().runOnUiThread(new Runnable() {
	    	@Override
			public void run() {
				Intent intent = new Intent();
				intent.setClass(getActivity(), AWWebViewActivity.class);
				AWWebViewActivity.url = url;
				getActivity().startActivity(intent);
			}
		});    
	}

	// The argument is the EAN of the product to rate
	public static void AWShowRateAppNook(final String ean) {
	    getActivity().runOnUiThread(new Runnable() {
	    	@Override
			public void run() {
				try {
				Intent intent = new Intent();
				// If no installed app handles this action, the start throws and a short toast is
				// shown instead.
				intent.setAction("com.encore.intent.action.share.rate");
				intent.putExtra("product_details_ean", ean);
	            // Start the activity
				getActivity().startActivity(intent);
				} catch (ActivityNotFoundException ex) {
					Toast.makeText(getActivity(), "Failed to find NOOK App Shop", Toast.LENGTH_SHORT).show();
				}
			}
		});    
	}

	public static void AWShowMusicForm() {
	    getActivity().runOnUiThread(new Runnable() {
	    	@Override
			public void run() {
				// Opens whichever player handles the music-player action; with none installed a
				// toast is shown.
				Intent intent = new Intent(MediaStore.INTENT_ACTION_MUSIC_PLAYER);
				try {
					getActivity().startActivity(intent);
				} catch (ActivityNotFoundException ex) {
		        	Toast.makeText(getActivity(), "There are no music player clients installed.", Toast.LENGTH_SHORT).show();
				}
			}
		});    
	}
	
	public static boolean AWHasMusicForm() {
    	boolean result = false;
	    Intent musicIntent = new Intent(MediaStore.INTENT_ACTION_MUSIC_PLAYER);
	    PackageManager pm = getActivity().getPackageManager();
	    List<ResolveInfo> list = 
	                pm.queryIntentActivities(musicIntent,PackageManager.MATCH_DEFAULT_ONLY);
	    // True as soon as one activity with the default category can take the music-player intent.
	    if (list.size() > 0) {
        	log(1, "AWHasMusicForm true");
	    	result = true;
	    } else {
        	log(8, "AWHasMusicForm false");
	    }
	    return result;
	}

	
	public static final String GetDeviceModel()
	{
		String model = Build.MODEL;
		// The emulator reports its model as sdk, which is shown under a readable name.
		if (model.equals("sdk"))
			model = "Android Simulator";
		return model;
	}
	
	// Time elapsed since 1/1/2008 in 10ms ticks
	public static int getElapsedTicks() {
		// One day after the start time is 86,400,000 ms, or 8,640,000 ticks; the mask clears the
		// sign bit, so the count stays non-negative and restarts from 0 every 2^31 ticks, about
		// 248.5 days.
		return (int) (((System.currentTimeMillis() - startTime) / 10)& 0x7FFFFFFF);
	}

	/**
	 * The name must hold at least one character; null is returned when the asset cannot be opened,
	 * and the caller owns and closes any stream returned.
	 */
	public static final InputStream openAsset(String filename) {
		// strip a leading slash
		if (filename.charAt(0) == '/')
			filename = filename.substring(1);
		InputStream is = null;
		try {
			is = activity.getAssets().open(filename, AssetManager.ACCESS_RANDOM);
		} catch (IOException e) {
			
		}
		return is;
	}

	public static final void setBatteryLevel(int level) {
		// Levels from 0 to 100 fit the byte unchanged; the cached value is what
		// getRemainingBatteryPercent returns.
		batteryInfo.level = (byte) level;
		setNativeBatteryInfo((byte) level);
	}

	/**
	 * Logs a message with the given level
	 */
	public static void log(int type, String message) {
		// debugEnabled is the constant true, so every message goes on to the switch.
		if (debugEnabled == false)
			return;

		// Types 2 to 6 share one tag, 9 and 10 both log as errors under different tags, 0 is
		// silent and any other value is printed to standard error.
		switch (type) {
		case 1:
			Log.d("AWTRACE_DEBUG", message);
			break;

		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
			Log.v("AWTRACE_USER", message);
			break;

		case 7:
			Log.i("AWTRACE_INFO", message);
			break;

		case 8:
			Log.w("AWTRACE_WARN", message);
			break;

		case 9:
			Log.e("AWTRACE_ERROR", message);
			break;

		case 10:
			Log.e("AWTRACE_FATAL", message);
			break;

		case 0:
			break;

		default:
			System.err.println(message);
		}
	}

	// *********************************************************************
	// * Protected methods
	// *********************************************************************
	public static final void setActivity(Activity activity) {
		AWTools.activity = activity;
	}

	/**
	 * Takes timestamp as parameter so modification of the apk file can be detected.
	 */
	public static final void unpackAsset(String filename, long timestamp, boolean external)
	{
		File file;
		
		// External storage is used only when the caller asks for it, AWNDKLib allows it and the
		// card is mounted; otherwise the app's internal files directory is used.
		String extMEStorageState = Environment.getExternalStorageState();
		
		// Store files in external storage if possible
		if (external && AWNDKLib.useExternalStorage && extMEStorageState.equals(Environment.MEDIA_MOUNTED))
		{
			// Builds Android/data/<package>/files on the card and creates the folders if they are
			// missing.
			File extDir = Environment.getExternalStorageDirectory();
			String packageName = activity.getPackageName();
			file = new File(extDir.getAbsolutePath() + File.separatorChar + "Android" + File.separatorChar 
					+ "data" + File.separatorChar + packageName + File.separatorChar + "files");
			if (!file.exists())
				file.mkdirs();
		}
		else
		{
			file = activity.getFilesDir();
		}

		File outfile = new File(file.toString() + File.separator + filename);
		// check if already exists and is up-to-date
		if (outfile.exists() && outfile.lastModified() >= timestamp) {
			// Up to date means modified at or after the APK's time; since a finished copy is
			// stamped with exactly that time, the same APK is never copied twice.
			log(7, "unpackAsset " + file.toString() + File.separator + filename + ": already exists and up-to-date");
			return;
		}

		log(7, "unpackAsset " + file.toString() + File.separator + filename);
		InputStream is = openAsset(filename);
		// An asset that cannot be opened is skipped without creating a file.
		if (is == null)
			return;
		boolean done = false;
		DataInputStream dis = new DataInputStream(is);
    	OutputStream output = null;
    	DataOutputStream dos = null;
    	int buflen;
		try {
			outfile.createNewFile();
			output = new FileOutputStream(outfile);
			dos = new DataOutputStream(output);
			// copies what each read gives until the end of the asset
			byte[] bytes = new byte[4096];
			// read returns -1 at the end of the asset, and a zero count also ends the loop, since
			// only positive counts are written.
			while (!done) {
				buflen = dis.read(bytes);
				if (buflen > 0) {
					dos.write(bytes, 0, buflen);
				} else {
					done = true;
				}
			}
			// make sure the file is fully written
	        try{
	        	((FileOutputStream) output).getFD().sync();
	        }catch(IOException e){
	        	// a failed sync is ignored
	        }
	        // Closing the data stream closes the file stream under it as well.
	        dos.close();

	        // set time of copied file same as timestamp
	        outfile.setLastModified(timestamp);
			
		} catch (IOException e) {
			e.printStackTrace();
			// a part-written copy is closed and removed, so that the next start unpacks it again
			try {
				if (output != null)
					output.close();
			} catch (IOException e2) {
			}
			outfile.delete();
			// Any IOException in the copy leads to this low-space message, and the alert's OK
			// button finishes the activity.
			String appName = activity.getPackageManager().getApplicationLabel(activity.getApplicationInfo()).toString();
			errorAlert(appName + " needs more space to install than you currently have available on your device or SD card. Please free up some space and try again.");
		}
		// The asset stream is closed on both the success and the failure path.
		try {
			dis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void acquireWakeLock()
	{
		// The lock is made once and stored on the AWApplication activity, so later calls and
		// releaseWakeLock share it.
		WakeLock wl = ((AWApplication) activity).getWakeLock();
		if (wl == null)
		{
	        PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
	        if (pm != null)
	        {
	            // The screen stays on but may dim while the lock is held, and ON_AFTER_RELEASE
	            // keeps it lit for a short time after the release.
	            wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "AW_WAKELOCK");
	            ((AWApplication) activity).setWakeLock(wl);
	        }
		}
		// Wake locks count their acquires by default, so skipping an already held lock keeps a
		// single releaseWakeLock enough to free it.
		if (wl != null && !wl.isHeld())
			wl.acquire();
	}

    public static final Activity getActivity() {
    	return activity;
    }

    /**
     * Copies the .pdb and .zip assets meant for every screen or for this screen's size class, and
     * returns true if any name matched.
     */
    public static boolean unpackScreenAssets() {
    	boolean updated = false;
        DisplayMetrics dm = new DisplayMetrics(); 
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenDimension;
        // The shorter side decides the class, so a 480x800 screen in either orientation gives 480.
        if (dm.widthPixels < dm.heightPixels)
            screenDimension = dm.widthPixels;
        else
        	screenDimension = dm.heightPixels;
        // screens smaller than 240 keep their own size
        if (screenDimension >= 240) {
            // Sizes from 240 upward round down to 240, 320, 480 or 600; for example 720 gives 600
            // and 300 gives 240, while 200 stays 200 and then matches only names containing "200".
            if (screenDimension < 320)
            	screenDimension = 240;
            else if (screenDimension < 480)
            	screenDimension = 320;
            else if (screenDimension < 600)
            	screenDimension = 480;
            else
            	screenDimension = 600;
        }
        try {
            // The APK's modified time becomes the stamp, so installing a newer APK makes every
            // matching copy out of date.
            long timestamp = new File(activity.getPackageCodePath()).lastModified();
            String[] fileNames = activity.getAssets().list("");
            for (int i = 0; i < fileNames.length; i++) {
            	String fileName = fileNames[i];
            	// Plain substring tests: a name like UI_480.zip or Common.pdb matches on any
            	// screen.
            	if (fileName.contains("UI") || fileName.contains("Common") || fileName.contains(Integer.toString(screenDimension))) {
                	if (fileName.endsWith(".pdb") || fileName.endsWith(".zip")) {
                		unpackAsset(fileName, timestamp, true);
                    	// Set for each matching name even when unpackAsset finds the copy current
                    	// and returns early.
                    	updated = true;
                	}
            	}
            }
        } catch (IOException e) {
        }
    	return updated;
    }
    
    public static void unpackAllAssets() {
        try {
            long timestamp = new File(activity.getPackageCodePath()).lastModified();
            String[] fileNames = activity.getAssets().list("");
            // Copies every top-level asset name with external storage allowed; a failure to list
            // the assets ends the method silently.
            for (int i = 0; i < fileNames.length; i++)
            	unpackAsset(fileNames[i], timestamp, true);
        } catch (IOException e) {
        }
    }


	// *********************************************************************
	// * Android specific methods
	// *********************************************************************   

	
	public static void enableOpenFeint(final String productKey, final String productSecret, final String companyName, final String productName)
	{
	    getActivity().runOnUiThread(new Runnable() {
	    	@Override
			public void run() {
				log(7, "AWTools init OpenFeint");
				com.a.a.d.OpenFeintSettings settings = new com.a.a.d.OpenFeintSettings(productKey, productSecret, companyName, productName);
				// Initialize runs before getInstance, and login is only tried when an instance
				// exists.
				com.a.a.f.OpenFeint.initialize(getActivity(), settings, new AWOpenFeintDelegate() {});
		    	
				com.a.a.f.OpenFeint openFeint = com.a.a.f.OpenFeint.getInstance();
				if (openFeint != null)
					openFeint.login();
		    	com.a.a.d.Notification.setDelegate(new AWNotificationDelegate());						
			}
		});    
	}
	
	/** Ends the looper of the thread that showed a dialog, and so the thread, once the dialog is dismissed. */
	public static final DialogInterface.OnDismissListener quitLooperOnDismiss = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			// Called on the thread whose looper showed the dialog, so only that alert thread's
			// loop ends.
			Looper.myLooper().quit();
		}
	};

	/**
	 * Shows the dialog from a new thread with its own looper, so any thread may call this; it
	 * cannot be cancelled, pressing OK finishes the activity, and 0 is returned at once without
	 * waiting.
	 */
	public static int errorAlert(final String message) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				Looper.prepare();
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(message)
				.setCancelable(false)
				.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						getActivity().finish();
					}
				});
				builder.show().setOnDismissListener(quitLooperOnDismiss);
				// Blocks this thread until the dismiss listener quits the loop.
				Looper.loop();
                }
		});
		thread.start();
		return 0;
	}

	public static final String getApplicationVersion()
	{
		String ver = "";
		PackageManager packageManager = activity.getPackageManager();
		try {
			PackageInfo packageinfo = packageManager.getPackageInfo(activity.getPackageName(), 0);
			// An empty string is returned if the package cannot be found.
			ver = packageinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return ver;
	}
	
	public static final String getDeviceUniqueID()
	{
		String android_id = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID); 
		// A null id, as the emulator may give, is replaced by a fixed name.
		if (android_id == null)
			android_id = "Android Simulator";
		return android_id;
	}
	
	public static final int getRemainingBatteryPercent() {
		return batteryInfo.level;
	}
	
	public static final String getSystemLanguage()
	{
		// Gives the locale's language and country joined by an underscore, such as en_US.
		return Locale.getDefault().toString();
	}

	public static void hide_keyboard() {
		log(7, "hide keyboard");
		InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The activity must be an AWApplication, whose GL view supplies the window token.
		imm.hideSoftInputFromWindow(((AWApplication) activity).getGlView().getWindowToken(), 0);
	}
	
	public static boolean isNetworkAvailable()
	{
		boolean networkAvailable = false;
		try {
		ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network getActiveNetworkInfo returns null; the exception this throws is
		// caught and the result stays false.
		networkAvailable = cm.getActiveNetworkInfo().isConnected();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return networkAvailable;
	}
    
    public static boolean isOFAchievementUnlocked(final String achievementId) {
    	return false;
    }
    
    public static void launchBrowserURL(final String url) {
	    getActivity().runOnUiThread(new Runnable() {
	    	@Override
			public void run() {
				  Uri uri = Uri.parse(url);
				  Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uri);
				  // The parsed address is opened by whatever app handles viewing it.
				  getActivity().startActivity(launchBrowser);
			}
		});    
    }
 
 
    
    public static void launchOFDashboard() {
      	  com.a.a.f.OpenFeint openFeint = com.a.a.f.OpenFeint.getInstance();
      	  // A logged-in user gets the launch recorded and the dashboard opened; otherwise an
      	  // offline notice is built from OpenFeint's string resources.
      	  if (openFeint.isUserLoggedIn()) {
      		  openFeint.getAnalytics().dashboardLaunched();
      		  
      		  openFeint.launchIntent(new Intent(openFeint.getContext(), Dashboard.class));
      	  } else {
      		  Resources resources = com.a.a.f.OpenFeint.getInstance().getContext().getResources();
      		  com.a.a.g.SimpleNotification.show(
      				  resources.getString(com.a.a.f.OpenFeint.getResource("@string/of_offline_notification")),
      				  resources.getString(com.a.a.f.OpenFeint.getResource("@string/of_offline_notification_line2")),
      				  com.a.a.d.Notification.Category.Foreground,
      				  com.a.a.d.Notification.Type.NetworkOffline);
      	  }					
    }

	public static native void setNativeBatteryInfo(byte level);
    
	/**
	 * Same looper-thread dialog as errorAlert, but OK only dismisses it and the activity keeps
	 * running.
	 */
	public static void messageAlert(final String message) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				Looper.prepare();
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(message)
				.setCancelable(false)
				.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						return;
					}
				});
				builder.show().setOnDismissListener(quitLooperOnDismiss);
				Looper.loop();
	        }
		});
		thread.start();
	}

 	  public static void releaseWakeLock()
 	  {
 	  	  WakeLock wl = ((AWApplication) activity).getWakeLock();
 	  	  // Checking isHeld lets this run when nothing was acquired without the release throwing.
 	  	  if (wl != null && wl.isHeld())
 		  	wl.release();
 	  }

 	  public static void setSilentOFNotificationMode(final boolean silence) {
 	 	    AWNotificationDelegate.setSilent(silence);		
	}
 	  
 	  public static void show_keyboard() {
		log(7, "show keyboard");
		InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Asks for the keyboard on the GL view, so the activity must be an AWApplication.
		imm.showSoftInput(((AWApplication) activity).getGlView(), 0);
	}
   
 	public static void submitOFHighScore(final String leaderboardId, final long score) {
	}   

	public static void unlockOFAchievement(final String achievementId) {
		AWTools.log(7, "unlockOFAchievement " + achievementId);
        try
        {
        	// Unlocks by id with an empty callback; a NullPointerException from the call is logged
        	// instead of thrown.
        	new com.a.a.e.Achievement(achievementId).unlock(new com.a.a.e.Achievement.UnlockCallback() {
	        });
        } catch (NullPointerException ex) {
			AWTools.log(9, "unlockOFAchievement nullpointer");
        }
	}

	// *********************************************************************
	// * Private statics
	// *********************************************************************    

	static Activity activity = null;
}
