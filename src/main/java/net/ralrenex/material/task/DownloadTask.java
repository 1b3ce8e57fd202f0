/*
 * Streams a URL's body to a file on a background thread, with a cancelable progress dialog
 * tracking it, and reports through DownloadTaskCallback. The constructor builds the dialog and
 * onPreExecute shows it. doInBackground copies the body in 256 KiB chunks and publishes progress.
 * onPostExecute then dismisses the dialog and calls back with the path or an error resource id.
 * Cancelling the dialog calls cancel(true), after which AsyncTask runs onCancelled, which deletes
 * the saved file and reports the cancellation.
 */
package net.ralrenex.material.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import net.ralrenex.material.R;
import net.ralrenex.material.util.Log;
import net.ralrenex.material.util.Path;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadTask extends
		AsyncTask<String, Integer, AsyncTaskResult<String>> implements
		DialogInterface.OnCancelListener {

	/**
	 * 256 KiB, used both as the output stream's buffer and as the read chunk size.
	 */
	private static final int BUFFER_SIZE = 262144;

	private ProgressDialog progressDialog = null;
	private DownloadTaskCallback callback;
	private Context context;

	public DownloadTask(Context context, DownloadTaskCallback callback) {
		this.context = context;

		this.callback = callback;
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(context.getText(R.string.dialog_message_download));
		progressDialog.setCancelable(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Indeterminate until the first onProgressUpdate supplies a maximum.
		progressDialog.setIndeterminate(true);
		progressDialog.setProgress(0);
		progressDialog.setMax(0);
		progressDialog.setOnCancelListener(this);
	}

	@Override
	public void onProgressUpdate(Integer... values) {
		progressDialog.setIndeterminate(false);
		// Both values are in thousands of bytes: a 5,000,000-byte body gives max 5000, and after
		// 250,000 bytes the progress is 250.
		progressDialog.setMax(values[0]);
		progressDialog.setProgress(values[1] / 1000);
	}

	@Override
	protected void onPreExecute() {
		progressDialog.show();
	}

	@Override
	protected AsyncTaskResult<String> doInBackground(String... params) {

		AsyncTaskResult<String> result = null;

		String urlStr = params[0];
		String bookFilePath = params[1];

		BufferedInputStream inputStream = null;
		BufferedOutputStream outputStream = null;

		try {
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet(urlStr);
			HttpResponse response = client.execute(request);

			// In the length below, the cast binds before the division, so the long becomes an int
			// first; an unknown length of -1 yields 0 because integer division truncates toward
			// zero.
			int statusCode = response.getStatusLine().getStatusCode();

			// ファイルサイズをレスポンスヘッダから取得する
			int contentLength = (int) response.getEntity().getContentLength()
					/ 1000;

			// Any status other than 200 returns before the file is opened, so no file is created;
			// the finally block still runs.
			switch (statusCode) {
			case HttpStatus.SC_OK:
				// ok
				break;
			default:
				return AsyncTaskResult
						.createErrorResult(R.string.toast_download_error);
			}

			int downloadedLength = 0;

			// The output file is opened only after a 200 response, so a non-null outputStream
			// later marks that the file was created.
			inputStream = new BufferedInputStream(response.getEntity()
					.getContent());
			outputStream = new BufferedOutputStream(new FileOutputStream(
					bookFilePath), BUFFER_SIZE);
			byte[] buf = new byte[BUFFER_SIZE];
			int len = 0;
			while (true) {
				len = inputStream.read(buf);
				if (len == -1) {
					break;
				}
				outputStream.write(buf, 0, len);
				downloadedLength += len;
				// Runs on the worker thread; AsyncTask delivers these values to onProgressUpdate
				// on the UI thread.
				publishProgress(contentLength, downloadedLength);

				// Checked after each chunk. Once the task is cancelled, AsyncTask calls
				// onCancelled instead of onPostExecute, so this error result never reaches the
				// callback.
				if (this.isCancelled() == true) {
					result = AsyncTaskResult
							.createErrorResult(R.string.toast_cancelled);
					return result;
				}
			}
		} catch (ClientProtocolException e) {
			Log.e(e);
			result = AsyncTaskResult
					.createErrorResult(R.string.toast_protocol_error);
			return result;
		} catch (IOException e) {
			Log.e(e);
			// The partial file is deleted only when it was actually opened.
			if (outputStream != null) {
				new File(bookFilePath).delete();
			}
			result = AsyncTaskResult.createErrorResult(R.string.toast_io_error);
			return result;
		} finally {
			// Runs on every return above, flushing and closing the file before the input stream;
			// close failures are only logged.
			if (outputStream != null) {
				try {
					outputStream.flush();
					outputStream.close();
				} catch (IOException ex) {
					Log.e(ex);
				}
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException ex) {
					Log.e(ex);
				}
			}
		}

		result = AsyncTaskResult.createNormalResult(bookFilePath);
		return result;
	}

	@Override
	protected void onPostExecute(AsyncTaskResult<String> result) {
		if (progressDialog.isShowing() == true) {
			progressDialog.dismiss();
		}
		if (result.isError() == true) {
			callback.onFailedDownload(result.getResourceId());
		} else {
			callback.onCompleteDownload(result.getContent());
		}
	}

	@Override
	protected void onCancelled() {
		// Deletes the file at the save path, which MainActivity also passes as params[1], so a
		// cancelled download leaves no partial file.
		File file = new File(Path.getSavePath(context));
		if (file.exists()) {
			file.delete();
		}
		callback.onFailedDownload(R.string.toast_cancelled);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// cancel(true) also interrupts the worker thread; the read loop additionally checks
		// isCancelled after each chunk.
		this.cancel(true);
	}

}
