/*
 * Runs GGActivity and the TestGame activity under Robolectric and checks, through the GGLib calls
 * that ShadowGGLib records, that init comes first with the device facts, renderer and lifecycle
 * callbacks reach the engine, touches split per pointer, and sounds follow activity pause and
 * resume. It also checks the quit dialog, the activity indicator from the main and a worker
 * thread, and values read from the manifest and string resources.
 */
package com.talnera.ggengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class GGActivityTest {
	@Before
	public void setUp() {
		TestGame.reset();
	}

	/**
	 * Reduces the recorded calls to their names so a whole sequence can be compared at once.
	 */
	private static List<String> names() {
		List<String> names = new ArrayList<>();
		for (ShadowGGLib.Call call : ShadowGGLib.calls()) names.add(call.name);
		return names;
	}

	@Test
	public void launchInitsTheEngineFirstAndForwardsTheRenderer() throws Exception {
		GGActivity activity = Robolectric.buildActivity(GGActivity.class).setup().get();
		assertEquals("google", GGActivity.storeType);
		assertSame(activity.view, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));

		Host.await("start");
		ShadowGGLib.Call init = ShadowGGLib.calls().get(0);
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		// The expected init arguments follow GGView's order: assets, source dir, OBB path, width,
		// height, rotation 0, language, country, model, external storage path.
		assertEquals(Arrays.asList(activity.getApplication().getAssets(), activity.getApplicationInfo().sourceDir,
				null /* Robolectric has no OBB directory */, metrics.widthPixels, metrics.heightPixels, 0, "en", "US",
				"robolectric", Environment.getExternalStorageDirectory().getAbsolutePath()), init.args);
		// start follows init directly, with no other engine call between them.
		assertEquals("start", ShadowGGLib.calls().get(1).name);

		activity.view.onSurfaceCreated(null, null);
		activity.view.onSurfaceChanged(null, 640, 480);
		activity.view.onDrawFrame(null);
		assertEquals("[onSurfaceCreated(), onSurfaceChanged(640, 480, 0), update()]",
				ShadowGGLib.calls().subList(ShadowGGLib.calls().size() - 3, ShadowGGLib.calls().size()).toString());
	}

	@Test
	public void initTakesTheGamesSizeOverrides() throws Exception {
		TestGame.width = 1024;
		TestGame.height = 768;
		Robolectric.buildActivity(TestGame.class).setup();
		// Arguments 3 and 4 of init are width and height, so the game's 1024 and 768 replace the
		// display metrics.
		assertEquals(Arrays.asList(1024, 768), Host.await("init").args.subList(3, 5));
	}

	@Test
	public void lifecycleReachesTheEngineAndPausesSounds() throws Exception {
		ActivityController<GGActivity> controller = Robolectric.buildActivity(GGActivity.class).setup();
		// theme.ogg lasts 60000 ms and hit.ogg 500 ms, both ready without delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/theme.ogg"), new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/hit.ogg"), new ShadowMediaPlayer.MediaInfo(500, 0));
		int theme = GGAudio.Create("/sdcard/theme.ogg");
		GGAudio.Play(theme);
		// Not played yet, paused by the game, and finished before the activity pauses.
		int unplayed = GGAudio.Create("/sdcard/theme.ogg");
		int paused = GGAudio.Create("/sdcard/theme.ogg");
		GGAudio.Play(paused);
		GGAudio.SetPause(paused, true);
		int finished = GGAudio.Create("/sdcard/hit.ogg");
		GGAudio.Play(finished);

		// theme plays 1 s, holds at 1.0 s through 1 s of paused time, then reaches 2.0 s after 1 s
		// more; hit.ogg ends within the first second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		controller.pause();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(1.0f, GGAudio.GetPosition(theme), 0.01f);
		controller.resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(2.0f, GGAudio.GetPosition(theme), 0.01f);
		assertEquals(0.0f, GGAudio.GetPosition(unplayed), 0.01f);
		assertEquals(0.0f, GGAudio.GetPosition(paused), 0.01f);
		assertTrue(GGAudio.IsFinished(finished));
		controller.pause().stop();
		Host.destroy(controller);
		Host.await("shutdown");
		// init, start and resume come from setup, mediaCompleteCallback from hit.ogg ending, then
		// the test's pause, resume, pause and stop, and shutdown from destroy.
		assertEquals(Arrays.asList("init", "start", "resume", "mediaCompleteCallback", "pause", "resume", "pause", "stop", "shutdown"), names());
	}

	@Test
	public void eachPointerOfATouchReachesTheEngineWithItsOwnAction() throws Exception {
		GGActivity activity = Robolectric.buildActivity(GGActivity.class).setup().get();
		int[] ids = { 4, 9, 2 };
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[3];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[3];
		for (int i = 0; i < 3; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = ids[i];
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = 10 * i;
			coords[i].y = 20 * i;
		}
		// Finger 2 is added at index 2, then finger 9 lifts at index 1.
		int down = MotionEvent.ACTION_POINTER_DOWN | 2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		int up = MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		activity.view.dispatchTouchEvent(MotionEvent.obtain(100, 150, down, 3, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		activity.view.dispatchTouchEvent(MotionEvent.obtain(100, 160, up, 3, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));

		Host.settle(activity.view);
		List<ShadowGGLib.Call> calls = ShadowGGLib.calls();
		// Times are the event times 150 and 160, not the down time. In the first event the pointer
		// at index 2, id 2 at (20, 40), gets ACTION_POINTER_DOWN (5) and the others ACTION_MOVE
		// (2); in the second, index 1, id 9, gets ACTION_POINTER_UP (6).
		assertEquals("[touchEvent(150, 2, 0.0, 0.0, 4), touchEvent(150, 2, 10.0, 20.0, 9), touchEvent(150, 5, 20.0, 40.0, 2), "
				+ "touchEvent(160, 2, 0.0, 0.0, 4), touchEvent(160, 6, 10.0, 20.0, 9), touchEvent(160, 2, 20.0, 40.0, 2)]",
				calls.subList(calls.size() - 6, calls.size()).toString());
	}

	@Test
	public void backKeyReachesTheEngineAndTheActivityStays() throws Exception {
		GGActivity activity = Robolectric.buildActivity(GGActivity.class).setup().get();
		// Back goes to the engine as backButton instead of finishing the activity.
		activity.onBackPressed();
		Host.await("backButton");
		assertFalse(activity.isFinishing());
	}

	@Test
	public void quitDialogFinishesOnlyOnYes() {
		// Builds a fresh activity for each button so one answer does not affect the other.
		for (int button : new int[] { DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE }) {
			GGActivity activity = Robolectric.buildActivity(GGActivity.class).setup().get();
			GGActivity.quitApp();
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Quit", shadowOf(dialog).getTitle());
			assertEquals("Do you want to quit the game?", shadowOf(dialog).getMessage());
			assertEquals(button == DialogInterface.BUTTON_POSITIVE ? "Yes" : "No", dialog.getButton(button).getText());
			dialog.getButton(button).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(button == DialogInterface.BUTTON_POSITIVE, activity.isFinishing());
		}
	}

	@Test
	public void activityIndicatorShowsPleaseWaitThenHides() throws Exception {
		Robolectric.buildActivity(GGActivity.class).setup();
		GGActivity.showActivityIndicator(true);
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ProgressDialog && dialog.isShowing());
		assertEquals("Please wait…", shadowOf((ProgressDialog) dialog).getMessage());

		GGActivity.showActivityIndicator(false);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());

		// A show then hide from a worker thread leaves the indicator hidden once the main looper
		// has run.
		Thread worker = new Thread(() -> {
			GGActivity.showActivityIndicator(true);
			GGActivity.showActivityIndicator(false);
		});
		worker.start();
		worker.join();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void appFactsComeFromTheManifestAndStrings() {
		GGActivity activity = Robolectric.buildActivity(GGActivity.class).setup().get();
		assertEquals(1, activity.getVersionCode());
		assertEquals("1.0", activity.getVersionName());
		assertEquals(1, activity.getAPKExpansionVersionCode());
		assertEquals("GGEngine", GGActivity.getStringResource(activity, "app_name"));
		// An unknown string name and a null context both give null instead of throwing.
		assertNull(GGActivity.getStringResource(activity, "no_such_string"));
		assertNull(GGActivity.getStringResource(null, "app_name"));
	}
}
