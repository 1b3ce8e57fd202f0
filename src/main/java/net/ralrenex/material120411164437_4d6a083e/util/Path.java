/*
 * Builds the download location on external storage. WORK_DIR and DOWNLOAD_DIR are derived from
 * SD_ROOT once, when the class loads. mkdir() must create DOWNLOAD_DIR before anything is saved
 * there. getSavePath() then names a zip file in that directory after the calling app's package.
 */
package net.ralrenex.material120411164437_4d6a083e.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * ファイルのパスを定義するユーティリティクラス
 */
public class Path {

	/* download version */
	//----------------------------ライセンスに合わせて実装----------------------

	/**
	 * データのダウンロードurl
	 */
	public static final String DOWNLOAD_URL = "http://dl.samplebooks.example/?m=abkdl&dt=120411&id=net.samplebooks.material120411164437_4d6a083e&ck=CK_PLACEHOLDER&ss=SS_PLACEHOLDER&pkg=net.samplebooks.material120411164437_4d6a083e";
	
	//***************************プロジェクトで実装******************************
	/**
	 * ダウンロード先の設定<br/>
	 * 共有のキャッシュディレクトリとします
	 */
	public static final String SD_ROOT = Environment.getExternalStorageDirectory().getAbsolutePath();
	/**
	 * Resolves to <external storage>/Android/data/net.samplebooks/cache, fixed at class load.
	 */
	public static final String WORK_DIR = 
			Path.SD_ROOT + File.separator +
			"Android" + File.separator + 
			"data" + File.separator + 
			"net.samplebooks" + File.separator + 
			"cache";
	/**
	 * The leading dot makes this a hidden directory inside the cache directory.
	 */
	public static final String DOWNLOAD_DIR = Path.WORK_DIR + File.separator + ".download";
	
	/**
	 * ダウンロードを行う作業環境の設定を行います
	 */
	public static boolean mkdir() {
		boolean result = false;
		
		//ダウンロード用ディレクトリ設定を行う
		File dir = new File(Path.DOWNLOAD_DIR);
		// If the path already exists, true is returned with no further check.
		if (!dir.exists()) {
			result = dir.mkdirs();
			if (!result) return false;
		}
		
		return true;
	}
	
	/**
	 * ダウンロードするファイルの保存先を取得する
	 * @param context コンテキスト
	 * @return ファイルパス
	 */
	public static String getSavePath(Context context) {
		// For package a.b.c the result is DOWNLOAD_DIR/a.b.c.zip; the file itself is not created
		// here.
		return Path.DOWNLOAD_DIR + File.separator + context.getApplicationInfo().packageName + ".zip";
	}
	
}
