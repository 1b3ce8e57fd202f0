/*
 * Builds the app's storage paths once in the static initializer, from the external storage root
 * down to a hidden .download directory under the cache folder. mkdir creates that directory when
 * it is absent, and getSavePath names the zip after the given context's package, so a package
 * named a.b saves to DOWNLOAD_DIR/a.b.zip.
 */
package net.ralrenex.material.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Path {

  /** SDカードのルートパス */
  public static final String SD_ROOT;

  /** アプリ作業用ディレクトリのパス */
  public static final String WORK_DIR;

  /** ダウンロード用のテンポラリディレクトリ */
  public static final String DOWNLOAD_DIR;

  //書籍のダウンロードURL
  public static final String DOWNLOAD_URL = "http://files.example/comic/comic.zip";

  static{
    SD_ROOT      = Environment.getExternalStorageDirectory().getAbsolutePath();
    WORK_DIR     = SD_ROOT+File.separator+"Android"+File.separator+"data"+
                   File.separator+"net.ralrenex"+File.separator+"cache";
    DOWNLOAD_DIR = WORK_DIR+File.separator+".download";
  }

  public static boolean mkdir(){
    File file = new File(DOWNLOAD_DIR);
    if(!file.exists()){
      // mkdirs also creates missing parents; false means the tree could not be made, and an
      // existing path skips creation entirely.
      boolean result = file.mkdirs();
      if(result == false){
        return false;
      }
    }
    return true;
  }

  public static String getSavePath(Context context){
    return DOWNLOAD_DIR+File.separator+context.getApplicationInfo().packageName+".zip";
  }
}
