/*
 * Stand-in for the GL host that Robolectric lacks: GLSurfaceView's GL thread and a GL10
 * renderer. Events queued on the view run in order on one "GLThread"; requestRender draws a frame
 * there; pause and resume do nothing, as in Robolectric. surfaceCreated does what Android's GL
 * thread does once the surface exists.
 */
package engine;

import android.opengl.GLSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.microedition.khronos.opengles.GL10;

@Implements(GLSurfaceView.class)
public class GLHost extends org.robolectric.shadows.ShadowGLSurfaceView
{
	/** glGetString answers a version, a renderer name and an extension list; the rest does nothing. */
	public static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
		(proxy, method, args) -> {
			if (!method.getName().equals("glGetString"))
				return null;
			switch ((Integer) args[0]) {
				case GL10.GL_VERSION: return "OpenGL ES-CM 1.1";
				case GL10.GL_RENDERER: return "Stand-in Renderer";
				case GL10.GL_EXTENSIONS: return "GL_OES_draw_texture GL_OES_point_sprite";
				default: return "";
			}
		});

	private final ExecutorService glThread = Executors.newSingleThreadExecutor(r -> {
		Thread thread = new Thread(r, "GLThread");
		thread.setDaemon(true);
		return thread;
	});
	private GLSurfaceView.Renderer renderer;

	/** Runs onSurfaceCreated, then onSurfaceChanged with the given size, on the view's GL thread. */
	public static void surfaceCreated(GLSurfaceView view, int width, int height)
	{
		GLHost shadow = org.robolectric.shadow.api.Shadow.extract(view);
		shadow.queueEvent(() -> {
			shadow.renderer.onSurfaceCreated(GL, null);
			shadow.renderer.onSurfaceChanged(GL, width, height);
		});
	}

	/** Waits until the events queued so far on the view's GL thread have run. */
	public static void drain(GLSurfaceView view)
	{
		GLHost shadow = org.robolectric.shadow.api.Shadow.extract(view);
		try {
			shadow.glThread.submit(() -> {}).get();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Implementation
	protected void setRenderer(GLSurfaceView.Renderer renderer)
	{
		this.renderer = renderer;
	}

	/**
	 * The mode is ignored, so frames are drawn only on requestRender; Android keeps drawing in
	 * RENDERMODE_CONTINUOUSLY.
	 */
	@Implementation
	protected void setRenderMode(int renderMode)
	{
	}

	@Implementation
	protected void queueEvent(Runnable r)
	{
		glThread.execute(r);
	}

	@Implementation
	protected void requestRender()
	{
		queueEvent(() -> renderer.onDrawFrame(GL));
	}

}
