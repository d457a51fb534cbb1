/*
 * Tests the Play Games bridge against a fake GamesClient whose statics decide whether the account
 * signs in and hold achievements keyed by Google ID. settle runs the main looper and the GL
 * thread, and keeps only the sign-in and achievement calls the engine received; it clears the log,
 * so each check sees only new calls. Signing in without an account opens a sign-in screen with
 * request code 9001, which signIn answers as cancelled; the achievements screen uses 5001. The
 * game's own achievement IDs map to Google IDs, so progress is reported as ACH_STEPS while the
 * fake stores it under ach_google_steps.
 */
package com.talnera.ggengine;

import static com.google.android.gms.games.achievement.Achievement.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.achievement.Achievement;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class GGGoogleServicesTest {
	private ActivityController<TestGame> controller;
	private TestGame game;

	@Before
	public void setUp() throws Exception {
		TestGame.reset();
		// The fake client's statics outlive a test, so account and achievements are reset before
		// the activity connects.
		GamesClient.signedIn = false;
		GamesClient.achievements.clear();
		controller = Robolectric.buildActivity(TestGame.class).setup();
		game = controller.get();
		// This first settle drops the calls made during startup.
		settle();
	}

	/** Runs the main looper and the GL thread's queue; returns and clears the Play Games calls the engine got. */
	private String settle() throws InterruptedException {
		Host.settle(game.view);
		List<ShadowGGLib.Call> calls = new ArrayList<>();
		for (ShadowGGLib.Call call : ShadowGGLib.calls())
			if (call.name.startsWith("gameCenter") || call.name.startsWith("achievement")) calls.add(call);
		ShadowGGLib.clear();
		return calls.toString();
	}

	/** Signs in with an account, or without one, cancelling the sign-in screen. */
	private String signIn(boolean account) throws Exception {
		GamesClient.signedIn = account;
		GGGoogleServices.signIn();
		String calls = settle();
		// An account signs in without any screen, so its calls are returned at once.
		if (account) return calls;
		assertEquals("[]", calls);
		IntentForResult screen = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(GamesClient.ACTION_SIGN_IN, screen.intent.getAction());
		assertEquals(9001, screen.requestCode);
		// Cancelling the sign-in screen is what produces gameCenterSignInFail.
		shadowOf(game).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
		return settle();
	}

	private static void achievement(String id, int type, int total, int current, int state) {
		GamesClient.achievements.put(id, new Achievement(id, type, total, current, state));
	}

	private static String state(String id) {
		Achievement a = GamesClient.achievements.get(id);
		// For example, an incremental achievement at 7 steps that is not unlocked reads "7
		// locked".
		return a.getCurrentSteps() + (a.getState() == STATE_UNLOCKED ? " unlocked" : " locked");
	}

	private void loadAchievements() throws Exception {
		achievement("ach_google_first", TYPE_STANDARD, 0, 0, STATE_UNLOCKED);
		achievement("ach_google_locked", TYPE_STANDARD, 0, 0, STATE_REVEALED);
		achievement("ach_google_steps", TYPE_INCREMENTAL, 10, 3, STATE_REVEALED);
		// This Google ID has no game ID, so downloadAchievements reports nothing for it.
		achievement("CgkIorphan", TYPE_STANDARD, 0, 0, STATE_UNLOCKED);
		signIn(true);
		GGGoogleServices.downloadAchievements();
	}

	@Test
	public void signInReportsSuccessOrFailure() throws Exception {
		assertEquals("[gameCenterSignInSuccess()]", signIn(true));
		assertTrue(GGGoogleServices.isSignedIn());
		assertEquals("[gameCenterSignInFail()]", signIn(false));
		assertFalse(GGGoogleServices.isSignedIn());
	}

	@Test
	public void signInScreenAnswerAndRestartsFollowTheAccount() throws Exception {
		GGGoogleServices.signIn();
		assertEquals("[]", settle());
		Intent screen = shadowOf(game).getNextStartedActivityForResult().intent;
		GamesClient.signedIn = true;
		// An OK answer with an account that signs in completes the pending sign-in.
		shadowOf(game).receiveResult(screen, Activity.RESULT_OK, null);
		assertEquals("[gameCenterSignInSuccess()]", settle());

		controller.pause().stop();
		// Stopping the activity disconnects the client, and the restart signs in again without a
		// screen.
		assertFalse(GGGoogleServices.isSignedIn());
		controller.restart().resume();
		assertEquals("[gameCenterSignInSuccess()]", settle());
		assertTrue(GGGoogleServices.isSignedIn());

		// Signed out meanwhile: the restart fails without a sign-in screen, and later starts don't retry.
		controller.pause().stop();
		GamesClient.signedIn = false;
		controller.restart().resume();
		assertEquals("[gameCenterSignInFail()]", settle());
		assertNull(shadowOf(game).getNextStartedActivityForResult());
		controller.pause().stop();
		GamesClient.signedIn = true;
		controller.restart().resume();
		// After a failed restart no later start retries, so no calls arrive and the game stays
		// signed out.
		assertEquals("[]", settle());
		assertFalse(GGGoogleServices.isSignedIn());
	}

	@Test
	public void downloadAchievementsSendsTheGamesIdsAndProgress() throws Exception {
		signIn(false);
		GGGoogleServices.downloadAchievements();
		assertEquals("[]", settle());
		loadAchievements();
		// Progress is steps over total, so 3 of 10 gives 0.3; standard achievements give 1.0 when
		// unlocked and 0.0 when locked.
		assertEquals("[achievementDataUpdate(ACH_FIRST, 1.0), achievementDataUpdate(ACH_LOCKED, 0.0), "
				+ "achievementDataUpdate(ACH_STEPS, 0.3)]", settle());
	}

	@Test
	public void setAchievementUnlocksOrSetsStepsByTheGamesId() throws Exception {
		loadAchievements();
		settle();
		// The Google ID is not one of the game's IDs.
		GGGoogleServices.setAchievement("ach_google_locked", 1f);
		assertEquals("0 locked", state("ach_google_locked"));
		// For a standard achievement, 0.5 unlocks it while its steps stay 0.
		GGGoogleServices.setAchievement("ACH_LOCKED", 0.5f);
		assertEquals("0 unlocked", state("ach_google_locked"));
		// 0.75 of 10 steps is 7.5, stored as 7 steps, still locked.
		GGGoogleServices.setAchievement("ACH_STEPS", 0.75f);
		assertEquals("7 locked", state("ach_google_steps"));

		controller.pause().stop(); // disconnected
		// While disconnected, the new progress is not applied.
		GGGoogleServices.setAchievement("ACH_STEPS", 1f);
		assertEquals("7 locked", state("ach_google_steps"));
	}

	@Test
	public void achievementsScreenOnlyWhenSignedIn() throws Exception {
		signIn(false);
		GGGoogleServices.displayAchievementDialog();
		assertNull(shadowOf(game).getNextStartedActivityForResult());

		signIn(true);
		GGGoogleServices.displayAchievementDialog();
		IntentForResult screen = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(GamesClient.ACTION_ACHIEVEMENTS, screen.intent.getAction());
		assertEquals(5001, screen.requestCode);
		// Its answer is no sign-in answer.
		shadowOf(game).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
		assertEquals("[]", settle());
		assertTrue(GGGoogleServices.isSignedIn());
	}
}
