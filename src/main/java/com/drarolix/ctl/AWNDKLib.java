/*
 * Declares the native entry points of the game library and answers its storage path queries from
 * the current activity. The data and cache paths come from the app's internal directories. The
 * external path is used only when useExternalStorage is set and external storage is mounted.
 */
package com.drarolix.ctl;

import android.os.Environment;

import com.drarolix.ctl.util.AWTools;

import java.io.File;

public class AWNDKLib 
{
    public static boolean useExternalStorage = false;
    
    public static native void init (int width, int height);
    public static native void glInit ();
    public static native void resize(int width, int height);
    public static native int runTimer ();
    public static native int startApp();
    public static native void onPaint();
    public static native void onTouchEvent(int  fingerId, int phase, int x, int y);
    public static native void onKeyEvent(char keyCode);
    public static native void AppOnOFLogin();
    public static native void onPowerEvent(boolean active);
    public static native void onStop();

    public static String getDataPath() {

    	return AWTools.getActivity().getFilesDir().getAbsolutePath();
    }
    
    /**
     * With both conditions met the result is <external root>/Android/data/<package name>/files;
     * otherwise it falls back to getDataPath().
     */
    public static String getExternalDataPath() {
        String path = "";
        String state = Environment.getExternalStorageState();
    	if (useExternalStorage && state.equals(Environment.MEDIA_MOUNTED)) {
            File base = Environment.getExternalStorageDirectory();
            String packageName = AWTools.getActivity().getPackageName();
        	path = new File(base.getAbsolutePath() + File.separatorChar + "Android" + File.separatorChar + "data" + File.separatorChar + packageName + File.separatorChar + "files").getAbsolutePath();
    	} else {
        	path = getDataPath();
    	}
    	return path;
    }

    public static String getCachePath() {
    	return AWTools.getActivity().getCacheDir().getAbsolutePath();
    }
        
}
