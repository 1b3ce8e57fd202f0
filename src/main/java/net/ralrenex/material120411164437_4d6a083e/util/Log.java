/*
 * Sends a throwable to Android's error log with tag "material", keeping its message and full stack
 * trace.
 */
package net.ralrenex.material120411164437_4d6a083e.util;

/**
 * ログ出力のユーティリティクラス
 */
public class Log {

	private static final String TAG = "material";

	/**
	 * 例外をエラーログに出力します
	 * @param e 例外
	 */
	public static void e(Throwable e) {
		android.util.Log.e(TAG, e.getMessage(), e);
	}
}
