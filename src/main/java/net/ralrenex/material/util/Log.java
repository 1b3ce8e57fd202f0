/*
 * Writes a throwable to Android's error log under the tag "material", with its message and stack
 * trace.
 */
package net.ralrenex.material.util;

public class Log {

  private static final String TAG = "material";

  public static void e(Throwable e){
    android.util.Log.e(TAG, e.getMessage(), e);
  }
}
