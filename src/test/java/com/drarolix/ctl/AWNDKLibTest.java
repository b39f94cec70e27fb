package com.drarolix.ctl;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AWNDKLibTest
{
	@After
	public void tearDown()
	{
		AWNDKLib.useExternalStorage = false;
		GameHost.finish();
	}

	@Test
	public void storagePathsForTheEngine()
	{
		AWApplication app = GameHost.launch();
		String data = app.getFilesDir().getAbsolutePath();
		assertEquals(data, AWNDKLib.getDataPath());
		assertEquals(app.getCacheDir().getAbsolutePath(), AWNDKLib.getCachePath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertEquals(data, AWNDKLib.getExternalDataPath());
		AWNDKLib.useExternalStorage = true;
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.c2m365.boardgames2/files",
			AWNDKLib.getExternalDataPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertEquals(data, AWNDKLib.getExternalDataPath());
	}
}
