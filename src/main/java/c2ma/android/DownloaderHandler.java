/*
 * Runs on the main looper, so every state change, progress update and finish that the worker
 * threads report reaches the UI thread in the order sent. Codes outside the seven cases are
 * dropped with no effect.
 */
package c2ma.android;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.drarolix.ctl.util.AWTools;

// receives the download and wifi threads' messages on the main thread, code in msg.arg1
final class DownloaderHandler extends Handler
{
	Downloader downloader;
	
	DownloaderHandler(Downloader downloader)
	{
		super(Looper.getMainLooper());
		this.downloader = downloader;
	}
	
	@Override
	public void handleMessage(Message msg)
	{
		switch (msg.arg1)
		{
			case Downloader.MSG_START:
				downloader.setState(Downloader.STATE_CHECK_STORAGE_ON_APP_START);
				break;
				
			case Downloader.MSG_DOWNLOAD_PROGRESS:
				// arg2 carries the progress value, and the dialog is set to it directly rather
				// than having it added.
				downloader.progressDialog.setProgress(msg.arg2);
				break;
				
			case Downloader.MSG_DOWNLOAD_COMPLETE:
				downloader.finishDownloaded();
				break;
				
			case Downloader.MSG_DOWNLOAD_FAILED:
				downloader.setState(Downloader.STATE_DOWNLOAD_ERROR);
				break;
				
			case Downloader.MSG_WIFI_CONNECTED:
				downloader.setState(Downloader.STATE_SHOW_WELCOME_DIALOG);
				break;
				
			case Downloader.MSG_WIFI_NOT_CONNECTED:
				downloader.setState(Downloader.STATE_SHOW_NO_WIFI_DIALOG);
				break;
				
			case Downloader.MSG_DOWNLOAD_CANCELLED:
				AWTools.log(1, "download cancelled");
				break;
		}
	}
}
