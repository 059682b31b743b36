/*
 * Runs a light meter in one activity. onSensorChanged stores timestamped raw readings in a
 * 220-slot ring. sampleRunnable calls sampleLight every intervalMs, which averages the recent
 * readings, applies the calibration curve, and updates the statistics and a 200-slot graph ring.
 * MeterView's thread redraws the dial, needles, graph, calibration table and menus from those
 * shared fields, while onTouch turns touches into button actions, graph gestures, menu picks and
 * calibration steps. A loader thread must finish sizes, paints and bitmaps before real frames
 * draw, and ad consent is resolved before a bottom banner is attached.
 */
package com.ralvalor.lightmeter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The activity is the view's touch listener, the sensor listener and the info dialog's dismiss
 * listener. Almost all of its state lives in package fields that the main thread writes and the
 * MeterView thread reads.
 */
public class MainActivity extends Activity implements
		DialogInterface.OnDismissListener, SensorEventListener,
		View.OnTouchListener {

	// Ad consent state
	// -----------------------------------------------------------------------------
	static boolean personalizedAds;
	/**
	 * These flags choose the request createAdView builds. nonPersonalizedAds is checked before
	 * personalizedAds, so it wins if both are set; with neither set, the banner layout is attached
	 * without an AdView.
	 */
	static boolean nonPersonalizedAds;
	/**
	 * Holds -1 until the consent info arrives. 0 means undecided and makes checkConsent show the
	 * form, 1 asks for personalized ads and 2 for non-personalized ads.
	 */
	static int consentStatus = -1;
	/**
	 * False when the consent info places the request outside the EEA-or-unknown case. applyConsent
	 * then loads personalized ads whatever consentStatus holds, and the info dialog hides its
	 * ad-settings link.
	 */
	static boolean consentValid = true;
	static boolean consentInfoReady;
	/**
	 * These are static, so they outlive a recreated activity in the same process. onCreate clears
	 * adLayoutReady and adViewAttached because each instance has a new rootLayout, but adLoaded
	 * stays true once the ads SDK has initialized.
	 */
	static boolean adLoaded;
	static boolean adLayoutReady;
	static boolean adViewAttached;
	/**
	 * Root of the content view. The ad layout is added to it on top of the MeterView and removed
	 * again on pause.
	 */
	static FrameLayout rootLayout;

	/**
	 * Row order is the selectedMenu index. The menu draws these labels top to bottom, and
	 * handleMenuTouch opens submenu 0 (Units) through 6 (CAL Delay).
	 */
	static final String[] menuLabels = { "Units", "Time Const", "Update Speed",
			"Graph Y-Axis", "Graph Update", "CAL Time", "CAL Delay" };

	/**
	 * The position here is unitIndex. applySettings copies it to sampleUnitMode, which changes
	 * only how readings are shown.
	 */
	static final String[] unitLabels = { "lux", "foot candle" };

	/**
	 * The position here is timeConstIndex, which applySettings maps to a 500, 1000, 2000 or 5000
	 * ms averaging window.
	 */
	static final String[] timeConstLabels = { "0.5 s", "1 s", "2s", "5s" };

	/**
	 * The position here is intervalIndex, which maps to an intervalMs of 100, 350 or 1000 between
	 * sampleLight runs.
	 */
	static final String[] intervalLabels = { "100 ms", "350 ms", "1 s" };

	/**
	 * Index 0 turns on autoScale; index 1 lets graph drags and pinches set the y range by hand.
	 */
	static final String[] yAxisLabels = { "Autoscale", "Manual" };

	/**
	 * applySettings turns Slow, Normal and Fast into graphUpdateStep 2, 1 and 0.
	 */
	static final String[] graphUpdateLabels = { "Slow", "Normal", "Fast" };

	/**
	 * The position here is calTimeIndex, which maps to calTimeSeconds 1, 4, 12 or 30: how long one
	 * calibration point is averaged.
	 */
	static final String[] calTimeLabels = { "1 s", "4 s", "12 s", "30 s" };

	/**
	 * The position here is calDelayIndex, which maps to calDelaySeconds 0, 2, 10 or 30: the wait
	 * after tapping a row before averaging starts.
	 */
	static final String[] calDelayLabels = { "0 s", "2 s", "10 s", "30 s" };

	/**
	 * Kept in a field because the listener can show the form only after its asynchronous load
	 * completes.
	 */
	private ConsentForm consentForm;
	/**
	 * Built once by createAdView and reused across pause and resume. The info dialog's ad-settings
	 * link drops it so the next build follows the new consent choice.
	 */
	RelativeLayout adLayout;

	boolean marketEnabled = true; // enable google play link
	boolean amazonEnabled = false; // enable amazon link
	boolean consentEnabled = true; // enable requesting ad consent
	boolean consentChecked = false; // adRetryRunnable has handed the consent info to checkConsent
	boolean testAds = false; // use test ad unit id

	/**
	 * Stays false until onResume has finished and again from onPause on. onTouch ignores every
	 * event while it is false, so no touch runs before sound, sensors and settings are set up.
	 */
	Boolean resumed = false;

	/**
	 * availableHeight is the screen height minus the banner strip; layoutSizes fits the whole
	 * meter into it.
	 */
	float screenWidth, availableHeight, densityDpi;
	float screenHeight;
	/**
	 * Describe the banner strip at the bottom: adTop is its top edge and adHeight its rounded-up
	 * height plus 2 px, both set in onCreate.
	 */
	float adTop, adHeight, adAreaWidth, adAreaLeft;

	// Light Sensor
	// -----------------------------------------------------------------------------
	SensorManager sensorManager;
	Sensor lightSensor;
	/**
	 * Rechecked on each resume, and cleared by registerSensor when no default light sensor comes
	 * back. It gates the unregister call in onPause and picks what the info dialog shows.
	 */
	boolean hasLightSensor = false;
	int spareIndex = 0;

	/**
	 * Copied from the sensor in registerSensor and shown only in the info dialog.
	 */
	String sensorName;
	String sensorVendor;
	int sensorVersion;
	float sensorResolution;
	float sensorMaxRange;
	float sensorPower;

	// Audio
	// -------------------------------------------------------------------------------------
	SoundPool soundPool;
	/**
	 * Id returned by SoundPool.load in onResume. Each click sound plays only when the id is
	 * non-zero and soundEnabled is true.
	 */
	int clickSoundId;
	boolean soundEnabled = true;
	float soundVolume = 1f;

	// SharedPreferences
	// ------------------------------------------------------------------------------
	SharedPreferences prefs;
	Toast toast;

	// Drawing
	// ---------------------------------------------------------------------------------------
	Canvas canvas;
	/**
	 * lastFrameTime starts at 0 and is set only after a full frame is posted, so the first frame
	 * after loading sees a very large delta. The needle and menu clamps stop that delta from
	 * overshooting.
	 */
	long frameTime, lastFrameTime;
	MeterView meterView;

	// Background loader
	// ----------------------------------------------------------------------------
	Thread loaderThread;
	/**
	 * Created on the main thread in onResume. sampleRunnable, and with it sampleLight, therefore
	 * runs on the same thread as onSensorChanged and onTouch.
	 */
	Handler sampleHandler;
	/**
	 * Set by the loader thread after the last bitmap. Until then MeterView draws only the progress
	 * ring and never touches the paints or bitmaps.
	 */
	Boolean loaderDone = false;
	/**
	 * The loader counts 3 steps and loadBitmaps 16 more. Progress therefore stops at 19 of 20 and
	 * the ring at 342 degrees, just before the real display takes over.
	 */
	int loadProgress = 0;
	int loadProgressTotal = 20;

	// Sensor and computed variables
	// -----------------------------------------------------------------------------
	float lux = 0f, logLux = 0f;
	/**
	 * maxLux and minLux start at sentinels that any real reading replaces. The reading line shows
	 * blank max and min until both have moved, and luxSum over sampleCount gives averageLux.
	 */
	float maxLux = -1000f, minLux = 100000f, averageLux = 0f, luxSum = 0f, elapsedSeconds = 0f;
	int sampleCount = 0;
	/**
	 * Start of the elapsed-time clock, set by the first sensor event and by resetStatistics.
	 */
	long startTime;
	/**
	 * Elapsed time is now minus startTime minus pausedTotal. Example: start at 0 s, pause at 10 s
	 * and resume at 15 s adds 5 s to pausedTotal, so at 20 s the display reads 15 s.
	 */
	long pauseStart = 0, pausedTotal = 0;
	/**
	 * Set by the first light event; sampleRunnable skips sampleLight until then.
	 */
	boolean sensorStarted = false;

	// Settings variables
	// ------------------------------------------------------------------------------------
	int sampleUnitMode = 0; // 0=lux,  1=foot candles
	int intervalMs = 350; // Milliseconds between samples
	int timeConstMs = 500; // Averaging window of the raw samples
	/**
	 * Slots never written keep time 0, so they are always too old for sampleLight's window. If the
	 * sensor delivers at the requested 25 ms period, 220 slots hold 5.5 s, more than the longest 5
	 * s window.
	 */
	float luxSamples[] = new float[220]; // Store raw sensor samples
	long sampleTimes[] = new long[220]; // Timestamp for each raw sample
	int sampleIndex = 0; // Index for writing into sample arrays

	/**
	 * The preferences store these indices and the menus change them. applySettings derives the
	 * working values from them, so any change to an index must be followed by applySettings.
	 */
	int unitIndex = 0; // Units Index
	int timeConstIndex = 1; // Time Const Index
	int intervalIndex = 0; // Sampling Interval Index
	int graphYAxisIndex = 0; // Graph Y-Axis Index
	int graphUpdateIndex = 1; // Graph Update Index
	int calTimeIndex = 0; // CAL Measure Time Index
	int calDelayIndex = 0; // CAL Delay Index

	// Control variables
	// ---------------------------------------------------------------------------------
	boolean infoPressed = false;
	/**
	 * Each button's pressed flag draws it highlighted. The draw loop clears the flag once 250 ms
	 * have passed since the matching press time.
	 */
	boolean clearPressed;
	long clearPressTime;
	/**
	 * Per-pointer state indexed by pointer id, 20 slots each. The arrays hold whether the pointer
	 * is a live graph gesture, the pointer index it had when it went down, whether it started
	 * inside the graph, and which touch slot it feeds.
	 */
	boolean[] pointerDown = new boolean[20];
	int[] pointerStartIndex = new int[20];
	boolean[] pointerInGraph = new boolean[20];
	/**
	 * A value of 1 sends this pointer's position to touch1X/Y; 2 sends it to touch2X/Y.
	 */
	int[] pointerSlot = new int[20];
	int touchMode = 0; // 0=release, 1=touch start/drag, 2=pinch-zoom

	// Touch positions of the first and second pointer
	float touch1X, touch1Y;
	float touch2X, touch2Y;
	/**
	 * Positions when the gesture began. MeterView compares the live positions with these to drag
	 * or scale the y range.
	 */
	float touch1StartX, touch1StartY;
	float touch2StartX, touch2StartY;

	// Display mode variables
	// ---------------------------------------------------------------------
	boolean calibrating = false;
	/**
	 * Mode 2 shows the calibration table in place of the graph. calibrating is set on entry and
	 * cleared by each way out, which also restores savedDisplayMode or selects the graph.
	 */
	int displayMode = 1; // 1=graph, 2=calibration

	// Calibration variables
	// --------------------------------------------------------------------------
	float calX2Coeff = 0f, calXCoeff = 1f, calCoeff = 0f;
	/**
	 * Seconds derived by applySettings; sampleLight compares elapsed milliseconds against these
	 * values times 1000.
	 */
	float calDelaySeconds = 0f, calTimeSeconds = 1f;

	// Graph variables
	// ---------------------------------------------------------------------------------
	boolean autoScale = false;
	float autoMax = 100000f, autoMin = .0001f;
	/**
	 * The y range when the current drag or pinch began. Each frame rebuilds graphYMin and
	 * graphYMax from these rather than from the last frame, so the motion never compounds.
	 */
	float savedYMin, savedYMax;
	float graphYMin = 0f, graphYMax = 5f; // graph y range in decades (log10)
	int spareIndex2 = 0;
	/**
	 * Value 2 averages each graphAverageWindow readings into one graph point. Values 1 and 0 store
	 * every reading, and 0 also draws only the newest 100 points instead of 200.
	 */
	int graphUpdateStep = 0;
	float graphSamples[] = new float[200]; // Graph display samples
	int graphWriteIndex = 0, graphCount = 0, graphSubCount = 0; // Graph write index, count and sub-sample count
	int graphAverageWindow = 4; // Slow mode downsampling window
	float graphAccum = 0; // Slow mode sum of the window's samples
	final ReentrantLock graphLock = new ReentrantLock(); // Held while graphSamples is written or drawn
	float dialLogOffset = 2f; // Dial offset (log10(lux) - this offset)

	// Animation/process variables
	// -----------------------------------------------------------------------
	float needleAngle = 0f, needleTarget = 0f, needleSpeed;
	/**
	 * Press flags and times for the three calibration buttons. The draw loop shows the pressed
	 * look for 250 ms and then clears the flag.
	 */
	boolean setCalPressed;
	long setCalPressTime;
	boolean clearCalPressed;
	long clearCalPressTime;
	boolean cancelPressed;
	long cancelPressTime;
	/**
	 * calMeasuredCount counts rows with a measured value, and calPointCount counts rows that also
	 * have an actual value. Row n can be measured once n-1 points are complete, and its actual
	 * value entered once measured; calPointIndex is the row being measured.
	 */
	int calPointCount = 0, calMeasuredCount = 0, calPointIndex = 0;
	/**
	 * calActive marks a running measurement. calDelayDone turns true when its delay phase ends and
	 * averaging begins.
	 */
	boolean calActive = false, calDelayDone = false;
	/**
	 * calMeasureStart is the tap time that starts the delay; calWindowStart is the moment
	 * averaging starts.
	 */
	long calMeasureStart, calWindowStart;
	/**
	 * These are raw averages, not calibrated values, because sampleLight skips the calibration
	 * curve while calActive.
	 */
	float calPoint1Value = 0f, calPoint2Value = 0f, calPoint3Value = 0f;
	float calActual1 = 0f, calActual2 = 0f, calActual3 = 0f;
	/**
	 * Mode to return to when calibration ends.
	 */
	int savedDisplayMode = 0;
	/**
	 * While true, sampleRunnable skips sampleLight, so the reading, statistics and graph all
	 * freeze.
	 */
	boolean paused = false;
	long unusedStart = 0;

	// Menu variables
	// --------------------------------------------------------------------------------
	boolean menuOpen = false;
	/**
	 * menuOpen is the target state, and menuProgress runs from 0 to 100 toward it in the draw
	 * loop. Touches on the menu count only above 50, once the labels start to show.
	 */
	float menuProgress = 0f;
	/**
	 * -1 means no submenu; otherwise it is a row of menuLabels.
	 */
	int selectedMenu = -1;
	/**
	 * One eighth of the graph height, truncated to whole pixels.
	 */
	int menuRowHeight;
	float menuTextSize, menuSlideHeight, menuWidth, menuLeft, menuBottom, menuLabelX;
	float unitMenuX, unitMenuY, unitMenuW, unitMenuRowH, unitMenuLabelX;
	float timeMenuX, timeMenuY, timeMenuW, timeMenuRowH, timeMenuLabelX;
	float intervalMenuX, intervalMenuY, intervalMenuW, intervalMenuRowH, intervalMenuLabelX;
	float graphYMenuX, graphYMenuY, graphYMenuW, graphYMenuRowH, graphYMenuLabelX;
	float graphUpdateMenuX, graphUpdateMenuY, graphUpdateMenuW, graphUpdateMenuRowH, graphUpdateMenuLabelX;
	float calTimeMenuX, calTimeMenuY, calTimeMenuW, calTimeMenuRowH, calTimeMenuLabelX;
	float calDelayMenuX, calDelayMenuY, calDelayMenuW, calDelayMenuRowH, calDelayMenuLabelX;

	// Layout variables
	// --------------------------------------------------------------------------------
	float dialTop, dialLeft, dialWidth, dialHeight;
	float panelTop, panelLeft, panelWidth, panelHeight, panelMargin;
	float panelInnerTop, panelInnerLeft, panelInnerWidth, panelInnerHeight;
	float meterTop, meterLeft, meterWidth, meterHeight;
	float pivotX, pivotY;
	float needleWidth, needleHeight, needleOffset, needlePivotX;
	float readingTextSize, smallTextSize;
	float readingX, readingY, maxMinY, averageY, meterMarkX;
	float dialTextSize, unitTextSize, unitLabelX, unitLabelY;
	float graphTop, graphLeft, graphWidth, graphHeight;
	float altGridUnit, altGraphTop, altGraphLeft, altGraphWidth, altGraphHeight, altGraphBottom;
	float gridUnit, graphInnerTop, graphInnerLeft, graphInnerWidth, graphInnerHeight, graphInnerBottom;
	float buttonWidth, buttonHeight;
	float clearX, clearY, infoX, infoY, pauseX, pauseY;
	float settingsX, settingsY, graphButtonX, graphButtonY, calModeX, calModeY;
	float dialRectX, dialRectY, dialRectW, dialRectH, dialRadius;
	float helpTextSize, calButtonTextSize;
	float calTableLeft, calTableTop, calTableWidth, calTableHeight;
	float setCalX, setCalY, setCalW, setCalH;
	float clearCalX, clearCalY, clearCalW, clearCalH;
	float cancelX, cancelY, cancelW, cancelH;
	float setCalTextX, clearCalTextX, cancelTextX;
	float calCol0X, calCol1X, calCol2X, calCol3X;
	float calHeaderY, calRow1Y, calRow2Y, calRow3Y, calRow4Y;
	float pointTextSize, optionalTextSize, headerTextSize, tapTextSize, delayTextSize, measureTextSize, valueTextSize;

	// Paints
	// --------------------------------------------------------------------------------
	Paint graphBorderPaint, graphGlowPaint, graphBackPaint, dialTextPaint,
			dialExponentPaint, innerBorderPaint, gridPaint, fadePaint, accentPaint,
			readingPaint, averagePaint, maxMinPaint, timePaint, curvePaint,
			dialBackPaint, tickPaint, minorTickPaint, ghostNeedlePaint,
			graphLinePaint, axisLabelPaint, axisTitlePaint, menuBackPaint,
			menuTextPaint, menuSelectedTextPaint, menuArrowPaint,
			menuSelectedArrowPaint, menuLinePaint, helpTextPaint,
			buttonBackPaint, buttonTextHighPaint, buttonTextActivePaint,
			buttonTextPaint, buttonPressedPaint, tableShadowPaint,
			tableLinePaint, pointLabelPaint, pointLabelSelPaint, optionalPaint,
			optionalSelPaint, headerPaint, smallLabelPaint, tapTextPaint,
			delayRingPaint, measureRingPaint, delayTextPaint, measureTextPaint,
			valuePaint, unitPaint, axisExponentPaint;

	/**
	 * Reused each frame to draw text along a line: the rotated dial labels and the vertical axis
	 * unit.
	 */
	Path labelPath;
	/**
	 * Reset and rebuilt for each of the three needle draws per frame.
	 */
	Matrix needleMatrix;

	// Bitmaps ---------------------------------------------------------------------------
	Bitmap backgroundBitmap, needleBitmap, clearBitmap, clearHlBitmap,
			infoBitmap, infoHlBitmap, pauseBitmap, pauseHlBitmap,
			settingsBitmap, settingsHlBitmap, graphBitmap, graphHlBitmap,
			calBitmap, calHlBitmap, pauseDisBitmap, clearDisBitmap;

	/**
	 * Main-thread handler for the ad retry and attach runnables; onPause removes both.
	 */
	final Handler uiHandler = new Handler();

	/**
	 * Polls every 250 ms until the consent listener has reported, then hands over to checkConsent
	 * once.
	 */
	Runnable adRetryRunnable = new Runnable() {
		@Override
		public void run() {
			if (consentInfoReady) {
				// Marks the hand-over so onResume stops restarting this poll.
				consentChecked = true;
				checkConsent();
			} else {
				uiHandler.postDelayed(adRetryRunnable, 250);
			}
		}
	};

	Runnable adAttachRunnable = new Runnable() {
		@Override
		public void run() {
			// Builds the layout first if it is missing, then attaches it only once.
			if (!adLayoutReady) createAdView();
			if (adLayoutReady && !adViewAttached) {
				rootLayout.addView(adLayout);
				adViewAttached = true;
			}
		}
	};

	/**
	 * Self-rescheduling sampling loop on sampleHandler. onPause stops it with removeCallbacks and
	 * onResume starts it again.
	 */
	private Runnable sampleRunnable = new Runnable() {
		@Override
		public void run() {
			long startTime = System.currentTimeMillis();
			if (!paused && sensorStarted) { sampleLight(); }
			int selfTimeMs = (int) (System.currentTimeMillis() - startTime);
			// Subtracts the time sampleLight took and clamps the wait to 20..1000 ms. At
			// intervalMs 350 and a 5 ms sample, the next run is 345 ms later.
			int waitTimeMs = intervalMs - selfTimeMs;
			if (waitTimeMs < 20) { waitTimeMs = 20; }
			if (waitTimeMs > 1000) { waitTimeMs = 1000; }
			sampleHandler.postDelayed(this, waitTimeMs);
		}
	};

	/**
	 * Sets up the consent lookup, window flags and screen geometry, starts the loader thread and
	 * shows the MeterView. Sensors, sound and sampling start later, in onResume.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A launcher MAIN intent that lands on a non-root instance finishes it before any state or
		// views are built; other intents carry on.
		if (!isTaskRoot()) {
			// Android launched another instance of the root activity into an existing task, so just quietly finish and go away
			Intent intent = getIntent();
			if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(intent.getAction())) { finish(); return; }
		}

		// Each instance has a new rootLayout, so ad views from an earlier instance count as not
		// attached.
		adLayoutReady = false;
		adViewAttached = false;

		// Resets the static consent state and starts an asynchronous lookup. Its listener only
		// records the result; adRetryRunnable acts on it from the main thread.
		if (consentEnabled) {
			personalizedAds = false;
			nonPersonalizedAds = false;
			consentStatus = -1;
			consentValid = true;
			consentInfoReady = false;

			ConsentInformation consentInformation = ConsentInformation.getInstance(this);
			String[] publisherIds = {"pub-0000000000000000"};
			consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {

				@Override
				public void onConsentInfoUpdated(ConsentStatus status) {
					consentInfoReady = true;
					ConsentInformation consentInfo = ConsentInformation.getInstance(getBaseContext());
					// In the EEA-or-unknown case an UNKNOWN status maps to 0, so the form is
					// shown. Elsewhere UNKNOWN maps to 1, and because consentValid is false,
					// personalized ads load.
					if (consentInfo.isRequestLocationInEeaOrUnknown()) {
						consentValid = true;
						switch (status) {
							case PERSONALIZED:
								consentStatus = 1;
								break;
							case NON_PERSONALIZED:
								consentStatus = 2;
								break;
							case UNKNOWN:
								consentStatus = 0;
								break;
						}
					} else {
						consentValid = false;
						switch (status) {
							case PERSONALIZED:
								consentStatus = 1;
								break;
							case NON_PERSONALIZED:
								consentStatus = 2;
								break;
							case UNKNOWN:
								consentStatus = 1;
								break;
						}
					}
				}

				// Leaves consentInfoReady false, so adRetryRunnable keeps waiting and checkConsent
				// is not called.
				@Override
				public void onFailedToUpdateConsentInfo(String errorDescription) {
				}
			});
		}

		// make it fullscreen
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Keeps the display on while the meter runs.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Hardware volume keys then adjust the music stream that the SoundPool clicks play on.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		//
		// Get screen dimensions
		// -------------------------------------------------------------------------------------------
		densityDpi = this.getResources().getDisplayMetrics().densityDpi;
		screenWidth = this.getResources().getDisplayMetrics().widthPixels;
		screenHeight = this.getResources().getDisplayMetrics().heightPixels;

		// Banner height scales as 50 per 320 of width. A 1080 px wide screen gives 168.75 px, so
		// adHeight is 171 and availableHeight is 1920 - 171 = 1749.
		float bannerHeight = (screenWidth / 320 * 50);
		adTop = screenHeight - bannerHeight - 1;
		adAreaLeft = 0f;
		adAreaWidth = screenWidth;
		adHeight = (float) Math.ceil(bannerHeight) + 2;
		availableHeight = screenHeight - adHeight;

		// Clears the graph ring before the loader and draw threads start.
		for (int i = 0; i < 200; i++) {
			graphSamples[i] = 0;
		}

		loaderDone = false;
		loadProgress = 0;
		// Started before the view, so sizes, paints and bitmaps load while the first frames show
		// the progress ring. layoutSizes needs the screen sizes computed above.
		startLoader();

		// Its drawing thread starts in onResume, and drawing waits for the surface to become
		// valid.
		meterView = new MeterView(this);
		meterView.setOnTouchListener(this);

		rootLayout = new FrameLayout(this);
		rootLayout.addView(meterView);
		setContentView(rootLayout);

		// Starts the consent poll after the content view exists, since the ad layout attaches to
		// rootLayout.
		if (consentEnabled) uiHandler.post(adRetryRunnable);

	}

	/**
	 * Builds the consent form with both personalized and non-personalized options and starts its
	 * load. The listener shows the form when it has loaded and applies the choice when it closes.
	 */
	private void showConsent() {
		URL privacyUrl = null;
		try { privacyUrl = new URL("http://www.meterapp.example/privacy_policy/pp41.html"); } // privacy policy url
		catch (MalformedURLException e) {}
		consentForm = new ConsentForm.Builder(this, privacyUrl).withListener(new ConsentFormListener() {

			@Override
			public void onConsentFormLoaded() {
				// The load may finish after the activity has begun finishing; showing is skipped
				// then, and a stale window token is caught.
				if (!isFinishing()) {
					try { consentForm.show(); }
					catch (WindowManager.BadTokenException e) { e.printStackTrace(); }
				}
			}

			@Override
			public void onConsentFormClosed(ConsentStatus status, Boolean userPrefersAdFree) {
				// Any answer other than PERSONALIZED, including a preference for no ads, is
				// treated as non-personalized before ads load.
				if (status.equals(ConsentStatus.PERSONALIZED)) {
					consentStatus = 1;
					applyConsent();
				} else {
					consentStatus = 2;
					applyConsent();
				}
			}

			@Override
			public void onConsentFormError(String errorDescription) {
				// A form error leaves the status undecided and loads no ads for now.
				consentStatus = 0;
			}

			@Override
			public void onConsentFormOpened() {}

		}).withPersonalizedAdsOption().withNonPersonalizedAdsOption().build();

		consentForm.load();

		try { Thread.sleep(10); } catch (InterruptedException e) { e.printStackTrace(); }
	}

	private void checkConsent() { // show the consent form if consent is unknown, otherwise apply it
		if (consentStatus == 0) showConsent();
		else applyConsent();
	}

	/**
	 * Outside the EEA-or-unknown case, personalized ads load whatever the status. Inside it, only
	 * status 1 or 2 loads ads.
	 */
	private void applyConsent() { // apply user consent choice
		if (consentValid) {
			if (consentStatus == 1) {
				personalizedAds = true;
				loadAds();
			} else if (consentStatus == 2) {
				nonPersonalizedAds = true;
				loadAds();
			}
		} else {
			personalizedAds = true;
			loadAds();
		}
	}

	/**
	 * Caps the ad content rating at G, then initializes the ads SDK. The completion callback
	 * builds and attaches the banner.
	 */
	private void loadAds() {
		MobileAds.setRequestConfiguration(MobileAds.getRequestConfiguration().toBuilder().setMaxAdContentRating("G").build());

		// adLoaded is static, so after an earlier instance initialized the SDK, this also
		// schedules the attach 250 ms later.
		if (adLoaded) uiHandler.postDelayed(adAttachRunnable, 250);

		MobileAds.initialize(this, new OnInitializationCompleteListener() {
			@Override
			public void onInitializationComplete(InitializationStatus initializationStatus) {
				// Marks the SDK ready so createAdView, which returns early without it, can build
				// the layout.
				adLoaded = true;
				if (!adLayoutReady) createAdView();
				if (adLayoutReady && !adViewAttached) {
					rootLayout.addView(adLayout);
					adViewAttached = true;
				}
			}
		});
	}

	/**
	 * Builds a RelativeLayout holding one banner in a full-width strip at adTop and marks it
	 * ready. It returns without building until the SDK has initialized.
	 */
	private void createAdView() {
		if (!adLoaded) return;
		if (!consentEnabled) return;
		adLayout = new RelativeLayout(this);

		// Width is the screen width and height is adHeight, pushed down by adTop so the strip sits
		// below availableHeight.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) screenWidth, (int) adHeight);
		params.leftMargin = 0;
		params.topMargin = (int) adTop;

		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);

		if (consentEnabled) {
			AdView adView = new AdView(this);
			adView.setAdSize(AdSize.BANNER);

			// Test mode also sends the npa extra with its request.
			if (testAds) {
				adView.setAdUnitId("ca-app-pub-3940256099942544/6300978111"); // Test Banner id
				Bundle extras = new Bundle();
				extras.putString("npa", "1");
				AdRequest adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
				adView.loadAd(adRequest);
				linearLayout.addView(adView);
			} else if (nonPersonalizedAds) {
				Bundle extras = new Bundle();
				extras.putString("npa", "1");
				AdRequest adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
				adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000"); // banner ad unit id
				adView.loadAd(adRequest);
				linearLayout.addView(adView);
			} else {
				// With neither flag set, the layout is still marked ready and attached, but holds
				// no AdView.
				if (personalizedAds) {
					adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000"); // banner ad unit id
					AdRequest adRequest = new AdRequest.Builder().build();
					adView.loadAd(adRequest);
					linearLayout.addView(adView);
				}
			}
		}

		adLayout.addView(linearLayout, params);
		adLayoutReady = true;
	}

	/**
	 * Stops timers and the draw thread before releasing resources. Settings are saved,
	 * meterView.stop joins the draw thread, then the banner is detached, the sound pool released
	 * and the sensor listener removed.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		resumed = false;

		// Nothing queued runs while paused; onResume reposts the consent poll and the sampling
		// loop.
		uiHandler.removeCallbacks(adRetryRunnable);
		uiHandler.removeCallbacks(adAttachRunnable);
		sampleHandler.removeCallbacks(sampleRunnable);
		// Uses the prefs object that loadPreferences set in onResume.
		savePreferences();
		// Blocks until the draw thread has left its loop, so no frame uses the state released
		// below.
		meterView.stop();

		if (adLayoutReady && adViewAttached) {
			rootLayout.removeView(adLayout);
			adViewAttached = false;
		}

		// Released here and recreated in onResume, so clicks always use the current pool.
		soundPool.release();

		if (hasLightSensor) sensorManager.unregisterListener(this);

	}

	/**
	 * Starts the draw thread, reattaches the banner, clears transient press and calibration state,
	 * and reloads settings. It then rebuilds sound, sensor registration and the sampling loop
	 * before enabling touches.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// start returns at once when the thread already runs, so the second call below has no
		// effect then.
		meterView.start();

		if (consentEnabled) {
			// Builds the banner layout now if consent and the SDK became ready before it existed.
			if (!adLayoutReady) createAdView();
			if (adLayoutReady && !adViewAttached) {
				rootLayout.addView(adLayout);
				adViewAttached = true;
			}
		}
		// Restarts the consent poll that onPause removed, until it has checked consent.
		if (consentEnabled && !consentChecked) {
			uiHandler.removeCallbacks(adRetryRunnable);
			uiHandler.post(adRetryRunnable);
		}

		// A pause may have come mid-press or mid-measurement. These resets drop highlights, end
		// any calibration measurement and forget all pointers.
		infoPressed = false;
		clearPressed = false;
		setCalPressed = false;
		clearCalPressed = false;
		cancelPressed = false;
		calibrating = false;
		calActive = false;
		selectedMenu = -1;
		// The graph range restarts from its current values, so an old gesture cannot shift it.
		savedYMin = graphYMin;
		savedYMax = graphYMax;
		for (int i = 0; i < 20; i++) {
			pointerDown[i] = false;
		}

		// Settings load before applySettings, which derives intervals, windows and graph mode from
		// the loaded indices. displayMode also reloads, and because savePreferences stores 2 as 1,
		// the meter never resumes in the calibration table.
		loadPreferences();

		applySettings();

		soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
		// The pool was released in onPause, so it and its click sound load again on every resume.
		clickSoundId = soundPool.load(this, R.raw.clcik, 1);

		// get sensorManager and check for a light sensor
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		List<Sensor> sensors = sensorManager
				.getSensorList(Sensor.TYPE_LIGHT);
		// An empty list shows a toast and registers nothing. sampleLight then never runs, because
		// no event sets sensorStarted.
		if (sensors.size() == 0) {
			hasLightSensor = false;
			Toast toast = Toast.makeText(this, "No Light Sensor Detected!", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		} else {
			hasLightSensor = true;
		}

		// Registration must follow the hasLightSensor check, which it reads.
		registerSensor();

		sampleHandler = new Handler();
		// The first run comes 150 ms after resume; each run then schedules the next.
		sampleHandler.postDelayed(sampleRunnable, 150);

		meterView.start();

		// Set last, so onTouch acts only once every resource above exists.
		resumed = true;
	}

	// Register with the light sensor
	private void registerSensor() {

		// Registers for the default light sensor and copies its details for the info dialog. A
		// null sensor clears hasLightSensor and shows the same toast as an empty sensor list.
		if (hasLightSensor) {

			lightSensor = sensorManager.getDefaultSensor(
					Sensor.TYPE_LIGHT);

			if (lightSensor != null) {
				// 25000 is the requested sampling period in microseconds, 40 events per second;
				// the platform may deliver at another rate.
				sensorManager.registerListener(this, lightSensor,
						25000);
				sensorName = lightSensor.getName();
				sensorVendor = lightSensor.getVendor();
				sensorVersion = lightSensor.getVersion();
				sensorResolution = lightSensor.getResolution();
				sensorMaxRange = lightSensor.getMaximumRange();
				sensorPower = lightSensor.getPower();
			} else {
				hasLightSensor = false;
				Toast toast = Toast.makeText(this, "No Light Sensor Detected!", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}

		}
	}

	/**
	 * Turns the persisted menu indices into working values; an index outside the mapped ones gets
	 * the first option's value. Call it after loadPreferences and after every menu change.
	 */
	private void applySettings() {
		sampleUnitMode = unitIndex; // 0=lux, 1=foot candles
		calTimeSeconds = 1f;
		if (calTimeIndex == 1) calTimeSeconds = 4f;
		if (calTimeIndex == 2) calTimeSeconds = 12f;
		if (calTimeIndex == 3) calTimeSeconds = 30f;
		calDelaySeconds = 0f;
		if (calDelayIndex == 1) calDelaySeconds = 2f;
		if (calDelayIndex == 2) calDelaySeconds = 10f;
		if (calDelayIndex == 3) calDelaySeconds = 30f;
		intervalMs = 100;
		if (intervalIndex == 1) intervalMs = 350;
		if (intervalIndex == 2) intervalMs = 1000;
		timeConstMs = 500;
		if (timeConstIndex == 1) timeConstMs = 1000;
		if (timeConstIndex == 2) timeConstMs = 2000;
		if (timeConstIndex == 3) timeConstMs = 5000;
		// Choosing Autoscale also resets the autoscale bounds.
		if (graphYAxisIndex == 0) {
			autoScale = true;
			autoMax = 100000f;
			autoMin = .0001f;
		} else autoScale = false;
		// Maps Slow 0 to 2, Normal 1 to 1 and Fast 2 to 0.
		graphUpdateStep = 2 - graphUpdateIndex;
	}

	///
	/// process touch events
	///
	@Override
	public boolean onTouch(View view, MotionEvent event) {

		// Every event returns true so the view keeps receiving the gesture; nothing is handled
		// before onResume finishes.
		if (resumed) {

			int pointers = event.getPointerCount();
			int action = event.getActionMasked();
			int actionIndex = event.getActionIndex();
			int pointerId = event.getPointerId(actionIndex);

			// The pointer arrays have 20 slots, so the count is capped before the loop below
			// indexes them.
			if (pointers > 20) pointers = 20;

			// Refreshes live graph pointers first. A pointer still inside the graph updates its
			// touch slot; one that has left ends the whole gesture by releasing every graph
			// pointer and resetting touchMode.
			for (int n = 0; n < pointers; n++) {
				if (pointerDown[n]) {
					float px = event.getX(pointerStartIndex[n]);
					float py = event.getY(pointerStartIndex[n]);

					if (pointerInGraph[n]) {
						if (py > graphTop && py < graphTop + graphHeight
								&& px > graphLeft && px < graphLeft
								+ graphWidth) {
							if (pointerSlot[n] == 1) {
								touch1X = px;
								touch1Y = py;
							} else {
								touch2X = px;
								touch2Y = py;
							}
						} else {
							pointerDown[n] = false;
							touchMode = 0;
							for (int r = 0; r < 20; r++) {
								if (pointerDown[r]
										&& pointerInGraph[r])
									pointerDown[r] = false;
							}
						}
					}
				}
			}

			switch (action) {

				// A first finger can start a graph drag, press a calibration control, or hit one
				// of the six buttons. The tests are independent, so each region is checked in
				// turn.
				case MotionEvent.ACTION_DOWN: {

					float x = event.getX(actionIndex);
					float y = event.getY(actionIndex);

					// Resets the slot first, so a down outside the graph never leaves a stale
					// gesture.
					pointerDown[pointerId] = false;
					pointerInGraph[pointerId] = false;
					pointerStartIndex[pointerId] = actionIndex;

					// Graph drags start only outside calibration and with the menu fully closed.
					// They snapshot the y range that MeterView shifts from.
					if (!calibrating && menuProgress == 0
							&& y > graphTop && y < graphTop + graphHeight
							&& x > graphLeft && x < graphLeft + graphWidth) {
						pointerDown[pointerId] = true;
						pointerInGraph[pointerId] = true;
						touchMode = 1;
						pointerSlot[pointerId] = touchMode;
						touch1StartX = x;
						touch1X = x;
						touch1StartY = y;
						touch1Y = y;
						savedYMin = graphYMin;
						savedYMax = graphYMax;
					}

					// Calibration panel buttons ----------------------------------------------------------------
					if (calibrating && y > graphTop && y < graphTop + graphHeight
							&& x > graphLeft && x < graphLeft + graphWidth) {
						// Set CAL needs at least one completed point. It leaves calibration mode
						// before fitting; a failed fit keeps the old coefficients and shows its
						// own toast.
						if (y > setCalY && y < setCalY + setCalH && x > setCalX && x < setCalX + setCalW && calPointCount > 0) {
							setCalPressTime = System.currentTimeMillis();
							setCalPressed = true;
							displayMode = savedDisplayMode;
							calibrating = false;
							if (calibrationFinish()) {
								String calText = "";
								if (calPointCount == 1) calText = "Calibration set with 1 calibration point";
								if (calPointCount == 2) calText = "Calibration set with 2 calibration points";
								if (calPointCount == 3) calText = "Calibration set with 3 calibration points";
								Toast calToast = Toast.makeText(this, calText, Toast.LENGTH_SHORT);
								calToast.show();
							}

						}
						// Clear CAL resets the curve to the identity (0, 1, 0) and leaves
						// calibration mode.
						if (y > clearCalY && y < clearCalY + clearCalH && x > clearCalX
								&& x < clearCalX + clearCalW) {
							clearCalPressTime = System.currentTimeMillis();
							clearCalPressed = true;
							calActive = false;
							calX2Coeff = 0;
							calXCoeff = 1;
							calCoeff = 0;
							displayMode = savedDisplayMode;
							calibrating = false;
							Toast calToast = Toast.makeText(this,
									"Calibration Cleared", Toast.LENGTH_SHORT);
							calToast.show();
						}
						// Cancel leaves calibration without changing the coefficients.
						if (y > cancelY && y < cancelY + cancelH && x > cancelX
								&& x < cancelX + cancelW) {
							calActive = false;
							cancelPressTime = System.currentTimeMillis();
							cancelPressed = true;
							displayMode = savedDisplayMode;
							calibrating = false;
						}
						// Row taps work only while no measurement runs. Taps in the measured
						// column start a measurement; taps in the actual column open an entry
						// dialog.
						if (!calActive) {
							// Point 1 can always be measured again. Rows 2 and 3 open once the
							// previous point has an actual value.
							if (y > calRow1Y && y < calRow2Y && x > calCol1X
									&& x < calCol2X) {
								// The delay counts from now; sampleLight starts averaging once
								// calDelaySeconds have passed.
								calMeasureStart = System.currentTimeMillis();
								calPointIndex = 1;
								calDelayDone = false;
								calActive = true;
							}
							if (calPointCount > 0 && y > calRow2Y && y < calRow3Y && x > calCol1X && x < calCol2X) {
								calMeasureStart = System.currentTimeMillis();
								calPointIndex = 2;
								calDelayDone = false;
								calActive = true;
							}
							if (calPointCount > 1 && y > calRow3Y && y < calRow4Y && x > calCol1X && x < calCol2X) {
								calMeasureStart = System.currentTimeMillis();
								calPointIndex = 3;
								calDelayDone = false;
								calActive = true;
							}
							// Actual values can be entered only for measured rows. The dialog
							// shows the measured raw average and prefills the current actual
							// value.
							if (calMeasuredCount > 0 && y > calRow1Y && y < calRow2Y && x > calCol2X && x < calCol3X) {
								LayoutInflater factory = LayoutInflater.from(this);
								final View actualView = factory.inflate(R.layout.cal_actual1, null);
								AlertDialog.Builder builder = new AlertDialog.Builder(this);
								builder.setView(actualView);
								final EditText actualInput = actualView.findViewById(R.id.editTextActual1);
								TextView textView = actualView.findViewById(R.id.textView1);
								String str;
								// Rounds to two decimals: 123.456 becomes 12346 / 100 = 123.46.
								str = "Point 1 measured value = " + String.valueOf(Math.round(calPoint1Value * 100f) / 100f);
								textView.setText(str + "\n" + "Enter what it should have been:");
								actualInput.setText(String.valueOf(calActual1));
								builder.setCancelable(false)
										.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.cancel();
											}
										})
										.setPositiveButton("OK", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,
											                    int which) {

												// Starts from the old value, so a parse failure
												// leaves calActual1 unchanged.
												float actualValue = calActual1;
												boolean isNumber = true;

												try {
													actualValue = Float.valueOf(actualInput.getText().toString());
												} catch (NumberFormatException e) {
													isNumber = false;
													e.printStackTrace();
													String text = "Could not covert to a number!";
													int duration = Toast.LENGTH_SHORT;
													toast = Toast.makeText(MainActivity.this, text, duration);
													toast.setGravity(Gravity.CENTER, 0, 0);
													toast.show();
												}
												if (isNumber) {
													// Accepted values lie between 0.1 and 100000, and
													// calibrationFinish takes their log10. Accepting one
													// completes point 1.
													if (actualValue >= .1 && actualValue <= 100000) {
														calActual1 = actualValue;
														// Raises the count but never lowers it, so
														// re-entering point 1 keeps the later points.
														if (calPointCount < 1) calPointCount = 1;
													} else {
														String text = "Must be between 0.1 and 100000!";
														int duration = Toast.LENGTH_SHORT;
														toast = Toast.makeText(MainActivity.this, text, duration);
														toast.setGravity(Gravity.CENTER, 0, 0);
														toast.show();
													}
												}
											}
										});
								builder.create().show();
							}
							// Same dialog for point 2; a valid entry completes two points.
							if (calMeasuredCount > 1 && y > calRow2Y && y < calRow3Y && x > calCol2X
									&& x < calCol3X) {
								LayoutInflater factory = LayoutInflater.from(this);
								final View actualView = factory.inflate(R.layout.cal_actual1, null);
								AlertDialog.Builder builder = new AlertDialog.Builder(this);
								builder.setView(actualView);
								final EditText actualInput = actualView.findViewById(R.id.editTextActual1);
								TextView textView = actualView.findViewById(R.id.textView1);
								String str;
								str = "Point 2 measured value = " + String.valueOf(Math.round(calPoint2Value * 100f) / 100f);
								textView.setText(str + "\n" + "Enter what it should have been:");
								actualInput.setText(String.valueOf(calActual2));
								builder.setCancelable(false)
										.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.cancel();
											}
										})
										.setPositiveButton("OK", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,
											                    int which) {

												float actualValue = calActual2;
												boolean isNumber = true;

												try {
													actualValue = Float.valueOf(actualInput.getText().toString());
												} catch (NumberFormatException e) {
													isNumber = false;
													e.printStackTrace();
													String text = "Could not covert to a number!";
													int duration = Toast.LENGTH_SHORT;
													toast = Toast.makeText(MainActivity.this, text, duration);
													toast.setGravity(Gravity.CENTER, 0, 0);
													toast.show();
												}
												if (isNumber) {
													if (actualValue >= .1 && actualValue <= 100000) {
														calActual2 = actualValue;
														if (calPointCount < 2) calPointCount = 2;
													} else {
														String text = "Must be between 0.1 and 100000!";
														int duration = Toast.LENGTH_SHORT;
														toast = Toast.makeText(MainActivity.this, text, duration);
														toast.setGravity(Gravity.CENTER, 0, 0);
														toast.show();
													}
												}
											}
										});
								builder.create().show();
							}
							// Same dialog for point 3; a valid entry completes all three points.
							if (calMeasuredCount > 2 && y > calRow3Y && y < calRow4Y && x > calCol2X && x < calCol3X) {
								LayoutInflater factory = LayoutInflater.from(this);
								final View actualView = factory.inflate(R.layout.cal_actual1, null);
								AlertDialog.Builder builder = new AlertDialog.Builder(this);
								builder.setView(actualView);
								final EditText actualInput = actualView.findViewById(R.id.editTextActual1);
								TextView textView = actualView.findViewById(R.id.textView1);
								String str;
								str = "Point 3 measured value = " + String.valueOf(Math.round(calPoint3Value * 100f) / 100f);
								textView.setText(str + "\n" + "Enter what it should have been:");
								actualInput.setText(String.valueOf(calActual3));
								builder.setCancelable(false)
										.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.cancel();
											}
										})
										.setPositiveButton("OK", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,
											                    int which) {

												float actualValue = calActual3;
												boolean isNumber = true;

												try {
													actualValue = Float.valueOf(actualInput.getText().toString());
												} catch (NumberFormatException e) {
													isNumber = false;
													e.printStackTrace();
													String text = "Could not covert to a number!";
													int duration = Toast.LENGTH_SHORT;
													toast = Toast.makeText(MainActivity.this, text, duration);
													toast.setGravity(Gravity.CENTER, 0, 0);
													toast.show();
												}
												if (isNumber) {
													if (actualValue >= .1 && actualValue <= 100000) {
														calActual3 = actualValue;
														if (calPointCount < 3) calPointCount = 3;
													} else {
														String text = "Must be between 0.1 and 100000!";
														int duration = Toast.LENGTH_SHORT;
														toast = Toast.makeText(MainActivity.this, text, duration);
														toast.setGravity(Gravity.CENTER, 0, 0);
														toast.show();
													}
												}
											}
										});
								builder.create().show();
							}
						}
					}

					// Settings button
					if (x > settingsX && x < settingsX + buttonWidth && y > settingsY && y < settingsY + buttonHeight) {

						// The settings button also leaves calibration mode before opening or
						// closing the menu.
						if (displayMode == 2) {
							displayMode = savedDisplayMode;
							calActive = false;
							calibrating = false;
						}

						// sound
						if (clickSoundId != 0 && soundEnabled) {
							soundPool.play(clickSoundId, soundVolume,
									soundVolume, 0, 0, 1f);
						}
						// Toggles the menu; opening always starts with no submenu selected.
						if (menuOpen)
							menuOpen = false;
						else {
							selectedMenu = -1;
							menuOpen = true;
						}
					} else if (x > graphLeft && x < graphLeft + graphWidth
							&& y > graphTop && y < graphTop + graphHeight) {
						// While the menu is open, a tap in the graph area goes to handleMenuTouch,
						// which closes the menu if the tap misses every item. Taps outside the
						// graph close it directly.
						if (menuOpen && !calActive)
							handleMenuTouch(x, y, 0);
					} else
						menuOpen = false;

					// Clear button
					if (x > clearX && x < clearX + buttonWidth
							&& y > clearY && y < clearY + buttonHeight
							&& (!calibrating || !calActive)) {
						// Clear works unless a calibration measurement is running. It restarts the
						// clock, statistics and graph.
						clearPressTime = System.currentTimeMillis();
						clearPressed = true;

						resetStatistics();

						// sound
						if (clickSoundId != 0 && soundEnabled) {
							soundPool.play(clickSoundId, soundVolume,
									soundVolume, 0, 0, 1f);
						}
					}

					// Pause button
					if (x > pauseX && x < pauseX + buttonWidth
							&& y > pauseY && y < pauseY + buttonHeight
							&& !calibrating) {
						// Pausing records pauseStart, and resuming adds the paused span to
						// pausedTotal so elapsed time skips it. The button is ignored during
						// calibration.
						paused = !paused;
						if (paused) pauseStart = System.currentTimeMillis();
						else pausedTotal += System.currentTimeMillis() - pauseStart;
						// sound
						if (clickSoundId != 0 && soundEnabled) {
							soundPool.play(clickSoundId, soundVolume, soundVolume, 0, 0, 1f);
						}
					}

					// Info button
					if (x > infoX && x < infoX + buttonWidth && y > infoY && y < infoY + buttonHeight) {
						// infoPressed keeps the info button highlighted until onDismiss clears it.
						infoPressed = true;
						showInfoDialog();
						// sound
						if (clickSoundId != 0 && soundEnabled) {
							soundPool.play(clickSoundId, soundVolume, soundVolume, 0, 0, 1f);
						}
					}

					// Graph mode and Cal mode buttons
					if (x > graphButtonX && x < graphButtonX + buttonWidth
							&& y > graphButtonY && y < graphButtonY + buttonHeight) {
						// The graph button always leaves calibration mode for the graph.
						displayMode = 1;
						calActive = false;
						calibrating = false;
						// sound
						if (clickSoundId != 0 && soundEnabled) {
							soundPool.play(clickSoundId, soundVolume,
									soundVolume, 0, 0, 1f);
						}
					}
					if (x > calModeX && x < calModeX + buttonWidth
							&& y > calModeY
							&& y < calModeY + buttonHeight) {
						menuOpen = false;
						// The cal button toggles. From calibration it returns to the saved mode;
						// otherwise it clears all points and the running average, unpauses, and
						// enters mode 2.
						if (displayMode == 2) {
							displayMode = savedDisplayMode;
							calActive = false;
							calibrating = false;
						} else {
							calActual1 = 0f;
							calActual2 = 0f;
							calActual3 = 0f;
							calPoint1Value = 0f;
							calPoint2Value = 0f;
							calPoint3Value = 0f;
							luxSum = 0f;
							sampleCount = 0;
							averageLux = 0f;
							savedDisplayMode = displayMode;
							displayMode = 2;
							calPointCount = 0;
							calMeasuredCount = 0;
							calActive = false;
							calibrating = true;
							paused = false;
						}
						// sound
						if (clickSoundId != 0 && soundEnabled) {
							soundPool.play(clickSoundId, soundVolume,
									soundVolume, 0, 0, 1f);
						}
					}
					break;
				}

				// Releasing a graph pointer ends the gesture for every graph pointer, so lifting
				// one finger of a pinch does not leave a one-finger drag.
				case MotionEvent.ACTION_UP:
					if (pointerDown[pointerId]) {
						if (pointerInGraph[pointerId]) {
							touchMode = 0;
							for (int r = 0; r < 20; r++) {
								if (pointerDown[r] && pointerInGraph[r])
									pointerDown[r] = false;
							}
						}
						pointerDown[pointerId] = false;
					}

					break;

				// Moves only feed the menu: handleMenuTouch with mode 1 updates the selected row
				// but never closes the menu. Graph positions are refreshed by the loop above.
				case MotionEvent.ACTION_MOVE: {
					float x = event.getX(actionIndex);
					float y = event.getY(actionIndex);
					if (x > graphLeft && x < graphLeft + graphWidth
							&& y > graphTop && y < graphTop + graphHeight
							&& menuOpen && !calActive) {
						handleMenuTouch(x, y, 1);
					}
					break;
				}

				// A cancelled gesture is cleaned up like a release.
				case MotionEvent.ACTION_CANCEL:

					if (pointerDown[pointerId]) {
						if (pointerInGraph[pointerId]) {
							touchMode = 0;
							for (int r = 0; r < 20; r++) {
								if (pointerDown[r] && pointerInGraph[r])
									pointerDown[r] = false;
							}
						}
						pointerDown[pointerId] = false;
					}

					break;

				// ACTION POINTER DOWN -------------------------------------------------------------------
				case MotionEvent.ACTION_POINTER_DOWN: {

					float x = event.getX(actionIndex);
					float y = event.getY(actionIndex);

					// Only a pointer not already tracked is considered. A second finger in the
					// graph during a drag turns it into a pinch and takes touch slot 2; any other
					// extra finger is ignored.
					if (!pointerDown[pointerId]) {
						pointerDown[pointerId] = false;
						pointerInGraph[pointerId] = false;
						pointerStartIndex[pointerId] = actionIndex;

						if (!calibrating && menuProgress == 0
								&& y > graphTop
								&& y < graphTop + graphHeight
								&& x > graphLeft
								&& x < graphLeft + graphWidth) {
							if (touchMode == 1) {
								pointerDown[pointerId] = true;
								pointerInGraph[pointerId] = true;
								touchMode++;
								pointerSlot[pointerId] = touchMode;
								if (touchMode == 1) {
									touch1StartX = x;
									touch1X = x;
									touch1StartY = y;
									touch1Y = y;
								} else {
									touch2StartX = x;
									touch2X = x;
									touch2StartY = y;
									touch2Y = y;
								}
							} else {
								pointerDown[pointerId] = false;
							}
						}
					}
					break;
				}

				// Lifting any graph finger ends the gesture; a new first finger has to start it
				// again.
				case MotionEvent.ACTION_POINTER_UP:
					if (pointerDown[pointerId]) {
						if (pointerInGraph[pointerId]) {
							touchMode = 0;
							for (int r = 0; r < 20; r++) {
								if (pointerDown[r] && pointerInGraph[r])
									pointerDown[r] = false;
							}
						}
						pointerDown[pointerId] = false;
					}

					break;

				default:
					break;
			}

		}
		return true;
	}

	///
	/// finish calibration: fit log10(actual) against log10(measured)
	///
	private boolean calibrationFinish() {

		// Fits the displayed log10(lux) as a function of log10(raw), using the first calPointCount
		// points. One point gives a pure offset, two give a straight line, and three give the
		// parabola through all three. sampleLight applies the result as lux = 10^(calX2Coeff·L² +
		// calXCoeff·L + calCoeff) with L = log10(raw), so 0, 1, 0 is the identity. Returns false
		// and leaves the previous coefficients untouched when a value it needs is zero, or when
		// two measured values are equal.
		float log10Ref1 = 0f, log10Ref2 = 0f, log10Ref3 = 0f, log10Avg1 = 0f,
				log10Avg2 = 0f, log10Avg3 = 0f;

		// Zero values keep a log of 0 here, and the checks below reject them with errorCode 2.
		if (calActual1 != 0) log10Ref1 = (float) Math.log10(calActual1);
		if (calPoint1Value != 0) log10Avg1 = (float) Math.log10(calPoint1Value);
		if (calPointCount >= 2) {
			if (calActual2 != 0) log10Ref2 = (float) Math.log10(calActual2);
			if (calPoint2Value != 0) log10Avg2 = (float) Math.log10(calPoint2Value);
		}
		if (calPointCount == 3) {
			if (calActual3 != 0) log10Ref3 = (float) Math.log10(calActual3);
			if (calPoint3Value != 0) log10Avg3 = (float) Math.log10(calPoint3Value);
		}

		int errorCode = 0;
		// One point gives log10 actual minus log10 measured. Measured 200 against actual 250 gives
		// 0.0969, so a raw 400 reads 10^(2.602 + 0.0969) = 500 lx.
		if (calPointCount == 1) {
			if (calActual1 == 0 || calPoint1Value == 0) errorCode = 2;
			else {
				calX2Coeff = 0f;
				calXCoeff = 1f;
				calCoeff = log10Ref1 - log10Avg1;
			}
		}
		// Two points give the line through (log measured, log actual). Measured 10 and 1000
		// against actual 20 and 1000 give slope (3 - 1.301) / 2 = 0.8495 and offset 1.301 - 0.8495
		// = 0.4515.
		if (calPointCount == 2) {
			if (calActual1 == 0 || calPoint1Value == 0 || calActual2 == 0
					|| calPoint2Value == 0) errorCode = 2;
			else if (log10Avg1 == log10Avg2) errorCode = 1;
			else {
				calX2Coeff = 0f;
				calXCoeff = (log10Ref2 - log10Ref1) / (log10Avg2 - log10Avg1);
				calCoeff = log10Ref1 - calXCoeff * log10Avg1;
			}
		}
		// Combining the two differences from point 1 cancels b and gives a; b then comes from the
		// first pair and c from point 1. Measured 1, 10, 100 against actual 1, 10, 10000 give a =
		// 1, b = 0, c = 0.
		if (calPointCount == 3) {
			if (calActual1 == 0 || calPoint1Value == 0 || calActual2 == 0
					|| calPoint2Value == 0 || calActual3 == 0
					|| calPoint3Value == 0) errorCode = 2;
			else {
				double x1 = log10Avg1, x2 = log10Avg2, x3 = log10Avg3;
				double y1 = log10Ref1, y2 = log10Ref2, y3 = log10Ref3;
				if ((x1 == x2) || (x1 == x3) || (x2 == x3)) errorCode = 1;
				else {
					double a = ((y2 - y1) * (x1 - x3) + (y3 - y1) * (x2 - x1))
							/ ((x1 - x3) * (x2 * x2 - x1 * x1) + (x3 * x3 - x1
							* x1)
							* (x2 - x1));
					double b = (y2 - y1 - (x2 * x2 - x1 * x1) * a) / (x2 - x1);
					calX2Coeff = (float) a;
					calXCoeff = (float) b;
					calCoeff = (float) (y1 - a * x1 * x1 - x1 * b);
				}
			}
		}
		// Only a rejected fit shows a toast here; the caller shows the success toast.
		if (errorCode > 0) {
			if (errorCode == 1) {
				toast = Toast.makeText(this,
						"Calibration Cancelled.  Requires different measured values!",
						Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
			if (errorCode == 2) {
				toast = Toast.makeText(this,
						"Calibration Cancelled.  Requires non-zero values!",
						Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}
		// Statistics and graph restart on every Set CAL, whether or not the curve changed.
		resetStatistics();
		return errorCode == 0;
	}

	// Reset timers, statistics and graph history
	private void resetStatistics() {
		// Restarts the elapsed clock and forgets earlier pauses, setting pauseStart so a reset
		// during a pause measures the rest of it from now. The graph ring's count and slow-mode
		// sum also restart.
		pauseStart = startTime = System.currentTimeMillis();
		pausedTotal = 0;
		graphWriteIndex = 0;
		graphCount = 0;
		graphSubCount = 0;
		graphAccum = 0;
		maxLux = -1000f;
		minLux = 100000f;
		luxSum = 0;
		sampleCount = 0;
		autoMax = 100000f;
		autoMin = .0001f;
	}

	///
	/// process menu touch
	///
	private void handleMenuTouch(float x, float y, int mode) {

		// Mode 0 is a new tap, which closes the menu when it hits nothing. Mode 1 is a move, which
		// only changes the selection.
		boolean valid = true;
		// Input counts only once the menu has slid out past halfway, when the labels start to
		// show.
		if (menuProgress > 50f) {
			// The area right of the top-level column belongs to the open submenu. A tap there must
			// hit a row of the selected submenu, or it counts as a miss.
			if (!(x < menuLeft + menuWidth)) { // submenu area
				boolean hit = false;
				if (selectedMenu == 0 && x > unitMenuX
						&& x < unitMenuX + unitMenuW
						&& y > unitMenuY
						&& y < unitMenuY + unitMenuRowH * 2f) {
					// Row index comes from the offset: with 60 px rows, a tap 70 px below
					// unitMenuY is row 1, foot candle.
					int n = (int) Math.floor((y - unitMenuY) / unitMenuRowH);
					// Picking the current option again changes nothing.
					if (n >= 0 && n < 2 && n != unitIndex) {
						unitIndex = n;
						applySettings();
					}
					hit = true;
				}
				if (selectedMenu == 1 && x > timeMenuX
						&& x < timeMenuX + timeMenuW
						&& y > timeMenuY
						&& y < timeMenuY + timeMenuRowH * 4f) {
					int n = (int) Math.floor((y - timeMenuY) / timeMenuRowH);
					if (n >= 0 && n < 4 && n != timeConstIndex) {
						timeConstIndex = n;
						applySettings();
					}
					hit = true;
				}
				if (selectedMenu == 2 && x > intervalMenuX
						&& x < intervalMenuX + intervalMenuW
						&& y > intervalMenuY
						&& y < intervalMenuY + intervalMenuRowH * 3f) {
					int n = (int) Math.floor((y - intervalMenuY) / intervalMenuRowH);
					if (n >= 0 && n < 3 && n != intervalIndex) {
						intervalIndex = n;
						applySettings();
					}
					hit = true;
				}
				if (selectedMenu == 3 && x > graphYMenuX
						&& x < graphYMenuX + graphYMenuW
						&& y > graphYMenuY
						&& y < graphYMenuY + graphYMenuRowH * 2f) {
					int n = (int) Math.floor((y - graphYMenuY) / graphYMenuRowH);
					if (n >= 0 && n < 2 && n != graphYAxisIndex) {
						graphYAxisIndex = n;
						applySettings();
					}
					hit = true;
				}
				if (selectedMenu == 4 && x > graphUpdateMenuX
						&& x < graphUpdateMenuX + graphUpdateMenuW
						&& y > graphUpdateMenuY
						&& y < graphUpdateMenuY + graphUpdateMenuRowH * 3f) {
					int n = (int) Math.floor((y - graphUpdateMenuY) / graphUpdateMenuRowH);
					if (n >= 0 && n < 3 && n != graphUpdateIndex) {
						graphUpdateIndex = n;
						applySettings();
						// A new graph speed changes what each graph slot holds, so the history and
						// statistics restart.
						resetStatistics();
					}
					hit = true;
				}
				if (selectedMenu == 5 && x > calTimeMenuX
						&& x < calTimeMenuX + calTimeMenuW
						&& y > calTimeMenuY
						&& y < calTimeMenuY + calTimeMenuRowH * 4f) {
					int n = (int) Math.floor((y - calTimeMenuY) / calTimeMenuRowH);
					if (n >= 0 && n < 4 && n != calTimeIndex) {
						calTimeIndex = n;
						applySettings();
					}
					hit = true;
				}
				if (selectedMenu == 6 && x > calDelayMenuX
						&& x < calDelayMenuX + calDelayMenuW
						&& y > calDelayMenuY
						&& y < calDelayMenuY + calDelayMenuRowH * 4f) {
					int n = (int) Math.floor((y - calDelayMenuY) / calDelayMenuRowH);
					if (n >= 0 && n < 4 && n != calDelayIndex) {
						calDelayIndex = n;
						applySettings();
					}
					hit = true;
				}
				valid = hit;
			} else if (x > menuLeft && y < menuBottom) { // 1st level menu
				// Rows count up from menuBottom. With 60 px rows, a tap 30 px above the bottom
				// gives 6 - 0 = 6 (CAL Delay), one 400 px above gives 6 - 6 = 0 (Units), and
				// anything higher clears the selection.
				int n = 6 - (int) Math.floor((menuBottom - y) / menuRowHeight);
				if (n < 0 || n >= 7) selectedMenu = -1;
				else selectedMenu = n;
			} else {
				// Left of the menu column, or below it, is a miss.
				valid = false;
			}
		} else {
			valid = false;
		}
		// Only a tap, never a drag, closes the menu on a miss.
		if (!valid && mode == 0)
			menuOpen = false; // close menu
	}

	///
	/// show Info dialog
	///
	// -------------------------------------------------------------------------------------------
	public void showInfoDialog() {
		// Builds a scrolling dialog by hand. It holds a title row with a more-apps link, the
		// privacy policy link, an ad-settings link when consent applies, the light sensor details,
		// and a WebView with the bundled help page, sized to 95% of the screen after showing.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		ScrollView scrollView = new ScrollView(this);
		LinearLayout dialogView = new LinearLayout(this);
		TextView titleText = new TextView(this);
		dialogView.setOrientation(LinearLayout.VERTICAL);
		titleText.setText("Info");
		titleText.setTextSize(20f);
		titleText.setPadding(4, 10, 4, 24);
		LinearLayout titleLayout = new LinearLayout(this);
		titleLayout.setOrientation(LinearLayout.HORIZONTAL);
		titleLayout.addView(titleText);
		final TextView marketText = new TextView(this);
		marketText
				.setText("    Tap here for more apps from Examplesoft");
		marketText.setTextColor(Color.rgb(30, 170, 250));
		marketText.setTextSize(12f);
		marketText.setPadding(4, 10, 4, 20);
		titleLayout.addView(marketText);
		marketText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				marketText.setTextColor(Color.rgb(120, 100, 220));
				// Each enabled store flag opens its own view intent.
				if (marketEnabled) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri
							.parse("market://search?q=pub:examplesoft"));
					startActivity(intent);
				}
				if (amazonEnabled) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri
							.parse("http://www.amazon.com/gp/mas/dl/android?asin=APP_ASIN&showAll=1"));
					startActivity(intent);
				}
			}
		});
		dialogView.addView(titleLayout);
		final TextView privacyPolicyText = new TextView(this);
		privacyPolicyText.setText("Tap here for Privacy Policy");
		privacyPolicyText.setTextColor(Color.rgb(30, 170, 250));
		privacyPolicyText.setTextSize(12f);
		privacyPolicyText.setPadding(4, 20, 4, 32);
		privacyPolicyText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				privacyPolicyText.setTextColor(Color.rgb(120, 100, 220));
				Intent webIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://www.meterapp.example/privacy_policy/pp41.html"));
				startActivity(webIntent);
			}
		});
		dialogView.addView(privacyPolicyText);

		// Offered only when consent is in use, the lookup has finished, and the request falls in
		// the EEA-or-unknown case.
		if (consentEnabled && consentInfoReady && consentValid) {
			final TextView adsText = new TextView(this);
			adsText.setText("Tap here to change Ad Personalisation Settings");
			adsText.setTextColor(Color.rgb(30, 170, 250));
			adsText.setPadding(4, 16, 4, 32);
			adsText.setTextSize(12f);
			adsText.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					adsText.setTextColor(Color.rgb(120, 100, 220));
					// Detaches and drops the current banner so createAdView builds a new one from
					// the fresh choice, then forces status 0 so checkConsent shows the form again.
					if (adLayoutReady) {
						if (adViewAttached) {
							rootLayout.removeView(adLayout);
							adViewAttached = false;
						}
						adLayoutReady = false;
						adLayout = null;
					}
					consentStatus = 0;
					checkConsent();
				}
			});
			dialogView.addView(adsText);
		}

		// Lists the details copied in registerSensor, or a notice when there is no sensor.
		if (!hasLightSensor) {
			TextView noSensorText = new TextView(this);
			noSensorText.setText("No Light Sensor Detected on this Device");
			noSensorText.setTextColor(Color.rgb(150, 150, 150));
			noSensorText.setTextSize(12);
			dialogView.addView(noSensorText);
		} else {
			TextView detailsTitleText = new TextView(this);
			detailsTitleText.setText("Light Sensor Details:");
			detailsTitleText.setTextColor(Color.rgb(220, 220, 220));
			detailsTitleText.setTextSize(12);
			dialogView.addView(detailsTitleText);
			TextView nameText = new TextView(this);
			nameText.setText("  Name = " + sensorName);
			nameText.setTextColor(Color.rgb(200, 190, 140));
			nameText.setTextSize(12);
			dialogView.addView(nameText);
			TextView vendorText = new TextView(this);
			vendorText.setText("  Vendor = " + sensorVendor);
			vendorText.setTextColor(Color.rgb(200, 190, 140));
			vendorText.setTextSize(12);
			dialogView.addView(vendorText);
			TextView versionText = new TextView(this);
			versionText.setText("  Version = "
					+ String.valueOf(sensorVersion));
			versionText.setTextColor(Color.rgb(200, 190, 140));
			versionText.setTextSize(12);
			dialogView.addView(versionText);
			TextView resolutionText = new TextView(this);
			resolutionText.setText("  Resolution = "
					+ String.valueOf(sensorResolution));
			resolutionText.setTextColor(Color.rgb(200, 190, 140));
			resolutionText.setTextSize(12);
			dialogView.addView(resolutionText);
			TextView maxRangeText = new TextView(this);
			maxRangeText.setText("  Max Range = "
					+ String.valueOf(sensorMaxRange));
			maxRangeText.setTextColor(Color.rgb(200, 190, 140));
			maxRangeText.setTextSize(12);
			dialogView.addView(maxRangeText);
			TextView powerText = new TextView(this);
			powerText.setText("  Power = " + String.valueOf(sensorPower)
					+ " mW");
			powerText.setTextColor(Color.rgb(200, 190, 140));
			powerText.setTextSize(12);
			dialogView.addView(powerText);
		}
		WebView webView = new WebView(this);
		dialogView.addView(webView);

		scrollView.addView(dialogView);

		// Loads the help page from the app's bundled assets.
		webView.loadUrl("file:///android_asset/index_lightmeter.html");

		builder.setView(scrollView);

		AlertDialog alert = builder.create();

		// The activity's onDismiss clears the info button highlight.
		alert.setOnDismissListener(this);

		alert.show();

		// set dimensions
		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		// Sized after show to 95% of each screen dimension, centred.
		layoutParams.copyFrom(alert.getWindow().getAttributes());
		layoutParams.width = (int) (screenWidth * .95f);
		layoutParams.height = (int) (screenHeight * .95f);
		layoutParams.x = 0;
		layoutParams.y = 0;
		layoutParams.gravity = Gravity.CENTER;
		alert.getWindow().setAttributes(layoutParams);

	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Ends the highlight set when the info button was tapped.
		infoPressed = false;
	}

	///
	/// Light sensor callback
	///
	// --------------------------------------------------------------------------------
	@Override
	public void onSensorChanged(SensorEvent event) {
		// Runs on the main thread for each sensor event. It only records the raw value and its
		// time in the 220-slot ring; averaging is left to sampleLight.
		if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
			float newValue = event.values[0];
			luxSamples[sampleIndex] = newValue;
			sampleTimes[sampleIndex] = System.currentTimeMillis();
			sampleIndex++;
			// Wraps after slot 219, so the oldest reading is overwritten.
			if (sampleIndex >= 220) sampleIndex = 0;
			// The first reading starts the elapsed clock and lets sampleRunnable begin sampling.
			if (!sensorStarted) {
				startTime = System.currentTimeMillis();
				sensorStarted = true;
			}
		}
	}

	///
	/// Sample current ambient light illuminance
	///
	// -----------------------------------------------------------------------------
	private void sampleLight() {

		// Averages the ring with a linearly fading weight and applies the calibration curve,
		// unless a calibration point is measuring. It then updates the running statistics, may
		// finish that measurement, and stores a graph point under graphLock.
		long currentTime = System.currentTimeMillis();
		double totalWeight = 0, sum = 0;

		for (int i = 0; i < 220; i++) {
			long age = currentTime - sampleTimes[i];
			// With timeConstMs 1000, a 10 lx reading just in and a 20 lx reading 500 ms old weigh
			// 1 and 0.5, giving (10 + 10) / 1.5 = 13.33 lx.
			if (age < timeConstMs) {
				// The weight falls linearly from 1 for a new sample to 0 at timeConstMs.
				double weight = 1 - (double) age / timeConstMs;
				sum += luxSamples[i] * weight;
				totalWeight += weight;
			}
		}

		// no recent samples: use the latest one
		if (totalWeight == 0 && sensorStarted) {
			// A sensor that reports only on change can leave no reading inside the window; the
			// newest stored value is then held.
			int newestIndex = sampleIndex - 1; if (newestIndex < 0) newestIndex += 220;
			sum = luxSamples[newestIndex]; totalWeight = 1f;
		}

		// Zero total weight remains only before the first event, and sum then stays 0.
		if (totalWeight != 0) sum /= totalWeight;

		// While measuring, the reading stays uncalibrated, so calibration points pair raw values
		// with actual ones.
		if (calActive) {
			// Once the delay has passed, the clock and running average restart, so averageLux from
			// here covers only the measurement window.
			if (!calDelayDone && System.currentTimeMillis() - calMeasureStart > calDelaySeconds * 1000) {
				calWindowStart = System.currentTimeMillis();
				calDelayDone = true;
				pauseStart = startTime = System.currentTimeMillis(); pausedTotal = 0;
				luxSum = 0f; sampleCount = 0;
			}
			lux = (float) sum;
		} else if (sum > 0) {
			// Only positive averages go through the curve, because log10 needs a positive value.
			// With identity coefficients the reading equals the raw average.
			double logRaw = Math.log10(sum);
			lux = (float) Math.pow(10, calX2Coeff * logRaw * logRaw + calXCoeff * logRaw + calCoeff);
		} else {
			lux = 0f;
		}
		luxSum += lux; sampleCount++;
		averageLux = luxSum / sampleCount;
		// Once calTimeSeconds of averaging have passed, the running average becomes the row's
		// measured value. A 100 ms interval and a 1 s measure time give about ten samples.
		if (calActive && calDelayDone && System.currentTimeMillis() - calWindowStart > calTimeSeconds * 1000) {
			if (calPointIndex == 1) {
				calPoint1Value = averageLux;
				if (calMeasuredCount < 1) calMeasuredCount = 1;
			}
			if (calPointIndex == 2) {
				calPoint2Value = averageLux;
				if (calMeasuredCount < 2) calMeasuredCount = 2;
			}
			if (calPointIndex == 3) {
				calPoint3Value = averageLux;
				if (calMeasuredCount < 3) calMeasuredCount = 3;
			}
			// Ends the measurement; from the next sample on, readings are calibrated again.
			calActive = false;
		}

		// Extremes track the calibrated reading, or the raw one during a measurement.
		if (lux > maxLux) maxLux = lux;
		if (lux < minLux) minLux = lux;

		// Waits while the draw thread reads graphSamples, then holds graphLock so the draw thread
		// waits in turn during this write.
		graphLock.lock();
		// Slow mode (step 2) averages graphAverageWindow readings into one slot: readings of 10,
		// 20, 30 and 40 lx store 25.
		if (graphUpdateStep != 0 && graphUpdateStep != 1) {
			if (graphUpdateStep == 2) {
				graphAccum += lux; graphSubCount++;
				if (graphSubCount >= graphAverageWindow) {
					graphSubCount = 0; graphSamples[graphWriteIndex] = graphAccum / graphAverageWindow;
					graphAccum = 0; graphWriteIndex++; graphCount++;
					if (graphWriteIndex >= 200) graphWriteIndex = 0;
				}
			}
		} else {
			// Normal and Fast store every reading; the draw loop decides how many of the newest to
			// show.
			graphSamples[graphWriteIndex] = lux; graphWriteIndex++; graphCount++;
			if (graphWriteIndex >= 200) graphWriteIndex = 0;
		}
		graphLock.unlock();
	}

	///
	/// Start background thread loader
	///
	// --------------------------------------------------------------------------------
	private void startLoader() {

		// Runs layout, paints and bitmaps off the main thread in that order, since paints use
		// sizes from layoutSizes and bitmaps are scaled to them. loaderDone is set last.
		loaderThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Each step advances the loading ring drawn by MeterView.
				loadProgress++;
				layoutSizes();
				loadProgress++;
				createPaints();
				loadProgress++;
				loadBitmaps();
				loaderDone = true;
			}
		});

		loaderThread.start();
	}

	///
	/// layout sizes
	///
	// --------------------------------------------------------------------------------
	private void layoutSizes() {

		// The artwork is laid out at 960 by 1600; heightRatio is the scale that would make it fill
		// availableHeight.
		float heightRatio = availableHeight / 1600f;

		// Fit the 960 x 1600 background into the available area
		if (heightRatio < screenWidth / 960f) {
			// Height is the limit here. A 1080 × 1920 screen minus a 171 px ad strip leaves 1749
			// px: heightRatio 1.093 < 1.125, so the dial is 1049 × 1749 with 15 px side margins.
			dialTop = 0f;
			dialHeight = availableHeight;
			dialWidth = heightRatio * 960f;
			dialLeft = (screenWidth - dialWidth) * .5f;
		} else {
			// Width is the limit here, so the dial spans the screen and is centred vertically.
			dialLeft = 0f;
			dialWidth = screenWidth;
			dialHeight = screenWidth / 960f * 1600f;
			dialTop = (availableHeight - dialHeight) * .5f;
		}

		// Panel, meter and needle positions are fixed fractions of the dial size, so they scale
		// with it.
		panelHeight = dialHeight * .134375f;
		panelTop = dialHeight * .535f;
		panelWidth = dialWidth * .70625f;
		panelLeft = dialWidth * .14791666f;
		meterHeight = dialHeight * .34f;
		meterTop = dialTop + dialHeight * .10375f;
		meterWidth = dialWidth * .70625f;
		meterLeft = dialLeft + dialWidth * .146875f;
		pivotX = dialLeft + dialWidth * .5f;
		// The needle pivot sits on the dial's centre line at 44.25% of its height.
		pivotY = (int) (dialTop + dialHeight * .4425f);
		needleHeight = (int) (meterWidth * .6f);
		// The needle bitmap is 24 px wide per 600 px of meter width, with the pivot in its
		// horizontal middle.
		needlePivotX = (int) (meterWidth / 600f * 12f);
		needleWidth = needlePivotX * 2f;
		// Distance from meterTop to the needle's tip when upright; the needle is drawn translated
		// to meterTop and rotated about its base.
		needleOffset = (int) (pivotY - meterTop - needleHeight);
		needleMatrix = new Matrix();

		readingTextSize = meterHeight * .11f;
		smallTextSize = meterHeight * .075f;
		readingX = meterLeft + meterWidth * .5f;
		readingY = meterTop + meterHeight * .76f;
		maxMinY = meterTop + meterHeight * .86f;
		averageY = meterTop + meterHeight * .96f;
		meterMarkX = meterLeft + meterWidth * .75f;
		dialTextSize = meterHeight * .085f;
		unitTextSize = meterHeight * .11f;
		unitLabelX = meterLeft + meterWidth * .62f;
		unitLabelY = meterTop + meterHeight * .6f;

		panelMargin = panelHeight * .18f;
		panelInnerLeft = (int) (panelLeft + panelMargin * .5f);
		panelInnerTop = (int) (panelTop + panelMargin * .5f);
		panelInnerWidth = (int) (panelWidth - panelMargin);
		panelInnerHeight = (int) (panelHeight - panelMargin * 1.5f);

		// Graph box in whole pixels: two thirds of the dial wide and centred, a third of its
		// height tall.
		graphLeft = (int) (dialLeft + dialWidth * .16666667f);
		graphTop = (int) (dialTop + dialHeight * .52875f);
		graphWidth = (int) (dialWidth * .6666667f);
		graphHeight = (int) (dialHeight * .33375f);

		altGridUnit = (int) (densityDpi / 160f * 11f);
		altGraphLeft = graphLeft + altGridUnit * 2.5f;
		altGraphWidth = graphWidth - altGridUnit * 3f;
		altGraphTop = graphTop + altGridUnit * 1f;
		altGraphHeight = graphHeight - altGridUnit * 3.7f;
		altGraphBottom = altGraphTop + altGraphHeight;

		// Sets 11 dp in pixels, which is 33 px at 480 dpi. The plot area leaves 2.5 units on the
		// left for axis labels, 0.5 on the right, 1 on top, and 2 below for the time title.
		gridUnit = (int) (densityDpi / 160f * 11f);
		graphInnerLeft = graphLeft + gridUnit * 2.5f;
		graphInnerWidth = graphWidth - gridUnit * 3f;
		graphInnerTop = graphTop + gridUnit * 1f;
		graphInnerHeight = graphHeight - gridUnit * 3f;
		graphInnerBottom = graphInnerTop + graphInnerHeight;

		// Buttons ------------------------------------------------------------------
		buttonWidth = (int) (dialWidth * .25f);
		// Button columns start at 12.5%, 37.5% and 62.5% of the dial width, each a quarter wide.
		// The top row sits at 45% and the bottom row at 88.125% of the dial height.
		buttonHeight = (int) (dialHeight * .0625f);
		float topRowY = (int) (dialTop + dialHeight * .45f);
		pauseY = topRowY;
		infoY = topRowY;
		clearY = topRowY;
		float bottomRowY = (int) (dialTop + dialHeight * .88125f);
		calModeY = bottomRowY;
		graphButtonY = bottomRowY;
		settingsY = bottomRowY;
		// Buttons share columns: clear above settings, info above graph, pause above cal.
		clearX = settingsX = (int) (dialLeft + dialWidth * .125f);
		infoX = graphButtonX = (int) (dialLeft + dialWidth * .375f);
		pauseX = calModeX = (int) (dialLeft + dialWidth * .625f);

		// Dial ---------------------------------------------------------------------
		dialRectY = (int) (dialTop + dialHeight * .11f);
		dialRectH = (int) (dialHeight * .21125f);
		dialRectX = (int) (dialLeft + dialWidth * .16666667f);
		dialRectW = (int) (dialWidth * .6666667f);
		// Radius from the pivot up to 11.625% of the dial height, where the tick marks end.
		dialRadius = (int) (pivotY - (dialTop + dialHeight * .11625f));

		labelPath = new Path();

		// Menu variables -------------------------------------------------------------------
		menuRowHeight = (int) (graphHeight / 8f);
		// Seven menu rows fill seven eighths of the graph height, upward from its bottom edge.
		menuTextSize = menuRowHeight * .5f;
		menuWidth = menuRowHeight * 4.6f;
		menuLeft = graphLeft + menuRowHeight * .2f;
		menuLabelX = menuLeft + menuTextSize;
		menuBottom = graphTop + graphHeight;

		// Each submenu sits just right of the menu column, its top a fixed number of rows above
		// menuBottom. Units, Time Const and Update Speed line up with their own rows.
		unitMenuX = menuLeft + menuWidth + menuRowHeight * .15f;
		unitMenuY = menuBottom - menuRowHeight * 7;
		unitMenuW = menuRowHeight * 3.4f;
		unitMenuRowH = menuRowHeight;
		unitMenuLabelX = unitMenuX + menuTextSize;

		timeMenuX = menuLeft + menuWidth + menuRowHeight * .15f;
		timeMenuY = menuBottom - menuRowHeight * 6;
		timeMenuW = menuRowHeight * 2.1f;
		timeMenuRowH = menuRowHeight;
		timeMenuLabelX = timeMenuX + menuTextSize;

		intervalMenuX = menuLeft + menuWidth + menuRowHeight * .15f;
		intervalMenuY = menuBottom - menuRowHeight * 5;
		intervalMenuW = menuRowHeight * 2.4f;
		intervalMenuRowH = menuRowHeight;
		intervalMenuLabelX = intervalMenuX + menuTextSize;

		graphYMenuX = menuLeft + menuWidth + menuRowHeight * .15f;
		// The remaining four submenus all start four rows above menuBottom.
		graphYMenuY = menuBottom - menuRowHeight * 4;
		graphYMenuW = menuRowHeight * 3.2f;
		graphYMenuRowH = menuRowHeight;
		graphYMenuLabelX = graphYMenuX + menuTextSize;

		graphUpdateMenuX = menuLeft + menuWidth + menuRowHeight * .15f;
		graphUpdateMenuY = menuBottom - menuRowHeight * 4;
		graphUpdateMenuW = menuRowHeight * 2.8f;
		graphUpdateMenuRowH = menuRowHeight;
		graphUpdateMenuLabelX = graphUpdateMenuX + menuTextSize;

		calTimeMenuX = menuLeft + menuWidth + menuRowHeight * .15f;
		calTimeMenuY = menuBottom - menuRowHeight * 4;
		calTimeMenuW = menuRowHeight * 2.05f;
		calTimeMenuRowH = menuRowHeight;
		calTimeMenuLabelX = calTimeMenuX + menuTextSize;

		calDelayMenuX = menuLeft + menuWidth + menuRowHeight * .15f;
		calDelayMenuY = menuBottom - menuRowHeight * 4;
		calDelayMenuW = menuRowHeight * 2.05f;
		calDelayMenuRowH = menuRowHeight;
		calDelayMenuLabelX = calDelayMenuX + menuTextSize;

		// Calibration panel ----------------------------------------------------
		helpTextSize = (int) (graphHeight / 16f);
		// Sets the calibration table and its three buttons as fractions of the graph box, so they
		// overlay it.
		calTableLeft = (int) (graphLeft + graphWidth * .05f);
		calTableWidth = (int) (graphWidth * .9f);
		calTableTop = (int) (graphTop + graphHeight * .2f);
		calTableHeight = (int) (graphHeight * .6f);
		calButtonTextSize = (int) (graphHeight * .06f);
		setCalX = (int) (graphLeft + graphWidth * .05f);
		setCalW = (int) (graphWidth * .27f);
		setCalY = (int) (graphTop + graphHeight * .83f);
		setCalH = (int) (graphHeight * .12f);
		clearCalX = (int) (graphLeft + graphWidth * .365f);
		clearCalW = (int) (graphWidth * .27f);
		clearCalY = (int) (graphTop + graphHeight * .83f);
		clearCalH = (int) (graphHeight * .12f);
		cancelX = (int) (graphLeft + graphWidth * .68f);
		cancelW = (int) (graphWidth * .27f);
		cancelY = (int) (graphTop + graphHeight * .83f);
		cancelH = (int) (graphHeight * .12f);

		// The button captions need a text paint for measuring now; createPaints later builds an
		// identically set buttonTextHighPaint.
		buttonTextHighPaint = new Paint();
		buttonTextHighPaint.setColor(Color.argb(255, 255, 222, 80));
		buttonTextHighPaint.setTextSize(calButtonTextSize);
		buttonTextHighPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		float halfText = buttonTextHighPaint.measureText("Set CAL") * .5f;
		setCalTextX = setCalX + setCalW * .5f - halfText;
		halfText = buttonTextHighPaint.measureText("Clear CAL") * .5f;
		clearCalTextX = clearCalX + clearCalW * .5f - halfText;
		halfText = buttonTextHighPaint.measureText("Cancel") * .5f;
		cancelTextX = cancelX + cancelW * .5f - halfText;

		// Four column edges: label, measured, actual, and the table's right edge.
		calCol0X = calTableLeft;
		calCol1X = (int) (graphLeft + graphWidth * .35f);
		calCol2X = (int) (graphLeft + graphWidth * .65f);
		calCol3X = calTableLeft + calTableWidth;
		calHeaderY = calTableTop;
		// Under a 19% header, rows 1 to 3 take 27% of the table height each.
		calRow1Y = (int) (calTableTop + calTableHeight * .19f);
		calRow2Y = (int) (calTableTop + calTableHeight * .46f);
		calRow3Y = (int) (calTableTop + calTableHeight * .73f);
		calRow4Y = calTableTop + calTableHeight;

		pointTextSize = calTableHeight * .11f;
		optionalTextSize = calTableHeight * .08f;
		headerTextSize = calTableHeight * .1f;
		tapTextSize = calTableHeight * .1f;
		delayTextSize = calTableHeight * .09f;
		measureTextSize = calTableHeight * .1f;
		valueTextSize = calTableHeight * .1f;
	}

	///
	/// create Paint objects
	///
	// --------------------------------------------------------------------------------
	private void createPaints() {
		// Text sizes come from layoutSizes, which must run first.
		readingPaint = new Paint();
		readingPaint.setColor(Color.rgb(250, 250, 25));
		readingPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		readingPaint.setTextSize(readingTextSize);
		averagePaint = new Paint();
		averagePaint.setColor(Color.rgb(55, 225, 125));
		averagePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		averagePaint.setTextSize(smallTextSize);
		maxMinPaint = new Paint();
		maxMinPaint.setColor(Color.rgb(25, 200, 255));
		maxMinPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		maxMinPaint.setTextSize(smallTextSize);
		timePaint = new Paint();
		timePaint.setColor(Color.rgb(140, 170, 140));
		timePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		timePaint.setTextSize(smallTextSize);
		curvePaint = new Paint();
		curvePaint.setColor(Color.rgb(25, 200, 255));
		curvePaint.setStyle(Paint.Style.STROKE);
		curvePaint.setStrokeWidth(3f);
		graphLinePaint = new Paint();
		graphLinePaint.setColor(Color.rgb(255, 255, 255));
		graphLinePaint.setStyle(Paint.Style.STROKE);
		graphLinePaint.setStrokeWidth(2f);
		dialBackPaint = new Paint();
		dialBackPaint.setColor(Color.rgb(255, 255, 225));
		dialBackPaint.setStyle(Paint.Style.FILL_AND_STROKE);

		tickPaint = new Paint();
		tickPaint.setColor(Color.argb(255, 50, 50, 50));
		// Sets a 3 dp width, rounded up to whole pixels.
		tickPaint.setStrokeWidth((int) Math.ceil(densityDpi * 3f / 160f));
		minorTickPaint = new Paint();
		minorTickPaint.setColor(Color.argb(255, 0, 0, 0));
		minorTickPaint.setStrokeWidth(1f);

		dialTextPaint = new Paint();
		dialTextPaint.setColor(Color.argb(255, 0, 20, 0));
		dialTextPaint.setTextSize((int) dialTextSize);
		dialExponentPaint = new Paint();
		dialExponentPaint.setColor(Color.argb(255, 0, 20, 0));
		dialExponentPaint.setTextSize((int) dialTextSize * .9f);
		dialExponentPaint.setTextScaleX(.8f);
		unitPaint = new Paint();
		unitPaint.setColor(Color.argb(255, 0, 20, 0));
		unitPaint.setTextSize((int) unitTextSize);
		graphBackPaint = new Paint();
		graphBackPaint.setColor(Color.argb(255, 0, 0, 0));
		graphBackPaint.setStrokeWidth(1f);
		graphBackPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		graphBorderPaint = new Paint();
		graphBorderPaint.setColor(Color.rgb(140, 140, 140));
		graphBorderPaint.setStrokeWidth(1f);
		graphBorderPaint.setStyle(Paint.Style.STROKE);
		graphGlowPaint = new Paint();
		graphGlowPaint.setColor(Color.argb(120, 120, 140, 120));
		graphGlowPaint.setStrokeWidth(3f);
		graphGlowPaint.setStyle(Paint.Style.STROKE);
		fadePaint = new Paint();
		fadePaint.setColor(Color.rgb(0, 0, 0));
		fadePaint.setStrokeWidth(1f);
		fadePaint.setStyle(Paint.Style.STROKE);
		accentPaint = new Paint();
		accentPaint.setColor(Color.rgb(0, 250, 200));
		accentPaint.setStrokeWidth(1f);
		accentPaint.setStyle(Paint.Style.STROKE);
		gridPaint = new Paint();
		gridPaint.setColor(Color.argb(120, 120, 140, 200));
		gridPaint.setStrokeWidth(1f);
		gridPaint.setStyle(Paint.Style.STROKE);
		innerBorderPaint = new Paint();
		innerBorderPaint.setColor(Color.rgb(120, 140, 200));
		innerBorderPaint.setStrokeWidth(1f);
		innerBorderPaint.setStyle(Paint.Style.STROKE);
		axisLabelPaint = new Paint();
		axisLabelPaint.setColor(Color.rgb(120, 145, 175));
		axisLabelPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		axisLabelPaint.setTextSize(gridUnit);
		axisExponentPaint = new Paint();
		axisExponentPaint.setColor(Color.rgb(120, 145, 175));
		axisExponentPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		axisExponentPaint.setTextSize(gridUnit * .8f);
		axisTitlePaint = new Paint();
		axisTitlePaint.setColor(Color.rgb(220, 70, 220));
		axisTitlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		axisTitlePaint.setTextSize(gridUnit);

		// hue-rotated, translucent paint for the min/max needles
		ColorMatrix colorMatrix = new ColorMatrix();
		// setRotate with axis 1 turns colours 90 degrees about the green axis. With alpha 100, the
		// min and max needles draw as faint, recoloured copies of the main needle.
		colorMatrix.reset();
		colorMatrix.setRotate(1, 90);
		ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(
				colorMatrix);
		ghostNeedlePaint = new Paint();
		ghostNeedlePaint.setColorFilter(colorFilter);
		ghostNeedlePaint.setAlpha(100);

		menuTextPaint = new Paint();
		menuTextPaint.setColor(Color.argb(255, 222, 222, 222));
		menuTextPaint.setTextSize(menuTextSize);
		menuTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		menuSelectedTextPaint = new Paint();
		menuSelectedTextPaint.setColor(Color.argb(255, 100, 200, 255));
		menuSelectedTextPaint.setTextSize(menuTextSize);
		menuSelectedTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		menuBackPaint = new Paint();
		menuBackPaint.setColor(Color.argb(215, 81, 134, 187));
		menuBackPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		menuArrowPaint = new Paint();
		menuArrowPaint.setColor(Color.argb(255, 222, 222, 222));
		menuArrowPaint.setTextSize(menuTextSize * .75f);
		menuArrowPaint.setStyle(Paint.Style.STROKE);
		menuSelectedArrowPaint = new Paint();
		menuSelectedArrowPaint.setColor(Color.argb(255, 100, 200, 255));
		menuSelectedArrowPaint.setTextSize(menuTextSize * .75f);
		menuSelectedArrowPaint.setStyle(Paint.Style.STROKE);
		menuLinePaint = new Paint();
		menuLinePaint.setColor(Color.argb(255, 120, 120, 200));
		menuLinePaint.setStrokeWidth(1f);
		menuLinePaint.setStyle(Paint.Style.STROKE);

		helpTextPaint = new Paint();
		helpTextPaint.setColor(Color.argb(255, 180, 180, 180));
		helpTextPaint.setTextSize(helpTextSize);
		helpTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);

		buttonBackPaint = new Paint();
		buttonBackPaint.setColor(Color.argb(215, 81, 81, 81));
		buttonBackPaint.setStyle(Paint.Style.FILL_AND_STROKE);

		buttonPressedPaint = new Paint();
		buttonPressedPaint.setColor(Color.argb(215, 150, 131, 81));
		buttonPressedPaint.setStyle(Paint.Style.FILL_AND_STROKE);

		buttonTextHighPaint = new Paint();
		buttonTextHighPaint.setColor(Color.argb(255, 255, 222, 80));
		buttonTextHighPaint.setTextSize(calButtonTextSize);
		buttonTextHighPaint.setStyle(Paint.Style.FILL_AND_STROKE);

		buttonTextActivePaint = new Paint();
		buttonTextActivePaint.setColor(Color.argb(255, 255, 255, 255));
		buttonTextActivePaint.setTextSize(calButtonTextSize);
		buttonTextActivePaint.setStyle(Paint.Style.FILL_AND_STROKE);

		buttonTextPaint = new Paint();
		buttonTextPaint.setColor(Color.argb(255, 112, 112, 112));
		buttonTextPaint.setTextSize(calButtonTextSize);
		buttonTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);

		tableShadowPaint = new Paint();
		tableShadowPaint.setColor(Color.argb(150, 100, 100, 100));
		tableShadowPaint.setStrokeWidth(3f);
		tableShadowPaint.setStyle(Paint.Style.STROKE);

		tableLinePaint = new Paint();
		tableLinePaint.setColor(Color.argb(255, 100, 100, 100));
		tableLinePaint.setStrokeWidth(1f);
		tableLinePaint.setStyle(Paint.Style.STROKE);

		pointLabelPaint = new Paint();
		pointLabelPaint.setColor(Color.rgb(150, 150, 150));
		pointLabelPaint.setTextSize(pointTextSize);
		pointLabelPaint
				.setStyle(Paint.Style.FILL_AND_STROKE);
		pointLabelSelPaint = new Paint();
		pointLabelSelPaint.setColor(Color.rgb(222, 180, 120));
		pointLabelSelPaint.setTextSize(pointTextSize);
		pointLabelSelPaint
				.setStyle(Paint.Style.FILL_AND_STROKE);
		optionalPaint = new Paint();
		optionalPaint.setColor(Color.rgb(150, 150, 150));
		optionalPaint.setTextSize(optionalTextSize);
		optionalPaint
				.setStyle(Paint.Style.FILL_AND_STROKE);
		optionalSelPaint = new Paint();
		optionalSelPaint.setColor(Color.rgb(222, 180, 120));
		optionalSelPaint.setTextSize(optionalTextSize);
		optionalSelPaint
				.setStyle(Paint.Style.FILL_AND_STROKE);
		headerPaint = new Paint();
		headerPaint.setColor(Color.rgb(212, 212, 212));
		headerPaint.setTextSize(headerTextSize);
		headerPaint
				.setStyle(Paint.Style.FILL_AND_STROKE);
		smallLabelPaint = new Paint();
		smallLabelPaint.setColor(Color.rgb(150, 150, 150));
		smallLabelPaint.setTextSize(tapTextSize);
		smallLabelPaint
				.setStyle(Paint.Style.FILL_AND_STROKE);
		tapTextPaint = new Paint();
		tapTextPaint.setColor(Color.rgb(222, 200, 40));
		tapTextPaint.setTextSize(tapTextSize);
		tapTextPaint
				.setStyle(Paint.Style.FILL_AND_STROKE);
		delayRingPaint = new Paint();
		delayRingPaint.setColor(Color.argb(255, 240, 100, 105));
		delayRingPaint.setStrokeWidth(3f);
		delayRingPaint
				.setStyle(Paint.Style.FILL_AND_STROKE);
		measureRingPaint = new Paint();
		measureRingPaint.setColor(Color.argb(255, 0, 150, 255));
		measureRingPaint.setStrokeWidth(3f);
		measureRingPaint
				.setStyle(Paint.Style.FILL_AND_STROKE);
		delayTextPaint = new Paint();
		delayTextPaint.setColor(Color.argb(255, 240, 100, 105));
		delayTextPaint.setTextSize(delayTextSize);
		delayTextPaint
				.setStyle(Paint.Style.FILL_AND_STROKE);
		measureTextPaint = new Paint();
		measureTextPaint.setColor(Color.argb(255, 0, 150, 255));
		measureTextPaint.setTextSize(measureTextSize);
		measureTextPaint
				.setStyle(Paint.Style.FILL_AND_STROKE);
		valuePaint = new Paint();
		valuePaint.setColor(Color.rgb(182, 222, 202));
		valuePaint.setTextSize(valueTextSize);
		valuePaint.setStyle(Paint.Style.FILL_AND_STROKE);

	}

	///
	/// load bitmaps
	///
	// ---------------------------------------------------------------------------------
	public void loadBitmaps() {
		// don't scale
		BitmapFactory.Options options = new BitmapFactory.Options();
		// inScaled false decodes each drawable at its stored pixel size. Each image is then scaled
		// to its layout size from layoutSizes, which must run first.
		options.inScaled = false;
		options.inSampleSize = 1;
		options.inTargetDensity = 320;
		backgroundBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.background, options);
		backgroundBitmap = Bitmap.createScaledBitmap(backgroundBitmap,
				(int) dialWidth, (int) dialHeight, true);
		// Each bitmap advances the loading ring by one step, 16 in all.
		loadProgress++;
		needleBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.needle, options);
		needleBitmap = Bitmap.createScaledBitmap(needleBitmap,
				(int) needleWidth, (int) needleHeight, true);
		loadProgress++;
		clearBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.clear, options);
		clearBitmap = Bitmap.createScaledBitmap(clearBitmap, (int) buttonWidth,
				(int) buttonHeight, true);
		loadProgress++;
		clearHlBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.clear_hl, options);
		clearHlBitmap = Bitmap.createScaledBitmap(clearHlBitmap,
				(int) buttonWidth, (int) buttonHeight, true);
		loadProgress++;
		infoBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.info, options);
		infoBitmap = Bitmap.createScaledBitmap(infoBitmap, (int) buttonWidth,
				(int) buttonHeight, true);
		loadProgress++;
		infoHlBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.info_hl, options);
		infoHlBitmap = Bitmap.createScaledBitmap(infoHlBitmap,
				(int) buttonWidth, (int) buttonHeight, true);
		loadProgress++;
		pauseBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.pause, options);
		pauseBitmap = Bitmap.createScaledBitmap(pauseBitmap, (int) buttonWidth,
				(int) buttonHeight, true);
		loadProgress++;
		pauseHlBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.pause_hl, options);
		pauseHlBitmap = Bitmap.createScaledBitmap(pauseHlBitmap,
				(int) buttonWidth, (int) buttonHeight, true);
		loadProgress++;
		settingsBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.settings, options);
		settingsBitmap = Bitmap.createScaledBitmap(settingsBitmap,
				(int) buttonWidth, (int) buttonHeight, true);
		loadProgress++;
		settingsHlBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.settings_hl, options);
		settingsHlBitmap = Bitmap.createScaledBitmap(settingsHlBitmap,
				(int) buttonWidth, (int) buttonHeight, true);
		loadProgress++;
		graphBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.graph, options);
		graphBitmap = Bitmap.createScaledBitmap(graphBitmap, (int) buttonWidth,
				(int) buttonHeight, true);
		loadProgress++;
		graphHlBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.graph_hl, options);
		graphHlBitmap = Bitmap.createScaledBitmap(graphHlBitmap,
				(int) buttonWidth, (int) buttonHeight, true);
		loadProgress++;
		calBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.cal, options);
		calBitmap = Bitmap.createScaledBitmap(calBitmap, (int) buttonWidth,
				(int) buttonHeight, true);
		loadProgress++;
		calHlBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.cal_hl, options);
		calHlBitmap = Bitmap.createScaledBitmap(calHlBitmap, (int) buttonWidth,
				(int) buttonHeight, true);
		loadProgress++;
		pauseDisBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.pause_dis, options);
		pauseDisBitmap = Bitmap.createScaledBitmap(pauseDisBitmap,
				(int) buttonWidth, (int) buttonHeight, true);
		loadProgress++;
		clearDisBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.clear_dis, options);
		clearDisBitmap = Bitmap.createScaledBitmap(clearDisBitmap,
				(int) buttonWidth, (int) buttonHeight, true);
		loadProgress++;
	}

	///
	/// Load preferences (settings)
	///
	// ---------------------------------------------------------------------------------
	private void loadPreferences() {
		// First writes the current field values under any missing key, so a first run stores the
		// defaults. Then it reads every value back.
		prefs = getSharedPreferences("prefs", MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		if (!prefs.contains("OL_Units_SelectedOption"))
			ed.putInt("OL_Units_SelectedOption", unitIndex);
		if (!prefs.contains("OL_TimeConst_SelectedOption"))
			ed.putInt("OL_TimeConst_SelectedOption", timeConstIndex);
		if (!prefs.contains("OL_Interval_SelectedOption"))
			ed.putInt("OL_Interval_SelectedOption", intervalIndex);
		if (!prefs.contains("OL_GraphYAxis_SelectedOption"))
			ed.putInt("OL_GraphYAxis_SelectedOption", graphYAxisIndex);
		if (!prefs.contains("OL_GraphUpdate_SelectedOption"))
			ed.putInt("OL_GraphUpdate_SelectedOption", graphUpdateIndex);
		if (!prefs.contains("OL_CALTime_SelectedOption"))
			ed.putInt("OL_CALTime_SelectedOption", calTimeIndex);
		if (!prefs.contains("OL_CALDelay_SelectedOption"))
			ed.putInt("OL_CALDelay_SelectedOption", calDelayIndex);
		if (!prefs.contains("CAL_X2coeff"))
			ed.putFloat("CAL_X2coeff", calX2Coeff);
		if (!prefs.contains("CAL_Xcoeff"))
			ed.putFloat("CAL_Xcoeff", calXCoeff);
		if (!prefs.contains("CAL_coeff"))
			ed.putFloat("CAL_coeff", calCoeff);
		if (!prefs.contains("DigDisplayMode"))
			ed.putInt("DigDisplayMode", displayMode);
		// commit stores the defaults synchronously.
		ed.commit();
		unitIndex = prefs.getInt("OL_Units_SelectedOption", unitIndex);
		timeConstIndex = prefs.getInt("OL_TimeConst_SelectedOption",
				timeConstIndex);
		intervalIndex = prefs.getInt("OL_Interval_SelectedOption",
				intervalIndex);
		graphYAxisIndex = prefs.getInt("OL_GraphYAxis_SelectedOption",
				graphYAxisIndex);
		graphUpdateIndex = prefs.getInt("OL_GraphUpdate_SelectedOption",
				graphUpdateIndex);
		calTimeIndex = prefs.getInt("OL_CALTime_SelectedOption", calTimeIndex);
		calDelayIndex = prefs.getInt("OL_CALDelay_SelectedOption",
				calDelayIndex);
		calX2Coeff = prefs.getFloat("CAL_X2coeff", calX2Coeff);
		calXCoeff = prefs.getFloat("CAL_Xcoeff", calXCoeff);
		calCoeff = prefs.getFloat("CAL_coeff", calCoeff);
		displayMode = prefs.getInt("DigDisplayMode", displayMode);
	}

	///
	/// Save preferences (settings)
	///
	// ---------------------------------------------------------------------------------
	private void savePreferences() {
		// Stores every setting, the calibration coefficients and the display mode. It needs prefs
		// from an earlier loadPreferences.
		SharedPreferences.Editor ed = prefs.edit();
		ed.putInt("OL_Units_SelectedOption", unitIndex);
		ed.putInt("OL_TimeConst_SelectedOption", timeConstIndex);
		ed.putInt("OL_Interval_SelectedOption", intervalIndex);
		ed.putInt("OL_GraphYAxis_SelectedOption", graphYAxisIndex);
		ed.putInt("OL_GraphUpdate_SelectedOption", graphUpdateIndex);
		ed.putInt("OL_CALTime_SelectedOption", calTimeIndex);
		ed.putInt("OL_CALDelay_SelectedOption", calDelayIndex);
		ed.putFloat("CAL_X2coeff", calX2Coeff);
		ed.putFloat("CAL_Xcoeff", calXCoeff);
		ed.putFloat("CAL_coeff", calCoeff);
		ed.putInt("DigDisplayMode", (displayMode == 2) ? 1 : displayMode); // don't save Cal mode
		// commit finishes the write before onPause continues.
		ed.commit();
	}

	/**
	 * Accuracy changes are ignored.
	 */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	///
	/// MeterView class draws the meter on its own thread
	///
	// --------------------------------------------------------------------------------
	public class MeterView extends SurfaceView implements Runnable {

		/**
		 * A SurfaceView drawn from its own thread. start() creates a new thread unless one is
		 * running, and stop() waits for it to end.
		 */
		Thread drawThread = null;
		/**
		 * stop clears it to end the loop; start refuses a second thread while it is true.
		 */
		boolean running = false;
		SurfaceHolder surfaceHolder = getHolder();

		/**
		 * The activity's fields supply all drawing state; the view itself holds only its thread
		 * and holder.
		 */
		public MeterView(Context context) {
			super(context);
		}

		/**
		 * Waits for the loop to finish its current frame, so callers can release shared resources
		 * after it returns.
		 */
		public void stop() {
			running = false;
			try {
				drawThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Called twice per resume; the second call returns here.
		 */
		public void start() {
			if (running) return;
			running = true;
			drawThread = new Thread(this);
			drawThread.start();
		}

		@Override
		public void run() {
			// Each pass draws one frame. That is the loading ring until the loader is done, then
			// the dial, graph or calibration table, menus and buttons.
			while (running) {

				// No frame is drawn until the surface is valid.
				if (!surfaceHolder.getSurface().isValid()) { continue; }
				frameTime = System.currentTimeMillis();
				// Frames closer than 10 ms apart sleep 10 ms first, holding the rate near 100
				// frames per second at most.
				if (frameTime - lastFrameTime < 10) {
					try { Thread.sleep(10); } catch (InterruptedException e) {}
					frameTime = System.currentTimeMillis();
				}
				// Time since the last posted frame drives the needle and menu animations.
				float deltaSeconds = (frameTime - lastFrameTime) * .001f;
				float deltaMs = frameTime - lastFrameTime;

				// Initial loader display only
				// ------------------------------------------------------------
				if (!loaderDone) {
					// Paints are built here because the loader's paints may not exist yet.
					Paint textPaint = new Paint();
					textPaint.setColor(Color.argb(255, 240, 51, 250));
					float l = screenWidth;
					if (availableHeight < l) l = availableHeight;
					textPaint.setTextSize(.11f * l);
					textPaint.setStrokeWidth(1f);
					Paint linePaint = new Paint();
					linePaint.setColor(Color.argb(255, 200, 80, 200));
					linePaint.setStrokeWidth(5f);
					canvas = surfaceHolder.lockCanvas();
					if (canvas != null) {
						canvas.drawRGB(0, 0, 0);
						// Each progress step adds 18 degrees of spokes, one spoke per degree.
						float p = loadProgress * 360f / loadProgressTotal;
						if (p > 360) p = 360;
						for (float n = 0; n < p; n += 1.0f) {
							float alphaStep = 150f * n / 360f;
							int a = (int) (50f + alphaStep);
							// Past 120 degrees, spokes within the first (p - 120) times 1.5
							// degrees switch to a brighter alpha.
							if (p > 120 && n < (p - 120) * 1.5f)
								a = (int) (alphaStep + 104f);
							linePaint.setAlpha(a);
							double radius = .45f * l;
							// Degrees to radians, for a spoke running from 45% out to 31.5% in
							// from the centre, as a fraction of the smaller screen side.
							double m = (float) (n / 180f * Math.PI);
							float x = (float) (radius * Math.cos(m));
							float y = (float) (radius * Math.sin(m));
							canvas.drawLine(screenWidth * .5f + x, availableHeight * .5f + y,
									screenWidth * .5f + x * .7f, availableHeight * .5f + y * .7f,
									linePaint);
						}
						float halfText = textPaint.measureText("Loading") * .5f;
						canvas.drawText("Loading", screenWidth * .5f - halfText, availableHeight * .5f + l * .04f,
								textPaint);
						surfaceHolder.unlockCanvasAndPost(canvas);
					}
					// Skips the real drawing until loaderDone.
					continue;
				}

				//
				// Drawing
				// ---------------------------------------------------------------------------------
				canvas = surfaceHolder.lockCanvas();
				if (canvas != null) {
					canvas.drawRGB(0, 0, 0);

					// Compute needle angle
					logLux = .0001f;
					// A zero reading keeps logLux near 0. Foot-candle mode divides by 10.7639
					// before taking the log.
					if (lux != 0) {
						if (sampleUnitMode == 0) logLux = (float) Math.log10(lux);
						if (sampleUnitMode == 1) logLux = (float) Math.log10(lux / 10.7639f);
					}
					// 11 degrees per decade, with dialLogOffset 2 putting 100 lx straight up. The
					// ±35° stops span roughly 0.066 lx to 150000 lx, and readings below 0.1 lx
					// (log < −1) pin the needle to the left stop.
					needleTarget = (logLux - dialLogOffset) * 11f;
					// Readings below 0.1 lx go straight to the left stop.
					if (logLux < -1.0f) needleTarget = -35;
					if (needleTarget > 35) needleTarget = 35;
					if (needleTarget < -35) needleTarget = -35;
					// NaN, which log10 gives for a negative reading, fails both comparisons and is
					// parked at the left stop.
					if (!(needleTarget >= -35) || !(needleTarget <= 35)) needleTarget = -35;
					if (needleTarget != needleAngle) {
						// Speed is 8 times the remaining angle per second, at least 20. At 10
						// degrees away it moves 80 degrees per second, 2.4 degrees in a 30 ms
						// frame, and the clamp below stops it at the target.
						needleSpeed = (needleTarget - needleAngle) * 8f;
						if (Math.abs(needleSpeed) < 20) needleSpeed = Math
								.signum(needleSpeed) * 20f;
						if (needleAngle < needleTarget) {
							needleAngle += deltaSeconds * needleSpeed;
							if (needleAngle > needleTarget)
								needleAngle = needleTarget;
						} else {
							needleAngle += deltaSeconds * needleSpeed;
							if (needleAngle < needleTarget)
								needleAngle = needleTarget;
						}
					}
					// Draws the dial face first. The background bitmap drawn later covers
					// everything except the areas it leaves transparent.
					drawDial();

					// Min needle
					float logMin = .0001f;
					if (minLux != 0) {
						if (sampleUnitMode == 0) logMin = (float) Math.log10(minLux);
						if (sampleUnitMode == 1) logMin = (float) Math.log10(minLux / 10.7639f);
					}
					// Uses the same 11 degrees per decade as the main needle, with the same low
					// clamp.
					float minAngle = (logMin - dialLogOffset) * 11f;
					if (logMin < -1.0f) minAngle = -35;
					if (minAngle > -40) {
						needleMatrix.reset();
						// Rotates about the needle's base, then moves the base to the dial pivot.
						needleMatrix.postRotate(minAngle, needlePivotX, needleHeight + needleOffset);
						needleMatrix.postTranslate(pivotX - needlePivotX, meterTop);
						canvas.drawBitmap(needleBitmap, needleMatrix, ghostNeedlePaint);
					}

					// Max needle
					float logMax = .0001f;
					if (maxLux != 0) logMax = (float) Math.log10(maxLux);
					if (maxLux != 0) {
						if (sampleUnitMode == 0) logMax = (float) Math.log10(maxLux);
						if (sampleUnitMode == 1) logMax = (float) Math.log10(maxLux / 10.7639f);
					}
					float maxAngle = (logMax - dialLogOffset) * 11f;
					if (logMax < -1.0f) maxAngle = -35;
					if (maxAngle < 40) {
						needleMatrix.reset();
						needleMatrix.postRotate(maxAngle, needlePivotX, needleHeight + needleOffset);
						needleMatrix.postTranslate(pivotX - needlePivotX, meterTop);
						canvas.drawBitmap(needleBitmap, needleMatrix, ghostNeedlePaint);
					}

					// Draw the main needle
					needleMatrix.reset();
					needleMatrix.postRotate(needleAngle, needlePivotX, needleHeight + needleOffset);
					needleMatrix.postTranslate(pivotX - needlePivotX, meterTop);
					canvas.drawBitmap(needleBitmap, needleMatrix, null);

					// Elapsed time
					if (sensorStarted && !paused) {
						// Elapsed time freezes while paused; pausedTotal removes earlier pauses.
						elapsedSeconds = (System.currentTimeMillis() - startTime - pausedTotal) * .001f;
					}

					// Drawn over the dial and needles; the readings, graph and buttons go on top
					// of it.
					canvas.drawBitmap(backgroundBitmap, dialLeft, dialTop, null);
					String unitString = " ";
					if (sampleUnitMode == 0) unitString = unitString + "lx";
					if (sampleUnitMode == 1) unitString = unitString + "ft-c";
					String dialString;
					// Lux shows whole numbers, foot candles one decimal.
					if (sampleUnitMode == 0) dialString = "Illuminance = "
							+ String.valueOf((int) lux) + unitString;
					else dialString = "Illuminance = "
							+ String.format(Locale.getDefault(), "%.1f", lux / 10.7639f) + unitString;
					float measureX = readingPaint.measureText(dialString) * .5f;
					canvas.drawText(dialString, readingX - measureX, readingY, readingPaint);
					// Both extremes must have left their sentinels before numbers show.
					if (maxLux > -1000 && minLux < 100000) {
						String maxMinString;
						if (sampleUnitMode == 0) {
							maxMinString = "Max = "
									+ String.valueOf((int) maxLux) + unitString;
							maxMinString = maxMinString + ",  Min = "
									+ String.valueOf((int) minLux) + unitString;
						} else {
							maxMinString = "Max = "
									+ String.format(Locale.getDefault(), "%.1f", maxLux / 10.7639f) + unitString;
							maxMinString = maxMinString + ",  Min = "
									+ String.format(Locale.getDefault(), "%.1f", minLux / 10.7639f) + unitString;
						}
						float halfWidth = maxMinPaint.measureText(maxMinString) * .5f;
						canvas.drawText(maxMinString, readingX - halfWidth, maxMinY, maxMinPaint);
					} else {
						String maxMinString = "Max =     " + unitString;
						maxMinString = maxMinString + ",  Min =     " + unitString;
						float halfWidth = maxMinPaint.measureText(maxMinString) * .5f;
						canvas.drawText(maxMinString, readingX - halfWidth, maxMinY, maxMinPaint);
					}

					String averageString;
					if (sampleUnitMode == 0) averageString = "Average = "
							+ String.format(Locale.getDefault(), "%.1f", averageLux) + unitString;
					else averageString = "Average = "
							+ String.format(Locale.getDefault(), "%.2f", averageLux / 10.7639f) + unitString;

					String elapsedString;
					// One decimal under 20 s, whole seconds after.
					if (elapsedSeconds < 20)
						elapsedString = "  ( "
								+ String.format(Locale.getDefault(), "%.1f", elapsedSeconds) + " s )";
					else elapsedString = "  ( " +
							String.valueOf((int) Math.floor(elapsedSeconds)) + " s )";
					// Centres the average and the elapsed time as one line.
					float averageX = averagePaint.measureText(averageString) * .5f
							+ timePaint.measureText(elapsedString) * .5f;
					float averageWidth = averagePaint.measureText(averageString);
					canvas.drawText(averageString, readingX - averageX, averageY, averagePaint);
					canvas.drawText(elapsedString, readingX - averageX + averageWidth, averageY, timePaint);

					// Manual y-axis: drag to move, pinch to zoom
					if (!autoScale && touchMode > 0) {
						// Manual y-axis only. A drag on range 0..5 that moves the finger down 20%
						// of the graph height gives dragAmount 1, centre 2.5, and a new range of
						// 1..6. Fingers 200 px apart at the start and 400 px now give scale 0.5,
						// halving the range.
						float scale;
						float scaleY;
						if (touchMode == 2) {
							float spreadStart = Math.abs(touch2StartY - touch1StartY);
							// Spreads under 20 px are raised to 20, so the scale stays finite.
							if (spreadStart < 20) spreadStart = 20;
							float spreadNow = Math.abs(touch2Y - touch1Y);
							if (spreadNow < 20) spreadNow = 20;
							scale = spreadStart / spreadNow;
							// scaleY is the fingers' midpoint as a fraction of graph height from
							// the top. The value under that midpoint stays fixed while the range
							// scales around it.
							scaleY = ((touch2Y + touch1Y) * .5f - graphTop) / graphHeight;
						} else {
							scale = 1f;
							scaleY = .5f;
						}
						float dragFraction = touchMode == 1 ? (touch1Y - touch1StartY) / graphHeight : 0f;
						float dragAmount = (savedYMax - savedYMin) * dragFraction;
						float centreY = savedYMin + (savedYMax - savedYMin) * (1f - scaleY);
						float shiftedCentre = dragAmount + centreY;
						graphYMin = shiftedCentre - (centreY - savedYMin) * scale;
						graphYMax = shiftedCentre + (savedYMax - centreY) * scale;
					}

					//
					// Draw graph (Display mode 1) - log10 scale
					//
					if (displayMode == 1) {
						// Autoscale looks at the newest 100 or 200 points, or fewer while the ring
						// fills, and fits whole decades around them.
						if (autoScale) {
							float sampleMax = -3f, sampleMin = 12f;
							int countGoal;
							if (graphUpdateStep == 0) countGoal = 100;
							else countGoal = 200;
							int graphIndex = graphWriteIndex - 1;
							if (graphIndex < 0) graphIndex += 200;
							if (graphCount < countGoal) countGoal = graphCount;
							for (; countGoal > 0; countGoal--) {
								float sample;
								if (sampleUnitMode == 0) sample = (float) Math.log10(graphSamples[graphIndex]);
								else sample = 0f;
								if (sampleUnitMode == 1) sample = (float) Math.log10(graphSamples[graphIndex] / 10.7639f);
								if (sample > sampleMax) sampleMax = sample;
								if (sample < sampleMin) sampleMin = sample;
								graphIndex--;
								if (graphIndex < 0) graphIndex += 200;
							}
							int floorMin = (int) Math.floor(sampleMin);
							int ceilMax = (int) Math.ceil(sampleMax);
							// The range widens at once to cover the data, but narrows only when it
							// reaches more than 1.5 decades past it. For data from 30 to 800 lx
							// (logs 1.48 to 2.90), a minimum of 0 stays, but a minimum of -1 snaps
							// to 1.
							if (graphYMin > floorMin) graphYMin = floorMin;
							if (graphYMin < sampleMin - 1.5) graphYMin = floorMin;
							if (graphYMax > sampleMax + 1.5) graphYMax = ceilMax;
							if (graphYMax < ceilMax) graphYMax = ceilMax;
						}
						// Applies in both modes: the range stays within 10^-2 to 10^8 and between
						// 1 and 10 decades tall.
						if (graphYMax > 8f) graphYMax = 8f;
						if (graphYMin < -2f) graphYMin = -2f;
						float yRange = graphYMax - graphYMin;
						if (yRange > 10f) {
							graphYMin = graphYMax - 10f;
							yRange = graphYMax - graphYMin;
						}
						if (yRange < 1f) {
							graphYMin = graphYMax - 1f;
							yRange = graphYMax - graphYMin;
						}

						// Graph border
						canvas.drawRect(graphLeft - 1f, graphTop - 1f, graphLeft
								+ graphWidth, graphTop + graphHeight, graphBackPaint);
						// Three passes over one rectangle: a black fill, a wide translucent glow,
						// then the thin border.
						canvas.drawRect(graphLeft - 1f, graphTop - 1f, graphLeft
								+ graphWidth, graphTop + graphHeight, graphGlowPaint);
						canvas.drawRect(graphLeft - 1f, graphTop - 1f, graphLeft
								+ graphWidth, graphTop + graphHeight, graphBorderPaint);

						// Plot area border
						canvas.drawRect(graphInnerLeft, graphInnerTop, graphInnerLeft
								+ graphInnerWidth, graphInnerBottom, innerBorderPaint);

						// Gridlines ----------------------------------------------------------------------------
						float decadeHeight = graphInnerHeight * 1f / yRange;
						// Finds the first whole decade at or above graphYMin and its height. With
						// range -0.5..4.5 and a 500 px plot, decades are 100 px apart and 10^0
						// sits 50 px above the bottom.
						int tick = (int) (Math.ceil(graphYMin / 1f) * 1f);
						float h = graphInnerBottom - (tick - graphYMin) / yRange * graphInnerHeight;
						while (true) {
							float tickValue = tick;
							if (!(tickValue <= graphYMax)) break;
							String sTick = String.valueOf(tick);
							float measUnit = axisLabelPaint.measureText("10");
							float measTick = axisExponentPaint.measureText(sTick);
							canvas.drawText("10", graphInnerLeft - measUnit - measTick - 5f,
									gridUnit * .35f + h, axisLabelPaint);
							canvas.drawText(sTick, graphInnerLeft - measTick - 5f, h - gridUnit * .05f, axisExponentPaint);
							tick = (int) (tickValue + 1f);
							canvas.drawLine(graphInnerLeft, h, graphInnerLeft + graphInnerWidth, h, gridPaint);
							for (int j = 1; j < 10; j++) {
								float gy = h - (float) Math.log10(j * .1f) * decadeHeight;
								if (gy > graphInnerTop && gy < graphInnerBottom) {
									canvas.drawLine(graphInnerLeft, gy, graphInnerLeft + graphInnerWidth, gy, gridPaint);
								}
							}
							h -= decadeHeight;
						}
						// After the loop, h sits one decade above the last label, so this pass
						// fills the partial decade at the top.
						for (int j = 1; j < 10; j++) {
							float gy = h - (float) Math.log10(j * .1f) * decadeHeight;
							if (gy > graphInnerTop && gy < graphInnerTop + graphInnerHeight) {
								canvas.drawLine(graphInnerLeft, gy, graphInnerLeft + graphInnerWidth, gy, gridPaint);
							}
						}

						// Axis unit label with a fading background
						String axisUnit = "";
						if (sampleUnitMode == 0) axisUnit = axisUnit + "lx";
						if (sampleUnitMode == 1) axisUnit = axisUnit + "ft-c";
						float halfUnit = axisTitlePaint.measureText(axisUnit) * .5f;
						float fadeLeft = graphLeft + (int) (gridUnit * .5f);
						float fadeX = graphLeft + (int) (gridUnit * 1.5f);
						float unitX = graphLeft + gridUnit;
						float unitCentreY = (int) (graphInnerTop + graphInnerHeight * .5f);
						// alphaStep spreads 255 over the strip width: with a 33 px grid unit,
						// alpha rises 7 per pixel. The lines grow more opaque leftward, shading
						// the strip behind the rotated unit label.
						int alphaStep = (int) Math.floor(255f / (fadeX - fadeLeft));
						int alpha = 0;
						while (fadeX > fadeLeft) {
							fadePaint.setAlpha(alpha);
							canvas.drawLine(fadeX, unitCentreY - halfUnit - 2f, fadeX, unitCentreY + halfUnit + 2f, fadePaint);
							fadeX -= 1f;
							alpha += alphaStep;
						}
						labelPath.reset();
						// The path runs upward, so the unit reads bottom to top along the y axis.
						labelPath.moveTo(unitX, unitCentreY + halfUnit);
						labelPath.lineTo(unitX, unitCentreY - halfUnit * 1.1f);
						canvas.drawTextOnPath(axisUnit, labelPath, 0f, 0f, axisTitlePaint);

						float measText = axisLabelPaint.measureText("Time \u27a0 ");
						canvas.drawText("Time \u27a0 ",
								graphInnerLeft + graphInnerWidth - measText,
								graphInnerBottom + gridUnit * 1.4f, axisTitlePaint);

						// Other half of the handshake with sampleLight: waits while a sample is
						// written, then holds graphLock while reading graphSamples.
						graphLock.lock();
						int count;
						// Fast mode (step 0) spreads 100 points across the plot; the other modes
						// spread 200.
						if (graphUpdateStep == 0) count = 100;
						else count = 200;
						// With 200 points and an 808 px plot, points are 4 px apart, and the
						// newest sits one step in from the right edge.
						float stepX = graphInnerWidth / (count + 2f);
						int sampleIdx = graphWriteIndex - 1;
						if (sampleIdx < 0) sampleIdx += 200;
						float startX = graphInnerLeft + graphInnerWidth - stepX;

						// First point value
						float firstY;
						// Each value maps to a height by its log between graphYMin and graphYMax,
						// clamped to the plot box. A zero sample's log is negative infinity, so it
						// clamps to the bottom.
						if (sampleUnitMode == 0) firstY = graphInnerBottom - graphInnerHeight
								* ((float) (Math.log10(graphSamples[sampleIdx]) - graphYMin) / yRange);
						else firstY = 0f;
						if (sampleUnitMode == 1) firstY = graphInnerBottom - graphInnerHeight
								* ((float) (Math.log10(graphSamples[sampleIdx] / 10.7639f) - graphYMin) / yRange);
						if (firstY <= graphInnerTop) firstY = graphInnerTop;
						if (firstY > graphInnerBottom) firstY = graphInnerBottom;
						// While the ring is still filling, the newest point is placed graphCount
						// steps from the left, so the trace grows rightward from the left edge.
						if (graphCount < count) {
							count = graphCount;
							startX = graphInnerLeft + count * stepX;
						}
						count--;
						float lastX = startX;
						float lastY = firstY;
						// Walks backward through the ring, one step left per older sample.
						while (count > 0) {
							sampleIdx--;
							if (sampleIdx < 0) sampleIdx += 200;
							float nextX = lastX - stepX;
							float nextY;
							if (sampleUnitMode == 0) nextY = graphInnerBottom - graphInnerHeight
									* ((float) (Math.log10(graphSamples[sampleIdx]) - graphYMin) / yRange);
							else nextY = 0f;
							if (sampleUnitMode == 1) nextY = graphInnerBottom - graphInnerHeight
									* ((float) (Math.log10(graphSamples[sampleIdx] / 10.7639f) - graphYMin) / yRange);
							if (nextY <= graphInnerTop) nextY = graphInnerTop;
							if (nextY > graphInnerBottom) nextY = graphInnerBottom;
							canvas.drawLine(lastX, lastY, nextX, nextY, graphLinePaint);
							count--;
							lastX = nextX;
							lastY = nextY;
						}
						graphLock.unlock();
					}

					//
					// Calibration panel (Display mode 2)
					//
					if (displayMode == 2) {
						// The calibration table replaces the graph in mode 2.
						canvas.drawText("Calibrate against a known Lux", calTableLeft, graphTop
								+ graphHeight * .09f, helpTextPaint);
						canvas.drawText("1) Measure Lux  2) Enter actual Lux", calTableLeft, graphTop
								+ graphHeight * .17f, helpTextPaint);

						canvas.drawRect(calCol0X, calRow1Y, calCol1X, calRow4Y, buttonBackPaint);
						canvas.drawRect(calCol1X, calHeaderY, calCol3X, calRow4Y, buttonBackPaint);
						// table lines ----------------------------------
						canvas.drawLine(calCol1X, calHeaderY, calCol3X, calHeaderY, tableShadowPaint);
						canvas.drawLine(calCol1X, calHeaderY, calCol3X, calHeaderY, tableLinePaint);
						canvas.drawLine(calCol0X, calRow1Y, calCol3X, calRow1Y, tableShadowPaint);
						canvas.drawLine(calCol0X, calRow1Y, calCol3X, calRow1Y, tableLinePaint);
						canvas.drawLine(calCol0X, calRow2Y, calCol3X, calRow2Y, tableShadowPaint);
						canvas.drawLine(calCol0X, calRow2Y, calCol3X, calRow2Y, tableLinePaint);
						canvas.drawLine(calCol0X, calRow3Y, calCol3X, calRow3Y, tableShadowPaint);
						canvas.drawLine(calCol0X, calRow3Y, calCol3X, calRow3Y, tableLinePaint);
						canvas.drawLine(calCol0X, calRow4Y, calCol3X, calRow4Y, tableShadowPaint);
						canvas.drawLine(calCol0X, calRow4Y, calCol3X, calRow4Y, tableLinePaint);
						canvas.drawLine(calCol0X, calRow1Y, calCol0X, calRow4Y, tableShadowPaint);
						canvas.drawLine(calCol0X, calRow1Y, calCol0X, calRow4Y, tableLinePaint);
						canvas.drawLine(calCol1X, calHeaderY, calCol1X, calRow4Y, tableShadowPaint);
						canvas.drawLine(calCol1X, calHeaderY, calCol1X, calRow4Y, tableLinePaint);
						canvas.drawLine(calCol2X, calHeaderY, calCol2X, calRow4Y, tableShadowPaint);
						canvas.drawLine(calCol2X, calHeaderY, calCol2X, calRow4Y, tableLinePaint);
						canvas.drawLine(calCol3X, calHeaderY, calCol3X, calRow4Y, tableShadowPaint);
						canvas.drawLine(calCol3X, calHeaderY, calCol3X, calRow4Y, tableLinePaint);

						// Header captions are centred in their columns.
						float measured = (calCol2X - calCol1X - headerPaint.measureText("Measured")) * .5f;
						canvas.drawText("Measured", calCol1X + measured, calHeaderY + calTableHeight * .14f, headerPaint);
						float actual = (calCol3X - calCol2X - headerPaint.measureText("Actual")) * .5f;
						canvas.drawText("Actual", calCol2X + actual, calHeaderY + calTableHeight * .14f, headerPaint);

						float pointX = (calCol1X - calCol0X - pointLabelPaint.measureText("Point 1")) * .5f;
						// The next row to complete is highlighted. Its prompt reads Tap To Measure
						// in the measured column until it has a value, then Tap To Enter in the
						// actual column; the measure prompt hides while measuring.
						if (calPointCount == 0) {
							canvas.drawText("Point 1", calCol0X + pointX, calRow1Y + calTableHeight * .18f, pointLabelSelPaint);
							if (calMeasuredCount == 0) {
								if (!calActive) {
									float tap = (calCol2X - calCol1X - tapTextPaint.measureText("Tap To")) * .5f;
									float measure = (calCol2X - calCol1X - tapTextPaint.measureText("Measure")) * .5f;
									canvas.drawText("Tap To", calCol1X + tap, calRow1Y + calTableHeight * .12f, tapTextPaint);
									canvas.drawText("Measure", calCol1X + measure, calRow1Y + calTableHeight * .23f, tapTextPaint);
								}
							} else {
								float tap = (calCol3X - calCol2X - tapTextPaint.measureText("Tap To")) * .5f;
								float enter = (calCol3X - calCol2X - tapTextPaint.measureText("Enter")) * .5f;
								canvas.drawText("Tap To", calCol2X + tap, calRow1Y + calTableHeight * .12f, tapTextPaint);
								canvas.drawText("Enter", calCol2X + enter, calRow1Y + calTableHeight * .23f, tapTextPaint);
							}
						} else canvas.drawText("Point 1", calCol0X + pointX, calRow1Y + calTableHeight * .18f, pointLabelPaint);

						pointX = (calCol1X - calCol0X - pointLabelPaint.measureText("Point 2")) * .5f;
						float optionalX = (calCol1X - calCol0X - optionalPaint.measureText("(Optional)")) * .5f;
						if (calPointCount == 1) {
							canvas.drawText("Point 2", calCol0X + pointX, calRow2Y + calTableHeight * .13f, pointLabelSelPaint);
							canvas.drawText("(Optional)", calCol0X + optionalX, calRow2Y + calTableHeight * .22f, optionalSelPaint);
							if (calMeasuredCount == 1) {
								if (!calActive) {
									float tap = (calCol2X - calCol1X - tapTextPaint.measureText("Tap To")) * .5f;
									float measure = (calCol2X - calCol1X - tapTextPaint.measureText("Measure")) * .5f;
									canvas.drawText("Tap To", calCol1X + tap, calRow2Y + calTableHeight * .12f, tapTextPaint);
									canvas.drawText("Measure", calCol1X + measure, calRow2Y + calTableHeight * .23f, tapTextPaint);
								}
							} else {
								float tap = (calCol3X - calCol2X - tapTextPaint.measureText("Tap To")) * .5f;
								float enter = (calCol3X - calCol2X - tapTextPaint.measureText("Enter")) * .5f;
								canvas.drawText("Tap To", calCol2X + tap, calRow2Y + calTableHeight * .12f, tapTextPaint);
								canvas.drawText("Enter", calCol2X + enter, calRow2Y + calTableHeight * .23f, tapTextPaint);
							}
						} else {
							canvas.drawText("Point 2", calCol0X + pointX, calRow2Y + calTableHeight * .13f, pointLabelPaint);
							canvas.drawText("(Optional)", calCol0X + optionalX, calRow2Y + calTableHeight * .22f, optionalPaint);
						}

						pointX = (calCol1X - calCol0X - pointLabelPaint.measureText("Point 3")) * .5f;
						optionalX = (calCol1X - calCol0X - optionalPaint.measureText("(Optional)")) * .5f;
						if (calPointCount == 2) {
							canvas.drawText("Point 3", calCol0X + pointX, calRow3Y + calTableHeight * .13f, pointLabelSelPaint);
							canvas.drawText("(Optional)", calCol0X + optionalX, calRow3Y + calTableHeight * .22f, optionalSelPaint);
							if (calMeasuredCount == 2) {
								if (!calActive) {
									float tap = (calCol2X - calCol1X - tapTextPaint.measureText("Tap To")) * .5f;
									float measure = (calCol2X - calCol1X - tapTextPaint.measureText("Measure")) * .5f;
									canvas.drawText("Tap To", calCol1X + tap, calRow3Y + calTableHeight * .12f, tapTextPaint);
									canvas.drawText("Measure", calCol1X + measure, calRow3Y + calTableHeight * .23f, tapTextPaint);
								}
							} else {
								float tap = (calCol3X - calCol2X - tapTextPaint.measureText("Tap To")) * .5f;
								float enter = (calCol3X - calCol2X - tapTextPaint.measureText("Enter")) * .5f;
								canvas.drawText("Tap To", calCol2X + tap, calRow3Y + calTableHeight * .12f, tapTextPaint);
								canvas.drawText("Enter", calCol2X + enter, calRow3Y + calTableHeight * .23f, tapTextPaint);
							}
						} else {
							canvas.drawText("Point 3", calCol0X + pointX, calRow3Y + calTableHeight * .13f, pointLabelPaint);
							canvas.drawText("(Optional)", calCol0X + optionalX, calRow3Y + calTableHeight * .22f, optionalPaint);
						}

						// Measured values show once taken, except in the row being measured;
						// actual values show once entered.
						if (calMeasuredCount > 0 && (!calActive || calPointIndex != 1)) {
							String str = String.format(Locale.getDefault(), "%.2f", calPoint1Value) + unitString;
							float valueX = (calCol2X - calCol1X - valuePaint.measureText(str)) * .5f;
							canvas.drawText(str, calCol1X + valueX, calRow1Y + calTableHeight * .18f, valuePaint);
						}
						if (calPointCount > 0) {
							String str = String.format(Locale.getDefault(), "%.2f", calActual1) + unitString;
							float valueX = (calCol3X - calCol2X - valuePaint.measureText(str)) * .5f;
							canvas.drawText(str, calCol2X + valueX, calRow1Y + calTableHeight * .18f, valuePaint);
						}
						if (calMeasuredCount > 1 && (!calActive || calPointIndex != 2)) {
							String str = String.format(Locale.getDefault(), "%.2f", calPoint2Value) + unitString;
							float valueX = (calCol2X - calCol1X - valuePaint.measureText(str)) * .5f;
							canvas.drawText(str, calCol1X + valueX, calRow2Y + calTableHeight * .18f, valuePaint);
						}
						if (calPointCount > 1) {
							String str = String.format(Locale.getDefault(), "%.2f", calActual2) + unitString;
							float valueX = (calCol3X - calCol2X - valuePaint.measureText(str)) * .5f;
							canvas.drawText(str, calCol2X + valueX, calRow2Y + calTableHeight * .18f, valuePaint);
						}
						if (calMeasuredCount > 2 && (!calActive || calPointIndex != 3)) {
							String str = String.format(Locale.getDefault(), "%.2f", calPoint3Value) + unitString;
							float valueX = (calCol2X - calCol1X - valuePaint.measureText(str)) * .5f;
							canvas.drawText(str, calCol1X + valueX, calRow3Y + calTableHeight * .18f, valuePaint);
						}
						if (calPointCount > 2) {
							String str = String.format(Locale.getDefault(), "%.2f", calActual3) + unitString;
							float valueX = (calCol3X - calCol2X - valuePaint.measureText(str)) * .5f;
							canvas.drawText(str, calCol2X + valueX, calRow3Y + calTableHeight * .18f, valuePaint);
						}

						// Timers
						if (calActive) {
							float x, y, r;
							// The ring sits a quarter of the way into the measured column, centred
							// on the row being measured.
							x = calCol1X + (calCol2X - calCol1X) * .25f;
							if (calPointIndex == 3) {
								y = calRow3Y + (calRow4Y - calRow3Y) * .5f;
								r = (calRow2Y - calRow1Y) * .35f;
							} else if (calPointIndex == 2) {
								y = calRow2Y + (calRow3Y - calRow2Y) * .5f;
								r = (calRow3Y - calRow2Y) * .35f;
							} else {
								y = calRow1Y + (calRow2Y - calRow1Y) * .5f;
								r = (calRow4Y - calRow3Y) * .35f;
							}

							// Delay
							if (calDelaySeconds > 0 && !calDelayDone) {
								// During the delay phase, p is the fraction of calDelaySeconds
								// passed, clamped to 0..1, with the seconds remaining shown beside
								// the ring.
								float p = (System.currentTimeMillis() - calMeasureStart) / (calDelaySeconds * 1000f);
								if (p < 0) p = 0;
								if (p > 1.0f) p = 1.0f;
								int d = (int) (p * 360);
								float textX = 1.5f * r + x;
								canvas.drawText("Delay", textX, y - calTableHeight * .01f, delayTextPaint);
								String remainingText = String.format(Locale.getDefault(), "%.1f", (1f - p) * calDelaySeconds) + " s ";
								canvas.drawText(remainingText, textX, calTableHeight * .09f + y, delayTextPaint);
								// 72 spokes 5 degrees apart start at the top and run clockwise;
								// those below p times 360 degrees draw at full alpha. At p 0.5, 36
								// are lit.
								for (float arc = 0; arc < 360; arc += 5) {
									int color = 35;
									if (arc < d) color = 255;
									delayRingPaint.setAlpha(color);
									double arcRad = (float) ((arc - 90f) / 180f * Math.PI);
									double ringRadius = 1.1f * r;
									float a = (float) (Math.cos(arcRad) * ringRadius);
									float b = (float) (ringRadius * Math.sin(arcRad));
									canvas.drawLine(x + a, y + b, x + a * .7f, y + b * .7f, delayRingPaint);
								}
							}
							// Measure
							if (calDelayDone) {
								// The measuring phase shows the same ring in the measure colour,
								// tracking calTimeSeconds from calWindowStart.
								float p = (System.currentTimeMillis() - calWindowStart) / (calTimeSeconds * 1000f);
								if (p < 0) p = 0;
								if (p > 1.0f) p = 1.0f;
								int d = (int) (p * 360);
								String remainingText = String.format(Locale.getDefault(), "%.1f", (1f - p) * calTimeSeconds) + " s ";
								canvas.drawText(remainingText, 1.5f * r + x, calTableHeight * .04f + y, measureTextPaint);
								for (float arc = 0; arc < 360; arc += 5) {
									int color = 35;
									if (arc < d) color = 255;
									measureRingPaint.setAlpha(color);
									double arcRad = (float) ((arc - 90f) / 180f * Math.PI);
									double ringRadius = 1.1f * r;
									float a = (float) (Math.cos(arcRad) * ringRadius);
									float b = (float) (ringRadius * Math.sin(arcRad));
									canvas.drawLine(x + a, y + b, x + a * .7f, y + b * .7f, measureRingPaint);
								}
							}
						}

						// Set CAL button
						if (setCalPressed) {
							// The pressed look lasts 250 ms. Otherwise Set CAL shows greyed text
							// until a point is complete.
							canvas.drawRect(setCalX, setCalY, setCalX + setCalW, setCalY + setCalH, buttonPressedPaint);
							canvas.drawText("Set CAL", setCalTextX, graphTop + graphHeight * .915f, buttonTextHighPaint);
							if (System.currentTimeMillis() - setCalPressTime > 250) setCalPressed = false;
						} else if (calPointCount > 0) {
							canvas.drawRect(setCalX, setCalY, setCalX + setCalW, setCalY + setCalH, buttonBackPaint);
							canvas.drawText("Set CAL", setCalTextX, graphTop + graphHeight * .915f, buttonTextActivePaint);
						} else {
							canvas.drawRect(setCalX, setCalY, setCalX + setCalW, setCalY + setCalH, buttonBackPaint);
							canvas.drawText("Set CAL", setCalTextX, graphTop + graphHeight * .915f, buttonTextPaint);
						}

						// Clear CAL button
						if (clearCalPressed) {
							canvas.drawRect(clearCalX, clearCalY, clearCalX + clearCalW, clearCalY + clearCalH, buttonPressedPaint);
							canvas.drawText("Clear CAL", clearCalTextX, graphTop + graphHeight * .915f, buttonTextHighPaint);
							if (System.currentTimeMillis() - clearCalPressTime > 250)
								clearCalPressed = false;
						} else {
							canvas.drawRect(clearCalX, clearCalY, clearCalX + clearCalW, clearCalY + clearCalH, buttonBackPaint);
							canvas.drawText("Clear CAL", clearCalTextX, graphTop + graphHeight * .915f, buttonTextActivePaint);
						}

						// Cancel button
						if (cancelPressed) {
							canvas.drawRect(cancelX, cancelY, cancelX + cancelW, cancelY + cancelH, buttonPressedPaint);
							canvas.drawText("Cancel", cancelTextX, graphTop + graphHeight * .915f, buttonTextHighPaint);
							if (System.currentTimeMillis() - cancelPressTime > 250)
								cancelPressed = false;
						} else {
							canvas.drawRect(cancelX, cancelY, cancelX + cancelW, cancelY + cancelH, buttonBackPaint);
							canvas.drawText("Cancel", cancelTextX, graphTop + graphHeight * .915f, buttonTextActivePaint);
						}
					}

					//
					// Draw menu
					//
					if (menuOpen) {
						// At 0.2 per ms the menu slides fully open or shut in 500 ms; when it is
						// fully closed, the selection clears.
						menuProgress += deltaMs * .2f;
						if (menuProgress > 100f) menuProgress = 100f;
					} else if (menuProgress > 0f) {
						menuProgress -= deltaMs * .2f;
						if (menuProgress < 0f) {
							menuProgress = 0f;
							selectedMenu = -1;
						}
					}

					if (menuProgress > 0f) {
						// The background grows over the first half of menuProgress and reaches its
						// full seven rows at 50.
						float mp = menuProgress * 2f;
						if (mp > 100f) mp = 100f;
						menuSlideHeight = mp * menuRowHeight * 7f * .01f;
						canvas.drawRect(menuLeft, menuBottom - menuSlideHeight, menuWidth
								+ menuLeft, menuBottom, menuBackPaint);
						if (menuProgress > 50f) {
							// Labels fade in over the second half, from alpha 5 at 50 to 255 at
							// 100.
							int textAlpha = (int) (255f - (100f - menuProgress) / 50f * 250f);
							menuTextPaint.setAlpha(textAlpha);
							float textOffset = menuRowHeight * .7f;
							float arrowOffset = menuRowHeight * .65f;
							// Rows draw top down from the menu's top edge, row 0 first.
							float rowY = menuBottom - menuSlideHeight;
							for (int n = 0; n < 7; n++) {
								canvas.drawLine(menuLeft, rowY, menuWidth + menuLeft, rowY, menuLinePaint);
								if (n == selectedMenu) {
									canvas.drawText(menuLabels[n], menuLabelX, rowY
											+ textOffset, menuSelectedTextPaint);
									canvas.drawText("\u25b6", menuLeft + menuWidth
											- menuTextSize * 1.2f, rowY + arrowOffset,
											menuSelectedArrowPaint);
								} else {
									canvas.drawText(menuLabels[n], menuLabelX, rowY
											+ textOffset, menuTextPaint);
									canvas.drawText("\u25b6", menuLeft + menuWidth
											- menuTextSize * 1.2f, rowY + arrowOffset,
											menuArrowPaint);
								}
								rowY += menuRowHeight;
							}
						}
					}

					// 1st submenu
					if (menuOpen && menuProgress >= 90f) {
						// Submenus draw only when the menu is nearly open, at 90 or more, with the
						// current option highlighted.
						if (selectedMenu == 0) { // Unit types ------------------------------------------------------------------------
							canvas.drawRect(unitMenuX, unitMenuY, unitMenuW + unitMenuX, unitMenuRowH * 2f
									+ unitMenuY, menuBackPaint);
							float textOffset = unitMenuRowH * .7f;
							float row = unitMenuY;
							for (int n = 0; n < 2; n++) {
								canvas.drawLine(unitMenuX, row, unitMenuW + unitMenuX, row, menuLinePaint);
								if (n == unitIndex) canvas.drawText(unitLabels[n], unitMenuLabelX, row + textOffset, menuSelectedTextPaint);
								else canvas.drawText(unitLabels[n], unitMenuLabelX, row + textOffset, menuTextPaint);
								row += unitMenuRowH;
							}
							canvas.drawLine(unitMenuX, row, unitMenuX + unitMenuW, row, menuLinePaint);
						}

						if (selectedMenu == 1) { // Time constant
							canvas.drawRect(timeMenuX, timeMenuY, timeMenuW + timeMenuX, timeMenuRowH * 4f
									+ timeMenuY, menuBackPaint);
							float textOffset = timeMenuRowH * .7f;
							float row = timeMenuY;
							for (int n = 0; n < 4; n++) {
								canvas.drawLine(timeMenuX, row, timeMenuW + timeMenuX, row, menuLinePaint);
								if (n == timeConstIndex) canvas.drawText(timeConstLabels[n], timeMenuLabelX, row + textOffset, menuSelectedTextPaint);
								else canvas.drawText(timeConstLabels[n], timeMenuLabelX, row + textOffset, menuTextPaint);
								row += timeMenuRowH;
							}
							canvas.drawLine(timeMenuX, row, timeMenuX + timeMenuW, row, menuLinePaint);
						}

						if (selectedMenu == 2) { // Sampling time interval ------------
							canvas.drawRect(intervalMenuX, intervalMenuY, intervalMenuW + intervalMenuX, intervalMenuRowH * 3f
									+ intervalMenuY, menuBackPaint);
							float textOffset = intervalMenuRowH * .7f;
							float row = intervalMenuY;
							for (int n = 0; n < 3; n++) {
								canvas.drawLine(intervalMenuX, row, intervalMenuW + intervalMenuX, row, menuLinePaint);
								if (n == intervalIndex) canvas.drawText(intervalLabels[n], intervalMenuLabelX, row + textOffset, menuSelectedTextPaint);
								else canvas.drawText(intervalLabels[n], intervalMenuLabelX, row + textOffset, menuTextPaint);
								row += intervalMenuRowH;
							}
							canvas.drawLine(intervalMenuX, row, intervalMenuX + intervalMenuW, row, menuLinePaint);
						}

						if (selectedMenu == 3) { // Y axis scaling ---------------------------------------------------
							canvas.drawRect(graphYMenuX, graphYMenuY, graphYMenuW + graphYMenuX, graphYMenuRowH * 2f
									+ graphYMenuY, menuBackPaint);
							float textOffset = graphYMenuRowH * .7f;
							float row = graphYMenuY;
							for (int n = 0; n < 2; n++) {
								canvas.drawLine(graphYMenuX, row, graphYMenuW + graphYMenuX, row, menuLinePaint);
								if (n == graphYAxisIndex) canvas.drawText(yAxisLabels[n], graphYMenuLabelX, row + textOffset, menuSelectedTextPaint);
								else canvas.drawText(yAxisLabels[n], graphYMenuLabelX, row + textOffset, menuTextPaint);
								row += graphYMenuRowH;
							}
							canvas.drawLine(graphYMenuX, row, graphYMenuX + graphYMenuW, row, menuLinePaint);
						}

						if (selectedMenu == 4) { // Graph update speed ---------------------------------------------
							canvas.drawRect(graphUpdateMenuX, graphUpdateMenuY, graphUpdateMenuW + graphUpdateMenuX, graphUpdateMenuRowH * 3f
									+ graphUpdateMenuY, menuBackPaint);
							float textOffset = graphUpdateMenuRowH * .7f;
							float row = graphUpdateMenuY;
							for (int n = 0; n < 3; n++) {
								canvas.drawLine(graphUpdateMenuX, row, graphUpdateMenuW + graphUpdateMenuX, row, menuLinePaint);
								if (n == graphUpdateIndex) canvas.drawText(graphUpdateLabels[n], graphUpdateMenuLabelX, row + textOffset, menuSelectedTextPaint);
								else canvas.drawText(graphUpdateLabels[n], graphUpdateMenuLabelX, row + textOffset, menuTextPaint);
								row += graphUpdateMenuRowH;
							}
							canvas.drawLine(graphUpdateMenuX, row, graphUpdateMenuX + graphUpdateMenuW, row, menuLinePaint);
						}

						if (selectedMenu == 5) { // CAL measure time ------------------------------------------------
							canvas.drawRect(calTimeMenuX, calTimeMenuY, calTimeMenuW + calTimeMenuX, calTimeMenuRowH * 4f + calTimeMenuY, menuBackPaint);
							float textOffset = calTimeMenuRowH * .7f;
							float row = calTimeMenuY;
							for (int n = 0; n < 4; n++) {
								canvas.drawLine(calTimeMenuX, row, calTimeMenuW + calTimeMenuX, row, menuLinePaint);
								if (n == calTimeIndex) canvas.drawText(calTimeLabels[n], calTimeMenuLabelX, row + textOffset, menuSelectedTextPaint);
								else canvas.drawText(calTimeLabels[n], calTimeMenuLabelX, row + textOffset, menuTextPaint);
								row += calTimeMenuRowH;
							}
							canvas.drawLine(calTimeMenuX, row, calTimeMenuX + calTimeMenuW, row, menuLinePaint);
						}

						if (selectedMenu == 6) { // CAL delay time ---------------------------------------------------
							canvas.drawRect(calDelayMenuX, calDelayMenuY, calDelayMenuW + calDelayMenuX, calDelayMenuRowH * 4f + calDelayMenuY, menuBackPaint);
							float textOffset = calDelayMenuRowH * .7f;
							float row = calDelayMenuY;
							for (int n = 0; n < 4; n++) {
								canvas.drawLine(calDelayMenuX, row, calDelayMenuW + calDelayMenuX, row, menuLinePaint);
								if (n == calDelayIndex) canvas.drawText(calDelayLabels[n], calDelayMenuLabelX, row + textOffset, menuSelectedTextPaint);
								else canvas.drawText(calDelayLabels[n], calDelayMenuLabelX, row + textOffset, menuTextPaint);
								row += calDelayMenuRowH;
							}
							canvas.drawLine(calDelayMenuX, row, calDelayMenuX + calDelayMenuW, row, menuLinePaint);
						}
					}

					// draw clear button
					if (clearPressed) {
						// Each button shows its pressed, disabled or normal bitmap from the shared
						// flags. Clear shows as disabled during a calibration measurement.
						canvas.drawBitmap(clearHlBitmap, clearX, clearY, null);
						if (System.currentTimeMillis() - clearPressTime > 250) clearPressed = false;
					} else if (calibrating && calActive) {
						canvas.drawBitmap(clearDisBitmap, clearX, clearY, null);
					} else {
						canvas.drawBitmap(clearBitmap, clearX, clearY, null);
					}

					// draw info button
					if (infoPressed) canvas.drawBitmap(infoHlBitmap, infoX, infoY, null);
					else canvas.drawBitmap(infoBitmap, infoX, infoY, null);

					// draw pause button
					if (calibrating) canvas.drawBitmap(pauseDisBitmap, pauseX, pauseY, null);
					else if (paused) canvas.drawBitmap(pauseHlBitmap, pauseX, pauseY, null);
					else canvas.drawBitmap(pauseBitmap, pauseX, pauseY, null);

					// draw settings button
					if (menuOpen) canvas.drawBitmap(settingsHlBitmap, settingsX, settingsY, null);
					else canvas.drawBitmap(settingsBitmap, settingsX, settingsY, null);

					// draw graph and cal mode buttons
					if (displayMode == 1) canvas.drawBitmap(graphHlBitmap, graphButtonX, graphButtonY, null);
					else canvas.drawBitmap(graphBitmap, graphButtonX, graphButtonY, null);
					// The active mode's button is highlighted.
					if (displayMode == 2) canvas.drawBitmap(calHlBitmap, calModeX, calModeY, null);
					else canvas.drawBitmap(calBitmap, calModeX, calModeY, null);

					// Set only after a posted frame, so a frame that fails to lock adds its time
					// to the next delta.
					lastFrameTime = frameTime;

					// Posting releases the canvas lock taken at the start of the frame.
					surfaceHolder.unlockCanvasAndPost(canvas);

				}

			}
		}


		//
		// Draw the dial background, log scale ticks, labels and unit
		//
		private void drawDial() {

			// Draws the dial face, then ticks and labels for 10^-1 to 10^5. They use the same 11
			// degrees per decade as the needle, with -90 degrees pointing straight up.
			canvas.drawRect(dialRectX, dialRectY, dialRectW + dialRectX, dialRectH + dialRectY, dialBackPaint);

			for (int i = -1; i <= 5; i++) {
				// With dialLogOffset 2, i = 2 (100) is vertical, i = -1 sits 33 degrees left, and
				// i = 5 sits 33 degrees right.
				float angle = (i - dialLogOffset) * 11f - 90f;
				double rad = angle / 180f * Math.PI;
				canvas.drawLine(
						(float) (pivotX + Math.cos(rad) * dialRadius * .98),
						(float) (pivotY + Math.sin(rad) * dialRadius * .98),
						(float) (pivotX + Math.cos(rad) * dialRadius * .9),
						(float) (pivotY + Math.sin(rad) * dialRadius * .9), tickPaint);
				String exponent = "";
				String base = "10";
				// Labels read 0.1, 1 and 10, then 10 with a raised exponent from 10^2 up.
				if (i == -1) base = "0.1";
				if (i == 0) base = "1";
				if (i == 1) base = "10";
				if (i > 1) exponent = String.valueOf(i);
				labelPath.reset();
				float halfBase = dialTextPaint.measureText(base) * .5f;
				float halfLabel = dialExponentPaint.measureText(exponent) * .5f + halfBase;
				float labelX = (float) (pivotX + Math.cos(rad) * dialRadius * .82f);
				float labelY = (float) (pivotY + Math.sin(rad) * dialRadius * .82f);
				// The label runs along the tangent, perpendicular to the radius, centred on a
				// point at 82% of the radius.
				float offsetX = (float) (-halfLabel * Math.sin(rad));
				float offsetY = (float) (halfLabel * Math.cos(rad));
				labelPath.moveTo(labelX - offsetX, labelY - offsetY);
				labelPath.lineTo(labelX + offsetX * 1.2f, labelY + offsetY * 1.2f);
				canvas.drawTextOnPath(base, labelPath, 1f, dialTextSize * .25f
						+ 1f, dialTextPaint);
				// The exponent starts right after the base. Its vertical offset of 1 keeps it
				// higher than the base, which is shifted down by a quarter of the text size.
				canvas.drawTextOnPath(exponent, labelPath, halfBase + 1f + halfBase, 1f, dialExponentPaint);
				// No minor ticks follow the last decade.
				if (i < 5) {
					for (int j = 2; j < 10; j++) {
						// Minor ticks mark 2 to 9 times 10^i. Adding log10(j times 0.1) to i + 1
						// places each tick within the decade: 0.699 of the way along for j = 5.
						float minorAngle = (i + 1 + (float) Math.log10(j * .1f) - dialLogOffset)
								* 11f - 90f;
						double minorRad = minorAngle / 180f * Math.PI;
						canvas.drawLine(
								(float) (pivotX + Math.cos(minorRad) * dialRadius * .98),
								(float) (pivotY + Math.sin(minorRad) * dialRadius * .98),
								(float) (pivotX + Math.cos(minorRad) * dialRadius * .93),
								(float) (pivotY + Math.sin(minorRad) * dialRadius * .93),
								minorTickPaint);
					}
				}
			}
			// The unit name is centred on unitLabelX below the scale.
			String unitString = "lx";
			if (sampleUnitMode == 1) unitString = "ft-c";
			float measurement = unitPaint.measureText(unitString) * .5f;
			canvas.drawText(unitString, unitLabelX - measurement, unitLabelY,
					unitPaint);
		}
	}

}
