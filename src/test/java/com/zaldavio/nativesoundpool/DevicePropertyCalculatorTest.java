/*
 * Pins what DevicePropertyCalculator returns under Robolectric, where only its fallback paths run,
 * and how it brings AudioTrack's minimum buffer size into range.
 */
package com.zaldavio.nativesoundpool;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.zaldavio.nativesoundpool.bass.DevicePropertyCalculator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

/** Robolectric's AudioManager reports no output rate and no frames per buffer, so the fallbacks run. */
@RunWith(RobolectricTestRunner.class)
public class DevicePropertyCalculatorTest {

	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void sampleRateFallsBackTo44100WithOrWithoutLowLatency() {
		assertEquals(44100, DevicePropertyCalculator.getRecommendedSampleRate(activity));

		// Turning the low-latency feature on must not change the fallback rate.
		shadowOf(activity.getPackageManager()).setSystemFeature("android.hardware.audio.low_latency", true);
		assertEquals(44100, DevicePropertyCalculator.getRecommendedSampleRate(activity));
	}

	@Test
	public void bufferSizeIsTheMinimumBroughtInto96To256() {
		// Worked pairs: a minimum of 1000 gives 250 recommended and 2000 maximum; a minimum of 40
		// gives 160. Both land inside 96 to 256 from opposite sides.
		ShadowAudioTrack.setMinBufferSize(1000);
		assertEquals(250, DevicePropertyCalculator.getRecommendedBufferSize(activity));
		assertEquals(2000, DevicePropertyCalculator.getMaximumBufferSize(activity));

		ShadowAudioTrack.setMinBufferSize(40);
		assertEquals(160, DevicePropertyCalculator.getRecommendedBufferSize(activity));
	}
}
