/*
 * Accepts any name containing ".save" anywhere, for example "a.save.bak".
 */
package com.drarolix.ctl;

import java.io.File;
import java.io.FilenameFilter;

final class SaveFileFilter implements FilenameFilter
{
	@Override
	public final boolean accept(File dir, String name)
	{
		return name.contains( ".save" );
	}
}
