/*
 * Checks the durations and amplitudes that PhoneVibrate and UnityAndroidPlugin hand to the Android
 * vibrator. They are read back from Robolectric's ShadowVibrator: the milliseconds it reports, and
 * the single step segment it records for a one-shot effect.
 */
package com.zaldavio.nativesoundpool;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;
import android.os.vibrator.StepSegment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVibrator;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhoneVibrateTest {

	private Activity activity;
	private Vibrator vibrator;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
	}

	/** The one step of the last one-shot vibration, read from the shadow's recorded segments. */
	private static StepSegment lastStep() {
		List<Object> segments = Segments.recorded();
		// Exactly one recorded segment is required, so the cast below only ever sees the step of a
		// one-shot vibration.
		assertEquals(1, segments.size());
		return (StepSegment) segments.get(0);
	}

	/** Reaches the segments that the shadow records but does not expose. */
	private static class Segments extends ShadowVibrator {
		static List<Object> recorded() {
			return vibrationEffectSegments;
		}
	}

	@Test
	public void unityVibratesForTheGivenTime() {
		UnityAndroidPlugin.vibrator(activity, 30);

		assertEquals(30, shadowOf(vibrator).getMilliseconds());
		assertEquals(30, lastStep().getDuration());
	}

	@Test
	public void defaultAndAmplitudeVibrations() {
		PhoneVibrate.vibrator(activity);
		assertEquals(20, shadowOf(vibrator).getMilliseconds());
		// The step stores the amplitude scaled to 0..1, so 1 / 255f stands for the integer
		// amplitude 1 and 200 / 255f for 200.
		assertEquals(1 / 255f, lastStep().getAmplitude(), 1e-6);

		PhoneVibrate.vibrator(activity, 40, 200);
		assertEquals(40, lastStep().getDuration());
		assertEquals(200 / 255f, lastStep().getAmplitude(), 1e-6);

		// 0 and 256 lie just outside the 1..255 range that a one-shot vibration accepts. Each must
		// fall back to the same amplitude as the default call.
		for (int outside : new int[] {0, 256}) {
			PhoneVibrate.vibrator(activity, 40, outside);
			assertEquals(1 / 255f, lastStep().getAmplitude(), 1e-6);
		}
	}
}
