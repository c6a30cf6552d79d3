/*
 * Wraps the system vibrator to make one-shot buzzes. It uses VibrationEffect on API 26 and above,
 * and the older duration-only call below that.
 */
package com.zaldavio.nativesoundpool;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

public class PhoneVibrate {


  //震动一次的时间毫秒
  public static void vibrator(Context ctx) {

    //获取系统震动服务
    Vibrator vib = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);

    // SDK_INT > 25 means API 26, where VibrationEffect first exists; older devices use the
    // millisecond overload, which takes no amplitude.
    if (android.os.Build.VERSION.SDK_INT > 25) {
      vib.vibrate(VibrationEffect.createOneShot(20, 1));
    } else {
      vib.vibrate(20);//震动20毫秒
    }
  }

  public static void vibrator(Context ctx, int duration) {

    Vibrator vib = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);

    if (android.os.Build.VERSION.SDK_INT > 25) {
      vib.vibrate(VibrationEffect.createOneShot(duration, 1));
    } else {
      vib.vibrate(duration);
    }

  }

  public static void vibrator(Context ctx, int duration, int amplitude) {

    Vibrator vib = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);

    if (android.os.Build.VERSION.SDK_INT > 25) {
      // Amplitudes outside 1 to 255, the range VibrationEffect accepts, fall back to 1. For
      // example, 0 and 300 both vibrate at amplitude 1.
      if(amplitude > 0 && amplitude < 256)
        vib.vibrate(VibrationEffect.createOneShot(duration, amplitude));
      else
        vib.vibrate(VibrationEffect.createOneShot(duration, 1));
    } else {
      vib.vibrate(duration);
    }

  }

}
