/*
 * Robolectric tests that run the Downloader activity against a local HTTP server and answer its
 * dialogs by their message text. They check the result action, the files and index file under the
 * app's external files directory, and the progress total. They also cover the no-card,
 * missing-file and no-wifi paths.
 */
package c2ma.android;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.os.Environment;

import com.drarolix.ctl.GameHost;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest
{
	/**
	 * Fixed seeds give both payloads the same bytes on every run, and the file checks compare
	 * against them byte for byte.
	 */
	private static final byte[] A = new byte[3000], B = new byte[200000];
	private HttpServer server;

	@Before
	public void setUp() throws Exception
	{
		new Random(1).nextBytes(A);
		new Random(2).nextBytes(B);
		// Port 0 lets the system pick a free port, which start() reads back into the serverUrl
		// extra.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/data/", ex -> {
			String name = ex.getRequestURI().getPath();
			byte[] body = name.equals("/data/a.bin") ? A : name.equals("/data/b.bin") ? B : null;
			// Any other name gets a 404 with no body (length -1), and the missing-file test relies
			// on this for c.bin.
			ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		GameHost.launch();
	}

	@After
	public void tearDown()
	{
		server.stop(0);
		GameHost.finish();
	}

	@Test
	public void downloadsFilesUnderProgressThenARestartFinishesAtOnce() throws Exception
	{
		Downloader d = start("a.bin,b.bin", true);
		click("WELCOME", BUTTON_POSITIVE);
		GameHost.await(d::isFinishing);
		assertResult(d, "Downloaded");
		assertArrayEquals(A, Files.readAllBytes(file("a.bin").toPath()));
		assertArrayEquals(B, Files.readAllBytes(file("b.bin").toPath()));
		// Progress ends at the byte total, 3000 + 200000 = 203000, the same as the fullDataSize
		// extra.
		assertEquals(A.length + B.length, d.progressDialog.getProgress());
		// index.dat is read little-endian: the int at offset 0 must be 1, and the int at offset 8
		// must be the byte total.
		ByteBuffer index = ByteBuffer.wrap(Files.readAllBytes(file("index.dat").toPath())).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(1, index.getInt(0));
		assertEquals(A.length + B.length, index.getInt(8));

		// A second start with the files already present must finish as Downloaded straight away
		// and show no new dialog within 200 ms.
		Dialog last = ShadowDialog.getLatestDialog();
		Downloader again = start("a.bin,b.bin", true);
		assertResult(again, "Downloaded");
		GameHost.idle(200);
		assertSame(last, ShadowDialog.getLatestDialog());
	}

	@Test
	public void aMissingFileEndsAtTheErrorDialogWithoutGoingOn()
	{
		Downloader d = start("c.bin,a.bin", true);
		click("WELCOME", BUTTON_POSITIVE);
		dialog("NO_INTERNET_CONNECTION");
		assertFalse(d.isFinishing());
		// The 404 on c.bin, the first file, ends the run before a.bin is fetched, before any
		// progress dialog appears and before index.dat is written.
		assertFalse(d.progressDialog != null || file("a.bin").exists() || file("index.dat").exists());
	}

	@Test
	public void noCardRetriesThenWelcomeNoAndExitYesFinishWithExit()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Downloader d = start("a.bin", true);
		dialog("NO_CARD");
		// Mounting the card before pressing retry lets the flow move on to the welcome dialog.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		click("NO_CARD", BUTTON_POSITIVE);
		click("WELCOME", BUTTON_NEGATIVE);
		click("EXIT_APP", BUTTON_POSITIVE);
		GameHost.await(d::isFinishing);
		assertResult(d, "Exit");
		assertFalse(file("a.bin").exists());
	}

	@Test
	public void withoutWifiThe3GButtonDownloads() throws Exception
	{
		Downloader d = start("a.bin", false);
		click("WELCOME_NO_WIFI", BUTTON_POSITIVE);
		GameHost.await(d::isFinishing);
		assertResult(d, "Downloaded");
		assertArrayEquals(A, Files.readAllBytes(file("a.bin").toPath()));
	}

	private Downloader start(String files, boolean wifi)
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Downloader.class).putExtra("files", files)
			.putExtra("dataSize", "1").putExtra("fullDataSize", A.length + B.length).putExtra("serverPath", "data")
			.putExtra("serverUrl", "127.0.0.1:" + server.getAddress().getPort()).putExtra("indexFile", "/index.dat");
		// Each string extra holds its own key, so a dialog's message names the string it was built
		// from.
		for (String s : "YES,NO,RETRY,EXIT,3G,WIFI,WELCOME,WELCOME_NO_WIFI,NO_CARD,NO_INTERNET_CONNECTION,EXIT_APP,DOWNLOAD_TITLE".split(","))
			intent.putExtra("STR_" + s, s);
		Downloader d = Robolectric.buildActivity(Downloader.class, intent).setup().get();
		// With wifi false the network shows as disconnected, and the flow offers WELCOME_NO_WIFI
		// instead of WELCOME.
		shadowOf((ConnectivityManager) d.getSystemService(Activity.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
			ShadowNetworkInfo.newInstance(wifi ? DetailedState.CONNECTED : DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, wifi));
		return d;
	}

	private static File file(String name)
	{
		return new File(Environment.getExternalStorageDirectory(), "Android/data/" + RuntimeEnvironment.getApplication().getPackageName() + "/files/" + name);
	}

	/**
	 * Waits until the newest alert dialog is showing with exactly this message, then returns it.
	 * An older or hidden dialog with the same text does not count.
	 */
	private static AlertDialog dialog(String message)
	{
		GameHost.await(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage()));
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(String message, int button)
	{
		dialog(message).getButton(button).performClick();
	}

	/**
	 * Every finishing path uses RESULT_OK, and the outcome travels in the result intent's action.
	 */
	private static void assertResult(Downloader d, String action)
	{
		assertTrue(d.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
		assertEquals(action, shadowOf(d).getResultIntent().getAction());
	}
}
