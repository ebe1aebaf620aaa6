/*
 * Tests the MainCpp activity under Robolectric, starting it from the manifest's launcher intent.
 * ShadowMainCpp records the calls into the game library, and a PlayStoreBillingService answers the
 * in-app billing bind. Each test checks analytics hits and ad messages through the device log, and
 * checks purchase results through the recorded native calls and the billing service's owned items.
 * Work that the game posts from its own threads or timer is waited for with await, which keeps
 * idling the main looper.
 */
package org.cocos2dx.cronafirefly_2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;

import com.android.vending.billing.PlayStoreBillingService;
import com.google.ads.AdRequest;
import com.google.ads.InterstitialAd;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMainCpp.class)
public class MainCppTest {
	private Application app;
	private PlayStoreBillingService billing;

	@Before
	public void setUp() {
		// MainCpp's static fields keep their values from one test to the next, so each one is
		// reset here; otherwise a previous test's ad, service or flags would decide the result.
		MainCpp.me = null;
		MainCpp.mService = null;
		MainCpp.interstitial = null;
		MainCpp.advertResult = false;
		MainCpp.hasInternetConnection = false;
		app = RuntimeEnvironment.getApplication();
		// As on a device with the Play Store: its billing service answers the bind
		billing = new PlayStoreBillingService(app);
		// Only a bind whose intent has this action and this package is answered with this billing
		// object.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "InAppBillingService"), billing);
	}

	// Starts the manifest's launcher activity, as the launcher does.
	private ActivityController<MainCpp> launch() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Fails at once if the manifest's launcher activity is not MainCpp.
		assertEquals(MainCpp.class.getName(), launcher.getComponent().getClassName());
		// setup() takes the activity through create, start, resume and visible.
		return Robolectric.buildActivity(MainCpp.class, launcher).setup();
	}

	private static boolean logged(String tag, String message) {
		// The whole message must match exactly; a message that only contains the text does not
		// count.
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.equals(message));
	}

	/**
	 * Each field is matched as the substring "&name=value", with the value URL-encoded as Tracker
	 * writes it, so a space becomes '+' ("Level 1" is checked as "cd=Level+1").
	 */
	private static boolean hitSent(String... fields) {
		return ShadowLog.getLogsForTag("GAv3").stream()
				.anyMatch(item -> Arrays.stream(fields).allMatch(field -> item.msg.contains("&" + field)));
	}

	private static ShadowMainCpp nativeSide(MainCpp game) {
		// The shadow attached to this activity, whose nativeCalls list holds each paymentDone and
		// consumePurchase call in order.
		return Shadow.extract(game);
	}

	// The game's own threads and timer post to the UI thread: run what they posted, for 10 s at most.
	private static void await(BooleanSupplier done) throws InterruptedException {
		// 200 rounds of 50 ms give the 10 s limit, and each round runs whatever has been posted to
		// the main looper by then.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// If the condition is still false after the last round, the test fails here.
		assertTrue(done.getAsBoolean());
	}

	private boolean owned(String sku) {
		// Asks the billing object directly; a purchase that has been consumed is no longer in its
		// list.
		return billing.getPurchases(3, app.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").contains(sku);
	}

	@Test
	public void start() {
		MainCpp game = launch().get();
		assertTrue(((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0) instanceof Cocos2dxGLSurfaceView);
		assertTrue(hitSent("t=appview", "cd=Home+Screen"));
		assertTrue(MainCpp.interstitial.isReady());
		assertSame(billing, MainCpp.mService);
		// Nothing was bought in setUp, so the app should find zero owned items.
		assertTrue(logged("APP_PURCHASING", "owned 0"));
	}

	@Test
	public void offlineStartSkipsAds() {
		// No active network makes the device count as offline.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		launch();
		assertTrue(logged("APP_AD", "NO INTERNET CONNECTION"));
		assertNull(MainCpp.interstitial);
		MainCpp.showAdmobJNI();
		assertTrue(logged("APP_AD", "AD SKIPPED"));
		// A skipped ad still reports a true ad result.
		assertTrue(MainCpp.getAdResult());
	}

	@Test
	public void screenAndEventHits() {
		launch();
		MainCpp.statScreen("Level 1");
		assertTrue(hitSent("t=screenview", "cd=Level+1"));
		MainCpp.statEvent("game", "win", "level", 3);
		assertTrue(hitSent("t=event", "ec=game", "ea=win", "el=level", "ev=3"));
	}

	@Test
	public void interstitialShownThenReloaded() {
		launch();
		InterstitialAd shown = MainCpp.interstitial;
		MainCpp.showAdmobJNI();
		assertTrue(logged("APP_AD", "SHOWING AD"));
		assertTrue(MainCpp.getAdResult());
		// After being shown, the interstitial is replaced by a new one, which loads at once.
		assertNotSame(shown, MainCpp.interstitial);
		assertTrue(MainCpp.interstitial.isReady());
	}

	@Test
	public void failedAdRetriedByTimer() throws InterruptedException {
		MainCpp game = launch().get();
		// Cleared, so that the wait below passes only once the retry has made a new interstitial.
		MainCpp.interstitial = null;
		game.onFailedToReceiveAd(null, AdRequest.ErrorCode.NO_FILL);
		await(() -> MainCpp.interstitial != null && MainCpp.interstitial.isReady());
	}

	@Test
	public void purchasePaidUnpaidAndMalformed() throws Exception {
		MainCpp game = launch().get();
		MainCpp.purchaseItem("gems");
		assertFalse(MainCpp.getPurchasingDone());
		IntentSenderRequest request = shadowOf(game).getLastIntentSenderRequest();
		// 1001 is the request code that the purchase results below are sent back with.
		assertEquals(1001, request.requestCode);
		// Sending starts the purchase screen activity; its intent carries the requested SKU.
		request.send();
		assertEquals("gems", shadowOf(app).getNextStartedActivity().getStringExtra("sku"));

		// buy records gems as owned and returns the intent that a paid purchase screen gives back.
		shadowOf(game).callOnActivityResult(1001, Activity.RESULT_OK, billing.buy("gems"));
		await(() -> nativeSide(game).nativeCalls.contains("paymentDone gems true"));
		assertTrue(MainCpp.getPurchasingDone());
		// The paid item was consumed, so the billing object no longer lists it.
		assertFalse(owned("gems"));

		MainCpp.purchaseItem("gems");
		assertFalse(MainCpp.getPurchasingDone());
		shadowOf(game).callOnActivityResult(1001, Activity.RESULT_CANCELED, new Intent());
		shadowOf(Looper.getMainLooper()).idle();
		// A cancelled purchase reports an empty item and false.
		assertEquals(Arrays.asList("paymentDone gems true", "paymentDone  false"), nativeSide(game).nativeCalls);
		assertTrue(MainCpp.getPurchasingDone());

		// Purchase data "{" is not valid JSON, and it gives the third recorded call, another
		// failure.
		shadowOf(game).callOnActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", "{"));
		assertEquals("paymentDone  false", nativeSide(game).nativeCalls.get(2));
	}

	@Test
	public void ownedPurchaseConsumedAtStart() throws InterruptedException {
		// Bought before launch, so the app finds it owned when it starts.
		billing.buy("coins");
		MainCpp game = launch().get();
		await(() -> nativeSide(game).nativeCalls.contains("consumePurchase coins"));
		assertFalse(owned("coins"));
	}

	@Test
	public void closeUnbindsBilling() {
		ActivityController<MainCpp> controller = launch();
		controller.destroy();
		assertTrue(shadowOf(app).getUnboundServiceConnections().contains(controller.get().mServiceConn));
	}
}
