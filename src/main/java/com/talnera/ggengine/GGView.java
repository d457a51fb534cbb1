package com.talnera.ggengine;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The GL view the engine draws into. It is its own renderer, and every engine call it makes runs
 * on the GL thread; GGLib.init is queued first, so it reaches the engine before any other call.
 */
public class GGView extends GLSurfaceView implements GLSurfaceView.Renderer
{
	private static final String TAG = "GGView";

	private GGActivity mainActivity = null;

	public GGView(Context ctx, GGActivity activity)
	{
		super(ctx);
		GGLog.Verbose(TAG, "Constructing");

		mainActivity = activity;
		setRenderer(this);

		DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
		final int width = (activity.widthOverride() != -1) ? activity.widthOverride() : metrics.widthPixels;
		final int height = (activity.heightOverride() != -1) ? activity.heightOverride() : metrics.heightPixels;
		final int rotation = getDisplayRotation();
		final Context appContext = ctx;
		final File obbDir = ctx.getObbDir();

		queueEvent(new Runnable() {
			@Override
			public void run() {
				GGLib.init(appContext.getAssets(),
						appContext.getApplicationInfo().sourceDir,
						(obbDir != null) ? obbDir.getAbsolutePath() : null,
						width,
						height,
						rotation,
						Locale.getDefault().getLanguage(),
						Locale.getDefault().getCountry(),
						Build.MODEL,
						Environment.getExternalStorageDirectory().getAbsolutePath());
			}
		});
	}

	private int getDisplayRotation()
	{
		return mainActivity.getWindowManager().getDefaultDisplay().getRotation();
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		GGLib.onSurfaceCreated();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		GGLib.onSurfaceChanged(width, height, getDisplayRotation());
	}

	@Override
	public void onDrawFrame(GL10 gl)
	{
		GGLib.update();
	}

	/**
	 * Each pointer of the event reaches the engine with the event's time and its own action: a pointer
	 * going down or up among others carries that action, and the others move.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		final long time = event.getEventTime();
		final int action = event.getActionMasked();

		for (int i = 0; i < event.getPointerCount(); i++) {
			final float x = event.getX(i);
			final float y = event.getY(i);
			final int id = event.getPointerId(i);
			final int pointerAction = (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP)
					&& i != event.getActionIndex() ? MotionEvent.ACTION_MOVE : action;

			queueEvent(new Runnable() {
				@Override
				public void run() {
					GGLib.touchEvent(time, pointerAction, x, y, id);
				}
			});
		}
		return true;
	}

	public void onStart()
	{
		queueEvent(new Runnable() {
			@Override
			public void run() {
				GGLib.start();
			}
		});
	}

	public void onStop()
	{
		queueEvent(new Runnable() {
			@Override
			public void run() {
				GGLib.stop();
			}
		});
	}

	/**
	 * The engine pauses before the GL thread does.
	 */
	@Override
	public void onPause()
	{
		queueEvent(new Runnable() {
			@Override
			public void run() {
				GGLib.pause();
			}
		});
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		queueEvent(new Runnable() {
			@Override
			public void run() {
				GGLib.resume();
			}
		});
	}

	/**
	 * Waits for the engine to shut down, since the activity ends the process right after this.
	 */
	public void onDestroy()
	{
		final CountDownLatch done = new CountDownLatch(1);
		queueEvent(new Runnable() {
			@Override
			public void run() {
				GGLib.shutdown();
				done.countDown();
			}
		});
		try {
			done.await(1, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			GGLog.Warning(TAG, "Interrupted waiting for shutdown");
		}
	}

	public void onBackPressed()
	{
		queueEvent(new Runnable() {
			@Override
			public void run() {
				GGLib.backButton();
			}
		});
	}
}
