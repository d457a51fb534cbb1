package com.talnera.ggengine;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts GGActivity as Android would, takes it through its lifecycle and prints each call the
 * engine stand-in receives. There is no GL surface here, so the renderer is called as the GL
 * thread would call it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {
	@Test
	public void start() throws Exception {
		ActivityController<GGActivity> controller = Robolectric.buildActivity(GGActivity.class).setup();
		GGView view = controller.get().view;

		view.onSurfaceCreated(null, null);
		view.onSurfaceChanged(null, 320, 470);
		view.onDrawFrame(null);

		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 200, 0));
		controller.get().onBackPressed();

		controller.pause().stop();
		Host.destroy(controller);
		Host.await("shutdown");

		for (ShadowGGLib.Call call : ShadowGGLib.calls()) {
			System.out.println("engine: " + call);
		}
	}
}
