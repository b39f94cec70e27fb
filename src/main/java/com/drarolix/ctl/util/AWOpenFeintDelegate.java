package com.drarolix.ctl.util;

import com.drarolix.ctl.AWApplication;
import com.drarolix.ctl.AWNDKLib;
import com.drarolix.ctl.NativeGLView;

/**
 * OpenFeint delegate that tells the engine, on the GL thread, when the user has signed in.
 */
public abstract class AWOpenFeintDelegate extends com.a.a.f.OpenFeintDelegate
{
	@Override
	public void userLoggedIn() {
		((NativeGLView)((AWApplication) AWTools.getActivity()).getGlView()).queueEvent(new Runnable() {
	        // Queued to the GL thread, so AppOnOFLogin runs there and not on the thread that
	        // reported the sign-in.
	        public final void run() {
	        	AWTools.log(1, "OpenFeint user signed in");
	        	AWNDKLib.AppOnOFLogin();
	        }
	    });
	}
}
