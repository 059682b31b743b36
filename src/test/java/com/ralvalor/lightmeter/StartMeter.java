/*
 * Starts the meter once by hand, replaying readings from the lux property, then saves the last
 * drawn frame and prints the resulting statistics.
 */
package com.ralvalor.lightmeter;

import static org.robolectric.annotation.GraphicsMode.Mode.NATIVE;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the meter with Robolectric as the host, in the place of a phone:
 * {@code mvn -q test -Dtest=StartMeter -Dlux=120,800,3000}. With -Dlux the host has a light
 * sensor that reports each reading in turn; without it, none. The last frame that the app drew
 * is written to target/meter.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
@GraphicsMode(NATIVE)
public class StartMeter {

	@Test
	public void start() throws Exception {
		// With no property the default is an empty string, which means no sensor; split then
		// yields one empty item, which the loop skips.
		String readings = System.getProperty("lux", "");
		MeterRig rig = MeterRig.start(!readings.isEmpty()).draw();
		MainActivity app = rig.activity;
		if (readings.isEmpty()) {
			System.out.println(ShadowToast.getTextOfLatestToast());
		}
		for (String reading : readings.split(",")) {
			if (reading.isEmpty()) continue;
			rig.reading(Float.parseFloat(reading.trim()));
			// A sensor that reports on change: the reading stands until the next one.
			rig.run(app.timeConstMs + 200);
		}
		rig.frames(3);
		rig.controller.pause();
		// While the lock is held, the draw thread cannot start another frame during the write.
		rig.holder.lock.lock();
		try (OutputStream png = new FileOutputStream("target/meter.png")) {
			rig.holder.bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		if (app.hasLightSensor) {
			System.out.printf("Illuminance = %.1f lx, Max = %.1f lx, Min = %.1f lx, Average = %.1f lx%n",
					app.lux, app.maxLux, app.minLux, app.averageLux);
		}
		System.out.println("Last frame: target/meter.png");
	}
}
