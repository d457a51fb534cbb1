/*
 * Tests the Play billing bridge against a fake Play Store installed into the test application,
 * with purchases signed by RSA keys generated once for the class. setUp gives TestGame the public
 * half of key and lists coins as the only consumable. launch installs the store with coins and
 * level2, completes any purchases the game already owns, and builds the activity; start also calls
 * init and waits for onStoreSetup. buy drives a purchase through the buy intent and activity
 * results, and store() returns the engine's store responses in order.
 */
package com.talnera.ggengine;

import static com.talnera.ggengine.GGGoogleStore.RC_REQUEST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.PlayStoreBilling;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GGGoogleStoreTest {
	private static KeyPair key, otherKey;
	private TestGame game;
	private PlayStoreBilling billing;

	@BeforeClass
	public static void keys() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		key = generator.generateKeyPair();
		// otherKey signs purchases whose signature must fail against the game's public key.
		otherKey = generator.generateKeyPair();
	}

	@Before
	public void setUp() {
		TestGame.reset();
		TestGame.publicKey = Base64.getEncoder().encodeToString(key.getPublic().getEncoded());
		TestGame.consumables = new ArrayList<>(Arrays.asList("coins"));
	}

	/** The store's statics outlive the test: clear them as the activity's onDestroy would. */
	@After
	public void tearDown() {
		if (game != null) game.googleStore.onDestroy();
		GGLog.logLevel = GGLog.kLogError | GGLog.kLogWarning;
	}

	/** Installs the Play Store with two products, these owned, and starts the game. */
	private void launch(String... owned) throws Exception {
		billing = PlayStoreBilling.install(RuntimeEnvironment.getApplication())
				.addProduct("coins", "100 Coins (Test Game)", "A bag of coins", "$0.99")
				.addProduct("level2", "Level 2 (Test Game)", "The second level", "$1.99");
		// Owned purchases are signed with the matching key and payload, so they can be restored as
		// valid.
		for (String sku : owned) billing.completePurchase(sku, "FuzzyPickles", key.getPrivate());
		game = Robolectric.buildActivity(TestGame.class).setup().get();
	}

	private void start(String... owned) throws Exception {
		launch(owned);
		GGGoogleStore.init("coins level2");
		assertNotNull(Host.await("onStoreSetup"));
	}

	/** The engine's store calls other than onStoreSetup, oldest first. */
	private static List<String> store() {
		List<String> calls = new ArrayList<>();
		for (ShadowGGLib.Call call : ShadowGGLib.calls()) {
			if (call.name.startsWith("onStore") && !call.name.equals("onStoreSetup")) calls.add(call.toString());
		}
		return calls;
	}

	/**
	 * Requests a purchase; after a result for another request, which the store must leave alone, the
	 * Play Store completes the product of the buy intent with this payload and key, or it is
	 * cancelled (null payload).
	 */
	private void buy(String sku, String payload, KeyPair signer) throws Exception {
		GGGoogleStore.purchaseRequest(sku);
		shadowOf(Looper.getMainLooper()).idle();
		// Sending the intent starts the fake store's buy activity, whose sku extra names the
		// product being bought.
		shadowOf(game).getLastIntentSenderRequest().send();
		String product = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("sku");
		game.onActivityResult(RC_REQUEST + 1, Activity.RESULT_CANCELED, null);
		// A cancelled result carries no data, so no purchase is completed in the fake store.
		game.onActivityResult(RC_REQUEST, payload == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
				payload == null ? null : billing.completePurchase(product, payload, signer.getPrivate()));
	}

	/** Waits until the store has refreshed its inventory this many times in all. */
	private void awaitRefresh(int count) throws Exception {
		// Inventory refreshes are counted from log messages, so a test that uses this must turn on
		// all log levels first.
		assertTrue(Host.until(() -> ShadowLog.getLogsForTag("GGGoogleStore").stream()
				.filter(item -> item.msg.equals("IAB Query inventory was successful.")).count() >= count));
		Host.settle(game.view);
	}

	@Test
	public void initSetsNothingUpWithoutBillingServiceOrKey() throws Exception {
		// With no Play Store installed, init sets nothing up; onDestroy clears its state before
		// the next launch.
		game = Robolectric.buildActivity(TestGame.class).setup().get();
		GGGoogleStore.init("coins level2");
		Host.settle(game.view);
		game.googleStore.onDestroy();

		// With an empty public key, a warning is the first log entry and onStoreSetup is never
		// sent.
		TestGame.publicKey = "";
		launch();
		GGGoogleStore.init("coins level2");
		Host.settle(game.view);
		assertEquals(Log.WARN, ShadowLog.getLogsForTag("GGGoogleStore").get(0).type);
		assertFalse(ShadowGGLib.calls().toString().contains("onStoreSetup"));
	}

	@Test
	public void itemRequestGivesDetailsRestoresOwnedAndConsumesConsumables() throws Exception {
		start("level2", "coins");
		GGGoogleStore.itemRequest("level2");
		GGGoogleStore.itemRequest("coins");
		GGGoogleStore.itemRequest("gems");
		// The wait ends only when four responses have arrived and coins is no longer owned,
		// because consuming happens after the item response.
		assertTrue(Host.until(() -> store().size() >= 4 && !billing.isOwned("coins")));
		// Titles drop the trailing app name in parentheses, "$1.99" splits into price 1.99 and
		// symbol "$", the owned level2 is restored with code 2, the owned consumable is consumed
		// without a purchase response, and an unknown sku gets placeholder text and price 0.
		assertEquals(Arrays.asList("onStoreItemResponse(level2, Level 2, The second level, $1.99, 1.99, $)",
				"onStorePurchaseResponse(2, level2)",
				"onStoreItemResponse(coins, 100 Coins, A bag of coins, $0.99, 0.99, $)",
				"onStoreItemResponse(gems, NO TITLE, NO DESC, NO PRICE, 0.0, $)"), store());
		assertTrue(billing.isOwned("level2"));
	}

	@Test
	public void completedPurchaseSucceedsAndAConsumableIsConsumed() throws Exception {
		start();
		buy("coins", "FuzzyPickles", key);
		buy("level2", "FuzzyPickles", key);
		assertTrue(Host.until(() -> store().size() >= 2 && !billing.isOwned("coins")));
		Host.settle(game.view);
		// Both purchases succeed with code 0; coins is then consumed while level2 stays owned.
		assertEquals(Arrays.asList("onStorePurchaseResponse(0, coins)", "onStorePurchaseResponse(0, level2)"), store());
		assertTrue(billing.isOwned("level2"));
	}

	@Test
	public void cancelledWrongPayloadAndBadSignatureAreNoSuccess() throws Exception {
		start();
		buy("level2", null, null);
		assertTrue(Host.until(() -> store().size() >= 1));
		buy("level2", "Other", key);
		assertTrue(Host.until(() -> store().size() >= 2));
		buy("coins", "FuzzyPickles", otherKey);
		assertTrue(Host.until(() -> store().size() >= 3));
		Host.settle(game.view);
		// A cancel, a payload other than the one given at launch, and a signature made with
		// otherKey all give code 1.
		assertEquals(Arrays.asList("onStorePurchaseResponse(1, level2)", "onStorePurchaseResponse(1, level2)",
				"onStorePurchaseResponse(1, coins)"), store());
	}

	@Test
	public void consumedItemIsNotRestoredAndAnItemBoughtInTheSessionCanBeConsumed() throws Exception {
		GGLog.logLevel = GGLog.kLogAll;
		start("level2");
		// Consuming level2 removes ownership, so the item request after the refresh gives details
		// but no code 2 restore.
		GGGoogleStore.itemConsume("level2");
		awaitRefresh(1);
		GGGoogleStore.itemRequest("level2");
		buy("level2", "FuzzyPickles", key);
		awaitRefresh(2);
		// level2 is not a listed consumable, but once bought again in this session an explicit
		// consume removes it.
		GGGoogleStore.itemConsume("level2");
		assertTrue(Host.until(() -> !billing.isOwned("level2")));
		assertEquals(Arrays.asList("onStoreItemResponse(level2, Level 2, The second level, $1.99, 1.99, $)",
				"onStorePurchaseResponse(0, level2)"), store());
	}
}
