/*
 * Android's part in a run, which a device would do by itself: it runs the main looper until an
 * engine call arrives, and keeps the JVM that Robolectric runs in alive when the activity ends
 * the process in onDestroy.
 */
package com.talnera.ggengine;

import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLSurfaceView;
import android.os.Looper;

import java.security.Permission;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.android.controller.ActivityController;

public class Host {
	/** Runs the main looper until done holds; false after 5 seconds. */
	public static boolean until(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return true;
			Thread.sleep(10);
		}
		return false;
	}

	/** Runs the main looper until the engine receives a call of this name; null after 5 seconds. */
	public static ShadowGGLib.Call await(String name) throws InterruptedException {
		until(() -> find(name) != null);
		return find(name);
	}

	private static ShadowGGLib.Call find(String name) {
		for (ShadowGGLib.Call call : ShadowGGLib.calls()) {
			if (call.name.equals(name)) return call;
		}
		return null;
	}

	/** Runs the main looper, then waits for the GL thread to run what is queued for it so far. */
	public static void settle(GLSurfaceView view) throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		CountDownLatch queued = new CountDownLatch(1);
		view.queueEvent(queued::countDown);
		if (!queued.await(5, TimeUnit.SECONDS)) throw new AssertionError("The GL thread did not run its queue");
	}

	/** Destroys the activity with its System.exit refused. */
	@SuppressWarnings("removal")
	public static void destroy(ActivityController<?> controller) {
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit(" + status + ") refused");
			}
		});
		try {
			controller.destroy();
		} catch (SecurityException e) {
			// The activity has been destroyed; only the process stays.
		} finally {
			System.setSecurityManager(null);
		}
	}
}
