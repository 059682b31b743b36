/*
 * Tests each user-facing job of MainActivity end to end by tapping the meter view at its computed
 * button positions, sending light readings and reading the activity's fields afterwards. start()
 * builds the activity through MeterRig and keeps both in fields so that the @After step can reach
 * the draw thread. Sampling runs on the main looper, which only advances when the rig idles it.
 * Drawing, the needle, the menu animation and the elapsed time move on MeterView's own thread in
 * real time. Tests that check those values call rig.draw() first and then wait with until() or
 * frames().
 */
package com.ralvalor.lightmeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.annotation.GraphicsMode.Mode.NATIVE;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** One test for each job of the app, driven through MainActivity as a user drives it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
@GraphicsMode(NATIVE)
public class MainActivityTest {
	MeterRig rig;
	MainActivity app;

	/**
	 * The rig has already run the launch, joined the loader thread and run the first sampling
	 * pass. The activity is therefore ready for taps and readings when this returns.
	 */
	MainActivity start(boolean lightSensor) throws InterruptedException {
		rig = MeterRig.start(lightSensor);
		app = rig.activity;
		return app;
	}

	@After
	public void stopDrawing() {
		// rig is null when start() threw, hence the check. Clearing running is all this teardown
		// does to the draw thread.
		if (rig != null) rig.activity.meterView.running = false;
	}

	@Test
	public void launcherStartsTheMeterAndItIsDrawn() throws Exception {
		start(true);
		assertFalse(app.isFinishing());
		assertTrue(app.loaderDone);
		// Two frames are waited for so that the copy below was drawn after the new holder was in
		// place.
		rig.draw().frames(2);
		Bitmap frame = rig.frame();
		// The dial face shows through the background's window; graph mode highlights Graph.
		assertEquals(Color.rgb(255, 255, 225), frame.getPixel((int) app.dialRectX + 20, (int) (app.dialRectY + app.dialRectH) - 20));
		// The sample point is 8% in from the Graph button's left edge and halfway down it.
		assertEquals(Color.rgb(240, 180, 40), frame.getPixel((int) (app.graphButtonX + app.buttonWidth * .08f), (int) (app.graphButtonY + app.buttonHeight / 2)));
		// After a pause and resume, one draw thread draws.
		rig.controller.pause().resume();
		// Counts live threads that have MeterView.run on their stack. Exactly one means pausing
		// and resuming neither left an old thread running nor started a second one. until() polls
		// this for up to 5 s.
		rig.until(() -> Thread.getAllStackTraces().values().stream().filter(trace -> Arrays.stream(trace)
				.anyMatch(call -> call.getClassName().endsWith("$MeterView") && call.getMethodName().equals("run"))).count() == 1);
	}

	@Test
	public void readingsAreAveragedIntoIlluminanceMaxMinAndAverage() throws Exception {
		start(true);
		rig.draw();
		rig.reading(200);
		rig.sample(1);
		rig.reading(800);
		rig.sample(1);
		// Both readings are in the window, the newer weighing at least as much as the older.
		assertTrue(app.lux > 499.99 && app.lux < 800);
		// The second sample is the highest so far, so it sets the maximum. The first sample, with
		// only 200 lx in the window, set the minimum.
		assertEquals(app.lux, app.maxLux, 0);
		assertEquals(200, app.minLux, .01);
		assertEquals((200 + app.lux) / 2, app.averageLux, .01);
		// The needle turns toward its target on the draw thread, so this waits until it has
		// arrived.
		rig.until(() -> app.needleTarget > 0 && app.needleAngle == app.needleTarget);
		// Each decade of lux is 11 units of angle and 100 lx is 0. For example, 500 lx gives
		// (2.699 − 2) × 11 ≈ 7.69.
		assertEquals((Math.log10(app.lux) - 2) * 11, app.needleAngle, .001);
	}

	@Test
	public void withoutALightSensorItSaysSoAndSamplesNothing() throws Exception {
		start(false);
		assertEquals("No Light Sensor Detected!", ShadowToast.getTextOfLatestToast());
		// Five intervals pass, yet with no sensor the sampling never starts.
		rig.sample(5);
		assertFalse(app.sensorStarted);
		assertEquals(0, app.sampleCount);
		rig.tapButton(app.infoX, app.infoY);
		assertTrue(MeterRig.texts(ShadowDialog.getLatestDialog()).contains("No Light Sensor Detected on this Device"));
	}

	@Test
	public void graphKeepsTheLast200Values() throws Exception {
		start(true);
		// Tapping CAL sets display mode 2. Tapping Graph then has to bring it back to 1.
		rig.tapButton(app.calModeX, app.calModeY);
		rig.tapButton(app.graphButtonX, app.graphButtonY);
		assertEquals(1, app.displayMode);
		rig.reading(50);
		// 205 samples go into a 200-slot ring. The count keeps rising, while the write index wraps
		// to 205 − 200 = 5, so slot 4 holds the newest sample.
		rig.sample(205);
		assertEquals(205, app.graphCount);
		assertEquals(5, app.graphWriteIndex);
		assertEquals(50, app.graphSamples[4], 0);
	}

	@Test
	public void clearRestartsTheStatisticsButKeepsTheCalibration() throws Exception {
		// 0.30103 is log10(2). Loaded at start as the calibration offset, it makes a 100 lx
		// reading show as 200.
		MeterRig.saved().putFloat("CAL_coeff", .30103f).commit();
		start(true);
		rig.reading(100);
		rig.sample(3);
		assertEquals(200, app.lux, .01);
		long before = System.currentTimeMillis();
		rig.tapButton(app.clearX, app.clearY);
		// These are sentinels that the next sample will replace in both directions.
		assertEquals(-1000, app.maxLux, 0);
		assertEquals(100000, app.minLux, 0);
		assertEquals(0, app.sampleCount);
		assertEquals(0, app.graphCount);
		assertTrue(app.startTime >= before);
		assertEquals(.30103f, app.calCoeff, 0);
		rig.sample(1);
		// The first sample after clearing is the whole average, so the average equals it.
		assertEquals(200, app.averageLux, .01);
	}

	@Test
	public void pauseFreezesSamplingAndLeavesPausedTimeOut() throws Exception {
		start(true);
		rig.draw();
		rig.reading(100);
		rig.sample(2);
		rig.tapButton(app.pauseX, app.pauseY);
		assertTrue(app.paused);
		rig.reading(900);
		rig.sample(3);
		assertEquals(2, app.sampleCount);
		// Readings taken while paused are not sampled, so the value stays at the last unpaused
		// one.
		assertEquals(100, app.lux, 0);
		rig.frames(1);
		// elapsedSeconds is computed while drawing, so one frame is waited for before the value is
		// taken.
		float frozen = app.elapsedSeconds;
		Thread.sleep(400);
		assertEquals(frozen, app.elapsedSeconds, 0);
		rig.tapButton(app.pauseX, app.pauseY);
		assertFalse(app.paused);
		assertTrue(app.pausedTotal >= 400);
		rig.frames(2);
		// Elapsed time leaves out the time spent paused: at most the wall time since start, minus
		// the 400 ms slept.
		assertTrue(app.elapsedSeconds <= (System.currentTimeMillis() - app.startTime - 400) * .001f);
		// Not while calibrating.
		rig.tapButton(app.calModeX, app.calModeY);
		rig.tapButton(app.pauseX, app.pauseY);
		assertFalse(app.paused);
	}

	@Test
	public void settingsMenuOpensEachRowAndAPickAppliesAtOnce() throws Exception {
		start(true);
		rig.draw();
		rig.tapButton(app.settingsX, app.settingsY);
		assertTrue(app.menuOpen);
		// The menu opens frame by frame on the draw thread, which is why draw() was called
		// earlier.
		rig.until(() -> app.menuProgress >= 100);
		float rowX = app.menuLeft + app.menuWidth / 2;
		for (int row = 6; row >= 0; row--) {
			// Rows are counted up from the bottom. Row r's centre sits (6.5 − r) row heights above
			// menuBottom, so row 6 is 0.5 heights up and row 0 is 6.5 heights up.
			rig.tap(rowX, app.menuBottom - (6.5f - row) * app.menuRowHeight);
			assertEquals(row, app.selectedMenu);
		}
		// Units: foot candle.
		rig.tap(app.unitMenuX + app.unitMenuW / 2, app.unitMenuY + 1.5f * app.unitMenuRowH);
		assertEquals(1, app.unitIndex);
		assertEquals(1, app.sampleUnitMode);
		assertTrue(app.menuOpen);
		// A tap on the dial, outside the menu, closes it.
		rig.tap(app.screenWidth / 2, app.dialRectY + 20);
		assertFalse(app.menuOpen);
	}

	@Test
	public void settingsAndCalibrationAreKeptWhenTheAppIsLeft() throws Exception {
		start(true);
		rig.draw();
		rig.tapButton(app.settingsX, app.settingsY);
		rig.until(() -> app.menuProgress >= 100);
		// 4.5 row heights above the bottom is row 2, the interval submenu. Its third option gives
		// 1000 ms.
		rig.tap(app.menuLeft + app.menuWidth / 2, app.menuBottom - 4.5f * app.menuRowHeight);
		rig.tap(app.intervalMenuX + app.intervalMenuW / 2, app.intervalMenuY + 2.5f * app.intervalMenuRowH);
		assertEquals(1000, app.intervalMs);
		app.calCoeff = .25f;
		rig.tapButton(app.calModeX, app.calModeY);
		// The activity is ended as leaving the app would end it. The next start() builds a new
		// activity from the same preferences.
		rig.controller.pause().stop().destroy();
		MainActivity first = app;
		start(true);
		assertNotSame(first, app);
		assertEquals(2, app.intervalIndex);
		assertEquals(1000, app.intervalMs);
		assertEquals(.25f, app.calCoeff, 0);
		// The app was left in calibration mode (2) but comes back in mode 1.
		assertEquals(1, app.displayMode);
	}

	@Test
	public void calibrationMeasuresAPointTakesItsActualValueAndApplies() throws Exception {
		start(true);
		rig.tapButton(app.calModeX, app.calModeY);
		assertEquals(2, app.displayMode);
		rig.reading(200);
		float measureX = (app.calCol1X + app.calCol2X) / 2, actualX = (app.calCol2X + app.calCol3X) / 2;
		float row1Y = (app.calRow1Y + app.calRow2Y) / 2;
		rig.tap(measureX, row1Y);
		assertTrue(app.calActive);
		// The looper runs through 1.3 s of real time, after which the measurement has ended with
		// 200 lx as point 1.
		rig.run(1300);
		assertFalse(app.calActive);
		assertEquals(1, app.calMeasuredCount);
		assertEquals(200, app.calPoint1Value, .01);
		rig.tap(actualX, row1Y);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Point 1 measured value = 200.0\nEnter what it should have been:",
				((TextView) dialog.findViewById(R.id.textView1)).getText().toString());
		((EditText) dialog.findViewById(R.id.editTextActual1)).setText("400");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Work posted by the OK handler must run before calActual1 is read.
		rig.idle();
		assertEquals(400, app.calActual1, 0);
		// With one point, Set CAL applies an offset of log10(400/200) and returns to graph mode,
		// so 200 lx then reads 400.
		rig.tap(app.setCalX + app.setCalW / 2, app.setCalY + app.setCalH / 2);
		assertEquals("Calibration set with 1 calibration point", ShadowToast.getTextOfLatestToast());
		assertEquals(1, app.displayMode);
		rig.reading(200);
		rig.sample(1);
		assertEquals(400, app.lux, .01);
	}

	@Test
	public void infoDialogShowsLinksSensorAndHelpPage() throws Exception {
		start(true);
		rig.tapButton(app.infoX, app.infoY);
		assertTrue(app.infoPressed);
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(MeterRig.texts(info).contains("  Name = " + rig.sensor.getName()));
		WebView help = null;
		TextView market = null, privacy = null;
		// Walks every view under the dialog's decor, in any order, to find the help WebView and
		// the two link texts.
		for (View view : MeterRig.views(info.getWindow().getDecorView())) {
			if (view instanceof WebView) help = (WebView) view;
			if (!(view instanceof TextView)) continue;
			String text = ((TextView) view).getText().toString();
			if (text.contains("more apps")) market = (TextView) view;
			if (text.contains("Privacy Policy")) privacy = (TextView) view;
		}
		assertEquals("file:///android_asset/index_lightmeter.html", shadowOf(help).getLastLoadedUrl());
		try (InputStream page = app.getAssets().open("index_lightmeter.html")) {
			assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("<h4>Calibration</h4>"));
		}
		market.performClick();
		// Pinned link target: the "more apps" text must start the store search for this publisher.
		assertEquals("market://search?q=pub:examplesoft", shadowOf(app).getNextStartedActivity().getDataString());
		privacy.performClick();
		// The Privacy Policy text must open the policy page through a plain ACTION_VIEW intent.
		Intent browser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.meterapp.example/privacy_policy/pp41.html", browser.getDataString());
		info.dismiss();
		rig.idle();
		// The dismiss handler runs when the looper is idled, and it clears infoPressed.
		assertFalse(app.infoPressed);
	}

	@Test
	public void consentChoiceLoadsTheBannerWhichFollowsPauseAndResume() throws Exception {
		start(true);
		AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(0, MainActivity.consentStatus);
		// The positive button is the Personalised option. The looper is then idled twice so that
		// work queued by the pick, and work it queues in turn, is done.
		form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		rig.idle();
		rig.idle();
		assertEquals(1, MainActivity.consentStatus);
		AdView banner = banner();
		// A personalised request carries no AdMobAdapter extras.
		assertNull(banner.getAdRequest().getNetworkExtrasBundle(AdMobAdapter.class));
		rig.controller.pause();
		// Pausing detaches the banner, and resuming puts back the same AdView instance.
		assertNull(banner());
		rig.controller.resume();
		assertEquals(banner, banner());
		// The Info dialog's link shows the form again; the strip is rebuilt under the new pick.
		rig.tapButton(app.infoX, app.infoY);
		for (View view : MeterRig.views(ShadowDialog.getLatestDialog().getWindow().getDecorView()))
			if (view instanceof TextView && ((TextView) view).getText().toString().contains("Ad Personalisation")) view.performClick();
		// The negative button is Non-personalised, which gives status 2.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		rig.idle();
		rig.idle();
		assertEquals(2, MainActivity.consentStatus);
		assertNotSame(banner, banner());
		// The rebuilt banner's request asks for non-personalised ads with npa "1".
		assertEquals("1", banner().getAdRequest().getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
	}

	/** The AdView of the strip attached to the root layout, or null. */
	AdView banner() {
		// Depth-first over the static root layout; the first AdView found wins.
		for (View view : MeterRig.views(MainActivity.rootLayout))
			if (view instanceof AdView) return (AdView) view;
		return null;
	}

	@Test
	public void buttonTapsClick() throws Exception {
		start(true);
		rig.tapButton(app.clearX, app.clearY);
		assertTrue(shadowOf(app.soundPool).wasResourcePlayed(R.raw.clcik));
	}
}
