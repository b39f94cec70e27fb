/*
 * Implements the GLSurfaceView renderer for the native library. The static eglSwapBuffers flags a
 * pending swap and requests a render; onDrawFrame then paints natively on the GL thread and clears
 * the flag. onSurfaceChanged turns surface events into native init, re-init or resize calls queued
 * on the view. onSurfaceCreated logs the GL capabilities and may lock the screen orientation.
 */
package com.drarolix.ctl;

import android.content.pm.ActivityInfo;
import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;

import com.drarolix.ctl.util.AWTools;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class AWRenderer implements GLSurfaceView.Renderer {
    NativeGLView view;
    int surfaceWidth = 0;
    int surfaceHeight = 0;

    public AWRenderer(NativeGLView view) {
        super();
        this.view = view;
        instance = this;
    }

    public void onDrawFrame(GL10 glUnused) {
        if (!((AWApplication) AWTools.getActivity()).quitRequested) {
	        // Paints while holding the view's monitor, so other code synchronizing on the same
	        // view cannot run alongside a paint.
	        synchronized (view) {
		        AWNDKLib.onPaint();
		        ((AWApplication) AWTools.getActivity()).swapPending = false;
	        }
        } else {
        	AWTools.log (7, "AWRenderer.onDrawFrame(): skipping (quitRequested)");        	
        }
    }

    public void onSurfaceChanged(GL10 glUnused, final int width, final int height) {
        AWTools.log (7, "AWRenderer.onSurfaceChanged(" + width + "," + height + ") enters");
        
    	// Handles three cases. The same size after the surface was sized re-runs glInit and powers
    	// the native side back on. A surface not yet sized gets a first init with this size and
    	// marks the app initialized. Otherwise a size change reaches resize only while
    	// orientationPending is set; any other change is ignored.
    	if (((AWApplication) AWTools.getActivity()).surfaceSized && width == surfaceWidth && height == surfaceHeight) {
    		view.queueEvent(new Runnable() {public final void run() {  AWTools.log (7, "AWRenderer.onSurfaceChanged AWNDKLib.glInit"); AWNDKLib.glInit(); }});
    		view.queueEvent(new Runnable() {public final void run() { AWNDKLib.onPowerEvent(true);}});
    		AWTools.log (7, "AWRenderer.onSurfaceChanged: no change to surface - ignoring");        	
    	} else if (!((AWApplication) AWTools.getActivity()).surfaceSized) { // init
            ((AWApplication) AWTools.getActivity()).surfaceSized = false;
    		surfaceWidth = width;
    		surfaceHeight = height;
    		// The queued runnables read surfaceWidth and surfaceHeight when they run, not when
    		// they are queued.
    		view.queueEvent(new Runnable() {
    			public final void run() {
                    AWTools.log (7, "AWRenderer.onSurfaceChanged AWNDKLib.init"); 
    				AWNDKLib.init(surfaceWidth, surfaceHeight); 
    			}
    		});
    		((AWApplication) AWTools.getActivity()).initialized = true;
    	} else if (AWApplication.orientationPending && (width != surfaceWidth || height != surfaceHeight)) {
    		surfaceWidth = width;
    		surfaceHeight = height;
    		view.queueEvent(new Runnable() {
    			public final void run() { 
    				AWTools.log (7, "AWRenderer.onSurfaceChanged AWNDKLib.resize");
                    AWNDKLib.resize(surfaceWidth, surfaceHeight); 
    			}
    		});
    	}
        AWTools.log (7, "AWRenderer.onSurfaceChanged(" + width + "," + height + ") exits");
    }

    static AWRenderer instance;
    /**
     * Uses the renderer stored by the most recent constructor, so an AWRenderer must have been
     * constructed first.
     */
    public static void eglSwapBuffers()
    {
        ((AWApplication) AWTools.getActivity()).swapPending = true;
        instance.view.requestRender();
    }

    public void onSurfaceCreated(GL10 glUnused, EGLConfig config) {
        AWTools.log (7, "AWRenderer.onSurfaceCreated() enters");
        // Get the extensions.
        String extensions = " " + glUnused.glGetString(GL10.GL_EXTENSIONS) + " ";
        String version = glUnused.glGetString(GL10.GL_VERSION);
        String renderer = glUnused.glGetString(GL10.GL_RENDERER);
        boolean isSwShader = renderer.contains("PixelFlinger");
        boolean isOGL10 = version.contains(" 1.0");
        boolean doesDrawTexture = extensions.contains(" GL_OES_draw_texture ");
        AWTools.log (1, "GL INFO:: version=" + version + " renderer=" + renderer + " supports point sprites=" + extensions.contains(" GL_OES_point_sprite "));
        // Log the individual extensions (for debugging purposes).
        String[] strings = extensions.split("\\s");
        for (int i = 0; i < strings.length; i++)
        {
            AWTools.log (1, "GL INFO::  " + strings[i]);
        }
        
        // For one specific renderer, while an orientation change is pending, the current
        // orientation is locked from the display size; width greater than height, such as 800x480,
        // gives landscape. Clearing orientationPending also turns off the resize branch of
        // onSurfaceChanged.
        if (AWApplication.orientationPending && renderer.contains("PowerVR SGX 530")) {
        	DisplayMetrics metrics = new DisplayMetrics();
        	AWTools.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        	if (metrics.heightPixels < metrics.widthPixels) {
        		AWTools.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        	} else {
        		AWTools.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        	}
    		AWApplication.orientationPending = false;        	
        }
        AWTools.log (7, "AWRenderer.onSurfaceCreated() exits");
    }
}
