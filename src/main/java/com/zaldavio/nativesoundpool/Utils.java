package com.zaldavio.nativesoundpool;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Utils {

  private static final String DIR_PATCH_PLUGIN = "Soundbank";


  public static String getSoundbankDir(Context context) {
    // getExternalFilesDir(null) returns null when shared storage is unavailable, and callers then
    // get null instead of a path.
    File fileDir = context.getExternalFilesDir(null);
    if (fileDir == null) {
        return null;
    }

    String dirRoot = fileDir.toString();
    String folderName = dirRoot + File.separator + DIR_PATCH_PLUGIN;

    // Create the soundbank folder in the app's external files folder if it is missing.
    File soundbankDir = new File(folderName);
    if (!soundbankDir.exists()) {
        soundbankDir.mkdir();
    }
    // The returned path ends with a separator, so callers can append a file name directly to the
    // Soundbank folder path.
    return folderName + File.separator;
  }

  public static String getPatchPluginFolder(Context context) {
    return getSoundbankDir(context);
  }

  public static boolean copyFile(String src, String dest, Context context) {
    BufferedInputStream in = null;
    BufferedOutputStream out = null;
    try {
      in = new BufferedInputStream(context.getResources().getAssets().open(src));
      out = new BufferedOutputStream(new FileOutputStream(dest));
      int c;
      // Copies in 5 KB chunks. read returns -1 at end of stream, and only the c bytes actually
      // read are written.
      byte[] buffer = new byte[1024 * 5];
      while ((c = in.read(buffer)) != -1) {
        out.write(buffer, 0, c);
      }
      out.flush();
    } catch (IOException e) {
      e.printStackTrace();
      // Any IOException while opening, reading, writing or flushing returns false, and a partly
      // written dest file may be left behind.
      return false;
    } finally {
      try {
        if (in != null) {
          in.close();
        }
        if (out != null) {
          out.close();
        }
      } catch (IOException e) {
        // Errors while closing are only logged and do not change the true result.
        e.printStackTrace();
      }
    }
    return true;
  }

  public static boolean share(Context ctx, String pathIcon) {
    //判断当前系统
    if (Build.VERSION.SDK_INT >= 18) {
      // detectFileUriExposure exists from API 18. The policy built here replaces the whole VM
      // policy that was set before.
      StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
      builder.detectFileUriExposure();
      StrictMode.setVmPolicy(builder.build());
    }
    if (!(new File(pathIcon)).exists()) {
      Log.e("share", "图片不存在pathIcon= " + pathIcon);
      return false;
    }
    Uri imageUri = Uri.fromFile(new File(pathIcon));

    //构建点击了分享按钮的intent
    Intent shareIntent = new Intent();
    shareIntent.setAction(Intent.ACTION_SEND);  //是发送
    shareIntent.setType("image/*");  //分享发送的数据类型
    shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);  //分享的内容
    ctx.startActivity(Intent.createChooser(shareIntent, ""));  //目标应用选择对话框的标题
    // Returns true once the chooser is started; it does not report whether the user actually
    // shares anything.
    return true;
  }

  public static boolean shareMidi(Context ctx, String pathMidi) {
    //判断当前系统
    if (Build.VERSION.SDK_INT >= 18) {
      StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
      builder.detectFileUriExposure();
      StrictMode.setVmPolicy(builder.build());
    }

    if (!(new File(pathMidi)).exists()) {
      Log.e("share", "Midi不存在pathMidi= " + pathMidi);
      return false;
    }
    Uri midiUri = Uri.fromFile(new File(pathMidi));

    //构建点击了分享按钮的intent
    Intent shareIntent = new Intent();
    shareIntent.setAction(Intent.ACTION_SEND);  //是发送
    // Same flow as share, but the intent is typed as audio, so apps that accept audio are offered.
    shareIntent.setType("audio/*");  //分享发送的数据类型
    shareIntent.putExtra(Intent.EXTRA_STREAM, midiUri);  //分享的内容
    ctx.startActivity(Intent.createChooser(shareIntent, ""));  //目标应用选择对话框的标题
    return true;
  }
}
