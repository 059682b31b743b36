/*
 * Tests the rules behind the meter's jobs: the calibration fit and its rejections, range checks on
 * Actual values, the averaging window, the meaning of saved setting indices, menu hit-testing,
 * graph axis scaling and gestures, and the foot-candle conversion. setCal() and enterActual()
 * write calibration points straight into the activity before tapping Set CAL or OK, which skips
 * the timed measurement. Tests that depend on drawn state call rig.draw() and wait for frames,
 * because autoscale and axis changes are made while drawing.
 */
package com.ralvalor.lightmeter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.annotation.GraphicsMode.Mode.NATIVE;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The rules and error paths that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
@GraphicsMode(NATIVE)
public class MeterRulesTest {
	MeterRig rig;
	MainActivity app;

	void start() throws InterruptedException {
		rig = MeterRig.start(true);
		app = rig.activity;
	}

	@After
	public void stopDrawing() {
		if (rig != null) rig.activity.meterView.running = false;
	}

	/** Enters calibration, with these (measured, actual) pairs as its points, and taps Set CAL. */
	void setCal(float... points) {
		rig.tapButton(app.calModeX, app.calModeY);
		// Both counts are set to the number of pairs, so an odd trailing value is dropped.
		// setCal(100, 120, 1000, 1500), for example, gives two points.
		app.calPointCount = app.calMeasuredCount = points.length / 2;
		app.calPoint1Value = points[0];
		app.calActual1 = points[1];
		if (points.length > 2) {
			app.calPoint2Value = points[2];
			app.calActual2 = points[3];
		}
		if (points.length > 4) {
			app.calPoint3Value = points[4];
			app.calActual3 = points[5];
		}
		rig.tap(app.setCalX + app.setCalW / 2, app.setCalY + app.setCalH / 2);
	}

	@Test
	public void calibrationFitsAnOffsetALineOrAParabolaInLog10() throws Exception {
		start();
		setCal(200, 400);
		assertEquals("Calibration set with 1 calibration point", ShadowToast.getTextOfLatestToast());
		assertEquals(0, app.calX2Coeff, 0);
		assertEquals(1, app.calXCoeff, 0);
		// One point gives a pure offset in log10: log10(400/200) = 0.30103, with slope 1 and no
		// square term.
		assertEquals(.30103, app.calCoeff, 1e-5);
		setCal(100, 120, 1000, 1500);
		assertEquals("Calibration set with 2 calibration points", ShadowToast.getTextOfLatestToast());
		assertEquals(0, app.calX2Coeff, 0);
		// Two points give the line through (2, log10 120 = 2.07918) and (3, log10 1500 = 3.17609).
		// The slope is 1.09691 and the intercept is 2.07918 − 2 × 1.09691 = −0.11464.
		assertEquals(1.09691, app.calXCoeff, 1e-4);
		assertEquals(-.11464, app.calCoeff, 1e-4);
		setCal(10, 10, 100, 200, 1000, 1000);
		assertEquals("Calibration set with 3 calibration points", ShadowToast.getTextOfLatestToast());
		// Three points give the parabola through (1, 1), (2, 2.30103) and (3, 3). At x = 2 it
		// gives −1.20412 + 4.40824 − 0.90309 = 2.30103.
		assertEquals(-.30103, app.calX2Coeff, 1e-4);
		assertEquals(2.20412, app.calXCoeff, 1e-4);
		assertEquals(-.90309, app.calCoeff, 1e-4);
		rig.reading(100);
		rig.sample(1);
		// 100 lx is x = 2, which maps to 2.30103, that is 200 lx.
		assertEquals(200, app.lux, .05);
	}

	@Test
	public void calibrationWithAZeroOrEqualMeasuredValuesIsCancelled() throws Exception {
		// A known coefficient is stored first, so the test can show that rejected calibrations
		// leave it in place.
		MeterRig.saved().putFloat("CAL_coeff", .5f).commit();
		start();
		setCal(0, 400);
		assertEquals("Calibration Cancelled.  Requires non-zero values!", ShadowToast.getTextOfLatestToast());
		assertEquals(.5f, app.calCoeff, 0);
		// Two points with the same measured value are rejected, and so are three points where any
		// two share one.
		setCal(100, 120, 100, 150);
		assertEquals("Calibration Cancelled.  Requires different measured values!", ShadowToast.getTextOfLatestToast());
		setCal(100, 120, 100, 150, 1000, 1500);
		assertEquals("Calibration Cancelled.  Requires different measured values!", ShadowToast.getTextOfLatestToast());
		assertEquals(0, app.calX2Coeff, 0);
		assertEquals(1, app.calXCoeff, 0);
		assertEquals(.5f, app.calCoeff, 0);
	}

	/** Types the text into point 1's Actual dialog and taps OK. */
	void enterActual(String text) {
		// Taps the Actual column in point 1's row.
		rig.tap((app.calCol2X + app.calCol3X) / 2, (app.calRow1Y + app.calRow2Y) / 2);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.editTextActual1)).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		rig.idle();
	}

	@Test
	public void actualValueMustBeANumberFrom0_1To100000() throws Exception {
		start();
		rig.tapButton(app.calModeX, app.calModeY);
		app.calMeasuredCount = 1;
		// Fakes a measured point 1 of 50 lx for the Actual dialog to refer to.
		app.calPoint1Value = 50;
		enterActual("abc");
		assertEquals("Could not covert to a number!", ShadowToast.getTextOfLatestToast());
		enterActual("100001");
		assertEquals("Must be between 0.1 and 100000!", ShadowToast.getTextOfLatestToast());
		// Rejected input leaves the value at 0 and counts no point. 0.1, the lower bound, is
		// accepted.
		assertEquals(0, app.calActual1, 0);
		assertEquals(0, app.calPointCount);
		enterActual("0.1");
		assertEquals(.1f, app.calActual1, 0);
		assertEquals(1, app.calPointCount);
	}

	@Test
	public void averagingCountsOnlyReadingsYoungerThanTheTimeConstant() throws Exception {
		// Index 0 sets a 500 ms time constant, so readings leave the window quickly.
		MeterRig.saved().putInt("OL_TimeConst_SelectedOption", 0).commit();
		start();
		assertEquals(500, app.timeConstMs);
		rig.reading(100);
		rig.reading(300);
		rig.sample(1);
		assertTrue(app.lux > 199.99 && app.lux < 300);
		// After 600 ms both earlier readings are older than 500 ms, so only the new 500 counts.
		Thread.sleep(600);
		rig.reading(500);
		rig.sample(1);
		assertEquals(500, app.lux, .01);
		// With no reading in the window, the latest one counts; here it is the ring's last slot.
		for (int i = 0; i < 216; i++) rig.reading(500);
		rig.reading(900);
		assertEquals(0, app.sampleIndex);
		Thread.sleep(600);
		rig.sample(1);
		assertEquals(900, app.lux, .01);
	}

	@Test
	public void settingIndicesMapToWorkingValues() throws Exception {
		String[] keys = {"OL_Units_SelectedOption", "OL_TimeConst_SelectedOption", "OL_Interval_SelectedOption",
				"OL_GraphYAxis_SelectedOption", "OL_GraphUpdate_SelectedOption", "OL_CALTime_SelectedOption",
				"OL_CALDelay_SelectedOption"};
		// The seven saved indices, then the unit mode, time constant, interval, autoscale (1 on),
		// graph update step, CAL time and CAL delay that they give.
		float[][] cases = {{1, 3, 2, 1, 0, 3, 3, 1, 5000, 1000, 0, 2, 30, 30},
				{0, 2, 1, 0, 2, 2, 2, 0, 2000, 350, 1, 0, 12, 10}};
		// Row 1 reads as: units 1 gives mode 1, time constant 3 gives 5000 ms, interval 2 gives
		// 1000 ms, Y axis 1 turns autoscale off, graph update 0 gives step 2, and CAL time and
		// delay 3 give 30 s each. Each case ends its activity before the next one starts from the
		// new preferences.
		for (float[] c : cases) {
			SharedPreferences.Editor saved = MeterRig.saved();
			for (int i = 0; i < keys.length; i++) saved.putInt(keys[i], (int) c[i]);
			saved.commit();
			start();
			float[] working = {app.sampleUnitMode, app.timeConstMs, app.intervalMs, app.autoScale ? 1 : 0,
					app.graphUpdateStep, app.calTimeSeconds, app.calDelaySeconds};
			assertArrayEquals(Arrays.copyOfRange(c, 7, 14), working, 0);
			rig.controller.pause().stop().destroy();
		}
	}

	@Test
	public void menuRowsCountFromTheBottomAndAPickOfTheSetOptionChangesNothing() throws Exception {
		start();
		rig.draw();
		rig.tapButton(app.settingsX, app.settingsY);
		rig.until(() -> app.menuProgress >= 100);
		float rowX = app.menuLeft + app.menuWidth / 2;
		// 30 px above menuBottom lies in the bottom row, number 6.
		rig.tap(rowX, app.menuBottom - 30);
		assertEquals(6, app.selectedMenu);
		// Moving a finger that is still down changes the selection: 2.5 row heights up is row 4.
		rig.touch(MotionEvent.ACTION_MOVE, rowX, app.menuBottom - 2.5f * app.menuRowHeight);
		assertEquals(4, app.selectedMenu);
		// 7.5 row heights up is above all seven rows, so nothing is selected and the menu stays
		// open.
		rig.tap(rowX, app.menuBottom - 7.5f * app.menuRowHeight);
		assertEquals(-1, app.selectedMenu);
		assertTrue(app.menuOpen);
		rig.tap(rowX, app.menuBottom - 2.5f * app.menuRowHeight);
		rig.reading(100);
		rig.sample(3);
		float optionX = app.graphUpdateMenuX + app.graphUpdateMenuW / 2;
		// Picking the option already set leaves the three graph points in place.
		rig.tap(optionX, app.graphUpdateMenuY + 1.5f * app.graphUpdateMenuRowH); // Normal, already set
		assertEquals(3, app.graphCount);
		// Picking a different step resets the graph; after that it gains only two points in eight
		// intervals.
		rig.tap(optionX, app.graphUpdateMenuY + .5f * app.graphUpdateMenuRowH); // Slow
		assertEquals(2, app.graphUpdateStep);
		assertEquals(0, app.graphCount);
		rig.sample(8);
		assertEquals(2, app.graphCount);
		assertEquals(100, app.graphSamples[1], 0);
		// A tap beside the open submenu closes the menu.
		rig.tap(app.graphLeft + app.graphWidth - 5, app.graphTop + 10);
		assertFalse(app.menuOpen);
	}

	@Test
	public void autoscaleNarrowsAndWidensInWholeDecades() throws Exception {
		MeterRig.saved().putInt("OL_TimeConst_SelectedOption", 0).commit();
		start();
		rig.draw();
		rig.reading(1500);
		rig.sample(1);
		rig.reading(2500);
		rig.sample(1);
		rig.frames(2);
		// Both averages lie between 10^3 and 10^4, so the axis narrows to decades 3 to 4. It is
		// set while drawing, which is why frames are waited for.
		assertEquals(3, app.graphYMin, 0);
		assertEquals(4, app.graphYMax, 0);
		Thread.sleep(600);
		rig.reading(.5f);
		rig.sample(1);
		rig.frames(2);
		// log10(0.5) ≈ −0.3 widens the bottom to decade −1, while the top stays at 4 for the older
		// points.
		assertEquals(-1, app.graphYMin, 0);
		assertEquals(4, app.graphYMax, 0);
	}

	@Test
	public void graphTraceDrawsEachSampleAtItsOwnStep() throws Exception {
		MeterRig.saved().putInt("OL_TimeConst_SelectedOption", 0).commit();
		start();
		rig.draw();
		rig.reading(200);
		rig.sample(1);
		rig.frames(1);
		Thread.sleep(600);
		rig.reading(10);
		rig.sample(1);
		rig.frames(2);
		assertEquals(1, app.graphYMin, 0);
		// log10 10 = 1 and log10 200 ≈ 2.3, rounded out to whole decades 1 and 3.
		assertEquals(3, app.graphYMax, 0);
		// The trace's step back from the newest sample reaches the older one, 200 lx.
		int y = Math.round(app.graphInnerBottom - app.graphInnerHeight * (float) (Math.log10(200) - 1) / 2);
		boolean reached = false;
		Bitmap frame = rig.frame();
		for (int x = (int) app.graphInnerLeft; x < app.graphInnerLeft + app.graphInnerWidth; x++)
			for (int dy = -2; dy <= 2; dy++) reached |= frame.getPixel(x, y + dy) == Color.WHITE;
		assertTrue(reached);
	}

	/** A touch event of one or two pointers on the graph's middle column, at these heights. */
	void touch(int action, float... ys) {
		int count = ys.length;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = app.graphLeft + app.graphWidth / 2;
			// ys are fractions of the graph's height from its top; 0.25 means a quarter of the way
			// down.
			coords[i].y = app.graphTop + app.graphHeight * ys[i];
		}
		long now = SystemClock.uptimeMillis();
		// Uses one pointer entry per height, with meta state, button state, device, edge flags,
		// source and flags all 0 and precision 1.
		MotionEvent event = MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		app.meterView.dispatchTouchEvent(event);
		event.recycle();
	}

	@Test
	public void manualAxisIsMovedByADragAndZoomedByAPinch() throws Exception {
		// Index 1 is the manual axis: autoscale is off.
		MeterRig.saved().putInt("OL_GraphYAxis_SelectedOption", 1).commit();
		start();
		rig.draw().frames(1);
		touch(MotionEvent.ACTION_DOWN, .25f);
		touch(MotionEvent.ACTION_MOVE, .75f);
		rig.frames(2);
		// Dragging down half the graph height moves the 5-decade span by 2.5 decades.
		assertEquals(2.5, app.graphYMin, 1e-3);
		assertEquals(7.5, app.graphYMax, 1e-3);
		touch(MotionEvent.ACTION_UP, .75f);
		touch(MotionEvent.ACTION_DOWN, .3f);
		// The pointer index bits say that pointer 1, the second finger, came down.
		touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), .3f, .7f);
		touch(MotionEvent.ACTION_MOVE, .1f, .9f);
		rig.frames(2);
		// The fingers spread from a gap of 0.4 to 0.8, a 2× zoom. The 5-decade span halves to 2.5
		// around its centre of 5, giving 3.75 to 6.25.
		assertEquals(3.75, app.graphYMin, 1e-3);
		assertEquals(6.25, app.graphYMax, 1e-3);
	}

	@Test
	public void footCandlesAreLuxDividedBy10_7639() throws Exception {
		MeterRig.saved().putInt("OL_Units_SelectedOption", 1).commit();
		start();
		rig.draw();
		// 1076.39 / 10.7639 = 100 ft-c, and log10(100) − 2 = 0.
		rig.reading(1076.39f);
		rig.sample(1);
		rig.frames(2);
		// 100 ft-c puts the needle straight up.
		assertEquals(0, app.needleTarget, 1e-3);
	}
}
