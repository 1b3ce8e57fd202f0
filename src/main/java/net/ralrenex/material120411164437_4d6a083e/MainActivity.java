/*
 * Lets the user download one book archive to external storage and open it in a separate viewer
 * app. onCreate checks storage and the download directory, then takes one of two paths. If another
 * app launched it with a non-MAIN action, it returns the archive path and settings as its result.
 * Otherwise it shows Download or Open and starts a background size lookup. onGetFileSize stores
 * the byte count that performDownloadBook turns into the confirm dialog before running
 * DownloadTask, and onCompleteDownload swaps the buttons. Password bytes from the setting asset go
 * only to packages signed with this app's signature.
 */
package net.ralrenex.material120411164437_4d6a083e;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.List;

import net.ralrenex.material120411164437_4d6a083e.task.DownloadTask;
import net.ralrenex.material120411164437_4d6a083e.task.DownloadTaskCallback;
import net.ralrenex.material120411164437_4d6a083e.task.GetFileSizeTask;
import net.ralrenex.material120411164437_4d6a083e.task.GetFileSizeTaskCallback;
import net.ralrenex.material120411164437_4d6a083e.util.Const;
import net.ralrenex.material120411164437_4d6a083e.util.Log;
import net.ralrenex.material120411164437_4d6a083e.util.Path;

public class MainActivity extends Activity implements View.OnClickListener, DownloadTaskCallback,
    GetFileSizeTaskCallback{

  /**
   * Exactly one of these two buttons is visible: Download while the zip is missing, Open once it
   * exists.
   */
  private Button btnDownload;
  private Button btnOpenBook;

  //バイト数の単位
  private float KILO_BYTE = 1024f;
  /**
   * Thresholds in bytes, 1024, 1048576 and 1073741824, used by performDownloadBook to pick a unit;
   * powers of two are exact as floats.
   */
  private float MEGA_BYTE = KILO_BYTE * 1024f;
  private float GIGA_BYTE = MEGA_BYTE * 1024f;

  //ダウンロードサイズ保存用
  private int size = -1;

  /** {@inheritDoc} */
  @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // Must precede setContentView, since window features cannot be requested once content is
      // set; the spinner shows while the size lookup runs.
      requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

      setContentView(R.layout.main);

      // If storage is not mounted or the download directory cannot be made, the activity finishes
      // and the rest of setup is skipped, so the button fields stay null.
      if( !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ){
        Toast.makeText(this, R.string.toast_unmounted_sdcard, Toast.LENGTH_LONG).show();
        finish();
      }else if( !Path.mkdir() ){
        Toast.makeText(this, R.string.toast_failed_make_work_dir, Toast.LENGTH_LONG).show();
        finish();
      }else{
        //ビューア連携
        Intent intent = getIntent();
        // A null intent or null action counts as a normal launch; only an explicit non-MAIN action
        // makes this a request from another app.
        String action = Intent.ACTION_MAIN;
        if( intent != null && intent.getAction() != null ){
          action = intent.getAction();
        }

        btnDownload = (Button)findViewById(R.id.btnDownload);
        btnDownload.setOnClickListener(this);

        btnOpenBook = (Button)findViewById(R.id.btnOpenBook);
        btnOpenBook.setOnClickListener(this);

        // The zip at the save path alone decides downloaded state, here as in onPrepareOptionsMenu
        // and performOpenBook.
        if( new File(Path.getSavePath(this)).exists() ){
          //ダウンロード済み
          if( !action.equals(Intent.ACTION_MAIN) ){
            //ダウンロード済みでアプリが呼び出された場合

            //intentの設定
            Intent data = new Intent();
            // The caller receives the same extras performOpenBook sends to the viewer, with
            // PASSWORD added only for a caller that passes isTrusted.
            data.putExtra("APP_NAME", getResources().getString(R.string.app_name));
            data.putExtra("PATH", Path.getSavePath(this));
            data.putExtra("MARKET_KEYWORD", "ralrenex");
            data.putExtra("PACKAGE_NAME", getPackageName());
            data.putExtra("PAGE_DIRECTION", Const.PAGE_DIRECTION.toString());

            //暗号化されているときはパスワードも必要（渡すのは同じ署名の呼び出し元だけ）
            try {
              InputStream in = getResources().getAssets().open("setting");
              byte[] b = new byte[in.available()];
              in.read(b);
              in.close();
              // getCallingPackage() is null unless this activity was started for a result;
              // isTrusted then returns false and PASSWORD is left out, while the other extras are
              // still returned.
              if( isTrusted(getCallingPackage()) ){
                data.putExtra("PASSWORD", b);
              }
            }catch(IOException e){
              // A missing or unreadable asset only drops PASSWORD; the result is still set and the
              // activity finishes.
              Log.e(e);
            }

            //リザルトとして設定
            setResult(Activity.RESULT_OK, data);
            finish();
            // Returning here skips the button setup and size lookup, as the activity is closing
            // with its result.
            return;
          }else{
            //ダウンロード済みでユーザがアプリを開いた場合
            btnDownload.setVisibility(View.GONE);
            btnOpenBook.setVisibility(View.VISIBLE);
          }
        }else{
          //未ダウンロード
          btnDownload.setVisibility(View.VISIBLE);
          btnOpenBook.setVisibility(View.GONE);
        }

        //ファイルサイズを取得
        setProgressBarIndeterminateVisibility(true);
        GetFileSizeTask task = new GetFileSizeTask(this);
        // Same URL performDownloadBook downloads from, so the reported size is that of the archive
        // to be saved.
        task.execute("http://dl.bookstore.example/?m=abkdl&dt=120411&id=net.ralrenex.material120411164437_4d6a083e&ck=CK_PLACEHOLDER&ss=SS_PLACEHOLDER&pkg=net.ralrenex.material120411164437_4d6a083e");
      }
    }

  /** {@inheritDoc} */
  public void onClick(View v){
    // Buttons and the options menu route to the same two perform methods.
    switch(v.getId()){
      case R.id.btnDownload:
        performDownloadBook();
        break;
      case R.id.btnOpenBook:
        performOpenBook();
        break;
    }
  }

  /** {@inheritDoc} */
  public void onCompleteDownload(String path){
    // The path argument is unused; downloaded state is read back from the file itself.
    btnDownload.setVisibility(View.GONE);
    btnOpenBook.setVisibility(View.VISIBLE);
    Toast.makeText(this, R.string.toast_complete_download, Toast.LENGTH_SHORT).show();
  }

  /** {@inheritDoc} */
  public void onFailedDownload(int stringId){
    // stringId is shown as a string resource id, so the callback must pass an R.string value.
    Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
  }

  /** {@inheritDoc} */
  public boolean onCreateOptionsMenu(Menu menu){
    super.onCreateOptionsMenu(menu);
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.menu, menu);
    return true;
  }

  /** {@inheritDoc} */
  public boolean onPrepareOptionsMenu(Menu menu){
    MenuItem menuItemOpenComic = menu.findItem(R.id.menuitem_openbook);
    // Runs before each showing of the menu, so Open becomes enabled as soon as a download writes
    // the zip.
    if( new File(Path.getSavePath(this)).exists()){
      menuItemOpenComic.setEnabled(true);
    }else{
      menuItemOpenComic.setEnabled(false);
    }
    return true;
  }

  /** {@inheritDoc} */
  public boolean onMenuItemSelected(int featureId, MenuItem item){
    switch(item.getItemId()){
      case R.id.menuitem_download:
        performDownloadBook();
        break;
      case R.id.menuitem_openbook:
        performOpenBook();
        break;
    }
    // Every item is reported as handled, including ids not in the switch.
    return true;
  }

  /**
   * ビューアを呼び出す
   */
  private void performOpenBook(){
    // With no zip this does nothing; at that point the Open button is hidden and the menu item
    // disabled.
    if( new File(Path.getSavePath(this)).exists()){
      Intent intent = new Intent("net.ralrenex.OPEN_BOOK");
      intent.putExtra("PATH", Path.getSavePath(this));

      //暗号化されているときはパスワードも必要
      try {
        InputStream in = getResources().getAssets().open("setting");
        byte[] b = new byte[in.available()];
        in.read(b);
        in.close();
        // PASSWORD is attached before a target is known; the signature filter below is what keeps
        // it from other apps.
        intent.putExtra("PASSWORD", b);
      }catch(IOException e){
        Log.e(e);
      }

      intent.putExtra("APP_NAME", getResources().getString(R.string.app_name));
      intent.putExtra("MARKET_KEYWORD", "ralrenex");
      intent.putExtra("PACKAGE_NAME", getPackageName());
      intent.putExtra("PAGE_DIRECTION", Const.PAGE_DIRECTION.toString());
      PackageManager pm = getPackageManager();
      // Lists every activity that handles the OPEN_BOOK action, in the order the package manager
      // returns them.
      List<ResolveInfo> infos = pm.queryIntentActivities(intent, PackageManager.GET_META_DATA);
      //パスワードを渡すので、同じ署名のビューアにだけ送る
      for(ResolveInfo info : infos){
        // The first activity whose package shares this app's signature wins; setPackage makes the
        // intent explicit so only that package can receive it.
        if( isTrusted(info.activityInfo.packageName) ){
          intent.setPackage(info.activityInfo.packageName);
          break;
        }
      }
      // getPackage() is still null if no match was found, including when no viewer handles the
      // action at all.
      if(intent.getPackage() != null){
        startActivity(intent);
      }else{
        // 同じ署名のビューアがインストールされていなければマーケットを開くかどうかの
        // ダイアログボックスを表示
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.dialog_message_required_viewer);
        builder.setPositiveButton(R.string.dialog_button_open_market,
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                // Any failure to start the market search, such as no app handling that URI, is
                // swallowed and the dialog just closes.
                try{
                  Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                  marketIntent.setData(Uri.parse("market://search?q=pname:net.ralrenex"));
                  startActivity(marketIntent);
                }catch(Exception e){
                }
              }
            });
        builder.setNegativeButton(R.string.dialog_button_cancel,
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
              }
            });
        builder.show();
      }
    }
  }

  /**
   * このアプリと同じ署名のアプリ（パスワードを渡してよい相手）かどうか
   */
  private boolean isTrusted(String packageName){
    // A null name gives false; checkSignatures returns SIGNATURE_MATCH only when both packages are
    // installed and their signatures match, so an unknown package is false too.
    return packageName != null
        && getPackageManager().checkSignatures(getPackageName(), packageName) == PackageManager.SIGNATURE_MATCH;
  }

  /**
   * ダウンロード実行前の確認ダイアログボックスを表示
   */
  private void performDownloadBook(){
    //ダウンロード開始確認ダイアログボックス
    String confirm_message = null;
    // Picks the largest unit that size strictly exceeds: 5242880 bytes gives 5242880/1048576 =
    // 5.0, shown as 5.00; exactly 1024 falls through to the byte message.
    if(size > GIGA_BYTE){
      BigDecimal bigsize = new BigDecimal(size/GIGA_BYTE);
      // The float quotient becomes an exact BigDecimal and is rounded half up to two places, so
      // 1536 bytes shows as 1.50.
      bigsize = bigsize.setScale(2,BigDecimal.ROUND_HALF_UP);
      confirm_message = String.format(getString(R.string.dialog_message_donwload_confirm_giga), bigsize.toString());
    }else if(size > MEGA_BYTE){
      BigDecimal bigsize = new BigDecimal(size/MEGA_BYTE);
      bigsize = bigsize.setScale(2,BigDecimal.ROUND_HALF_UP);
      confirm_message = String.format(getString(R.string.dialog_message_donwload_confirm_mega), bigsize.toString());
    }else if(size > KILO_BYTE){
      BigDecimal bigsize = new BigDecimal(size/KILO_BYTE);
      bigsize = bigsize.setScale(2,BigDecimal.ROUND_HALF_UP);
      confirm_message = String.format(getString(R.string.dialog_message_donwload_confirm_kilo), bigsize.toString());
    }else{
      // The byte message gets the raw int, unrounded; before a size arrives, or after its lookup
      // fails, this is -1.
      confirm_message = String.format(getString(R.string.dialog_message_donwload_confirm_byte), size);
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(confirm_message);
    builder.setPositiveButton(R.string.dialog_button_ok,
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            // The activity is passed as both arguments; it implements DownloadTaskCallback.
            DownloadTask task = new DownloadTask(MainActivity.this, MainActivity.this);
            // The destination is the save path checked elsewhere for downloaded state.
            task.execute("http://dl.bookstore.example/?m=abkdl&dt=120411&id=net.ralrenex.material120411164437_4d6a083e&ck=CK_PLACEHOLDER&ss=SS_PLACEHOLDER&pkg=net.ralrenex.material120411164437_4d6a083e",
                Path.getSavePath(MainActivity.this));
          }
        });
    builder.setNegativeButton(R.string.dialog_button_cancel,
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
          }
        });
    builder.show();
  }

  /** {@inheritDoc} */
  public void onFailedGetFileSize(){
    setProgressBarIndeterminateVisibility(false);
    Toast.makeText(this, R.string.toast_io_error, Toast.LENGTH_LONG).show();
  }

  /** {@inheritDoc} */
  public void onGetFileSize(int fileSize){
    size = fileSize;
    // The download button becomes usable only once a size is known for the confirm dialog.
    btnDownload.setEnabled(true);
    btnDownload.setClickable(true);
    setProgressBarIndeterminateVisibility(false);
  }
  
  /** {@inheritDoc} */
  public void onConfigurationChanged(Configuration newConfig){
    super.onConfigurationChanged(newConfig);
  }

}
