/*
 * Entry screen that downloads a book file to external storage and hands it to a separately
 * installed viewer. onCreate first checks that storage is mounted and the work directory exists. A
 * caller using a non-MAIN action gets the book's details back as a result. Otherwise the screen
 * shows a Download or Open button, depending on whether the file exists, and starts
 * GetFileSizeTask. The fetched size feeds the confirmation dialog in performDownloadBook, whose OK
 * button starts DownloadTask, and both tasks report back through the callback methods here.
 */
package net.ralrenex.material;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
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

import net.ralrenex.material.task.DownloadTask;
import net.ralrenex.material.task.DownloadTaskCallback;
import net.ralrenex.material.task.GetFileSizeTask;
import net.ralrenex.material.task.GetFileSizeTaskCallback;
import net.ralrenex.material.util.Const;
import net.ralrenex.material.util.Log;
import net.ralrenex.material.util.Path;

public class MainActivity extends Activity implements View.OnClickListener,
		DownloadTaskCallback, GetFileSizeTaskCallback {

	/**
	 * The units are floats so that size / unit is floating-point division: 1536 / KILO_BYTE gives
	 * 1.5, not 1.
	 */
	private float KILO_BYTE = 1024L;
	private float MEGA_BYTE = KILO_BYTE * 1024L;
	private float GIGA_BYTE = MEGA_BYTE * 1024L;

	private Button btnDownload;
	private Button btnOpenBook;

	/**
	 * Body length from GetFileSizeTask. It stays -1 until onGetFileSize runs, and a failed lookup
	 * leaves it at -1, which falls into the byte branch of the confirmation message.
	 */
	private int size = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because window features have to be requested before
		// content is set; it enables the title-bar spinner that is shown while the size is
		// fetched.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.main);

		String state = Environment.getExternalStorageState();
		// Both checks finish and return before any view is looked up, so the button fields stay
		// null on these paths.
		if (state.equals(Environment.MEDIA_MOUNTED) == false) {
			Toast.makeText(this, R.string.toast_unmounted_sdcard,
					Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		if (Path.mkdir() == false) {
			Toast.makeText(this, R.string.toast_failed_make_work_dir,
					Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		Intent intent = getIntent();
		// Defaults to MAIN when the intent has no action, so a plain launch shows the buttons
		// instead of returning a result.
		String action = Intent.ACTION_MAIN;
		if (intent != null && intent.getAction() != null) {
			action = intent.getAction();
		}

		btnDownload = (Button) findViewById(R.id.btnDownload);
		btnDownload.setOnClickListener(this);
		btnOpenBook = (Button) findViewById(R.id.btnOpenBook);
		btnOpenBook.setOnClickListener(this);

		File bookFile = new File(Path.getSavePath(this));
		if (bookFile.exists()) {
			// ダウンロード済みで他のアプリから呼ばれた場合は本の情報を結果として返す
			if (action.equals(Intent.ACTION_MAIN) == false) {
				// Carries the same extras that performOpenBook sends to the viewer, returned
				// through setResult so the caller gets the book without this screen staying open.
				Intent data = new Intent();
				data.putExtra("APP_NAME",
						getResources().getString(R.string.app_name));
				data.putExtra("PATH", Path.getSavePath(this));

				data.putExtra("MARKET_KEYWORD", Const.MARKET_KEYWORD);
				data.putExtra("PACKAGE_NAME", getPackageName());
				data.putExtra("PAGE_DIRECTION",
						Const.PAGE_DIRECTION.toString());
				try {
					InputStream is = getResources().getAssets().open("setting");
					// The buffer is sized by available() and filled with a single read call.
					byte[] b = new byte[is.available()];
					is.read(b);
					is.close();
					// パスワードは同じ署名の呼び出し元にだけ渡す
					if (isTrusted(getCallingPackage())) {
						data.putExtra("PASSWORD", b);
					}
				} catch (IOException e) {
					Log.e(e);
				}
				// Finishing here skips the size lookup entirely.
				setResult(RESULT_OK, data);
				finish();
				return;
			}
			btnDownload.setVisibility(View.GONE);
			btnOpenBook.setVisibility(View.VISIBLE);

		} else {
			btnDownload.setVisibility(View.VISIBLE);
			btnOpenBook.setVisibility(View.GONE);
		}

		// The spinner stays on until one of the two size callbacks turns it off.
		setProgressBarIndeterminateVisibility(true);
		// ファイルサイズ取得
		new GetFileSizeTask(this)
				.execute(Path.DOWNLOAD_URL);

	}

	@Override
	public void onClick(View view) {
		// The buttons and the matching menu items route to the same two methods.
		switch (view.getId()) {
		case R.id.btnDownload:
			performDownloadBook();
			break;
		case R.id.btnOpenBook:
			performOpenBook();
			break;
		}
	}

	@Override
	public void onCompleteDownload(String path) {
		btnDownload.setVisibility(View.GONE);
		btnOpenBook.setVisibility(View.VISIBLE);
		Toast.makeText(this, R.string.toast_complete_download,
				Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onFailedDownload(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Runs each time the menu is shown, so the open item tracks whether the file exists at
		// that moment, while the download item is left as the menu defines it.
		MenuItem menuItemOpenComic = menu
				.findItem(R.id.menuitem_openbook);

		File file = new File(Path.getSavePath(this));
		if (file.exists()) {
			menuItemOpenComic.setEnabled(true);
		} else {
			menuItemOpenComic.setEnabled(false);
		}

		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		// Returns true for every item, including ids not handled here.
		switch (item.getItemId()) {
		case R.id.menuitem_download:
			performDownloadBook();
			break;
		case R.id.menuitem_openbook:
			performOpenBook();
			break;
		}

		return true;
	}

	private void performOpenBook() {
		File file = new File(Path.getSavePath(this));
		// When the file is missing, nothing happens and no message is shown.
		if (file.exists()) {
			Intent intent = new Intent("net.ralrenex.OPEN_BOOK");

			intent.putExtra("PATH", Path.getSavePath(this));

			try {
				InputStream is = getResources().getAssets().open("setting");
				byte[] b = new byte[is.available()];
				is.read(b);
				is.close();
				intent.putExtra("PASSWORD", b);
			} catch (IOException e) {
				Log.e(e);
			}
			intent.putExtra("APP_NAME",
					getResources().getString(R.string.app_name));
			intent.putExtra("MARKET_KEYWORD", Const.MARKET_KEYWORD);
			intent.putExtra("PACKAGE_NAME", getPackageName());
			intent.putExtra("PAGE_DIRECTION",
					Const.PAGE_DIRECTION.toString());
			// The loop below picks the first resolved activity whose package passes isTrusted and
			// pins the intent to that package; the break keeps later matches from replacing it.
			List<ResolveInfo> infos = getPackageManager()
					.queryIntentActivities(intent, PackageManager.GET_META_DATA);

			// パスワードを渡すので、同じ署名のビューアにだけ送る
			for (ResolveInfo info : infos) {
				if (isTrusted(info.activityInfo.packageName)) {
					intent.setPackage(info.activityInfo.packageName);
					break;
				}
			}
			// A null package means no resolved viewer passed the signature check, so the user is
			// offered a market search instead.
			if (intent.getPackage() != null) {
				startActivity(intent);
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.dialog_message_required_viewer);
				builder.setPositiveButton(R.string.dialog_button_open_market,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								// Any exception from starting the market intent, such as having no
								// app for market links, is caught and ignored.
								try {
									Intent marketIntent = new Intent(
											Intent.ACTION_VIEW,
											Uri.parse("market://search?q=pname:net.ralrenex"));
									startActivity(marketIntent);
								} catch (Exception e) {

								}
							}

						});
				builder.setNegativeButton(R.string.dialog_button_cancel,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}

						});

				builder.show();
			}
		}

	}

	/**
	 * getCallingPackage returns null when the activity was not started for a result, so the null
	 * check makes such callers return false without reaching checkSignatures.
	 */
	private boolean isTrusted(String packageName) {
		return packageName != null
				&& getPackageManager().checkSignatures(getPackageName(),
						packageName) == PackageManager.SIGNATURE_MATCH;
	}

	private void performDownloadBook() {

		String message;

		// The comparisons are strict. Exactly 1024 bytes is shown as 1024 in the byte format,
		// while 1536 bytes goes to the kilo branch as 1536 / 1024 = 1.5, rounded half-up to two
		// places as "1.50".
		if (size > GIGA_BYTE) {
			// The float quotient widens to double, so BigDecimal holds its exact binary value
			// before setScale rounds it.
			BigDecimal bd = new BigDecimal(size / GIGA_BYTE);
			bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
			message = String.format(
					getString(R.string.dialog_message_donwload_confirm_giga),
					bd.toString());
		} else if (size > MEGA_BYTE) {
			BigDecimal bd = new BigDecimal(size / MEGA_BYTE);
			bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
			message = String.format(
					getString(R.string.dialog_message_donwload_confirm_mega),
					bd.toString());
		} else if (size > KILO_BYTE) {
			BigDecimal bd = new BigDecimal(size / KILO_BYTE);
			bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
			message = String.format(
					getString(R.string.dialog_message_donwload_confirm_kilo),
					bd.toString());
		} else {
			// The raw int size is passed here, including -1 when no size is known.
			message = String
					.format(getString(R.string.dialog_message_donwload_confirm_byte),
							size);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.dialog_button_ok,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// The download starts only after the user confirms. DownloadTask reports
						// back to this activity through onCompleteDownload or onFailedDownload.
						dialog.dismiss();
						// ダウンロードタスクを起動
						DownloadTask asyncTask = new DownloadTask(
								MainActivity.this, MainActivity.this);
						asyncTask
								.execute(
										Path.DOWNLOAD_URL,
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

	@Override
	public void onGetFileSize(int size) {
		// The download button is enabled and made clickable only in this callback; a failed lookup
		// leaves it as it was.
		this.size = size;
		btnDownload.setEnabled(true);
		btnDownload.setClickable(true);
		setProgressBarIndeterminateVisibility(false);
	}

	@Override
	public void onFailedGetFileSize() {
		// Leaves size and the download button unchanged.
		setProgressBarIndeterminateVisibility(false);
		Toast.makeText(this, R.string.toast_io_error, Toast.LENGTH_LONG)
				.show();
	}
}
