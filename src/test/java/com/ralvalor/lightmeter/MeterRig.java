/*
 * Plays the phone's part for MainActivity so that tests can start it, feed it light readings, tap
 * it and capture what it draws. The constructor registers an optional light sensor before the
 * launcher intent is built. It then runs the full start-up and waits for the loader thread and the
 * first sampling pass. Sampling lives on Robolectric's paused main looper and moves only through
 * sample(), idle() and run(). The draw thread runs in real time against a FrameHolder, whose lock
 * it shares with frame(). until() only polls, leaving the looper alone, so anything that comes
 * from the looper has to be driven separately.
 */
package com.ralvalor.lightmeter;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.ImageReader;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BooleanSupplier;

/**
 * The host's part, which a phone plays for MainActivity: the launcher start, a light sensor
 * (Robolectric's SensorManager holds it), taps on the meter view, and a surface for the draw
 * thread. Robolectric's SurfaceView has none, so MeterView is handed a holder over a bitmap.
 */
final class MeterRig {
	final ActivityController<MainActivity> controller;
	final MainActivity activity;
	final Sensor sensor;
	FrameHolder holder;

	private MeterRig(boolean lightSensor) throws InterruptedException {
		Context app = RuntimeEnvironment.getApplication();
		sensor = lightSensor ? ShadowSensor.newInstance(Sensor.TYPE_LIGHT) : null;
		// The sensor is added to Robolectric's SensorManager before the activity exists, so the
		// activity's lookup finds it.
		if (lightSensor) shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(sensor);
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(app, MainActivity.class.getName());
		// Each start is a new process on a phone: nothing of the ads SDK is initialized yet.
		MainActivity.adLoaded = false;
		// setup() drives create, start, resume and visible in order.
		controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
		activity = controller.get();
		// Joining the loader thread means the work it does is finished before any test step runs.
		activity.loaderThread.join();
		// Up to the first run of the sampling loop, 150 ms after the resume.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
	}

	/** For settings as an earlier run left them in "prefs", before the start. */
	static SharedPreferences.Editor saved() {
		// Mode 0 is MODE_PRIVATE. Values must be committed before start() for the activity to read
		// them.
		return RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit();
	}

	static MeterRig start(boolean lightSensor) throws InterruptedException {
		return new MeterRig(lightSensor);
	}

	/** Starts a started rig's draw thread again over a bitmap the size of the screen. */
	MeterRig draw() {
		// The old draw thread is stopped before its holder is swapped, so it never draws while the
		// holder is being replaced. This needs a started activity, because the screen size comes
		// from it.
		activity.meterView.stop();
		holder = new FrameHolder((int) activity.screenWidth, (int) activity.screenHeight);
		activity.meterView.surfaceHolder = holder;
		activity.meterView.start();
		return this;
	}

	/** One light sensor event. */
	void reading(float lux) {
		// Delivered at once, on this thread, to whatever listeners the activity registered. With
		// no registration, nothing happens.
		shadowOf(activity.sensorManager).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {lux}).build());
	}

	/** Lets the main looper run the app's sampling for that many update intervals. */
	void sample(int intervals) {
		// Each pass moves the looper's clock forward by the current intervalMs and runs the tasks
		// that fall due. For example, sample(3) at 1000 ms is 3 s of looper time.
		for (int i = 0; i < intervals; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(activity.intervalMs));
	}

	void idle() {
		// Runs only the tasks already due, without moving the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are the same and the meta state is 0. The event goes straight
		// to the meter view, with no window dispatch.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		activity.meterView.dispatchTouchEvent(event);
		event.recycle();
	}

	void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	/** Taps the middle of a bitmap button at its computed position. */
	void tapButton(float x, float y) {
		// x and y are a button's top-left corner, so this taps its centre.
		tap(x + activity.buttonWidth / 2, y + activity.buttonHeight / 2);
	}

	/** The view and all views inside it. */
	static List<View> views(View view) {
		List<View> all = new ArrayList<>();
		all.add(view);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			// Parents come before their children, depth-first.
			for (int i = 0; i < group.getChildCount(); i++) all.addAll(views(group.getChildAt(i)));
		}
		return all;
	}

	/** The texts of the dialog's text views. */
	static List<String> texts(Dialog dialog) {
		List<String> texts = new ArrayList<>();
		for (View view : views(dialog.getWindow().getDecorView()))
			if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
		return texts;
	}

	/** Waits, drawing, until the condition holds. */
	void until(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(5);
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** Waits until the draw thread has posted that many more frames. */
	void frames(int count) throws InterruptedException {
		// The goal counts from the frames already posted. draw() must have been called first, or
		// holder is null.
		int goal = holder.frames + count;
		until(() -> holder.frames >= goal);
	}

	/** A copy of the last frame that the draw thread posted, taken between two frames. */
	Bitmap frame() {
		// Taking the lock waits out any frame in progress, because the draw thread holds it from
		// lockCanvas to post.
		holder.lock.lock();
		try {
			return holder.bitmap.copy(Bitmap.Config.ARGB_8888, false);
		} finally {
			holder.lock.unlock();
		}
	}

	/** Real time passes, with the main looper run as it goes. */
	void run(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			Thread.sleep(20);
			// Each 20 ms of real time advances the looper by a whole interval, so the looper clock
			// runs ahead of the wall clock whenever intervalMs is longer than 20.
			sample(1);
		}
	}

	/** A SurfaceHolder whose canvas draws into a bitmap; one frame at a time, as a surface's. */
	static final class FrameHolder implements SurfaceHolder {
		final Bitmap bitmap;
		final Surface surface;
		final ReentrantLock lock = new ReentrantLock();
		/**
		 * Only the draw thread changes this, under the lock. volatile lets a waiting test thread
		 * see each increment.
		 */
		volatile int frames;

		FrameHolder(int width, int height) {
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			// With no density set, the canvas does no density scaling on the bitmap.
			bitmap.setDensity(Bitmap.DENSITY_NONE);
			// getSurface() hands back a real Surface, but no frame is ever sent to it.
			surface = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 1).getSurface();
		}

		@Override
		public Canvas lockCanvas() {
			lock.lock();
			// A new canvas is made over the same bitmap each time. Nothing clears it, so whatever
			// a frame leaves undrawn keeps the previous frame's pixels.
			return new Canvas(bitmap);
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			return lockCanvas();
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			// The count goes up before the unlock, so anyone who then takes the lock sees it.
			frames++;
			lock.unlock();
		}

		@Override
		public Surface getSurface() {
			return surface;
		}

		@Override
		public Rect getSurfaceFrame() {
			return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		}

		@Override
		public boolean isCreating() {
			return false;
		}

		@Override
		public void addCallback(Callback callback) {
		}

		@Override
		public void removeCallback(Callback callback) {
		}

		@Override
		public void setType(int type) {
		}

		@Override
		public void setFixedSize(int width, int height) {
		}

		@Override
		public void setSizeFromLayout() {
		}

		@Override
		public void setFormat(int format) {
		}

		@Override
		public void setKeepScreenOn(boolean screenOn) {
		}
	}
}
