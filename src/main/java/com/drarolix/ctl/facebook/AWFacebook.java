/*
 * Wraps the Facebook client for a native game: one static session and activity are shared by every
 * method, so the constructor must run before any other call. The session's app id, access token
 * and expiry are kept in a private shared-preferences file, written after login or init, read back
 * by restoreSession and cleared after logout. The login dialog and the wall-post dialog are
 * started through the handler, while login, logout and profile results are queued onto the GL
 * view's thread and reported to native code through the native callbacks.
 */
package com.drarolix.ctl.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;

import org.json.JSONObject;

import com.a.a.c.AsyncFacebookRunner;
import com.a.a.c.DialogError;
import com.a.a.c.Facebook;
import com.a.a.c.FacebookError;
import com.drarolix.ctl.AWApplication;
import com.drarolix.ctl.NativeGLView;
import com.drarolix.ctl.util.AWTools;

public class AWFacebook
{
	/**
	 * Made in the constructor, so posted work runs on the thread that built this object, which
	 * authorize and postToWall rely on to show their dialogs.
	 */
	protected static Handler     handler;
	static Activity activity;
    /**
     * Only ever replaced while null, by init or restoreSession, so the first app id used stays in
     * effect.
     */
    static Facebook session;


    // *********************************************************************
    // * Public methods
    // *********************************************************************
    
    /**
     * Constructor
     * @param act Parent activity
     */
    public AWFacebook(Activity act) {    
    	// These fields are static, so each new instance replaces the activity and handler every
    	// method uses.
    	activity = act;
        handler = new Handler();
    }

    /**
     * Rebuilds the session only when none exists and an app id was saved; a missing expiry reads
     * as 0.
     */
    public static void restoreSession() {

		SharedPreferences savedSession    = activity.getSharedPreferences("com.drarolix.ctl.facebook", Context.MODE_PRIVATE);
	    if (session == null) {
	      String appId = savedSession.getString("app_id", null);
	      if (appId != null) {
        	AWTools.log(1, "AWFacebook restoring saved session");
	        session = new Facebook(appId);
	        session.setAccessToken(savedSession.getString("access_token", null));
	        session.setAccessExpires(savedSession.getLong("expires_in", 0));
	        session.isSessionValid();
	      }
	    }    	
    }

    /**
     * Passes an activity result on to the session so that authorization can complete.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results arriving before a session exists are dropped.
        if (session != null) {
        	session.authorizeCallback(requestCode, resultCode, data);
        }
    }
    
    /**
     * Does nothing without a session; the dialog itself is started from the handler's thread.
     */
    public static void authorize() {
    	if (session != null) {
        	handler.post(new Runnable() {
        		public void run() {
        			// Every outcome is queued onto the GL view's thread before native code hears
        			// of it; a cancel reports true to fbDidNotLogin, both error kinds report
        			// false.
        			session.authorize(activity, new Facebook.DialogListener() {
        				@Override
        				public final void onCancel() {
        					((NativeGLView)((AWApplication) AWTools.getActivity()).getGlView()).queueEvent(new Runnable() {
        				        public final void run() {
        				        	AWTools.log(1, "facebook didNotLogin");
        				        	fbDidNotLogin(true);
        				        }
        				    });
        				}
        				@Override
        				public final void onComplete(Bundle values) {
        					((NativeGLView)((AWApplication) AWTools.getActivity()).getGlView()).queueEvent(new Runnable() {
        				        public final void run() {
        				        	AWTools.log(1, "facebook didLogin");
        				        	// Saving first means the stored token is already current when
        				        	// native code reacts to the login.
        				        	saveSession();
        				        	fbDidLogin();
        				        }
        				    });
        				}
        				@Override
        				public final void onError(DialogError e) {
        					((NativeGLView)((AWApplication) AWTools.getActivity()).getGlView()).queueEvent(new Runnable() {
        				        public final void run() {
        				        	AWTools.log(1, "facebook didNotLogin");
        				        	fbDidNotLogin(false);
        				        }
        				    });
        				}
        				@Override
        				public final void onFacebookError(FacebookError e) {
        					((NativeGLView)((AWApplication) AWTools.getActivity()).getGlView()).queueEvent(new Runnable() {
        				        public final void run() {
        				        	AWTools.log(1, "facebook didNotLogin");
        				        	fbDidNotLogin(false);
        				        }
        				    });
        				}
        			});
        		}
        	});
    	}
    }

    // *********************************************************************
    // * Private methods
    // *********************************************************************   

    private static boolean saveSession() {
        // With no session nothing is put, so the empty edit commits and the file keeps its old
        // values; the result is whether the commit succeeded.
        Editor editor = activity.getSharedPreferences("com.drarolix.ctl.facebook", Context.MODE_PRIVATE).edit();
        if (session != null) {
          editor.putString("app_id", session.getAppId());
          editor.putString("access_token", session.getAccessToken());
          editor.putLong("expires_in", session.getAccessExpires());
        }
      return editor.commit();
    }

    // *********************************************************************
    // * Public native calls
    // *********************************************************************

    public static native void fbDidFailWithError();
    /**
     * Receives the raw response of the profile request, unparsed.
     */
    public static native void fbDidLoad(String result);
    public static native void fbDidLogin();
    public static native void fbDidLogout();
    /**
     * The flag is true only for a user cancel.
     */
    public static native void fbDidNotLogin(boolean cancelled);

    /**
	 * Creates the session for the given app id, if there is none yet, and saves it.
	 */
    public static void init(String appName) {
        // An existing session is kept even when a different app id is passed.
        if (session == null) {
            session = new Facebook(appName);
    			saveSession();
        }
    }
    
    /**
     * Logs out of a valid session and clears the saved session data.
     */
    public static void logout() {
        // A session that is not valid gets no logout call and its saved data is kept.
        if (session == null) {
            return;
        }
        if (session.isSessionValid()) {
            // The saved data is cleared and fbDidLogout called only on completion; the other
            // outcomes do nothing, so native code hears nothing of them.
            new AsyncFacebookRunner(session).logout(activity, new AsyncFacebookRunner.RequestListener() {
              	@Override
                public final void onIOException() {
              	}
              	@Override
                public final void onComplete(String response) {
              		((NativeGLView)((AWApplication) AWTools.getActivity()).getGlView()).queueEvent(new Runnable() {
    			        public final void run() {
    			    	    SharedPreferences savedSession = activity.getSharedPreferences("com.drarolix.ctl.facebook", Context.MODE_PRIVATE);
    			    	    Editor editor = savedSession.edit();
    			    	    // Removes every key in the file, so a later restoreSession finds no
    			    	    // app id and builds nothing.
    			    	    editor.clear();
    			    	    editor.commit();
    			    	    fbDidLogout();
    			        }
    			    });
              	}
              	@Override
                public final void onFileNotFoundException() {
              	}
              	@Override
                public final void onMalformedURLException() {
              	}
              	@Override
                public final void onFacebookError() {
              	}
            });
        }
    }
    
    public static void postToWall(final String name, final String link, final String picture,
    		final String caption, final String description, final String actionName, final String actionLink) {
    	// Without a valid session the post is dropped and native code is not told.
    	if (session != null && session.isSessionValid()) {
	    	handler.post(new Runnable() {
	    	  	@Override
	          	public void run() {
	    			// JSONObject.quote escapes each value, so an action name of a"b gives
	    			// {"name":"a\"b","link":...} and still parses.
	    			String action = "{\"name\":" + JSONObject.quote(actionName) + ",\"link\":" + JSONObject.quote(actionLink) + "}";
		    		Bundle b = new Bundle();
		    		b.putString("name", name);
		    		b.putString("link", link);
		    		b.putString("picture", picture);
		    		b.putString("caption", caption);
		    		b.putString("description", description);
		    		b.putString("actions", action);
		    		// The outcomes are only logged; none of them reaches native code.
		    		session.dialog(activity, "feed", b, new Facebook.DialogListener() {
		    	    	@Override
						public void onCancel() {
		    		    	AWTools.log(9, "postToWall onCancel");		        		
		    	    	}
		    			@Override
						public void onComplete(Bundle values) {
				    		AWTools.log(1, "postToWall onComplete");		        		
		    			}
		    			@Override
						public void onError(DialogError e) {
		    	    		AWTools.log(9, "postToWall onError");		        		
		    			}
		    			@Override
						public void onFacebookError(FacebookError e) {
		    	    		AWTools.log(9, "postToWall onFacebookError");		        		
		    			}
		    		});
	          	}
	    	});
    	}
    }
    
    public static void requestMyDetails() {
    	// Without a valid session nothing is requested and no callback fires.
    	if (session != null && session.isSessionValid()) {
			AsyncFacebookRunner runner = new AsyncFacebookRunner(session);
			// Each of the four failure kinds ends in the same fbDidFailWithError, so native code
			// cannot tell them apart.
			AsyncFacebookRunner.RequestListener listener = new AsyncFacebookRunner.RequestListener() {
			 	@Override
				public void onComplete(final String result) {		
					((NativeGLView)((AWApplication) AWTools.getActivity()).getGlView()).queueEvent(new Runnable() {
				        public final void run() {
				    	    fbDidLoad(result);
				        }
				    });
				}
			
				@Override
				public void onFileNotFoundException() {
					((NativeGLView)((AWApplication) AWTools.getActivity()).getGlView()).queueEvent(new Runnable() {
				        public final void run() {
				        	fbDidFailWithError();
				        }
				    });
				}
			
				@Override
				public void onMalformedURLException() {
					((NativeGLView)((AWApplication) AWTools.getActivity()).getGlView()).queueEvent(new Runnable() {
				        public final void run() {
				        	fbDidFailWithError();
				        }
				    });
				}    	
				@Override
				public void onFacebookError() {
					((NativeGLView)((AWApplication) AWTools.getActivity()).getGlView()).queueEvent(new Runnable() {
				        public final void run() {
				        	fbDidFailWithError();
				        }
				    });
				}
	
				@Override
				public void onIOException() {
					((NativeGLView)((AWApplication) AWTools.getActivity()).getGlView()).queueEvent(new Runnable() {
				        public final void run() {
				        	fbDidFailWithError();
				        }
				    });
				}
			};
			// Asks for the current user with no parameters; the runner answers off the calling
			// thread, which is why each result is queued onto the GL view.
			runner.request("me", new Bundle(), "GET", listener);
    	}
    }
}
