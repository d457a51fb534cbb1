/*
 * Tests the Flurry and Tapjoy bridges against fake SDK classes whose static fields record what
 * they were given: FlurryAgent holds the API key, session flag, and logged and ended events, and
 * TapjoyConnect.instance holds the connection. setUp clears these statics and turns on all logging
 * so Tapjoy outcomes can be read under the GGTapjoy tag; tearDown restores the usual level. The
 * Tapjoy ID and secret are set on TestGame before its activity is built, because the activity
 * lifecycle starts the SDK. Engine calls are read from ShadowGGLib, polled with Host.until until
 * enough have arrived.
 */
package com.talnera.ggengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import com.flurry.android.FlurryAgent;
import com.tapjoy.TapjoyConnect;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GGFlurryTapjoyTest {
	@Before
	public void setUp() {
		TestGame.reset();
		FlurryAgent.apiKey = null;
		FlurryAgent.sessionOpen = false;
		FlurryAgent.events.clear();
		FlurryAgent.endedEvents.clear();
		TapjoyConnect.instance = null;
		// Info-level messages such as "Tapjoy connect succeeded!" are only recorded with every log
		// level on.
		GGLog.logLevel = GGLog.kLogAll;
	}

	@After
	public void tearDown() {
		GGLog.logLevel = GGLog.kLogError | GGLog.kLogWarning;
	}

	private static ActivityController<TestGame> tapjoyGame() {
		TestGame.tapjoyAppID = "app-id";
		TestGame.tapjoySecretKey = "secret";
		return Robolectric.buildActivity(TestGame.class);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<String> awaitCalls(String name, int count) throws InterruptedException {
		List<String> found = new ArrayList<>();
		Host.until(() -> {
			// The list is rebuilt on every poll so calls seen by an earlier attempt are not
			// counted twice.
			found.clear();
			for (ShadowGGLib.Call call : ShadowGGLib.calls()) if (call.name.equals(name)) found.add(call.toString());
			return found.size() >= count;
		});
		return found;
	}

	private static boolean logged(String text) {
		return ShadowLog.getLogsForTag("GGTapjoy").stream().anyMatch(item -> item.msg.equals(text));
	}

	@Test
	public void emptyIdsLeaveFlurryAndTapjoyOff() {
		// Each pair leaves one Tapjoy value empty; in both cases neither bridge object nor either
		// SDK static is created.
		for (String[] ids : new String[][] { { "app-id", "" }, { "", "secret" } }) {
			TestGame.tapjoyAppID = ids[0];
			TestGame.tapjoySecretKey = ids[1];
			TestGame game = Robolectric.buildActivity(TestGame.class).setup().get();
			assertNull(game.flurry);
			assertNull(game.tapjoy);
			assertNull(FlurryAgent.apiKey);
			assertNull(TapjoyConnect.instance);
		}
	}

	@Test
	public void flurrySessionFollowsStartAndStop() {
		TestGame.flurryID = "FLURRY-ID";
		ActivityController<TestGame> controller = Robolectric.buildActivity(TestGame.class).setup();
		assertEquals("FLURRY-ID", FlurryAgent.apiKey);
		assertTrue(FlurryAgent.sessionOpen);
		// Pausing alone is not enough here; stopping the activity closes the Flurry session.
		controller.pause().stop();
		assertEquals(false, FlurryAgent.sessionOpen);
	}

	@Test
	public void flurryEventsUseTheRightFormAndTimedEventsEnd() {
		TestGame.flurryID = "FLURRY-ID";
		Robolectric.buildActivity(TestGame.class).setup();
		GGFlurry.logEvent("menu", null, null, false);
		GGFlurry.logEvent("round", null, null, true);
		GGFlurry.logEvent("level", new String[] { "world", "score" }, new String[] { "2", "90" }, false);
		GGFlurry.logEvent("boss", new String[] { "world" }, new String[] { "3" }, true);
		GGFlurry.endTimedEvent("round", null, null);
		GGFlurry.endTimedEvent("boss", new String[] { "won" }, new String[] { "yes" });
		List<String> events = new ArrayList<>();
		// Each event is flattened to name, params and timed flag, so one string comparison checks
		// form and order together.
		for (FlurryAgent.Event e : FlurryAgent.events) events.add(e.name + e.params + e.timed);
		for (FlurryAgent.Event e : FlurryAgent.endedEvents) events.add("end " + e.name + e.params);
		assertEquals("[menunullfalse, roundnulltrue, level{score=90, world=2}false, boss{world=3}true, "
				+ "end roundnull, end boss{won=yes}]", events.toString());
		assertEquals(1, GGFlurry.getAgentVersion());
	}

	@Test
	public void flurryParamsNeedBothArraysAndPairByIndex() {
		// Values without keys give null params, two empty arrays give an empty map, and uneven
		// arrays pair by index up to the shorter one: k=1 is then overwritten by k=2, and "3" has
		// no key and is dropped.
		GGFlurry.logEvent("a", null, new String[] { "x" }, false);
		GGFlurry.logEvent("b", new String[0], new String[0], true);
		GGFlurry.logEvent("c", new String[] { "k", "k" }, new String[] { "1", "2", "3" }, false);
		assertNull(FlurryAgent.events.get(0).params);
		assertEquals(Map.of(), FlurryAgent.events.get(1).params);
		assertEquals(Map.of("k", "2"), FlurryAgent.events.get(2).params);
	}

	@Test
	public void tapjoyConnectsAndAwardedPointsReachTheEngine() throws Exception {
		tapjoyGame().setup();
		assertTrue(logged("Tapjoy connect succeeded!"));
		// Points awarded by the SDK reach the engine as a single tapjoyEarnedPoints call carrying
		// the amount, 25 here.
		TapjoyConnect.instance.awardTapPoints(25);
		assertEquals(List.of(25), Host.await("tapjoyEarnedPoints").args);
	}

	@Test
	public void balanceReachesTheEngineOnStartAndResumeAndPauseReachesTheSdk() throws Exception {
		// Only create runs, so the fake connection's currency and balance can be set before start
		// reads them.
		ActivityController<TestGame> controller = tapjoyGame().create();
		TapjoyConnect.instance.currencyName = "Gems";
		TapjoyConnect.instance.points = 5;
		controller.start();
		assertEquals("[tapjoyUpdatePoints(Gems, 5)]", awaitCalls("tapjoyUpdatePoints", 1).toString());
		TapjoyConnect.instance.points = 8;
		// Resuming reports the balance again, now 8, after the 5 sent at start.
		controller.postCreate(null).resume();
		assertEquals("[tapjoyUpdatePoints(Gems, 5), tapjoyUpdatePoints(Gems, 8)]",
				awaitCalls("tapjoyUpdatePoints", 2).toString());
		controller.pause();
		assertTrue(TapjoyConnect.instance.paused);
		controller.resume();
		assertEquals(false, TapjoyConnect.instance.paused);
	}

	@Test
	public void offersFullScreenAdAndIapEventReachTheSdk() {
		tapjoyGame().setup();
		GGTapjoy.showOffers();
		assertTrue(logged("Tapjoy offers succeeded"));
		GGTapjoy.showFullScreenAd();
		assertEquals(1, TapjoyConnect.instance.fullScreenAdsShown);
		GGTapjoy.sendIAPEvent("sword", 0.99f, 2, "USD");
		TapjoyConnect.IAPEvent iap = TapjoyConnect.instance.iapEvents.get(0);
		assertEquals("sword 0.99 2 USD", iap.name + " " + iap.price + " " + iap.quantity + " " + iap.currencyCode);
	}

	@Test
	public void bannerSizesMapWithUnknownFallingBackTo320x50() {
		tapjoyGame().setup();
		// Size 1 maps to 640x100 and 2 to 768x90, while 0 and the unknown 7 both fall back to
		// 320x50.
		int[] sizes = { 1, 7, 2, 0 };
		String[] expected = { "640x100", "320x50", "768x90", "320x50" };
		for (int i = 0; i < sizes.length; i++) {
			GGTapjoy.setBannerAdSize(sizes[i]);
			assertEquals(expected[i], TapjoyConnect.instance.bannerSize);
		}
	}

	/** Runs the engine's calls on the GL thread, as the engine makes them, then the main looper. */
	private static void fromGlThread(TestGame game, Runnable calls) throws InterruptedException {
		game.view.queueEvent(calls);
		// The GL thread's queue is drained first, so work it posts to the main thread is in place
		// before idle runs it.
		Host.settle(game.view);
		idle();
	}

	@Test
	@Config(qualifiers = "w480dp-h800dp")
	public void oneBannerAskedForFromTheGlThreadShowsOverTheGlViewScaledToFitAndHides() throws Exception {
		TestGame game = tapjoyGame().setup().get();
		idle();
		ViewGroup content = game.findViewById(android.R.id.content);
		// The content view holds the GL view first and the ad container second, so banners draw
		// over the game.
		ViewGroup ads = (ViewGroup) content.getChildAt(1);
		assertSame(game.view, content.getChildAt(0));
		assertEquals(480, ads.getMeasuredWidth());

		fromGlThread(game, () -> {
			GGTapjoy.setBannerAdSize(1);
			GGTapjoy.displayBannerAd();
			GGTapjoy.displayBannerAd();
		});
		assertTrue(TapjoyConnect.instance.autoRefresh);
		assertEquals(1, ads.getChildCount());
		ViewGroup.LayoutParams banner = ads.getChildAt(0).getLayoutParams();
		// A 640x100 banner on a 480-wide container scales by 480/640 = 0.75, giving 480x75; the
		// repeated display call still leaves one banner.
		assertEquals("480x75", banner.width + "x" + banner.height);

		fromGlThread(game, GGTapjoy::hideBannerAd);
		assertEquals(0, ads.getChildCount());

		fromGlThread(game, () -> {
			GGTapjoy.setBannerAdSize(0);
			GGTapjoy.displayBannerAd();
		});
		// A 320x50 banner already fits in 480, so its width stays 320.
		assertEquals(320, ads.getChildAt(0).getLayoutParams().width);
		assertEquals(1, ads.getChildCount());
	}

	@Test
	public void tapjoyEntryPointsSurviveAMissingSdk() {
		ActivityController<TestGame> controller = tapjoyGame().setup();
		// With the SDK instance gone after setup, the test passes only if none of the lifecycle or
		// entry-point calls below throws.
		TapjoyConnect.instance = null;
		controller.pause().resume();
		GGTapjoy.showOffers();
		GGTapjoy.showFullScreenAd();
		GGTapjoy.setBannerAdSize(1);
		GGTapjoy.displayBannerAd();
		GGTapjoy.sendIAPEvent("sword", 1f, 1, "USD");
		GGTapjoy.requestTapPoints();
	}
}
