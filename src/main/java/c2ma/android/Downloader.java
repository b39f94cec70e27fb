/*
 * Downloads a comma-separated list of data files from a server into the app's folder on external
 * storage, and drives the process through a state machine of dialogs. Intent extras supply the
 * file list, server location, sizes and every dialog text. setState dismisses the dialog of the
 * state being left and builds the next one, chaining straight on through the check states. A
 * worker thread fetches the files in order, records each finished file in a small binary index
 * file so that a later run resumes after it, and posts progress, completion, failure or
 * cancellation to handler. A second worker waits for the user to come back from the Wi-Fi settings
 * screen, is woken through wifiMonitor by onStart, and reports whether Wi-Fi connected.
 */
package c2ma.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.drarolix.ctl.util.AWTools;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * downloadedCount, wifiThreadStop and waitingForWifi are volatile because the UI thread and the
 * worker threads both read and write them.
 */
public class Downloader extends Activity {
	
	// messages
	String welcomeText = "You are about to download {SIZE} MB of additional game data. Are you sure?";
	String yesText = "Yes";
	String noText = "No";
	String readOnlyText = "There is no memory card available or card is in read only mode.";
	String retryText = "Retry";
	String exitText = "Exit";
	String noCardText = "There is no memory card available. Please insert card";
	String noInternetText = "Error. Can't download some files. Please insert memory card and check your internet connection.";	
	String exitAppText = "This will exit the application. Are you sure?";
	String downloadMessage = "Please don't remove memory card!";
	String downloadTitle = "Downloading files.";
	String welcomeNoWifiText = "";
	String enablingWifiText = "";
	String wifiSettingsText = "";
	String threeGText = "";
	String wifiText = "";
	String backText = "";
	
	/**
	 * This value is appended directly to the data directory path, so it keeps its leading
	 * separator; for example, a directory of /x/files gives /x/files/index.dat. onCreate replaces
	 * it with the indexFile extra.
	 */
	private String indexFile = "/index.dat";	
	/**
	 * This is the text shown in place of {SIZE}. checkDownloadComplete sets it to "some" when the
	 * extra is missing.
	 */
	private String dataSize;
	/**
	 * Names are relative both to the server path and to the data directory. Their order is the
	 * download order, and the positions stored in the index file refer to it.
	 */
	String files;
	String serverPath;	
	/**
	 * The download worker joins serverUrl + "/" + serverPath to form the base URL for every file.
	 */
	String serverUrl;
 	boolean showAds;
 	
	/**
	 * Guards the one-time setup in onCreate and is cleared again in onDestroy.
	 */
	private boolean created;
	/**
	 * Ensures onStart's lock and wake-up work runs once per start; onStop clears it.
	 */
	private boolean started;
	/**
	 * The download worker checks this after each file, and downloadFile checks it after each
	 * chunk. onDestroy sets it so a running download stops.
	 */
	boolean cancelled = false;
	/**
	 * Milliseconds the Wi-Fi thread keeps polling, counted from its wake-up, before it reports no
	 * connection.
	 */
	private long waitTimeout = 30000; // 30 seconds
	
	/**
	 * The value -1 matches no case in setState, so the first transition dismisses nothing.
	 */
	private int currentState = -1;
	/**
	 * The exit dialog's No button re-enters this state.
	 */
	int previousState = -1;
	
	/**
	 * Each dialog field belongs to one state; setState dismisses it and sets it to null when that
	 * state is left.
	 */
	private AlertDialog exitDialog; 
	private AlertDialog welcomeDialog;
	private AlertDialog noCardDialog;
	private AlertDialog readOnlyDialog;
	private AlertDialog errorDialog;
	private AlertDialog noWifiDialog;
	private AlertDialog wifiWaitDialog;
	private AlertDialog backDialog;
	
	ProgressDialog progressDialog;
	/**
	 * Kept so that a new entry into STATE_ENABLE_WIFI can wait for the previous waiter thread to
	 * end before starting another.
	 */
	Thread wifiThread;
	/**
	 * Set as a side effect of checkStorage. When it is null, the download worker ends without
	 * posting any message.
	 */
	File sdCardDir = null;	
	/**
	 * Set to this in onCreate. isWifiConnected and onStart use it to get system services, so
	 * onCreate must run first.
	 */
	Activity activity;
	
	// constants
	static final int STATE_CHECK_STORAGE_ON_APP_START = 0;
	static final int STATE_CHECK_WIFI_ON_APP_START = 1;
	static final int STATE_SHOW_EXIT_DLG = 2;
	static final int STATE_DOWNLOADING = 3;
	static final int STATE_READONLY_MEMORY_ERROR = 4;
	static final int STATE_NO_MEMORY_CARD_ERROR = 5;
	static final int STATE_DOWNLOAD_ERROR = 6;
	static final int STATE_SHOW_NO_WIFI_DIALOG = 7;
	static final int STATE_SHOW_WELCOME_DIALOG = 8;
	static final int STATE_ENABLE_WIFI = 9;
	static final int STATE_SHOW_BACK_DIALOG = 10;
	
	// codes sent to the handler in msg.arg1
	static final int MSG_DOWNLOAD_CANCELLED = 2;
	static final int MSG_DOWNLOAD_COMPLETE = 3;
	static final int MSG_DOWNLOAD_FAILED = 4;
	static final int MSG_WIFI_CONNECTED = 5;
	static final int MSG_WIFI_NOT_CONNECTED = 6;
	static final int MSG_START = 8;
	
    /**
     * Receives the second int of the index file, which writeIndex fills from deviceHash.
     */
    private int indexExtra = 0;
    /**
     * Computed in onCreate from the telephony device id. It stays 0 if that lookup throws.
     */
    int deviceHash = 0;
    /**
     * Running byte total across all files. readIndex restores it from the third int of the index
     * file, and downloadFile advances it after each complete file.
     */
    volatile int downloadedCount = 0;
    /**
     * Used as the progress bar maximum. It defaults to 0 when the extra is absent.
     */
    int fullDataSize = 0;
    
    /**
     * Created on the first start, acquired on every onStart and released on every onStop.
     */
    WifiManager.WifiLock wifiLock = null;
    
    /**
     * Setting this makes the Wi-Fi thread return from its polling loop at the next 100 ms tick.
     */
    volatile boolean wifiThreadStop = false;
    /**
     * True from entering STATE_ENABLE_WIFI until onStart wakes the thread or the state is left. It
     * stops onStart from sending a second notify.
     */
    volatile boolean waitingForWifi = false;
    /**
     * The Wi-Fi thread waits on this monitor, and onStart notifies it when the activity returns to
     * the foreground.
     */
    Object wifiMonitor = new Object();
    /**
     * The download worker holds this monitor for its whole run, so two download loops never
     * execute at the same time.
     */
    Object downloadMonitor = new Object();
	
    // dismisses the dialog of the current state and enters the new state
 	void setState(int state)
	{
 		// Calls nest: the check states call setState again from inside the second switch. For
 		// example, a first call with STATE_CHECK_STORAGE_ON_APP_START ends in
 		// STATE_SHOW_WELCOME_DIALOG with previousState equal to STATE_CHECK_WIFI_ON_APP_START.
 		System.out.println("old state= " + currentState);
 		
		switch (currentState)
		{
			case STATE_SHOW_EXIT_DLG:
				if(exitDialog != null) exitDialog.dismiss();
				exitDialog = null;
				break;
				
			case STATE_DOWNLOADING:
				if (progressDialog != null) progressDialog.dismiss();
				progressDialog = null;
				break;
			
			case STATE_READONLY_MEMORY_ERROR:
				if (readOnlyDialog != null) readOnlyDialog.dismiss();
				readOnlyDialog = null;
				break;
				
			case STATE_NO_MEMORY_CARD_ERROR:
				if (noCardDialog != null) noCardDialog.dismiss();
				noCardDialog = null;
				break;
				
			case STATE_DOWNLOAD_ERROR:
				if (errorDialog != null) errorDialog.dismiss();
				errorDialog = null;
				break;
				
			case STATE_SHOW_NO_WIFI_DIALOG:
				if (noWifiDialog != null) noWifiDialog.dismiss();
				noWifiDialog = null;
				break;
				
			case STATE_SHOW_WELCOME_DIALOG:
				if (welcomeDialog != null) welcomeDialog.dismiss();
				welcomeDialog = null;
				break;
				

			case STATE_ENABLE_WIFI:
			    if (wifiWaitDialog != null) wifiWaitDialog.dismiss();
			    wifiWaitDialog = null;
			    // Leaving the Wi-Fi wait tells its thread to stop polling, and stops onStart from
			    // waking it.
			    wifiThreadStop = true;
			    waitingForWifi = false;
				break;
	
			case STATE_SHOW_BACK_DIALOG:
				if (backDialog != null) backDialog.dismiss();
				backDialog = null;
				break;
			
		}
		// Saved before the new state is built, so that the exit dialog's No button rebuilds the
		// dialog that was showing. For example, WELCOME then EXIT then No re-enters WELCOME.
		previousState = currentState;
		currentState = state;
 		switch (state)
 		{
	 		case STATE_SHOW_EXIT_DLG:			
 				OnClickListener onClickListener = new OnClickListener() {
 					public void onClick(DialogInterface dialog, int which)
 					{
 	                    switch (which) {
 	                    case DialogInterface.BUTTON_POSITIVE:
 	                    	exitWithMessage("exit");
 	                        break;

 	                    case DialogInterface.BUTTON_NEGATIVE:
 	                    	// At this point previousState holds the state that opened the exit
 	                    	// dialog, because setState recorded it on entry.
 	                    	setState(previousState);
 	                        break;
 	                    }
 				    }
 				};
 				
 				// Returning true consumes every key, so Back cannot dismiss the dialog without a
 				// button being chosen.
 				OnKeyListener keyListener = new OnKeyListener() {
 	    			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
 	    				// Any key pressing
 	    				return true;
 	    			}
 	    		  };
 				exitDialog = new AlertDialog.Builder(this).setMessage(exitAppText)
                 .setPositiveButton(yesText, onClickListener)
                 .setNegativeButton(noText, onClickListener)
                 .setOnKeyListener(keyListener)
                 .show();
 				styleDialog(exitDialog);
 				break;
	 			
	 		
	 		case STATE_CHECK_STORAGE_ON_APP_START:
				// Read access is enough to check progress. Write access is tested only on entering
				// STATE_DOWNLOADING.
				if (checkStorage(false)) {
					if (checkDownloadComplete()) {
						// The index already points at the last file, so the activity finishes with
						// the "Downloaded" action.
						finishDownloaded();
					} else {
						setState(STATE_CHECK_WIFI_ON_APP_START);
					} 
				} else {
					setState(STATE_NO_MEMORY_CARD_ERROR);
				}
	 			break;

	 		case STATE_CHECK_WIFI_ON_APP_START:
	 			// On Wi-Fi the user only confirms the download. Otherwise the user chooses between
	 			// the current connection and the Wi-Fi settings.
	 			if(isWifiConnected()) {
	 				setState(STATE_SHOW_WELCOME_DIALOG);
	 			} else {
					setState(STATE_SHOW_NO_WIFI_DIALOG);
	 			}
				break;
				
	 		case STATE_SHOW_NO_WIFI_DIALOG:
				

 				OnClickListener noWifiDialogClickListener = new OnClickListener() {
 					public void onClick(DialogInterface dialog, int which)
 					{
 						AWTools.log(1, "which= " + which);
 	                    switch (which) {
 	                    // The positive button, labelled threeGText, downloads over whatever
 	                    // connection is active. The negative button, labelled wifiText, opens the
 	                    // Wi-Fi settings.
 	                    case DialogInterface.BUTTON_POSITIVE:
 	                       	setState(STATE_DOWNLOADING);
	                        break;

 	                    case DialogInterface.BUTTON_NEGATIVE:
 	                    	setState(STATE_ENABLE_WIFI);
	                        break;
	                    default:
	                    	AWTools.log(1, "which= " + which);
	                    	break;
 	                    }
 				    }
 				};
 				OnKeyListener noWifiDialogKeyListener = new OnKeyListener() {
 	    			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
 	    				// Back opens the exit confirmation instead of closing this dialog. All
 	    				// other keys are swallowed.
 	    				if(keyCode == KeyEvent.KEYCODE_BACK) setState(STATE_SHOW_EXIT_DLG);
 	    				return true;
 	    			}
 	    		  };
 				// With dataSize "40", a text such as "download {SIZE} MB" becomes "download 40
 				// MB".
 				noWifiDialog = new AlertDialog.Builder(this).setMessage(replaceAll("{SIZE}", "" + dataSize, welcomeNoWifiText))
                .setPositiveButton(this.threeGText, noWifiDialogClickListener)
                .setNegativeButton(this.wifiText, noWifiDialogClickListener)
                .setOnKeyListener(noWifiDialogKeyListener)
                .show();
 				styleDialog(noWifiDialog);
	 			break;
	 			
	 		case STATE_SHOW_WELCOME_DIALOG:

 				OnClickListener welcomeDialogClickListener = new OnClickListener() {
 					public void onClick(DialogInterface dialog, int which)
 					{
 						AWTools.log(1, "which= " + which);
 	                    switch (which) {
 	                    case DialogInterface.BUTTON_POSITIVE:
 	                       	setState(STATE_DOWNLOADING);
	                        break;

 	                    case DialogInterface.BUTTON_NEGATIVE:
 	                    	setState(STATE_SHOW_EXIT_DLG);
	                        break;
	                    default:
	                    	AWTools.log(1, "which= " + which);
	                    	break;
 	                    }
 				    }
 				};
 				OnKeyListener welcomeDialogKeyListener = new OnKeyListener() {
 	    			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
 	    				
 	    				// Any key pressing
 	    				return true;
 	    			}
 	    		  };
 				welcomeDialog = new AlertDialog.Builder(this).setMessage(replaceAll("{SIZE}", "" + dataSize, welcomeText))
                .setPositiveButton(yesText, welcomeDialogClickListener)
                .setNegativeButton(noText, welcomeDialogClickListener)
                .setOnKeyListener(welcomeDialogKeyListener)
                .show();
 				styleDialog(welcomeDialog);
	 			break;
	 			
	 		case STATE_DOWNLOADING:
				
	 			// Write access is required before anything is saved. A missing or read-only card
	 			// leads to the retry/exit dialog.
	 			if (!checkStorage(true)) {
	 				setState(STATE_READONLY_MEMORY_ERROR);
	 			} else {
		 			// cancelled is held true while the dialog is built and cleared just before the
		 			// new worker starts, so that worker's first checks see false.
		 			cancelled = true;		
		 			synchronized (downloadMonitor) {
			 			progressDialog = new ProgressDialog(Downloader.this);
						progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						progressDialog.setTitle(downloadTitle);
						progressDialog.setMessage(this.downloadMessage);
			            // The maximum is the total byte count, matching the cumulative byte
			            // counter that downloadFile sends in its progress messages.
			            progressDialog.setMax(fullDataSize);
			            progressDialog.setCancelable(false);
			            
			            styleDialog(progressDialog);			            
			            progressDialog.show();		            
		 			}			
					// For example, "a.bin,b.bin" yields two entries, fetched in that order.
					final String[] filesArray = files.split(",");
					
					cancelled = false;
					Thread thread = new Thread(new Runnable() {

						public void run() {
							synchronized(downloadMonitor) {
							
								String serverPath_ = Downloader.this.serverUrl  + "/" + serverPath;
	            	            if(serverPath_.indexOf("http://") != 0) serverPath_ = "http://" + serverPath_;

	    						if (sdCardDir != null) {
	    							String state = Environment.getExternalStorageState();
	    				            if (Environment.MEDIA_MOUNTED.equals(state)) {
	    				            } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	    				            }
	    						
	    							AWTools.log(1, "sd card= " + sdCardDir.getAbsolutePath());
	    		            		// With a budget of 5, consecutive failures of one file are
	    		            		// retried six times (at 5, 4, 3, 2, 1 and 0). The seventh
	    		            		// failure finds -1 and posts MSG_DOWNLOAD_FAILED.
	    		            		int retries = 5;
	    		            		String settingsPath = getDataDirPath();
	    		            		// the index file holds the last saved file, so the download resumes after it
	    		            		int fileIndex = readIndex(settingsPath) + 1;
	    		            		if (fileIndex < 0) {
	    		            			fileIndex = 0;							
	    		            		}
	    		            	
	    		            		// fileIndex is the position in filesArray. After each saved
	    		            		// file it equals the value just written to the index file.
	    		            		while (fileIndex < filesArray.length) {
	    		            			String filesPath = serverPath_ + "/" + filesArray[fileIndex];
	    		            			String newfilename = settingsPath + "/" + filesArray[fileIndex];
	    		            		
	    		            			// A name that resolves outside the data directory, such as
	    		            			// "../x", ends the whole download with
	    		            			// MSG_DOWNLOAD_FAILED.
	    		            			if (!isInsideDir(settingsPath, new File(newfilename))) {
	    		            				AWTools.log(9, "invalid fileName= " + newfilename);
											Message msg = handler.obtainMessage();
											msg.arg1 = MSG_DOWNLOAD_FAILED;
											handler.sendMessage(msg);
	    		            				return;
	    		            			}
	    		            		
	    		            			// On failure, fileIndex-- cancels out the fileIndex++
	    		            			// below, so the same file is fetched again after a 500 ms
	    		            			// pause.
	    		            			if(!downloadFile(filesPath, newfilename)) {
	    		            				if (retries >= 0) {
	    		            					retries--;
	    		            					fileIndex--;
	    		            					AWTools.log(9, "error fileUrl= " + filesPath + ", fileName= " + newfilename);	
	    	        							try {
	    		            					Thread.sleep(500);
	    	        							} catch (Exception e) {}	    		                					
	    		            				} else {
												Message msg = handler.obtainMessage();
												msg.arg1 = MSG_DOWNLOAD_FAILED;
												handler.sendMessage(msg);
	    		            					return;
	    		            				} 
	    		            			} else {
	    		            				// saving current data
							    			writeIndex(settingsPath, fileIndex, deviceHash, downloadedCount);
	    		            				// After any success the consecutive-failure budget is
	    		            				// reset to 10, which allows eleven retries of the next
	    		            				// file.
	    		            				retries = 10;
	    		            			}
	    		            			fileIndex++;
	    		            		
	    	    						try {
		    	    						Thread.sleep(5);
	    	    						} catch (Exception e) {
	    	    						}		            		
	    				            
	    				            	// The index was saved before this check, so a cancelled
	    				            	// run resumes after the last complete file.
	    				            	if (cancelled) {
	    									Message msg = handler.obtainMessage();
	    									msg.arg1 = MSG_DOWNLOAD_CANCELLED;
	    									handler.sendMessage(msg);
	    				            		return;
	    				            	}
	    		            		} 
	    		            		AWTools.log(1, "all downloaded");
	
									// Reached only when every entry from the resume position
									// onward was saved.
									Message msg = handler.obtainMessage();
									msg.arg1 = MSG_DOWNLOAD_COMPLETE;
									handler.sendMessage(msg);
	    						}
							}
						}});
					// Naming the thread makes it identifiable in thread dumps and logs.
					thread.setName("Download");
					thread.start();
					
		            AWTools.log(1, "app installer on create end");
	 			}
	 			break;
			
	 		case STATE_READONLY_MEMORY_ERROR:

 				OnClickListener readOnlyDialogClickListener = new OnClickListener() {
 					public void onClick(DialogInterface dialog, int which)
 					{
 	                    switch (which) {
 	                    // Retry re-enters STATE_DOWNLOADING, which checks write access again.
 	                    case DialogInterface.BUTTON_POSITIVE:
 	                       	setState(STATE_DOWNLOADING);
	                        break;

 	                    case DialogInterface.BUTTON_NEGATIVE:
 	                    	exitWithMessage("Sd card error");
	                        break;
	                    default:
	                    	break;
 	                    }
 				    }
 				};
 				OnKeyListener readOnlyDialogKeyListener = new OnKeyListener() {
 	    			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
 	    				
 	    				// Any key pressing
 	    				return true;
 	    			}
 	    		  };
 				readOnlyDialog = new AlertDialog.Builder(this).setMessage(readOnlyText)
                .setPositiveButton(retryText, readOnlyDialogClickListener)
                .setNegativeButton(exitText, readOnlyDialogClickListener)
                .setOnKeyListener(readOnlyDialogKeyListener)
                .show();
 				styleDialog(readOnlyDialog);
	 			break;

	 		case STATE_NO_MEMORY_CARD_ERROR:
 				OnClickListener noCardDialogClickListener = new OnClickListener() {
 					public void onClick(DialogInterface dialog, int which)
 					{
 	                    switch (which) {
 	                    case DialogInterface.BUTTON_POSITIVE:
 	                       	// Retry restarts from the storage check, so an inserted card is
 	                       	// detected.
 	                       	setState(STATE_CHECK_STORAGE_ON_APP_START);
	                        break;

 	                    case DialogInterface.BUTTON_NEGATIVE:
 	                    	exitWithMessage("sd reading error");
	                        break;
	                    default:
	                    	break;
 	                    }
 				    }
 				};
 				OnKeyListener noCardDialogKeyListener = new OnKeyListener() {
 	    			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
 	    				
 	    				// Any key pressing
 	    				return true;
 	    			}
 	    		  };
 				noCardDialog = new AlertDialog.Builder(this).setMessage(noCardText)
                .setPositiveButton(this.retryText, noCardDialogClickListener)
                .setNegativeButton(exitText, noCardDialogClickListener)
                .setOnKeyListener(noCardDialogKeyListener)
                .show();
 				styleDialog(noCardDialog);
	 			break;
	 			
	 		case STATE_DOWNLOAD_ERROR:
 				OnClickListener errorDialogClickListener = new OnClickListener() {
 					public void onClick(DialogInterface dialog, int which)
 					{
 	                    switch (which) {
 	                    case DialogInterface.BUTTON_POSITIVE:
 	                       	// Retry starts a new worker, which resumes after the last file
 	                       	// recorded in the index.
 	                       	setState(STATE_DOWNLOADING);
	                        break;

 	                    case DialogInterface.BUTTON_NEGATIVE:
 	                    	exitWithMessage("download error");
	                        break;
	                    default:
	                    	break;
 	                    }
 				    }
 				};
 				OnKeyListener errorDialogKeyListener = new OnKeyListener() {
 	    			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
 	    				
 	    				// Any key pressing
 	    				return true;
 	    			}
 	    		  };
 				errorDialog = new AlertDialog.Builder(this).setMessage(noInternetText)
                .setPositiveButton(this.retryText, errorDialogClickListener)
                .setNegativeButton(exitText, errorDialogClickListener)
                .setOnKeyListener(errorDialogKeyListener)
                .show();
 				styleDialog(errorDialog);
	 			break;
	 			
	 		case STATE_ENABLE_WIFI:
	 			// Tells any earlier waiter thread that is still polling to return.
	 			wifiThreadStop = true;
	 			
				String message = replaceAll("{SIZE}", "" + dataSize, this.enablingWifiText);
				// Back opens the back dialog, and every other key is consumed. This is the only
				// way out of this non-cancelable wait dialog besides a message from the thread.
				OnKeyListener backKeyListener = new OnKeyListener() {
	    			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
	    				if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	                	setState(STATE_SHOW_BACK_DIALOG);
	    	                	System.out.println("mShouldWifiThreadStop= " +wifiThreadStop);
	    				}
	    				// Any key pressing
	    				return true;
	    			}
	    		  };
	    		  
	    		  wifiWaitDialog = new ProgressDialog(this);	    		  
	    		  wifiWaitDialog.setMessage(message);	    		  
	    		  wifiWaitDialog.setCancelable(false);
	    		  wifiWaitDialog.setOnKeyListener(backKeyListener);
	    		  wifiWaitDialog.show();	      
	    		  styleDialog(wifiWaitDialog);
				
	    		  // checking wifi state
            	    waitingForWifi = true;
            	    	    
            	    // Opening the system Wi-Fi settings stops this activity. Its next onStart
            	    // wakes the thread created below.
            	    startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
	    		  
            	    // Busy-waits on the UI thread until the previous waiter has ended, so only one
            	    // waiter uses wifiMonitor at a time.
            	    if (wifiThread != null) {
	            	    while (wifiThread.isAlive()) {
		 	    			try {
		 	    				Thread.sleep(10);
		 	    				System.out.println("mWifiThread is alive!!!!!!!!!!!!");
		 	    			} catch (Exception e) {
		 	    			}
			            }
            	    }
			            
            	    wifiThread = new Thread(new Runnable() {

			    			public void run() {
			    				// wait until the activity is started again after the wifi settings
			    				synchronized (wifiMonitor) {
				    				// wait() must be called while holding wifiMonitor. It blocks
				    				// until onStart calls notify().
				    				try {
				    					System.out.println("waiting...............");
				    					wifiMonitor.wait();
				    				} catch (Exception e) {
				    					e.printStackTrace();
				    				}
			    				}
			            		// The timeout is measured from the wake-up, so the user's time
			            		// spent in the settings screen is not counted.
			            		long time = System.currentTimeMillis();
			            		
			            		// Reset after the wake-up, so only a stop raised during polling
			            		// ends the loop early.
			            		wifiThreadStop = false;
			    				// Polls every 100 ms. With waitTimeout at 30000, that is about 300
			    				// checks before giving up.
			    				while (!isWifiConnected()) {	    			
			            			try {Thread.sleep(100);} catch (Exception e) {}
			            			System.out.println("waiting " + wifiThreadStop + " time= " + (System.currentTimeMillis() - time));
			            			if(wifiThreadStop) return;
			            			
			            			if(waitTimeout + time < System.currentTimeMillis()) {
			            				break;
			            			}
			            		}
			    				
			    				// Checked again after the loop, so a timeout and a late connection
			    				// are told apart.
			    				if (isWifiConnected()) {
			    					System.out.println("wifi on!!");
									Message msg = handler.obtainMessage();
									msg.arg1 = MSG_WIFI_CONNECTED;
									handler.sendMessage(msg);
			    				} else {
									Message msg = handler.obtainMessage();
									msg.arg1 = MSG_WIFI_NOT_CONNECTED;
									handler.sendMessage(msg);
			    				}
							}});
            	    wifiThread.setName("WIFI_ON");
            	    wifiThread.start();
			            System.out.println("app installer on create end");
			            
	 			break;
	 			
	 		case STATE_SHOW_BACK_DIALOG:
				// Stops the waiter thread while the user decides.
				wifiThreadStop = true;
 				OnClickListener backDialogClickListener = new OnClickListener() {
 					public void onClick(DialogInterface dialog, int which)
 					{
 						AWTools.log(1, "which= " + which);
 	                    switch (which) {
 	                    case DialogInterface.BUTTON_POSITIVE:
 	                       	// Retry re-enters the wait, which opens the settings screen again.
 	                       	// Back reruns the Wi-Fi check, which leads to the welcome or no-Wi-Fi
 	                       	// dialog.
 	                       	setState(STATE_ENABLE_WIFI);
	                        break;

 	                    case DialogInterface.BUTTON_NEGATIVE:
 	                    	setState(STATE_CHECK_WIFI_ON_APP_START);
	                        break;
	                    default:
	                    	AWTools.log(1, "which= " + which);
	                    	break;
 	                    }
 				    }
 				};
 				OnKeyListener backDialogKeyListener = new OnKeyListener() {
 	    			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
 	    				// Any key pressing
 	    				return true;
 	    			}
 	    		  };
 				backDialog = new AlertDialog.Builder(this).setMessage(replaceAll("{SIZE}", "" + dataSize, this.wifiSettingsText))
                .setPositiveButton(retryText, backDialogClickListener)
                .setNegativeButton(this.backText, backDialogClickListener)
                .setOnKeyListener(backDialogKeyListener)
                .show();
 				styleDialog(backDialog);
	 			break;
 		}
	}
	
	/**
	 * Both exit paths return RESULT_OK; the intent action ("Exit" here, "Downloaded" in
	 * finishDownloaded) tells them apart. The message is only printed.
	 */
	void exitWithMessage(String message)
	{
		System.out.println(message);
		setResult(RESULT_OK, new Intent().setAction("Exit"));
		finish();
	}
	
	/**
	 * Only when showAds is set: the dialog becomes non-touch-modal so touches outside it reach the
	 * windows behind, dimming is removed, and it sits at the bottom of the screen. Any exception
	 * is printed and ignored.
	 */
	private void styleDialog(Dialog dialog)
	{
		try {
			AWTools.log(1, "showAds:="+this.showAds);
			if (this.showAds) {
				Window window = dialog.getWindow();
				if (window != null) {
					window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
					window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);				
					window.setGravity(Gravity.BOTTOM);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Compares canonical paths, so ".." and links are resolved first. For example, base /d with
	 * file /d/a.bin gives true, /d/../x gives false, and /d itself gives false.
	 */
	private static boolean isInsideDir(String baseDir, File file)
	{
		try {
			String base = new File(baseDir).getCanonicalPath();
			String path = file.getCanonicalPath();
			// Appending the separator keeps a sibling such as /dx from matching the base /d.
			return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Replaces every literal occurrence, rescanning from the start after each one.
	 * String.replaceAll would instead read "{SIZE}" as a regular expression, where "{" has a
	 * special meaning.
	 */
	private static String replaceAll(String what, String toWhat, String where)
	{
		String res = where;
		int i;
		while ((i = res.indexOf(what)) >= 0) {
			res = res.substring(0, i) + toWhat + res.substring(i + what.length());
		}
		return res;
		
	}
	
	// looks up the external storage; with needWrite it must also be writable
	private boolean checkStorage(boolean needWrite)
	{
		// Refreshes sdCardDir on every call, and the download worker relies on it.
		sdCardDir = Environment.getExternalStorageDirectory();
		if (sdCardDir == null) {
			return false;
		}
		boolean available;
		boolean writeable;
		String state = Environment.getExternalStorageState();
		// A mounted card is both available and writable. A read-only mount is available only. Any
		// other state means neither.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			available = true;
			writeable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			available = true;
			writeable = false;
		} else {
			available = false;
			writeable = false;
		}
		if (needWrite) {
			return available && writeable;
		}
		return available;
	}
	
	/**
	 * Returns true when the index file points at the last entry of files. For example, with
	 * "a,b,c" it needs a stored index of 2.
	 */
	private boolean checkDownloadComplete()
	{
		// Storage is probed only when it has not been looked up yet.
		if (sdCardDir == null && !checkStorage(false)) {
			return false;
		}
		if (dataSize == null) {
			dataSize = "some";
		}
		System.out.println("Files size= " + fullDataSize);
		// With no file list there is nothing to download, so the activity is finished here and the
		// method reports complete.
		if (files == null) {
			finishDownloaded();
			return true;
		}
		String[] filesArray = files.split(",");
		// the index file holds the position of the last saved file
		return readIndex(getDataDirPath()) == filesArray.length - 1;
	}
	
	/**
	 * Needs Wi-Fi to be enabled and the Wi-Fi network to report connected. Any exception gives
	 * false.
	 */
	final boolean isWifiConnected()
	{
		try {
			System.out.println("checking wifi state ");
			WifiManager wifi = (WifiManager) activity.getSystemService(activity.WIFI_SERVICE);
	    	if (wifi.isWifiEnabled()) {
                final ConnectivityManager conMan = (ConnectivityManager) activity.getSystemService(activity.CONNECTIVITY_SERVICE);
                return conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
        return false;
	}

	/**
	 * Stores three little-endian ints: the index of the last saved file, the hash, and the running
	 * byte count. It returns true only if all of them were written and the stream was closed.
	 */
	public final boolean writeIndex(String pathdir, int index, int hash, int extra)
    {
		boolean res = false;

		File file = new File(pathdir + indexFile);
		// The same containment check as for data files keeps the index inside pathdir.
		if (!isInsideDir(pathdir, file)) {
			System.out.println("invalid index file");
			return false;
		}
		if (file != null) {
			file.mkdirs();
    		if (file.exists()) {
    			if (!file.delete()) System.out.println("can't delete index file");
    		}			
    		try {
				if (!file.createNewFile()) System.out.println("can't create new index file");
			} catch (Exception e1) {
				e1.printStackTrace();
			}
    	}
    	try {

    		// Create file 
    		FileOutputStream fstream = new FileOutputStream(file);

    		// Low byte first; for example, an index of 258 is written as 02 01 00 00.
    		fstream.write((index) & 0xff);
    		fstream.write((index >> 8) & 0xff);
    		fstream.write((index >> 16) & 0xff);
    		fstream.write((index >> 24) & 0xff);

    		fstream.write((hash) & 0xff);
    		fstream.write((hash >> 8) & 0xff);
    		fstream.write((hash >> 16) & 0xff);
    		fstream.write((hash >> 24) & 0xff);
    		
    		// The third int is laid out the same way. The download worker passes downloadedCount
    		// here so the byte counter survives a restart.
    		writeInt(fstream, extra);
    		
    		//Close the output stream
    		fstream.close();
    		res = true;
    	} catch (Exception e) {//Catch exception if any
    		e.printStackTrace();
    	}
		
    	return res;
    }	
	
	/**
	 * Reads a little-endian int, the inverse of writeInt. An exception leaves the result at 0.
	 */
	private static int readInt(FileInputStream fstream)
    {
		int res = 0;
    	try { 
    		res = fstream.read() + (fstream.read() << 8) + (fstream.read() << 16) + (fstream.read() << 24);
    	} catch (Exception e) {
    	}
    	return res;
    }

	/**
	 * Returns false if any byte write throws.
	 */
	private static boolean writeInt(FileOutputStream fstream, int value)
    {
		boolean res = false;
    	try {
    		fstream.write(value & 0xff);
    		fstream.write((value >> 8) & 0xff);
    		fstream.write((value >> 16) & 0xff);
    		fstream.write((value >> 24) & 0xff);
    		res = true;
    	} catch (Exception e) {
    	}
    	return res;
    }
    
    
    // return file pos in index file
    // -1 - error
    public final int readIndex(String pathdir)
    {
		// A missing file, a path outside pathdir, an exception or a negative stored index all give
		// -1. The download worker turns -1 into position 0.
		File file = new File(pathdir + indexFile);

		// Reset first, so every -1 result also restarts the byte counter at 0.
		downloadedCount = 0;
		
		if (!isInsideDir(pathdir, file)) {
			System.out.println("invalid index file");
			return -1;
		}
		
		if (!file.exists()) {
			System.out.println("no index file");
			return -1;
		}
		
		int res = -1;
		try {
				
			FileInputStream fstream = new FileInputStream(file);
			
			// Bytes 02 00 00 00 decode to 2, meaning files 0 to 2 are complete and the download
			// resumes at 3.
			res = fstream.read() + (fstream.read() << 8) + (fstream.read() << 16) + (fstream.read() << 24);
			
			// The second int holds the hash written by writeIndex.
			indexExtra = fstream.read();
			indexExtra += (fstream.read() << 8);
			indexExtra += (fstream.read() << 16);
			indexExtra += (fstream.read() << 24);
			
			downloadedCount = readInt(fstream);
    		// A negative stored count is clamped to 0.
    		if (downloadedCount < 0) {
    			downloadedCount = 0;
    		}
			fstream.close();
			
			System.out.println("found index file, resume downloading from pos: " + res + "counter: " + downloadedCount);
			if (res >= 0) {
				return res;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return -1;
    }
    
    /**
     * Streams one URL into fileName in chunks of up to 128 KiB and posts a progress message after
     * each chunk. It returns true only after the whole stream is written, and false on
     * cancellation or an IOException.
     */
    public final boolean downloadFile(String fileUrl, String fileName) {
		InputStream is = null;
		FileOutputStream outputFile = null;
		try {
            int maxLen = 1024*128;
			URL url = new URL(fileUrl);
			File file = new File(fileName);
			if (file != null) {
				file.mkdirs();
	    		if (file.exists()) {
	    			if (!file.delete()) AWTools.log(9, "can't delete");
	    		}			
	    		if (!file.createNewFile()) AWTools.log(9, "can't create new file");
	    	}
            URLConnection ucon = url.openConnection();
            is = ucon.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is, maxLen);
            long waitStartTime = System.currentTimeMillis();

            outputFile = new FileOutputStream(file);

            byte[] buffer = new byte[maxLen];

            // counter continues from the bytes of earlier files. For example, 1000 bytes already
            // saved plus a 500-byte chunk reports 1500.
            int counter = downloadedCount;
            
            int bytesRead;
            while (true) {
            	bytesRead = bis.read(buffer, 0, buffer.length);
            	
            	if (bytesRead == -1) {
            		break;
            	}
            	
      	    	// A cancelled download returns false without advancing downloadedCount.
      	    	if (cancelled) return false;
            	
            	if (bytesRead != 0) {
            		counter += bytesRead;
            		outputFile.write(buffer, 0, bytesRead);

				// arg2 carries the cumulative byte count, which matches the progress bar maximum
				// fullDataSize.
				Message msg = handler.obtainMessage();
				msg.arg1 = MSG_DOWNLOAD_PROGRESS;
				msg.arg2 = counter;
				handler.sendMessage(msg);
				AWTools.log(1, "set progress= " + counter + "fileName="+fileName);
            		
		            // After every 5 seconds of reading, the thread pauses for 50 ms and restarts
		            // the timer.
		            if(System.currentTimeMillis() > 5000 + waitStartTime) {
		                try {
		                	Thread.sleep(50);
		                }
		                catch(Exception e) {
		                }
		                waitStartTime = System.currentTimeMillis();
		            }
            	} 
            }

			outputFile.close();
			// The shared counter advances only after the whole file is written, so a failed
			// attempt does not inflate the total.
			downloadedCount = counter;
            return true;
             
    	} catch (IOException e) {

			AWTools.log(1, "Error: " + e);
            return false;
        } finally {
        	// a cancelled or failed download closes its streams too
        	try {
        		if (outputFile != null) outputFile.close();
        		if (is != null) is.close();
        	} catch (IOException e) {
        	}
        }
	}

	/**
	 * Returns the files folder under Android/data/<package name> on external storage, creating it
	 * if needed. The checkStorage(true) call only refreshes sdCardDir; its result is ignored.
	 */
	public final String getDataDirPath()
    {    
		checkStorage(true);

		Environment.getExternalStorageState();
		    File externalDir = null;
		    
		    externalDir = Environment.getExternalStorageDirectory();

		    String packageName = AWTools.getActivity().getPackageName();
		    File dir = new File (externalDir.getAbsolutePath () + File.separatorChar + "Android" + File.separatorChar + "data" + File.separatorChar + packageName + File.separatorChar + "files");
		    
		    if (!dir.exists()) {
		        dir.mkdirs();
		    } 
		    
		    return dir.toString();
     }

     /**
      * Returns RESULT_OK with the "Downloaded" action and closes the activity.
      */
     protected final void finishDownloaded() {
    	 AWTools.log(1, "result Downloaded");
    	 setResult(RESULT_OK, new Intent().setAction("Downloaded"));
    	 finish();
     }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Setup runs once per instance until onDestroy clears created.
		if(false == created) {
			activity = this;
			Intent intent = this.getIntent();
			System.out.println("intent =" + intent);
			if (intent != null) {
				files = intent.getStringExtra("files");
				dataSize = intent.getStringExtra("dataSize");
				fullDataSize = intent.getIntExtra("fullDataSize", 0);
				serverPath = intent.getStringExtra("serverPath");
				serverUrl = intent.getStringExtra("serverUrl");
				showAds = intent.getBooleanExtra("showAds", false);
				// This replaces the default "/index.dat" with the name passed by the caller.
				indexFile = intent.getStringExtra("indexFile");
				welcomeText = intent.getStringExtra("STR_WELCOME");
				yesText = intent.getStringExtra("STR_YES");
				noText = intent.getStringExtra("STR_NO");
				readOnlyText = intent.getStringExtra("STR_ERROR_READ_ONLY");
				retryText = intent.getStringExtra("STR_RETRY");
				exitText = intent.getStringExtra("STR_EXIT");
				noCardText = intent.getStringExtra("STR_NO_CARD");
				
				noInternetText = intent.getStringExtra("STR_NO_INTERNET_CONNECTION");
				exitAppText = intent.getStringExtra("STR_EXIT_APP");
				downloadMessage = intent.getStringExtra("STR_DOWNLOAD_MESSAGE");
				downloadTitle = intent.getStringExtra("STR_DOWNLOAD_TITLE");
				
				welcomeNoWifiText = intent.getStringExtra("STR_WELCOME_NO_WIFI");
				enablingWifiText = intent.getStringExtra("STR_ENABLING_WIFI");
				wifiSettingsText = intent.getStringExtra("STR_WIFI_SETTINGS");
				threeGText = intent.getStringExtra("STR_3G");
				wifiText = intent.getStringExtra("STR_WIFI");
				backText = intent.getStringExtra("STR_BACK");
			}
			
			created = true;
			
					   // Android requires requestWindowFeature before any content is set, so this
					   // comes before setContentView.
					   this.requestWindowFeature(Window.FEATURE_NO_TITLE);
					   this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
					           WindowManager.LayoutParams.FLAG_FULLSCREEN);
			// The UI is shown only when there are files and the index does not already mark the
			// last one done. Otherwise the activity finishes straight away.
			if(files != null && !checkDownloadComplete()) {
		
				setContentView(com.c2m365.boardgames2.R.layout.downloader);
				
				String device_id = "";
				try {
					// The hash weights each character by its position. For example, "12" gives
					// 49*1 + 50*2 = 149. Any exception, such as a missing telephony permission,
					// leaves it at 0.
					device_id = ((TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
					deviceHash = 0;
					if(device_id != null) {
						for(int i = 0; i < device_id.length(); i++)
							deviceHash+=(device_id.charAt(i) * (i + 1));
					}
				} catch (Exception e) {
				}
				System.out.println(device_id + " int= "+deviceHash);
	
				// Posts MSG_START to handler after 100 ms instead of entering a state directly
				// from onCreate.
				Message msg = handler.obtainMessage();
				msg.arg1 = MSG_START;
				handler.sendMessageDelayed(msg, 100);
				
			} else {
				finishDownloaded();
			}
		}
		
	}
	
	
	/**
	 * Setting cancelled stops a running download worker at its next chunk or file check.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		created = false;
		cancelled = true;
		AWTools.log(1, "on destroy");
	}
	
	/**
	 * Consuming every key keeps Back from finishing the activity directly; the dialogs handle keys
	 * themselves.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return true;
    }
	
	/**
	 * Acquires the Wi-Fi lock and, when the Wi-Fi settings screen was opened from
	 * STATE_ENABLE_WIFI, wakes the waiter thread.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (false == started) {
			started = true;
			if (null == wifiLock) {
	        	// lock wifi radio on
	        	wifiLock = ((WifiManager)activity.getSystemService(activity.WIFI_SERVICE)).createWifiLock("wifilock");
	        }
	        wifiLock.acquire();
	        // notify() must be called while holding wifiMonitor. Clearing waitingForWifi means
	        // only the first return from the settings screen wakes the thread.
	        if ((currentState == STATE_ENABLE_WIFI) && waitingForWifi) {
		        synchronized (wifiMonitor) {
			        try {
			            wifiMonitor.notify();
			            waitingForWifi = false;
			        } catch (Exception e) {
			        	e.printStackTrace();
			        }
		        }
	        }
		}
	}
	
	/**
	 * Releases the Wi-Fi lock taken in onStart and allows the next onStart to run its setup again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		started = false;
		AWTools.log(1, "downloader on stop"); 
		if (wifiLock != null) wifiLock.release();
	}
	
    // constants
    final static int MSG_DOWNLOAD_PROGRESS = 1;
    /**
     * Worker threads post their results through this handler, built around this activity, so the
     * UI thread processes them.
     */
    final Handler handler = new DownloaderHandler(this);
}
