/*
 * Hosts the game as an Android activity and ties the platform lifecycle to the native library and
 * its helpers. onCreate shows a background view, schedules a StartupTask on the timer field and
 * registers for battery broadcasts; setTimer2 later reuses the same field for the periodic
 * GameTimerTask. onPause and onResume stop and restart the timer, GL view, audio device, wake lock
 * and accelerometer. Native calls made here are queued onto the GL view instead of being called
 * directly. onResume writes a .saveflag file and onPause deletes it, so the next resume can tell
 * whether the previous session ended without pausing.
 */
package com.drarolix.ctl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.drarolix.aurora.AuAndroidAudioDevice;
import com.drarolix.ctl.comms.CAWNetworkThread;
import com.drarolix.ctl.facebook.AWFacebook;
import com.drarolix.ctl.util.AWTools;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;

public class AWApplication extends Activity
{
    protected NativeGLView glView;
    protected Timer timer;
    /**
     * Timer period in 10 ms units; 5 means 50 ms.
     */
    protected int timerPeriod = 5;
    boolean swapPending = false;
    boolean initialized = false;
    boolean surfaceSized = false;
    static RelativeLayout rootLayout;
    protected static boolean orientationPending = false;
    BackgroundView backgroundView;
    /**
     * Set by onPause and cleared by onResume. setTimer2 will not start a timer while it is true.
     */
    protected boolean paused;   
    public boolean quitRequested;
    public AuAndroidAudioDevice audioDevice;
    public CAWNetworkThread networkThread;
    private PowerManager.WakeLock wakeLock;
    public long resumeTime;
    com.device.motion.sensor.Accelerometer accelerometer;
    public boolean accelerometerEnabled = false;
    public boolean recoveryMode = false;
    /**
     * Only ever set to true, by onResume, when a leftover .saveflag holds the current version
     * code.
     */
    public boolean sameVersion = false;

    protected StartupHandler loadingScreen;

    /**
     * Non-negative status codes give an informational alert; negative ones give an alert saying
     * the app must quit. The error is then reported through AWFlurry, loaded by reflection, so the
     * call proceeds whether or not that class exists; any failure there is printed and ignored.
     * The return value is always 1.
     */
    public static int onError(int status)
    {
        String app_name = (String) AWTools.getActivity().getPackageManager().getApplicationLabel(AWTools.getActivity().getApplicationInfo());
        
        if (!(status < 0))
        {
            AWTools.messageAlert(app_name + " suffered an internal error.\nIf this problem persists please contact our support team, reporting error code " + status + ".");
        }
        else
        {
            AWTools.errorAlert(app_name + " suffered an internal error and must quit.\nIf this problem persists please contact our support team, reporting error code " + status + ".");
        }

        try {
            Object o = Class.forName("com.drarolix.ctl.flurry.AWFlurry").newInstance();
            o.getClass().getMethod("reportError", new Class[]{String.class,String.class}).invoke(o, new Object[]{"onError", "AWStatusType " + status});
        } catch (Exception e) { e.printStackTrace(); }
        
        return 1;
    }

    public static void removeDefaultView()
    {
    }

    public static void staticSetTimer(int t)
    {
       // Assumes the activity registered with AWTools is an AWApplication; any other activity
       // fails the cast.
       AWApplication act = (AWApplication) AWTools.getActivity();
       act.setTimer2(t);
    }

    /**
     * t == 0 cancels the timer and records period 0. A non-zero t replaces the timer only if the
     * period changed or no timer exists, and only while neither quitting nor paused. Otherwise
     * only timerPeriod is stored. Right after onCreate the startup timer exists and timerPeriod is
     * already 5, so the setTimer2(5) from the first onResume keeps the startup timer unchanged.
     */
    public final void setTimer2(int t)
    {
       if (t == 0)
       {
          if (null != timer)
          {
             timer.cancel();
             timer = null;
          }
          timerPeriod = 0;

          AWTools.log (7, "AWApplication:setTimer() Timer cancelled");
       }
       else if ((t != timerPeriod || null == timer) && !quitRequested && !paused)
       {
          if (null != timer)
          {
             // A cancelled java.util.Timer accepts no new tasks, so a fresh one is created each
             // time.
             timer.cancel();
          }
          timer = new Timer();
          // period is given in units of 10 ms
          timer.scheduleAtFixedRate(new GameTimerTask(AWApplication.this, glView), t * 10, t * 10);
          timerPeriod = t;

          AWTools.log (7, "AWApplication:setTimer() Timer @ " + t);
       }
       else
       {
          timerPeriod = t;
       }    
    }
    
    public final void setWakeLock(PowerManager.WakeLock lock)
    {
       wakeLock = lock;
    }

    protected boolean isReady()
    {
        return (AWTools.unpackScreenAssets());
    }

    public final View getGlView() {
        return glView;
    }
    
    public final PowerManager.WakeLock getWakeLock(){return wakeLock;}
    

    private BroadcastReceiver batteryReceiver = new BatteryReceiver(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AWTools.log (7, "AWApplication.onCreate enters");
        
    	// Registered before anything else because the BackgroundView constructor below reaches the
    	// activity through AWTools.getActivity().
    	AWTools.setActivity(this);
        super.onCreate(savedInstanceState);

        rootLayout = new RelativeLayout(this);
        backgroundView = new BackgroundView(getApplication());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        backgroundView.setLayoutParams(params);
        rootLayout.addView(backgroundView);
        setContentView(rootLayout);

        AWTools.log (7,"Context Thread name " + Thread.currentThread().getName() + " id = " + Thread.currentThread().getId());
        
        getWindow().setBackgroundDrawable(null);
        // Startup work runs on the timer thread 50 ms after creation, while backgroundView stays
        // on screen.
        loadingScreen = new StartupHandler(this, rootLayout);
        timer = new Timer();
        timer.schedule(new StartupTask(this, rootLayout), 50);
        
        // Paired with the unregisterReceiver call in onDestroy.
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        new AWFacebook(this);
        
        // Runs only when accelerometerEnabled is already true at this point; the field defaults to
        // false.
        if (accelerometerEnabled) accelerometer = new com.device.motion.sensor.Accelerometer();
        
        AWTools.log (7, "AWApplication.onCreate exits");
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        final String app_name = (String)AWTools.getActivity().getPackageManager().getApplicationLabel(AWTools.getActivity().getApplicationInfo());
        // Ids 2 to 6 select the licensing and recovery dialogs; any other id returns null.
        switch (id) {
        case 2:
            dialog = new AlertDialog.Builder(this)
                .setMessage("This game is trying to connect to the Android Market License Server to confirm it's a licensed copy of the game, but hasn't been able to to connect for 2 days. The game will check again next time you play and for a total of 7 days before it will stop working. Please check you have a network connection next time you launch this game.")
                .setNeutralButton("Continue Playing", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .create();
            break;
        case 3:
            dialog = new AlertDialog.Builder(this)
                .setMessage("This game is unable to connect to the Android Market License Server after 7 days of use. The game does this to verify it is a licensed copy bought from Android Market. Please check you have a working network connection, and relaunch the game to connect to the License Server.")
                .setNegativeButton("Buy from Android Market", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=" + getPackageName()));
                    	startActivity(intent);
                    	// Opens the store page for this package, then closes the game.
                    	AWApplication.this.finish();
                    }
                })
                .setPositiveButton("Check Network Connections", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        AWApplication.this.finish();
                        AWTools.getActivity().startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                    }
                })
                .setCancelable(false)
                .create();
            break;
        case 4:
            dialog = new AlertDialog.Builder(this)
                .setMessage("The game has connected to Android Market's License Server, but cannot find a license for the game. If you like this game, please buy it from Android Market.")
                .setPositiveButton("Buy from Android Market", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=" + getPackageName()));
                    	startActivity(intent);
                    	AWApplication.this.finish();
                    }
                })
                .setNegativeButton("Already bought it. Contact Support.", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The activity is finished before the support form is shown.
                        AWApplication.this.finish();
       	                AWTools.AWShowWebViewForm ("http://www.gamestudio.example/contact/?type=android&devicetype=" + AWTools.GetDeviceModel());
                    }
                })
                .setCancelable(false)
                .create();
            break;
        case 5:
        	// Raised while the dialog is built and lowered by either button, so it stays true
        	// until the user picks one; the dialog cannot be cancelled.
        	recoveryMode = true;
            dialog = new AlertDialog.Builder(this)
                .setTitle("Oh no!")
                .setMessage("It looks like " + app_name + " stopped responding last time it was run. \nTap Continue to try and run the game with the current saved game data, or if this doesn't work tap Restore Defaults to clear all saved game data (including any games in progress, statistics and other information) then run the game.")
                .setNegativeButton("Continue", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	recoveryMode = false;
                    }
                })
                .setPositiveButton("Restore Defaults", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Deletes only the files in the app's files directory that SaveFileFilter
                        // accepts; other files there are kept.
                        File[] files = AWTools.getActivity().getFilesDir().listFiles(new SaveFileFilter());
                        AWTools.log (9, "files to delete " + files);
                        for (File file : files) {
                        	AWTools.log (9, "file to delete" + file.toString());
                        	file.delete();
                        }
                        recoveryMode = false;
                    }
                })
                .setCancelable(false)
                .create();
            // shown from StartupTask's own looper thread, which ends with the dialog
            dialog.setOnDismissListener(AWTools.quitLooperOnDismiss);
            break;
        case 6:
        	recoveryMode = true;
            dialog = new AlertDialog.Builder(this)
                .setTitle("Recovery mode!")
                .setMessage("You have started " + app_name + " whilst holding your device upside down. \nThat's our secret way of letting you reset the game if it fails each time you run it. Tap Continue to run the game with the current saved game data, or Restore Defaults to clear all saved game data (including any games in progress, statistics and other information) then run the game.")
                .setNegativeButton("Continue", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	recoveryMode = false;
                    }
                })
                .setPositiveButton("Restore Defaults", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        File[] files = AWTools.getActivity().getFilesDir().listFiles(new SaveFileFilter());
                        AWTools.log (9, "files to delete " + files);
                        for (File file : files) {
                        	AWTools.log (9, "file to delete" + file.toString());
                        	file.delete();
                        }
                        recoveryMode = false;
                    }
                })
                .setCancelable(false)
                .create();
            // shown from GameTimerTask's own looper thread, which ends with the dialog
            dialog.setOnDismissListener(AWTools.quitLooperOnDismiss);
            break;
        }
        return dialog;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is passed on to AWFacebook, whatever its request code.
        AWFacebook.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        AWTools.log (7, "AWApplication.onDestroy enters");
        super.onDestroy();
        if (null != timer) {
            timer.cancel();
            timer = null;
        }

        // When quitting was requested, no onStop is queued; otherwise the native side is told to
        // stop through the GL view's queue.
        if (!quitRequested && glView != null) {
            glView.queueEvent(new Runnable() { public final void run(){AWTools.log(1, "AWApplication.onDestroy AWNDKLiv.onStop"); AWNDKLib.onStop(); }});
        }
        AWTools.releaseWakeLock();
        unregisterReceiver(batteryReceiver);
        finish();
        AWTools.log (7, "AWApplication.onDestroy exits");
    }

    @Override
    protected void onPause()
    {
        AWTools.log (7, "AWApplication.onPause enters");
        super.onPause();
        if (glView != null) {
            glView.queueEvent(new Runnable() {
                // Power-off goes to the native side through the GL view's queue, and is queued
                // before glView.onPause() pauses that view.
                public final void run() {
                    AWNDKLib.onPowerEvent(false);
                }
            });
        }
        paused = true;
        // paused is set first, so this call cancels the timer and any later non-zero call cannot
        // restart it until onResume.
        setTimer2(0);

        if (null != glView) {
        	glView.onPause();
        }
        if (null != audioDevice)
        {
            audioDevice.enable(false);
        }
        AWTools.releaseWakeLock();
        if (accelerometer != null) accelerometer.enable(false);
        // Deleting the flag marks a normal pause; onResume recreates it.
        String path = AWTools.getActivity().getFilesDir().toString() + File.separator + ".saveflag";
        final File file = new File(path);
        file.delete();
        AWTools.log (7, "AWApplication.onPause exits");
    }

    @Override
    protected void onResume() {
        AWTools.log (7, "AWApplication.onResume enters");

        super.onResume();
        if (glView != null) {
            glView.onResume();
        }
        if (null != audioDevice) {
            audioDevice.enable(true);
        }

        // Cleared before setTimer2, which refuses to start a timer while paused.
        paused = false;
        setTimer2(5); // this does it's own internal logic to ensure that it won't run twice etc. so ok to just call

        if (accelerometer != null) {
        	// enable(true) returns 0 when the sensor attached, and resumeTime then records when
        	// that happened.
        	if (0 == accelerometer.enable(true)) {
        		resumeTime = AWTools.getElapsedTicks();
        	} else {
        		// stop everything if we can't attach the Accelerometer as something went wrong
        		AWTools.log (9, "no Accelerometer detected");
        		recoveryMode = false;
        		accelerometerEnabled = false;
        		accelerometer.enable(false);
        		accelerometer = null;
        	}
        }
        
        String path = AWTools.getActivity().getFilesDir().toString() + File.separator + ".saveflag";
        final File file = new File(path);
		// ver keeps its initial value if the package lookup below fails, and that value is then
		// compared and written.
		String ver = "";
		try {
			PackageManager pm = AWTools.getActivity().getPackageManager();
			PackageInfo pi = pm.getPackageInfo(AWTools.getActivity().getPackageName(), 0);
			ver = Integer.toString(pi.versionCode); 
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// A flag still present here means the last resumed session never reached onPause. If the
		// file holds 12 and the installed versionCode is 12, sameVersion becomes true; a file
		// holding 11 leaves it unchanged.
		if (file.exists()) {
	        try {
	    		FileInputStream fis = new FileInputStream(file);
	    		DataInputStream dis = new DataInputStream(fis);
	    		String flagVer = dis.readLine();
	    		if ((flagVer != null) && (flagVer.equals(ver))) sameVersion = true;
	    		dis.close();
	    		fis.close();
	        } catch (Exception e1) {
	        	e1.printStackTrace();
	        }
		}
		try {
			// Rewritten on every resume with the current version code, replacing any earlier
			// content.
			file.createNewFile();
    		FileOutputStream fos = new FileOutputStream(file);
    		DataOutputStream dos = new DataOutputStream(fos);
    		dos.writeBytes(ver);
    		dos.close();
    		fos.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

        AWTools.log (7, "AWApplication.onResume exits");
    }    
}
