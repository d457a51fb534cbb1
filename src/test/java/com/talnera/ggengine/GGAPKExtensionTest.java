/*
 * Checks how a game that needs an expansion file gets it to the engine. A file already present is
 * passed as a zip path, or, with external storage mounted and zips turned off, as a mount path. A
 * missing file starts the downloader service and a progress dialog driven by downloader messages.
 * Also covered: the failure alert, finishing after a cancelled download, and the alert when a
 * completed download still leaves no file.
 */
package com.talnera.ggengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.os.Environment;
import android.os.Looper;

import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.PlayDownloads;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GGAPKExtensionTest {
	private Application app;
	private File obb;

	@Before
	public void setUp() {
		// TestGame keeps static settings, so each test resets them before turning on the expansion
		// and its size.
		TestGame.reset();
		TestGame.expansion = true;
		TestGame.expansionSize = 4;
		app = RuntimeEnvironment.getApplication();
		obb = new File(Helpers.generateSaveFileName(app, "main.1.com.talnera.ggengine.obb"));
	}

	/**
	 * Creates the expansion file at the path the downloader helpers compute, making the parent
	 * directories first.
	 */
	private void deliver() throws IOException {
		obb.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(obb)) {
			out.write(new byte[] { 'P', 'K', 3, 4 });
		}
	}

	/** Runs the main looper until the dialog's worker thread has posted it. */
	private static <T> T latest(Class<T> type) throws InterruptedException {
		assertTrue(Host.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().getClass() == type));
		return type.cast(ShadowDialog.getLatestDialog());
	}

	@Test
	public void deliveredFileIsHandedToTheEngineAsAZip() throws Exception {
		deliver();
		Robolectric.buildActivity(TestGame.class).setup();
		assertEquals(obb.getPath(), Host.await("setZipResourcePath").args.get(0));
		// No service start is recorded, so the downloader is skipped when the file is already
		// there.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void deliveredFileIsMountedAndItsMountPathHandedToTheEngine() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TestGame.useZip = false;
		deliver();
		Robolectric.buildActivity(TestGame.class).setup();
		// The engine gets a path under /mnt/obb plus the file name instead of the file's own path.
		assertEquals("/mnt/obb/" + obb.getName(), Host.await("addResourcePath").args.get(0));
	}

	@Test
	public void missingFileIsDownloadedWithProgressThenHandedOn() throws Exception {
		PlayDownloads downloads = new PlayDownloads(app, TestGame.Downloader.class);
		ActivityController<TestGame> controller = Robolectric.buildActivity(TestGame.class).setup();
		assertEquals(TestGame.Downloader.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		ProgressDialog dialog = latest(ProgressDialog.class);
		assertEquals("Downloading game data", shadowOf(dialog).getTitle());
		// The download is allowed over cellular networks.
		assertEquals(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR, downloads.flags);

		downloads.sendState(IDownloaderClient.STATE_DOWNLOADING);
		// Sends 256000 total and 64000 done; the dialog is expected to show 1000 and 250, each
		// sent count divided by 256, once the looper has delivered them.
		downloads.sendProgress(256 * 1000, 256 * 250);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isIndeterminate());
		assertEquals(1000, dialog.getMax());
		assertEquals(250, dialog.getProgress());

		deliver();
		downloads.sendState(IDownloaderClient.STATE_COMPLETED);
		assertEquals(obb.getPath(), Host.await("setZipResourcePath").args.get(0));
		assertFalse(dialog.isShowing());

		controller.pause().stop();
		// Stopping the activity unbinds exactly one service connection.
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}

	@Test
	public void failedDownloadShowsTheErrorAlertAndCancelledOneFinishes() throws Exception {
		PlayDownloads downloads = new PlayDownloads(app, TestGame.Downloader.class);
		TestGame game = Robolectric.buildActivity(TestGame.class).setup().get();
		latest(ProgressDialog.class);
		downloads.sendState(IDownloaderClient.STATE_FAILED);
		AlertDialog alert = latest(AlertDialog.class);
		assertEquals("Download failed", shadowOf(alert).getTitle());
		assertEquals("Failed to download assets. Please make sure your wifi is connected and restart.", shadowOf(alert).getMessage());
		// A failure alone shows the alert but leaves the activity running; the cancelled state
		// after it finishes the activity once the looper has run.
		assertFalse(game.isFinishing());

		downloads.sendState(IDownloaderClient.STATE_FAILED_CANCELED);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(game.isFinishing());
	}

	@Test
	public void fileStillMissingAfterTheCheckShowsTheExpansionAlert() throws Exception {
		PlayDownloads downloads = new PlayDownloads(app, TestGame.Downloader.class);
		Robolectric.buildActivity(TestGame.class).setup();
		latest(ProgressDialog.class);
		// Completion is reported with no file delivered, so the alert about missing game data
		// appears instead of an engine call.
		downloads.sendState(IDownloaderClient.STATE_COMPLETED);
		AlertDialog alert = latest(AlertDialog.class);
		assertEquals("The game data could not be found. Please check your connection and restart the game.",
				shadowOf(alert).getMessage());
	}
}
