package com.drarolix.ctl.util;

/**
 * The last battery level that reached AWTools.
 */
final class BatteryInfo
{
	/**
	 * A byte is enough, since a percentage from 0 to 100 fits in it.
	 */
	byte level;
}
