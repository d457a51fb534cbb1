/*
 * Stand-in for libgame, the native C++ engine that is not part of this repository. It is a
 * Robolectric shadow of GGLib: it replaces the library load and records each native call with
 * its arguments, in order, for runs and tests to read. It computes nothing.
 */
package com.talnera.ggengine;

import android.content.res.AssetManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GGLib.class)
public class ShadowGGLib {
	/** One native call: its name and its arguments. */
	public static class Call {
		public final String name;
		public final List<Object> args;

		Call(String name, Object... args) {
			this.name = name;
			this.args = Arrays.asList(args);
		}

		@Override
		public String toString() {
			StringBuilder text = new StringBuilder(name).append('(');
			for (int i = 0; i < args.size(); i++) {
				Object arg = args.get(i);
				text.append(i == 0 ? "" : ", ").append(arg instanceof byte[] ? new String((byte[]) arg) : arg);
			}
			return text.append(')').toString();
		}
	}

	private static final List<Call> calls = new ArrayList<>();

	private static void record(String name, Object... args) {
		synchronized (calls) {
			calls.add(new Call(name, args));
		}
	}

	/** A copy of the calls received so far, oldest first. */
	public static List<Call> calls() {
		synchronized (calls) {
			return new ArrayList<>(calls);
		}
	}

	public static void clear() {
		synchronized (calls) {
			calls.clear();
		}
	}

	/**
	 * Robolectric runs this empty body in place of GGLib's own static initializer, so none of that
	 * initializer's code runs under this shadow.
	 */
	@Implementation
	protected static void __staticInitializer__() {
		// No native library to load.
	}

	@Implementation
	protected static void init(AssetManager assets, String apkPath, String obbPath, int width, int height, int rotation,
			String sysLang, String sysCountry, String deviceModel, String externalPath) {
		record("init", assets, apkPath, obbPath, width, height, rotation, sysLang, sysCountry, deviceModel, externalPath);
	}

	@Implementation protected static void start() { record("start"); }
	@Implementation protected static void stop() { record("stop"); }
	@Implementation protected static void pause() { record("pause"); }
	@Implementation protected static void resume() { record("resume"); }
	@Implementation protected static void update() { record("update"); }
	@Implementation protected static void shutdown() { record("shutdown"); }
	@Implementation protected static void backButton() { record("backButton"); }

	@Implementation
	protected static void touchEvent(long time, int action, float x, float y, int id) {
		record("touchEvent", time, action, x, y, id);
	}

	@Implementation protected static void onSurfaceCreated() { record("onSurfaceCreated"); }

	@Implementation
	protected static void onSurfaceChanged(int width, int height, int worldRotation) {
		record("onSurfaceChanged", width, height, worldRotation);
	}

	@Implementation protected static void addResourcePath(String path) { record("addResourcePath", path); }
	@Implementation protected static void setZipResourcePath(String zip) { record("setZipResourcePath", zip); }
	@Implementation protected static void tapjoyEarnedPoints(int points) { record("tapjoyEarnedPoints", points); }

	@Implementation
	protected static void tapjoyUpdatePoints(String currencyName, int pointTotal) {
		record("tapjoyUpdatePoints", currencyName, pointTotal);
	}

	@Implementation protected static void mediaCompleteCallback(int sourceHandle) { record("mediaCompleteCallback", sourceHandle); }

	@Implementation
	protected static void achievementDataUpdate(String achievementName, float percentComplete) {
		record("achievementDataUpdate", achievementName, percentComplete);
	}

	@Implementation
	protected static void httpCompleteCallback(String url, byte[] response, int code, String message) {
		record("httpCompleteCallback", url, response, code, message);
	}

	@Implementation protected static void onStoreSetup() { record("onStoreSetup"); }

	@Implementation
	protected static void onStorePurchaseResponse(int code, String id) {
		record("onStorePurchaseResponse", code, id);
	}

	@Implementation
	protected static void onStoreItemResponse(String id, String title, String desc, String price, float floatValue,
			String currencySym) {
		record("onStoreItemResponse", id, title, desc, price, floatValue, currencySym);
	}

	@Implementation protected static void gameCenterSignInSuccess() { record("gameCenterSignInSuccess"); }
	@Implementation protected static void gameCenterSignInFail() { record("gameCenterSignInFail"); }
}
