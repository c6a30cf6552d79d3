/*
 * Works out audio output settings from the Android API level and the AudioManager output
 * properties. The sample rate is read from the output-sample-rate property only on API 17 and
 * later devices that report the low-latency feature, and is 44100 otherwise. The buffer size is
 * read from the frames-per-buffer property; failing that, it is an AudioTrack minimum folded into
 * 96..256. The maximum buffer is eight times the recommended size, halved until it is at most
 * 10000.
 */
package com.zaldavio.nativesoundpool.bass;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

public final class DevicePropertyCalculator
{
    public static boolean bUseOpenSlSL = false;

    public DevicePropertyCalculator() {
    }

    public static boolean supportUseOpenSL() {
        return Build.VERSION.SDK_INT >= 14;
    }

    public static int getSRCValue() {
        // Returns 0 up to API 24 and 1 from API 25 on; initBass writes it into a stream attribute.
        return Build.VERSION.SDK_INT <= 24 ? 0 : 1;
    }

    public static boolean detectLowLatency(Context aContext) {
        return aContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY);
    }

    public static boolean isAboveAndroid7Device() {
        return Build.VERSION.SDK_INT >= 24;
    }

    public static int getRecommendedSampleRate(Context aContext) {
        String property = null;
    if (Build.VERSION.SDK_INT >= 17) {
            if (detectLowLatency(aContext)) {
                AudioManager audioManager = (AudioManager)aContext.getSystemService(Context.AUDIO_SERVICE);
                if (null != audioManager) {
                    property = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
                }
            }
        }

        // Integer.parseInt throws NumberFormatException if the property is not a plain integer.
        return null != property ? Integer.parseInt(property) : 44100;
    }

    public static int getRecommendedBufferSize(Context aContext) {
        String property = null;
    if (Build.VERSION.SDK_INT >= 17) {
            AudioManager audioManager = (AudioManager)aContext.getSystemService(Context.AUDIO_SERVICE);
            if (null != audioManager) {
                property = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
            }
        }

        return null != property ? Integer.parseInt(property) : getMinimumBufferSize(aContext);
    }

    private static int getMinimumBufferSize(Context aContext) {
        // This is the AudioTrack minimum for mono 16-bit PCM at the recommended rate. For a
        // positive value, each halving from above 256 leaves more than 128, and each doubling from
        // below 96 leaves less than 192.
        int bufferSize = AudioTrack.getMinBufferSize(getRecommendedSampleRate(aContext),
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);

        // bring the size into the range 96..256
        while(bufferSize > 256) {
            // E.g. 3528 halves to 1764, 882, 441 and then 220, where it stops.
            bufferSize /= 2;
        }

        while(bufferSize < 96) {
            bufferSize *= 2;
        }

        return bufferSize;
    }

    public static int getMaximumBufferSize(Context aContext) {
        int bufferSize;
        // The loop has an empty body. E.g. 192 frames gives 1536, already at most 10000, while
        // 2048 gives 16384, which halves once to 8192.
        for(bufferSize = getRecommendedBufferSize(aContext) * 8; bufferSize > 10000; bufferSize /= 2) {
        }

        return bufferSize;
    }

    public static boolean supportAAudio() {
        return Build.VERSION.SDK_INT >= 27;
    }
}
