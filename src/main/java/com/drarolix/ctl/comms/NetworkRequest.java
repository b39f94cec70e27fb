package com.drarolix.ctl.comms;

/**
 * Command or status record passed between the callers and the network thread.
 */
public final class NetworkRequest
{
	public int command;
	public String data;
	/**
	 * Only 2 means busy; commands that change state accept 1 or 3 and are ignored otherwise.
	 */
	public int status;	// 0 = idle | 1 = done | 2 = running | 3 = error
	public int offset;
}
