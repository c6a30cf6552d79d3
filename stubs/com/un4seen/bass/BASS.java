/*
 * Stand-in for the BASS audio library, which no registry serves and which renders sound through
 * the device. It plays nothing. It keeps the library's state in memory (open or not; the stream,
 * font and effect handles) so that the plug-in's branches run as on a device, and it writes each
 * call, its arguments and its result through android.util.Log under the tag "BASS". Only the
 * members that the plug-in calls are here; the constants and error codes are this stand-in's own.
 */
package com.un4seen.bass;

import android.util.Log;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BASS
{
	public static final int BASSVERSION = 0x0100;
	public static final int BASS_SAMPLE_FLOAT = 0x100;

	public static final int BASS_FX_DX8_DISTORTION = 1;
	public static final int BASS_FX_DX8_REVERB = 2;
	public static final int BASS_FX_DX8_ECHO = 3;
	public static final int BASS_FX_DX8_PARAMEQ = 4;

	// Error codes of this stand-in, given by BASS_ErrorGetCode.
	static final int ERROR_OK = 0;
	static final int ERROR_INIT = 1;
	static final int ERROR_ALREADY = 2;
	static final int ERROR_HANDLE = 3;
	static final int ERROR_ILLPARAM = 4;
	static final int ERROR_FILEOPEN = 5;
	static final int ERROR_FILEFORM = 6;

	private static final String TAG = "BASS";
	/** The parameter class of each effect type, indexed by the type. */
	private static final Class<?>[] EFFECT_PARAMS = {null, BASS_DX8_DISTORTION.class,
			BASS_DX8_REVERB.class, BASS_DX8_ECHO.class, BASS_DX8_PARAMEQ.class};

	static boolean open = false;
	/** Stream handle to its number of MIDI channels. */
	static final Map<Integer, Integer> streams = new HashMap<>();
	static final Set<Integer> fonts = new HashSet<>();
	/** Effect handle to its stream and type. */
	private static final Map<Integer, int[]> effects = new HashMap<>();
	private static final Map<Integer, Integer> config = new HashMap<>();
	private static int lastHandle = 0;
	private static int lastError = ERROR_OK;

	public static class Utils
	{
		public static int HIWORD(int value) {
			return (value >>> 16) & 0xffff;
		}

		public static int MAKEWORD(int low, int high) {
			return (low & 0xff) | ((high & 0xff) << 8);
		}
	}

	public static class BASS_DX8_DISTORTION
	{
		public float fGain;
		public float fEdge;
		public float fPostEQCenterFrequency;
		public float fPostEQBandwidth;
		public float fPreLowpassCutoff;
	}

	public static class BASS_DX8_REVERB
	{
		public float fInGain;
		public float fReverbMix;
		public float fReverbTime;
		public float fHighFreqRTRatio;
	}

	public static class BASS_DX8_ECHO
	{
		public float fWetDryMix;
		public float fFeedback;
		public float fLeftDelay;
		public float fRightDelay;
		public boolean lPanDelay;
	}

	public static class BASS_DX8_PARAMEQ
	{
		public float fCenter;
		public float fBandwidth;
		public float fGain;
	}

	public static int BASS_GetVersion() {
		return BASSVERSION << 16;
	}

	public static int BASS_ErrorGetCode() {
		return lastError;
	}

	/**
	 * device, freq and flags are only logged here; BASS fails for a device that does not exist.
	 */
	public static boolean BASS_Init(int device, int freq, int flags) {
		int error = open ? ERROR_ALREADY : ERROR_OK;
		if (error == ERROR_OK)
			open = true;
		return result(error == ERROR_OK, error, "BASS_Init", device, freq, flags);
	}

	public static boolean BASS_Free() {
		int error = open ? ERROR_OK : ERROR_INIT;
		open = false;
		streams.clear();
		fonts.clear();
		effects.clear();
		return result(error == ERROR_OK, error, "BASS_Free");
	}

	public static boolean BASS_SetVolume(float volume) {
		int error = !open ? ERROR_INIT : volume < 0 || volume > 1 ? ERROR_ILLPARAM : ERROR_OK;
		return result(error == ERROR_OK, error, "BASS_SetVolume", volume);
	}

	/**
	 * An option never set gives 0 here; BASS gives its current value, which for many options is a
	 * non-zero default.
	 */
	public static int BASS_GetConfig(int option) {
		return result(config.getOrDefault(option, 0), ERROR_OK, "BASS_GetConfig", option);
	}

	/**
	 * Every option is accepted here; BASS rejects an unknown one.
	 */
	public static boolean BASS_SetConfig(int option, int value) {
		config.put(option, value);
		return result(true, ERROR_OK, "BASS_SetConfig", option, value);
	}

	/**
	 * attrib and value are only logged here; BASS rejects an unknown attribute and applies the
	 * value.
	 */
	public static boolean BASS_ChannelSetAttribute(int handle, int attrib, float value) {
		int error = streamError(handle);
		return result(error == ERROR_OK, error, "BASS_ChannelSetAttribute", handle, attrib, value);
	}

	public static boolean BASS_ChannelPlay(int handle, boolean restart) {
		int error = streamError(handle);
		return result(error == ERROR_OK, error, "BASS_ChannelPlay", handle, restart);
	}

	public static int BASS_ChannelSetFX(int handle, int type, int priority) {
		int error = streamError(handle);
		if (error == ERROR_OK && (type < 1 || type >= EFFECT_PARAMS.length))
			error = ERROR_ILLPARAM;
		int fx = 0;
		if (error == ERROR_OK) {
			fx = newHandle();
			effects.put(fx, new int[] {handle, type});
		}
		return result(fx, error, "BASS_ChannelSetFX", handle, type, priority);
	}

	public static boolean BASS_ChannelRemoveFX(int handle, int fx) {
		int[] effect = effects.get(fx);
		int error = effect == null || effect[0] != handle ? ERROR_HANDLE : ERROR_OK;
		if (error == ERROR_OK)
			effects.remove(fx);
		return result(error == ERROR_OK, error, "BASS_ChannelRemoveFX", handle, fx);
	}

	public static boolean BASS_FXSetParameters(int fx, Object params) {
		int[] effect = effects.get(fx);
		int error = effect == null ? ERROR_HANDLE
				: params == null || params.getClass() != EFFECT_PARAMS[effect[1]] ? ERROR_ILLPARAM : ERROR_OK;
		return result(error == ERROR_OK, error, "BASS_FXSetParameters", fx, params);
	}

	static int streamError(int handle) {
		return streams.containsKey(handle) ? ERROR_OK : ERROR_HANDLE;
	}

	static int newHandle() {
		return ++lastHandle;
	}

	/** Keeps the call's error for BASS_ErrorGetCode, logs the call and gives back its result. */
	static <T> T result(T value, int error, String name, Object... args) {
		lastError = error;
		List<String> words = new ArrayList<>();
		for (Object arg : args)
			words.add(describe(arg));
		Log.d(TAG, name + "(" + String.join(", ", words) + ") -> " + value
				+ (error == ERROR_OK ? "" : " error " + error));
		return value;
	}

	/** Plain values as they are; arrays item by item; other objects with each public field. */
	private static String describe(Object value) {
		if (value == null || value instanceof Number || value instanceof Boolean || value instanceof String)
			return String.valueOf(value);
		if (value instanceof ByteBuffer)
			return "ByteBuffer(" + ((ByteBuffer) value).remaining() + " bytes)";
		List<String> words = new ArrayList<>();
		if (value instanceof Object[]) {
			for (Object item : (Object[]) value)
				words.add(describe(item));
			return "[" + String.join(", ", words) + "]";
		}
		try {
			for (Field field : value.getClass().getFields())
				words.add(field.getName() + "=" + field.get(value));
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		return value.getClass().getSimpleName() + "{" + String.join(", ", words) + "}";
	}
}
